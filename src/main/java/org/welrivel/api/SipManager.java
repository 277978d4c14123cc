package org.welrivel.api;

import android.content.Context;
import android.net.Uri;

/**
 * Holds the content provider authority and builds every provider URI from it. The URIs work
 * with the default authority until initializeSipManagerAuthority sets the application's one.
 */
public class SipManager {

    private static final String DEFAULT_AUTHORITY = "org.welrivel.db";
    private static String authority = DEFAULT_AUTHORITY;

    public static Uri CALLLOG_URI = uri("calllogs");
    public static Uri CALLLOG_ID_URI_BASE = uri("calllogs/");

    /**
     * Presence of an account or buddy. The ordinal is the value exchanged with the service.
     */
    public enum PresenceStatus {
        UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY
    }

    static Uri uri(String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }

    public static String getAuthority() {
        return authority;
    }

    /**
     * Sets the authority to "&lt;package name&gt;.welrivel.db" and rebuilds the URIs of SipManager,
     * SipProfile and SipMessage.
     */
    public static synchronized void initializeSipManagerAuthority(Context context) {
        String newAuthority = context.getPackageName() + ".welrivel.db";
        if (newAuthority.equals(authority)) {
            return;
        }
        authority = newAuthority;
        CALLLOG_URI = uri("calllogs");
        CALLLOG_ID_URI_BASE = uri("calllogs/");
        SipProfile.ACCOUNT_URI = uri(SipProfile.ACCOUNTS_TABLE_NAME);
        SipProfile.ACCOUNT_STATUS_URI = uri(SipProfile.ACCOUNTS_STATUS_TABLE_NAME);
        SipMessage.MESSAGE_URI = uri(SipMessage.MESSAGES_TABLE_NAME);
        SipMessage.MESSAGE_ID_URI_BASE = uri(SipMessage.MESSAGES_TABLE_NAME + "/");
    }
}
