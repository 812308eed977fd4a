package com.raldavia.voipcall.model.registration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.call.PjSipBroadcastReceiver;
import com.raldavia.voipcall.model.utility.Logger;

import net.gotev.sipservice.SipAccountData;
import net.gotev.sipservice.SipServiceCommand;

/**
 * A Singleton class through which the app provides registration information.
 * 
 */
public class PjSipRegistrationManager extends RegistrationManager {
    private final static String TAG = PjSipRegistrationManager.class.getSimpleName();
    // represent the local sip account
    private SipAccountData mSipAccountLocal;
    /**
     * Updated only through setRegisterStatus. isAccountRegistered reads this flag instead of
     * querying the stack.
     */
    private boolean mIsAccountRegistered = false;
    // receiver for PjSIP broadcast events
    private PjSipBroadcastReceiver mRegistrationBroadcastEventReceiver;
    // signals whether to keep the PjSIP stack alive even when the app
    // is swiped off of the recents or not
    private boolean mKeepPjSipStackAlive=false;

  
    
    private PjSipRegistrationManager() {
    }
    
    /**
     * Constructor.
     * @param context the app context
     */
    protected PjSipRegistrationManager(Context context) {
        // The application context is kept because this singleton outlives any activity or service
        // that asks for it.
        mContext = context.getApplicationContext();

        // A fresh instance always has a null account here, so the receivers are set up exactly
        // once per instance.
        if (mSipAccountLocal == null) {
            // create the local account
            mSipAccountLocal = new SipAccountData();
            // setup PjSIP's broadcast receiver
            mRegistrationBroadcastEventReceiver = new PjSipBroadcastReceiver(mContext);
            mRegistrationBroadcastEventReceiver.register(mContext);
            // setup App's (UI-related) broadcast receiver
            super.registerUiBroadcastReceiver();
        }
    }

    @Override
    public boolean isAccountRegistered() {
        return mIsAccountRegistered;
    }

    @Override
    public void registerNewLocalProfile() {
        // get default main account
        final RegistrationInfo regInfo = getRegistrationInfo();
        String accName = regInfo.getAccName();
        String accPassword = regInfo.getAccPassword();
        String accDomain = regInfo.getAccDomain();

        Logger.log("registerNewLocalProfile() New profile " + accName + "@" + accDomain + ".",
                PjSipRegistrationManager.class);

        // Fields read from preferences default to empty strings. If any is empty, NOACCOUNTINFO is
        // sent and no registration is attempted.
        if (accName.length() == 0 || accDomain.length() == 0 || accPassword.length() == 0) {
            Intent intentNoAccInfo = new Intent("voipcall.action.NOACCOUNTINFO");
            mContext.sendBroadcast(intentNoAccInfo);
        } else { 
        	//Perform registration in a different thread, after the closes asked for before it
            sProfileExecutor.execute(new Runnable() {
                // Captures the info read before the thread starts, so later preference edits do
                // not change what gets registered.
                final RegistrationInfo profile = regInfo;

                public void run() {
                    if (mSipAccountLocal != null) {
                        // close older 
                    	closeProfile(getLastSuccessRegInfo());
                    	// Both closes run on this thread before registration, so the old accounts
                    	// are removed before the new one is added. getLastProfile may return null,
                    	// which closeProfile skips.
                    	closeProfile(getLastProfile());
                        // register new
                        registerLocalProfile(profile);
                    }
                }
            });
        }        
    }
    
    @Override
    public void unRegisterProfile() {
        Logger.log("unRegisterProfile", PjSipRegistrationManager.class);
        closeProfile();
    }

    /**
     * Close the old profiles in a background thread.
     */
    private void closeProfile() {
        Logger.log("closeProfile()", PjSipRegistrationManager.class);
        sProfileExecutor.execute(new Runnable() {
            public void run() {
                if (mSipAccountLocal != null) {
                    // close older 
                	closeProfile(getLastSuccessRegInfo());
                	closeProfile(getLastProfile());
                }
            }
        });
    }
    /**
     * Close the local sip profile.
     */
    private void closeProfile(RegistrationInfo regInfo) {
        if (regInfo == null) {
            Log.d(TAG, "closeProfile() RegistrationInfo is null.");
        } else {
            try {
                // The account is rebuilt from the stored fields only to derive the id URI that
                // removeAccount matches on.
                SipAccountData sipAccountData = new SipAccountData();
                sipAccountData.setUsername(regInfo.getAccName());
                sipAccountData.setPassword(regInfo.getAccPassword());
                sipAccountData.setHost(regInfo.getAccDomain());
                Logger.log("closeProfile() " + sipAccountData.getIdUri(),
                        PjSipRegistrationManager.class);
                SipServiceCommand.removeAccount(mContext, sipAccountData.getIdUri());
            } catch (Exception e) {
                Logger.log("closeProfile() " + e.getLocalizedMessage(),
                        PjSipRegistrationManager.class);
            }
        }
    }

    /**
     * Add the local sip profile.
     */
    private void registerLocalProfile(RegistrationInfo regInfo) {
        try {
            // A new account object replaces the previous one and is handed to CallManager before
            // setAccount.
            mSipAccountLocal = new SipAccountData();
            mSipAccountLocal.setHost(regInfo.getAccDomain()).setUsername(regInfo.getAccName())
                    .setPassword(regInfo.getAccPassword());
            CallManager.getInstance(mContext).setSipAccountLocal(mSipAccountLocal);
            Logger.log("registerLocalProfile() " + regInfo.getAccName(),
                    PjSipRegistrationManager.class);
            //Add the account
            SipServiceCommand.setAccount(mContext, mSipAccountLocal);
            SipServiceCommand.getCodecPriorities(mContext);
        } catch (Exception se) {
            se.printStackTrace();
            CallManager.getInstance(mContext).setSipProfileLocal(null);
            // Failures here are reported through the same REGISTERFAILED broadcast as
            // stack-reported failures, with a fixed message.
            Intent intentRegistrationFailed = new Intent(
                    "voipcall.action.REGISTERFAILED");
            intentRegistrationFailed.putExtra("errorMessage", "Please try again");
            mContext.sendBroadcast(intentRegistrationFailed);
        }
    }    

    
    @Override
    public void setRegisterStatus(boolean status) {
        // The persisted status is stored first, keeping registerFromCache in step with the
        // in-memory flag.
        super.setRegisterStatus(status);
        mIsAccountRegistered = status;
    }

    @Override
    public void releaseRegistrationResources() {
        // only if the stack is not meant to stay alive should we release all resources
        if (!mKeepPjSipStackAlive) {
            // Nothing is released while the stack is kept alive. Clearing the singleton makes the
            // next getInstance build a new manager and register the receivers again.
            mRegistrationBroadcastEventReceiver.unregister(mContext);
            mRegistrationBroadcastEventReceiver = null;
            RegistrationManager.sRegistrationManager = null;
            // stop the PjSIP Stack
            SipServiceCommand.stop(mContext);
        }
    }

    /**
     * Override the 'keepStackAlive' flag in order to make sure the PjSIP stack does not
     * get destroyed when the app has been swiped off of the recents.
     */
    @Override
    public void enableBackgroundIncomingCall() {
    	// The superclass acquires the Wi-Fi lock. The flag stops releaseRegistrationResources from
    	// stopping the stack.
    	super.enableBackgroundIncomingCall();

        mKeepPjSipStackAlive = true;
    }
    /**
     * Revert everything done in the
     * {@link PjSipRegistrationManager#enableBackgroundIncomingCall()}, and disable the
     * 'keepStackAlive' flag.
     */
    @Override
    public void disableBackgroundIncomingCall() {
    	// After this, the next releaseRegistrationResources stops the stack and drops the
    	// singleton.
    	super.disableBackgroundIncomingCall();
        mKeepPjSipStackAlive = false;
    }

}
