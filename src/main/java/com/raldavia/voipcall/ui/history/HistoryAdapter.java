/*
 * Backs a list of call-history rows and turns a tap on a row into an outgoing call. The
 * constructor sorts the given list by call date and keeps that same list. getView builds each row
 * by position from that list, and onItemClick dials the chosen entry's SIP address through
 * UserControlUiCall. A main-thread Handler and the mIsProcessing flag work together so that, after
 * one tap is accepted, further taps are dropped for 2.5 seconds.
 */
package com.raldavia.voipcall.ui.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.history.HistoryHelper;
import com.raldavia.voipcall.model.history.HistoryInfo;
import com.raldavia.voipcall.model.history.HistoryManager;

import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String TAG = HistoryAdapter.class.getName();

    private LayoutInflater mLayoutInflater = null;
    private UserControlUiCall mUserControlUiCall = null;

    private Context mContext = null;
    /**
     * True from an accepted tap until processRunnable runs 2500 ms later. It is only set in
     * onItemClick and only cleared by that runnable on the main looper.
     */
    private boolean mIsProcessing = false;

    private List<HistoryInfo> mHistoryList = null;

    private Handler mHandler = null;
    /**
     * Clears the tap guard. onItemClick posts it with a delay.
     */
    private Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            mIsProcessing = false;
        }
    };

    public HistoryAdapter(Context ctx, List<HistoryInfo> historyList, SortOrder sortOrder) {
        mContext = ctx;
        mLayoutInflater = LayoutInflater.from(mContext);
        mUserControlUiCall = new UserControlUiCall(mContext);
        // Collections.sort reorders the caller's list in place, and that same list object is kept
        // here, so the caller sees the new order too.
        mHistoryList = sort(historyList, sortOrder);
        // Bound to the main looper so the guard reset runs on the UI thread, where item clicks are
        // also delivered.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int getCount() {
        return mHistoryList.size();
    }

    @Override
    public Object getItem(int index) {
        // Always null for every position. Row data is read straight from mHistoryList by position
        // instead.
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every call inflates a fresh row and ignores the recycled convertView. With attachToRoot
        // false, the ListView attaches the row itself.
        convertView = mLayoutInflater.inflate(R.layout.history_view_row, parent, false);
        final ImageView contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
        final TextView contactName = (TextView) convertView.findViewById(R.id.txtContactName);
        String number = mHistoryList.get(position).getCallSipNumber();
        // Only the part before '@' is shown, e.g. "1001@host" becomes "1001"; a missing number
        // stays null.
        if (number != null && number.contains("@")) {
            number = number.substring(0, number.indexOf("@"));
        }
        String callerName = mHistoryList.get(position).getCallCachedName();
        // The cached name is used only when it is non-null and non-empty. Otherwise the trimmed
        // number is shown. For example, name "" with number "1001@host" shows "1001".
        callerName = (callerName != null) ? (callerName.equals("")) ? number : callerName : number;
        contactName.setText(callerName);
        final TextView callDate = (TextView) convertView.findViewById(R.id.txtContactCallDate);
        String date = mHistoryList.get(position).getCallDate();
        // Cuts the date at its last ':', e.g. a date ending "10:15:30" shows "10:15". The date
        // must contain ':' for this substring to work; a missing date stays null.
        if (date != null) {
            date = date.substring(0, date.lastIndexOf(":"));
        }
        callDate.setText(date);
        final int callType = mHistoryList.get(position).getCallType();
        // Incoming and outgoing calls get their own icons; any other value gets the missed-call
        // icon.
        if (HistoryHelper.CALLTYPE_INCOMING == callType) {
            contactImage.setImageResource(R.drawable.incoming_call_icon);
        } else if (HistoryHelper.CALLTYPE_OUTGOING == callType) {
            contactImage.setImageResource(R.drawable.outgoing_call_icon);
        } else {
            contactImage.setImageResource(R.drawable.misd_call_icon);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignore further clicks until the delayed reset runs
        if (mIsProcessing == false) {
            mIsProcessing = true;
            // The flag resets after 2500 ms whatever happens next, so a second tap in that window
            // is dropped even when the first only showed the toast.
            mHandler.postDelayed(processRunnable, 2500);
        } else {
            return;
        }
        // The click time is recorded before the address is checked, so it is set even when no call
        // is placed.
        CallManager.getInstance(mContext).setCallClickTime(System.currentTimeMillis());
        String peerAddress = mHistoryList.get(position).getCallSipNumber();
        if (peerAddress == null || peerAddress.length() == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.history_number_not_available), Toast.LENGTH_SHORT)
                    .show();
        } else {
            mUserControlUiCall.dialCall(peerAddress);
            // The full stored address is dialed and carried on, including any "@host" part, unlike
            // the trimmed text shown in the row.
            mUserControlUiCall.setPeerAddressCarriedFromContact(peerAddress);
        }
    }

    public enum SortOrder {
        DateAscending, DateDescending
    }

    /**
     * Reorders the held list in place using the same comparator as the constructor.
     */
    public void sort(SortOrder order) {
        mHistoryList = sort(mHistoryList, order);
    }

    /**
     * Entries sort in this order: null entries first, then entries with a null date, then entries
     * by parsed timestamp. DateDescending flips only the timestamp comparison, so null items and
     * null-date items stay first in both orders.
     */
    private List<HistoryInfo> sort(List<HistoryInfo> list, final SortOrder sortOrder) {
        Comparator<HistoryInfo> comapre = new Comparator<HistoryInfo>() {
            @Override
            public int compare(HistoryInfo obj1, HistoryInfo obj2) {
                int result1 = -1;
                if (obj1 == null && obj2 == null) {
                    result1 = 0;
                } else if (obj1 == null && obj2 != null) {
                    result1 = -1;
                } else if (obj1 != null && obj2 == null) {
                    result1 = 1;
                } else {
                    switch (sortOrder) {
                    case DateAscending:
                    case DateDescending:
                        if (obj1.getCallDate() == null && obj2.getCallDate() != null) {
                            result1 = -1;
                        } else if (obj1.getCallDate() != null && obj2.getCallDate() == null) {
                            result1 = 1;
                        } else if (obj1.getCallDate() == null) {
                            result1 = 0;
                        } else {
                            // Starts at 0 so that a pair whose dates fail to parse counts as
                            // equal; the failure is only logged. If date1 is earlier, the result
                            // is -1 for ascending and becomes 1 for descending, which puts the
                            // newest call first.
                            result1 = 0;
                            try {
                                Date date1 = HistoryManager.sTimeStampFormat.parse(obj1.getCallDate());
                                Date date2 = HistoryManager.sTimeStampFormat.parse(obj2.getCallDate());
                                if (date1.getTime() < date2.getTime()) {
                                    result1 = -1;
                                } else if (date1.getTime() > date2.getTime()) {
                                    result1 = 1;
                                }
                            } catch (ParseException parseException) {
                                Log.d(TAG, "date compare(" + obj1.getCallDate() + ", " + obj2.getCallDate() + ")\n"
                                        + parseException.getLocalizedMessage());
                            }
                            if (SortOrder.DateDescending == sortOrder) {
                                result1 *= -1;
                            }
                        }
                        break;
                    }
                }
                return result1;
            }
        };

        // Collections.sort is stable, so entries that compare equal, such as unparsable or null
        // dates, keep their previous relative order.
        Collections.sort(list, comapre);
        return list;
    }
}
