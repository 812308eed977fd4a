/*
 * Renders contact rows from a contacts cursor: the name, an alphabetical section header, a photo
 * and one number fetched in the background on each bind. A header appears when a row's first
 * letter differs from the previous row's; bindView finds that letter by stepping the cursor back
 * one row. Digits are grouped under '0' and shown as "0~9". changeCursor closes each replaced
 * cursor except the one ContactsView records as the loader's. Each background number lookup
 * remembers the cursor position tagged on its text view and drops its result if the view has since
 * been rebound to another row.
 */
package com.raldavia.voipcall.ui.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.model.contact.ContactsManager;

public class CursorAdapterAllContacts extends CursorAdapter implements
		Filterable {
	// The inner class can make the View holding logic simpler, since each
	// View has its own View elements assigned to the current View.
		
	private static class ViewHolder {
		TextView fNameTextView;
		TextView headerTextView;
		ImageView imageContact;
		TextView numberTextView;
	}

	private LayoutInflater mLayoutInflater;
	private ContactsManager mContactsManager;

	// The cursor ContactsView's loader delivered. The loader closes it, so neither a filtered
	// cursor nor the next load that replaces it closes it here.
	Cursor mLoaderCursor;

	public CursorAdapterAllContacts(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mLayoutInflater = LayoutInflater.from( context );
		mContactsManager = ContactsManager.getInstance(context);		
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// swapCursor returns the previous cursor without closing it. A filter cursor replaced by
		// another filter cursor is closed here, while the loader's cursor is left open for the
		// loader to close.
		Cursor old = swapCursor(cursor);
		if (old != null && old != mLoaderCursor) {
			old.close();
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// This method is used to bind the ViewHolder with the views of the 
		// View(layout).
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
	    String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));

	    view.setContentDescription(contactId);
	    viewHolder.numberTextView.setText("");
	    // The position tag must be set before the task is created, because the task's constructor
	    // reads it.
	    viewHolder.numberTextView.setTag(cursor.getPosition());
	    // A new query task starts on every bind, including rebinds while scrolling, and the number
	    // text is blanked until it returns.
	    new ContactNumberLoaderById(context, viewHolder.numberTextView).execute(contactId);
	    
		String name = cursor.getString(cursor
				.getColumnIndex(Contacts.DISPLAY_NAME_ALTERNATIVE));
		viewHolder.fNameTextView.setText(name);
		
		// Hide the Section header of List view of All Contacts
		viewHolder.headerTextView.setVisibility(View.GONE);
		
		if (name != null) {
            // For example, "Brown, Al" gives 'B' and "42 Club" gives '0', so all names that start
            // with a digit share one section.
            char firstChar = name.toUpperCase().charAt(0);
            if (Character.isDigit(firstChar)) {
                firstChar = '0';
            }
            if (cursor.isFirst()) {
            	setSection(viewHolder.headerTextView, firstChar);
            } else {
                // Steps back to read the previous name, and moveToNext below returns the cursor to
                // the row being bound.
                cursor.moveToPrevious();
                String strPreLabel = cursor.getString(cursor
                        .getColumnIndex(Contacts.DISPLAY_NAME_ALTERNATIVE));
                if (strPreLabel != null) {
                    char preFirstChar = strPreLabel.toUpperCase().charAt(0);
                    if (Character.isDigit(preFirstChar)) {
                        preFirstChar = '0';
                    }
                    // For example, "Baker" after "Adams" shows header "B", while "Allen" after
                    // "Adams" shows none.
                    if (firstChar != preFirstChar) {
                    	setSection(viewHolder.headerTextView, firstChar);
                    }
                } else {
                	// A previous row with a null name always starts a new section here.
                	setSection(viewHolder.headerTextView, firstChar);
                }
                cursor.moveToNext();
            }
        } else {
        	viewHolder.headerTextView.setVisibility(View.GONE);
        }
		
        Uri photo = mContactsManager.getPhotoByContactId(contactId);
        
		viewHolder.imageContact.setImageURI(photo);
		
		// A null photo URI, or one that produces no drawable, falls back to the default user icon.
		if (null == viewHolder.imageContact.getDrawable()) {
			viewHolder.imageContact.setImageResource(R.drawable.call_user_icon);
		}
		
	}
	
	private void setSection(TextView headerTextView, char firstChar) {
		
		headerTextView.setVisibility(View.VISIBLE);
		
		if ('0' == firstChar) {
			headerTextView.setText("0~9");
		} else {
			headerTextView.setText(firstChar + "");
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// This method is used to inflate a new view and return it.
		View itemView = mLayoutInflater.inflate(
				R.layout.all_contacts_list_row, parent, false );
		
		// Creates a new ViewHolder in which to store handles to each view resource    
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.fNameTextView = (TextView) itemView.findViewById(R.id.txt_name);
		viewHolder.numberTextView = (TextView) itemView.findViewById(R.id.txt_sip_number);
		viewHolder.imageContact = (ImageView) itemView.findViewById(R.id.all_contacts_item_Image);
		viewHolder.headerTextView = (TextView) itemView.findViewById(R.id.contact_section);
		// Handles are found once and stored as the row's tag, so bindView can use them without
		// searching the layout again.
		itemView.setTag(viewHolder);
		
		return itemView;
	}
	
	/**
	 * Fetches one number per row off the main thread and writes it to the row only if the view
	 * still belongs to that position.
	 */
	private class ContactNumberLoaderById extends AsyncTask<String, Void, String>{

		private Context mContext;

		private TextView mTxtViewContactNumber;
		
		private int mPosContactNumber;

		public ContactNumberLoaderById(Context context, TextView txtViewNumber) {
			mContext  = context;
			mTxtViewContactNumber = txtViewNumber;
			// The position captured here is compared with the view's tag again in onPostExecute.
			mPosContactNumber = (Integer)txtViewNumber.getTag();
		}

		@Override
		protected String doInBackground(String... params) {

			String id = params[0];
			
			return getPhoneNumberById(id);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
						
			// Only update the row if it has not been recycled for another position
			if(result != null 
					&& mTxtViewContactNumber != null 
					&& mPosContactNumber == (Integer)mTxtViewContactNumber.getTag()){
				mTxtViewContactNumber.setText(result);
			}
			
		}
		
	    /**
	     * Function returns the Phone/SIP number of a contact based on contact
	     * id
	     * 
	     * @param id
	     *            - contact id
	     * @return phoneNumber - The contact's phone number
	     */
	    private String getPhoneNumberById(String id) {

	        // Returns the first non-blank phone number, or else the first non-blank SIP address.
	        // If neither exists, the result is null or the last blank number read.
	        String phoneNumber = null;

	        ContentResolver cr = mContext.getContentResolver();
	        
			Cursor pCur = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] {id}, 
					null);
			
			if (pCur!=null) {
		        while (pCur.moveToNext()) 
				{
		        	phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		        	
		        	// Blank or whitespace-only numbers are skipped, and the loop keeps scanning
		        	// rows.
		        	if(phoneNumber != null && !"".equals(phoneNumber.trim())){
		        		break;
		        	}
				}
		        
		        pCur.close();
			}
			
			// The SIP lookup runs only when no usable phone number was found.
			if(phoneNumber == null || "".equals(phoneNumber.trim())){
				// Get SIP address
		        String SIPWhere = android.provider.ContactsContract.Data.MIMETYPE + "='" + android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";

		        SIPWhere = SIPWhere + " AND " + ContactsContract.Data.CONTACT_ID + " = ?";
		        Cursor sipCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
		                SIPWhere, new String[] {id}, null);
				
		        if(sipCur!=null){
		        	while (sipCur.moveToNext()) {

		                String sipPhone = sipCur
		                        .getString(sipCur
		                                .getColumnIndex(android.provider.ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
		                
		                if (sipPhone != null && !"".equals(sipPhone.trim())) {
		                	phoneNumber = sipPhone;
		                	break;
		                }
		            }
		        	
		        	 sipCur.close();
		        }
				
			}
			
			return phoneNumber;
			
	    }

	}	
}
