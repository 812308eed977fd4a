/*
 * Carries one call history entry between the history code and its callers as plain fields with
 * getters and setters. Nothing is checked or converted here, and every field starts at null or 0
 * until it is set.
 */
package com.raldavia.voipcall.model.history;

/**
 * One call history entry, as stored in HistoryHelper's table.
 */
public class HistoryInfo {

    /**
     * Left unset when an entry is built without a contact, as ContactsHistoryTest's history helper
     * does.
     */
    private String mCallContactId;
    private String mCallSipNumber;
    /**
     * May be null or empty; HistoryView then shows the number instead, as the history tests
     * expect.
     */
    private String mCallCachedName;
    /**
     * The tests store 1, 2 and 3 and expect the incoming, outgoing and missed icons for them in
     * that order.
     */
    private int mCallType;
    /**
     * Stored as text in day-month-year hour:minute:second order in the tests, so ordering by it
     * depends on how the reader parses it.
     */
    private String mCallDate;
    private long mCallDuration;

    public String getCallContactId() {
        return mCallContactId;
    }

    public void setCallContactId(String callContactId) {
        mCallContactId = callContactId;
    }

    public String getCallSipNumber() {
        return mCallSipNumber;
    }

    public void setCallSipNumber(String callSipNumber) {
        mCallSipNumber = callSipNumber;
    }

    public String getCallCachedName() {
        return mCallCachedName;
    }

    public void setCallCachedName(String callCachedName) {
        mCallCachedName = callCachedName;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        mCallType = callType;
    }

    public String getCallDate() {
        return mCallDate;
    }

    public void setCallDate(String callDate) {
        mCallDate = callDate;
    }

    public long getCallDuration() {
        return mCallDuration;
    }

    public void setCallDuration(long callDuration) {
        mCallDuration = callDuration;
    }
}
