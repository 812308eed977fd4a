package com.raldavia.voipcall.controller.contact;

import android.content.Context;
import android.net.Uri;

import com.raldavia.voipcall.model.contact.ContactInfo;
import com.raldavia.voipcall.model.contact.ContactsManager;

/**
 * Forwards every contact lookup to the ContactsManager instance for the stored context. This class
 * keeps no contact data of its own.
 */
public class UserControlUiContact implements SipClientContact {

    /* Reference of context is being used for binding with activity life cycle */
    private Context mContext;

    /**
     * Constructs the object of UserControlUiContact
     * @param context Context
     */
    public UserControlUiContact(Context context) {
    	mContext = context;
    }

    @Override
    public Uri getPhotoByContactId(String contactId) {
        return ContactsManager.getInstance(mContext).getPhotoByContactId(contactId);
    }

    @Override
    public ContactInfo getContactInfoByContactId(String contactId) {
        return ContactsManager.getInstance(mContext).getContactInfoByContactId(contactId);
    }
}
