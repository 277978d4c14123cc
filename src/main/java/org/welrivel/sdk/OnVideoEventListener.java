/*
 * Single-method callback receiving call id and new render width and height.
 */
package org.welrivel.sdk;

public interface OnVideoEventListener {
    void onRenderResolutionChanged(int callId, int width, int height);
}
