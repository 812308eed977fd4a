package com.raldavia.voipcall.controller.registration;

/**
 * Callback for all the events of registration will get routeed to UI through this method
 *
 */
public interface CallbackRegistration {

	/**
	 * This broadcast event is generated when registration progress is generated the register button functionality
	 */
    void registering();

    /**
     * This broadcast event is generated when registration is done using the register button functionality
     */
    void registeringDone();

    /**
     * This broadcast event is generated when registration failed and returned due to some error. This error can come either from 
     * invalid user input (like empty field of username or password) or from SIP server.
     */
    void registeringFailed(String failedMessage);
}
