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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsua_call_vid_strm_op;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.webrtc.videoengine.ViERenderer;

public class AbtoPhone {

    private final static String THIS_FILE = "AbtoPhone";
    private final static boolean debug = true;
    private ISipService mService = null;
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
    private ZRTPEventHandler mZrtpEventHandler = null;
    public final static int INCOMING = 0;
    public final static int CONFIRMED = 1;
    public final static int DISCONNECTED = 2;
    public final static int ON_MEDIA_STATE = 3;
    public final static int ON_REGISTERED = 4;
    public final static int ON_UNREGISTERED = 5;
    public final static int ON_REGISTRATION_FAILED = 6;
    public final static int ON_PAGER = 7;
    public final static int ON_INITIALIZE = 8;
    public final static int ON_SIP_RESTARTED = 9;
    public final static int ON_NETWORK_EVENT = 10;
    public final static int ON_PLAY_FINISHED = 11;
    public final static int ON_REMOTE_ALLERTING = 12;
    public final static int ON_CALL_ERROR = 13;
    public final static int ON_DTMF_RECEIVED = 14;
    public final static int SET_CALL_ID = 15;
    public final static int ON_BUDDY_STATE = 16;
    public final static int ON_PAGER_STATUS = 17;
    public final static int ON_CALL_TRANSFER_STATUS = 18;
    public final static int ON_ZRTP_SHOW_SAS = 19;
    public final static String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";
    public final static String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public final static String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";
    public final static String ACCOUNT_ID = "acc_id";
    public final static String STATUS_CODE = "status_code";
    public final static String STATUS_TEXT = "status_text";
    public final static String EXPIRES = "status_text";
    public final static String REMOTE_CONTACT = "remote_contact";
    public final static String MESSAGE = "message";
    public final static String CODE = "code";
    public final static String NETWORK_TYPE = "network_type";
    public final static String NETWORK_CONNECTED = "is_connected";
    public final static String CALL_ID = "call_id";
    public final static String CALL_LOG_ID = "call_log_id";
    public final static String HOLD_STATUS = "is_held";
    public final static String DTMF_TONE = "tone_digit";
    public final static String ZRTP_SAS = "zrtp_sas";
    public final static String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";
    public final static int INVALID_CALL_ID = -1;
    /**
     * Static and shared: each new AbtoPhone replaces it, and getContext() returns the latest.
     */
    private static Context mContext = null;
    private AbtoPhoneCfg mCfg = null;
    private boolean isLocalHold = false;
    private boolean isHold = false;
    private boolean isRecording = false;
    private boolean isLocalHangUp = false;
    /**
     * -1 means no tracked call. It is set by SET_CALL_ID and reset only when that same call
     * disconnects.
     */
    private int callId = -1;
    //related video views
    private ViewGroup capturerParent;
    private ViewGroup rendererParent;
    private SurfaceView capturer;
    private SurfaceView renderer;
    private boolean isVideoMute = false;
    /**
     * Shared guard for register() and unregister(), cleared by any registration result event.
     */
    private boolean registrationSent = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            mService = null;
            Log.d(THIS_FILE, "service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // True only when no service was held before, i.e. on first connect or after
            // onServiceDisconnected cleared it. Later rebinds send no init event.
            boolean inited = mService == null;
            mService = ISipService.Stub.asInterface(paramIBinder);
            // Register the messenger before sending the init event, so the service can reach this
            // handler from now on.
            setServiceMessenger();
            try {
                if (inited && mService.isCreated()) {
                    Bundle eventData = new Bundle();
                    eventData.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
                    eventData.putString(AbtoPhone.MESSAGE, "Initialization success");
                    Message msg = Message.obtain();
                    msg.what = AbtoPhone.ON_INITIALIZE;
                    msg.getData().putAll(eventData);
                    try {
                        // The event goes through the local messenger, so it arrives on the handler
                        // thread like any service event.
                        mMessenger.send(Message.obtain(msg));
                    } catch (RemoteException e) {
                        Log.w(getClass().getName(), "Exception sending message", e);
                    } catch (RuntimeException e) {
                        Log.w(getClass().getName(), "Exception Message.obtain", e);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(THIS_FILE, "service connected");
        }
    };
    /**
     * The no-argument Handler binds to the thread that constructs AbtoPhone, so that thread needs
     * a Looper. Every listener below is called on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            switch (event) {
                case INCOMING: {
                    Log.d(THIS_FILE, "Incoming Call");
                    if (mIncomingCallListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        long accId = msg.getData().getLong(ACCOUNT_ID);
                        if (debug) {
                            Log.d(THIS_FILE, "Incoming Call notify sent");
                        }
                        mIncomingCallListener.OnIncomingCall(remoteContact, accId);
                    }
                    break;
                }
                case CONFIRMED: {
                    Log.d(THIS_FILE, "Call connected");
                    demoTask.removeCallbacks(demoRunnable);
                    // Clear any pending auto hang-up before posting, so a repeated CONFIRMED
                    // restarts the 60 000 ms (60 s) window instead of stacking a second hang-up.
                    demoTask.postDelayed(demoRunnable, 60000);
                    if (mCallConnectedListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallConnectedListener.onCallConnected(remoteContact);
                        if (debug) {
                            Log.d(THIS_FILE, "Call connected listener sent");
                        }
                    }
                    break;
                }
                case DISCONNECTED: {
                    int callLogid = msg.getData().getInt(CALL_LOG_ID);
                    int disconnectCallId = msg.getData().getInt(CALL_ID);
                    int sCode = msg.getData().getInt(CODE);
                    if (mCallDisconnectedListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallDisconnectedListener.onCallDisconnected(remoteContact, disconnectCallId, sCode);
                    }
                    // Detach both video windows on any disconnect, including calls other than the
                    // tracked one.
                    setVideoWindows(null, null);
                    if (debug) {
                        Log.d(THIS_FILE, "callId = " + callId);
                        Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);
                    }
                    // State is only reset when the ended call is the tracked one. A second call
                    // ending must not clear hold flags or the pending hang-up of the tracked call.
                    if (callId == disconnectCallId) {
                        // isLocalHangUp is set by hangUp() after the request. It is written into
                        // this call's log row, then consumed so the next call starts false.
                        if (isLocalHangUp) {
                            ContentValues cv = new ContentValues();
                            cv.put("is_local_hangup", isLocalHangUp ? 1 : 0);
                            ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
                                    .update(SipManager.CALLLOG_URI, cv, "_id=?", new String[]{callLogid + ""});
                            isLocalHangUp = false;
                        }
                        if (debug) {
                            Log.d(THIS_FILE, "hold receted");
                        }
                        isLocalHold = false;
                        isHold = false;
                        demoTask.removeCallbacks(demoRunnable);
						callId = -1;
                    }
                    break;
                }
                case ON_MEDIA_STATE: {
                    int held = msg.getData().getInt(HOLD_STATUS);
                    // Updated on every media event, so holdRetriveCall() knows whether the next
                    // press retrieves or holds.
                    isLocalHold = held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue();
                    Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(held).toString());
                    if (capturer != null && capturerParent != null) {
                        refreshVideoView();
                    }
                    // Listener gets every hold event. A non-hold state is only reported once, when
                    // leaving a hold, so ordinary media updates do not fire it.
                    if (held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue()
                            || held == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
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
                    break;
                }
                case ON_REGISTERED: {
                    // Clearing the flag lets register()/unregister() send again. Both share it, so
                    // while one request awaits its result the other is ignored.
                    registrationSent = false;
                    long accId = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile acc = getConfig().getAccount(accId);
                    if (acc != null) {
                        acc.active = true;
                        getConfig().updateAccount(acc);
                    }
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onRegistered(accId);
                    }
                    break;
                }
                case ON_UNREGISTERED: {
                    registrationSent = false;
                    long accountId = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile account = getConfig().getAccount(accountId);
                    if (account != null) {
                        account.active = false;
                        getConfig().updateAccount(account);
                    }
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onUnRegistered(accountId);
                    }
                    break;
                }
                case ON_REGISTRATION_FAILED: {
                    registrationSent = false;
                    long accID = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile faiAcc = getConfig().getAccount(accID);
                    if (faiAcc != null) {
                        faiAcc.active = false;
                        getConfig().updateAccount(faiAcc);
                    }
                    if (mRegistrationListener != null) {
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mRegistrationListener.onRegistrationFailed(accID, statusCode, statusText);
                    }
                    break;
                }
                case ON_PAGER: {
                    if (mInMessageListener != null) {
                        String message = msg.getData().getString(MESSAGE);
                        String sender = msg.getData().getString(REMOTE_CONTACT);
                        // Read as a string for this event. If a long were stored under the key,
                        // Bundle would return null here.
                        String receiver = msg.getData().getString(ACCOUNT_ID);
                        mInMessageListener.onTextMessageReceived(message, sender, receiver);
                    }
                    break;
                }
                case ON_INITIALIZE: {
                    // A null state is never passed to the listener.
                    OnInitializeListener.InitializeState state = OnInitializeListener.InitializeState.valueOf(msg.getData().getInt("init_state"));
                    if (mInitializeListener != null && state != null) {
                        String init_message = msg.getData().getString(MESSAGE);
                        mInitializeListener.onInitializeState(state, init_message);
                    }
                    break;
                }
                case ON_NETWORK_EVENT: {
                    if (mNetworkEventListener != null) {
                        String networkType = msg.getData().getString(NETWORK_TYPE);
                        boolean isConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
                        mNetworkEventListener.onNetworkStateChanged(isConnected, networkType);
                    }
                    break;
                }
                case ON_PLAY_FINISHED: {
                    if (mPlayFinishedListener != null) {
                        mPlayFinishedListener.onPlayFinished();
                    }
                    break;
                }
                case ON_REMOTE_ALLERTING: {
                    if (mRemoteAlertingListener != null) {
                        long accid = msg.getData().getLong(ACCOUNT_ID);
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        // An account id of -1 falls back to the first stored account.
                        if (accid == -1) {
                            accid = getCurrentAccountId();
                        }
                        mRemoteAlertingListener.onRemoteAlerting(accid, statusCode);
                    }
                    break;
                }
                case ON_CALL_ERROR: {
                    if (mCallErrorListener != null) {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        String message = msg.getData().getString(MESSAGE);
                        int code = msg.getData().getInt(CODE);
                        mCallErrorListener.onCallError(remoteContact, code, message);
                    }
                    break;
                }
                case ON_DTMF_RECEIVED: {
                    if (mToneReceivedListener != null) {
                        int tone = msg.getData().getInt(DTMF_TONE);
                        // The int is cast straight to a char, e.g. 35 becomes '#'.
                        mToneReceivedListener.onToneReceived((char) tone);
                    }
                    break;
                }
                case SET_CALL_ID: {
                    // A missing CALL_ID leaves the tracked call as INVALID_CALL_ID (-1).
                    callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);
                    if (debug) {
                        Log.d(THIS_FILE, "call Id = " + callId);
                    }
                    break;
                }
                case ON_BUDDY_STATE: {
                    if (mPresenceListener != null) {
                        String uri = msg.getData().getString(REMOTE_CONTACT);
                        int pres = msg.getData().getInt(STATUS_CODE);
                        String note = msg.getData().getString(STATUS_TEXT);
                        // pres is used as an index into values(), matching setPresence(), which
                        // sends ordinal(). A value outside the enum range throws
                        // ArrayIndexOutOfBoundsException.
                        mPresenceListener.onPresenceChanged(uri, SipManager.PresenceStatus.values()[pres], note);
                    }
                    break;
                }
                case ON_PAGER_STATUS: {
                    if (mTextMessageStatusListener != null) {
                        // The message id arrives as a long under the MESSAGE key. -1 means there
                        // is no message to look up.
                        long messageId = msg.getData().getLong(MESSAGE);
                        if (messageId != AbtoPhone.INVALID_CALL_ID) {
                            mTextMessageStatusListener.onTextMessageStatus(getMessage(messageId));
                        }
                    }
                    break;
                }
                case ON_CALL_TRANSFER_STATUS: {
                    if (mCallTransferListener != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);
                        mCallTransferListener.onCallTransferState(callId, statusCode, statusText);
                    }
                    break;
                }
                case ON_ZRTP_SHOW_SAS: {
                    if (mZrtpEventHandler != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        String sas = msg.getData().getString(ZRTP_SAS);
                        mZrtpEventHandler.onZrtpSas(callId, sas);
                    }
                    break;
                }
                default: {
                    Log.w(THIS_FILE, "Unknown event type");
                    break;
                }
            }
        }
    };
    // Service binder messenger
    private final Messenger mMessenger = new Messenger(mHandler);
	private AbtoPhoneExecutor mExecutor;
	private static HandlerThread executorThread;

    private AbtoPhone(Context context) {
        mContext = context;
        mCfg = new AbtoPhoneCfg(context);
    }

    void startTransport() throws RemoteException {
        mService.createTransports();
    }

    /**
     * The constructor must run before registerReceiver, because it sets the static mContext used
     * there.
     */
    static AbtoPhone init(Context ctx) {
        Log.init(ctx);
        AbtoPhone abtoPhone = new AbtoPhone(ctx);
        CallLogReceiver callLogReceiver = new CallLogReceiver(abtoPhone);
        IntentFilter receiverFilter = new IntentFilter(ACTION_CALL_LOG_ADDED);
        mContext.registerReceiver(callLogReceiver, receiverFilter);
        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // Some devices broadcast this action instead of ACTION_SHUTDOWN on power-off, so both
        // reach the same receiver.
        shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(abtoPhone);
        mContext.registerReceiver(shutdownReceiver, shutdownFilter);
        return abtoPhone;
    }

    public static Context getContext() {
        return mContext;
    }

    private void bindToService(boolean startSip, boolean startSticky) {
        Intent sipServiceIntent = new Intent(mContext, ABTOSipService.class);
        sipServiceIntent.putExtra("startSip", startSip);
        sipServiceIntent.putExtra("SERVICE_START_STICKY", startSticky);
        sipServiceIntent.setAction("org.welrivel.service.ABTOSipService");
        mContext.bindService(sipServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void setServiceMessenger() {
        if (mService != null) {
            Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
            intent.putExtra("EXTRA_MESSENGER", mMessenger);
            try {
                mService.addMessenger(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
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
        this.mTextMessageStatusListener = onTextMessageStatusListener;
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
        this.mCallTransferListener = callTransferListener;
    }

    public void setZrtpEventHandler(ZRTPEventHandler zrtpEventHandler) {
        this.mZrtpEventHandler = zrtpEventHandler;
    }

    public boolean isActive() {
        return isCreated();
    }

    public void initialize() {
        initialize(false);
    }

    public void initialize(boolean sticky) {
        Log.d(THIS_FILE, "Start init");
        // When a service is already connected, the SIP stack is restarted before the service is
        // restarted. restartSip() needs mService, so a null mService with a null mConnection
        // throws NullPointerException.
        if (mService != null || mConnection == null) {
            restartSip();
        }
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", true);
        intent.putExtra("SERVICE_START_STICKY", sticky);
        intent.setAction("org.welrivel.service.ABTOSipService");
        // Stop, then start, so the service is restarted with this intent's startSip and sticky
        // extras, then bind to receive the binder.
        mContext.stopService(intent);
        mContext.startService(intent);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        PreferencesWrapper prefs = new PreferencesWrapper(mContext);
        // Clears the flag that ShutdownReceiver sets on power-off.
        prefs.setPreferenceBooleanValue("has_been_quit", false);
    }

    public void startCall(String destination, long accountId) throws RemoteException {
        if (mService == null) {
            return;
        }
        mService.makeCall(destination, accountId);
    }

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

    private boolean isCreated() {
        try {
            Log.d(THIS_FILE, "Service " + ((mService != null) ? "not" : "is") + " null");
            return mService != null && mService.isCreated();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startVideoCall(String destination, long accId) throws RemoteException {
        if (mService == null || !getConfig().isVideoCallEnabled()) {
            return;
        }
        Bundle options = new Bundle();
        options.putBoolean("opt_call_video", true);
        mService.makeCallWithOptions(destination, accId, options);
    }

    public void hangUp() throws RemoteException {
        if (mService == null) {
            return;
        }
        // getActiveCallId() returns the stored id even without a matching live session, so this
        // only skips when no call is tracked (-1).
        if (getActiveCallId() != INVALID_CALL_ID) {
            // Recording, playback, speaker and mute are reset before the hang-up, so the next call
            // starts from defaults.
            stopRecording();
            stopPlayback();
            setSpeakerphoneOn(false);
            setMicrophoneMute(false);
            mService.hangup(getActiveCallId(), 0);
            // Set after the request, and read and cleared by the DISCONNECTED handler for the
            // tracked call.
            isLocalHangUp = true;
        }
    }

    public void setBluetoothOn(boolean on) throws RemoteException {
        if (mService != null) {
            mService.setBluetoothOn(on);
        }
    }

    public boolean isBluetoothConnected() throws RemoteException {
        if (mService != null) {
            return mService.getCurrentMediaState().isBluetoothScoOn;
        }
        return false;
    }

    public void answerCall(int status, boolean withVideo) throws RemoteException {
        if (mService == null) {
            return;
        }
        // Video is answered only if both the caller asks for it and the config enables it.
        mService.answer(getActiveCallId(), status, withVideo && getConfig().isVideoCallEnabled());
    }

    public void rejectCall() throws RemoteException {
        // 486 is the SIP "Busy Here" status. Needs a bound service: a null mService throws
        // NullPointerException.
        mService.hangup(getActiveCallId(), 486);
    }

    public void holdRetriveCall() throws RemoteException {
        if (mService != null) {
            if (!isLocalHold) {
                // Before a local hold, the preview window is re-attached with the current
                // capturer.
                ABTOSipService.setVideoWindow(-1, capturer, true);
                mService.hold(getActiveCallId());
            } else {
                // A reinvite with the unhold flag releases a local hold. The flag is cleared at
                // once rather than waiting for the media event.
                mService.reinvite(getActiveCallId(), true);
                isLocalHold = false;
            }
        }
    }

    public void callXfer(String callee) {
        if (mService != null) {
            try {
                SipUri.ParsedSipContactInfos remoteCallee = SipUri.parseSipContact(callee);
                // Needs a current account: with none, account is null and the fill-ins below
                // throw.
                SipProfile account = getConfig().getAccount(getCurrentAccountId());

                // Missing parts of the callee are taken from the current account: scheme from its
                // registration URI, domain from its SIP domain.
                if (remoteCallee.scheme.equals("")) {
                    remoteCallee.scheme = SipUri.parseSipUri(account.reg_uri).scheme;
                }
                if (remoteCallee.domain.equals("")) {
                    remoteCallee.domain = account.getSipDomain();
                }
                // A transport is only added when the account is not on UDP, so UDP targets carry
                // no transport.
                if (remoteCallee.transport.equals("") &&
                        (account.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue())) {
                    remoteCallee.transport = AbtoPhoneCfg
                            .SignalingTransportType
                            .getTypeByValue(account.transport)
                            .toString();
                }
                Log.e(THIS_FILE, remoteCallee.toString(false));
                mService.xfer(getActiveCallId(), remoteCallee.toString(false));
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    private boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first, then Wi-Fi. Any exception counts as offline.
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

    public void playFile(String filePath, PlayFileWay way) throws RemoteException {
        if (mService != null) {
            mService.playWaveFile(filePath, getActiveCallId(), way.getValue());
        }
    }

    public void stopPlayback() throws RemoteException {
        if (mService != null) {
            mService.stopWaveFile(getActiveCallId());
        }
    }


    public void startRecording(String filePath) throws RemoteException {
        if (mService != null) {
            if (!isRecording) {
                mService.startRecording(getActiveCallId(), filePath);
                isRecording = true;
            }
        }
    }

    public void stopRecording() throws RemoteException {
        if (mService != null && isRecording) {
            mService.stopRecording(getActiveCallId());
            isRecording = false;
        }
    }

    public enum PlayFileWay {
        LOCAL(1), REMOTE(2), BOTH(3);
        private int value;

        private PlayFileWay(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public void sendTextMessage(long accountId, String msg, String toNumber) throws RemoteException {
        if (mService != null) {
            mService.sendMessage(msg, toNumber, accountId);
        }
    }

    public void sendTone(int keyCode) throws RemoteException {
        if (mService != null) {
            mService.sendDtmf(getActiveCallId(), keyCode);
        }

    }

    public void sendTone(char tone) throws RemoteException {
        switch (tone) {
            case '0':
                sendTone(KeyEvent.KEYCODE_0);
                break;
            case '1':
                sendTone(KeyEvent.KEYCODE_1);
                break;
            case '2':
                sendTone(KeyEvent.KEYCODE_2);
                break;
            case '3':
                sendTone(KeyEvent.KEYCODE_3);
                break;
            case '4':
                sendTone(KeyEvent.KEYCODE_4);
                break;
            case '5':
                sendTone(KeyEvent.KEYCODE_5);
                break;
            case '6':
                sendTone(KeyEvent.KEYCODE_6);
                break;
            case '7':
                sendTone(KeyEvent.KEYCODE_7);
                break;
            case '8':
                sendTone(KeyEvent.KEYCODE_8);
                break;
            case '9':
                sendTone(KeyEvent.KEYCODE_9);
                break;
            case '*':
                sendTone(KeyEvent.KEYCODE_STAR);
                break;
            case '#':
                sendTone(KeyEvent.KEYCODE_POUND);
                break;
            case 'A':
            case 'a':
                sendTone(KeyEvent.KEYCODE_A);
                break;
            case 'B':
            case 'b':
                sendTone(KeyEvent.KEYCODE_B);
                break;
            case 'C':
            case 'c':
                sendTone(KeyEvent.KEYCODE_C);
                break;
            case 'D':
            case 'd':
                sendTone(KeyEvent.KEYCODE_D);
                break;
            case 'F':
            case 'f':
                sendTone(KeyEvent.KEYCODE_F);
                // Characters not listed here send nothing.
                break;

        }
    }

    public void register() throws RemoteException {
        // Ignored while an earlier register or unregister is still waiting for its result event.
        if (mService != null && !registrationSent) {
            mService.addAllAccounts();
            registrationSent = true;
        }
    }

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
        // Uses the same pending flag as register(), so an unregister is dropped while a
        // registration is pending.
        if (mService != null && !registrationSent) {
            mService.removeAllAccounts();
            registrationSent = true;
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

    public void restartSip() {
        try {
            // Needs a bound service: a null mService throws NullPointerException.
            mService.sipStop();
            mService.sipStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void destroy() throws RemoteException {
        // Force the service to stop, unbind, then release config resources. A RemoteException from
        // the first call skips the rest.
        mService.forceStopService();
        mContext.unbindService(mConnection);
        mCfg.onDestroy();
    }

    /**
     * Returns the stored callId whether or not a live session matches. INVALID_CALL_ID is returned
     * only when there is no service or no call is tracked.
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
     * Returns the tracked id only while that call is ongoing, otherwise INVALID_CALL_ID.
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
     * Returns the tracked id only while that call is not yet confirmed (still ringing or dialing).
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
     * False when no session has this id or the remote call fails. Needs a bound service.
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
            return false;
        }
        return false;
    }

    public void reinvite() {
        try {
            mService.reinvite(getActiveCallId(), true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tracked id only once that call has ended but is still listed.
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
     * Takes the first stored account. With no rows, INVALID_CALL_ID (-1) is reused as the "no
     * account" value.
     */
    public long getCurrentAccountId() {
        Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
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
                if (c != null) {
                    c.close();
                }
            }
        }
        return AbtoPhone.INVALID_CALL_ID;
    }

    /**
     * Returns null when no row has this id or reading fails.
     */
    public SipMessage getMessage(long messageId) {
        Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().query(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, messageId),
                        null, null, null, null);
        SipMessage account;
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    account = new SipMessage(c);
                    return account;
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    public void removeMessage(long messageId) {
        // Only ids of 0 or more are deleted, so -1 is skipped.
        if (messageId > AbtoPhone.INVALID_CALL_ID)
            ((AbtoApplication) mContext.getApplicationContext())
                    .getContentProvider().delete(ContentUris.withAppendedId(
                    SipMessage.MESSAGE_URI, messageId), null, null);
    }

    public List<SipMessage> getAllMessages(String num) {
        List<SipMessage> messages = new LinkedList<SipMessage>();
        String selection = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";
        // The contact argument drops the first and last character, e.g. "<sip:100@host>" becomes
        // "sip:100@host". A num shorter than two characters throws
        // StringIndexOutOfBoundsException, and a null num throws NullPointerException.
        String[] selectionArgs = {num, num, num.substring(1, num.length() - 1)};
        Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().query(SipMessage.MESSAGE_URI,
                        null, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipMessage m = new SipMessage(c);
                        messages.add(m);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return messages;
    }

    public List<SipMessage> getAllMessages(String from, String to) {
        List<SipMessage> messages = new LinkedList<SipMessage>();
        String selection = "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";
        // The same clause is repeated with OR so the swapped arguments below match messages in the
        // other direction.
        selection += " OR " + selection;
        // Arguments match the doubled selection in order. The first group is from/from/stripped
        // to, the second is to/to/stripped from, so messages in both directions are returned. For
        // example, to = "<sip:200@host>" gives "sip:200@host".
        String[] selectionArgs = {from, from, to.substring(1, to.length() - 1), to, to, from.substring(1, from.length() - 1)};
        Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().query(SipMessage.MESSAGE_URI,
                        null, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipMessage m = new SipMessage(c);
                        messages.add(m);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return messages;
    }

    public List<SipMessage> getUnreadedMessages(String to) {
        List<SipMessage> messages = new LinkedList<SipMessage>();
        // A destination that does not match the pattern returns an empty list, and no query is
        // made.
        if (Pattern.matches(AbtoPhone.DESTINATION_PATTERN, to)) {
            String selection = "contact LIKE ? AND read=0";
            // The query only runs after a DESTINATION_PATTERN match. Stripping the ends assumes
            // surrounding brackets, so "<sip:100@host>" becomes "sip:100@host". Without brackets,
            // real characters are cut off.
            String selectionArgs[] = {to.substring(1, to.length() - 1)};
            Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                    .getContentProvider().query(SipMessage.MESSAGE_URI,
                            null, selection, selectionArgs, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        if (AbtoPhone.debug)
                            Log.d("AbtoPhone.getUnreadMessages", "found " + c.getCount()
                                    + " unread messages");
                        c.moveToFirst();
                        do {
                            messages.add(new SipMessage(c));
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e("AbtoPhone", "Error on getting messages", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return messages;
    }

    public void setMessageRead(SipMessage message, boolean read) {
        if (message != null) {
            ContentValues vals = new ContentValues();
            vals.put("read", read ? 1 : 0);
            // A row is matched by full sender, receiver and date, so every row sharing all three
            // is updated.
            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
                    "full_sender", "receiver", "date");
            String[] selectionArgs = new String[]{message.getFullFrom(), message.getTo(),
                    message.getDate() + ""};
            ((AbtoApplication) mContext.getApplicationContext())
                    .getContentProvider().update(SipMessage.MESSAGE_URI, vals, where, selectionArgs);

        }
    }

    public List<CallLog> getCallLog(int limit) {
        List<CallLog> calls = new LinkedList<CallLog>();
        ContentValues values = new ContentValues();
        // No account means an empty list. The account id is then queried a second time for the
        // lookup.
        if (getCurrentAccountId() == AbtoPhone.INVALID_CALL_ID) {
            return calls;
        }
        SipProfile acc = SipProfile.getProfileFromDbId(AbtoPhone.getContext(), getCurrentAccountId(), DBProvider.ACCOUNT_FULL_PROJECTION);
        Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().query(SipManager.CALLLOG_URI, null,
                        "account_id LIKE ?", new String[]{acc.acc_id}, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int count = 0;
                    // a limit of zero or less returns every entry
                    do {
                        // cursorRowToContentValues clears values before copying, so reusing one
                        // instance across rows is fine.
                        DatabaseUtils.cursorRowToContentValues(c, values);
                        CallLog s = new CallLog(values);
                        calls.add(s);
                        count++;
                    } while (c.moveToNext() && (limit <= 0 || count < limit));
                }
            } catch (Exception e) {
                Log.e("getCallLog", "Error on getting recent calls", e);

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return calls;
    }

    /**
     * Returns null when the id has no row or reading fails.
     */
    public CallLog getCallLogById(long logId) {
        Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().query(
                        ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, logId),
                        null, null, null, null);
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
                if (c != null) {
                    c.close();
                }
            }
        }
        return log;
    }

    public void removeCallLog(long id) {
        ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().delete(
                ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null);
    }

    public void removeAllCallLogs() {
        ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider().delete(
                SipManager.CALLLOG_URI, null, null);
    }

    public void setVideoWindows(ViewGroup capturer, ViewGroup renderer) {
        // With video disabled, the parents and surfaces from the last call are kept unchanged.
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }
        capturerParent = capturer;
        rendererParent = renderer;
        if (rendererParent != null) {
            // A new renderer surface per call. removeAllViews keeps one surface per parent. The
            // renderer is bound to the active call, and a null parent detaches it.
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
            // Call id -1 with true addresses the local preview, not a call.
            ABTOSipService.setVideoWindow(-1, this.capturer, true);
        } else {
            ABTOSipService.setVideoWindow(-1, null, true);
        }
    }

    public void rotatePreview(Rotation degree) {
        pjsua.vid_set_preview_rotation(getActiveCallId(), degree.getValue());
    }

    public enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        /**
         * 270 degrees is passed as -90, the same orientation.
         */
        ROTATION_270(-90);
        private int val;

        Rotation(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    public void rotateCapturer(Rotation degree) {
        pjsua.vid_set_capturer_rotation(getActiveCallId(), degree.getValue());
    }

    public void setSpeakerLevel(float level) throws RemoteException {
        // Slot 0 is adjusted live, and the value is saved under a Bluetooth or built-in key so
        // each route keeps its own level.
        mService.confAdjustTxLevel(0, level);
        String key = isBluetoothConnected() ? "snd_bt_speaker_level" : "snd_speaker_level";
        mCfg.getConfigService().setPreferenceFloatValue(key, level);
    }

    public void setMicrophoneLevel(float level) throws RemoteException {
        mService.confAdjustRxLevel(0, level);
        String key = isBluetoothConnected() ? "snd_bt_mic_level" : "snd_mic_level";
        mCfg.getConfigService().setPreferenceFloatValue(key, level);

    }

    public int getMicrophoneLevel() throws RemoteException {
        long rxtxLevel = mService.confGetRxTxLevel(0);
        // The service packs both levels into one value: the low byte is returned here and the next
        // byte by getSpeakerLevel. For example, 0x1A2B gives 0x2B = 43 here and 0x1A = 26 there.
        int tx_level = (int) (rxtxLevel & 0xFF);
        return tx_level;

    }

    public int getSpeakerLevel() throws RemoteException {
        long rxtxLevel = mService.confGetRxTxLevel(0);
        // Shift down one byte, then mask, to take bits 8-15 of the packed value. For example,
        // 0x1A2B >> 8 = 0x1A, and & 0xFF gives 26.
        int rx_level = (int) ((rxtxLevel >> 8) & 0xFF);
        return rx_level;

    }

    public void muteLocalVideo(boolean mute) {
        isVideoMute = mute;
        pjsua_call_vid_strm_op op = mute ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT : pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT;
    }

    public void setSendingVideo(boolean send) {
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }
        Bundle options = new Bundle();
        options.putBoolean("opt_call_video", send);
        try {
            mService.updateCallOptions(getActiveCallId(), options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isVideoCall() {
        try {
            if (!mCfg.isVideoCallEnabled()) {
                return false;
            }
            SipCallSession calls[] = mService.getCalls();
            if (calls == null || calls.length == 0) {
                return false;
            }
            for (SipCallSession session : calls) {
                // Also matches the not-yet-confirmed call, so a ringing video call counts.
                if (session.getCallId() == getActiveCallId() || session.getCallId() == getBeforeConfirmedCallId()) {
                    return session.mediaHasVideo();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs capturerParent; the ON_MEDIA_STATE caller checks it first. The active call's renderer
     * and the preview are rebound, and the capturer is re-added as the only child.
     */
    public synchronized void refreshVideoView() {
        if (!getConfig().isVideoCallEnabled()) {
            return;
        }
        ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
        ABTOSipService.setVideoWindow(-1, capturer, true);

        capturerParent.removeAllViews();
        capturerParent.addView(capturer);
    }

    public AbtoPhoneExecutor getExecutor() {
        // Created lazily. Every executor shares one static HandlerThread.
        if (mExecutor == null) {
            mExecutor = new AbtoPhoneExecutor();
        }
        return mExecutor;
    }

    /**
     * Started once and reused. getLooper() waits until the thread's looper exists.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    /**
     * Runs tasks one at a time, in order, on the shared "SipService.Executor" thread.
     */
    public static class AbtoPhoneExecutor extends Handler{

        AbtoPhoneExecutor() {
            super(createLooper());
        }

        public void execute(Runnable task) {
            Message.obtain(this, 0, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            } else {
               Log.w(THIS_FILE, "can't handle msg: " + msg);
            }
        }

        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                // A failing task is logged so the executor thread keeps running later tasks.
                Log.e(THIS_FILE, "run task: " + task, t);
            }
        }
    }

    private static class CallLogReceiver extends BroadcastReceiver {
        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(AbtoPhone.ACTION_CALL_LOG_ADDED)) {
                if (phone.mCallLogAddedListener != null) {
                    // A missing extra gives -1.
                    long logId = intent.getLongExtra(CALL_LOG_ID, AbtoPhone.INVALID_CALL_ID);
                    phone.mCallLogAddedListener.onCallLogAdded(logId);
                }
            }
        }
    }

    private static class ShutdownReceiver extends BroadcastReceiver {
        public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
        private AbtoPhone phone;

        public ShutdownReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN)
                    || action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
                try {
                    Log.d("Shutdown", "Device Shutdown");
                    PreferencesWrapper prefs = new PreferencesWrapper(context);
                    prefs.setPreferenceBooleanValue("has_been_quit", true);
                    SipProfile currentAccount = phone.getConfig().getAccount(phone.getCurrentAccountId());
                    // Unregistering only happens when the current account is active and a network
                    // is up. The account is then marked inactive.
                    if (currentAccount != null && currentAccount.active && phone.isNetworkOnline()) {
                        phone.unregister();
                        currentAccount.active = false;
                        phone.getConfig().updateAccount(currentAccount);
                    }
                    phone.destroy();
                    // The process is ended after destroy(). A RemoteException above skips both
                    // steps.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
