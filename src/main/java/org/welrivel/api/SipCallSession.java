/*
 * Holds one call's id, invite state, media status, account, connect time and last SIP status, and
 * crosses process boundaries as a Parcelable with a fixed field order. The state predicates
 * compare callState against numeric ranges of the InvState constants, so those constants' values
 * decide what counts as ongoing. A new session has no call id, state NULL, no account and empty
 * strings.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of one call, filled by the SIP engine and handed to clients through ISipService.
 */
public class SipCallSession implements Parcelable {

    /**
     * Default callId, meaning the session is not yet bound to a call in the stack.
     */
    public static final int INVALID_CALL_ID = -1;

    /**
     * Invite session states, as the stack reports them.
     */
    public static final class InvState {
        /**
         * The numeric order matters. isBeforeConfirmed and isOngoing test ranges, so a value
         * inserted between CALLING and CONFIRMED would change their results.
         */
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;

        /**
         * Private so the class serves only as a holder of constants.
         */
        private InvState() {
        }
    }

    /**
     * Media states of the call.
     */
    public static final class MediaStatus {
        /**
         * Media status starts at NONE and is only replaced through setMediaStatus.
         */
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
        public static final int REMOTE_HOLD = 3;
        public static final int ERROR = 4;

        private MediaStatus() {
        }
    }

    private int callId = INVALID_CALL_ID;
    private int callState = InvState.NULL;
    private String remoteContact = "";
    private boolean isIncoming = false;
    /**
     * Uses the accounts table's invalid id (-1) until the call is tied to an account.
     */
    private long accId = SipProfile.INVALID_ID;
    private int mediaStatus = MediaStatus.NONE;
    /** Time in ms the call got confirmed, 0 before */
    private long connectStart = 0;
    /**
     * Zero until a SIP answer is recorded for the call.
     */
    private int lastStatusCode = 0;
    private String lastStatusText = "";
    private boolean mediaHasVideo = false;
    private boolean isRecording = false;
    /**
     * Minus one until the call is given a conference port.
     */
    private int confPort = -1;
    private String sipPacket = "";

    public SipCallSession() {
    }

    /**
     * Reads thirteen fields in the same order writeToParcel writes them. Booleans come back as
     * true for any nonzero int.
     */
    private SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        remoteContact = in.readString();
        isIncoming = in.readInt() != 0;
        accId = in.readLong();
        mediaStatus = in.readInt();
        connectStart = in.readLong();
        lastStatusCode = in.readInt();
        lastStatusText = in.readString();
        mediaHasVideo = in.readInt() != 0;
        isRecording = in.readInt() != 0;
        confPort = in.readInt();
        sipPacket = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeString(remoteContact);
        dest.writeInt(isIncoming ? 1 : 0);
        dest.writeLong(accId);
        dest.writeInt(mediaStatus);
        dest.writeLong(connectStart);
        dest.writeInt(lastStatusCode);
        dest.writeString(lastStatusText);
        dest.writeInt(mediaHasVideo ? 1 : 0);
        dest.writeInt(isRecording ? 1 : 0);
        dest.writeInt(confPort);
        dest.writeString(sipPacket);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };

    /** The call is set up or being set up: CALLING to CONNECTING. */
    public boolean isBeforeConfirmed() {
        // Covers 1 to 4. INCOMING (2) and EARLY (3) return true, CONFIRMED (5) returns false, and
        // NULL (0) and DISCONNECTED (6) fall outside the range.
        return callState >= InvState.CALLING && callState <= InvState.CONNECTING;
    }

    /** The call is in progress: CALLING to CONFIRMED. */
    public boolean isOngoing() {
        // Extends the range above to include CONFIRMED (5), so an answered call is still ongoing,
        // while NULL and DISCONNECTED are not.
        return callState >= InvState.CALLING && callState <= InvState.CONFIRMED;
    }

    public boolean isAfterEnded() {
        // A fresh session in state NULL is neither ongoing nor ended.
        return callState == InvState.DISCONNECTED;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(int lastStatusCode) {
        this.lastStatusCode = lastStatusCode;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    public void setLastStatusText(String lastStatusText) {
        this.lastStatusText = lastStatusText;
    }

    public boolean mediaHasVideo() {
        return mediaHasVideo;
    }

    public void setMediaHasVideo(boolean mediaHasVideo) {
        this.mediaHasVideo = mediaHasVideo;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public int getConfPort() {
        return confPort;
    }

    public void setConfPort(int confPort) {
        this.confPort = confPort;
    }

    public String getSipPacket() {
        return sipPacket;
    }

    public void setSipPacket(String sipPacket) {
        this.sipPacket = sipPacket;
    }
}
