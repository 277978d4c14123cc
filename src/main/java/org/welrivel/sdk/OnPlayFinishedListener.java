/*
 * Parameterless callback invoked when playback finishes.
 */
package org.welrivel.sdk;

public interface OnPlayFinishedListener {
    void onPlayFinished();
}
