package org.welrivel.utils;

import android.media.AudioManager;
import android.os.Build;

public final class Compatibility {

    private Compatibility() {
    }

    /**
     * True when the device runs the given API level or a later one.
     */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Audio stream that carries the call.
     */
    public static int getInCallStream() {
        return AudioManager.STREAM_VOICE_CALL;
    }
}
