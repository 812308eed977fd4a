package com.raldavia.voipcall.controller.history;

import android.net.Uri;

import com.raldavia.voipcall.model.history.HistoryInfo;

/**
 * History interface for implementation which will be used by core and UI.
 *
 */
public interface SipClientHistory {

	/**
	 * Get last active screen id
	 */
    int getLastActiveScreen();

    /**
     * Get Photo Uri of Contact Id
     */
    Uri getPhotoByContactId(String contactId);

    /**
     * Add an entry to the call history
     */
    void addHistory(HistoryInfo historyInfo);

    /**
     * Method for getting date in MMDDYY format
     */
    String getDateInMMDDYY(long timeInMilliSeconds);

    /**
     * Method for releasing history resources
     */
    void releaseHistoryResources();

    /**
     * Method for deleting particular history
     */
    void deleteHistory(String callId);

    /**
     * Method for deleting all call history
     */
    void deleteAllHistory();

    /**
     * Checking for history instance
     */
    boolean isSipHistory();

    /**
     * Delete all outgoing call
     */
    void deleteAllOutgoingCalls();

    /**
     * Delete all incoming call
     */
    void deleteAllIncomingCalls();

    /**
     * Delete all missed call
     */
    void deleteAllMissedCalls();

}
