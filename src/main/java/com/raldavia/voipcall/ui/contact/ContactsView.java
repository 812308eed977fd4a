/*
 * Shows the device's contacts in an alphabetical list with a search box, and places a call when a
 * contact is picked. onCreate builds the views, attaches a text watcher, creates an adapter with
 * no cursor and starts loader 0. onCreateLoader shows a progress dialog and queries every contact
 * that has an alternative display name. onLoadFinished gives the cursor to the adapter, records it
 * as the loader's cursor and installs the filter query provider that search uses. Tapping a row
 * groups the contact's numbers by type: several groups open a NumberDialog, one group dials the
 * number shown in the row, and none shows a toast.
 */
package com.raldavia.voipcall.ui.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.contact.ContactsManager;
import com.raldavia.voipcall.model.contact.ContactsManager.TYPE;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.history.HistoryManager.Screen;
import com.raldavia.voipcall.model.utility.BaseActivity;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.call.CallView;
import com.raldavia.voipcall.ui.custom.dialog.NumberDialog;

import java.util.ArrayList;

public class ContactsView extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnItemClickListener {

	private static final String TAG = ContactsView.class.getName();
	/**
	 * Last dialog opened by onItemClick; onStop and the right footer icon dismiss it if it is
	 * still showing.
	 */
	private NumberDialog mNumberDialog;
	/**
	 * Status icons that the registration and signal-strength callbacks below show, hide or swap.
	 */
	private ImageView mImgViewRegistered, mImgViewWifi;
	private ImageView mImgViewFtRight1;
	private UserControlUiCall mUserControlUiCall;

	/* Using Front End */
	private ListView mListViewAllContacts = null;
	/**
	 * Created with no cursor; onLoadFinished supplies the loader's cursor, and later filter
	 * queries replace it.
	 */
	private CursorAdapterAllContacts mCursorAdapterAllContacts = null;
	/**
	 * Progress dialog shown while the loader runs; null means none is showing, which lets
	 * onCreateLoader avoid creating a second one.
	 */
	private AlertDialog mAlertDialog;
	private EditText mSearchEditText = null;
	private ImageView mImgCancel;

	/* Using BackEnd */
	private ContactsManager mContactsManager;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_view);
		mContactsManager = ContactsManager.getInstance(this);
		mUserControlUiCall = new UserControlUiCall(this);

		// initialize all the UI
		initUI();

		// start search
		startSearchFunctionality();

		// The text watcher registered just before reads this field only when text changes, so
		// creating the adapter after registering it still works.
		mCursorAdapterAllContacts = new CursorAdapterAllContacts(
				getApplicationContext(), null, false);
		mListViewAllContacts.setAdapter(mCursorAdapterAllContacts);
		// Id 0 is the only loader used; initLoader calls onCreateLoader only when no loader with
		// that id exists, and otherwise reuses the loader and redelivers its last cursor.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void initUI() {
		View emptyView = findViewById(R.id.noContacts);
		mListViewAllContacts = (ListView) findViewById(R.id.list_all_contacts);
		// Keeps row children from taking focus, so a tap on a row reaches onItemClick.
		mListViewAllContacts.setItemsCanFocus(false);
		
		// Sets the View whose contents will be displayed when the list is empty
		mListViewAllContacts.setEmptyView(emptyView);
		
		// Enable text filtering
		mListViewAllContacts.setTextFilterEnabled(true);
		
		// Enables a "fast scroll" feature on this view.
		mListViewAllContacts.setFastScrollEnabled(true);
		
		// Register a callback to be invoked when an item in the list is selected.
		mListViewAllContacts.setOnItemClickListener(this);
		
		mSearchEditText = (EditText) findViewById(R.id.search_field);
				
		mImgCancel = (ImageView) findViewById(R.id.cancel_btn);
		// All clickable views here share this activity's onClick, which dispatches on the view id.
		mImgCancel.setOnClickListener(this);
		
		// Footer
		ImageView imageLeftPage = (ImageView) findViewById(R.id.left_page_icon);
		imageLeftPage.setImageDrawable(getResources().getDrawable(
				R.drawable.contact_icon));

		TextView textLeftPage = (TextView) findViewById(R.id.left_page_text);
		textLeftPage.setText(getString(R.string.contacts));

		mImgViewRegistered = (ImageView) findViewById(R.id.right_page_icon1);
		mImgViewRegistered.setImageDrawable(getResources().getDrawable(
				R.drawable.registered_icon));

		mImgViewWifi = (ImageView) findViewById(R.id.right_page_icon2);
		
		mImgViewFtRight1 = (ImageView) findViewById(R.id.right_ft_icon);
		mImgViewFtRight1.setImageDrawable(getResources().getDrawable(
				R.drawable.back));
		mImgViewFtRight1.setOnClickListener(this);
		
		View footerLayout = findViewById(R.id.footer_layout);
		// The left footer text and the left footer icon both lead to backToHome.
		footerLayout.findViewById(R.id.left_ft_text).setOnClickListener(this);
		ImageView imgLeftFt = (ImageView) findViewById(R.id.left_ft_icon);
		imgLeftFt.setOnClickListener(this);
	}
	
	private NumberDialog showDialog(Context context,
			SparseArray<ArrayList<String>> numberList, String contactId) {

		// Name and photo are looked up again by id, separately from the row that was tapped.
		String name = mContactsManager.getDisplayNameByContactId(contactId);
		Uri photo = mContactsManager.getPhotoByContactId(contactId);

		NumberDialog numberDialog = new NumberDialog(context, name, numberList,
				photo);

		numberDialog.show();
		// Returned so the caller can keep it in mNumberDialog and dismiss it later.
		return numberDialog;
	}
	
	private void makeCallOn(String numberToBeCalled) {
		// Dials first, then records the same number as the peer address carried from the contact.
		mUserControlUiCall.dialCall(numberToBeCalled);
		// Presently invoked from call history or contact
		mUserControlUiCall.setPeerAddressCarriedFromContact(numberToBeCalled);
	}
	
	/**
	 * Sets a FilterQueryProvider on the adapter that re-queries the contacts
	 * whose alternative display name contains the typed text.
	 */
	private void initSearchFunctionality() {
		
		/* Enables the user to filter this ListView. */
		mListViewAllContacts.setTextFilterEnabled(true);
		
		// Runs on each onLoadFinished, so every load installs a fresh provider and search has no
		// provider until the first load completes.
		mCursorAdapterAllContacts.
			setFilterQueryProvider(new FilterQueryProvider() {

				/* This method runs a background search query on the contact
				 * name
				 */
				@Override
				public Cursor runQuery(CharSequence constraint) {
					// Same sort as the loader, so filtered rows keep the order that the adapter's
					// section headers compare against.
					String sortBy = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE
							+ " COLLATE LOCALIZED ASC";

					// select contacts with a non-null name matching the search text
					String selection = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE
							+ " NOTNULL AND "
							+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_ALTERNATIVE
							+ " like ?";
					// The text is matched anywhere in the name: typing "an" binds "%an%", which
					// matches "Andersen, Jo" and "Dan".
					String[] selectionArgs = new String[] { "%" + constraint + "%" };

					// The cursor returned here becomes the adapter's through changeCursor; it is
					// not the loader's cursor, so the adapter closes it once it is replaced.
					Cursor cursor = getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null,
							selection, selectionArgs, sortBy);
					return cursor;
				}
			});
	}
	
	/*
	 * Initializes a TextWatcher for search functionality to filter the names
	 */
	private void startSearchFunctionality() {
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				// Every keystroke starts a filter pass whose query runs off the main thread
				// through the provider set in initSearchFunctionality.
				mCursorAdapterAllContacts.getFilter().filter(s);
				
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Do Nothing
			}

			public void afterTextChanged(Editable s) {
				// Do Nothing
			}
		});
	}
	
	@Override
	protected void onStop() {

		// Clearing the field as well lets the next onCreateLoader show a new progress dialog.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		if(mNumberDialog!=null && mNumberDialog.isShowing()){
			mNumberDialog.dismiss();
		}
		
		super.onStop();
	}
	
	@SuppressLint("NewApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		Log.d(TAG, "onCreateLoader");
		
		// Show a loading progress dialog
		if (mAlertDialog == null) {
			// Kept in mAlertDialog so that onLoadFinished or onStop can dismiss it.
			mAlertDialog = ProgressDialog.show(this, "",
					getString(R.string.please_wait));
		}
		
		String sortBy = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE
				+ " COLLATE LOCALIZED ASC";

		// select contacts with a non-null alternative display name
		String selection = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME_ALTERNATIVE
				+ " NOTNULL " ;

		// A null projection returns all columns; the adapter reads _ID and
		// DISPLAY_NAME_ALTERNATIVE from them.
		return new CursorLoader(this,
				ContactsContract.Contacts.CONTENT_URI, null, selection,
				null, sortBy);
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor() assigns the new cursor to the adapter and closes
		// the old one, unless it is the loader's own, which the loader closes
		mCursorAdapterAllContacts.changeCursor(cursor);
		// Set after changeCursor: changeCursor compares the replaced cursor with the previous
		// value, so the earlier loader cursor stays open for the loader to close, while the new
		// one is protected on the next swap.
		mCursorAdapterAllContacts.mLoaderCursor = cursor;
		// Search is enabled only from here, so filtering uses a provider only once loaded data
		// exists.
		initSearchFunctionality();
		
		// Dismiss the progress dialog
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mCursorAdapterAllContacts.changeCursor(null);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			// Only acts when there is text; setText("") then fires the watcher again, which
			// filters with an empty string that matches every name.
			if(!"".equals(mSearchEditText.getText().toString())){
				mCursorAdapterAllContacts.getFilter().filter(null);
				mSearchEditText.setText("");
			}
			break;
			
		case R.id.left_ft_icon:
		case R.id.left_ft_text:
			backToHome();
			break;
			
		case R.id.right_ft_icon:
			// The back icon first closes an open number dialog and navigates only when no dialog
			// is showing.
			if(mNumberDialog!=null && mNumberDialog.isShowing()){
				mNumberDialog.dismiss();
			}else{
				goToBack();
			}
			break;

		default:
			break;
		}

	}
	
	private void goToBack() {
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing CallView in the task
		// and brings CallView forward.
		startActivity(new Intent(ContactsView.this, CallView.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	private void backToHome() {
		startActivity(new Intent(ContactsView.this, MenuScreen.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Stores the CONTACT_VIEW ordinal as the last active screen after starting the menu.
		HistoryManager.getInstance(this).setLastActiveScreen(
				Screen.CONTACT_VIEW.ordinal());
	}
	
	@Override
	public void registering() {

		// The registration icon is shown only after registration completes or the account reports
		// as registered, and hidden in every other state.
		mImgViewRegistered.setVisibility(View.INVISIBLE);
	}

	@Override
	public void registeringDone() {

		mImgViewRegistered.setVisibility(View.VISIBLE);
	}

	@Override
	public void registeringFailed(String reason) {
		mImgViewRegistered.setVisibility(View.INVISIBLE);
	}

	@Override
	public void accountRegister() {
		
		mImgViewRegistered.setVisibility(View.VISIBLE);
	}

	@Override
	public void accountNotRegister() {

		mImgViewRegistered.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showSignalStrength(int quality) {

		// Qualities 0 to 3 pick the matching wifi icon; any other value, such as -1, shows the
		// no-wifi icon and also hides the registration icon.
		switch (quality) {
		case 0:
			mImgViewWifi.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_0));
			break;

		case 1:
			mImgViewWifi.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_1));
			break;

		case 2:
			mImgViewWifi.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_2));
			break;

		case 3:
			mImgViewWifi.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_3));
			break;
		default:
			mImgViewWifi.setImageDrawable(getResources().getDrawable(
					R.drawable.no_wifi));
			mImgViewRegistered.setVisibility(View.INVISIBLE);
			break;
		}

	}

    /**
     * 
     * @param ctx
     * @param contactId
     * @return SparseArray<ArrayList<String>> mapPhoneNumber
     */
	private SparseArray<ArrayList<String>> getNumberList(Context ctx,
			String contactId) {
		// Keys are TYPE ordinals, and each list keeps numbers in cursor order. For example, one
		// mobile and two home numbers give {MOBILE:[m], HOME:[h1, h2]}, so size() is 2.
		SparseArray<ArrayList<String>> mapPhoneNumber = new SparseArray<ArrayList<String>>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor pCurPhone = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,
				CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { contactId }, null);
		if (pCurPhone != null) {
			while (pCurPhone.moveToNext()) {
				String phoneNumber = pCurPhone.getString(pCurPhone
						.getColumnIndex(CommonDataKinds.Phone.NUMBER));

				int phoneType = pCurPhone
						.getInt(pCurPhone
								.getColumnIndex(CommonDataKinds.Phone.TYPE));
				
				// Mobile, work and home get their own lists; every other phone type joins OTHER.
				// Each branch gets or creates its list, appends to it and puts it back.
				if (phoneType == CommonDataKinds.Phone.TYPE_MOBILE) {

					ArrayList<String> list = mapPhoneNumber
							.get(TYPE.MOBILE.ordinal());
					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(phoneNumber);

					mapPhoneNumber.put(TYPE.MOBILE.ordinal(), list);
				} else if (phoneType == CommonDataKinds.Phone.TYPE_WORK) {

					ArrayList<String> list = mapPhoneNumber
							.get(TYPE.WORK.ordinal());

					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(phoneNumber);

					mapPhoneNumber.put(TYPE.WORK.ordinal(), list);

				} else if (phoneType == CommonDataKinds.Phone.TYPE_HOME) {

					ArrayList<String> list = mapPhoneNumber
							.get(TYPE.HOME.ordinal());
					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(phoneNumber);

					mapPhoneNumber.put(TYPE.HOME.ordinal(), list);

				} else {
					ArrayList<String> list = mapPhoneNumber
							.get(TYPE.OTHER.ordinal());

					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(phoneNumber);

					mapPhoneNumber.put(TYPE.OTHER.ordinal(), list);
				}
			}
			pCurPhone.close();
		}

		// Get SIP address
		String SIPWhere = android.provider.ContactsContract.Data.MIMETYPE
				+ "='"
				+ android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
				+ "'";

		// The contact id is bound as an argument; only the constant MIME type is concatenated into
		// the clause.
		SIPWhere = SIPWhere + " AND " + ContactsContract.Data.CONTACT_ID + " = ?";

		Cursor sipCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				SIPWhere, new String[] { contactId }, null);

		if (sipCur != null) {
			while (sipCur.moveToNext()) {

				String sipPhone = sipCur
						.getString(sipCur
								.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));

				// Because of the break below, at most one SIP address, the first non-empty one, is
				// added to OTHER.
				if (sipPhone != null && !"".equals(sipPhone)) {

					ArrayList<String> list = mapPhoneNumber
							.get(TYPE.OTHER.ordinal());

					if (list == null) {
						list = new ArrayList<String>();
					}

					list.add(sipPhone);

					mapPhoneNumber.put(TYPE.OTHER.ordinal(), list);

					break;
				}
			}
			sipCur.close();
		}

		return mapPhoneNumber;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {

		// The contact id comes from the content description that the adapter's bindView sets on
		// each row.
		String contactId = (String) view.getContentDescription();
		
		SparseArray<ArrayList<String>> mapPhoneNumber = getNumberList(this, contactId);

		// if contact has no number, toast no number found
		if(mapPhoneNumber != null && mapPhoneNumber.size() != 0){
			
			// size() counts type groups, not numbers: a contact with two mobile numbers has size 1
			// and is dialled directly. In that case the number called is the text in the row's
			// number view, which the adapter fills asynchronously.
			if (mapPhoneNumber.size() > 1) {
				mNumberDialog = showDialog(this, mapPhoneNumber, contactId);
			} else {
				String numberToBeCalled = ((TextView) view
						.findViewById(R.id.txt_sip_number)).getText()
						.toString();
				makeCallOn(numberToBeCalled);
			}
		}else{
			Toast.makeText(this,
					getText(R.string.no_number_found), Toast.LENGTH_SHORT)
					.show();
		}

	}
}
