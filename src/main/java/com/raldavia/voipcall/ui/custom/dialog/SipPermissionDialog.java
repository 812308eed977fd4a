/*
 * A two-button dialog that asks the user about SIP permissions and reports the choice through
 * OnSipPermissionDialogDismiss. Callers may replace the message and button captions after
 * construction. They must call setListener before a button is pressed, since onClick calls the
 * listener without a check.
 */
package com.raldavia.voipcall.ui.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raldavia.voipcall.R;

public class SipPermissionDialog extends Dialog implements android.view.View.OnClickListener {
    private OnSipPermissionDialogDismiss completionListener;
    private String mTitle;

    public SipPermissionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sip_permissions_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Button deleteYesButton = (Button) findViewById(R.id.sip_permissions_got_it_label);
        deleteYesButton.setOnClickListener(this);
        Button deleteNoButton = (Button) findViewById(R.id.sip_permissions_no_way_label);
        deleteNoButton.setOnClickListener(this);
    }

    /**
     * Only keeps the value for getTitle; the window is created without a title feature.
     */
    public void setTitle(String _title) {
        mTitle = _title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setMessage(String _message) {
        TextView message = (TextView) findViewById(R.id.sip_permissions_message);
        message.setText(_message);
    }

    public void setButton(String btnText1, String btnText2) {
        Button yesButton = (Button) findViewById(R.id.sip_permissions_got_it_label);
        yesButton.setText(btnText1);
        Button noButton = (Button) findViewById(R.id.sip_permissions_no_way_label);
        noButton.setText(btnText2);
    }

    @Override
    public void onClick(View view) {
        // The "got it" button requests permissions and any other clicked view cancels; the dialog
        // closes before either callback. Back presses and outside touches also close it but call
        // neither callback.
        if (view.getId() == R.id.sip_permissions_got_it_label) {
            dismiss();
            completionListener.onRequestSipPermissions();

        } else {
            dismiss();
            completionListener.onCancelRequestSipPermissions();
        }
    }

    public void setListener(OnSipPermissionDialogDismiss listener) {
        this.completionListener = listener;
    }

    public interface OnSipPermissionDialogDismiss {

        void onRequestSipPermissions();

        void onCancelRequestSipPermissions();
    }
}
