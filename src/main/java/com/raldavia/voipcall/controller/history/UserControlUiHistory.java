/*
 * Implements SipClientHistory by forwarding each call unchanged to the HistoryManager instance
 * obtained from HistoryManager.getInstance with the stored context, and returning its result as
 * is. The class keeps no history state of its own; it only holds the context that is passed again
 * on each call.
 */
package com.raldavia.voipcall.controller.history;

import android.content.Context;
import android.net.Uri;

import com.raldavia.voipcall.model.history.HistoryInfo;
import com.raldavia.voipcall.model.history.HistoryManager;

public class UserControlUiHistory implements SipClientHistory {

    /* Reference of context is being used for binding with activity life cycle */
    private Context mContext;

    /**
     * Create user control for UI
     * @param context mContext
     */
    public UserControlUiHistory(Context context) {
    	// Stored as given and passed to HistoryManager.getInstance on every call below, so it must
    	// still be usable whenever a history method is called.
    	mContext = context;
    }

    @Override
    public void addHistory(HistoryInfo historyInfo) {
        HistoryManager.getInstance(mContext).addHistory(historyInfo);
    }

    @Override
    public String getDateInMMDDYY(long timeInMilliSeconds) {
        // No formatting is done here; the string comes entirely from HistoryManager.
        return HistoryManager.getInstance(mContext).getDateInMMDDYY(timeInMilliSeconds);
    }

    @Override
    public void releaseHistoryResources() {
        HistoryManager.getInstance(mContext).releaseHistoryResources();
    }

    @Override
    public void deleteHistory(String callId) {
        HistoryManager.getInstance(mContext).deleteHistory(callId);
    }

    @Override
    public void deleteAllHistory() {
        HistoryManager.getInstance(mContext).deleteAllHistory();
    }

    @Override
    public boolean isSipHistory() {
        return HistoryManager.getInstance(mContext).isSipHistory();
    }

    @Override
    public void deleteAllOutgoingCalls() {
        HistoryManager.getInstance(mContext).deleteAllOutgoingCalls();
    }

    @Override
    public void deleteAllIncomingCalls() {
        HistoryManager.getInstance(mContext).deleteAllIncomingCalls();
    }

    @Override
    public void deleteAllMissedCalls() {
        HistoryManager.getInstance(mContext).deleteAllMissedCalls();
    }

    @Override
    public Uri getPhotoByContactId(String contactId) {
        // Unlike UserControlUiContact, this photo lookup goes through HistoryManager rather than
        // ContactsManager.
        return HistoryManager.getInstance(mContext).getPhotoByContactId(contactId);
    }

    @Override
    public int getLastActiveScreen() {
        return HistoryManager.getInstance(mContext).getLastActiveScreen();
    }

}
