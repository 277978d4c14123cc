/*
 * Configures the SDK from the app side. Setters write typed values into the preference store
 * through PreferencesProviderWrapper, and the account methods read and write rows through the
 * application's ContentProvider. Construction seeds the defaults once and then binds the
 * configuration service asynchronously, so getConfigService returns null until onServiceConnected
 * has run. getContentProvider prepares the SipProfile authority before each provider access, and
 * getAccount and addAccount both rely on that. onDestroy ends an instance's use, since it unbinds
 * the connection made by the constructor.
 */
package org.welrivel.sdk;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import org.welrivel.api.ISipConfiguration;
import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * Settings and accounts of the SDK. Settings are written to the shared preferences that the
 * service reads when it starts the stack; accounts go to the application's content provider.
 */
public class AbtoPhoneCfg {
    private static final String THIS_FILE = "AbtoPhoneCfg";

    /**
     * Pairs each SipProfile transport constant with the lower-case token used as a URI transport
     * parameter; addAccount itself uses only UDP.
     */
    public enum SignalingTransportType {
        UDP(SipProfile.TRANSPORT_UDP, "udp"),
        TCP(SipProfile.TRANSPORT_TCP, "tcp"),
        TLS(SipProfile.TRANSPORT_TLS, "tls");

        private final int value;
        private final String name;

        SignalingTransportType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /**
         * null for an unknown value.
         */
        public static SignalingTransportType getTypeByValue(int value) {
            // Linear scan over the three constants; a value that matches none of the SipProfile
            // constants falls through to null.
            for (SignalingTransportType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The transport parameter of a SIP URI.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    private final Context mContext;
    private final PreferencesProviderWrapper mPrefs;
    /**
     * Written only by the connection callbacks and onDestroy; null before the first connect and
     * after a disconnect.
     */
    private ISipConfiguration mConfigService = null;

    private final ServiceConnection mConfigConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in a proxy for the configuration interface.
            mConfigService = ISipConfiguration.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConfigService = null;
        }
    };

    public AbtoPhoneCfg(Context context) {
        mContext = context;
        mPrefs = new PreferencesProviderWrapper(context);
        // Defaults go in now, so the service's first start doesn't reset what is set before it.
        if (!mPrefs.getPreferenceBooleanValue("has_already_setup_service", false)) {
            mPrefs.resetAllDefaultValues();
        }
        // Binding completes later, so right after construction mConfigService is still null.
        bindConfigService();
    }

    private void bindConfigService() {
        Intent intent = new Intent("org.welrivel.service.SipConfiguration");
        // Pins the intent to this app's package; Android rejects implicit service intents from API
        // 21 on.
        intent.setPackage(mContext.getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while bound.
        mContext.bindService(intent, mConfigConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service's configuration binder; null until the binding is connected. A binding that
     * gave no binder is asked again.
     */
    public ISipConfiguration getConfigService() {
        // Each call made while unbound asks for the binding again with the same connection. The
        // binder still arrives asynchronously, so this call itself returns null.
        if (mConfigService == null) {
            bindConfigService();
        }
        return mConfigService;
    }

    public void onDestroy() {
        mContext.unbindService(mConfigConnection);
        // Cleared here as well, because unbinding does not trigger onServiceDisconnected; a later
        // getConfigService call binds again.
        mConfigService = null;
    }

    private ContentProvider getContentProvider() {
        // Runs before each provider access, because getAccount and addAccount query
        // SipProfile.ACCOUNT_URI right after.
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        // The application context must implement AbtoApplicationInterface, otherwise this cast
        // throws ClassCastException.
        return ((AbtoApplicationInterface) mContext.getApplicationContext()).getContentProvider();
    }

    /**
     * null when no account has this id.
     */
    public SipProfile getAccount(long accountId) {
        // The id is passed as a selection argument; the full projection lets the SipProfile cursor
        // constructor read every column.
        Cursor c = getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
                SipProfile.FIELD_ID + "=?", new String[]{String.valueOf(accountId)}, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first matching row is read; the finally block closes the cursor on both the
            // found and the not-found paths.
            return c.moveToFirst() ? new SipProfile(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the account in the first row of the accounts table (inserted when there is none) and
     * marks it active, so the next register() adds it to the stack. voiceVad and videoVad are
     * not kept: the stack has no setting for them. Returns the account id.
     */
    public long addAccount(String domain, String proxy, String user, String password, String authName,
                           String displayName, int regExpireSec, boolean voiceVad, boolean videoVad) {
        SipProfile account = new SipProfile();
        account.display_name = displayName;
        account.acc_id = (TextUtils.isEmpty(displayName) ? "" : "\"" + displayName + "\" ")
                + "<sip:" + user + "@" + domain + ">";
        account.reg_uri = "sip:" + domain;
        if (!TextUtils.isEmpty(proxy)) {
            // Example: pbx.example.org:5060 becomes sip:pbx.example.org:5060. A proxy that already
            // starts with sip: is kept as is, and an empty or null one leaves the SipProfile
            // default.
            account.proxy = proxy.startsWith("sip:") ? proxy : "sip:" + proxy;
        }
        // The authentication name falls back to the user part when it is empty or null.
        account.username = TextUtils.isEmpty(authName) ? user : authName;
        // The password is kept in the data field; null becomes an empty string.
        account.data = password == null ? "" : password;
        // Transport is fixed to UDP, whatever transports are enabled in the preferences.
        account.transport = SignalingTransportType.UDP.getValue();
        account.reg_timeout = regExpireSec;
        account.active = true;

        ContentProvider provider = getContentProvider();
        ContentValues values = account.getDbContentValues();
        // Every id is queried with no ordering, so the row that gets updated is whichever one the
        // provider returns first.
        Cursor c = provider.query(SipProfile.ACCOUNT_URI, new String[]{SipProfile.FIELD_ID}, null, null, null);
        long id = SipProfile.INVALID_ID;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        if (id == SipProfile.INVALID_ID) {
            Uri uri = provider.insert(SipProfile.ACCOUNT_URI, values);
            // The new row's id is the last path segment of the returned URI; a null URI makes the
            // method return INVALID_ID.
            id = uri == null ? SipProfile.INVALID_ID : Long.parseLong(uri.getLastPathSegment());
        } else {
            // Every column in values is overwritten, so the account previously on this row is
            // replaced entirely.
            provider.update(SipProfile.ACCOUNT_URI, values, SipProfile.FIELD_ID + "=?", new String[]{String.valueOf(id)});
        }
        Log.d(THIS_FILE, "Account " + id + " stored: " + account.acc_id);
        return id;
    }

    public boolean isVideoCallEnabled() {
        return mPrefs.getPreferenceBooleanValue("use_video");
    }

    public void setCodecPriority(Codec codec, short priority) {
        // Stored as a decimal string under the codec's name-and-type key built by
        // PreferencesProviderWrapper.
        mPrefs.setCodecPriority(codec.getCodecName(), codec.getType(), String.valueOf(priority));
    }

    public void setSipPort(int port) {
        // Only the UDP port key is written; the TCP and TLS port keys stay untouched.
        mPrefs.setPreferenceStringValue("network_udp_transport_port", String.valueOf(port));
    }

    public void setSTUNEnabled(boolean enabled) {
        mPrefs.setPreferenceBooleanValue("enable_stun", enabled);
    }

    /**
     * server is "host:port".
     */
    public void setSTUNServer(String server) {
        mPrefs.setPreferenceStringValue("stun_server", server);
    }

    public void setRegisterTimeout(int timeout) {
        // Stored as a decimal string, like the hangup timeout below.
        mPrefs.setPreferenceStringValue("register_timeout", String.valueOf(timeout));
    }

    public void setHangupTimeout(int timeout) {
        mPrefs.setPreferenceStringValue("hangup_timeout", String.valueOf(timeout));
    }
}
