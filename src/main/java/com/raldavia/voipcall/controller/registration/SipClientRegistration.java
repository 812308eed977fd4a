package com.raldavia.voipcall.controller.registration;

import com.raldavia.voipcall.model.registration.RegistrationInfo;

/**
 * Registration interface for implementation which will be used by core and UI.
 *
 */
public interface SipClientRegistration {

	/**
	 * Method for registering a new local profile
	 */
	void registerNewLocalProfile();


    /**
     * Method for releasing registration resources
     */
    void releaseRegistrationResources();

    /**
     * Method for getting registration info
     */
    RegistrationInfo getRegistrationInfo();

    /**
     * Method for set registration info
     */
    void setRegistrationInfo(RegistrationInfo regInfo);

    /**
     * Method for checking account is registered or not
     */
    boolean isAccountRegistered();

    /**
     * Un-registration for account profile
     */
    void unRegisterProfile();
}
