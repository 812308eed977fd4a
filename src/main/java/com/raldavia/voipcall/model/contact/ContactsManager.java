/*
 * Reads contacts from the Android contacts provider for the SIP client. Lookups by contact id
 * return a photo URI, a name with its first phone or SIP number, or an alternative display name.
 * getContacts pages through all visible named contacts on a worker thread: it runs one Contacts
 * query per page, then three Data queries per contact for the structured name, the phone numbers
 * and the SIP address. The total that setNumber caches in length bounds the paging, and the
 * finished list reaches the registered OnCompletionListener on the main thread.
 */
package com.raldavia.voipcall.model.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.raldavia.voipcall.controller.contact.SipClientContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsManager implements SipClientContact {

	private static final String TAG = ContactsManager.class.getName();

	/**
	 * Held for the life of the singleton; every provider query goes through its content resolver.
	 */
	private Context mContext;

	/**
	 * Number of contacts matching ContactsQuery.SELECTION, filled by setNumber; it stays 0 until
	 * the first call, so getContacts with a nonzero first offset reports no data.
	 */
	private int length;

	private static ContactsManager sContactsManager;

	private ContactsManager() {
		// do nothing
	}

	/**
	 * Appended after the sort column so the sort order string also carries the page size and start
	 * row, for example "display_name limit 10 offset 20".
	 */
	private static String LIMIT = " limit ";
	private static String OFFSET = " offset ";

	/**
	 * Must be set before getContacts, which calls it both for the immediate end-of-data signal and
	 * for the posted result.
	 */
	private OnCompletionListener completionListener;

	public interface OnCompletionListener {
		void sendOperationComplete(List<ContactInfo> list);
	}

	public void setListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	/**
	 * Ordinals serve as keys of the number map built in getContacts: WORK 0, HOME 1, MOBILE 2,
	 * OTHER 3, with OTHER holding the SIP address.
	 */
	public static enum TYPE {
		WORK, HOME, MOBILE, OTHER;
	}

	public interface ContactsQuery {

		// An identifier for the loader
		final static int QUERY_ID = 1;

		// A content URI for the Contacts table
		final static Uri CONTENT_URI = Contacts.CONTENT_URI;
		// Selects contacts that have a display name and belong to a visible
		// group.
		final static String SELECTION = Contacts.DISPLAY_NAME + "<>'' AND "
				+ Contacts.IN_VISIBLE_GROUP + "=1";

		/**
		 * Sorts by display name; getContacts appends LIMIT and OFFSET to this string.
		 */
		final static String SORT_ORDER = Contacts.DISPLAY_NAME;
		final static Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

		// Contact projection; the last column is used as the sort key.
		final static String[] PROJECTION = { Contacts._ID, Contacts.LOOKUP_KEY,
				Contacts.DISPLAY_NAME, Contacts._ID, Contacts.DISPLAY_NAME };

		// The column index for the _ID column.
		final static int ID = 0;

		// The column index for the LOOKUP_KEY column.
		final static int LOOKUP_KEY = 1;

		// The column index for the DISPLAY_NAME column.
		final static int DISPLAY_NAME = 2;

		/**
		 * Index 3 refers to the second Contacts._ID entry in PROJECTION.
		 */
		final static int PHOTO_THUMBNAIL_DATA = 3;

		// The column index for the sort key column.
		final static int SORT_KEY = 4;

	}

	private ContactsManager(Context context) {
		mContext = context;
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static ContactsManager getInstance(Context context) {
		if (sContactsManager == null) {
			sContactsManager = new ContactsManager(context);
		}
		return sContactsManager;
	}

	/**
	 * Builds the contact's photo URI without querying, e.g. id "42" gives the Contacts URI with
	 * /42/photo appended; a non-numeric id throws NumberFormatException from Long.parseLong.
	 */
	@Override
	public Uri getPhotoByContactId(String contactId) {

		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				Long.parseLong(contactId));
		Uri contPhotoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		return contPhotoUri;
	}

	@Override
	public ContactInfo getContactInfoByContactId(String contactId) {

		ContactInfo contactInfo = null;

		Uri contentUri = Data.CONTENT_URI;
		// Placeholders bind in order to the contact id, then the phone and SIP MIME types, so both
		// kinds of row can match.
		String selection = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " IN (?, ?)";

		String[] selectionArgs = { contactId, Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE };
		String sortOrder = Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		// Takes only the first phone or SIP address row, sorted by display name, and reads its
		// number from DATA1. Returns null if there are no such rows.
		Cursor curContactInfo = mContext.getContentResolver().query(
				contentUri, null, selection, selectionArgs, sortOrder);

		if (curContactInfo != null) {
			if (curContactInfo.moveToFirst()) {
				contactInfo = new ContactInfo();
				String display_name = curContactInfo.getString(curContactInfo
						.getColumnIndex(Data.DISPLAY_NAME));
				// DATA1 is the column behind both Phone.NUMBER and SipAddress.SIP_ADDRESS, so
				// either kind of row yields its number here.
				String sipNumber = curContactInfo.getString(curContactInfo
						.getColumnIndex(Data.DATA1));

				contactInfo.setDisplayName(display_name);
				contactInfo.setSipNumber(sipNumber);
			}
			curContactInfo.close();
		}
		return contactInfo;
	}

	/**
	 * Returns the alternative-order display name of the contact with this _ID, or null when no row
	 * matches or the provider returns no cursor.
	 */
	public String getDisplayNameByContactId(String contactId) {

		String displayName = null;
		Uri uri = Contacts.CONTENT_URI;
		String selection = Contacts._ID + " = ?";

		String sortOrder = Contacts.DISPLAY_NAME_ALTERNATIVE
				+ " COLLATE LOCALIZED ASC";

		String[] selectionArgs = { contactId };

		String col = Contacts.DISPLAY_NAME_ALTERNATIVE;

		Cursor cursorDisplayName = mContext.getContentResolver().query(uri,
				null, selection, selectionArgs, sortOrder);

		if (cursorDisplayName != null) {
			if (cursorDisplayName.moveToFirst()) {
				displayName = cursorDisplayName
						.getString(cursorDisplayName.getColumnIndex(col));
			}

			cursorDisplayName.close();
		}

		return displayName;
	}

	/**
	 * Offset 0 recounts the total first. An offset at or past the count sends null to the listener
	 * right away on the calling thread. Otherwise a new thread builds the page and posts it to the
	 * main looper.
	 */
	public void getContacts(final int offset, final int limit) {
		if (offset == 0) {
			setNumber();
		}
		if (offset >= length)
			completionListener.sendOperationComplete(null);
		else {
			final Handler mHandler = new Handler(Looper.getMainLooper());
			new Thread() {
				private int modifiedLimit;

				@Override
				public void run() {

					// Clamps the page to the rows left, e.g. length 25, offset 20, limit 10 gives
					// modifiedLimit 5.
					if ((offset + limit) > length) {
						modifiedLimit = length - offset;
					} else {
						modifiedLimit = limit;
					}
					List<ContactInfo> contactList = new ArrayList<ContactInfo>();

					Cursor curContactInfo = mContext.getContentResolver().query(
							ContactsQuery.CONTENT_URI,
							ContactsQuery.PROJECTION,
							ContactsQuery.SELECTION,
							null,
							ContactsQuery.SORT_ORDER + LIMIT + modifiedLimit
									+ OFFSET + offset);

					if (curContactInfo.getCount() > 0) {
						while (curContactInfo.moveToNext()) {
							
							ContactInfo contact = new ContactInfo();
							String id = curContactInfo
									.getString(curContactInfo
											.getColumnIndex(ContactsContract.Contacts._ID));
							contact.setContactId(id);
							String firstNameSelection = ContactsContract.Data.MIMETYPE
									+ " = ? AND "
									+ ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
									+ " = " + id;
							Cursor nameCur = mContext.getContentResolver().query(
									ContactsContract.Data.CONTENT_URI, null,
									firstNameSelection,
									new String[] { StructuredName.CONTENT_ITEM_TYPE },
									null);

							// These start as a single space so that a contact without a structured
							// name row still gets non-null names; if several rows exist, the last
							// one read wins.
							String firstName = " ", lastName = " ", displayName = " ";
							while (nameCur.moveToNext()) {
								firstName = nameCur
										.getString(nameCur
												.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								lastName = nameCur
										.getString(nameCur
												.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
								displayName = nameCur
										.getString(nameCur
												.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

							}
							// A row that exists but has null columns gets the same single-space
							// placeholder.
							if (firstName == null) {
								firstName = " ";
							}
							if (lastName == null) {
								lastName = " ";
							}
							if (displayName == null) {
								displayName = " ";
							}
							nameCur.close();
							contact.setFirstName(firstName);
							contact.setLastName(lastName);
							contact.setDisplayName(displayName);

							Map<Integer, String> number = new HashMap<Integer, String>();
							// getting phone numbers
							Cursor pCur = mContext.getContentResolver().query(
									Phone.CONTENT_URI,
									null,
									Phone.CONTACT_ID + " = ?",
									new String[] { id }, null);
							while (pCur.moveToNext()) {
								String phoneNumber = pCur
										.getString(pCur
												.getColumnIndex(Phone.NUMBER));

								int phoneType = pCur.getInt(pCur
										.getColumnIndex(Phone.TYPE));
								// Only mobile, work and home numbers are kept, one per type. A
								// later number of the same type replaces the earlier one, and
								// other phone types are dropped.
								if (phoneType == Phone.TYPE_MOBILE) {
									number.put(TYPE.MOBILE.ordinal(),
											phoneNumber);
								} else if (phoneType == Phone.TYPE_WORK) {
									number.put(TYPE.WORK.ordinal(), phoneNumber);
								} else if (phoneType == Phone.TYPE_HOME) {
									number.put(TYPE.HOME.ordinal(), phoneNumber);
								}

							}
							pCur.close();
							// getting sip number
							String selection = Data.MIMETYPE + "='"
									+ SipAddress.CONTENT_ITEM_TYPE + "'";
							selection = selection + " AND " + Data.CONTACT_ID
									+ "='" + id + "'";

							Cursor sipCur = mContext
									.getContentResolver()
									.query(ContactsContract.Data.CONTENT_URI,
											null, selection, null, null);

							while (sipCur.moveToNext()) {
								String sipPhoneNumber = sipCur.getString(sipCur
										.getColumnIndex(SipAddress.SIP_ADDRESS));
								number.put(TYPE.OTHER.ordinal(),
										sipPhoneNumber);
								
							}
							sipCur.close();

							contact.setNumber(number);
							contactList.add(contact);
						}
					}
					curContactInfo.close();
					// The list goes to the main thread through the Handler created before the
					// thread started, so listener code may touch the UI.
					mHandler.post(postOperationResult(contactList));
				}
			}.start();
		}

	}

	/**
	 * Wraps the listener call so it runs wherever the Runnable is posted; the list, possibly
	 * empty, is passed through unchanged.
	 */
	protected Runnable postOperationResult(final List<ContactInfo> contactList) {
		return new Runnable() {

			@Override
			public void run() {
				completionListener.sendOperationComplete(contactList);
			}
		};
	}

	/**
	 * Counts the contacts matching ContactsQuery.SELECTION and caches the total in length for the
	 * paging in getContacts.
	 */
	public void setNumber() {

		Cursor curContactInfo = mContext.getContentResolver().query(
				ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION,
				ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
		length = curContactInfo.getCount();
		curContactInfo.close();
	}
}
