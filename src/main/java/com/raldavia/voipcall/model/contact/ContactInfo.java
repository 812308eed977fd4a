/*
 * Holds one contact as separate fields filled through setters, with getters only for the display
 * name and photo URI. The number map is stored by reference, so it does not pass through a copy.
 */
package com.raldavia.voipcall.model.contact;

import android.net.Uri;

import java.util.Map;

/**
 * One contact: its id, names, photo, SIP number and its numbers keyed by ContactsManager.TYPE
 * ordinal.
 */
public class ContactInfo {

    /**
     * Kept as a String, the id is stored as given with no parsing or check.
     */
    private String mContactId;
    private String mDisplayName;
    private String mFirstName;
    private String mLastName;
    private String mSipNumber;
    private Uri mPhotoUri;
    private Map<Integer, String> mNumber;

    public void setContactId(String contactId) {
        mContactId = contactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setSipNumber(String sipNumber) {
        mSipNumber = sipNumber;
    }

    /**
     * Returns null until setPhotoUri has been called.
     */
    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        mPhotoUri = photoUri;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show through
     * this contact.
     */
    public void setNumber(Map<Integer, String> number) {
        mNumber = number;
    }
}
