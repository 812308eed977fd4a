/*
 * Shows the call log in a ListView and offers navigation away from it. onCreate registers this
 * activity as HistoryManager's listener and opens a progress dialog. Each onResume asks the
 * manager for the history, and the sendOperationComplete callback dismisses that dialog and
 * installs a new HistoryAdapter sorted newest first; the adapter also handles row taps. Footer and
 * header controls lead to the menu screen or the call screen, or open the delete dialog. The
 * remaining overridden callbacks show registration and signal state in the two header icons.
 */
package com.raldavia.voipcall.ui.history;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.history.UserControlUiHistory;
import com.raldavia.voipcall.model.history.HistoryInfo;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.utility.BaseActivity;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.call.CallView;
import com.raldavia.voipcall.ui.custom.dialog.DeleteHistoryDialog;

import java.util.List;

public class HistoryView extends BaseActivity implements View.OnClickListener, HistoryManager.OnCompletionListener {

    private static final String TAG = HistoryView.class.getName();

    /**
     * The first two are header status icons driven by the callbacks below. deleteView is the
     * footer delete button.
     */
    private ImageView registeredIcon, wifiIcon, deleteView;
    private ListView mListViewHistory = null;
    private HistoryAdapter mHistoryAdapter = null;
    private AlertDialog alertDialog;
    private UserControlUiHistory mUserControlUiHistory;
    private HistoryManager manager;

    private ProgressDialog progressDialog;

    private DeleteHistoryDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_view);
        mUserControlUiHistory = new UserControlUiHistory(this);
        initUI();
        // The listener is set here in onCreate, which runs before the first onResume calls
        // getHistory, so the first result reaches sendOperationComplete.
        manager = HistoryManager.getInstance(this);
        manager.setListener(this);
        // This dialog stays up until a history result arrives in sendOperationComplete.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
    }

    private void initUI() {

        ImageView leftIcon = (ImageView) findViewById(R.id.left_page_icon);
        leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.call_log));

        TextView headertext = (TextView) findViewById(R.id.left_page_text);
        headertext.setText(getString(R.string.call_history));

        registeredIcon = (ImageView) findViewById(R.id.right_page_icon1);
        registeredIcon.setImageDrawable(getResources().getDrawable(R.drawable.registered_icon));

        // Its image is set only in showSignalStrength.
        wifiIcon = (ImageView) findViewById(R.id.right_page_icon2);

        ImageView ftrightIcon1 = (ImageView) findViewById(R.id.right_ft_icon);
        ftrightIcon1.setImageDrawable(getResources().getDrawable(R.drawable.back));
        ftrightIcon1.setOnClickListener(this);

        View view = findViewById(R.id.footer_layout);
        view.findViewById(R.id.left_ft_text).setOnClickListener(this);
        ImageView leftFooterText = (ImageView) findViewById(R.id.left_ft_icon);
        leftFooterText.setOnClickListener(this);

        findViewById(R.id.back_container).setOnClickListener(this);
        deleteView = (ImageView) findViewById(R.id.ft_delete);
        deleteView.setImageDrawable(getResources().getDrawable(R.drawable.delete_icon));
        deleteView.setOnClickListener(this);

        View emptyView = findViewById(R.id.noHistory);
        mListViewHistory = (ListView) findViewById(R.id.historyListView);
        mListViewHistory.setItemsCanFocus(false);
        // Rows do not take focus, so taps reach the list's item-click listener, which is the
        // adapter.
        mListViewHistory.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Shown while the list has no adapter or the adapter reports zero rows.
        mListViewHistory.setEmptyView(emptyView);
        mListViewHistory.setDivider(new ColorDrawable(Color.GRAY));
        mListViewHistory.setDividerHeight(1);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, which also shows the button again after the delete click hid
        // it, but only when UserControlUiHistory reports SIP history.
        if (mUserControlUiHistory.isSipHistory()) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }
        // The history reloads on every resume. Each result replaces the adapter in
        // sendOperationComplete.
        manager.getHistory();
    }

    @Override
    protected void onStop() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onDestroy");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.left_ft_icon:
        case R.id.left_ft_text:
        case R.id.back_container:
            backToHome();
            break;

        case R.id.right_ft_icon:
            // If the delete dialog is open, the back icon closes it. Only when no dialog is
            // showing does it go to CallView.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            } else {
                goToBack();
            }
            break;

        case R.id.ft_delete:
            // The button is hidden before the dialog opens. The manager receives this activity and
            // the button, and keeps the returned dialog for the back-icon check.
            deleteView.setVisibility(View.GONE);
            dialog = HistoryManager.getInstance(this).showDeleteDialog(this, deleteView);
            break;

        default:
            break;
        }
    };

    private void goToBack() {
        Intent intent = new Intent(this, CallView.class);
        // If CallView is already on the back stack, CLEAR_TOP finishes the activities above it,
        // including this one, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void backToHome() {
        Intent i = new Intent(this, MenuScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Records this screen as the last active one, stored as the enum's ordinal, after the menu
        // screen has been started.
        HistoryManager.getInstance(this).setLastActiveScreen(HistoryManager.Screen.HISTORY_VIEW.ordinal());
    }

    @Override
    public void registering() {
        registeredIcon.setVisibility(View.INVISIBLE);

    }

    @Override
    public void registeringDone() {
        registeredIcon.setVisibility(View.VISIBLE);

    }

    @Override
    public void registeringFailed(String reason) {
        registeredIcon.setVisibility(View.INVISIBLE);

    }

    @Override
    public void accountRegister() {
        registeredIcon.setVisibility(View.VISIBLE);

    }

    @Override
    public void accountNotRegister() {
        registeredIcon.setVisibility(View.INVISIBLE);

    }

    @Override
    public void showSignalStrength(int strength) {
        // Values 0 to 3 select a bar icon. Any other value shows the no-wifi icon and also hides
        // the registered icon.
        switch (strength) {
        case 3:
            wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_3));
            break;
        case 2:
            wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_2));
            break;
        case 1:
            wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_1));
            break;
        case 0:
            wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_0));
            break;
        default:
            // No Wifi
            wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_wifi));
            registeredIcon.setVisibility(View.INVISIBLE);
            break;
        }
    }

    @Override
    public void sendOperationComplete(List<HistoryInfo> list) {
        // Checked because results arrive after every resume, when the dialog from onCreate is
        // usually already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A new adapter is built for each result, so the list is re-sorted newest first each time.
        // It is also set as the click listener so that tapping a row dials that entry.
        mHistoryAdapter = new HistoryAdapter(this, list, HistoryAdapter.SortOrder.DateDescending);
        mListViewHistory.setAdapter(mHistoryAdapter);
        mListViewHistory.setOnItemClickListener(mHistoryAdapter);

    }

}
