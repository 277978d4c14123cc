/*
 * Keeps a sticky service listening to the shared SIP phone for incoming calls and initialization
 * results. Each start fetches the phone from the application and installs this service as both
 * listeners, and onDestroy removes them again. When initialization succeeds and an extension is
 * configured, it adds an account from the static Settings fields and registers it. For each
 * incoming call, the caller's display name is cut out of the SIP caller string and sent as a local
 * broadcast that only receivers in this process get.
 */
package com.ixdarex.android.apps.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnIncomingCallListener;
import org.welrivel.sdk.OnInitializeListener;

@SuppressWarnings("unused")
public class IncomingCallService extends Service implements OnIncomingCallListener, OnInitializeListener{
    private final static String TAG = "IncomingCallService";
    private AbtoPhone abtoPhone;

    /**
     * Returning null means clients cannot bind; the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Every start re-attaches both listeners, and START_STICKY asks the system to recreate the
        // service after it is killed.
        abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
        abtoPhone.setIncomingCallListener(this);
        abtoPhone.setInitializeListener(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The phone outlives this service: drop the listeners that onStartCommand set.
        if (abtoPhone != null) {
            abtoPhone.setIncomingCallListener(null);
            abtoPhone.setInitializeListener(null);
        }
        super.onDestroy();
    }

    public void onInitializeState(final InitializeState state, String message) {
        Log.d(TAG,
                "onInitializeState: state: " + state.toString() + " " + message);

        switch (state) {
            case SUCCESS:
                // As soon as the Abto SDK is initialized we can start
                // configuring an account
                // with our settings
            	if (!TextUtils.isEmpty(Settings.SIP_Extension)){
	                // A null or empty extension skips account setup entirely, so a SUCCESS that
	                // arrives before Settings is filled registers nothing.
	                String domain = Settings.SIP_server; 
	                String outbound_proxy = Settings.SIP_proxy_server;
	                String user_name = Settings.SIP_Extension;
	
	                String auth_name = Settings.SIP_AUTH;
	                String password = Settings.SIP_AUTH_password;
	
	                String display_name = user_name; 
	
	                // This is the same re-register interval, 300, that VOIPManager.register uses
	                // for its account.
	                int reregister_time = 300;

                    boolean recordAccount = true;

                    abtoPhone.getConfig().addAccount(domain, outbound_proxy, user_name, password,
                            auth_name, display_name, reregister_time, recordAccount, true);

                    try {
	                	Log.d(TAG,"onInitializeState: abtoPhone.register()");
	                    // A RemoteException here is only printed; no failure reaches the app.
	                    abtoPhone.register();
	                } catch (RemoteException e) {
	                    e.printStackTrace();
	                }
            	}

                break;
            case FAIL:

                break;
        }
    }

    @Override
    public void OnIncomingCall(String callerNumber, long callId) {
		String CallerrIdStr = "";
        if (callerNumber!=null){
            // Example: for "Desk" <sip:101@host> the index is 7, and substring(1, 5) yields Desk;
            // an index below 3, including -1 when the marker is missing, leaves the name empty.
            int CallerID_startIdx = callerNumber.indexOf("<sip:");
            // Display name sits between a leading quote and the closing quote before " <sip:"
            if (CallerID_startIdx >= 3)
            	CallerrIdStr =  callerNumber.substring(1, CallerID_startIdx-2);
            // The broadcast still goes out when no name was found, carrying an empty string; a
            // null caller string sends nothing.
            broadcastIntent(Constants.BROADCASTING_VOIP_TO_APP, Constants.BroadcastVOIP_OnIncomingCall, CallerrIdStr);
        }
    }
    
    protected void broadcastIntent(final String msg, final int action, final String value){
        // Receivers filter on the action string and read the int under ACTION and the string under
        // VALUE; LocalBroadcastManager delivers only within this app's process.
        Intent intent = new Intent(msg);
        intent.putExtra("ACTION", action);
        intent.putExtra("VALUE", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
