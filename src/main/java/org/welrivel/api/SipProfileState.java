/*
 * Tracks the registration state of one account. It can be created from a SipProfile, which copies
 * only the id, active flag and display name, from a cursor row, or from a parcel. getContentValues
 * writes every column including the id. Two predicates derive status from the fields:
 * isAddedToStack from addedStatus and pjsuaId, and isValidForCall from statusCode and expires. The
 * comparator uses the second to rank accounts.
 */
package org.welrivel.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Registration state of an account in the SIP stack, one row of the accounts_status table
 * keyed by the account's database id.
 */
public class SipProfileState implements Parcelable {

    public static final String FIELD_ID = "id";
    public static final String FIELD_PJSUA_ID = "pjsua_id";
    public static final String FIELD_ADDED_STATUS = "added_status";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_STATUS_CODE = "status_code";
    public static final String FIELD_STATUS_TEXT = "status_text";
    public static final String FIELD_EXPIRES = "expires";

    /**
     * The key of the matching SipProfile row, -1 until one is assigned.
     */
    private long databaseId = SipProfile.INVALID_ID;
    /** Account id in the stack, -1 while not added */
    private int pjsuaId = -1;
    /** Result of adding the account to the stack (0 success), -1 while not added */
    private int addedStatus = -1;
    private boolean active = false;
    private String displayName = "";
    /**
     * Minus one until a SIP answer is recorded, which makes isValidForCall false.
     */
    private int statusCode = -1;
    private String statusText = "";
    /**
     * Zero means not registered for the purpose of isValidForCall.
     */
    private int expires = 0;

    public SipProfileState() {
    }

    /**
     * The stack id, added status, status code, status text and expiry keep their defaults for an
     * account not yet added.
     */
    public SipProfileState(SipProfile account) {
        databaseId = account.id;
        active = account.active;
        displayName = account.display_name;
    }

    public SipProfileState(Cursor c) {
        ContentValues args = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, args);
        Long l = args.getAsLong(FIELD_ID);
        if (l != null) {
            databaseId = l;
        }
        Integer i = args.getAsInteger(FIELD_PJSUA_ID);
        if (i != null) {
            pjsuaId = i;
        }
        i = args.getAsInteger(FIELD_ADDED_STATUS);
        if (i != null) {
            addedStatus = i;
        }
        i = args.getAsInteger(FIELD_ACTIVE);
        if (i != null) {
            active = (i != 0);
        }
        // String columns replace the defaults only when non-null, so displayName and statusText
        // never become null from a cursor, unlike in SipProfile.
        if (args.getAsString(FIELD_DISPLAY_NAME) != null) {
            displayName = args.getAsString(FIELD_DISPLAY_NAME);
        }
        i = args.getAsInteger(FIELD_STATUS_CODE);
        if (i != null) {
            statusCode = i;
        }
        if (args.getAsString(FIELD_STATUS_TEXT) != null) {
            statusText = args.getAsString(FIELD_STATUS_TEXT);
        }
        i = args.getAsInteger(FIELD_EXPIRES);
        if (i != null) {
            expires = i;
        }
    }

    /**
     * Reads eight values in the order writeToParcel writes them.
     */
    private SipProfileState(Parcel in) {
        databaseId = in.readLong();
        pjsuaId = in.readInt();
        addedStatus = in.readInt();
        active = in.readInt() != 0;
        displayName = in.readString();
        statusCode = in.readInt();
        statusText = in.readString();
        expires = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(databaseId);
        dest.writeInt(pjsuaId);
        dest.writeInt(addedStatus);
        dest.writeInt(active ? 1 : 0);
        dest.writeString(displayName);
        dest.writeInt(statusCode);
        dest.writeString(statusText);
        dest.writeInt(expires);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
        @Override
        public SipProfileState createFromParcel(Parcel in) {
            return new SipProfileState(in);
        }

        @Override
        public SipProfileState[] newArray(int size) {
            return new SipProfileState[size];
        }
    };

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Always includes the id, even -1, unlike SipProfile.getDbContentValues, which leaves an
        // unset id out.
        cv.put(FIELD_ID, databaseId);
        cv.put(FIELD_PJSUA_ID, pjsuaId);
        cv.put(FIELD_ADDED_STATUS, addedStatus);
        cv.put(FIELD_ACTIVE, active ? 1 : 0);
        cv.put(FIELD_DISPLAY_NAME, displayName);
        cv.put(FIELD_STATUS_CODE, statusCode);
        cv.put(FIELD_STATUS_TEXT, statusText);
        cv.put(FIELD_EXPIRES, expires);
        return cv;
    }

    public long getAccountId() {
        return databaseId;
    }

    public void setAccountId(long accountId) {
        databaseId = accountId;
    }

    /**
     * Returns pjsuaId, which is set through setPjsuaId.
     */
    public int getAbsuaId() {
        return pjsuaId;
    }

    public void setPjsuaId(int pjsuaId) {
        this.pjsuaId = pjsuaId;
    }

    public int getAddedStatus() {
        return addedStatus;
    }

    public void setAddedStatus(int addedStatus) {
        this.addedStatus = addedStatus;
    }

    public boolean isAddedToStack() {
        // Both conditions are needed. For example, addedStatus 0 with pjsuaId -1 is false, and
        // pjsuaId 2 with addedStatus -1 is false.
        return addedStatus == 0 && pjsuaId >= 0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * True while the account is registered: last answer 200 and not expired.
     */
    public boolean isValidForCall() {
        // For example, code 200 with expires 0 is false, and code 401 with expires 300 is false.
        return statusCode == 200 && expires > 0;
    }

    /**
     * Orders accounts valid for calls first, then by database id.
     */
    public static Comparator<SipProfileState> getComparator() {
        // Returns a new stateless comparator on each call.
        return new Comparator<SipProfileState>() {
            @Override
            public int compare(SipProfileState a, SipProfileState b) {
                // If a (id 7) is valid and b (id 2) is not, a sorts first with -1. When both have
                // the same validity, the lower database id sorts first.
                if (a.isValidForCall() != b.isValidForCall()) {
                    return a.isValidForCall() ? -1 : 1;
                }
                return Long.compare(a.databaseId, b.databaseId);
            }
        };
    }
}
