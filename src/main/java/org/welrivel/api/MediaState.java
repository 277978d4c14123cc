/*
 * Holds three audio routing flags that cross process boundaries as a Parcelable. Each flag is
 * written as the int 1 or 0 and read back as true for any nonzero value.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio routing state of the device during calls.
 */
public class MediaState implements Parcelable {

    /**
     * Public mutable fields, all false on a new instance, so callers set them directly.
     */
    public boolean isMicrophoneMute = false;
    public boolean isSpeakerphoneOn = false;
    public boolean isBluetoothScoOn = false;

    public MediaState() {
    }

    /**
     * The read order (mute, speaker, Bluetooth SCO) must stay the same as the write order below.
     */
    private MediaState(Parcel in) {
        isMicrophoneMute = in.readInt() != 0;
        isSpeakerphoneOn = in.readInt() != 0;
        isBluetoothScoOn = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isMicrophoneMute ? 1 : 0);
        dest.writeInt(isSpeakerphoneOn ? 1 : 0);
        dest.writeInt(isBluetoothScoOn ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
        @Override
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        @Override
        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
