/*
 * Asks the user to confirm clearing call history, working with an image view the caller passes in.
 * On yes it sets isClick, dismisses, deletes all history through UserControlUiHistory and reopens
 * HistoryView. Every other way of closing makes deleteView visible again, either in onClick or in
 * onDismiss.
 */
package com.raldavia.voipcall.ui.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.history.UserControlUiHistory;
import com.raldavia.voipcall.ui.history.HistoryView;

public class DeleteHistoryDialog extends Dialog implements android.view.View.OnClickListener, android.content.DialogInterface.OnDismissListener {
    /**
     * Set only by the yes button, so that onDismiss can tell a confirmed delete from a cancel.
     */
    private boolean isClick = false;
    private Context mContext;
    private UserControlUiHistory mUserControlUiHistory;
    private ImageView deleteView;

    /**
     * Sets up no layout, buttons or dismiss listener; only the two-argument constructor yields a
     * working dialog.
     */
    public DeleteHistoryDialog(Context context) {
        super(context);
        mContext = context;
    }

    public DeleteHistoryDialog(Context context, ImageView img) {

        super(context);
        mContext = context;
        deleteView = img;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete_history_dialog);
        TextView deleteMsg = (TextView) findViewById(R.id.delete_msg);
        deleteMsg.setText(context.getString(R.string.delete_msg));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        isClick = false;
        mUserControlUiHistory = new UserControlUiHistory(mContext);
        setOnDismissListener(this);
        Button deleteYesButton = (Button) findViewById(R.id.delete_yes_label);
        deleteYesButton.setOnClickListener(this);
        Button deleteNoButton = (Button) findViewById(R.id.delete_no_label);
        deleteNoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.delete_yes_label) {
            // isClick must be true before dismiss(), because dismiss triggers onDismiss, which
            // would otherwise make the image visible. FLAG_ACTIVITY_CLEAR_TOP clears any
            // activities above an existing HistoryView instance.
            isClick = true;
            dismiss();
            mUserControlUiHistory.deleteAllHistory();
            Intent showHistoryIntent = new Intent(mContext, HistoryView.class);
            mContext.startActivity(showHistoryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            deleteView.setVisibility(View.VISIBLE);
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Covers back presses and outside touches, which close the dialog without going through
        // onClick.
        if (!isClick) {
            deleteView.setVisibility(View.VISIBLE);
        }
    }
}
