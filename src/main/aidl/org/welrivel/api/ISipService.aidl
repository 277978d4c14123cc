package org.welrivel.api;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;

interface ISipService {
    boolean isCreated();
    void updateCallOptions(int callId, in Bundle options);

    // Stack and accounts
    void sipStart();
    void sipStop();
    void forceStopService();
    void createTransports();
    void destroy();
    int getVersion();
    void addAllAccounts();
    void removeAllAccounts();
    void removeAccount(long accountId);
    int addAccount(in SipProfile profile);
    SipProfileState getSipProfileState(long accountId);
    void addMessenger(in Intent intent);
    void removeMessenger(in Intent intent);

    // Calls
    void makeCall(String callee, long accountId);
    void makeCallWithOptions(String callee, long accountId, in Bundle options);
    int answer(int callId, int status, boolean withVideo);
    int hangup(int callId, int status);
    int xfer(int callId, String callee);
    int sendDtmf(int callId, int keyCode);
    int hold(int callId);
    int reinvite(int callId, boolean unhold);
    int callUpdate(int callId, boolean showVideo, boolean useUpdate);
    SipCallSession[] getCalls();
    String showCallInfosDialog(int callId);
    void ignoreNextOutgoingCallFor(String number);
    AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isVideo);

    // Messages, presence, notify
    void sendMessage(String message, String callee, long accountId);
    void addBuddy(String uri);
    void removeBuddy(String uri);
    void setPresence(int presence, String statusText, long accountId);
    int getPresence(long accountId);
    String getPresenceStatus(long accountId);
    void sendNotify(String callee, String message, long accountId, String event);

    // Media
    void setBluetoothOn(boolean on);
    void setMicrophoneMute(boolean on);
    void setSpeakerphoneOn(boolean on);
    MediaState getCurrentMediaState();
    void adjustVolume(in SipCallSession callInfo, int direction, int flags);
    void setEchoCancellation(boolean on);
    void confAdjustTxLevel(int port, float value);
    void confAdjustRxLevel(int port, float value);
    long confGetRxTxLevel(int port);
    float confGetTxLevel(int port);
    float confGetRxLevel(int port);
    void startRecording(int callId, String filePath);
    void stopRecording(int callId);
    boolean isRecording(int callId);
    boolean canRecord(int callId);
    void playWaveFile(String filePath, int callId, int way);
    void stopWaveFile(int callId);
    int startLoopbackTest();
    int stopLoopbackTest();
    void setSendingRtpAudio(int callId, boolean enable);

    // Video
    boolean switchCameraToFront(int wndId, boolean on);
    void setVideoMuteOn(int callId, boolean mute);
    void setSendingRtpVideo(int callId, boolean enable);
    void rotateVideo(int callId, boolean isRemote, int degree);
    void rotateCapturer(int callId, int degree);
    void refreshVideoDevices();
    int getLocalWndId(int callId);

    // ZRTP
    void zrtpSASVerified(int callId);
    void zrtpSASRevoke(int callId);
}
