/*
 * Keeps an int state per call id in a static map that is created together with the singleton on
 * the first getInstance call, so getInstance must run before any instance method touches the map.
 * Unknown ids read as SipSession.State.NOT_DEFINED, setStates creates or overwrites an entry, and
 * removeStates drops it.
 */
package com.raldavia.voipcall.controller.call;

import android.net.sip.SipSession;

import java.util.HashMap;
import java.util.Map;

public class StateManager {
	private static StateManager stateManager;
	private static Map<String, CallObject> statesHash;
	public static String callId = "1";
	public static int DUMMY_STATE = 105;
	
	public static StateManager getInstance() {
		if (null == stateManager) {
			stateManager = new StateManager();
			statesHash = new HashMap<String, CallObject>();
		}
		return stateManager;
	}

	/**
	 * An unknown call id yields NOT_DEFINED rather than throwing.
	 */
	public int getStates(String _callId) {
		return statesHash.get(_callId) == null ? SipSession.State.NOT_DEFINED : statesHash.get(_callId)
				.getState();
	}

	public void setStates(String callId, int state) {
		if (statesHash.get(callId) == null) {
			CallObject object = new CallObject();
			object.setState(state);
			statesHash.put(callId, object);
		} else {
			statesHash.get(callId).setState(state);
		}
	}

	public void removeStates(String callId) {
		if (statesHash.get(callId) != null) {
			statesHash.remove(callId);
		}
	}

	/**
	 * A mutable holder, so setStates can update an existing entry in place instead of re-inserting
	 * it.
	 */
	public static class CallObject {
		private int state;

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}
	}
}
