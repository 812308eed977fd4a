/*
 * Records SIP call history in a content provider table and keeps a few screen and logging settings
 * in the default shared preferences. One shared instance holds the call in progress:
 * makeCallHistory or takeCallHistory start a record, attendIncomingCall marks it answered, and
 * endCall sets its duration, writes it through addHistory and then drops it. Contact ids and names
 * come from the platform contacts data table by matching the SIP address, with a second try that
 * adds or strips the registered domain. addHistory keeps the table at fifty rows by deleting the
 * oldest row first. getHistory reads the rows back, newest first, on a worker thread and hands the
 * list to a listener on the main thread.
 */
package com.raldavia.voipcall.model.history;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.sip.SipSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.controller.history.SipClientHistory;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.PermissionsUtil;
import com.raldavia.voipcall.ui.custom.dialog.DeleteHistoryDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * History manager create History bean object and store in table. Main Interface
 * for History related method implementation
 */

public class HistoryManager implements SipClientHistory {
    private static final String TAG = HistoryManager.class.getName();

    /**
     * Screens are saved by ordinal under PREF_SCREEN, so reordering or inserting constants changes
     * what a stored value means; DIAL_VIEW, ordinal 0, is the default.
     */
    public static enum Screen {
        DIAL_VIEW,
        IN_CALL_VIEW,
        INCOMING_CALL_VIEW,
        HISTORY_VIEW,
        CONTACT_VIEW,
        SETTINS_VIEW,
        DTMF_VIEW,
    }

    public static final String PREF_SCREEN = "ScreenPref";
    public static final String PREF_INCOMING_REC_URI = "IncomingRecPrefUri";

    public static final String PREF_LOGGER = "LoggerPref";

    /**
     * Row cap checked in addHistory: at exactly 50 rows the oldest is deleted before the new
     * insert, so the table stays at 50.
     */
    private static final int HISTORY_LIMIT = 50;

    /**
     * These hold 60,000, 3,600,000 and 86,400,000 ms, used by getDateInMMDDYY to pick minutes,
     * hours or a plain date.
     */
    private static final Long MINUTE_IN_MILLISECONDS = (long) (60 * 1000);
    private static final Long HOUR_IN_MILLISECONDS = 60 * HistoryManager.MINUTE_IN_MILLISECONDS;
    private static final Long DAY_IN_MILLISECONDS = 24 * HistoryManager.HOUR_IN_MILLISECONDS;

    /**
     * The substr offsets in ORDER depend on this exact pattern: day at characters 1–2, month at
     * 4–5, year at 7–10 and time from 12 on.
     */
    public static final SimpleDateFormat sTimeStampFormat = new SimpleDateFormat(
            "dd-MM-yyyy HH:mm:ss");

    /**
     * call_date is written as sTimeStampFormat text, day first, so the order rearranges it to
     * year, month, day and time: newest first, and the last row is the oldest call.
     */
    private final String ORDER = "substr(call_date, 7, 4) || substr(call_date, 4, 2) || substr(call_date, 1, 2)"
            + " || substr(call_date, 12) DESC";

    private Context mContext;

    private ContentResolver mContentResolver;

    /**
     * Record of the call in progress, set by makeCallHistory or takeCallHistory, changed by
     * attendIncomingCall and endCall, and set to null by endCall once written.
     */
    private HistoryInfo mHistoryInfoCurrentCall;
    private static HistoryManager sHistoryManager;

    public HistoryInfo getHistoryInfo() {
        return mHistoryInfoCurrentCall;
    }

    private HistoryManager() {

    }

    private HistoryManager(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument until releaseHistoryResources clears it.
     */
    public static HistoryManager getInstance(Context context) {

        if (sHistoryManager == null) {
            sHistoryManager = new HistoryManager(context);
        }
        return sHistoryManager;
    }

    /**
     * Unlike takeCallHistory, the contact lookup here runs on the calling thread, and the method
     * returns true only when a matching contact was found and its name broadcast.
     */
    public boolean makeCallHistory(String peerAddress) {
        mHistoryInfoCurrentCall = new HistoryInfo();
        mHistoryInfoCurrentCall.setCallType(HistoryHelper.CALLTYPE_OUTGOING);
        mHistoryInfoCurrentCall.setCallSipNumber(peerAddress);
        mHistoryInfoCurrentCall.setCallDate(getCurrentDate());
        Bundle bundle = getContactIdAndNameFromSipAdd(peerAddress);
        boolean flag = false;
        if (null != bundle) {
            String contactId = bundle.getString("contact_id");
            String displayName = bundle.getString("display_name");
            mHistoryInfoCurrentCall.setCallContactId(contactId);
            mHistoryInfoCurrentCall.setCallCachedName(displayName);

            // Only sent when a contact matched, so listeners for this action see a name only for
            // known peers.
            Intent intentUpdateDisplayName = new Intent("voipcall.action.UPDATEDISPLAYNAME");
            intentUpdateDisplayName.putExtra("display_name", displayName);
            mContext.sendBroadcast(intentUpdateDisplayName);
            flag = true;
        }
        return flag;
    }

    /**
     * The record is assigned before this method returns; only the contact lookup runs on a new
     * thread and fills in that record. An incoming call starts as type 3 (missed) until
     * attendIncomingCall sets 1.
     */
    public void takeCallHistory(final String peerAddress) {
        final HistoryInfo historyInfo = new HistoryInfo();
        mHistoryInfoCurrentCall = historyInfo;
        historyInfo.setCallType(HistoryHelper.CALLTYPE_MISSED);
        historyInfo.setCallSipNumber(peerAddress);
        historyInfo.setCallDate(getCurrentDate());
        new Thread() {
            @Override
            public void run() {
                Bundle bundle = getContactIdAndNameFromSipAdd(peerAddress);
                if (null != bundle) {
                    String contactId = bundle.getString("contact_id");
                    String displayName = bundle.getString("display_name");
                    historyInfo.setCallContactId(contactId);
                    historyInfo.setCallCachedName(displayName);
                    Intent intentUpdateDisplayName = new Intent("voipcall.action.UPDATEDISPLAYNAME");
                    intentUpdateDisplayName.putExtra("display_name", displayName);
                    mContext.sendBroadcast(intentUpdateDisplayName);
                }
            }
        }.start();
    }

    /**
     * Stores the date as text in sTimeStampFormat, which the ORDER expression reorders for
     * sorting.
     */
    private String getCurrentDate() {
        return sTimeStampFormat.format(new Date());
    }

    /**
     * Has no effect when no call record exists, for example after endCall has already cleared it.
     */
    public void attendIncomingCall() {
        if (null != mHistoryInfoCurrentCall) {
            mHistoryInfoCurrentCall.setCallType(HistoryHelper.CALLTYPE_INCOMING);
        }
    }

    public void endCall(long durationInSeconds) {
        if (null != mHistoryInfoCurrentCall) {
            // Reads the state saved under StateManager.callId; an answered call is expected to
            // have left INCOMING_CALL by now.
            int callState = StateManager.getInstance()
                    .getStates(StateManager.callId);

            /* A call that ends while still incoming is logged as missed. */
            if (callState == SipSession.State.INCOMING_CALL) {
                mHistoryInfoCurrentCall.setCallType(HistoryHelper.CALLTYPE_MISSED);
            }
            mHistoryInfoCurrentCall.setCallDuration(durationInSeconds);

            addHistory(mHistoryInfoCurrentCall);

            // Clearing the record makes a second endCall for the same call a no-op, so the call is
            // written only once.
            mHistoryInfoCurrentCall = null;
        }

    }

    @Override
    public void addHistory(HistoryInfo historyInfo) {

        // Calls with no number, a blank number or the number "anonymous" (any case) are dropped
        // without writing a row.
        if (null == historyInfo.getCallSipNumber()
                || "".equals(historyInfo.getCallSipNumber()
                        .trim())
                || "anonymous"
                        .equalsIgnoreCase(historyInfo.getCallSipNumber())) {
            return;
        }

        // Keeps only the user part, so a number such as 1001@domain is stored as 1001; the update
        // below matches on this shortened form.
        if (historyInfo.getCallSipNumber().contains("@")) {
            historyInfo.setCallSipNumber(historyInfo.getCallSipNumber()
                    .substring(
                            0,
                            historyInfo.getCallSipNumber()
                                    .indexOf("@")));
        }

        // Sorted by ORDER so the last row is the oldest call, which is the row removed when the
        // cap is reached.
        Cursor cursor = mContentResolver.query(HistoryContentProvider.CONTENT_URI, null, null,
                null,
                ORDER);
        if (null != cursor) {
            int historyCount = cursor.getCount();
            // The delete runs only when the count equals the cap, for example 50 rows become 49
            // and the insert brings them back to 50.
            if (HISTORY_LIMIT == historyCount) {
                if (cursor.moveToLast()) {
                    String callID = cursor
                            .getString(cursor
                                    .getColumnIndex("_id"));
                    deleteHistory(callID);
                }

            }
            cursor.close();
        }

        // Column names here must match those read back in getHistory; a null contact id or name is
        // stored as SQL NULL.
        ContentValues cv = new ContentValues();
        cv.put("call_contact_id", historyInfo.getCallContactId());
        cv.put("call_sip_number", historyInfo.getCallSipNumber());
        cv.put("call_cached_name", historyInfo.getCallCachedName());
        cv.put("call_type", historyInfo.getCallType());
        cv.put("call_date", historyInfo.getCallDate());
        cv.put("call_duration", historyInfo.getCallDuration());

        mContentResolver.insert(HistoryContentProvider.CONTENT_URI, cv);

        // A name longer than one character is copied to every row with the same number, so older
        // rows of that peer show the current contact name.
        if (null != historyInfo.getCallCachedName()
                && historyInfo.getCallCachedName().length() > 1) {
            ContentValues upCV = new ContentValues();
            upCV.put("call_cached_name",
                    historyInfo.getCallCachedName());
            String[] selectionArgs = {
                historyInfo.getCallSipNumber(),
            };
            int number = mContentResolver.update(HistoryContentProvider.CONTENT_URI, upCV,
                    "call_sip_number" + "=?", selectionArgs);
            Log.d(TAG, "Update = " + number + " : " + selectionArgs[0]);
        }
    }

    /**
     * Returns "minutes ago" or "hours ago" text for times in the last day, and the locale's
     * default date text for future times or anything a day or more old.
     */
    @Override
    public String getDateInMMDDYY(long date) {
        String dateString;

        Long currentTime = System.currentTimeMillis();

        Long timeDifference = currentTime - date;
        // Both bounds are strict, so a zero or negative difference (a time not in the past) falls
        // through to the plain date branch.
        if (timeDifference < HistoryManager.DAY_IN_MILLISECONDS
                && timeDifference > 0) {
            if (timeDifference >= HistoryManager.HOUR_IN_MILLISECONDS) {
                // Integer division rounds down: 3 h 40 min is 13,200,000 ms, and 13,200,000 /
                // 3,600,000 gives 3.
                Long value = timeDifference / HistoryManager.HOUR_IN_MILLISECONDS;
                if (value.intValue() == 1) {
                    dateString = mContext.getResources().getQuantityString(
                            R.plurals.abbrev_num_hours_ago, 1);
                } else {
                    // The count picks the plural form and goes in as the format argument, e.g. 5
                    // for five hours.
                    dateString = mContext.getResources().getQuantityString(
                            R.plurals.abbrev_num_hours_ago,
                            value.intValue(),
                            timeDifference
                                    / HistoryManager.HOUR_IN_MILLISECONDS);
                }
            } else {
                // Under one hour, 59 min 59 s gives 59; under one minute gives 0, which takes the
                // else branch with quantity 0.
                Long value = timeDifference / HistoryManager.MINUTE_IN_MILLISECONDS;
                if (value.intValue() == 1) {
                    dateString = mContext.getResources().getQuantityString(
                            R.plurals.abbrev_num_minutes_ago, 1);
                } else {
                    dateString = mContext.getResources().getQuantityString(
                            R.plurals.abbrev_num_minutes_ago,
                            value.intValue(),
                            timeDifference
                                    / HistoryManager.MINUTE_IN_MILLISECONDS);
                }
            }
        } else {
            // Formats with the default locale's default date style, not a fixed month-day-year
            // pattern.
            DateFormat dateFormat = DateFormat.getDateInstance();
            dateString = dateFormat.format(new Date(date));
        }
        return dateString;

    }

    /**
     * Returns a Bundle with contact_id and display_name from the first match sorted by display
     * name, or null when the permission is missing or neither address form matches.
     */
    private Bundle getContactIdAndNameFromSipAdd(String sipAddress) {

        Bundle bundle = null;
        Uri base = ContactsContract.Data.CONTENT_URI;
        String where = "data1" + " = ?";

        String[] params = new String[] {
            sipAddress
        };
        // Without the permission no query runs, so calls are recorded without a contact id or
        // name.
        if (PermissionsUtil.isCallHistoryPermissionGranted(mContext)) {
            Cursor cur = mContentResolver.query(
                    base,
                    null,
                    where,
                    params,
                    "display_name"
                            + " COLLATE LOCALIZED ASC");
            // A cursor with rows is closed after setBundle reads its first row; an empty or null
            // result leads to the second query.
            if (null != cur && cur.getCount() != 0) {
                bundle = setBundle(cur);
                cur.close();
            } else {
                if (null != cur) {
                    cur.close();
                }
                // Retry with the domain appended or stripped
                where = "data1" + " = ?";
                // The second query uses the other form of the address from getNewAddress.
                String _sipAddress = getNewAddress(sipAddress);
                params = new String[] {
                    _sipAddress
                };
                cur = mContentResolver.query(base, null, where, params,
                        "display_name"
                                + " COLLATE LOCALIZED ASC");
                if (null != cur && cur.getCount() != 0) {
                    bundle = setBundle(cur);
                    cur.close();
                } else if (null != cur) {
                    cur.close();
                }
            }
        } else {
            Log.d(TAG,
                    "getContactIdAndNameFromSipAdd()" + " Do not have permission to access contacts.");
        }
        return bundle;
    }

    /**
     * Reads only the first row; returns null if the cursor cannot move to it, and leaves closing
     * the cursor to the caller.
     */
    private Bundle setBundle(Cursor cur) {

        Bundle bundle = null;
        if (cur.moveToFirst()) {
            bundle = new Bundle();
            String contactId = cur
                    .getString(cur
                            .getColumnIndex("contact_id"));
            String displayName = cur
                    .getString(cur
                            .getColumnIndex("display_name"));
            bundle.putString("contact_id", contactId);
            bundle.putString("display_name", displayName);
        }
        return bundle;
    }

    /**
     * For example, 1001 with a registered domain d becomes 1001@d, while 1001@d becomes 1001; with
     * a null or empty domain a bare number is returned unchanged.
     */
    private String getNewAddress(String sipAddress) {
        String newAddress;
        if (!sipAddress.contains("@")) {
            RegistrationInfo regisInfo = RegistrationManager.getInstance(mContext).getRegistrationInfo();
            if (regisInfo.getAccDomain() != null
                    && !regisInfo.getAccDomain().equals("")) {
                newAddress = sipAddress.trim()
                        + "@" + regisInfo.getAccDomain().trim();
            } else {
                newAddress = sipAddress;
            }

        } else {
            newAddress = sipAddress
                    .substring(0, sipAddress.indexOf("@"));
        }
        return newAddress;
    }

    /**
     * Only drops the shared instance; the next getInstance builds a new one with the context it is
     * given.
     */
    @Override
    public void releaseHistoryResources() {
        sHistoryManager = null;
    }

    @Override
    public void deleteHistory(String callId) {

        mContentResolver.delete(
                HistoryContentProvider.CONTENT_URI,
                "_id" + " = ?", new String[] {
                    callId
                });

    }

    /**
     * Null selection arguments delete every row of the history table.
     */
    @Override
    public void deleteAllHistory() {
        mContentResolver.delete(HistoryContentProvider.CONTENT_URI, null, null);

    }

    /**
     * True when the history table has at least one row, whatever its call type.
     */
    @Override
    public boolean isSipHistory() {
        boolean flag = true;
        Cursor c = mContentResolver.query(HistoryContentProvider.CONTENT_URI, null, null, null, null);
        int history = c.getCount();
        c.close();
        if (history == 0) {
            flag = false;
        }
        return flag;
    }

    /**
     * The value 2 is matched against the call_type column.
     */
    @Override
    public void deleteAllOutgoingCalls() {
        mContentResolver.delete(
                HistoryContentProvider.CONTENT_URI,
                "call_type" + " = ?", new String[] {
                    "2"
                });

    }

    @Override
    public void deleteAllIncomingCalls() {
        mContentResolver.delete(
                HistoryContentProvider.CONTENT_URI,
                "call_type" + " = ?", new String[] {
                    "1"
                });

    }

    @Override
    public void deleteAllMissedCalls() {
        mContentResolver.delete(
                HistoryContentProvider.CONTENT_URI,
                "call_type" + " = ?", new String[] {
                    "3"
                });

    }

    /**
     * The id must parse as a long, otherwise Long.parseLong throws NumberFormatException; a null
     * id gives null.
     */
    @Override
    public Uri getPhotoByContactId(String contactId) {
        Uri photoUri = null;
        if (null != contactId) {
            Uri person = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(contactId));
            photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
        return photoUri;
    }

    /**
     * Returns the ordinal of a Screen constant, or DIAL_VIEW's ordinal when nothing has been
     * saved.
     */
    @Override
    public int getLastActiveScreen() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return pref.getInt(PREF_SCREEN, Screen.DIAL_VIEW.ordinal());
    }

    /**
     * commit writes to disk synchronously on the calling thread before returning.
     */
    public void setLastActiveScreen(int screen) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(PREF_SCREEN, screen);
        edit.commit();
    }

    public void clearLastActiveScreen() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(PREF_SCREEN, Screen.DIAL_VIEW.ordinal());
        edit.commit();
    }

    /**
     * Although the key name ends in Uri, the stored value is a boolean, false by default.
     */
    public boolean isIncomingReception() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return pref.getBoolean(PREF_INCOMING_REC_URI, false);
    }

    public void setIncomingReception(boolean status) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_INCOMING_REC_URI, status);
        edit.commit();
    }

    public boolean isLoggerEnable() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return pref.getBoolean(PREF_LOGGER, false);
    }

    public void setLoggerEnable(boolean status) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_LOGGER, status);
        edit.commit();
    }

    /**
     * The dialog is shown before it is returned, so the caller gets an already visible dialog.
     */
    public DeleteHistoryDialog showDeleteDialog(Context _context, ImageView deleteView) {
        DeleteHistoryDialog dialog = new DeleteHistoryDialog(_context, deleteView);
        dialog.show();
        return dialog;
    }

    /**
     * Receives the list from getHistory on the main thread; setListener must be called before that
     * result is posted.
     */
    private OnCompletionListener completionListener;

    public interface OnCompletionListener {
        public void sendOperationComplete(List<HistoryInfo> historyInfoList);
    }

    public void setListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Returns at once; the query runs on a new thread and the result arrives later through
     * completionListener.
     */
    public void getHistory() {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                List<HistoryInfo> historyList = new ArrayList<HistoryInfo>();
                Cursor hisCursor = mContext.getContentResolver().query(HistoryContentProvider.CONTENT_URI,
                        null, null, null, ORDER);
                // Rows come in ORDER, newest first; with no rows an empty list is still posted.
                if (hisCursor.getCount() > 0) {
                    while (hisCursor.moveToNext()) {
                        // Construct the historyInfo object
                        HistoryInfo historyItem = new HistoryInfo();
                        historyItem.setCallCachedName(hisCursor
                                .getString(hisCursor
                                        .getColumnIndex("call_cached_name")));
                        historyItem.setCallContactId(hisCursor
                                .getString(hisCursor
                                        .getColumnIndex("_id")));
                        historyItem.setCallSipNumber(hisCursor
                                .getString(hisCursor
                                        .getColumnIndex("call_sip_number")));
                        historyItem.setCallType(hisCursor
                                .getInt(hisCursor
                                        .getColumnIndex("call_type")));
                        historyItem.setCallDate(hisCursor
                                .getString(hisCursor
                                        .getColumnIndex("call_date")));
                        historyList.add(historyItem);
                    }
                }
                hisCursor.close();
                // Posting through the main-looper handler makes the listener run on the UI thread.
                mHandler.post(postOperationResult(historyList));
            }
        }.start();
    }

    /**
     * Wraps the list in a Runnable that passes it to the listener held when the Runnable runs, not
     * when it was created.
     */
    protected Runnable postOperationResult(
            final List<HistoryInfo> historyList) {
        return new Runnable() {
            public void run() {
                completionListener.sendOperationComplete(historyList);
            }
        };
    }
}
