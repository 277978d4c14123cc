package org.welrivel.voip;

import android.content.Context;
import android.media.AudioManager;

import org.welrivel.api.MediaState;
import org.welrivel.jni.pjsua;
import org.welrivel.utils.Log;

/**
 * Audio routing of the calls: speakerphone, microphone mute, Bluetooth SCO, ringer.
 */
public class MediaManager {

    private static final String THIS_FILE = "MediaManager";

    private final AudioManager audioManager;
    private boolean ringerSilenced = false;

    public MediaManager(Context context) {
        // The application's: this outlives the service that makes it
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerphoneOn(boolean on) {
        Log.d(THIS_FILE, "Speakerphone " + on);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Mutes the device microphone and the stack's capture, so the calls send silence.
     */
    public void setMicrophoneMute(boolean on) {
        Log.d(THIS_FILE, "Microphone mute " + on);
        audioManager.setMicrophoneMute(on);
        pjsua.set_mic_mute(on ? 1 : 0);
    }

    public void setBluetoothOn(boolean on) {
        Log.d(THIS_FILE, "Bluetooth SCO " + on);
        if (on) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public synchronized void silenceRinger() {
        if (!ringerSilenced) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
            ringerSilenced = true;
        }
    }

    /**
     * Gives the ringer its sound back once the ringing call is answered or gone.
     */
    public synchronized void restoreRinger() {
        if (ringerSilenced) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
            ringerSilenced = false;
        }
    }

    public void adjustStreamVolume(int stream, int direction, int flags) {
        audioManager.adjustStreamVolume(stream, direction, flags);
    }

    public MediaState getMediaState() {
        MediaState state = new MediaState();
        state.isMicrophoneMute = audioManager.isMicrophoneMute();
        state.isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        state.isBluetoothScoOn = audioManager.isBluetoothScoOn();
        return state;
    }
}
