package com.raldavia.voipcall.controller.registration;

import android.content.Context;

import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;

/**
 * Registration calls go to RegistrationManager for the stored context. The vibrate,
 * incoming-reception and logger settings at the end go to CallManager and HistoryManager instead.
 */
public class UserControlUiRegistration implements SipClientRegistration {


    /* Reference of context is being used for binding with activity life cycle */
    private Context mContext;

    /**
     * Constructs the object of UserControlUiRegistration
     * @param context Context
     */
    public UserControlUiRegistration(Context context) {
    	mContext = context;
    }

    /**
     * Register registration callback for getting callback related to registration from core to UI
     */
    private static CallbackRegistration sCallbackRegistration;

    /**
     * Set registration callback for UI
     * @param callbackRegistration
     */
    public static void setCallbackRegistration(CallbackRegistration callbackRegistration) {
    	// The callback is static, so one listener serves every instance and
    	// ReceiverRegistrationUi. Setting a new one replaces the previous one, and passing null
    	// stops delivery because the receiver checks for null before each call.
    	sCallbackRegistration = callbackRegistration;
    }

    /**
     * Get registration callback for UI
     * @return reference of callback registration for passing core registration events to UI
     */
    static public CallbackRegistration getCallbackRegistration() {
        // Returns null until a UI sets a callback, so callers must check before using it.
        return sCallbackRegistration;
    }

    @Override
    public void registerNewLocalProfile() {
        RegistrationManager.getInstance(mContext).registerNewLocalProfile();

    }

    @Override
    public void releaseRegistrationResources() {
        RegistrationManager.getInstance(mContext).releaseRegistrationResources();
    }

    @Override
    public RegistrationInfo getRegistrationInfo() {
        return RegistrationManager.getInstance(mContext).getRegistrationInfo();
    }

    @Override
    public void setRegistrationInfo(RegistrationInfo regInfo) {
        RegistrationManager.getInstance(mContext).setRegistrationInfo(regInfo);
    }

    @Override
    public boolean isAccountRegistered() {
        return RegistrationManager.getInstance(mContext).isAccountRegistered();
    }

    @Override
    public void unRegisterProfile() {
        RegistrationManager.getInstance(mContext).unRegisterProfile();
    }
    /**
     * The vibrate setting is held by CallManager, not RegistrationManager.
     */
    public void setVibrate(boolean isVibrateEnable) {
       CallManager.getInstance(mContext).setVibrate(isVibrateEnable);
   }
   public boolean isVibrate() {
       return CallManager.getInstance(mContext).isVibrate();
   }

   /**
    * Incoming reception and logging are stored through HistoryManager, even though they are
    * exposed on the registration control.
    */
   public void setIncomingReception(boolean isReceptionAllowed) {
       HistoryManager.getInstance(mContext).setIncomingReception(isReceptionAllowed);
   }
   public boolean isIncomingReception() {
       return HistoryManager.getInstance(mContext).isIncomingReception();
   }
   public boolean isLoggerEnable() {
       return HistoryManager.getInstance(mContext).isLoggerEnable();
   }

   public void setLoggerEnable(boolean value) {
       HistoryManager.getInstance(mContext).setLoggerEnable(value);
   }

}
