package com.raldavia.voipcall.controller.contact;

import android.net.Uri;

import com.raldavia.voipcall.model.contact.ContactInfo;

/**
 * Contact interface for implementation which will be used by core and UI.
 */
public interface SipClientContact {

	/**
	 * Get Photo Uri of Contact Id
	 */
    Uri getPhotoByContactId(String contactId);

    /**
     * Get Info of Contact Id
     */
    ContactInfo getContactInfoByContactId(String contactId);
}
