/*
 * Wraps a remote SIP service in one client object. init builds the instance and registers two
 * broadcast receivers. initialize starts ABTOSipService and binds to it, and onServiceConnected
 * stores the ISipService proxy and hands the service a Messenger. The service posts events back
 * through that Messenger to mHandler, which updates the shared call state (callId, hold flags,
 * video window ids) and forwards each event to whichever listener the app set. Call-control
 * methods resolve the tracked call id through getActiveCallId and return quietly when it is
 * INVALID_CALL_ID. Message, call-log and account queries go straight to the application's content
 * provider, and app-supplied video views are tied to the service through surface callbacks.
 */
package org.welrivel.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.webrtc.videoengine.ViERenderer;

/**
 * mContext is static and is set by every constructor call, so after a second init every instance,
 * and getContext, uses the newest context for provider queries, receivers and service binding.
 */
public class AbtoPhone {
    private static final String THIS_FILE = "AbtoPhone";
    private static final boolean DEBUG = true;

    /**
     * These are the Message.what codes that mHandler switches on, so the service must send the
     * same numbers. A code that is not handled falls to the default branch, which only logs a
     * warning.
     */
    public static final int INCOMING = 0;
    public static final int CONFIRMED = 1;
    public static final int DISCONNECTED = 2;
    public static final int ON_MEDIA_STATE = 3;
    public static final int ON_REGISTERED = 4;
    public static final int ON_UNREGISTERED = 5;
    public static final int ON_REGISTRATION_FAILED = 6;
    public static final int ON_PAGER = 7;
    public static final int ON_INITIALIZE = 8;
    public static final int ON_SIP_RESTARTED = 9;
    public static final int ON_NETWORK_EVENT = 10;
    public static final int ON_PLAY_FINISHED = 11;
    public static final int ON_REMOTE_ALLERTING = 12;
    public static final int ON_CALL_ERROR = 13;
    public static final int ON_DTMF_RECEIVED = 14;
    public static final int SET_CALL_ID = 15;
    public static final int ON_BUDDY_STATE = 16;
    public static final int ON_PAGER_STATUS = 17;
    public static final int ON_CALL_TRANSFER_STATUS = 18;
    public static final int ON_ZRTP_SHOW_SAS = 19;
    public static final int ON_MWI_INFO = 20;
    public static final int ON_ZRTP_ERROR = 21;
    public static final int ON_ZRTP_SECURE_STATE = 22;
    public static final int ON_SIP_NOTIFY_EVENT = 23;
    public static final int ON_CALL_TRANSFER_REQUEST = 24;
    public static final int ON_VIDEO_FMT_CHANGED = 25;

    /**
     * ACTION_CALL_LOG_ADDED is the only action CallLogReceiver reacts to. Its intent carries the
     * new row id under the extra "call_log_id".
     */
    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";
    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";

    public static final String ACTION_ABTO_CALL_EVENT = "welrivel.intent.VOIP.call";

    /**
     * These are the Bundle keys that mHandler reads from each event's data. The same key can hold
     * different types in different events: ACCOUNT_ID is read as a long for registration events
     * and as a String for ON_PAGER, and MESSAGE is read as a String or as a long message id.
     */
    public static final String ACCOUNT_ID = "acc_id";
    public static final String STATUS_CODE = "status_code";
    public static final String STATUS_TEXT = "status_text";
    public static final String EXPIRES = "status_text";
    public static final String REMOTE_CONTACT = "remote_contact";
    public static final String MESSAGE = "message";
    public static final String CODE = "code";
    public static final String MIME = "mime";
    public static final String NETWORK_TYPE = "network_type";
    public static final String NETWORK_CONNECTED = "is_connected";
    public static final String CALL_ID = "call_id";
    public static final String CALL_LOG_ID = "call_log_id";
    public static final String HOLD_STATUS = "is_held";
    public static final String DTMF_TONE = "tone_digit";
    public static final String ZRTP_SAS = "zrtp_sas";
    public static final String ZRTP_SAS_VERIFIED = "zrtp_sasi_verified";
    public static final String ZRTP_ERROR_CODE = "zrtp_error_code";
    public static final String ZRTP_ERROR_SUBCODE = "zrtp_error_subcode";
    public static final String ZRTP_SECURE_STATE = "zrtp_secure_state";
    public static final String IS_SECURE = "is_secure";
    public static final String FMT_WIDTH = "fmt_width";
    public static final String FMT_HEIGHT = "fmt_height";

    /**
     * ON_MEDIA_STATE fills localWindowId and remoteWindowId from these two keys. SIP_PACKET is
     * read only when the listener implements one of the "2" listener interfaces.
     */
    public static final String REMOTE_WND_ID = "remoteWndId";
    public static final String LOCAL_WND_ID = "localWndId";
    public static final String SIP_PACKET = "sipPacket";

    public static final String IS_INCOMING = "isIncoming";
    public static final String ABTO_SERVICE_MARKER = "STARTED_BY_SDK_SERVICE";
    /**
     * Accepts an optional quoted display name, then an optionally angle-bracketed sip:, sips: or
     * tel: URI with a user part and a host part. For example, "Name" <sip:100@host> gives group 1
     * Name, group 2 sip, group 3 100 and group 4 host. getUnreadedMessages returns nothing for
     * input that does not match.
     */
    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";
    public static final String HAS_VIDEO = "hasVideo";

    /**
     * The same -1 also means "no video window" for localWindowId and remoteWindowId, and it is the
     * id passed for the local capturer in setVideoWindow and refreshVideoView.
     */
    public static final int INVALID_CALL_ID = -1;


    /**
     * Only getValue() reaches the service (1, 2 or 3), so the numbers must stay in step with what
     * playWaveFile expects. The enum order does not matter.
     */
    public enum PlayFileWay {
        LOCAL(1),
        REMOTE(2),
        BOTH(3);

        private int value;

        PlayFileWay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ROTATION_270 carries -90, not 270, so rotation calls receive -90 for a quarter turn the
     * other way.
     */
    public enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(-90);

        private int val;

        Rotation(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * This field is null until onServiceConnected runs and becomes null again in
     * onServiceDisconnected. Most public methods test it first and do nothing when it is null.
     */
    private ISipService mService = null;
    /**
     * Each listener is stored by its setter and read when its event arrives. A null listener means
     * that event is dropped after any state updates in mHandler still run.
     */
    private OnInitializeListener mInitializeListener = null;
    private OnIncomingCallListener mIncomingCallListener = null;
    private OnCallConnectedListener mCallConnectedListener = null;
    private OnCallDisconnectedListener mCallDisconnectedListener = null;
    private OnCallHeldListener mOnCallHeldListener = null;
    private OnRegistrationListener mRegistrationListener = null;
    private OnTextMessageListener mInMessageListener = null;
    private OnTextMessageStatusListener mTextMessageStatusListener = null;
    private OnNetworkEventListener mNetworkEventListener = null;
    private OnPlayFinishedListener mPlayFinishedListener = null;
    private OnRemoteAlertingListener mRemoteAlertingListener = null;
    private OnCallErrorListener mCallErrorListener = null;
    private OnToneReceivedListener mToneReceivedListener = null;
    private OnCallLogAddedListener mCallLogAddedListener = null;
    private OnPresenceListener mPresenceListener = null;
    private OnCallTransferListener mCallTransferListener = null;
    private OnZRTPEventHandler mZrtpEventHandler = null;
    private OnMwiEventListener mMwiEventListener = null;
    private OnNotifyEventListener mNotifyEventListener = null;
    private OnVideoEventListener mVideoEventListener = null;

    private static Context mContext = null;
    private AbtoPhoneCfg mCfg = null;

    /**
     * ON_MEDIA_STATE sets isLocalHold, and a retrieve or a disconnect of the tracked call clears
     * it. isHold records whether the last media state was a hold, so the unhold callback fires
     * only on the change out of hold.
     */
    private boolean isLocalHold = false;
    private boolean isHold = false;

    /**
     * isRecording keeps startRecording and stopRecording from reaching the service twice in a row.
     * hangUp sets isLocalHangUp, and the DISCONNECTED handler consumes it to mark the call-log
     * row.
     */
    private boolean isRecording = false;
    private boolean isLocalHangUp = false;

    /**
     * This holds the result of bindService. destroy unbinds only when it is true, because
     * unbindService throws for a connection that is not bound.
     */
    private boolean mBound = false;
    private CallLogReceiver callLogReceiver;
    private ShutdownReceiver shutdownReceiver;
    /**
     * This is the single call this object acts on. CONFIRMED and SET_CALL_ID set it,
     * onServiceConnected recovers it when it is unset, and a DISCONNECTED event with the same id
     * resets it to INVALID_CALL_ID.
     */
    private int callId = INVALID_CALL_ID;

    /**
     * These parents and views are used only by the ViewGroup overload of setVideoWindows and by
     * refreshVideoView. The SurfaceView and TextureView overloads keep their views in capturerView
     * and rendererView instead.
     */
    private ViewGroup capturerParent;
    private ViewGroup rendererParent;

    private SurfaceView capturer;
    private SurfaceView renderer;
    private boolean isVideoMute = false;

    /**
     * ON_MEDIA_STATE fills these ids, and DISCONNECTED clears them. While an id is -1 the surface
     * listeners ignore surfaces, so a view attached before media is ready only takes effect on the
     * next ON_MEDIA_STATE.
     */
    private int localWindowId = AbtoPhone.INVALID_CALL_ID;
    private int remoteWindowId = AbtoPhone.INVALID_CALL_ID;

    /**
     * These are kept so that ON_INITIALIZE can pass them to pjsua again once the stack exists.
     * Callbacks set before the stack is created therefore still take effect.
     */
    private long protect_callback = 0L;
    private long unprotect_callback = 0L;

    /**
     * Holds the hold toggle for each call id. A missing entry reads as not held, and DISCONNECTED
     * deletes the entry of the tracked call.
     */
    private SparseBooleanArray callHoldStatus = new SparseBooleanArray();

    public static Context getContext() {
        return mContext;
    }

    /**
     * Private, so init is the only way to build an instance. Overwriting the static mContext here
     * is why init can use mContext right after construction.
     */
    private AbtoPhone(Context context) {
        mContext = context;
        mCfg = new AbtoPhoneCfg(context);
    }

    /**
     * Posts a SUCCESS ON_INITIALIZE through this object's own Messenger instead of calling the
     * listener directly. The callback therefore runs on mHandler's thread, in order with the
     * events sent by the service. Message.obtain(msg) sends a copy of the built message.
     */
    private void notifyStackInitialized() {
        Bundle eventData = new Bundle();
        eventData.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
        eventData.putString(MESSAGE, "Initialization success");

        Message msg = Message.obtain();
        msg.what = ON_INITIALIZE;
        msg.getData().putAll(eventData);
        try {
            mMessenger.send(Message.obtain(msg));
        } catch (RemoteException e) {
            Log.w(getClass().getName(), "Exception sending message", e);
        } catch (RuntimeException e) {
            Log.w(getClass().getName(), "Exception Message.obtain", e);
        }
    }

    /**
     * Requires a bound service, since unlike most methods it does not check mService first.
     */
    void startTransport() throws RemoteException {
        mService.createTransports();
    }

    /**
     * Factory and the only way to get an instance. It must run on a thread with a Looper, because
     * the instance's Handlers use the no-argument constructor. Each call builds a new instance and
     * registers a new pair of receivers, which its destroy() unregisters.
     */
    public static AbtoPhone init(Context context) {
        // Log.init runs first so that the constructor and the receiver setup can log.
        Log.init(context);
        AbtoPhone abtoPhone = new AbtoPhone(context);
        CallLogReceiver callLogReceiver = new CallLogReceiver(abtoPhone);
        IntentFilter receiverFilter = new IntentFilter(AbtoPhone.ACTION_CALL_LOG_ADDED);
        // mContext already holds the context passed in, because the constructor just assigned the
        // static field.
        mContext.registerReceiver(callLogReceiver, receiverFilter);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // The shutdown filter also listens for the QUICKBOOT_POWEROFF action, which
        // ShutdownReceiver handles the same way as ACTION_SHUTDOWN.
        shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(abtoPhone);
        mContext.registerReceiver(shutdownReceiver, shutdownFilter);
        // The receivers are stored on the instance so that destroy can unregister exactly these
        // two.
        abtoPhone.callLogReceiver = callLogReceiver;
        abtoPhone.shutdownReceiver = shutdownReceiver;

        return abtoPhone;
    }

    /**
     * startSip and SERVICE_START_STICKY are passed as intent extras for the service to read.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void bindToService(boolean startSip, boolean startSticky) {
        Intent sipServiceIntent = new Intent(mContext, ABTOSipService.class);
        sipServiceIntent.putExtra("startSip", startSip);
        sipServiceIntent.putExtra("SERVICE_START_STICKY", startSticky);
        sipServiceIntent.setAction("org.welrivel.service.ABTOSipService");

        mBound = mContext.bindService(sipServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hands mMessenger to the service inside an intent, and that is the channel every event later
     * arrives on. It does nothing while unbound, and a remote failure is only printed, which
     * leaves the app without events.
     */
    private void setServiceMessenger() {
        if (mService == null) return;
        Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
        intent.putExtra("EXTRA_MESSENGER", mMessenger);
        try {
            mService.addMessenger(intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public AbtoPhoneCfg getConfig() {
        return mCfg;
    }

    public void setInitializeListener(OnInitializeListener mInitializeListener) {
        this.mInitializeListener = mInitializeListener;
    }

    public void setRegistrationStateListener(OnRegistrationListener registrationStateListener) {
        this.mRegistrationListener = registrationStateListener;
    }

    public void setIncomingCallListener(OnIncomingCallListener mIncomingCallListener) {
        this.mIncomingCallListener = mIncomingCallListener;
    }

    public void setCallConnectedListener(OnCallConnectedListener mCallConnectedListener) {
        this.mCallConnectedListener = mCallConnectedListener;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener mCallDisconnectedListener) {
        this.mCallDisconnectedListener = mCallDisconnectedListener;
    }

    public void setOnCallHeldListener(OnCallHeldListener mOnCallHeldListener) {
        this.mOnCallHeldListener = mOnCallHeldListener;
    }

    public void setInMessageListener(OnTextMessageListener mInMessageListener) {
        this.mInMessageListener = mInMessageListener;
    }

    public void setTextMessageStatusListener(OnTextMessageStatusListener onTextMessageStatusListener) {
        mTextMessageStatusListener = onTextMessageStatusListener;
    }

    public void setNetworkEventListener(OnNetworkEventListener mNetworkEventListener) {
        this.mNetworkEventListener = mNetworkEventListener;
    }

    public void setPlayFinishedListener(OnPlayFinishedListener mPlayFinishedListener) {
        this.mPlayFinishedListener = mPlayFinishedListener;
    }

    public void setCallErrorListener(OnCallErrorListener mCallErrorListener) {
        this.mCallErrorListener = mCallErrorListener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener mRemoteAlertingListener) {
        this.mRemoteAlertingListener = mRemoteAlertingListener;
    }

    public void setPresenceListener(OnPresenceListener presenceListener) {
        this.mPresenceListener = presenceListener;
    }

    public void setToneReceivedListener(OnToneReceivedListener mToneReceivedListener) {
        this.mToneReceivedListener = mToneReceivedListener;
    }

    public void setCallLogAddedListener(OnCallLogAddedListener mCallLogAddedListener) {
        this.mCallLogAddedListener = mCallLogAddedListener;
    }

    public void setCallTransferListener(OnCallTransferListener callTransferListener) {
        mCallTransferListener = callTransferListener;
    }

    public void setZrtpEventHandler(OnZRTPEventHandler zrtpEventHandler) {
        mZrtpEventHandler = zrtpEventHandler;
    }

    public void setMwiEventListener(OnMwiEventListener mwiEventListener) {
        this.mMwiEventListener = mwiEventListener;
    }

    public void setNotifyEventListener(OnNotifyEventListener notifyEventListener) {
        this.mNotifyEventListener = notifyEventListener;
    }

    public void setVideoEventListener(OnVideoEventListener videoEventListener) {
        this.mVideoEventListener = videoEventListener;
    }

    public boolean isActive() {
        return isCreated();
    }

    /**
     * Same as initialize(false): the service is started without the sticky flag.
     */
    public void initialize() {
        initialize(false);
    }

    public void initialize(boolean sticky) {
        Log.d("AbtoPhone", "Start init");
        Log.d("AbtoPhone", "Service bond state = " + (mBound ? "yes" : "no"));
        Log.d("AbtoPhone", "Service value = " + mService);
        Log.d("AbtoPhone", "Connection value = " + mConnection);
        // If a proxy is already held and the stack reports it is created, this only refreshes
        // video devices and posts a success event. In every other case, including a
        // RemoteException, the code falls through to start and bind the service again.
        if (mService != null) {
            if (mConnection != null) {
                try {
                    if (mService.isCreated()) {
                        mService.refreshVideoDevices();
                        notifyStackInitialized();
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                bindToService(false, true);
            }
        }

        // startService with startSip true keeps the service running apart from this binding. The
        // bindService below then delivers the proxy through mConnection.
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", true);
        intent.putExtra("SERVICE_START_STICKY", sticky);
        intent.setAction("org.welrivel.service.ABTOSipService");
        mContext.startService(intent);

        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Clears the has_been_quit flag that ShutdownReceiver sets to true on device shutdown.
        PreferencesWrapper prefs = new PreferencesWrapper(mContext);
        prefs.setPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * Returns without a call id. The id of the new call reaches this object later through
     * SET_CALL_ID or CONFIRMED events.
     */
    public void startCall(String destination, long accountId) throws RemoteException {
        if (mService == null) return;
        mService.makeCall(destination, accountId);
    }

    /**
     * demoTask is bound to the looper of the thread that ran init. demoRunnable hangs up the
     * tracked call. CONFIRMED schedules it 60000 ms after a call connects and a DISCONNECTED of
     * the tracked call cancels it, so a connected call ends after one minute unless it ends
     * sooner.
     */
    private Handler demoTask = new Handler();
    private Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hangUp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created lazily by getExecutor.
     */
    private AbtoPhoneExecutor mExecutor;

    /**
     * Returns false both when unbound and when the remote check throws, so callers cannot tell
     * those cases apart.
     */
    private boolean isCreated() {
        try {
            Log.d("AbtoPhone", "Service " + (mService != null ? "not" : "is") + " null");
            return (mService != null && mService.isCreated());
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when the service is unbound or video calls are disabled in the config. The
     * option "opt_call_video" set to true asks the service for a video call.
     */
    public void startVideoCall(String destination, long accId) throws RemoteException {
        if (mService != null && getConfig().isVideoCallEnabled()) {
            Bundle options = new Bundle();
            options.putBoolean("opt_call_video", true);
            mService.makeCallWithOptions(destination, accId, options);
        }
    }

    /**
     * Recording and playback are stopped before the hangup because stopRecording and stopPlayback
     * look up the active call id themselves, and the speaker and mute settings are reset so they
     * do not carry into the next call. isLocalHangUp is set only after the remote hangup returns,
     * so a RemoteException leaves it false and the call log is not marked.
     */
    public void hangUp(int status) throws RemoteException {
        if (mService == null) return;
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        stopRecording();
        stopPlayback();
        setSpeakerphoneOn(false);
        setMicrophoneMute(false);
        mService.hangup(callId, status);
        isLocalHangUp = true;
    }

    /**
     * Uses status 0, which hangUp(int) passes on to the service unchanged.
     */
    public void hangUp() throws RemoteException {
        hangUp(0);
    }

    public void setBluetoothOn(boolean on) throws RemoteException {
        if (mService != null) {
            mService.setBluetoothOn(on);
        }
    }

    /**
     * Reads isBluetoothScoOn from the service's current media state. setSpeakerLevel and
     * setMicrophoneLevel use it to choose which preference key to write.
     */
    public boolean isBluetoothConnected() throws RemoteException {
        if (mService != null) {
            return mService.getCurrentMediaState().isBluetoothScoOn;
        }
        return false;
    }

    /**
     * Video is requested only when both the caller asks for it and the config allows it. For
     * example, withVideo true with video disabled answers with false.
     */
    public void answerCall(int status, boolean withVideo) throws RemoteException {
        if (mService == null) return;
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }

        mService.answer(callId, status, withVideo && getConfig().isVideoCallEnabled());
    }

    /**
     * Ends the tracked call with SIP status 486 (Busy Here) instead of the 0 that hangUp() uses.
     */
    public void rejectCall() throws RemoteException {
        if (mService == null) return;
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }

        mService.hangup(callId, 486);
    }

    /**
     * Flips the stored flag for the call and then acts on it. On the first call for id 5, get
     * returns false, so hold becomes true and the call is put on hold; the next call reads true
     * and reinvites to retrieve it. The flag is flipped before the remote call, so a
     * RemoteException leaves it flipped.
     */
    public void holdRetriveCall() throws RemoteException {
        if (mService == null) {
            return;
        }
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        boolean hold = !callHoldStatus.get(callId, false);
        callHoldStatus.put(callId, hold);

        if (hold) {
            mService.hold(callId);
        } else {
            mService.reinvite(callId, true);
            isLocalHold = false;
        }
    }

    /**
     * Passes showVideo and useUpdate to the service unchanged for the tracked call.
     */
    public void callUpdate(boolean showVideo, boolean useUpdate) throws RemoteException {
        if (mService == null) {
            return;
        }
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        mService.callUpdate(callId, showVideo, useUpdate);
    }

    /**
     * Fills any parts the callee string lacks from the current account. The scheme is taken from
     * the account's reg_uri and the domain from getSipDomain. The transport is added only when the
     * account transport is not UDP. For example, "200" on a TCP account becomes a URI with the
     * account's scheme and domain and the TCP transport name. Only RemoteException is caught here.
     */
    public void callXfer(String callee) {
        if (mService != null) {
            try {
                SipUri.ParsedSipContactInfos parsedContact = SipUri.parseSipContact(callee);
                SipProfile account = getConfig().getAccount(getCurrentAccountId());
                int callId = getActiveCallId();
                if (callId != INVALID_CALL_ID) {
                    if (parsedContact.scheme.equals("")) {
                        parsedContact.scheme = SipUri.parseSipUri(account.reg_uri).scheme;
                    }
                    if (parsedContact.domain.equals("")) {
                        parsedContact.domain = account.getSipDomain();
                    }
                    if (parsedContact.transport.equals("")
                            && (account.transport.intValue() != AbtoPhoneCfg.SignalingTransportType.UDP.getValue())) {
                        parsedContact.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(account.transport).toString();
                    }
                    Log.e(THIS_FILE, parsedContact.toString(false));
                    mService.xfer(callId, parsedContact.toString(false));
                }
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * The binding callbacks arrive on the main thread. This connection object is the same one
     * passed to both bindService calls and to unbindService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Log.d("AbtoPhone", "service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // stack init event is fired only when no service was bound before
            boolean inited = (mService == null);
            mService = ISipService.Stub.asInterface(service);
            // The Messenger is registered before anything else, so events the service sends after
            // this point reach mHandler.
            setServiceMessenger();
            // Restores the tracked call after a rebind by taking the first session that has not
            // ended, but only when no id is tracked yet.
            if (callId == INVALID_CALL_ID) {
                callId = getInternalActiveCallId();
            }
            try {
                // The success event is synthesized only on a connection that follows a null proxy
                // and only if the stack already exists. Otherwise nothing is posted from here.
                if (inited && mService.isCreated()) {
                    mService.refreshVideoDevices();
                    notifyStackInitialized();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d("AbtoPhone", "service connected");
        }
    };

    /**
     * Checks mobile data first and Wi-Fi only when mobile is not CONNECTED. Any exception, such as
     * a missing ConnectivityManager, yields false. ShutdownReceiver uses the result to decide
     * whether to unregister.
     */
    private boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
            return status;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * way.getValue() reaches the service as an int, so BOTH plays with 3.
     */
    public void playFile(String filePath, PlayFileWay way) throws RemoteException {
        if (mService != null) {
            int callId = getActiveCallId();
            if (callId == INVALID_CALL_ID) {
                return;
            }
            mService.playWaveFile(filePath, callId, way.getValue());
        }
    }

    public void stopPlayback() throws RemoteException {
        if (mService != null) {
            int callId = getActiveCallId();
            if (callId == INVALID_CALL_ID) {
                return;
            }
            mService.stopWaveFile(callId);
        }
    }

    /**
     * isRecording is set only after the remote start returns, so a failed start leaves it false
     * and the next call tries again. A second start during a recording is ignored.
     */
    public void startRecording(String filePath) throws RemoteException {
        if (mService != null && !isRecording) {
            int callId = getActiveCallId();
            if (callId == INVALID_CALL_ID) {
                return;
            }
            mService.startRecording(callId, filePath);
            isRecording = true;
        }
    }

    /**
     * Runs only while isRecording is true, so calling it after hangUp already stopped recording
     * does nothing.
     */
    public void stopRecording() throws RemoteException {
        if (mService != null && isRecording) {
            int callId = getActiveCallId();
            if (callId == INVALID_CALL_ID) {
                return;
            }
            mService.stopRecording(callId);
            isRecording = false;
        }
    }

    /**
     * The service takes the text, the destination and the account id, which is a different order
     * from this method's parameters.
     */
    public void sendTextMessage(long accountId, String msg, String toNumber) throws RemoteException {
        if (mService != null) {
            mService.sendMessage(msg, toNumber, accountId);
        }
    }

    /**
     * The Android KeyEvent code reaches sendDtmf unchanged. sendTone(char) is the only place in
     * this class that maps characters to these codes.
     */
    public void sendTone(int keyCode) throws RemoteException {
        if (mService != null) {
            int callId = getActiveCallId();
            if (callId == INVALID_CALL_ID) {
                return;
            }
            mService.sendDtmf(callId, keyCode);
        }
    }

    /**
     * Maps a dial-pad character to the KeyEvent code passed to sendTone(int). Letters accept either
     * case. Any other character sends nothing and raises nothing.
     */
    public void sendTone(char tone) throws RemoteException {
        switch (tone) {
            case '0': {
                sendTone(KeyEvent.KEYCODE_0);
                break;
            }
            case '1': {
                sendTone(KeyEvent.KEYCODE_1);
                break;
            }
            case '2': {
                sendTone(KeyEvent.KEYCODE_2);
                break;
            }
            case '3': {
                sendTone(KeyEvent.KEYCODE_3);
                break;
            }
            case '4': {
                sendTone(KeyEvent.KEYCODE_4);
                break;
            }
            case '5': {
                sendTone(KeyEvent.KEYCODE_5);
                break;
            }
            case '6': {
                sendTone(KeyEvent.KEYCODE_6);
                break;
            }
            case '7': {
                sendTone(KeyEvent.KEYCODE_7);
                break;
            }
            case '8': {
                sendTone(KeyEvent.KEYCODE_8);
                break;
            }
            case '9': {
                sendTone(KeyEvent.KEYCODE_9);
                break;
            }
            case '*': {
                sendTone(KeyEvent.KEYCODE_STAR);
                break;
            }
            case '#': {
                sendTone(KeyEvent.KEYCODE_POUND);
                break;
            }
            case 'a':
            case 'A': {
                sendTone(KeyEvent.KEYCODE_A);
                break;
            }
            case 'b':
            case 'B': {
                sendTone(KeyEvent.KEYCODE_B);
                break;
            }
            case 'c':
            case 'C': {
                sendTone(KeyEvent.KEYCODE_C);
                break;
            }
            case 'd':
            case 'D': {
                sendTone(KeyEvent.KEYCODE_D);
                break;
            }
            // The letters A to D and F have cases, but E and e do not, so they reach the default
            // branch and send nothing.
            case 'f':
            case 'F': {
                sendTone(KeyEvent.KEYCODE_F);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds every stored account to the service. The outcome arrives later as ON_REGISTERED,
     * ON_UNREGISTERED or ON_REGISTRATION_FAILED for each account id.
     */
    public void register() throws RemoteException {
        if (mService != null) {
            mService.addAllAccounts();
        }
    }

    /**
     * Buddy presence later arrives as ON_BUDDY_STATE. A remote failure is only logged, not thrown.
     */
    public void addBuddy(String contactUri) {
        if (mService != null) {
            try {
                mService.addBuddy(contactUri);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    public void removeBuddy(String contactUri) {
        if (mService != null) {
            try {
                mService.removeBuddy(contactUri);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * Sends the enum's ordinal, and ON_BUDDY_STATE turns the number back into the enum with
     * values()[pres]. The PresenceStatus order must therefore match the service's numbering in
     * both directions.
     */
    public void setPresence(long accId, SipManager.PresenceStatus status, String statusText) {
        if (mService != null) {
            try {
                mService.setPresence(status.ordinal(), statusText, accId);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    public void unregister() throws RemoteException {
        // Builds a Throwable only to log the current stack at debug level, so the log shows which
        // code called unregister.
        Throwable t = new Throwable();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String sStackTrace = sw.toString();
        Log.d(THIS_FILE, "unreg TRACE: " + sStackTrace);
        Log.d(THIS_FILE, "unregsiter called");
        if (mService != null) {
            mService.removeAllAccounts();
        }
    }

    public void unregister(long accId) throws RemoteException {
        if (mService != null) {
            mService.removeAccount(accId);
        }
    }

    public void setSpeakerphoneOn(boolean on) throws RemoteException {
        if (mService != null) {
            mService.setSpeakerphoneOn(on);
        }
    }

    public void setMicrophoneMute(boolean on) throws RemoteException {
        if (mService != null) {
            mService.setMicrophoneMute(on);
        }
    }

    /**
     * If sipStop throws, sipStart is skipped and the exception is only printed.
     */
    public void restartSip() {
        if (mService == null) return;
        try {
            mService.sipStop();
            mService.sipStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service before unbinding. mBound guards unbindService, which throws if the
     * connection is not bound. Config cleanup and releasing the receivers that init registered run
     * even when no service was bound.
     */
    public void destroy() throws RemoteException {
        if (mService != null) {
            mService.forceStopService();
        }
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        // init registers both receivers together, so one null check on callLogReceiver covers
        // both, and clearing them makes a second destroy skip the unregister.
        if (callLogReceiver != null) {
            mContext.unregisterReceiver(callLogReceiver);
            mContext.unregisterReceiver(shutdownReceiver);
            callLogReceiver = null;
            shutdownReceiver = null;
        }
        // Runs last and whatever the binding state, so the config is cleaned up even when no
        // service was bound.
        mCfg.onDestroy();
    }

    /**
     * Returns the id of the first session in the service's array that has not ended, or
     * INVALID_CALL_ID when there is none or the call fails. With several live calls, the array
     * order decides which one is chosen.
     */
    private int getInternalActiveCallId() {
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession existCall : calls) {
                if (!existCall.isAfterEnded()) {
                    return existCall.getCallId();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * Returns the tracked callId whenever the service is bound. The scan only confirms a live
     * match, and when none is found the same value is returned anyway. So a caller's
     * INVALID_CALL_ID check tests whether a call is tracked, not whether it is still live. It
     * returns INVALID_CALL_ID only when unbound or when no id is tracked.
     */
    public int getActiveCallId() {
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession existCall : calls) {
                if (!existCall.isAfterEnded() && existCall.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return callId;
    }

    /**
     * Stricter than getActiveCallId: returns callId only if a session with that id reports
     * isOngoing. In every other case, including a RemoteException, it returns INVALID_CALL_ID.
     */
    public int getActiveCallIdInProgress() {
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession existCall : calls) {
                if (existCall.isOngoing() && existCall.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return INVALID_CALL_ID;
        }
        return INVALID_CALL_ID;
    }

    /**
     * Returns callId only while its session reports isBeforeConfirmed, such as during ringing, and
     * INVALID_CALL_ID otherwise.
     */
    public int getBeforeConfirmedCallId() {
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] calls = mService.getCalls();
            for (SipCallSession existCall : calls) {
                if (existCall.isBeforeConfirmed() && existCall.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return INVALID_CALL_ID;
        }
        return INVALID_CALL_ID;
    }

    /**
     * Does not check mService, so the service must be bound. An id with no session gives false.
     */
    public boolean isIncomingCall(int callId) {
        try {
            SipCallSession[] calls = mService.getCalls();

            for (SipCallSession existCall : calls) {
                if (existCall.getCallId() == callId) {
                    return existCall.isIncoming();
                }
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Safe to call while unbound, because getActiveCallId then returns INVALID_CALL_ID and the
     * method returns before touching mService.
     */
    public void reinvite() {
        try {
            int callId = getActiveCallId();
            if (callId == INVALID_CALL_ID) {
                return;
            }
            mService.reinvite(callId, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns callId only if its session has already ended. Otherwise, or on a RemoteException, it
     * returns INVALID_CALL_ID.
     */
    public int getAfterEndedCallId() {
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            SipCallSession[] calls = mService.getCalls();
            for (SipCallSession existCall : calls) {
                if (existCall.isAfterEnded() && existCall.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return INVALID_CALL_ID;
        }
        return INVALID_CALL_ID;
    }

    /**
     * Takes the first row the account provider returns, so with several accounts the provider's
     * default order picks the result. It returns -1 when there are no rows, the cursor is null or
     * reading fails. The application context must implement AbtoApplicationInterface, or the cast
     * throws.
     */
    public long getCurrentAccountId() {
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    SipProfile account = new SipProfile(c);
                    return account.id;
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Collects the ids of every account row in cursor order. If reading a row fails, the error is
     * logged and the ids gathered so far are returned.
     */
    public List<Long> getCurrentMultiAccountId() {
        List<Long> result = new ArrayList<>();
        SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipProfile account = new SipProfile(c);
                        result.add(account.id);
                    } while (c.moveToNext());
                }
                return result;
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Looks up one message by id and returns null when the row is missing or cannot be read.
     */
    public SipMessage getMessage(long messageId) {
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(
                ContentUris.withAppendedId(
                        SipMessage.MESSAGE_ID_URI_BASE, messageId),
                null,
                null,
                null,
                null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    return new SipMessage(c);
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }


        return null;
    }

    /**
     * Ignores ids at or below -1, the same sentinel that ON_PAGER_STATUS uses for "no message".
     */
    public void removeMessage(long messageId) {
        if (messageId > -1) {
            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
            abtoInterface.getContentProvider().delete(
                    ContentUris.withAppendedId(SipMessage.MESSAGE_URI, messageId),
                    null,
                    null);
        }
    }

    /**
     * num is used as the LIKE pattern for both from columns, with no wildcards added, so a % or _
     * in num acts as a wildcard. The contact column is matched with num minus its first and last
     * characters, so "<sip:1@h>" gives "sip:1@h". A num shorter than two characters makes
     * substring throw before the query runs.
     */
    public List<SipMessage> getAllMessages(String num) {
        List<SipMessage> messages = new LinkedList<SipMessage>();
        String selection = SipMessage.FIELD_FROM + " LIKE ? OR "
                + SipMessage.FIELD_FROM_FULL + " LIKE ? OR "
                + SipMessage.FIELD_CONTACT + " LIKE ?";
        String[] selectionArgs = {num, num, num.substring(1, num.length() - 1)};
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        messages.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
                return messages;
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;

    }

    /**
     * The three-condition group is repeated with OR, so rows match in both directions. The first
     * copy binds from, from and to stripped of its outer characters; the second binds to, to and
     * from stripped. Both strings must be at least two characters long, or substring throws.
     */
    public List<SipMessage> getAllMessages(String from, String to) {
        List<SipMessage> messages = new LinkedList<SipMessage>();
        String pList = "( (" + SipMessage.FIELD_FROM
                + " LIKE ? OR " + SipMessage.FIELD_FROM_FULL + " LIKE ?) AND "
                + SipMessage.FIELD_CONTACT + " LIKE ? )";
        pList = pList + " OR " + pList;
        String[] selectionArgs = {from, from, to.substring(1, to.length() - 1), to, to, from.substring(1, from.length() - 1)};
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(SipMessage.MESSAGE_URI, null, pList, selectionArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {

                        messages.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
                return messages;
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;
    }

    /**
     * Input that does not match DESTINATION_PATTERN returns an empty list without a query. The
     * stripping assumes to is wrapped in one character on each side: "<sip:1@h>" queries unread
     * rows whose contact is like "sip:1@h".
     */
    public List<SipMessage> getUnreadedMessages(String to) {
        List<SipMessage> messages = new LinkedList<>();
        boolean found = Pattern.matches(DESTINATION_PATTERN, to);
        if (!found) {
            return messages;
        }

        String selection = SipMessage.FIELD_CONTACT
                + " LIKE ? AND " + SipMessage.FIELD_READ + "=0";
        String[] selectionArgs = {to.substring(1, to.length() - 1)};
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    Log.d("AbtoPhone.getUnreadMessages", "found " + c.getCount() + " unread messages");
                    c.moveToFirst();
                    do {
                        messages.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
                return messages;
            } catch (Exception e) {
                Log.e("AbtoPhone", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Rows are matched on full sender, recipient and date, so every row sharing all three gets the
     * new read flag. A null message does nothing.
     */
    public void setMessageRead(SipMessage message, boolean flag) {
        if (message != null) {
            ContentValues vals = new ContentValues();
            vals.put(SipMessage.FIELD_READ, flag ? 1 : 0);
            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
                    SipMessage.FIELD_FROM_FULL, SipMessage.FIELD_TO, SipMessage.FIELD_DATE);

            // for discrimination of messages is used following params {from+to+date}
            String[] selectionArgs = {message.getFullFrom(), message.getTo(), message.getDate() + ""};
            SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
            AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
            abtoInterface.getContentProvider().update(SipMessage.MESSAGE_URI, vals, where, selectionArgs);
        }
    }

    /**
     * The limit travels as the query parameter "query_limit" for the provider to apply. Rows are
     * filtered by the current account's acc_id. With no account the method returns an empty list,
     * and getCurrentAccountId is queried twice.
     */
    public List<CallLog> getCallLog(int limit) {
        List<CallLog> calls = new LinkedList<>();
        ContentValues values = new ContentValues();

        if (getCurrentAccountId() == -1) return calls;

        SipProfile acc = SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(), DBProvider.ACCOUNT_FULL_PROJECTION);
        SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Uri callLogUri = SipManager.CALLLOG_URI.buildUpon().appendQueryParameter("query_limit", String.valueOf(limit)).build();
        Cursor c = abtoInterface.getContentProvider().query(callLogUri, null, "account_id LIKE ?", new String[]{acc.acc_id}, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        // The same ContentValues object is refilled for every row, so each CallLog
                        // is built from the row the cursor is on at that moment.
                        DatabaseUtils.cursorRowToContentValues(c, values);
                        calls.add(new CallLog(values));
                    } while (c.moveToNext());
                }
                return calls;
            } catch (Exception e) {
                Log.e("getCallLog", "Error on getting recent calls", e);
            } finally {
                c.close();
            }
        }
        return calls;
    }

    /**
     * Returns null when no row has that id or the row cannot be read.
     */
    public CallLog getCallLogById(long logId) {
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, logId), null, null, null, null);
        ContentValues values = new ContentValues();
        CallLog log = null;
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    log = new CallLog(values);
                }
            } catch (Exception e) {
                Log.e("AbtoPhone", "Something went wrong while retrieving the call log", e);
            } finally {
                c.close();
            }
        }
        return log;
    }

    public void removeCallLog(long id) {
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        abtoInterface.getContentProvider().delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null);
    }

    public void removeAllCallLogs() {
        SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
        AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
        // Deleting the base call-log URI with no selection passes no filter, so it is not limited
        // to the current account as getCallLog is.
        abtoInterface.getContentProvider().delete(SipManager.CALLLOG_URI, null, null);
    }

    /**
     * Replaces each parent's children with a renderer view created by ViERenderer. The remote one
     * is bound to the tracked call id, and the local one to -1 with the capturer flag true. A null
     * parent unbinds that side by passing a null view. It does nothing when video calls are
     * disabled.
     */
    public void setVideoWindows(ViewGroup capturer, ViewGroup renderer) {
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }
        capturerParent = capturer;
        rendererParent = renderer;
        if (rendererParent != null) {
            this.renderer = ViERenderer.CreateRenderer(mContext, true);
            this.renderer.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            rendererParent.removeAllViews();
            rendererParent.addView(this.renderer);
            ABTOSipService.setVideoWindow(
                    getActiveCallId(),
                    this.renderer,
                    false);
        } else {
            ABTOSipService.setVideoWindow(
                    getActiveCallId(),
                    null,
                    false);
        }
        if (capturerParent != null) {
            this.capturer = ViERenderer.CreateLocalRenderer(mContext);
            capturerParent.removeAllViews();
            capturerParent.addView(this.capturer);
            ABTOSipService.setVideoWindow(-1, this.capturer, true);
        } else {
            ABTOSipService.setVideoWindow(-1, null, true);
        }
    }

    /**
     * Stores the views (updateValue true). Surfaces reach the service only once ON_MEDIA_STATE has
     * supplied window ids.
     */
    public void setVideoWindows(final SurfaceView capturer, SurfaceView renderer) {
        setVideoWindowsInternal(capturer, renderer, true);
    }

    /**
     * The callback is first removed from the previously stored view, so an old view stops driving
     * the service. With updateValue false, as from mHandler, the stored weak references are kept
     * and only the callbacks are re-wired. DISCONNECTED passes null views: that resets both
     * listeners but keeps the references, so the next ON_MEDIA_STATE reattaches the same views.
     */
    private void setVideoWindowsInternal(final SurfaceView capturer, SurfaceView renderer, boolean updateValue) {
        resetPreviewView(capturerView, localSurfaceCallback);
        if (updateValue) {
            if (capturer != null) {
                capturerView = new WeakReference<View>(capturer);
                // The background is set transparent on each SurfaceView passed in with updateValue
                // true. The TextureView path does not change the background.
                capturer.setBackgroundColor(Color.TRANSPARENT);
            } else {
                capturerView = null;
            }
        }
        getSurfaceFromView(capturer, localSurfaceCallback, sdkLocalSurfaceListener);

        resetPreviewView(rendererView, remoteSurfaceCallback);
        if (updateValue) {
            if (renderer != null) {
                rendererView = new WeakReference<View>(renderer);
                renderer.setBackgroundColor(Color.TRANSPARENT);
            } else {
                rendererView = null;
            }
        }
        getSurfaceFromView(renderer, remoteSurfaceCallback, sdkRemoteSurfaceListener);
    }

    /**
     * Stores the views (updateValue true) and uses the TextureView listeners instead of
     * SurfaceHolder callbacks.
     */
    public void setVideoWindows(TextureView capturer, TextureView renderer) {
        setVideoWindowsInternal(capturer, renderer, true);
    }

    /**
     * Weak references keep the SDK from holding the app's views alive. A view that has been
     * collected is simply skipped when callbacks are re-wired.
     */
    private WeakReference<View> capturerView;
    private WeakReference<View> rendererView;

    /**
     * resetPreviewView receives a SurfaceHolder callback here too, but for a TextureView it clears
     * the texture listener whatever that argument is.
     */
    private void setVideoWindowsInternal(TextureView capturer, TextureView renderer, boolean updateValue) {
        resetPreviewView(capturerView, localSurfaceCallback);
        if (updateValue) {
            if (capturer != null) {
                capturerView = new WeakReference<View>(capturer);
            } else {
                capturerView = null;
            }
        }
        getSurfaceFromView(capturer, localTextureListener, sdkLocalSurfaceListener);

        resetPreviewView(rendererView, remoteSurfaceCallback);
        if (updateValue) {
            if (renderer != null) {
                rendererView = new WeakReference<View>(renderer);
            } else {
                rendererView = null;
            }
        }
        getSurfaceFromView(renderer, remoteTextureListener, sdkRemoteSurfaceListener);
    }

    /**
     * Connects view surface events to the service. Each implementation acts only while its window
     * id is not INVALID_CALL_ID, and neither does anything in OnSurfaceUnavailable.
     */
    private interface SurfaceReadyListener {
        void OnSurfaceReady(Surface surface);

        void OnSurfaceUnavailable(View view);

        void OnSurfaceReset();
    }

    /**
     * Starts the local preview in localWindowId with the surface given, and passes null on reset.
     */
    private final SurfaceReadyListener sdkLocalSurfaceListener = new SurfaceReadyListener() {
        @Override
        public void OnSurfaceReady(Surface surface) {
            if (localWindowId != AbtoPhone.INVALID_CALL_ID) {
                ABTOSipService.startVideoPreview(localWindowId, surface);
            }
        }

        @Override
        public void OnSurfaceUnavailable(View view) {

        }

        @Override
        public void OnSurfaceReset() {
            if (localWindowId != AbtoPhone.INVALID_CALL_ID) {
                ABTOSipService.startVideoPreview(localWindowId, null);
            }
        }
    };

    /**
     * Binds the surface to remoteWindowId through setVideoWindow, and passes null on reset.
     */
    private final SurfaceReadyListener sdkRemoteSurfaceListener = new SurfaceReadyListener() {
        @Override
        public void OnSurfaceReady(Surface surface) {
            if (remoteWindowId != AbtoPhone.INVALID_CALL_ID) {
                ABTOSipService.setVideoWindow(remoteWindowId, surface);
            }
        }

        @Override
        public void OnSurfaceUnavailable(View view) {

        }

        @Override
        public void OnSurfaceReset() {
            if (remoteWindowId != AbtoPhone.INVALID_CALL_ID) {
                ABTOSipService.setVideoWindow(remoteWindowId, null);
            }
        }
    };

    /**
     * Forwards SurfaceHolder creation and destruction to the local listener. Size changes are
     * ignored.
     */
    private final SurfaceHolder.Callback localSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            sdkLocalSurfaceListener.OnSurfaceReady(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            sdkLocalSurfaceListener.OnSurfaceReset();
        }
    };

    private final SurfaceHolder.Callback remoteSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            sdkRemoteSurfaceListener.OnSurfaceReady(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            sdkRemoteSurfaceListener.OnSurfaceReset();
        }
    };

    /**
     * Wraps the SurfaceTexture in a new Surface each time one becomes available. Returning false
     * from onSurfaceTextureDestroyed tells TextureView not to release the texture itself, so
     * releasing it is left to the listener side.
     */
    private final TextureView.SurfaceTextureListener localTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            sdkLocalSurfaceListener.OnSurfaceReady(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            sdkLocalSurfaceListener.OnSurfaceReset();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * The remote texture listener works the same way as the local one but feeds
     * sdkRemoteSurfaceListener.
     */
    private final TextureView.SurfaceTextureListener remoteTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            sdkRemoteSurfaceListener.OnSurfaceReady(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            sdkRemoteSurfaceListener.OnSurfaceReset();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };


    /**
     * A null view resets the listener. Otherwise a surface that is already valid is reported at
     * once, and the callback is added so that later creation and destruction are reported too.
     * Without the immediate check, a view whose surface already existed would never reach the
     * service.
     */
    private final void getSurfaceFromView(SurfaceView view, SurfaceHolder.Callback callback, SurfaceReadyListener listener) {
        if (view == null) {
            listener.OnSurfaceReset();
            return;
        }
        Surface surface = view.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            listener.OnSurfaceReady(surface);
        }
        view.getHolder().addCallback(callback);
    }

    /**
     * Same rule for TextureView: a texture that is already available is reported at once, and the
     * listener handles later changes. setSurfaceTextureListener replaces any earlier listener on
     * the view.
     */
    private final void getSurfaceFromView(TextureView view, TextureView.SurfaceTextureListener callback, SurfaceReadyListener listener) {
        if (view == null) {
            listener.OnSurfaceReset();
            return;
        }
        if (view.isAvailable() && view.getSurfaceTexture() != null) {
            listener.OnSurfaceReady(new Surface(view.getSurfaceTexture()));
        }
        view.setSurfaceTextureListener(callback);
    }

    /**
     * Does nothing when no reference is stored or the view has been collected. The view's runtime
     * type decides whether a SurfaceHolder callback is removed or the texture listener is cleared.
     */
    private void resetPreviewView(WeakReference<View> previewView, SurfaceHolder.Callback callback) {
        if (previewView == null) {
            return;
        }
        View view = previewView.get();
        if (view == null) {
            return;
        }
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            surfaceView.getHolder().removeCallback(callback);
        } else if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            textureView.setSurfaceTextureListener(null);
        }
    }

    /**
     * Calls pjsua directly, without the service and without checking for INVALID_CALL_ID, so the
     * tracked id, which may be -1, is passed as is.
     */
    public void rotatePreview(Rotation degree) {
        pjsua.vid_set_preview_rotation(getActiveCallId(), degree.getValue());
    }

    /**
     * Passes true for the remote video. rotateLocalVideo passes false to the same service call,
     * and both send the Rotation value, such as -90 for ROTATION_270.
     */
    public void rotateRemoteVideo(Rotation degree) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        mService.rotateVideo(callId, true, degree.getValue());
    }

    public void rotateLocalVideo(Rotation degree) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        mService.rotateVideo(callId, false, degree.getValue());
    }

    /**
     * Sends the rotation for the capture device of the tracked call. Like the other rotations, it
     * requires a bound service.
     */
    public void rotateCapturer(Rotation degree) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        mService.rotateCapturer(callId, degree.getValue());
    }

    /**
     * Sets the conference Tx level on slot 0 and then stores it under a Bluetooth or a normal
     * preference key, so each audio route keeps its own level. It requires a bound service.
     */
    public void setSpeakerLevel(float level) throws RemoteException {
        mService.confAdjustTxLevel(0, level);
        String sndSpeakerLvl = (isBluetoothConnected()) ?
                "snd_bt_speaker_level" :
                "snd_speaker_level";

        mCfg.getConfigService().setPreferenceFloatValue(sndSpeakerLvl, level);
    }

    /**
     * Sets the conference Rx level on slot 0 and stores the microphone level per route in the same
     * way as setSpeakerLevel.
     */
    public void setMicrophoneLevel(float level) throws RemoteException {
        mService.confAdjustRxLevel(0, level);
        String sndMicLevel = (isBluetoothConnected()) ?
                "snd_bt_mic_level" :
                "snd_mic_level";

        mCfg.getConfigService().setPreferenceFloatValue(sndMicLevel, level);
    }

    /**
     * Both getters read conference slot 0, the same slot the setters adjust.
     */
    public float getMicrophoneLevel() throws RemoteException {
        return mService.confGetRxLevel(0);
    }

    public float getSpeakerLevel() throws RemoteException {
        return mService.confGetTxLevel(0);
    }

    /**
     * Needs the local window id from ON_MEDIA_STATE, so it does nothing before media has started
     * or after a disconnect. The outcome is only logged.
     */
    public void switchCameraToFront(boolean onFront) throws RemoteException {
        if (localWindowId == AbtoPhone.INVALID_CALL_ID) {
            return;
        }
        boolean result = mService.switchCameraToFront(localWindowId, onFront);
        Log.d(THIS_FILE, result ? "camera switched" : "switch error");
    }

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that ran
     * init. Every event and every listener callback therefore runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int event = msg.what;
            switch (event) {
                case ON_INITIALIZE: {
                    Log.d(THIS_FILE, "ON_INITIALIZE");
                    // The state comes from the int under "init_state". The listener is called only
                    // when a state was found, and a SUCCESS state also hands the stored protection
                    // callbacks to pjsua if the stack reports it is created.
                    OnInitializeListener.InitializeState state =
                            OnInitializeListener.InitializeState.valueOf(msg.getData().getInt("init_state"));
                    Log.d(THIS_FILE, "ON_INITIALIZE checks [" +
                            (mInitializeListener != null ? "yes" : "no") + "]-[" +
                            (state != null ? "yes" : "no") + "]");
                    Log.d(THIS_FILE, "ON_INITIALIZE state = " +
                            (state != null ? String.valueOf(state.getValue()) : "null") + "; msg = [" + msg.getData().getString(MESSAGE) + "]");
                    if (mInitializeListener != null && state != null) {
                        String init_message = msg.getData().getString(MESSAGE);
                        mInitializeListener.onInitializeState(state, init_message);
                    }
                    if (state == OnInitializeListener.InitializeState.SUCCESS) {
                        if (isCreated()) {
                            pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
                        }
                    }
                }
                break;
                case INCOMING: {
                    Log.d(THIS_FILE, "Incoming Call");
                    if (mIncomingCallListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        long accId = msg.getData().getLong(ACCOUNT_ID);
                        Log.d(THIS_FILE, "Incoming Call notify sent");
                        // A listener that implements OnIncomingCallListener2 also receives the raw
                        // SIP packet, and any other listener gets only the contact and the account
                        // id.
                        if (mIncomingCallListener instanceof OnIncomingCallListener2) {
                            OnIncomingCallListener2 callListener = (OnIncomingCallListener2) mIncomingCallListener;
                            callListener.OnIncomingCall(remoteContact, accId, msg.getData().getString(SIP_PACKET));
                        } else {
                            mIncomingCallListener.OnIncomingCall(remoteContact, accId);
                        }
                    }
                }
                break;
                case CONFIRMED: {
                    // The connected call becomes the tracked call. The pending hangup is removed
                    // before it is posted again, so only one timer exists even if CONFIRMED
                    // arrives twice.
                    callId = msg.getData().getInt(CALL_ID);
                    Log.d(THIS_FILE, "Call connected");
                    demoTask.removeCallbacks(demoRunnable);
                    demoTask.postDelayed(demoRunnable, 60000);
                    if (mCallConnectedListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallConnectedListener.onCallConnected(remoteContact);
                        Log.d(THIS_FILE, "Call connected listener sent");
                    }
                }
                break;
                case DISCONNECTED: {
                    // The listener and the video reset run for any disconnected call, but the
                    // tracked-call cleanup runs only on a matching id. For example, with 3 tracked
                    // and call 4 ending, the windows are reset while callId stays 3 and its hold
                    // state and timer are kept.
                    int callLogid = msg.getData().getInt(CALL_LOG_ID);
                    int disconnectCallId = msg.getData().getInt(CALL_ID);
                    int sCode = msg.getData().getInt(CODE);
                    if (mCallDisconnectedListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        if (mCallDisconnectedListener instanceof OnCallDisconnectedListener2) {
                            OnCallDisconnectedListener2 callListener = (OnCallDisconnectedListener2) mCallDisconnectedListener;
                            callListener.onCallDisconnected(remoteContact, disconnectCallId, sCode, msg.getData().getString(SIP_PACKET));
                        } else {
                            mCallDisconnectedListener.onCallDisconnected(remoteContact, disconnectCallId, sCode);
                        }
                    }
                    localWindowId = INVALID_CALL_ID;
                    remoteWindowId = INVALID_CALL_ID;
                    setVideoWindowsInternal((SurfaceView) null, (SurfaceView) null, false);

                    Log.d(THIS_FILE, "callId = " + callId);
                    Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);
                    if (callId == disconnectCallId) {
                        if (isLocalHangUp) {
                            ContentValues cv = new ContentValues();
                            // This line runs only when isLocalHangUp is true, so it always writes
                            // 1 into the call-log row given by CALL_LOG_ID.
                            cv.put("is_local_hangup", isLocalHangUp ? 1 : 0);
                            SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
                            AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
                            abtoInterface.getContentProvider().update(SipManager.CALLLOG_URI, cv, "_id=?", new String[]{callLogid + ""});
                            isLocalHangUp = false;
                        }
                        //reset hold
                        callHoldStatus.delete(callId);
                        Log.d(THIS_FILE, "hold reseted");
                        isLocalHold = false;
                        isHold = false;
                        demoTask.removeCallbacks(demoRunnable);
                        callId = AbtoPhone.INVALID_CALL_ID;
                    }
                }
                break;
                case ON_MEDIA_STATE: {
                    // The window ids arrive first, so re-wiring the weakly held views with
                    // updateValue false can now reach the service. If either view is a
                    // SurfaceView, both are cast to SurfaceView, so the two views are expected to
                    // be the same kind.
                    int held = msg.getData().getInt(HOLD_STATUS);
                    isLocalHold = held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue();
                    localWindowId = msg.getData().getInt(LOCAL_WND_ID);
                    remoteWindowId = msg.getData().getInt(REMOTE_WND_ID);
                    View capturer = (capturerView == null) ? null : capturerView.get();
                    View renderer = (rendererView == null) ? null : rendererView.get();
                    if (capturer != null || renderer != null) {
                        if (capturer instanceof SurfaceView || renderer instanceof SurfaceView) {
                            setVideoWindowsInternal((SurfaceView) capturer, (SurfaceView) renderer, false);
                        } else if (capturer instanceof TextureView || renderer instanceof TextureView) {
                            setVideoWindowsInternal((TextureView) capturer, (TextureView) renderer, false);
                        }
                    }

                    Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(held).toString());

                    // Re-binds the ViewGroup-path views only when setVideoWindows(ViewGroup,
                    // ViewGroup) created a capturer.
                    if (AbtoPhone.this.capturer != null && capturerParent != null) {
                        refreshVideoView();
                    }

                    // Each hold state (local or remote) sets isHold and notifies the listener. Any
                    // other state notifies only when isHold was set, so repeated active states
                    // after an unhold do not fire again.
                    if (held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue() ||
                            held == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
                        isHold = true;
                        if (mOnCallHeldListener != null) {
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(held));
                        }
                    } else {
                        if (isHold) {
                            Log.d(THIS_FILE, "unhold");
                            isHold = false;
                            if (mOnCallHeldListener != null) {
                                mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(held));
                            }
                        }
                    }
                }
                break;
                case ON_REGISTERED: {
                    long accId = msg.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onRegistered(accId);
                    }
                }
                break;
                case ON_UNREGISTERED: {
                    long accountId = msg.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onUnRegistered(accountId);
                    }
                }
                break;
                case ON_REGISTRATION_FAILED: {
                    long accID = msg.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null) {
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mRegistrationListener.onRegistrationFailed(accID, statusCode, statusText);
                    }
                }
                break;
                case ON_PAGER: {
                    if (mInMessageListener != null) {
                        String message = msg.getData().getString(MESSAGE);
                        String sender = msg.getData().getString(REMOTE_CONTACT);
                        // For this event the receiver is read as a String under ACCOUNT_ID, unlike
                        // the long account ids of the registration events.
                        String receiver = msg.getData().getString(ACCOUNT_ID);
                        mInMessageListener.onTextMessageReceived(message, sender, receiver);
                    }
                }
                break;
                case ON_NETWORK_EVENT: {
                    if (mNetworkEventListener != null) {
                        String networkType = msg.getData().getString(NETWORK_TYPE);
                        boolean isConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
                        mNetworkEventListener.onNetworkStateChanged(isConnected, networkType);
                    }
                }
                break;
                case ON_PLAY_FINISHED: {
                    if (mPlayFinishedListener != null) {
                        mPlayFinishedListener.onPlayFinished();
                    }
                }
                break;
                case ON_REMOTE_ALLERTING: {
                    if (mRemoteAlertingListener != null) {
                        long accid = msg.getData().getLong(ACCOUNT_ID);
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        // An account id of -1 is replaced by the first account from
                        // getCurrentAccountId before the listener is called.
                        if (accid == -1) {
                            accid = getCurrentAccountId();
                        }
                        mRemoteAlertingListener.onRemoteAlerting(accid, statusCode);
                    }
                }
                break;
                case ON_CALL_ERROR: {
                    if (mCallErrorListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        String message = msg.getData().getString(MESSAGE);
                        int code = msg.getData().getInt(CODE);
                        mCallErrorListener.onCallError(remoteContact, code, message);
                    }
                }
                break;
                case SET_CALL_ID: {
                    // A message without CALL_ID resets tracking to INVALID_CALL_ID.
                    callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);
                    Log.d(THIS_FILE, "call Id = " + callId);
                }
                break;
                case ON_DTMF_RECEIVED: {
                    if (mToneReceivedListener != null) {
                        int tone = msg.getData().getInt(DTMF_TONE);
                        // The tone arrives as an int and is narrowed to a char for the listener.
                        mToneReceivedListener.onToneReceived((char) tone);
                    }
                }
                break;
                case ON_BUDDY_STATE: {
                    if (mPresenceListener != null) {
                        String uri = msg.getData().getString(REMOTE_CONTACT);
                        int pres = msg.getData().getInt(STATUS_CODE);
                        String note = msg.getData().getString(STATUS_TEXT);
                        // Turns the ordinal back into a PresenceStatus. A value outside the enum's
                        // range throws ArrayIndexOutOfBoundsException on the handler thread.
                        mPresenceListener.onPresenceChanged(uri, SipManager.PresenceStatus.values()[pres], note);
                    }
                }
                break;
                case ON_PAGER_STATUS: {
                    if (mTextMessageStatusListener != null) {
                        // The message id travels as a long under the MESSAGE key, and -1 skips the
                        // callback. getMessage can still return null if the row is gone.
                        long messageId = msg.getData().getLong(MESSAGE);
                        if (messageId != -1) {
                            mTextMessageStatusListener.onTextMessageStatus(getMessage(messageId));
                        }
                    }
                }
                break;
                case ON_CALL_TRANSFER_STATUS: {
                    if (mCallTransferListener != null) {
                        // This callId is a local from the event and shadows the tracked field, so
                        // transfer, ZRTP and video events never change which call this object acts
                        // on.
                        int callId = msg.getData().getInt(CALL_ID);
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mCallTransferListener.onCallTransferState(callId, statusCode, statusText);
                    }
                }
                break;
                case ON_CALL_TRANSFER_REQUEST: {
                    if (mCallTransferListener != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        String uri = msg.getData().getString(REMOTE_CONTACT);
                        mCallTransferListener.onCallTransferRequest(callId, uri);
                    }
                }
                break;
                case ON_ZRTP_SHOW_SAS: {
                    if (mZrtpEventHandler != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        String sas = msg.getData().getString(ZRTP_SAS);
                        int verified = msg.getData().getInt(ZRTP_SAS_VERIFIED);
                        // The verified flag arrives as an int; any non-zero value counts as
                        // verified.
                        mZrtpEventHandler.onZrtpSas(callId, sas, verified != 0);
                    }
                }
                break;
                case ON_MWI_INFO: {
                    if (mMwiEventListener != null) {
                        long aId = msg.getData().getLong(ACCOUNT_ID);
                        String text = msg.getData().getString(MESSAGE);
                        String mime = msg.getData().getString(MIME);
                        mMwiEventListener.onMwiInfo(aId, mime, text);
                    }
                }
                break;
                case ON_ZRTP_ERROR: {
                    if (mZrtpEventHandler != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        int code = msg.getData().getInt(ZRTP_ERROR_CODE);
                        int subcode = msg.getData().getInt(ZRTP_ERROR_SUBCODE);
                        mZrtpEventHandler.onZrtpError(callId, code, subcode);
                    }
                }
                break;
                case ON_ZRTP_SECURE_STATE: {
                    if (mZrtpEventHandler != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        boolean isSecured = msg.getData().getBoolean(ZRTP_SECURE_STATE);
                        mZrtpEventHandler.onZrtpSecureState(callId, isSecured);
                    }
                }
                break;
                case ON_SIP_NOTIFY_EVENT: {
                    if (mNotifyEventListener != null) {
                        String body = msg.getData().getString(MESSAGE);
                        mNotifyEventListener.onReceivedSipNotifyMsg(body);
                    }
                }
                break;
                case ON_VIDEO_FMT_CHANGED:
                    if (mVideoEventListener != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        int w = msg.getData().getInt(FMT_WIDTH);
                        int h = msg.getData().getInt(FMT_HEIGHT);
                        mVideoEventListener.onRenderResolutionChanged(callId, w, h);
                    }
                    break;
                default:
                    Log.w(THIS_FILE, "Unknown event type");
            }
        }
    };

    /**
     * Declared after mHandler so that the handler exists when the field initializers run.
     * setServiceMessenger gives this Messenger to the service, and notifyStackInitialized posts
     * through it.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    public String sipUriUsername(String remoteContact) {
        return SipUri.getSipNumberSimpleContact(remoteContact);
    }

    public String sipUriDomain(String remoteContact) {
        SipUri.ParsedSipContactInfos info = SipUri.parseSipContact(remoteContact);
        // Returns an empty string instead of null when the contact has no domain.
        return info.domain != null ? info.domain : "";
    }

    public String sipUriDisplayName(String remoteContact) {
        return SipUri.getDisplayedSimpleContact(remoteContact);
    }

    /**
     * Requires a bound service; the call id is passed through without a check.
     */
    public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isVideo) throws RemoteException {
        return mService.readCallMediaQuality(callId, isVideo);
    }

    /**
     * Applies only while isVideoCall is true. setSendingRtpAudio has the same gate, so audio
     * sending is toggled only during video calls.
     */
    public void setSendingRtpVideo(boolean enable) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }

        if (isVideoCall()) {
            mService.setSendingRtpVideo(callId, enable);
        }
    }

    public void setSendingRtpAudio(boolean enable) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }

        if (isVideoCall()) {
            mService.setSendingRtpAudio(callId, enable);
        }
    }

    /**
     * isVideoMute is recorded before the remote call, so it holds the requested value even if that
     * call throws.
     */
    public void muteLocalVideo(boolean mute) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }

        if (isVideoCall()) {
            isVideoMute = mute;
            mService.setVideoMuteOn(callId, mute);
        }
    }

    /**
     * Asks the service to add or drop video on the tracked call through "opt_call_video". A remote
     * failure is only printed.
     */
    public void setSendingVideo(boolean send) {
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }

        Bundle options = new Bundle();
        options.putBoolean("opt_call_video", send);
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        try {
            mService.updateCallOptions(callId, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the media video flag of the first session whose id equals the tracked id or the
     * before-confirmed id. It returns false when video is disabled, when there are no sessions or
     * when nothing matches.
     */
    public boolean isVideoCall() {
        try {
            if (mCfg.isVideoCallEnabled()) {
                boolean result = false;
                int callId = getActiveCallId();
                SipCallSession[] calls = mService.getCalls();
                if (calls == null || calls.length == 0) {
                    return false;
                }
                for (SipCallSession session : calls) {
                    if (session.getCallId() == callId || session.getCallId() == getBeforeConfirmedCallId()) {
                        result = session.mediaHasVideo();
                        break;
                    }
                }
                return result;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On shutdown it sets has_been_quit, unregisters only when an account exists and the network
     * is up, destroys the phone and then kills its own process. A RemoteException from unregister
     * or destroy skips the rest, including the process kill.
     */
    private static class ShutdownReceiver extends BroadcastReceiver {
        public static final String ACTION_QUICKBOOT_POWEROFF =
                "android.intent.action.QUICKBOOT_POWEROFF";

        private AbtoPhone phone;

        public ShutdownReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN) || action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
                try {
                    Log.d("Shutdown", "Device Shutdown");

                    PreferencesWrapper prefs = new PreferencesWrapper(context);
                    prefs.setPreferenceBooleanValue("has_been_quit", true);
                    SipProfile currentAccount = phone.getConfig().getAccount(phone.getCurrentAccountId());
                    if (currentAccount != null && phone.isNetworkOnline()) {
                        phone.unregister();
                    }
                    phone.destroy();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards the new log id to the listener, or -1 when the intent lacks "call_log_id". With no
     * listener set, the broadcast is ignored.
     */
    private static class CallLogReceiver extends BroadcastReceiver {

        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_CALL_LOG_ADDED) && phone.mCallLogAddedListener != null) {
                long logId = intent.getLongExtra("call_log_id", -1);
                phone.mCallLogAddedListener.onCallLogAdded(logId);
            }
        }
    }

    public String version() {
        return "20190928";
    }

    /**
     * true confirms the ZRTP SAS for the tracked call, and false revokes it.
     */
    public void setCallSasValidity(boolean verified) throws RemoteException {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID) {
            return;
        }
        if (verified) {
            mService.zrtpSASVerified(callId);
        } else {
            mService.zrtpSASRevoke(callId);
        }
    }

    /**
     * Sends a NOTIFY with the event package "dialog" and the body given. Note that the service
     * takes the number first and the account last.
     */
    public void sendRequestNotify(final long accountId, final String body, final String sipNumber) throws RemoteException {
        mService.sendNotify(sipNumber, body, accountId, "dialog");
    }

    /**
     * Binds the renderer to the tracked call and the capturer to -1 again, then makes the capturer
     * the parent's only child once more. synchronized keeps two refreshes from interleaving their
     * view changes.
     */
    public synchronized void refreshVideoView() {
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }

        int callId = getActiveCallId();
        ABTOSipService.setVideoWindow(callId, renderer, false);
        ABTOSipService.setVideoWindow(INVALID_CALL_ID, capturer, true);
        if (capturerParent != null) {
            capturerParent.removeAllViews();
            capturerParent.addView(capturer);
        }
    }

    public SipProfileState getSipProfileState(long accountId) throws RemoteException {
        return mService.getSipProfileState(accountId);
    }

    /**
     * The pointer is passed through untouched. Nothing is done while no call is tracked.
     */
    public synchronized void getRawVideoFrame(long pointer) {
        int callId = getActiveCallId();
        if (callId == INVALID_CALL_ID)
            return;

        ABTOSipService.getRawVideoFrame(callId, pointer);
    }

    /**
     * The values are stored first so ON_INITIALIZE can apply them later, and applied now only if
     * the stack already exists.
     */
    public void setMediaProtectionCallback(long protect_callback, long unprotect_callback) {
        this.protect_callback = protect_callback;
        this.unprotect_callback = unprotect_callback;

        if (isCreated()) {
            pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
        }
    }

    /**
     * Creates the executor on first use; this is not synchronized, so first use from two threads
     * could create two.
     */
    public AbtoPhoneExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new AbtoPhoneExecutor();
        }
        return mExecutor;
    }

    /**
     * Runs submitted Runnables one at a time, in order, on the shared background thread. Each
     * Throwable is caught and logged, so one failing task does not stop later ones.
     */
    public static class AbtoPhoneExecutor extends Handler {
        AbtoPhoneExecutor() {
            super(createLooper());
        }

        public void execute(Runnable task) {
            // Wraps the task as the obj of a message with what 0. handleMessage logs and drops any
            // message whose obj is not a Runnable.
            Message.obtain(this, 0, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof Runnable)) {
                Log.w(THIS_FILE, "can't handle msg: " + msg);
                return;
            }
            executeInternal((Runnable) msg.obj);
        }

        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(THIS_FILE, "run task: " + task, t);
            }
        }
    }

    /**
     * Starts one HandlerThread on first use and shares it among every executor.
     * HandlerThread.getLooper blocks until the thread's looper is ready.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    private static HandlerThread executorThread;

}
