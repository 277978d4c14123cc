/*
 * Android service that hosts the SIP stack behind two AIDL binders: one for calls, accounts, media
 * and video, and one that reads and writes preferences. Binder calls that touch the stack are
 * queued on one shared HandlerThread, so stack work runs one task at a time; calls that need a
 * value block on a ReturnRunnable until the worker has run it. onStartCommand and onBind load the
 * stack and register receivers. startSipStack starts the stack and adds the active accounts from
 * the content provider, and a successful add takes wake and Wi-Fi locks. Events reach clients
 * through registered Messengers and package-scoped broadcasts; cleanStop and onDestroy unregister
 * receivers and queue stack teardown.
 */
package org.welrivel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipConfiguration;
import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjmedia_type;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsuaConstants;
import org.welrivel.jni.pjsua_acc_info;
import org.welrivel.jni.pjsua_call_info;
import org.welrivel.jni.pjsua_call_vid_strm_op;
import org.welrivel.jni.pjsua_stream_stat;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.service.receiver.DynamicReceiver4;
import org.welrivel.service.receiver.DynamicReceiver5;
import org.welrivel.utils.Compatibility;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.voip.SipCalls;
import org.welrivel.voip.SipService;
import org.welrivel.voip.UAStateReceiver;

public class ABTOSipService extends Service {


    private static final String THIS_FILE = "SIP SRV";

    /**
     * A client registers a Messenger by passing an intent with ACTION_SET_MESSENGER to the
     * binder's addMessenger, with the Messenger itself stored under EXTRA_MESSENGER.
     */
    public static final String EXTRA_MESSENGER = "EXTRA_MESSENGER";
    public static final String ACTION_SET_MESSENGER = "org.welrivel.action.SET_MESSENGER";

    /**
     * Boolean intent extra read in onStartCommand. When it is absent the value is true; false
     * makes the service return START_NOT_STICKY, so the system does not recreate it after killing
     * it.
     */
    public static final String SERVICE_START_STICKY = "SERVICE_START_STICKY";

    private static final String CHANNEL_ID = "ABTO VoIP SDK";
    /**
     * Held for each queued executor task: SipServiceExecutor acquires it keyed by the task when
     * posting and releases it after the task has run. FinalizeDestroyRunnable resets it.
     */
    private SipWakeLock sipWakeLock;
    /**
     * One-shot flag set by setAutoAnswerNext. shouldAutoAnswer consumes it: the next incoming call
     * it checks is answered with 200 and the flag is cleared.
     */
    private boolean autoAcceptCurrent = false;
    /**
     * Overwritten from the support_multiple_calls preference each time startSipStack runs. When it
     * is false, makeCallWithOptions drops a new call while another call is in progress.
     */
    public boolean supportMultipleCalls = true;

    /**
     * Set to the live instance in onCreate. The static video helpers at the bottom of the class do
     * nothing while it is null.
     */
    private static ABTOSipService singleton = null;

    public static ABTOSipService getSingleton() {
        return singleton;
    }

    /**
     * The implementation of the root SIP service interface
     */
    private final ISipService.Stub binder = new ISipService.Stub() {

        /*
        Start sip from internal
         */
        public void initialize() throws RemoteException {
            // Posts a start without waiting for it: the SyncStartRunnable's result is not read
            // here, so the call returns as soon as the task is queued.
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "Direct sip start");
            getExecutor().execute(new SyncStartRunnable());
        }

        // Reads the static stack wrapper directly on the binder thread. The result is false until
        // loadStack has built the wrapper and its created flag is set.
        public boolean isCreated() {
            return (pjService != null) && (pjService.created);
        }

        // The options bundle is handed to the stack unchanged, later, on the worker thread.
        public void updateCallOptions(final int callId, final Bundle options) {
            getExecutor().execute(new SipRunnable() {
                @Override
                protected void doRun() throws SameThreadException {
                    pjService.updateCallOptions(callId, options);
                }
            });
        }

        // Returns -1 both when the stack was never loaded and when no call is in progress, so
        // callers cannot tell the two cases apart.
        public int getActiveCallIdInProgress() {
            if (pjService == null) {
                return -1;
            }
            SipCallSession call = pjService.userAgentReceiver.getActiveCallInProgress();
            return (call != null) ? call.getCallId() : -1;
        }

        // Relays an arbitrary event code and bundle to every registered Messenger, the same path
        // the service uses for its own events.
        public void sendEventMessage(int event, Bundle options) {
            sendMsgToPhone(event, options);
        }

        public void restartSipStack() {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            try {
                // The service method only posts a RestartRunnable, so the stop-then-start runs
                // later on the worker thread and this call does not wait for it.
                ABTOSipService.this.restartSipStack();
            } catch (SameThreadException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }


        // Asynchronous start: StartRunnable runs startSipStack on the worker, which loads the
        // stack if needed, starts it and then adds the active accounts.
        public void sipStart() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            Log.d(THIS_FILE, "Start required from third party app/serv");
            getExecutor().execute(new StartRunnable());
        }

        // Queues stopSipStack. The locks are released only if the stack agrees to stop.
        public void sipStop() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new StopRunnable());
        }

        // Runs cleanStop on the binder thread. The service's own outgoing registration is dropped,
        // teardown tasks are queued and receivers are unregistered right away.
        public void forceStopService() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            Log.d(THIS_FILE, "Try to force service stop");
            cleanStop();
        }

        // Queues a RestartRunnable directly; the caller does not wait for the stop or the start.
        public void askThreadedRestart() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            Log.d(THIS_FILE, "Restart required from third part app/serv");
            getExecutor().execute(new RestartRunnable());
        }

        // Re-reads the active accounts from the content provider on the worker and adds them to
        // the stack. See addAllAccounts for the failure events.
        public void addAllAccounts() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                public void doRun() throws SameThreadException {
                    ABTOSipService.this.addAllAccounts();
                }
            });
        }

        // Marks every stored account inactive and unregisters it from the stack with renew 0; the
        // database rows stay. Locks are released before any account is touched.
        public void removeAllAccounts() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                public void doRun() throws SameThreadException {
                    ABTOSipService.this.unregisterAllAccounts(true);
                }
            });
        }

        // Same steps as removeAllAccounts, but only for the row whose id matches accountId.
        public void removeAccount(final long accountId) throws RemoteException {
            // Check right access
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                public void doRun() throws SameThreadException {
                    ABTOSipService.this.unregisterAccount(accountId);
                }
            });
        }

        // Unregisters all accounts and then adds the active ones again, in that order, inside one
        // worker task.
        public void reAddAllAccounts() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                public void doRun() throws SameThreadException {
                    ABTOSipService.this.reAddAllAccounts();
                }
            });
        }

        // Acts only with an active network and valid connectivity; otherwise a toast is posted
        // through serviceHandler and nothing is queued. The account is loaded on the binder
        // thread, and an unknown id is ignored.
        public void setAccountRegistration(final long accountId, final int renew) throws RemoteException {
            if (isValidNetworkConnection()) {
                ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
                SipProfile acc = ABTOSipService.this.getAccount(accountId);

                if (acc != null) {
                    getExecutor().execute(new SipRunnable() {

                        @Override
                        public void doRun() throws SameThreadException {
                            ABTOSipService.this.setAccountRegistration(acc, renew, false);

                        }
                    });
                }
            } else {
                ABTOSipService.this.notifyUserOfMessage("No active network");
            }
        }

        // Computed on the binder thread, not on the executor. Returns null when the stack is
        // absent or the id is unknown.
        public SipProfileState getSipProfileState(long accountId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            return ABTOSipService.this.getSipProfileState(accountId);
        }

        // Arms the one-shot auto answer, so the next call checked by shouldAutoAnswer gets 200.
        public void switchToAutoAnswer() throws RemoteException {
            // Check right access
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "Switch to auto answer");
            setAutoAnswerNext(true);
        }

        public void makeCall(String callee, long accountId) throws RemoteException {
            makeCallWithOptions(callee, accountId, null);
        }

        public void makeCallWithOptions(final String callee, final long accountId, final Bundle options) throws RemoteException {
            // Check right access
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            // startService turns a bound-only service into a started one, so it keeps running
            // after its clients unbind.
            startService(new Intent(ABTOSipService.this, ABTOSipService.class));

            // Without a loaded stack the call fails at once. Clients get ON_CALL_ERROR with code
            // 500 and the callee in remote_contact, and nothing is queued.
            if (pjService == null) {
                Log.e(THIS_FILE, "Can't place call if service not started");
                Bundle errorData = new Bundle();
                String error = "";
                pjsua.strerror(error, 0);
                errorData.putString("message", error  + " : "+ callee);
                errorData.putInt("code", 500);
                errorData.putString("remote_contact", callee);

                ABTOSipService.this.sendMsgToPhone(AbtoPhone.ON_CALL_ERROR, errorData);
                return;
            }

            // When multiple calls are not supported and a call is already in progress, the request
            // is dropped without any error event to clients.
            if (!supportMultipleCalls) {
                SipCallSession activeCall = pjService.getActiveCallInProgress();
                if (activeCall != null) {
                    // do not make call if another call is progress in case app doesn't support multiple calls
                    if(prefsWrapper.getPreferenceBooleanValue("support_multiple_calls", false)){
                        Log.e(THIS_FILE, "Application not support multiply calls");
                    }
                    return;
                }

            }

            // Queued without waiting, so the binder call returns before the call is actually
            // placed.
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.makeCall(callee, accountId, options);
                }
            });
        }

        // The message is stored first as a queued, already-read row in the content provider.
        // Clients then get its row id through ON_PAGER_STATUS, and only after that is it handed to
        // the stack for sending.
        public void sendMessage(final String message, final String callee, final long accountId)throws RemoteException{
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            startService(new Intent(ABTOSipService.this, ABTOSipService.class));

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    Log.d(THIS_FILE, "will sms " + callee);
                    if (pjService != null) {
                        // First insert into database, then send
                        ToCall called = pjService.sanitizeSipUri(callee, accountId);
                        // A null ToCall means the callee was rejected for this account; in that
                        // case nothing is stored or sent, and only a log line records it.
                        if (called != null) {
                            String full_sender = getAccount(accountId).acc_id;
                            // The row records the callee as given and the sanitized callee, both
                            // in canonical SIP contact form, with the account's acc_id and the
                            // current time in milliseconds.
                            SipMessage msg = new SipMessage(
                                    "SELF",
                                    SipUri.getCanonicalSipContact(callee),
                                    SipUri.getCanonicalSipContact(called.getCallee()),
                                    message, "text/plain",
                                    System.currentTimeMillis(),
                                    SipMessage.MESSAGE_TYPE_QUEUED,
                                    full_sender);
                            msg.setRead(true);
                            SipMessage.initializeSipManagerAuthority(getApplicationContext());
                            ContentProvider cacheProvider = ((AbtoApplicationInterface) getApplicationContext()).getContentProvider();
                            Uri uri = cacheProvider.insert(SipMessage.MESSAGE_URI, msg.getContentValues());

                            // ContentUris.parseId reads the id of the new row from the last path
                            // segment of the uri returned by insert.
                            long msgId = ContentUris.parseId(uri);
                            Bundle evData = new Bundle();
                            evData.putLong("message", msgId);
                            sendMsgToPhone(AbtoPhone.ON_PAGER_STATUS, evData);
                            pjService.sendMessage(callee, message, accountId);
                            Log.d(THIS_FILE, "Inserted " + msg.getTo());
                        } else {
                            Log.e(THIS_FILE, "Sip URI is invalid to call");
                        }
                    } else {
                        Log.e(THIS_FILE, "Connection is not valid");
                    }
                }
            });

        }

        // Returns 0 as soon as the task is posted. The answer status computed on the worker is not
        // waited for.
        public int answer(final int callId, final int status, final boolean withVideo) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callAnswer(callId, status, withVideo);
                }
            };
            getExecutor().execute(action);
            return 0;
        }

        // Like answer: returns 0 right away, and the hangup status produced on the worker is not
        // read.
        public int hangup(final int callId, final int status) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callHangup(callId, status);
                }
            };
            getExecutor().execute(action);
            return 0;
        }

        // Blocks the binder thread until the worker has run the transfer, then returns the stack's
        // status.
        public int xfer(final int callId, final String callee) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "XFER");

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callXfer(callId, callee);
                }
            };
            getExecutor().execute(action);
            return (Integer) action.getResult();
        }

        // Transfers callId with reference to otherCallId and the given options, blocking until the
        // worker returns the status.
        public int xferReplace(final int callId, final int otherCallId, final int options) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "XFER-replace");

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callXferReplace(callId, otherCallId, options);
                }
            };
            getExecutor().execute(action);
            return (Integer) action.getResult();
        }

        // Scans the call's media lines in order and reports the first line of the requested type
        // whose stream is accessible and whose statistics read succeeds. Returns null when the
        // call info read fails, when no line matches, or when every stats read fails.
        public AbtoPhoneMediaQuality readCallMediaQuality(final int callId, final boolean isVideo) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "Call-stats");
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    pjsua_call_info ci = new pjsua_call_info();
                    int status = pjsua.call_get_info(callId, ci);
                    if (status == pjsua.PJ_SUCCESS) {
                        pjmedia_type type = isVideo ? pjmedia_type.PJMEDIA_TYPE_VIDEO : pjmedia_type.PJMEDIA_TYPE_AUDIO;
                        for (int i = 0; i < ci.getMedia_cnt(); i++) {
                            if (pjsua.call_media_is_accessible(ci, i, type)) {
                                pjsua_stream_stat stat = new pjsua_stream_stat();
                                status = pjsua.call_get_stream_stat(callId, i, stat);
                                if (status == pjsua.PJ_SUCCESS) {
                                    AbtoPhoneMediaQuality quality = new AbtoPhoneMediaQuality();
                                    // The RTT figures come from the RTCP round-trip statistic;
                                    // minimum, maximum and average are all read from that same
                                    // math stat.
                                    quality.setMinRtt(pjsua.pj_math_stat_get_min(stat.getRtcp().getRtt()));
                                    quality.setMaxRtt(pjsua.pj_math_stat_get_max(stat.getRtcp().getRtt()));
                                    quality.setAvgRtt(pjsua.pj_math_stat_get_avg(stat.getRtcp().getRtt()));

                                    // Jitter-buffer delay figures come first, then the burst
                                    // sizes, then the RTCP packet counts for receive and transmit.
                                    quality.setMinBufferJitter(stat.getJbuf().getMin_delay());
                                    quality.setMaxBufferJitter(stat.getJbuf().getMax_delay());
                                    quality.setAvgBufferJitter(stat.getJbuf().getAvg_delay());
                                    quality.setDevBufferJitter(stat.getJbuf().getDev_delay());

                                    quality.setBurstJitter(stat.getJbuf().getBurst());
                                    quality.setAvgBurstJitter(stat.getJbuf().getAvg_burst());

                                    quality.setRxPackets(stat.getRtcp().getRx().getPkt());
                                    quality.setTxPackets(stat.getRtcp().getTx().getPkt());
                                    return quality;
                                }
                            }
                        }
                    }
                    return null;
                }

            };
            getExecutor().execute(action);
            return (AbtoPhoneMediaQuality) action.getResult();
        }

        // Blocks until the worker has switched the camera of video window wndId, then returns the
        // library's boolean result.
        @Override
        public boolean switchCameraToFront(final int wndId, final boolean on) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            ReturnRunnable action = new ReturnRunnable() {
                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjsua.switch_video_camera(wndId, on);
                }
            };
            getExecutor().execute(action);
            return (boolean) action.getResult();
        }

        // Blocks until the worker has sent the key through the stack, then returns its status.
        public int sendDtmf(final int callId, final int keyCode) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.sendDtmf(callId, keyCode);
                }
            };
            getExecutor().execute(action);
            return (Integer) action.getResult();
        }

        // Blocks until the worker has put the call on hold, then returns the stack's status.
        public int hold(final int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "HOLDING");

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callHold(callId);
                }
            };
            getExecutor().execute(action);
            return (Integer) action.getResult();
        }

        // The unhold flag is passed through to callReinvite unchanged; the binder thread blocks
        // for the returned status.
        public int reinvite(final int callId, final boolean unhold) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "REINVITING");

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callReinvite(callId, unhold);
                }
            };
            getExecutor().execute(action);
            return (Integer) action.getResult();
        }

        // Both showVideo and useUpdate go to callUpdate unchanged; the caller blocks for the
        // status.
        public int callUpdate(final int callId, final boolean showVideo, final boolean useUpdate) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            Log.d(THIS_FILE, "REINVITING");

            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.callUpdate(callId, showVideo, useUpdate);
                }
            };
            getExecutor().execute(action);
            return (Integer) action.getResult();
        }

        // Read directly on the binder thread rather than through the executor.
        public SipCallSession getCallInfo(int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            return pjService.getCallInfo(callId);
        }


        // Audio routing changes such as Bluetooth, mute and speakerphone are queued and not
        // awaited.
        public void setBluetoothOn(final boolean on) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.setBluetoothOn(on);
                }
            });
        }

        public void setMicrophoneMute(final boolean on) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.setMicrophoneMute(on);

                }
            });

        }

        public void setSpeakerphoneOn(final boolean on) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.setSpeakerphoneOn(on);
                }
            });
        }

        // The null check runs on the worker, so it sees the stack as it is when the task executes,
        // not when it was queued.
        public void createTransports() throws RemoteException {
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    // Ignore if not started
                    if (pjService == null) {
                        return;
                    }
                    pjService.createTransports();
                }
            });
        }

        // Returns an empty array when the stack is not loaded.
        public SipCallSession[] getCalls() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            // Ignore if not started
            if (pjService != null) {
                return pjService.getCalls();
            } else {
                return new SipCallSession[0];
            }
        }

        // Changes the transmit level of conference port port on the worker. It is a no-op when the
        // stack is absent at run time.
        public void confAdjustTxLevel(final int port, final float value) {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    if (pjService == null) {
                        return;
                    }
                    pjService.confAdjustTxLevel(port, value);
                }
            });
        }

        // Receive-side twin of confAdjustTxLevel, with the same check at run time.
        public void confAdjustRxLevel(final int port, final float value) {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    if (pjService == null) {
                        return;
                    }
                    pjService.confAdjustRxLevel(port, value);
                }
            });
        }

        // Runs on the binder thread. An incoming call that is not yet confirmed counts as ringing,
        // so volume keys silence the ringer. Otherwise the in-call stream is adjusted, unless the
        // use_soft_volume preference is on.
        @Override
        public void adjustVolume(SipCallSession callInfo, int direction, int flags) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            if (pjService == null) {
                return;
            }

            final boolean ringing = (callInfo.isIncoming() && callInfo.isBeforeConfirmed());
            if (ringing) {
                pjService.silenceRinger();
            } else if (!prefsWrapper.getPreferenceBooleanValue("use_soft_volume")) {
                pjService.adjustStreamVolume(Compatibility.getInCallStream(), direction, flags);
            }
        }

        // Queued; the caller does not wait for echo cancellation to change.
        @Override
        public void setEchoCancellation(final boolean on) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.setEchoCancellation(on);
                }
            });
        }

        // The stack check happens on the binder thread before queueing, so a request made before
        // loading is dropped rather than queued. The recording, buddy and wave-file methods below
        // work the same way.
        @Override
        public void startRecording(final int callId, final String filePath) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.startRecording(callId, filePath);

                }
            });
        }

        @Override
        public void stopRecording(final int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.stopRecording(callId);
                }
            });
        }

        // Returns false when the stack is absent or the call id has no session.
        @Override
        public boolean isRecording(int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            if (pjService == null) {
                return false;
            }

            SipCallSession info = pjService.getCallInfo(callId);
            if (info != null) {
                return info.isRecording();
            }
            return false;
        }

        @Override
        public boolean canRecord(int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            if (pjService == null) {
                return false;
            }

            return pjService.canRecord(callId);
        }

        // Queued; the status that addBuddy returns is discarded here.
        @Override
        public void addBuddy(final String uri) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.addBuddy(uri);
                }
            });
        }

        @Override
        public void removeBuddy(final String uri) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.removeBuddy(uri);
                }
            });
        }

        // presenceInt is used as an index into SipManager.PresenceStatus.values() on the worker,
        // and the chosen status is also stored in the presence field. An out-of-range index throws
        // there; executeInternal logs it and the field keeps its old value.
        @Override
        public void setPresence( final int presenceInt,final String statusText, final long accountId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    presence = SipManager.PresenceStatus.values()[presenceInt];
                    pjService.setPresence(presence,statusText,accountId);
                }
            });
        }

        @Override
        public int getPresence(long accountId) throws RemoteException {
            return 0;
        }

        @Override
        public String getPresenceStatus(long accountId) throws RemoteException {
            return null;
        }

        // mute true stops transmitting video on the call, and false starts it again.
        @Override
        public void setVideoMuteOn(final int callId, final boolean mute) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua_call_vid_strm_op op = mute ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT :
                            pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT;
                    pjsua.call_set_vid_strm(callId, op, null);
                }
            });
        }

        // Queued; it does nothing if the stack is absent when the task runs.
        @Override
        public void sendNotify(final String callee, final String message, final long accountId, final String event) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    if (pjService == null) {
                        return;
                    }
                    pjService.sendNotify(callee, message, accountId, event);
                }
            });
        }

        // Inverse of setVideoMuteOn: enabling sending means unmuting, so the flag is negated.
        @Override
        public void setSendingRtpVideo(int callId, boolean enable) throws RemoteException {
            setVideoMuteOn(callId, !enable);
        }

        // stop_sending_audio takes a stop flag, so enable is inverted: true passes PJ_FALSE and
        // false passes PJ_TRUE.
        @Override
        public void setSendingRtpAudio(final int callId, final boolean enable) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua.stop_sending_audio(callId, enable ? pjsua.PJ_FALSE : pjsua.PJ_TRUE);
                }
            });

        }

        // isRemote becomes PJ_TRUE or PJ_FALSE; degree is passed on unchanged.
        @Override
        public void rotateVideo(final int callId, final boolean isRemote, final int degree) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua.vid_set_video_rotation(callId, isRemote ? pjsua.PJ_TRUE : pjsua.PJ_FALSE, degree);
                }
            });
        }

        // Rotates the capture side for the call; the call is queued and not awaited.
        @Override
        public void rotateCapturer(final int callId, final int degree) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua.vid_set_capturer_rotation(callId, degree);
                }
            });
        }

        @Override
        public void refreshVideoDevices() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua.refresh_video_devices();
                }
            });
        }

        // Blocks until the worker returns the local video window id for the call.
        @Override
        public int getLocalWndId(final int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjsua.call_get_vid_stream_local_wnd_id(callId);
                }
            };
            getExecutor().execute(action);
            return (int) action.getResult();
        }

        // After the short authentication string is marked verified, the call's ZRTP info is
        // refreshed in the same task, so the refresh follows the change.
        @Override
        public void zrtpSASVerified(final int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.zrtpSASVerified(callId);
                    pjService.zrtpReceiver.updateZrtpInfos(callId);
                }
            });
        }

        // Same order as zrtpSASVerified: the trust is revoked first, then the ZRTP info is
        // refreshed.
        @Override
        public void zrtpSASRevoke(final int callId) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.zrtpSASRevoke(callId);
                    pjService.zrtpReceiver.updateZrtpInfos(callId);
                }
            });
        }

        // Returns a default MediaState when the stack or its media manager is absent.
        @Override
        public MediaState getCurrentMediaState() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            MediaState ms = new MediaState();

            if (pjService != null && pjService.mediaManager != null)
                ms = pjService.mediaManager.getMediaState();

            return ms;
        }

        // The way argument is passed through unchanged to playWaveFile.
        @Override
        public void playWaveFile(final String filePath, final int callId, final int way) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjService.playWaveFile(filePath, callId, way);
                }
            });
        }

        @Override
        public void stopWaveFile(final int callId) throws RemoteException {
            if (pjService == null) {
                return;
            }

            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    // The inner catch logs a SameThreadException from stopPlaying itself, before
                    // SipRunnable.run would see it.
                    try {
                        pjService.stopPlaying(callId);
                    } catch (SameThreadException e) {
                        Log.e(THIS_FILE, e.getMessage());
                    }
                }
            });
        }

        @Override
        public int getVersion() throws RemoteException {
            return 2000;
        }

        // Builds the call dump on the worker, logs it and returns it to the caller. No dialog is
        // involved in this method.
        @Override
        public String showCallInfosDialog(final int callId) throws RemoteException {
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    String infos = SipCalls.dumpCallInfo(callId);

                    Log.d(THIS_FILE, infos);
                    return infos;
                }
            };
            getExecutor().execute(action);
            return (String) action.getResult();
        }

        // Returns 10 without queueing when the stack is not loaded, and 0 once the connection of
        // conference port 0 to itself has been queued.
        @Override
        public int startLoopbackTest() throws RemoteException {
            if (pjService == null) {
                return 10;
            }

            SipRunnable action = new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua.conf_connect(0, 0);
                }

            };
            getExecutor().execute(action);
            return 0;

        }

        // Undoes startLoopbackTest by disconnecting port 0 from itself. The return values are the
        // same as for start.
        @Override
        public int stopLoopbackTest() throws RemoteException {
            if (pjService == null) {
                return 10;
            }

            SipRunnable action = new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    pjsua.conf_disconnect(0, 0);
                }

            };
            getExecutor().execute(action);
            return 0;

        }

        // Blocks until the worker has read the combined level of the conference port, then unboxes
        // it to long.
        @Override
        public long confGetRxTxLevel(final int port) throws RemoteException {
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.getRxTxLevel(port);
                }

            };
            getExecutor().execute(action);
            return (long) action.getResult();
        }

        @Override
        public float confGetTxLevel(final int port) throws RemoteException {
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.getTxLevel(port);
                }

            };
            getExecutor().execute(action);
            return (float) action.getResult();
        }

        @Override
        public float confGetRxLevel(final int port) throws RemoteException {
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.getRxLevel(port);
                }

            };
            getExecutor().execute(action);
            return (float) action.getResult();
        }

        // Stores the number in the static OutgoingCall.ignoreNext right on the binder thread,
        // without a permission check and without using the executor.
        @Override
        public void ignoreNextOutgoingCallFor(String number) throws RemoteException {
            OutgoingCall.ignoreNext = number;
        }

        // Accepts only an intent whose action equals ACTION_SET_MESSENGER, ignoring case, and
        // whose extras hold a Messenger under EXTRA_MESSENGER. Any other intent is ignored.
        @Override
        public void addMessenger(Intent intent) throws RemoteException {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(ACTION_SET_MESSENGER)) {
                    Bundle extras = intent.getExtras();
                    if (extras != null && extras.get(EXTRA_MESSENGER )!=null){
                        ABTOSipService.this.addMessenger((Messenger) extras.get(EXTRA_MESSENGER));
                    }
                }
            }
        }

        // Uses the same intent rules as addMessenger, and removes that Messenger instead of adding
        // it.
        @Override
        public void removeMessenger(Intent intent) throws RemoteException {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(ACTION_SET_MESSENGER)) {
                    Bundle extras = intent.getExtras();
                    if (extras != null && extras.get(EXTRA_MESSENGER )!=null){
                        ABTOSipService.this.removeMessenger((Messenger) extras.get(EXTRA_MESSENGER));
                    }
                }
            }
        }

        // Blocks until the worker has added the profile to the stack, then returns the status.
        @Override
        public int addAccount(final SipProfile profile) throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            ReturnRunnable action = new ReturnRunnable() {

                @Override
                protected Object runWithReturn() throws SameThreadException {
                    return pjService.addAccount(profile);
                }

            };
            getExecutor().execute(action);
            return (int) action.getResult();
        }

        // Runs the service's teardown directly, which queues FinalizeDestroyRunnable, and then
        // kills the whole process.
        @Override
        public void destroy() throws RemoteException {
            ABTOSipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
            ABTOSipService.this.onDestroy();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };


    /**
     * Configuration binder that onBind returns for the SipConfiguration action. Every method
     * forwards to prefsWrapper; while that is null it returns the stated default or does nothing.
     * None of them checks a permission or uses the executor.
     */
    private final ISipConfiguration.Stub binderConfiguration = new ISipConfiguration.Stub() {

        @Override
        public void resetAllDefaultValues() throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.resetAllDefaultValues();
            }
        }


        // The methods with a 2 suffix pass the caller's default to the wrapper, and return that
        // same default when the wrapper is absent.
        @Override
        public boolean getPreferenceBooleanValue2(String key, boolean defaultVal) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceBooleanValue(key, defaultVal);
            }
            return defaultVal;
        }


        @Override
        public boolean getPreferenceBooleanValue(String key) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceBooleanValue(key);
            }
            return false;
        }


        public String getPreferenceStringValue(String key) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceStringValue(key);
            }
            return null;
        }


        @Override
        public String getPreferenceStringValue2(String key, String defaultVal) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceStringValue(key, defaultVal);
            }
            return defaultVal;
        }


        @Override
        public int getPreferenceIntegerValue(String key) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceIntegerValue(key);
            }
            return 0;
        }

        @Override
        public int getPreferenceIntegerValue2(String key, int defaultVal) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceIntegerValue(key, defaultVal);
            }
            return defaultVal;
        }


        @Override
        public float getPreferenceFloatValue(String key) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceFloatValue(key);
            }
            return 0.0f;
        }


        @Override
        public float getPreferenceFloatValue2(String key, float defaultVal) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getPreferenceFloatValue(key, defaultVal);
            }
            return defaultVal;
        }


        @Override
        public void setPreferenceStringValue(String key, String newValue) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setPreferenceStringValue(key, newValue);
            }
        }

        @Override
        public void setPreferenceBooleanValue(String key, boolean newValue) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setPreferenceBooleanValue(key, newValue);
            }
        }

        @Override
        public void setPreferenceFloatValue(String key, float newValue) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setPreferenceFloatValue(key, newValue);
            }
        }

        @Override
        public boolean isValidConnectionForOutgoing() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.isValidConnectionForOutgoing();
            }
            return false;
        }


        @Override
        public boolean isValidConnectionForIncoming() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.isValidConnectionForIncoming();
            }
            return false;
        }


        @Override
        public List<String> getAllIncomingNetworks() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getAllIncomingNetworks();
            }
            return null;
        }


        @Override
        public int getLogLevel() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getLogLevel();
            }
            return 4;
        }


        @Override
        public int getInCallMode() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getInCallMode();
            }
            return 0;
        }


        @Override
        public long getClockRate() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getClockRate();
            }
            return 0L;
        }


        @Override
        public boolean useRoutingApi() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.useRoutingApi();
            }
            return false;
        }


        @Override
        public boolean useModeApi() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.useModeApi();
            }
            return false;
        }


        @Override
        public boolean generateForSetCall() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.generateForSetCall();
            }
            return false;
        }


        @Override
        public float getInitialVolumeLevel() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getInitialVolumeLevel();
            }
            return 0.0f;
        }


        @Override
        public String getRingtone() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getRingtone();
            }
            return null;
        }


        @Override
        public boolean isTCPEnabled() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.isTCPEnabled();
            }
            return false;
        }


        @Override
        public boolean isUDPEnabled() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.isUDPEnabled();
            }
            return false;
        }


        @Override
        public boolean isTLSEnabled() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.isTLSEnabled();
            }
            return false;
        }


        @Override
        public boolean useIPv6() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.useIPv6();
            }
            return false;
        }


        @Override
        public int getUDPTransportPort() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getUDPTransportPort();
            }
            return 0;
        }


        @Override
        public int getTCPTransportPort() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTCPTransportPort();
            }
            return 0;
        }


        @Override
        public int getTLSTransportPort() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTLSTransportPort();
            }
            return 0;
        }


        @Override
        public int getUdpKeepAliveInterval() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getUdpKeepAliveInterval();
            }
            return 0;
        }


        @Override
        public int getTcpKeepAliveInterval() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTcpKeepAliveInterval();
            }
            return 0;
        }


        @Override
        public int getTlsKeepAliveInterval() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTlsKeepAliveInterval();
            }
            return 0;
        }


        @Override
        public int getRTPPort() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getRTPPort();
            }
            return 0;
        }


        @Override
        public boolean enableDNSSRV() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.enableDNSSRV();
            }
            return false;
        }


        @Override
        public int getDSCPVal() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getDSCPVal();
            }
            return 0;
        }


        @Override
        public int getTLSMethod() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTLSMethod();
            }
            return 0;
        }


        @Override
        public String getUserAgent() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getUserAgent();
            }
            return null;
        }


        @Override
        public String getSystemProp(String prop) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getSystemProp(prop);
            }
            return null;
        }


        @Override
        public int getHeadsetAction() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getHeadsetAction();
            }
            return 0;
        }


        @Override
        public int getAutoCloseTime() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getAutoCloseTime();
            }
            return 0;
        }


        @Override
        public boolean hasEchoCancellation() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.hasEchoCancellation();
            }
            return false;
        }


        @Override
        public long getEchoCancellationTail() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getEchoCancellationTail();
            }
            return 0;
        }


        @Override
        public long getMediaQuality() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getMediaQuality();
            }
            return 0;
        }


        @Override
        public int getIceEnabled() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getIceEnabled();
            }
            return 0;
        }


        @Override
        public int getTurnEnabled() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTurnEnabled();
            }
            return 0;
        }


        @Override
        public int getStunEnabled() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getStunEnabled();
            }
            return 0;
        }


        @Override
        public String getTurnServer() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getTurnServer();
            }
            return null;
        }


        @Override
        public void setLibCapability(String cap, boolean canDo) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setLibCapability(cap, canDo);
            }
        }


        @Override
        public boolean useSipInfoDtmf() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.useSipInfoDtmf();
            }
            return false;
        }


        @Override
        public boolean forceDtmfInBand() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.forceDtmfInBand();
            }
            return false;
        }


        @Override
        public boolean forceDtmfRTP() throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.forceDtmfRTP();
            }
            return false;
        }


        @Override
        public void setCodecList(List<String> codecs) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setCodecList(codecs);
            }
        }


        @Override
        public void setVideoCodecList(List<String> codecs) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setVideoCodecList(codecs);
            }
        }


        @Override
        public int getCodecPriority(String codecName, String type, String defaultValue) throws RemoteException {
            if (prefsWrapper != null) {
                return prefsWrapper.getCodecPriority(codecName, type, defaultValue);
            }
            return 0;
        }


        @Override
        public void setCodecPriority(String codecName, String type, String newValue) throws RemoteException {
            if (prefsWrapper != null) {
                prefsWrapper.setCodecPriority(codecName, type, newValue);
            }
        }


    };

    /**
     * Partial wake lock that acquireResources creates lazily when use_partial_wake_lock is on. It
     * is not reference counted, so one release frees it however many times it was acquired.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Wi-Fi lock whose mode is fixed when acquireResources first creates it. It is also not
     * reference counted.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Receiver for connectivity and account events; it is non-null while registered.
     */
    private DynamicReceiver4 deviceStateReceiver;
    private PreferencesProviderWrapper prefsWrapper;


    /**
     * Non-null while call state is being listened to. It is created only when the
     * telephony_management preference is on.
     */
    private ServicePhoneStateReceiver phoneConnectivityReceiver;
    private TelephonyManager telephonyManager;
    /**
     * Created lazily by getExecutor and cleared by FinalizeDestroyRunnable. Each instance posts to
     * the same static worker thread.
     */
    private SipServiceExecutor mExecutor;
    /**
     * Static, so the stack wrapper outlives a single service instance. loadStack points it at the
     * current service again every time.
     */
    private static SipService pjService;
    /**
     * The single worker thread that backs every executor, started once by createLooper.
     */
    private static HandlerThread executorThread;


    /**
     * A concurrent set, because binder threads add and remove Messengers while event senders
     * iterate over it.
     */
    private Set<Messenger> mMessengers = ConcurrentHashMap.newKeySet();

    /**
     * Prunes dead clients before adding, so the set does not keep Messengers of processes that
     * have died.
     */
    public void addMessenger(Messenger messenger) {
        cleanMessengers();
        this.mMessengers.add(messenger);
    }

    /**
     * Removes the given Messenger, then drops any other whose process has died.
     */
    public void removeMessenger(Messenger messenger) {
        this.mMessengers.remove(messenger);
        cleanMessengers();
    }

    /**
     * Probes each Messenger with a message whose what is -1. A DeadObjectException means the
     * client's process is gone, and the entry is removed through the iterator; other remote errors
     * are only logged.
     */
    private void cleanMessengers() {
        try {
            for (Iterator<Messenger> iter = mMessengers.iterator(); iter.hasNext(); ) {
                try {
                    Message msg = Message.obtain();
                    msg.what = -1;
                    iter.next().send(msg);
                } catch (DeadObjectException e) {
                    iter.remove();
                } catch (RemoteException e) {
                    Log.w(THIS_FILE, e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.w(THIS_FILE, e.getMessage());
        }
    }


    /**
     * Broadcasts an incoming-call intent to receivers in this app's own package. Long bundle
     * values are narrowed to int, and missing keys become -1 or an empty string. Returns false
     * only when building or sending the intent throws.
     */
    public boolean startCallIntent(Bundle obj) {
        try {
            Intent intent = new Intent("welrivel.intent.VOIP.call");
            intent.setPackage(getApplicationContext().getPackageName());
            intent.putExtra("acc_id", (int) obj.getLong("acc_id", -1));
            intent.putExtra("call_id", (int) obj.getLong("call_id", -1));
            intent.putExtra("remote_contact", obj.getString("remote_contact", ""));
            intent.putExtra("sipPacket", obj.getString("sipPacket", ""));
            intent.putExtra("hasVideo", obj.getBoolean("hasVideo", false));
            intent.putExtra("isIncoming", true);
            intent.putExtra("STARTED_BY_SDK_SERVICE", true);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets a receiver in an app that is in the stopped state
            // still get the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            sendBroadcast(intent);

            return true;
        } catch (Exception e) {
            Log.w(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Same action as startCallIntent, but it carries the end code and the status text instead of
     * the incoming, video and SIP packet extras.
     */
    public boolean endCallIntent(Bundle obj) {
        try {
            Intent intent = new Intent("welrivel.intent.VOIP.call");
            intent.setPackage(getApplicationContext().getPackageName());
            intent.putExtra("acc_id", (int) obj.getLong("acc_id", -1));
            intent.putExtra("call_id", (int) obj.getLong("call_id", -1));
            intent.putExtra("remote_contact", obj.getString("remote_contact", ""));
            intent.putExtra("code", (int) obj.getLong("code", -1));
            intent.putExtra("status_text", obj.getString("status_text", ""));
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            sendBroadcast(intent);

            return true;
        } catch (Exception e) {
            Log.w(THIS_FILE, e.getMessage());
        }
        return false;
    }


    /**
     * Builds one template Message and sends each Messenger its own copy from Message.obtain(msg),
     * because a Message instance can be sent only once. Returns false only when no Messenger is
     * registered. A send failure is logged and ends delivery to the remaining Messengers, yet the
     * method still returns true.
     */
    public boolean sendMsgToPhone(int type, Bundle obj) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.getData().putAll(obj);

        try {
            if (mMessengers != null) {

                if (mMessengers.size() == 0) {
                    return false;
                }
                for (Messenger m : mMessengers) {
                    m.send(Message.obtain(msg));
                    Log.d(THIS_FILE, "send event type = " + type);
                }
            } else {
                return false;
            }
        } catch (RemoteException e1) {
            Log.w(getClass().getName(), "Exception sending message", e1);
        } catch (RuntimeException e2) {
            Log.w(getClass().getName(), "Exception Message.obtain", e2);
        }
        return true;
    }

    /**
     * Variant that starts from a copy of an existing Message, data bundle included, and overrides
     * only what.
     */
    public boolean sendMsgToPhone(int type, Message obj) {
        Message msg = Message.obtain();
        msg.copyFrom(obj);
        msg.what = type;

        try {
            if (mMessengers != null) {

                if (mMessengers.size() == 0) {
                    return false;
                }
                for (Messenger m : mMessengers) {
                    m.send(Message.obtain(msg));
                }
            } else {
                return false;
            }
        } catch (RemoteException e1) {
            Log.w(getClass().getName(), "Exception sending message", e1);
        } catch (RuntimeException e2) {
            Log.w(getClass().getName(), "Exception Message.obtain", e2);
        }
        return true;
    }


    /**
     * Non-null while it is registered on the account status uri.
     */
    private AccountStatusContentObserver statusObserver = null;
    /**
     * Registered in registerBroadcasts on ACCOUNT_STATUS_URI and its descendants, with
     * serviceHandler delivering the callbacks. It only logs changes.
     */
    class AccountStatusContentObserver extends ContentObserver {

        public AccountStatusContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(THIS_FILE, "Accounts status.onChange( " + selfChange + ")");
        }
    }

    /**
     * Created on first use, and again after FinalizeDestroyRunnable clears it. Every instance
     * posts to the same static worker thread, so tasks stay in one queue.
     */
    public SipServiceExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new SipServiceExecutor(this);
        }

        return mExecutor;
    }


    /**
     * Forwards cellular call-state changes to the stack on the worker when the
     * hold_sip_when_gsm_call_started preference is on (default true).
     */
    private class ServicePhoneStateReceiver extends PhoneStateListener {

        /**
         * The first callback is skipped, because TelephonyManager.listen reports the current state
         * right after registration and that is not a change.
         */
        private boolean ignoreFirstCallState = true;

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {

            // When the preference is off, each callback only clears ignoreFirstCallState and
            // forwards nothing.
            if (!ignoreFirstCallState && prefsWrapper.getPreferenceBooleanValue("hold_sip_when_gsm_call_started", true)) {
                Log.d(THIS_FILE, "Call state has changed !" + state + " : " + incomingNumber);
                getExecutor().execute(new SipRunnable() {

                    @Override
                    protected void doRun() throws SameThreadException {
                        if (pjService != null) {
                            pjService.onGSMStateChanged(state, incomingNumber);
                        }
                    }
                });
            } else {
                ignoreFirstCallState = false;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * The instance is published for the static video helpers before createService reads
     * preferences.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        createService();
    }

    /**
     * The log level from preferences is applied first, so later log lines follow it. On first run,
     * when has_already_setup_service is false, all preferences are reset to their defaults.
     */
    private synchronized void createService() {
        Log.i(THIS_FILE, "Create SIP Service");

        // Init application
        prefsWrapper = new PreferencesProviderWrapper(this);
        Log.setLogLevel(prefsWrapper.getLogLevel());
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        sipWakeLock = new SipWakeLock( (PowerManager) getSystemService(Context.POWER_SERVICE) );

        boolean hasSetup = prefsWrapper.getPreferenceBooleanValue("has_already_setup_service", false);
        Log.d(THIS_FILE, "Service has been setup ? " + hasSetup);

        if (!hasSetup) {
            Log.d(THIS_FILE, "RESET SETTINGS !!!!");
            prefsWrapper.resetAllDefaultValues();
        }
    }


    /**
     * Messengers are cleared first, so no event reaches clients during teardown. Receivers are
     * then unregistered on the calling thread, and the stack stop is queued behind any pending
     * worker tasks.
     */
    @Override
    public void onDestroy() {
        Log.i(THIS_FILE, "Destroying SIP Service");

        mMessengers.clear();

        // First unregister variable for this service
        unregisterBroadcasts();
        unregisterServiceBroadcasts();

        // Destroy executor
        getExecutor().execute(new FinalizeDestroyRunnable());
        super.onDestroy();
    }

    /**
     * Drops the service's own outgoing registration, then queues DestroyRunnable, which stops the
     * stack and calls stopSelf if it stopped, ahead of FinalizeDestroyRunnable. The worker runs
     * them in that order, while receivers are unregistered at once on the calling thread.
     */
    public void cleanStop() {
        Log.i(THIS_FILE, "cleanStop");
        ComponentName outService = new ComponentName(this, getClass());
        activitiesForOutgoing.remove(outService);

        getExecutor().execute(new DestroyRunnable());

        unregisterBroadcasts();
        unregisterServiceBroadcasts();

        // Destroy executor
        getExecutor().execute(new FinalizeDestroyRunnable());
    }

    /**
     * The field is cleared after unregistering, so a second call does nothing.
     */
    private void unregisterServiceBroadcasts() {
        if (serviceReceiver != null) {
            Log.w(THIS_FILE, "unregisterServiceBroadcasts");
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
    }

    //Managed broadcast receiver
    private BroadcastReceiver serviceReceiver;

    /**
     * Each of the three registrations is guarded by a null check, so calling this on every
     * loadStack does not register anything twice.
     */
    private void registerBroadcasts() {
        // Connectivity events
        if (deviceStateReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentfilter.addAction("org.welrivel.service.ACCOUNT_CHANGED");
            intentfilter.addAction("org.welrivel.service.ACTION_SIP_CAN_BE_STOPPED");
            intentfilter.addAction("org.welrivel.service.ACTION_SIP_REQUEST_RESTART");


            intentfilter.addAction("vpn.connectivity");

            // Compatibility.isCompatible(5) chooses between the two receiver classes; both are
            // then driven through the DynamicReceiver4 type with startMonitoring and
            // stopMonitoring.
            if (Compatibility.isCompatible(5)) {
                deviceStateReceiver = new DynamicReceiver5(this);
            } else {
                deviceStateReceiver = new DynamicReceiver4(this);
            }

            Log.d(THIS_FILE, "Listen for Device State");
            registerReceiver(deviceStateReceiver, intentfilter);
            deviceStateReceiver.startMonitoring();
        }

        //Telephony events
        final boolean includeTelephony = prefsWrapper.getPreferenceBooleanValue("telephony_management", true);
        if (phoneConnectivityReceiver == null && includeTelephony) {
            Log.d(THIS_FILE, "Listen for phone state ");
            phoneConnectivityReceiver = new ServicePhoneStateReceiver();
            telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Account status observer
        if (statusObserver == null) {
            // The authority must be initialized before ACCOUNT_STATUS_URI is used to register the
            // observer.
            SipProfile.initializeSipManagerAuthority(getApplicationContext());
            statusObserver = new AccountStatusContentObserver(serviceHandler);
            getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, statusObserver);
        }

    }

    /**
     * If unregisterReceiver throws IllegalArgumentException, the receiver field stays set.
     * Telephony listening is stopped by listening again with LISTEN_NONE.
     */
    private void unregisterBroadcasts() {
        if (deviceStateReceiver != null) {
            try {
                Log.d(THIS_FILE, "Stop and unregister device receiver");
                deviceStateReceiver.stopMonitoring();
                unregisterReceiver(deviceStateReceiver);
                deviceStateReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.d(THIS_FILE, "Has not to unregister telephony receiver");
            }
        }
        if (phoneConnectivityReceiver != null) {
            Log.d(THIS_FILE, "Unregister telephony receiver");
            telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_NONE);
            phoneConnectivityReceiver = null;
        }

        if (statusObserver != null) {
            getContentResolver().unregisterContentObserver(statusObserver);
            statusObserver = null;
        }
    }

    /**
     * An outgoing_activity extra registers that component as needing outgoing calls and removes
     * the service's own entry; that removal may run cleanStop if connectivity is no longer valid.
     * A null intent, as after a system restart, registers the service itself instead.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean ret = true;
        ComponentName outService = new ComponentName(this, getClass());
        if (intent != null) {
            Log.w(THIS_FILE, "onStartCommand");
            Parcelable p = intent.getParcelableExtra("outgoing_activity");
            if (p != null) {
                ComponentName outActivity = (ComponentName) p;
                registerForOutgoing(outActivity);
                unregisterForOutgoing(outService);
                Log.d(THIS_FILE, "registerForOutgoing=" + outActivity);
                Log.d(THIS_FILE, "unregisterForOutgoing=" + outService);
            }


            ret = intent != null && intent.getBooleanExtra(ABTOSipService.SERVICE_START_STICKY, true);

        } else {
            registerForOutgoing(outService);
            Log.w(THIS_FILE, "Intent is null");
            ret = true;
        }

        Log.w(THIS_FILE, "flags = " + flags + " , startId = " + startId);

        // If the native stack cannot be loaded, clients get ON_INITIALIZE with state FAIL and the
        // service asks not to be recreated.
        if (!loadStack()) {
            Bundle eventData=new Bundle();
            eventData.putInt("init_state",OnInitializeListener.InitializeState.FAIL.getValue());
            eventData.putString("message","Problem with loading native libraries");
            sendMsgToPhone(AbtoPhone.ON_INITIALIZE, eventData);
            return START_NOT_STICKY;
        }

        // Invalid connectivity still loads the stack above, but starting it is skipped.
        if (!isConnectivityValid()) {
            Log.d(THIS_FILE, "Harakiri... we are not needed since no way to use self");
            return ret ? START_STICKY : START_NOT_STICKY;
        }

        Log.d(THIS_FILE, "Direct sip start");
        // Only a system restart starts SIP here. A normal start leaves that to a binder call such
        // as sipStart or initialize, or to onBind.
        if (intent == null) {
            Log.d(THIS_FILE, "start SIP now as restarted by System");
            getExecutor().execute(new SyncStartRunnable());
        }
        return ret ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Components that currently need outgoing calls. While the list is not empty, outgoing
     * connectivity also counts in isConnectivityValid.
     */
    private List<ComponentName> activitiesForOutgoing = new ArrayList<>();
    /**
     * Removals queued by deferUnregisterForOutgoing until treatDeferUnregistersForOutgoing applies
     * them together.
     */
    private List<ComponentName> deferedUnregisterForOutgoing = new ArrayList<>();

    public void registerForOutgoing(ComponentName activityKey) {
        if (!activitiesForOutgoing.contains(activityKey)) {
            activitiesForOutgoing.add(activityKey);
        }
    }


    /**
     * Removing the last user of outgoing connectivity can end the service: cleanStop runs as soon
     * as isConnectivityValid returns false.
     */
    public void unregisterForOutgoing(ComponentName activityKey) {
        Log.e(THIS_FILE, "unregisterForOutgoing");
        activitiesForOutgoing.remove(activityKey);
        if (!isConnectivityValid()) {
            cleanStop();
        }
    }

    /**
     * Duplicate components are queued only once.
     */
    public void deferUnregisterForOutgoing(ComponentName activityKey) {
        if (!deferedUnregisterForOutgoing.contains(activityKey)) {
            deferedUnregisterForOutgoing.add(activityKey);
        }
    }

    /**
     * Applies all queued removals, empties the queue, and then checks connectivity once, running
     * cleanStop when it is no longer valid.
     */
    public void treatDeferUnregistersForOutgoing() {
        for (ComponentName cmp : deferedUnregisterForOutgoing) {
            activitiesForOutgoing.remove(cmp);
        }

        deferedUnregisterForOutgoing.clear();

        if (!isConnectivityValid()) {
            cleanStop();
        }
    }

    /**
     * Incoming validity always counts, and outgoing validity counts only while a component is
     * registered. For example, with incoming invalid and outgoing valid, the result is true with
     * one registered component and false with none.
     */
    public boolean isConnectivityValid() {
        boolean valid = prefsWrapper.isValidConnectionForIncoming();
        if (activitiesForOutgoing.size() > 0) {
            valid |= prefsWrapper.isValidConnectionForOutgoing();
        }
        return valid;
    }

    /**
     * Creates the static wrapper once and attaches it to this instance, since a new service
     * instance may reuse it. Receivers are registered only after the native stack has loaded.
     */
    private boolean loadStack() {
        // Create and init pjservice
        if (pjService == null) {
            pjService = new SipService();
        }
        pjService.setService(this);

        // Init lib
        if (pjService.tryToLoadStack()) {
            registerBroadcasts();
            return true;
        }

        return false;
    }
    /**
     * The SipConfiguration action gets the configuration binder. Any other action that is not this
     * service's own name gets the main binder without starting anything. Actions are compared
     * ignoring case.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(THIS_FILE, "ABTOSipService start binding");
        String serviceName = intent.getAction();
        Log.d(THIS_FILE, "Action is " + serviceName);

        if (serviceName != null && !serviceName.equalsIgnoreCase("org.welrivel.service.ABTOSipService")) {
            if (serviceName.equalsIgnoreCase("org.welrivel.service.SipConfiguration")) {
                Log.d(THIS_FILE, "Conf returned");
                return binderConfiguration;
            }
            Log.d(THIS_FILE, "Default service (SipService) returned");
            return binder;
        }
        // A null action, or the service's own name with a true startSip extra, queues a SIP start
        // before the main binder is returned.
        if (serviceName == null || (intent.hasExtra("startSip") && intent.getBooleanExtra("startSip", false))) {
            Log.d(THIS_FILE, "Start sip on bind");
            getExecutor().execute(new SyncStartRunnable());
        }
        Log.d(THIS_FILE, "Service returned");
        return binder;
    }

    /**
     * Runs on the worker. Preferences are read again before starting, so supportMultipleCalls
     * reflects current settings; a preferences error is logged and the start goes on.
     */
    private void startSipStack() throws SameThreadException {
        try {
            prefsWrapper = new PreferencesProviderWrapper(this);
            Log.d(THIS_FILE, "Create Preferences");

            supportMultipleCalls = prefsWrapper.getPreferenceBooleanValue("support_multiple_calls");
            Log.d(THIS_FILE, "Cache some prefs");

        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        Log.d(THIS_FILE, "Start was asked and we should actually start now");


        // The stack is (re)loaded when the wrapper is missing or has no native stack yet; if
        // loading fails, the start is abandoned.
        if (pjService == null || !pjService.hasSipStack) {
            Log.d(THIS_FILE, "Start was asked and pjService in not there");

            if (!loadStack()) {
                Log.e(THIS_FILE, "Unable to load SIP stack !! ");
                return;
            }
        }

        Log.d(THIS_FILE, "Ask pjservice to start itself");

        pjService.setService(this);
        // Accounts are added only when sipStart reports success.
        if (pjService.sipStart()) {
            Log.d(THIS_FILE, "Add all accounts");
            addAllAccounts();
        }
    }

    /**
     * With no wrapper there is nothing to stop, and the result is true. Locks are released only
     * after a successful stop, so a refused stop keeps them held.
     */
    public boolean stopSipStack() throws SameThreadException {

        Log.d(THIS_FILE, "Stop sip stack");
        boolean canStop = true;
        if (pjService != null) {
            canStop &= pjService.sipStop();
        }

        if (canStop) {
            releaseResources();
        }

        return canStop;
    }

    /**
     * Only queues the restart; the caller does not wait for it.
     */
    public void restartSipStack() throws SameThreadException {
        getExecutor().execute(new RestartRunnable());
    }

    /**
     * A toast must be shown from a looper thread, so the text is posted through serviceHandler
     * from the worker or binder thread.
     */
    public void notifyUserOfMessage(String msg) {
        serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE, msg));
    }

    /**
     * The resource id travels in arg1, and handleMessage treats a nonzero arg1 as a resource id.
     */
    public void notifyUserOfMessage(int resStringId) {
        serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE, resStringId, 0));
    }


    /**
     * Set by addAllAccounts to whether any active account was added successfully.
     * updateRegistrationsState uses it to hold or release the locks.
     */
    private boolean hasSomeActiveAccount = false;

    /**
     * Add all accounts.
     *
     * @throws SameThreadException
     */
    public void addAllAccounts() throws SameThreadException {
        // Runs only with a connected network and valid connectivity. It first purges accounts
        // flagged as deleted, then adds each active account to the stack, reports each failure to
        // clients, and takes locks if any add succeeded.
        if (isValidNetworkConnection()) {
            Log.d(THIS_FILE, "We are adding all accounts right now....");

            boolean hasSomeSuccess = false;

            //remove profiles
            SipProfile.initializeSipManagerAuthority(this.getApplicationContext());
            org.welrivel.sdk.AbtoApplicationInterface abtoInterface = (org.welrivel.sdk.AbtoApplicationInterface) getApplicationContext();

            // Rows flagged deleted in the status table are removed from the stack only if they
            // were added, the stack is created, and pjsua still considers the id valid. Afterwards
            // all flagged rows are deleted, even when the loop failed.
            Uri deletedStatusUri = SipProfile.ACCOUNT_STATUS_URI.buildUpon().appendQueryParameter("deleted", "true").build();
            Cursor dc = abtoInterface.getContentProvider().query(deletedStatusUri, null, null, null, null);

            if (dc != null) {
                try {
                    if (dc.getCount() > 0) {
                        dc.moveToFirst();
                        do {
                            SipProfileState ps = new SipProfileState(dc);
                            if (ps.isAddedToStack() && pjService != null && pjService.isCreated()) {
                                if (pjsua.acc_is_valid(ps.getAbsuaId()) == pjsua.PJ_TRUE) {
                                    pjsua.acc_del(ps.getAbsuaId());
                                }
                            }
                        } while (dc.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Error on looping over sip profiles", e);
                } finally {
                    dc.close();
                }
                // We can now really delete this uri
                abtoInterface.getContentProvider().delete(deletedStatusUri, null, null);
            }

            // Only accounts whose active column is 1 are added.
            Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, "active=?", new String[]{"1"}, null);

            if (c != null) {

                try {
                    if (pjService != null && pjService.isCreated()) {
                        int status;
                        // With no active account the method returns here. The finally block still
                        // closes the cursor, but hasSomeActiveAccount keeps its previous value and
                        // no locks are taken.
                        if (c.getCount() == 0) {
                            Log.e(THIS_FILE, "No account found, skip registration");
                            return;
                        }
                        c.moveToFirst();
                        pjsua_acc_info accInfo = new pjsua_acc_info();
                        do {
                            SipProfile account = new SipProfile(c);
                            status = pjService.addAccount(account);
                            if (status == pjsuaConstants.PJ_SUCCESS) {
                                hasSomeSuccess = true;
                            } else {
                                // On failure clients get ON_REGISTRATION_FAILED with the database
                                // id, a status code from the stack's account info, and the error
                                // text for the add status.
                                pjsua.acc_get_info(pjService.accId[0], accInfo);

                                Bundle data = new Bundle();
                                data.putLong("acc_id", account.id);
                                // If reading the account status as an enum throws
                                // IllegalArgumentException, 500 is reported instead.
                                try {
                                    data.putInt("status_code", accInfo.getStatus().swigValue());
                                } catch (IllegalArgumentException e) {
                                    data.putInt("status_code", 500);
                                }
                                String statusMsg = "";
                                statusMsg = pjsua.strerror(statusMsg, status).getPtr();
                                data.putString("status_text", statusMsg);
                                sendMsgToPhone(AbtoPhone.ON_REGISTRATION_FAILED, data);
                            }
                        } while (c.moveToNext());
                    } else {
                        // When the stack is not created, one failure event with 500 covers all
                        // accounts.
                        Bundle data = new Bundle();
                        data.putInt("status_code", 500);
                        data.putString("status_text", "Can not find valid account or AbtoPhone not initialized");
                        sendMsgToPhone(AbtoPhone.ON_REGISTRATION_FAILED, data);
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "Error on looping over sip profiles", e);
                } finally {
                    c.close();
                }
            }

            // Locks are taken only when at least one account was added.
            hasSomeActiveAccount = hasSomeSuccess;

            if (hasSomeSuccess) {
                acquireResources();
            }
        } else {
            // With no connected network or invalid connectivity, clients get a 405 event and the
            // database is not read.
            Bundle data = new Bundle();
            data.putInt("status_code", 405);
            data.putString("status_text", "No valid connection");
            sendMsgToPhone(AbtoPhone.ON_REGISTRATION_FAILED, data);
        }
    }

    /**
     * True only when the active network is connected or connecting and isConnectivityValid agrees.
     */
    private boolean isValidNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting() && isConnectivityValid()) {
            return true;
        }
        return false;
    }


    /**
     * Returns false without touching anything when the stack was never loaded.
     */
    public boolean setAccountRegistration(SipProfile account, int renew, boolean forceReAdd) throws SameThreadException {
        boolean status = false;
        if (pjService != null) {
            Log.d(THIS_FILE, String.format("setAccountRegistration %s %s", String.valueOf(renew), forceReAdd ? "YES" : "NO"));
            status = pjService.setAccountRegistration(account, renew, forceReAdd);
        }
        return status;
    }

    /**
     * Locks are released before any account is touched, and every stored account, active or not,
     * is then unregistered.
     */
    private void unregisterAllAccounts(boolean cancelNotification) throws SameThreadException {

        releaseResources();

        Log.d(THIS_FILE, "Remove all accounts");

        SipProfile.initializeSipManagerAuthority(this.getApplicationContext());

        org.welrivel.sdk.AbtoApplicationInterface abtoInterface = (org.welrivel.sdk.AbtoApplicationInterface) getApplicationContext();

        Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        unregisterProfilesFromDb(c);
    }

    /**
     * Unregisters only the account whose id column matches accId.
     */
    private void unregisterAccount(long accId) throws SameThreadException {

        Log.d(THIS_FILE, "Remove account");

        SipProfile.initializeSipManagerAuthority(this.getApplicationContext());

        org.welrivel.sdk.AbtoApplicationInterface abtoInterface = (org.welrivel.sdk.AbtoApplicationInterface) getApplicationContext();

        ContentProvider cr = abtoInterface.getContentProvider();

        Cursor c = cr.query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, "id=?", new String[]{String.valueOf(accId)}, null);
        unregisterProfilesFromDb(c);
    }

    /**
     * For each row, the profile is marked inactive and written back keyed by acc_id, with acc_id
     * removed from the values because it is the match key. Then the stack registration is set with
     * renew 0 and no forced re-add. An error ends the loop and is logged; the cursor is closed in
     * any case.
     */
    private void unregisterProfilesFromDb(Cursor c) {
        if (c != null) {
            try {
                c.moveToFirst();
                do {
                    SipProfile account = new SipProfile(c);
                    account.active = false;
                    ContentValues vals = account.getDbContentValues();
                    vals.remove("acc_id");

                    SipProfile.initializeSipManagerAuthority(this.getApplicationContext());
                    org.welrivel.sdk.AbtoApplicationInterface abtoInterface = (org.welrivel.sdk.AbtoApplicationInterface) getApplicationContext();
                    abtoInterface.getContentProvider().update(
                            SipProfile.ACCOUNT_URI,
                            vals,
                            "acc_id=?",
                            new String[]{account.acc_id});
                    setAccountRegistration(account, 0, false);
                } while (c.moveToNext());
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
    }

    /**
     * Runs in order on the caller's thread: first unregister everything, then add the active
     * accounts again.
     */
    private void reAddAllAccounts() throws SameThreadException {
        Log.d(THIS_FILE, "RE REGISTER ALL ACCOUNTS");

        unregisterAllAccounts(false);
        addAllAccounts();
    }

    /**
     * Returns null when the stack is absent or no account has that database id.
     */
    public SipProfileState getSipProfileState(long accountDbId) {
        SipProfileState currentAccountInfos = null;
        SipProfile acc = getAccount(accountDbId);

        if ((pjService != null) && (acc != null)) {
            currentAccountInfos = pjService.getProfileState(acc);
        }
        return currentAccountInfos;
    }

    // Acquires or releases locks depending on whether some account is active
    public void updateRegistrationsState() {
        Log.d(THIS_FILE, "Update registration state");

        // The valid-for-call states are collected and sorted by SipProfileState's comparator,
        // while the lock decision itself follows hasSomeActiveAccount from the last
        // addAllAccounts.
        ArrayList<SipProfileState> activeProfilesState = new ArrayList<>();

        // Find if there is any active account
        SipProfile.initializeSipManagerAuthority(this.getApplicationContext());
        org.welrivel.sdk.AbtoApplicationInterface abtoInterface = (org.welrivel.sdk.AbtoApplicationInterface) getApplicationContext();
        Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipProfileState ps = new SipProfileState(c);
                        if (ps.isValidForCall()) {
                            activeProfilesState.add(ps);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        Collections.sort(activeProfilesState, SipProfileState.getComparator());

        if (hasSomeActiveAccount) {
            acquireResources();
        } else {
            releaseResources();
        }
    }

    public PreferencesProviderWrapper getPrefs() {
        return prefsWrapper;
    }

    /**
     * These service-level helpers act on conference port 0 only.
     */
    public void confAdjustTxLevel(final float speakVolume) throws SameThreadException {
        if (pjService != null) {
            pjService.confAdjustTxLevel(0, speakVolume);
        }
    }

    public void confAdjustRxLevel(final float speakMic) throws SameThreadException {
        if (pjService != null) {
            pjService.confAdjustRxLevel(0, speakMic);
        }
    }

    /**
     * Returns -1 when the stack is absent, otherwise the stack's result.
     */
    public int addBuddy(final String buddyUri) throws SameThreadException {
        int retVal = -1;
        if (pjService != null) {
            Log.d(THIS_FILE, "Trying to add buddy " + buddyUri);
            retVal = pjService.addBuddy(buddyUri);
        }
        return retVal;
    }

    public void removeBuddy(final String buddyUri) throws SameThreadException {
        if (pjService != null) {
            pjService.removeBuddy(buddyUri);
        }
    }


    // Current settings of resources acquired
    private boolean holdResources = false;

    private static final int TOAST_MESSAGE = 0;

    /**
     * Returns at once while resources are marked held, so repeated successful adds do not acquire
     * again. The flag is set at the end even when preferences kept both locks from being taken.
     */
    private synchronized void acquireResources() {
        if (holdResources) {
            // Already hold locks. Do not even try to go further
            return;
        }

        // The wake lock is created once and then reused; setReferenceCounted(false) makes the
        // isHeld check plus one acquire enough.
        if (prefsWrapper.getPreferenceBooleanValue("use_partial_wake_lock")) {
            PowerManager pman = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "org.welrivel.SipService");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        WifiManager wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null) {
            // The high-performance Wi-Fi mode is used only when Compatibility.isCompatible(9)
            // holds and lock_wifi_perfs is on. The mode is chosen only when the lock is first
            // created.
            int mode = WifiManager.WIFI_MODE_FULL;
            if (Compatibility.isCompatible(9)) {
                if (prefsWrapper.getPreferenceBooleanValue("lock_wifi_perfs")) {
                    mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                }
            }
            wifiLock = wman.createWifiLock(mode, "org.welrivel.SipService");
            wifiLock.setReferenceCounted(false);
        }
        // The Wi-Fi lock is acquired only with lock_wifi on and a supplicant state that maps to
        // OBTAINING_IPADDR or CONNECTED. With Wi-Fi idle or off, no lock is taken.
        if (prefsWrapper.getPreferenceBooleanValue("lock_wifi")) {
            if (!wifiLock.isHeld()) {
                WifiInfo winfo = wman.getConnectionInfo();
                if (winfo != null) {
                    NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
                    // We assume that if we are in those states we will have (soon) some data
                    if ((dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR || dstate == NetworkInfo.DetailedState.CONNECTED) && !wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                }
            }
        }
        holdResources = true;
    }

    /**
     * Releases whichever lock is held and clears the flag, so the next acquireResources runs
     * fully.
     */
    private synchronized void releaseResources() {
        // Stop and release locks if any active
        Log.d(THIS_FILE, "Released resources");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        holdResources = false;
    }

    /**
     * Built with the other field initializers, so it uses the looper of the thread that constructs
     * the service.
     */
    private Handler serviceHandler = new ServiceHandler(this);

    /**
     * Holds the service weakly, so queued toasts do not keep a destroyed service alive; messages
     * that arrive after it is collected are dropped.
     */
    private static class ServiceHandler extends Handler {

        WeakReference<ABTOSipService> serviceRef;

        public ServiceHandler(ABTOSipService sipService) {
            serviceRef = new WeakReference<>(sipService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ABTOSipService sipService = serviceRef.get();
            if (sipService == null) {
                return;
            }
            switch (msg.what) {
                case TOAST_MESSAGE: {
                    // notifyUserOfMessage(int) puts the resource id in arg1. The String variant
                    // leaves arg1 at 0, which selects obj.
                    if (msg.arg1 != 0) {
                        Toast.makeText(sipService, msg.arg1, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(sipService, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                default:
            }
        }

    }

    /**
     * Precondition: the stack wrapper exists, because it is read without a null check.
     */
    public UAStateReceiver getUAStateReceiver() {
        return pjService.userAgentReceiver;
    }

    /**
     * Get current phone state
     *
     * @return TelephonyManager.CALL_STATE_*
     */
    public int getGSMCallState() {
        return telephonyManager.getCallState();
    }


    /**
     * Result of sanitizing a callee: the stack account to use, the target uri, and optional DTMF
     * characters, which stay null with the two-argument constructor.
     */
    public static final class ToCall {
        private Integer pjsipAccountId;
        private String callee;
        private String dtmf;

        public ToCall(Integer acc, String uri) {
            pjsipAccountId = acc;
            callee = uri;
        }

        public ToCall(Integer acc, String uri, String dtmfChars) {
            pjsipAccountId = acc;
            callee = uri;
            dtmf = dtmfChars;
        }

        public Integer getPjsipAccountId() {
            return pjsipAccountId;
        }

        public String getCallee() {
            return callee;
        }

        public String getDtmf() {
            return dtmf;
        }
    }


    /**
     * Loads the profile by database id with the full projection, on the calling thread.
     */
    public SipProfile getAccount(long accountId) {
        return SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }

    public void setAutoAnswerNext(boolean auto_response) {
        autoAcceptCurrent = auto_response;
    }

    /**
     * Returns 200 once after setAutoAnswerNext(true) and clears the flag, so only the next call
     * checked here is auto answered. In every other case the result is 0.
     */
    public int shouldAutoAnswer(String remContact, SipProfile acc, Bundle extraHdr) {
        Log.d(THIS_FILE, "Search if should I auto answer for " + remContact);
        int shouldAutoAnswer = 0;
        if (autoAcceptCurrent) {
            Log.d(THIS_FILE, "I should auto answer this one !!! ");
            autoAcceptCurrent = false;
            return 200;
        }

        if (acc != null) {
            String number = remContact;
            // The pattern takes an optional quoted display name and an optional angle bracket
            // before sip: or sips:, then captures user@host. For "Desk" <sip:100@pbx>, group 2 is
            // 100@pbx; a contact with no @ does not match.
            Pattern p = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*@[^>]*)(?:>)?", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(remContact);
            if (m.matches()) {
                number = m.group(2);
            }

        } else {
            Log.d(THIS_FILE, "Oupps... that come from an unknown account...");
        }

        return shouldAutoAnswer;
    }

    public void setNoSnd() throws SameThreadException {
        if (pjService != null) {
            pjService.setNoSnd();
        }
    }

    public void setSnd() throws SameThreadException {
        if (pjService != null) {
            pjService.setSnd();
        }
    }

    /**
     * Creates on first use the shared worker thread on which all background tasks run sequentially.
     */
    private static Looper createLooper() {
        // getLooper blocks until the new thread has prepared its looper, so the executor is built
        // on a ready looper.
        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    /**
     * Handler on the shared worker thread. Tasks are posted as message objects and run one at a
     * time, in posting order. A weak reference keeps queued tasks from holding a destroyed
     * service.
     */
    public static class SipServiceExecutor extends Handler {
        WeakReference<ABTOSipService> handlerService;

        SipServiceExecutor(ABTOSipService service) {
            super(createLooper());
            handlerService = new WeakReference<>(service);
        }

        /**
         * The wake lock is taken for the task before posting and released in executeInternal after
         * the task finishes or throws. If the service has been collected, neither step happens.
         */
        public void execute(Runnable task) {
            ABTOSipService service = handlerService.get();
            if (service != null) {
                service.sipWakeLock.acquire(task);
            }
            // The what value is ignored; handleMessage dispatches on obj alone.
            Message.obtain(this, 0 /* don't care */, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message whose obj is not a Runnable is logged and dropped.
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            } else {
                Log.w(THIS_FILE, "can't handle msg: " + msg);
            }
        }

        /**
         * Any Throwable from a task is logged and swallowed, so one failing task does not end the
         * worker thread's loop or skip the wake-lock release.
         */
        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(THIS_FILE, "run task: " + task, t);
            } finally {
                ABTOSipService service = handlerService.get();
                if (service != null) {
                    service.sipWakeLock.release(task);
                }
            }
        }
    }

    /**
     * The plain runnables are fire and forget. The Sync variants below are ReturnRunnables with a
     * null result, so a caller can block on getResult until the work has finished.
     */
    class StartRunnable extends SipRunnable {

        @Override
        protected void doRun() throws SameThreadException {
            startSipStack();
        }
    }

    class SyncStartRunnable extends ReturnRunnable {

        @Override
        protected Object runWithReturn() throws SameThreadException {
            startSipStack();
            return null;
        }
    }

    class StopRunnable extends SipRunnable {

        @Override
        protected void doRun() throws SameThreadException {
            stopSipStack();
        }
    }

    class SyncStopRunnable extends ReturnRunnable {

        @Override
        protected Object runWithReturn() throws SameThreadException {
            stopSipStack();
            return null;
        }
    }


    /**
     * If the stack refuses to stop, no start is attempted and the old stack keeps running.
     */
    class RestartRunnable extends SipRunnable {

        @Override
        protected void doRun() throws SameThreadException {
            if (stopSipStack()) {
                startSipStack();
            } else {
                Log.e(THIS_FILE, "Can't stop ... so do not restart ! ");
            }
        }
    }


    class SyncRestartRunnable extends ReturnRunnable {

        @Override
        protected Object runWithReturn() throws SameThreadException {
            if (stopSipStack()) {
                startSipStack();
            } else {
                Log.e(THIS_FILE, "Can't stop ... so do not restart ! ");
            }
            return null;
        }
    }

    /**
     * stopSelf runs only when the stack agreed to stop, so a refused stop keeps the service
     * started.
     */
    class DestroyRunnable extends SipRunnable {

        @Override
        protected void doRun() throws SameThreadException {
            if (stopSipStack()) {
                stopSelf();
            }
        }
    }

    /**
     * Clears mExecutor, so the next getExecutor call builds a new executor on the same worker
     * thread. It then resets the task wake lock and stops the stack once more; a refused stop here
     * is only logged.
     */
    class FinalizeDestroyRunnable extends SipRunnable {

        @Override
        protected void doRun() throws SameThreadException {
            mExecutor = null;
            Log.d(THIS_FILE, "Destroy sip stack");
            sipWakeLock.reset();
            if (!stopSipStack()) {
                Log.e(THIS_FILE, "Somebody has stopped the service while there is an ongoing call !!!");
            }
            Log.i(THIS_FILE, "--- SIP SERVICE DESTROYED ---");
        }
    }

    /**
     * Checked exception declared by stack operations meant for the worker thread. SipRunnable.run
     * logs it and swallows it.
     */
    public class SameThreadException extends Exception {

        private static final long serialVersionUID = -905639124232613768L;

        public SameThreadException() {
            super("Should be launched from a single worker thread");
        }

    }


    /**
     * Base for executor tasks: subclasses put their work in doRun, and a SameThreadException from
     * it ends in a log line rather than reaching the executor.
     */
    public static abstract class SipRunnable implements Runnable {
        protected abstract void doRun() throws SameThreadException;

        @Override
        public void run() {
            try {
                doRun();
            } catch (SameThreadException e) {
                Log.e(THIS_FILE, "Not done from same thread");
            }
        }
    }

    /**
     * The semaphore starts with no permits, so getResult blocks until setResult releases one after
     * the task has run. getResult must not be called on the worker thread itself, since the task
     * could then never run. An interrupted wait returns whatever result is set, possibly null.
     */
    public static abstract class ReturnRunnable extends SipRunnable {

        private Semaphore runSemaphore = new Semaphore(0);
        private Object resultObject;

        public Object getResult() {
            try {
                runSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.e(THIS_FILE, "Can't acquire run semaphore... problem...");
            }
            return resultObject;
        }

        protected abstract Object runWithReturn() throws SameThreadException;

        @Override
        public void doRun() throws SameThreadException {
            // A task that throws still releases its caller, with a null result.
            Object result = null;
            try {
                result = runWithReturn();
            } finally {
                setResult(result);
            }
        }

        /**
         * The result is written before the release, so the waiting thread sees it once its acquire
         * returns.
         */
        private void setResult(Object obj) {
            resultObject = obj;
            runSemaphore.release();
        }
    }


    /**
     * With local true the capture surface is set, and that call takes no call id; otherwise the
     * render surface of callId is set. Both are queued on the worker, and nothing happens before
     * the service exists.
     */
    public static synchronized void setVideoWindow(int callId, Object window, boolean local) {
        if (singleton != null) {
            if (local) {
                singleton.setCaptureVideoWindow(window);
            } else {
                singleton.setRenderVideoWindow(callId, window);
            }
        }
    }

    private void setRenderVideoWindow(final int callId, final Object window) {
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                pjsua.vid_set_android_renderer(callId, window);
            }
        });
    }

    private void setCaptureVideoWindow(final Object window) {
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                pjsua.vid_set_android_capturer(window);
            }
        });
    }

    /**
     * Queues the assignment of video window index to the given surface; it does nothing before the
     * service exists.
     */
    public static synchronized void setVideoWindow(final int index, final Object window) {
        if (singleton == null) return;
        singleton.getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                pjsua.set_video_window(index, window);
            }
        });
    }

    /**
     * Queues the start of a preview on window index with the given surface; it does nothing before
     * the service exists.
     */
    public static synchronized void startVideoPreview(final int index, final Object window) {
        if (singleton == null) return;
        singleton.getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                pjsua.start_video_preview(index, window);
            }
        });
    }

    /**
     * Blocks the caller until the worker has run get_raw_video_frame for callId with the given
     * pointer; the library's return value is discarded.
     */
    public static synchronized void getRawVideoFrame(final int callId, final long pointer) {
        if (singleton == null) return;
        ReturnRunnable action = new ReturnRunnable() {

            @Override
            protected Object runWithReturn() throws SameThreadException {
                return pjsua.get_raw_video_frame(callId, pointer);
            }
        };
        singleton.getExecutor().execute(action);
        action.getResult();
    }

    /**
     * Last status chosen through the binder's setPresence, starting as ONLINE. It is written on
     * the worker and read by getPresence.
     */
    private SipManager.PresenceStatus presence = SipManager.PresenceStatus.ONLINE;
    public SipManager.PresenceStatus getPresence() {
        return presence;
    }
}
