/*
 * A reusable two-button confirmation dialog built on the delete-history layout. Both its yes and
 * no buttons route through onClick to a caller-supplied OnCustomDialogDismiss. Callers set the
 * message and button captions after construction. They must register a listener with setListener
 * before either button is pressed, because onClick calls it without a null check.
 */
package com.raldavia.voipcall.ui.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raldavia.voipcall.R;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {
    private OnCustomDialogDismiss completionListener;
    private String mTitle;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete_history_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Button deleteYesButton = (Button) findViewById(R.id.delete_yes_label);
        deleteYesButton.setOnClickListener(this);
        Button deleteNoButton = (Button) findViewById(R.id.delete_no_label);
        deleteNoButton.setOnClickListener(this);
    }

    /**
     * Only stores the value for getTitle; the window is created without a title feature, so
     * nothing here draws it.
     */
    public void setTitle(String _title) {
        mTitle = _title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setMessage(String _message) {
        TextView message = (TextView) findViewById(R.id.delete_msg);
        message.setText(_message);
    }

    public void setButton(String btnText1, String btnText2) {
        Button yesButton = (Button) findViewById(R.id.delete_yes_label);
        yesButton.setText(btnText1);
        Button noButton = (Button) findViewById(R.id.delete_no_label);
        noButton.setText(btnText2);
    }

    @Override
    public void onClick(View view) {
        // Any view other than the yes button, in practice the no button, counts as a no. The
        // dialog is dismissed before the callback runs. Closing it by back press or outside touch
        // calls neither callback.
        if (view.getId() == R.id.delete_yes_label) {
            dismiss();
            completionListener.dialogClickYes();

        } else {
            dismiss();
            completionListener.dialogClickNo();
        }
    }

    public void setListener(OnCustomDialogDismiss listener) {
        this.completionListener = listener;
    }

    public interface OnCustomDialogDismiss {

        void dialogClickYes();

        void dialogClickNo();
    }
}
