/*
 * Contract through which call-state events reach the screen. ReceiverCallUi maps broadcast actions
 * onto these methods and calls them on the callback stored by UserControlUiCall.setCallbackCall.
 */
package com.raldavia.voipcall.controller.call;

public interface CallbackCall {

	public void callRinging();

	public void callStatusReady();

	public void callStatusConnected();

	public void callStatusDisconnected();

	public void callStatusCalling();

	public void callStatusRingingBack();

	public void callStatusError(String errorMessage);

	public void callStatusBusy();

	public void callStatusHeld();

	public void onCallTimeReceived(String currCallTime);

	public void onCallTimerStop(long currCallTime);

	public void onUpdateDisplayName(String remoteName);
}
