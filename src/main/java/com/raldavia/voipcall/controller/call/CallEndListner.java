/*
 * Holds one process-wide call-end listener behind a lazily created singleton. setListener replaces
 * any earlier listener, including with null, and notifyCallEnded forwards to whichever listener is
 * stored at that moment.
 */
package com.raldavia.voipcall.controller.call;

public class CallEndListner {
	
	public interface OnCallCompletionListener {
		void onCallEnded();
	}

	private OnCallCompletionListener completionListener;

	private static CallEndListner mListnerObj;
	
	private CallEndListner() {
	}
	
	public static CallEndListner getInstance() {
		if (mListnerObj == null) {
			mListnerObj = new CallEndListner();
		}
		return mListnerObj;
	}

	/**
	 * Fires the stored listener; with no listener set it does nothing.
	 */
	public void notifyCallEnded() {
		if(completionListener != null) {
			completionListener.onCallEnded();
		}
	}
	
	public void setListener(OnCallCompletionListener listener) {
		completionListener = listener;
	}		
}
