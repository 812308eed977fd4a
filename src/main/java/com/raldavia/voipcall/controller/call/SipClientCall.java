package com.raldavia.voipcall.controller.call;

import com.raldavia.voipcall.model.contact.ContactInfo;

public interface SipClientCall {

	/**
	 * Makes a call
	 * 
	 * @param peerAddress
	 *            address of the callee against with the call has to be initiated
	 */
	public void makeCall(String peerAddress);

	/**
	 * Hold an established call
	 */
	public boolean holdCall();

	/**
	 * Un hold a call that is on hold
	 */
	public boolean unHoldCall();

	public boolean isCallStateON();

	public boolean isSpeakerModeOn();

	/**
	 * Mutes a call. When muted the peer of current call cannot hear local user.
	 */
	public void muteCall();

	/**
	 * Unmutes already muted call
	 */
	public void unMuteCall();

	/**
	 * Sets whether call should happen on speaker or on ear phone
	 * 
	 * @param state
	 *            true to set call on speaker, false otherwise
	 */
	public void setSpeakerOn(boolean state);

	public void setDTMF(int digit);

	/**
	 * 
	 * @return true if call is currently muted, false otherwise
	 */
	public boolean isCallMuted();

	/**
	 * 
	 * @return true if call is on hold, false otherwise
	 */
	public boolean isCallOnHold();

	/**
	 * Ends active call
	 */
	public void endActiveCall();

	public void volumeDown();

	public void volumeUp();

	/**
	 * to reject an incoming call
	 */
	public void rejectIncomingCall();

	public void makeSilent(boolean makeSilent);

	public boolean isRingingModeSilent();

	public void swapCall(String currentSipAddress, String newSipAddress);

	/**
	 * 
	 * @return returns the currently handled peer contact details during
	 *         calling/receiving call
	 */
	public ContactInfo getPeerContactInfo();

	/**
	 * 
	 * @return returns the address of the contact that is carries to call
	 */
	public String getPeerAddressCarriedFromContact();

	/**
	 * 
	 * @param peerAddressCarriedFromContact
	 *            set peer address
	 */
	public void setPeerAddressCarriedFromContact(
			String peerAddressCarriedFromContact);

	public void acceptAudioCall();

	public void releaseCallResources();

}
