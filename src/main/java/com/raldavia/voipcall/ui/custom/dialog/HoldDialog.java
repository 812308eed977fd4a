/*
 * Toggles hold on the current call from a small dialog that shows the peer's number and, when
 * known, the contact name. The constructor reads the hold state from UserControlUiCall to pick the
 * icon, and gets the dialing address from the CallManager singleton. onClick then either holds the
 * call and keeps the dialog open, or resumes the call, closes the dialog and returns to
 * InCallView.
 */
package com.raldavia.voipcall.ui.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.contact.ContactInfo;
import com.raldavia.voipcall.ui.call.InCallView;

public class HoldDialog extends Dialog implements android.view.View.OnClickListener {

    private UserControlUiCall mUserControlUiCall;
    private Context mContext;
    private ImageView holdImgBtn;

    public HoldDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hold_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mUserControlUiCall = new UserControlUiCall(context);
        holdImgBtn = (ImageView) findViewById(R.id.dialog_hold);
        if (mUserControlUiCall.isCallOnHold()) {
            holdImgBtn.setImageResource(R.drawable.dialog_unhold);

        } else {
            holdImgBtn.setImageResource(R.drawable.dialog_hold);
        }
        holdImgBtn.setOnClickListener(this);
        TextView holdName = (TextView) findViewById(R.id.hold_name);
        TextView holdNum = (TextView) findViewById(R.id.hold_num);

        String peerAddress = CallManager.getInstance(mContext).getDialingAddress();

        // Only the part before "@" is shown, so "1001@host" becomes "1001"; an address without "@"
        // is shown whole.
        if (peerAddress.contains("@")) {
            peerAddress = peerAddress.substring(0, peerAddress.indexOf("@"));
        }

        holdNum.setText(peerAddress);
        ContactInfo contactInfo = mUserControlUiCall.getPeerContactInfo();
        String displayName = null;
        if (contactInfo != null) {
            displayName = contactInfo.getDisplayName();
            holdName.setText(displayName);
        }

        // The name row is hidden when there is no contact, or when the name is null, empty or only
        // whitespace.
        if (displayName == null || "".equals(displayName.toString().trim())) {
            holdName.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_hold:

                // Hold state is read again at click time rather than reused from construction.
                if (mUserControlUiCall.isCallOnHold()) {
                    dismiss();
                    mUserControlUiCall.unHoldCall();
                    Intent serviceIntent = new Intent(mContext, InCallView.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(serviceIntent);
                } else {
                    mUserControlUiCall.holdCall();
                    holdImgBtn.setImageResource(R.drawable.dialog_unhold);
                    // While the call is held, back presses and outside touches no longer close the
                    // dialog. Within this dialog, only the hold button closes it, and resuming
                    // also brings InCallView back to the top.
                    setCancelable(false);
                    setCanceledOnTouchOutside(false);

                }
                break;
        }
    }
}
