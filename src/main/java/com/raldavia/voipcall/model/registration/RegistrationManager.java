package com.raldavia.voipcall.model.registration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.registration.ReceiverRegistrationUi;
import com.raldavia.voipcall.controller.registration.SipClientRegistration;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.PermissionsUtil;
import com.raldavia.voipcall.model.utility.Utility;
import com.raldavia.voipcall.model.utility.WiFiLocker;

import java.text.ParseException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Singleton class through which the app provides registration information.
 * 
 */
public class RegistrationManager implements SipClientRegistration {
    private final static String TAG = RegistrationManager.class.getSimpleName();
    public static final String PREF_NAME = "namePref";
    public static final String PREF_PASSWORD = "passPref";
    public static final String PREF_DOMAIN = "domainPref";
    
    /**
     * PREF_REG_STATUS and PREF_REG_SUCCESS name separate preference files, not keys. PREF_NAME,
     * PREF_PASSWORD and PREF_DOMAIN are used as keys both in the default preferences and in the
     * success file.
     */
    public static final String PREF_REG_STATUS  = "RegStatusPref";
    public static final String PREF_REG_SUCCESS = "RegSuccessPref";
    public static final String REG_STATUS = "regStatus";

    /**
     * Cleared by releaseRegistrationResources, so the next getInstance creates a new instance.
     */
    protected static RegistrationManager sRegistrationManager = null;

    /**
     * Runs the closes and registrations one at a time, in the order they were asked for, so a
     * close asked for before a registration never closes the new profile.
     */
    protected static final ExecutorService sProfileExecutor = Executors.newSingleThreadExecutor();
    
    // reference to the app context
    protected Context mContext; 

    // REGISTRATION SERVICE
    // reference to the sip manager
    private SipManager mSipManager;
    // reference to Sip Profile
    private SipProfile mSipProfileLocal;
    // listener for the connection to the sip provider
    private ListenerRegistration mAccRegistrationListener;
    
    private boolean isAccountRegistered = false;
    // reference to the receiver's registration
    private ReceiverRegistrationUi mReceiverRegistrationUi;
    
    private RegistrationInfo mRegistrationInfoOldAcc;
    
    /**
     * This is held in memory only. It is null until setLastProfile is called and after a process
     * restart, and closeProfile skips a null value.
     */
    private RegistrationInfo lastRegInfo=null;
    
    // IPC 
    protected static final String ACTION_INCOMINGCALL = "voipcall.action.INCOMING_CALL";

    protected RegistrationManager() {
    }
    
    /**
     * Constructor.
     * @param context the app context
     */
    private RegistrationManager(Context context) {
        mContext = context;

        // setup the Sip Manager 
        if (mSipManager == null) {
            mSipManager = SipManager.newInstance(context);
            CallManager.getInstance(mContext).setSipManager(mSipManager);
            // setup App's (UI-related) broadcast receiver
            registerUiBroadcastReceiver();
        }
    }
 
    /**
     * Return the single instance of this class.
     * @param context the app context
     * @return the instance to this class
     */
    public static RegistrationManager getInstance(Context context) {
        // check if the singleton instance was already created
        if (sRegistrationManager == null) {
            // create the singleton
            sRegistrationManager = new PjSipRegistrationManager(context.getApplicationContext());
        }
        // return the singleton
        return sRegistrationManager;
    }

    /**
     * Return true if the account is registered.
     * @return true if the account is registered
     */
    @Override
    public boolean isAccountRegistered() {
    	// Returns false when no SIP manager or profile exists, and also when the query throws.
    	boolean isRegister = false;
    	if (mSipManager != null && mSipProfileLocal != null) {
			try {
				isRegister = mSipManager.isRegistered(mSipProfileLocal.getUriString());
			} catch (SipException e) {
			    Log.d(TAG, "isAccountRegistered() " + e.getLocalizedMessage());
			}
		}
    	return isRegister;
    }

    /**
     * Register new profiles.
     * 1. The old profile close
     * 2. New profile registered
     */
    @Override
    public void registerNewLocalProfile() {
        // get default main account
    	final RegistrationInfo regInfo = getRegistrationInfo();

        // These come from preferences and default to empty strings, not null.
        final String accName = regInfo.getAccName();
        final String accPassword = regInfo.getAccPassword();
        final String accDomain = regInfo.getAccDomain();
         
        Logger.log("registerNewLocalProfile() New profile " + accName + "@" + accDomain + ".", RegistrationManager.class);

        // check the permissions and the settings correctness
        if (!PermissionsUtil.isSipPhonePermissionGranted(mContext)) {
            // Without the permission no registration is attempted. The caller has to call again
            // once it is granted.
            Logger.log("registerNewLocalProfile() Missing SIP phone permissions!", RegistrationManager.class);
            // request permissions
            PermissionsUtil.requestSipPhonePermission(mContext.getApplicationContext());
        } else if (accName.length() == 0 || accDomain.length() == 0 || accPassword.length() == 0) {
            Intent intentNoAccInfo = new Intent("voipcall.action.NOACCOUNTINFO");
            mContext.sendBroadcast(intentNoAccInfo);
        } else {
            // perform registration in a different thread
            sProfileExecutor.execute(new Runnable() {
                // Captures the info read before the thread starts, so later preference edits do
                // not change what gets registered.
                final RegistrationInfo profile =regInfo;

                public void run() {
                    if (mSipManager != null) {
                        // close old profiles (Sip & Called)               	
                    	closeProfile(mSipManager, getLastSuccessRegInfo());
                    	// Both closes run on this thread, in order, before the new profile is
                    	// opened.
                    	closeProfile(mSipManager, getLastProfile());
                        // register the local profile
                        registerLocalProfile(profile);
                    }
                }
            });
        }        
    }

    /**
     * Unregister the current profiles.
     */
    @Override
    public void unRegisterProfile() {
        Logger.log("unRegisterProfile", RegistrationManager.class);
        // Closing runs on a background thread, so the profiles may still be open when this
        // returns; a registration asked for later runs after it.
        closeProfile();
    }
    /**
     * Disconnect the application from a sip server + Unregister of intent
     */
    @Override
    public void releaseRegistrationResources() {
    	// Disconnect the application from a sip server
    	closeProfile();    
    	mSipManager = null;
    	mSipProfileLocal = null;
    	// Unregister of intent
    	unRegisterUiBroadcastReceiver();
        sRegistrationManager = null;
    }
    
    /**
     * Get Registration from Cache
     */
    public void registerFromCache(){
   	
    		// Without Wi-Fi only a toast is shown and no broadcast is sent. Toast.makeText needs a
    		// thread with a Looper, so call this from the main thread.
    		if (!Utility.isWifiConnected(mContext)) {
    			
			Toast.makeText(mContext, mContext.getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
		}
		else { 
					// A retry happens only when no profile is currently registered and the last
					// stored status was success.
					if (!isAccountRegistered()) {
		                // register the local profile form cache	         
		                   if (getRegisterStatus())
		                       registerNewLocalProfile();
		            	
		            }
				
		}
    	
    }
    
    /**
     * Close old profiles (Sip & Called) in a background thread.
     */
    private void closeProfile() {
        Logger.log("closeProfile()", RegistrationManager.class);
        // The manager is taken now, so releaseRegistrationResources clearing it does not stop the
        // close.
        final SipManager sipManager = mSipManager;
        sProfileExecutor.execute(new Runnable() {
            public void run() {
                if (sipManager != null) {
                    // close older 
                	closeProfile(sipManager, getLastSuccessRegInfo());                	 
                	closeProfile(sipManager, getLastProfile());
                }
            }
        });
    }
    /**
     * Close the local sip profiles.
     */
    private void closeProfile(SipManager sipManager, RegistrationInfo regInfo) {
        if (regInfo == null) {
            Log.d(TAG, "closeProfile() RegistrationInfo is null.");
        } else {
            try {
                // The profile is rebuilt from the stored fields to get the URI that unregister and
                // close act on.
                SipProfile.Builder builder = new SipProfile.Builder(regInfo.getAccName(),
                		regInfo.getAccDomain());
                builder.setPassword(regInfo.getAccPassword());
                SipProfile profile = builder.build();
                Logger.log("closeProfile() " + profile.getUriString(), RegistrationManager.class);
                // The profile is unregistered from the server before its local handle is closed.
                sipManager.unregister(profile, mAccRegistrationListener);
                sipManager.close(profile.getUriString());
            } catch (ParseException e) {
                Logger.log("closeProfile() " + e.getLocalizedMessage(), RegistrationManager.class);
            } catch (SipException e) {
                Logger.log("closeProfile() " + e.getLocalizedMessage(), RegistrationManager.class);
            }
        }
    }
    
    /**
     * 1. Create the local profile to the server SIP.
     * 2. Broadcasting of incoming session
     * 3. Open the profile for incoming calls
     * 4. Set the registration listener
     */
    private void registerLocalProfile(RegistrationInfo regInfo) {
        try {
            final String accName = regInfo.getAccName();
            final String accPassword = regInfo.getAccPassword();
            final String accDomain = regInfo.getAccDomain();

            SipProfile.Builder builder = new SipProfile.Builder(accName, accDomain);
            builder.setPassword(accPassword);
            mSipProfileLocal = builder.build();

            // broadcast for incoming calls
            Intent intent = new Intent();
            intent.setAction(ACTION_INCOMINGCALL);
            // The SIP service sends this ACTION_INCOMINGCALL broadcast for each incoming call to
            // the opened profile.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                    Intent.FILL_IN_DATA);

            // No listener is passed to open; the registration listener is attached separately
            // below.
            mSipManager.open(mSipProfileLocal, pi, null);

            // One listener is created and reused for every profile, so closeProfile unregisters
            // with the same object.
            if (mAccRegistrationListener == null) {
                mAccRegistrationListener = new ListenerRegistration(mContext);
            }
            mSipManager.setRegistrationListener(mSipProfileLocal.getUriString(),
                    mAccRegistrationListener);
            CallManager.getInstance(mContext).setSipProfileLocal(mSipProfileLocal);
        } catch (ParseException e) {
            e.printStackTrace();
            CallManager.getInstance(mContext).setSipProfileLocal(null);
            Intent intentRegistrationFailed = new Intent("voipcall.action.REGISTERFAILED");
            intentRegistrationFailed.putExtra("errorMessage", "Illegal character in hostname");
            mContext.sendBroadcast(intentRegistrationFailed);
        } catch (Exception se) {
            se.printStackTrace();
            CallManager.getInstance(mContext).setSipProfileLocal(null);
            Intent intentRegistrationFailed = new Intent("voipcall.action.REGISTERFAILED");
            intentRegistrationFailed.putExtra("errorMessage", "Please try again");
            mContext.sendBroadcast(intentRegistrationFailed);
        }
    }

    /**
     * Setup App's (UI-related) broadcast receiver
     */
    protected void registerUiBroadcastReceiver() {
        // The guard stops repeated calls from registering the receiver twice.
        // unRegisterUiBroadcastReceiver clears the field so it can be registered again.
        if (mReceiverRegistrationUi == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("voipcall.action.NETWORKNOTAVAILABLE");
            intentFilter.addAction("voipcall.action.NOACCOUNTINFO");
            intentFilter.addAction("voipcall.action.CONNECTIONERROR");
            intentFilter.addAction("voipcall.action.REGISTERING");
            intentFilter.addAction("voipcall.action.REGISTERDONE");
            intentFilter.addAction("voipcall.action.REGISTERFAILED");
            mReceiverRegistrationUi = new ReceiverRegistrationUi();
            mContext.registerReceiver(mReceiverRegistrationUi, intentFilter);
        }
    }
   
 
    /**
     * UnregisterUi the app's (UI-related) broadcast receiver
     */
    private void unRegisterUiBroadcastReceiver() { 
        if (mReceiverRegistrationUi != null) {
        	mContext.unregisterReceiver(mReceiverRegistrationUi);
    		mReceiverRegistrationUi = null;
    	}
    } 
    
    //-----------------------------------------------------
    //--------- Getter and Setter  
    //-----------------------------------------------------
    
    @Override
    public RegistrationInfo getRegistrationInfo() {
    	 // Missing keys yield empty strings, so the returned fields are never null when the keys
    	 // are absent.
    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
         String accName = prefs.getString(PREF_NAME, "");
         String accPassword = prefs.getString(PREF_PASSWORD, "");
         String accDomain = prefs.getString(PREF_DOMAIN, "");
         return new RegistrationInfo(accName,accPassword, accDomain);
    }   
    
    @Override
    public void setRegistrationInfo(RegistrationInfo regInfo) {
    
    	// A null argument is logged and ignored, and the stored values stay unchanged.
    	if(regInfo == null){
    		Log.w(TAG, "setRegistrationInfo() regInfo is null!");
    	}
    	else{
    		 String accName = regInfo.getAccName();
             String accPassword = regInfo.getAccPassword();
             String accDomain = regInfo.getAccDomain();

        	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        	 SharedPreferences.Editor editor = prefs.edit();
        	 editor.putString(PREF_NAME, accName);
        	 editor.putString(PREF_PASSWORD, accPassword);
        	 editor.putString(PREF_DOMAIN, accDomain);
        	 // commit() writes synchronously, so a following getRegistrationInfo sees the new
        	 // values.
        	 editor.commit();
    		
    	}
    }  
   
    public void setLastSuccessRegInfo(RegistrationInfo regInfo){
    	 SharedPreferences registration;
         SharedPreferences.Editor prefsEditor;     

         // This is kept in a separate file from the current settings, so the previously successful
         // account can still be closed after the settings change.
         registration = mContext.getSharedPreferences(PREF_REG_SUCCESS, mContext.MODE_PRIVATE);
         prefsEditor = registration.edit();
         prefsEditor.putString(PREF_NAME, regInfo.getAccName());
         prefsEditor.putString(PREF_PASSWORD, regInfo.getAccPassword());
         prefsEditor.putString(PREF_DOMAIN, regInfo.getAccDomain());
         prefsEditor.commit();
    }
	/**
	 * The registration settings of the previous account
	 * 
	 * @return the registration info of the last successful registration
	 */
	public RegistrationInfo getLastSuccessRegInfo() {
		String accName;
		String accPassword;
		String accDomain;

		// This never returns null. With nothing stored, all fields are empty strings.
		SharedPreferences prefs = mContext.getSharedPreferences(
				PREF_REG_SUCCESS, mContext.MODE_PRIVATE);
		accName = prefs.getString(PREF_NAME, "");
		accPassword = prefs.getString(PREF_PASSWORD, "");
		accDomain = prefs.getString(PREF_DOMAIN, "");
		return new RegistrationInfo(accName, accPassword, accDomain);
	}
 
    /**
     * Persisted so that registerFromCache can retry after a process restart. ListenerRegistration
     * sets it on registration success and failure.
     */
    public void setRegisterStatus(boolean status){
    	SharedPreferences registration;
        SharedPreferences.Editor prefsEditor;     
        
        registration = mContext.getSharedPreferences(PREF_REG_STATUS, mContext.MODE_PRIVATE);
	    prefsEditor = registration.edit();
	    prefsEditor.putBoolean(REG_STATUS, status);
	    prefsEditor.commit();	
       }
    
    public boolean getRegisterStatus(){
    	SharedPreferences registration;
        registration = mContext.getSharedPreferences(PREF_REG_STATUS, mContext.MODE_PRIVATE);
        // Defaults to false, so nothing is registered from cache before a first successful
        // registration.
        return  registration.getBoolean(REG_STATUS, false);    		
    }
    
    public void setLastProfile(RegistrationInfo registrationInfo){
    	lastRegInfo = registrationInfo;   
    }
    public RegistrationInfo getLastProfile(){
    	return   lastRegInfo; 
    }
    
    /**
     * Acquire the Wi-Fi lock so that incoming calls can be received in background.
     */
    public void enableBackgroundIncomingCall() {
        // Pairs with disableBackgroundIncomingCall, which releases the same lock through
        // WiFiLocker.
        WiFiLocker.getInstance(mContext).getLock();
    }
    /**
     * Release the Wi-Fi lock acquired in
     * {@link #enableBackgroundIncomingCall()}.
     */
    public void disableBackgroundIncomingCall() {
        WiFiLocker.getInstance(mContext).releaseLock();
    }
    
}
