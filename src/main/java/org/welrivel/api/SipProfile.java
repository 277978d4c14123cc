/*
 * Represents one SIP account row. It can be built empty with defaults, from a cursor row, or from
 * a parcel. getDbContentValues turns it back into row values. getProfileFromDbId sets the
 * application's provider authority, queries the accounts URI by id and builds a profile from the
 * first row. getSipDomain takes the domain from the registrar URI and falls back to the account
 * URI.
 */
package org.welrivel.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.utils.Log;

/**
 * A SIP account as stored in the accounts table. Public fields are named as their columns.
 */
public class SipProfile implements Parcelable {

    /**
     * Tag for log messages from this class.
     */
    private static final String THIS_FILE = "SipProfile";

    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";

    /**
     * Reassigned by SipManager when the authority changes, like the message URIs.
     */
    public static Uri ACCOUNT_URI = SipManager.uri(ACCOUNTS_TABLE_NAME);
    public static Uri ACCOUNT_STATUS_URI = SipManager.uri(ACCOUNTS_STATUS_TABLE_NAME);

    /**
     * Marks a profile not yet stored. getDbContentValues and getProfileFromDbId both test for it.
     */
    public static final long INVALID_ID = -1;

    // Values of the transport column
    public static final int TRANSPORT_UDP = 1;
    public static final int TRANSPORT_TCP = 2;
    public static final int TRANSPORT_TLS = 3;

    /**
     * The key column is "id" here, not "_id" as in the messages table.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_ACC_ID = "acc_id";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_REG_URI = "reg_uri";
    public static final String FIELD_PROXY = "proxy";
    public static final String FIELD_REALM = "realm";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_TRANSPORT = "transport";
    public static final String FIELD_REG_TIMEOUT = "reg_timeout";

    public long id = INVALID_ID;
    public boolean active = true;
    /** Account URI, e.g. "Name" &lt;sip:user@domain&gt; */
    public String acc_id = null;
    public String display_name = "";
    /** Registrar URI, e.g. sip:domain */
    public String reg_uri = null;
    /** Outbound proxy URI, null for none */
    public String proxy = null;
    public String realm = "*";
    /** Authentication name */
    public String username = null;
    /** Password */
    public String data = null;
    /**
     * Boxed Integer, but writeToParcel unboxes it, so it must be non-null when the profile is
     * parcelled.
     */
    public Integer transport = TRANSPORT_UDP;
    /** Registration expiry in seconds */
    public int reg_timeout = 300;

    public SipProfile() {
    }

    /**
     * String fields are overwritten only when their column is in the cursor's projection, and a
     * present but null column sets null. Ints and booleans change only for non-null values. For
     * example, with a projection of {id, acc_id}, realm stays "*" and reg_timeout stays 300.
     */
    public SipProfile(Cursor c) {
        ContentValues args = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(c, args);
        Long l = args.getAsLong(FIELD_ID);
        if (l != null) {
            id = l;
        }
        Integer i = args.getAsInteger(FIELD_ACTIVE);
        if (i != null) {
            active = (i != 0);
        }
        if (args.containsKey(FIELD_ACC_ID)) {
            acc_id = args.getAsString(FIELD_ACC_ID);
        }
        if (args.containsKey(FIELD_DISPLAY_NAME)) {
            display_name = args.getAsString(FIELD_DISPLAY_NAME);
        }
        if (args.containsKey(FIELD_REG_URI)) {
            reg_uri = args.getAsString(FIELD_REG_URI);
        }
        if (args.containsKey(FIELD_PROXY)) {
            proxy = args.getAsString(FIELD_PROXY);
        }
        if (args.containsKey(FIELD_REALM)) {
            realm = args.getAsString(FIELD_REALM);
        }
        if (args.containsKey(FIELD_USERNAME)) {
            username = args.getAsString(FIELD_USERNAME);
        }
        if (args.containsKey(FIELD_DATA)) {
            data = args.getAsString(FIELD_DATA);
        }
        i = args.getAsInteger(FIELD_TRANSPORT);
        if (i != null) {
            transport = i;
        }
        i = args.getAsInteger(FIELD_REG_TIMEOUT);
        if (i != null) {
            reg_timeout = i;
        }
    }

    /**
     * Reads eleven values in the order writeToParcel writes them. Transport is read as a plain int
     * and boxed.
     */
    private SipProfile(Parcel in) {
        id = in.readLong();
        active = in.readInt() != 0;
        acc_id = in.readString();
        display_name = in.readString();
        reg_uri = in.readString();
        proxy = in.readString();
        realm = in.readString();
        username = in.readString();
        data = in.readString();
        transport = in.readInt();
        reg_timeout = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(active ? 1 : 0);
        dest.writeString(acc_id);
        dest.writeString(display_name);
        dest.writeString(reg_uri);
        dest.writeString(proxy);
        dest.writeString(realm);
        dest.writeString(username);
        dest.writeString(data);
        dest.writeInt(transport);
        dest.writeInt(reg_timeout);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SipProfile> CREATOR = new Parcelable.Creator<SipProfile>() {
        @Override
        public SipProfile createFromParcel(Parcel in) {
            return new SipProfile(in);
        }

        @Override
        public SipProfile[] newArray(int size) {
            return new SipProfile[size];
        }
    };

    /**
     * Host (and port) of the registrar URI, or of the account URI when there is no registrar.
     */
    public String getSipDomain() {
        // Uses the registrar's domain unless it is empty, then tries the account URI. With both
        // reg_uri and acc_id null, the result is "".
        String domain = "";
        if (reg_uri != null) {
            domain = SipUri.parseSipUri(reg_uri).domain;
        }
        if (domain.equals("") && acc_id != null) {
            domain = SipUri.parseSipContact(acc_id).domain;
        }
        return domain;
    }

    /**
     * Row values of the accounts table; the id is left out while the profile has none.
     */
    public ContentValues getDbContentValues() {
        ContentValues args = new ContentValues();
        // An unsaved profile yields values without an id column, and a stored one includes its id.
        if (id != INVALID_ID) {
            args.put(FIELD_ID, id);
        }
        args.put(FIELD_ACTIVE, active ? 1 : 0);
        args.put(FIELD_ACC_ID, acc_id);
        args.put(FIELD_DISPLAY_NAME, display_name);
        args.put(FIELD_REG_URI, reg_uri);
        args.put(FIELD_PROXY, proxy);
        args.put(FIELD_REALM, realm);
        args.put(FIELD_USERNAME, username);
        args.put(FIELD_DATA, data);
        args.put(FIELD_TRANSPORT, transport);
        args.put(FIELD_REG_TIMEOUT, reg_timeout);
        return args;
    }

    /**
     * Reads the account with the given id from the application's provider; null when absent.
     */
    public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
        // The invalid id returns null without touching the provider.
        if (accountId == INVALID_ID) {
            return null;
        }
        // Must run before ACCOUNT_URI is read below, so the query uses the application's authority
        // rather than the default one.
        SipManager.initializeSipManagerAuthority(ctx.getApplicationContext());
        // The application context must implement AbtoApplicationInterface, otherwise the cast
        // throws ClassCastException.
        ContentProvider provider = ((AbtoApplicationInterface) ctx.getApplicationContext()).getContentProvider();
        // The id is passed as a bound argument to the "id=?" selection rather than concatenated
        // into it.
        Cursor c = provider.query(ACCOUNT_URI, projection, FIELD_ID + "=?",
                new String[]{String.valueOf(accountId)}, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first matching row is used. An empty cursor gives null.
            if (c.moveToFirst()) {
                return new SipProfile(c);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Can't read account " + accountId, e);
        } finally {
            c.close();
        }
        return null;
    }

    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }
}
