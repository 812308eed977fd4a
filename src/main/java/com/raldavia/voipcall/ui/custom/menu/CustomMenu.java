/*
 * Shows a list of caption items as a popup anchored to the bottom of the screen and reports taps
 * to an OnMenuItemSelectedListener. The PopupWindow is built and filled on the first show after
 * construction or after hide. Items set with setMenuItems therefore appear only the next time the
 * popup is built. show, hide and setMenuItems share the object's lock, and mIsShowing records the
 * most recent show or hide call.
 */
package com.raldavia.voipcall.ui.custom.menu;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldavia.voipcall.R;

import java.util.ArrayList;

public class CustomMenu {

    private CustomMenu.OnMenuItemSelectedListener mListener = null;
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private PopupWindow mPopupWindow = null;
    private ArrayList<CustomMenuItem> mMenuItems;
    private boolean mIsShowing = false;
    /**
     * When true, a tap closes the popup after the listener runs.
     */
    private boolean mHideOnSelect = true;

    public CustomMenu(Context context, CustomMenu.OnMenuItemSelectedListener listener, LayoutInflater layoutInflater) {
        this.mListener = listener;
        mMenuItems = new ArrayList<CustomMenuItem>();
        mContext = context;
        mLayoutInflater = layoutInflater;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setHideOnSelect(boolean doHideOnSelect) {
        this.mHideOnSelect = doHideOnSelect;
    }

    /**
     * The items will show up in the order listed in the list.
     */
    public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) {
        // Keeps the caller's list itself, not a copy. An open popup keeps its current rows until
        // hide and the next show.
        this.mMenuItems = items;
    }

    public synchronized void show(View parentView) {
        this.mIsShowing = true;
        final int itemCount = mMenuItems.size();

        // With no items, no popup is built.
        if (itemCount < 1)
            return;

        // Calling show again while a popup exists adds nothing.
        if (mPopupWindow == null) {
            LinearLayout mView = (LinearLayout) mLayoutInflater.inflate(R.layout.custom_menu, null);
            mPopupWindow = new PopupWindow(mView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point xy = new Point();
            display.getSize(xy);
            // Three quarters of the display width; for example, 1080 pixels gives 810.
            mPopupWindow.setWidth(xy.x * 3 / 4);
            // The popup is shown before rows are added; the view is then emptied so only the
            // current items appear.
            mPopupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 2);
            mView.removeAllViews();
            for (int i = 0; i < mMenuItems.size(); i++) {
                final CustomMenuItem cmi = mMenuItems.get(i);

                View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
                TextView tv = (TextView) itemLayout.findViewById(R.id.custom_menu_item_caption);

                tv.setText(cmi.getCaption());
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View item) {
                        // cmi is captured separately for each row, so each click listener reports
                        // its own item.
                        mListener.MenuItemSelectedEvent(cmi);

                        if (mHideOnSelect)
                            hide();
                    }
                });

                mView.addView(itemLayout);
                // The last row hides its divider line.
                if (i == (mMenuItems.size() - 1)) {
                    itemLayout.findViewById(R.id.white_line).setVisibility(View.GONE);
                }
            }
        }
    }

    public synchronized void hide() {
        this.mIsShowing = false;
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            // Nulling the popup lets the next show rebuild it from the current items.
            mPopupWindow = null;
        }
    }

    public interface OnMenuItemSelectedListener {
        void MenuItemSelectedEvent(CustomMenuItem selection);
    }

}
