/*
 * Stand-in for the video engine's renderer factory (org.webrtc.videoengine.ViERenderer), whose
 * library can't be had. It makes plain SurfaceViews; the stand-in media stack draws nothing on them.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {
    /**
     * A surface for the remote video; a plain SurfaceView whatever useOpenGLES2 asks.
     */
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }

    /**
     * A surface for the local camera preview.
     */
    public static SurfaceView CreateLocalRenderer(Context context) {
        return new SurfaceView(context);
    }
}
