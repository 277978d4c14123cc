/*
 * Declares the operations the app calls on VoIP: setup and teardown, registration with an
 * extension and password, mute and speaker switches, answering or declining, dialling, and sending
 * a tone character.
 */
package com.ixdarex.android.apps.voip;

import com.google.gson.JsonObject;

/**
 * The app's VoIP operations, implemented by VOIPManager.
 */
public interface VOIPFactory {
    void onTerminate();

    boolean isReady();

    void initialize(JsonObject settings);

    void register(String sipExt, String sipPass);

    void unregister();

    void onDestroyVOIP();

    void setMuteMode(boolean mute);

    void setSpeakerMode(boolean speaker);

    void declineIncomingCall();

    void acceptIncomingCall();

    void dialVOIP(String extension);

    void sendVOIPTone(char symbol);
}
