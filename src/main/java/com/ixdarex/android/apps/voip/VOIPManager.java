/*
 * Drives one shared SIP phone through initialization, account registration, outgoing calls and
 * in-call controls, reporting each step to a VOIPInterface callback object. The phone, the
 * callback and the two completed flags are static, so they outlive any single manager; the
 * in-progress flags belong to each instance and block overlapping requests. The order is
 * initialize, which parses Settings and starts the SDK, then onInitializeState, which calls
 * register, then onRegistered, which starts IncomingCallService. Call listeners are attached for
 * each call by dialVOIP and detached when the call disconnects or fails.
 */
package com.ixdarex.android.apps.voip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconnectedListener;
import org.welrivel.sdk.OnCallErrorListener;
import org.welrivel.sdk.OnCallHeldListener;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.sdk.OnRemoteAlertingListener;
import org.welrivel.sdk.OnToneReceivedListener;
import org.welrivel.utils.Log;
import org.welrivel.utils.codec.Codec;

@SuppressWarnings("unused")
public class VOIPManager implements VOIPFactory, OnInitializeListener, OnRegistrationListener, OnCallConnectedListener, OnCallDisconnectedListener, OnCallHeldListener,OnToneReceivedListener,OnCallErrorListener, OnRemoteAlertingListener{

	private static final String TAG = "VOIPManager";
    private static VOIPInterface mManager;
    private static AbtoPhone abtoPhone = null;

    private static boolean initializationCompleted = false;
    private static boolean registrationCompleted = false;

	private boolean mIsIncomingCall = false;
    
    private boolean initializationInProgress = false;
    private boolean registrationInProgress = false;


	public VOIPManager(VOIPInterface manager) {
		super();
		// These assignments write the static fields through this, so creating a second manager
		// replaces the callback and the phone used by every instance.
		this.mManager = manager;
		this.abtoPhone = ((AbtoApplication) mManager.getApplicationContext()).getAbtoPhone();
	}

	/////////////////////////////////////////////////////////////////
	// Destroy the Abto phone
	/////////////////////////////////////////////////////////////////
	@Override
	public void onTerminate() {
		// Exceptions from destroy are only printed, and the completed flags are left unchanged.
		try{
			abtoPhone.destroy();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	
	
	/////////////////////////////////////////////////////////////////
	//check if device is fully configured and registered
	/////////////////////////////////////////////////////////////////
	@Override
	public boolean isReady(){
		// The network is checked on every call, and all five conditions must hold, so a registered
		// phone on a dropped network reports false.
		return (isOnline() && initializationCompleted && registrationCompleted && abtoPhone!=null && abtoPhone.isActive()) ; 
	}

	/////////////////////////////////////////////////////////////////
	// The initializing of VOIP manager
	/////////////////////////////////////////////////////////////////
	@Override
	public void initialize(JsonObject settings){
		DebugLog.d(TAG,"initialize");
    	// With no callback set, nothing happens and no event is reported.
    	if (mManager!=null){ 
    		Log.setLogLevel(5);
        	Log.setUseFile(true);
	
	    	mManager.onVOIPDeviceInitializationStarted();
	
	        // Settings are parsed before the SDK is touched, so on a parse failure the SDK is
	        // never initialized.
	        if (!Settings.parseSettings(settings)) {
	        	mManager.onVOIPDeviceInitializationFailed("Missing Configuration settings");
	            return;
	        }
	        abtoPhone = ((AbtoApplication) mManager.getApplicationContext()).getAbtoPhone();
			initPhone();
    	}
	}


	// 1. The first step toward working with sip is initialize Abto
	// SDK and register an account
	private void initPhone(){
		DebugLog.d(TAG,"initPhone");
		DebugLog.d(TAG,"register");
        // initializationCompleted is static, and neither onDestroyVOIP nor unregister resets it,
        // so a repeat initialize reports success at once without calling the SDK.
        if (initializationCompleted){			
        	mManager.onVOIPDeviceInitializationCompleted();
        	return;
		}	

        // A request made while initialization is pending returns without any callback; only the
        // pending run's result is reported.
        if (initializationInProgress)
        	return;

		initializationInProgress = true;
		
        abtoPhone.setInitializeListener(this);

		// G729 and GSM get 0, the lowest value set here. Among the audio codecs PCMU's 200 ranks
		// above PCMA's 100, and among the video codecs H264's 220 ranks above H263_1998's 210.
		abtoPhone.getConfig().setCodecPriority(Codec.G729, (short) 0);
		abtoPhone.getConfig().setCodecPriority(Codec.GSM, (short) 0);
		
		abtoPhone.getConfig().setCodecPriority(Codec.PCMU, (short) 200);
		abtoPhone.getConfig().setCodecPriority(Codec.PCMA, (short) 100);

		abtoPhone.getConfig().setCodecPriority(Codec.H264, (short) 220); 		
		abtoPhone.getConfig().setCodecPriority(Codec.H263_1998, (short) 210); 
		
		// configure port and STUN
		abtoPhone.getConfig().setSipPort(Settings.SIP_port);
        abtoPhone.getConfig().setSTUNEnabled(false);
        abtoPhone.getConfig().setSTUNServer("stun.l.google.com:19302");
		
        // The SIP port set above comes from parseSettings and is 5060 unless the configuration
        // gave a non-zero port. The outcome arrives later in onInitializeState through the
        // listener set above.
        abtoPhone.initialize(true);
	}
	

    //callback from libabto during initialization
    @Override
	public void onInitializeState(final InitializeState initializeState,
			String statusText) {
    	android.util.Log.d(TAG, "onInitializeState: " + statusText);
    	
		switch (initializeState) {
	        case SUCCESS:
				// Both flags change before register runs: with initializationInProgress still
				// true, register would return at once, and with initializationCompleted still
				// false, it would report SDK Not initialized.
				initializationInProgress = false;
	        	// As soon as the Abto SDK is initialized we can start configuring an account
	            // with our settings
	        	initializationCompleted = true;
	        	mManager.onVOIPDeviceInitializationCompleted();
	            
	            // This registers the extension and password that were parsed into Settings; a null
	            // extension makes register return silently.
	            register(Settings.SIP_Extension, Settings.SIP_AUTH_password);
	            
	            break;
	        // The failure is reported with the SDK's text. Clearing the flag lets initPhone run again.
	        case FAIL:
	            initializationInProgress = false;
	            mManager.onVOIPDeviceInitializationFailed(statusText);
	            break;
	        default:
	            break;
			}
		}
	    
    // 2. The second stage is to add account and set registrationStateListener 
    // which will receive the result of registration
	@Override
	public void register(String sipExt, String sipPass) {
		// These guards return silently, with no callback, while initialization or another
		// registration is pending, or when the extension is null.
		if (initializationInProgress){
			return;
		}
		
		if (registrationInProgress)
	    	return;
		
		if (sipExt == null) {
			return;
		}
		
		// A null password keeps the one already stored in Settings.
		if (sipPass == null) {
			sipPass = Settings.SIP_AUTH_password;
		}
		
     if (mManager!=null){	        
	        // The internal prefix is prepended, so prefix 9 and extension 101 register as 9101,
	        // and the result is written back to Settings.
	        if (!TextUtils.isEmpty(Settings.internal_dial_prefix)) sipExt = Settings.internal_dial_prefix + sipExt; 

	        Settings.SIP_Extension = sipExt;
	        Settings.SIP_AUTH_password = sipPass;

	        // Started is reported before the state checks, so each early return below follows it
	        // with a failure or a completion event.
	        mManager.onVOIPRegistrationStarted();
	        if (!initializationCompleted){
	        	mManager.onVOIPRegistrationFailed("SDK Not initialized");
	        	return;
			}	

	        // If already registered, completion is reported without adding the account again.
	        if (registrationCompleted){			
	        	mManager.onVOIPRegistrationCompleted();
	        	return;
			}
	
			// The flag stays set until onRegistered, onRegistrationFailed or a failed register call,
			// so overlapping calls return at the second check above.
			registrationInProgress = true;
		
			String domain = Settings.SIP_server; 
	        String outbound_proxy = Settings.SIP_proxy_server;
	        // These values are read after the writes above, so user_name carries the prefixed
	        // extension.
	        String user_name = Settings.SIP_Extension;

	        String auth_name = Settings.SIP_AUTH;
	        String password = Settings.SIP_AUTH_password;

	        String display_name = user_name; 

	        int reregister_time = 300;
	
			boolean voice_vad = true;

			boolean video_vad = true;
			
	        abtoPhone.getConfig().addAccount(domain, outbound_proxy, user_name, password, auth_name, display_name, reregister_time, voice_vad, video_vad);

	        abtoPhone.getConfig().setRegisterTimeout(5000);
	        abtoPhone.getConfig().setHangupTimeout(3000);
			// This listener receives onRegistered or onRegistrationFailed, and onRegistered
			// detaches it again.
			abtoPhone.setRegistrationStateListener(this);
			
	        try {
				// register only starts the attempt; the outcome arrives through the listener,
				// except for a RemoteException, which is handled here.
				abtoPhone.register();
			} catch (RemoteException e) {
				e.printStackTrace();
				registrationInProgress = false;
				mManager.onVOIPRegistrationFailed(e.getMessage());
			}
        }
	}

    // Unregister the account and stop the incoming call service
    @Override
	public void unregister() {
		DebugLog.d(TAG,"unregister");
        try {
			// The flags are cleared first, so a later initialize or register is not blocked even
			// if unregister throws.
			initializationInProgress = false;
			registrationInProgress = false;
			registrationCompleted = false;
            // The listener is reattached because onRegistered removed it; this is how
            // onUnRegistered reaches onDestroyVOIP.
            abtoPhone.setRegistrationStateListener(this);
            abtoPhone.unregister();
            // Completion is reported as soon as unregister returns, before onUnRegistered arrives.
            if (mManager!=null)
            	mManager.onVOIPUnRegistrationCompleted();
        } catch (RemoteException e) {            
        	e.printStackTrace();
        	if (mManager!=null)
        		mManager.onVOIPUnRegistrationFailed(e.getMessage());
        }
		// The incoming-call service is stopped whether or not unregister succeeded, and its
		// onDestroy removes its own listeners.
		mManager.getApplicationContext().stopService(new Intent(mManager.getApplicationContext(), IncomingCallService.class));
    }

    // 3. There is three results of register. 
    //3.1. Register failed => 
    @Override
	public void onRegistrationFailed(long accountId, int response, String statusText) {
    	android.util.Log.d(TAG, "onRegistrationFailed: "+ response + " "  + statusText);
    	// Clearing the flag lets the next register attempt proceed.
    	registrationInProgress = false;
    	if (mManager!=null)
    		mManager.onVOIPRegistrationFailed(statusText);
    }
	
    //3.2 Register succeed
    @Override
    public void onRegistered(long accountId) {
        android.util.Log.d(TAG, "onRegistered");
		registrationInProgress = false;
    	// The listener is detached so later registration events do not reach this manager until
    	// unregister attaches it again.
    	abtoPhone.setRegistrationStateListener(null);
		registrationCompleted = true;
    	if (mManager!=null){
	        // The service attaches itself as the incoming-call listener, so starting it here makes
	        // incoming calls get broadcast once registration succeeds.
	        mManager.getApplicationContext().startService(new Intent(mManager.getApplicationContext(), IncomingCallService.class));
	        mManager.onVOIPRegistrationCompleted();
    	}
    }

    //3.3 UnRegister succeed
    @Override
    public void onUnRegistered(long accountId) {
        DebugLog.d(TAG, "onUnRegistered");
        registrationInProgress = false;
		registrationCompleted = false;

		// This resets the remaining flags and removes the listeners, while initializationCompleted
		// stays true.
		onDestroyVOIP();
    }




    // Destroy VOIP Service
    @Override
	public void onDestroyVOIP() {
		DebugLog.d(TAG, "onDestroyVOIP");
		
		// Reset Init Trackers
		//--------------------------------
		initializationInProgress = false;
    	registrationInProgress = false;
		registrationCompleted = false;
		
		// With no phone yet, only the flags are reset.
		if (abtoPhone!=null){
			abtoPhone.setRegistrationStateListener(null);
			abtoPhone.setCallConnectedListener(null);
			abtoPhone.setCallDisconnectedListener(null);
			abtoPhone.setOnCallHeldListener(null);
			abtoPhone.setRemoteAlertingListener(null);
			abtoPhone.setToneReceivedListener(null);
		}
	}

	@Override
	public void setMuteMode(boolean mute) {
        DebugLog.d(TAG, "setMuteMode: " + Boolean.toString(mute));

        // This method, setSpeakerMode, declineIncomingCall and acceptIncomingCall all do nothing
        // when there is no phone, and only print a RemoteException without notifying the callback.
        if (abtoPhone != null) {
			try {
				abtoPhone.setMicrophoneMute(mute);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}

	
	@Override
	public void setSpeakerMode(boolean speaker) {
        DebugLog.d(TAG, "setSpeakerMode: " + Boolean.toString(speaker));

        if (abtoPhone != null) {
			try {
				abtoPhone.setSpeakerphoneOn(speaker);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void declineIncomingCall() {
		DebugLog.d(TAG, "declineIncomingCall");

        if (abtoPhone != null) {
			try {
				abtoPhone.rejectCall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void acceptIncomingCall() {
		DebugLog.d(TAG, "acceptIncomingCall");
        if (abtoPhone != null) {
	        try {
				abtoPhone.answerCall(200, false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
	}
	
	
	
	///////////////////////////////////////////////////////
	// UTILS SECTION - Assit function
	///////////////////////////////////////////////////////
	private boolean isOnline() {
		try{
				// This returns true only for an active, connected network; a missing callback, a
				// missing connectivity service or any exception gives false.
				if(mManager!=null){
		      ConnectivityManager cm =
		          (ConnectivityManager)mManager.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		      if(cm==null)
		    	  return false;
		      
		      NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        if (netInfo != null && netInfo.isConnected()) {
		            return true;
		        }
		    }
		}
		catch(Exception ex){
			ex.printStackTrace();
		}			
		
		
	    return false;
	}	
	


	///////////////////////////////////////////////////////////
	// Call integartion
	///////////////////////////////////////////////////////////
	
	@Override
	public void dialVOIP(String extension) {
		DebugLog.d(TAG,"dialVOIP: " + extension);

		if (abtoPhone== null)
			return;
		
		try {
			String extensionToCall = extension;

			// The same prefix rule as register applies, so prefix 9 and extension 200 dial 9200.
			if (!TextUtils.isEmpty(Settings.internal_dial_prefix)) extensionToCall = Settings.internal_dial_prefix + extension; 
			
			// The call is marked as outgoing, so a 180 from the far end is shown as Calling.
			mIsIncomingCall = false;

	    	// Listeners are attached before startCall so that even the earliest alerting and
	    	// connect events reach this manager.
	    	abtoPhone.setCallConnectedListener(this);
			abtoPhone.setCallDisconnectedListener(this);
			abtoPhone.setOnCallHeldListener(this);
			abtoPhone.setRemoteAlertingListener(this);
			abtoPhone.setCallErrorListener(this);
	
			abtoPhone.setToneReceivedListener(this);
	            
			// The call is placed on the phone's current account.
			abtoPhone.startCall(extensionToCall,  abtoPhone.getCurrentAccountId());
		} catch (RemoteException e) {
			e.printStackTrace();
			// A failed start goes through onCallError with the unprefixed extension and call id
			// -1, which reports the error and detaches the call listeners.
			onCallError(extension, -1, e.getMessage());
		}
	}
	
	/**
	 * -1 means no call id has been recorded yet; the first alerting event fills it in from the
	 * phone.
	 */
	private int activeCallId = -1;
	
	@Override
	public void onRemoteAlerting(long accountId, int statusCode) {
		DebugLog.d(TAG, "onRemoteAlerting");
		if (activeCallId == -1)
			activeCallId = abtoPhone.getActiveCallId();

		String status = "";
		if (mManager != null) {
			// SIP status codes map to text: 100 gives TRYING, 180 gives Ringing or Calling, and
			// 183 gives SESSION_IN_PROGRESS; any other code is reported as an empty string.
			switch (statusCode) {
			case 100:
				status = "TRYING";
				break;

			case 180:
				status = mIsIncomingCall ? "Ringing" : "Calling";
				break;

			case 183:
				status = "SESSION_IN_PROGRESS";
				break;

			default:
				break;
			}
			mManager.onVOIPStatusChanged(status);
		}
	}

    @Override
    public void onToneReceived(char iNumber) {
        // Received tones are only logged, through the no-op DebugLog.
        DebugLog.d(TAG, "onToneReceived: " + iNumber);
    }

	@Override
	public void sendVOIPTone(char symbol) {
		DebugLog.d(TAG, "sendVOIPTone: " + symbol);

		if (abtoPhone!= null) {
			try {
				abtoPhone.sendTone(symbol);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


    // remote side answered the call
    @Override
    public void onCallConnected(String remoteContact) {
        DebugLog.d(TAG, "onCallConnected: " + remoteContact);

        if (mManager!=null){
	        mManager.onVOIPCallConnected();
        }
	}

    @Override
    public void onCallDisconnected(String remoteContact, int callId, int lastStatusCode) {
        DebugLog.d(TAG, "onCallDisconnected: " + remoteContact);
        // remove listeners
        if (mManager!=null)
        	mManager.onVOIPCallDisconnected();
		
    	// Removing these listeners ends call events for this manager until the next dialVOIP.
    	abtoPhone.setCallConnectedListener(null);
        abtoPhone.setCallDisconnectedListener(null);
        abtoPhone.setOnCallHeldListener(null);
        abtoPhone.setRemoteAlertingListener(null);
        abtoPhone.setToneReceivedListener(null);
    }

    @Override
	public void onCallError(String remoteContact, int callId, String errorMessage) {
    	DebugLog.d(TAG, "onCallError: " + remoteContact);
    	// remove listeners
    	if (mManager!=null)
    		mManager.onVOIPCallError(errorMessage);
    	
        // This is the same teardown as onCallDisconnected, done after the error text is passed on.
        abtoPhone.setCallConnectedListener(null);
        abtoPhone.setCallDisconnectedListener(null);
        abtoPhone.setOnCallHeldListener(null);
        abtoPhone.setRemoteAlertingListener(null);
        abtoPhone.setToneReceivedListener(null);    	
    }
    

    

    @Override
    public void onCallHeld(HoldState state) {
    	DebugLog.d(TAG, "onCallHeld: " + state.toString());
    	if (mManager!=null){
    		// Each hold state is passed on as its name, and any other state sends nothing.
    		if (state == HoldState.LOCAL_HOLD){
    			mManager.onVOIPCallHeld("LOCAL_HOLD");
    		}
    		else if (state == HoldState.REMOTE_HOLD){
    			mManager.onVOIPCallHeld("REMOTE_HOLD");
    		}
    		else if (state == HoldState.ACTIVE){
    			mManager.onVOIPCallHeld("ACTIVE");
    		}
    	}
    }
}
