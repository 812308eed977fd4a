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
	 * Despite its name, this fires the stored listener rather than setting one; with no listener
	 * set it does nothing.
	 */
	public void setCallEndListner() {
		if(completionListener != null) {
			completionListener.onCallEnded();
		}
	}
	
	public void setListener(OnCallCompletionListener listener) {
		completionListener = listener;
	}		
}
