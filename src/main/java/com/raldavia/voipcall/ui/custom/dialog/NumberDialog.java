/*
 * Lists a contact's phone numbers grouped by type so the user can pick one to call. The
 * constructor shows the name and photo, then setRows inflates one clickable row per number. The
 * numbers come from a SparseArray keyed by ContactsManager.TYPE ordinal. Clicking a row dismisses
 * the dialog and dials the number read back from that row through UserControlUiCall.
 */
package com.raldavia.voipcall.ui.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.contact.ContactsManager;

import java.util.ArrayList;

public class NumberDialog extends Dialog implements android.view.View.OnClickListener {

    private Context mContext;
    /**
     * Row captions; setRows picks one by matching the array key to a TYPE ordinal.
     */
    private static String TYPE_MOBILE = "Mobile";
    private static String TYPE_WORK = "Work";
    private static String TYPE_HOME = "Home";
    private static String TYPE_OTHER = "Other";
    private LayoutInflater layoutInflater;
    private UserControlUiCall mUserControlUiCall;
    private SparseArray<ArrayList<String>> mValueArray;

    /**
     * Number of keys scanned, 0 through 3; entries under any other key are never shown.
     */
    private static int DIFF_NUM_ROW = 4;

    /**
     * Leaves the layout, inflater and call controller unset, so only the four-argument constructor
     * yields a working dialog.
     */
    public NumberDialog(Context context) {
        super(context);
        mContext = context;
    }

    public NumberDialog(Context context, String name, SparseArray<ArrayList<String>> _valueArray, Uri photoUri) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.number_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mUserControlUiCall = new UserControlUiCall(context);
        mValueArray = _valueArray;
        layoutInflater = LayoutInflater.from(context);
        ImageView photo = (ImageView) findViewById(R.id.contacts_image);
        photo.setImageURI(photoUri);
        // If the URI yields no image, the drawable stays null and the default user icon is used
        // instead.
        if (photo.getDrawable() == null) {
            photo.setImageResource(R.drawable.call_user_icon);
        }
        TextView nameView = (TextView) findViewById(R.id.contact_name);
        nameView.setText(name);
        setRows();
    }

    private void setRows() {
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.dialog_rows);
        // Rows follow key order, then list order within a key. For example, keys 0 -> ["555"] and
        // 2 -> ["111", "222"] give three rows with "555" first. Missing keys are skipped.
        for (int index = 0; index < DIFF_NUM_ROW; index++) {
            if (mValueArray.get(index) != null) {
                for (int count = 0; count < mValueArray.get(index).size(); count++) {
                    LinearLayout llItem = (LinearLayout) layoutInflater.inflate(R.layout.dialog_row, null);
                    llItem.setOnClickListener(this);
                    TextView nameLbl = (TextView) llItem.findViewById(R.id.phone_label);
                    // A key that matches no TYPE ordinal keeps the label from the row layout.
                    if (index == ContactsManager.TYPE.MOBILE.ordinal()) {
                        nameLbl.setText(TYPE_MOBILE);
                    } else if (index == ContactsManager.TYPE.WORK.ordinal()) {
                        nameLbl.setText(TYPE_WORK);
                    } else if (index == ContactsManager.TYPE.HOME.ordinal()) {
                        nameLbl.setText(TYPE_HOME);
                    } else if (index == ContactsManager.TYPE.OTHER.ordinal()) {
                        nameLbl.setText(TYPE_OTHER);
                    }
                    TextView phnValueLbl = (TextView) llItem.findViewById(R.id.phone_value);
                    phnValueLbl.setText(mValueArray.get(index).get(count));
                    ((ImageView) llItem.findViewById(R.id.phone_call)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_icon));
                    llContainer.addView(llItem);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // v is the clicked row itself, so the number is read back from that row's phone_value text
        // rather than stored separately.
        TextView textNumber = (TextView) v.findViewById(R.id.phone_value);
        String numberToBeCalled = textNumber.getText().toString();
        makeCall(numberToBeCalled);
    }

    private void makeCall(String number) {
        mUserControlUiCall.dialCall(number);
        // The dialed number is also recorded as the peer address carried from a contact.
        mUserControlUiCall.setPeerAddressCarriedFromContact(number);
    }
}
