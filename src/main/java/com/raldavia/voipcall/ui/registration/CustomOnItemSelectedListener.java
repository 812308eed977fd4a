/*
 * Stores the ringtone chosen in a spinner in CallManager, turning the selected position into a URI
 * from the shared title-to-URI map.
 */
package com.raldavia.voipcall.ui.registration;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.raldavia.voipcall.model.call.CallManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
 
	  private Context mContext;
	  private LinkedHashMap<String, String> ringMap;
	  
	  public CustomOnItemSelectedListener(Context mContext, LinkedHashMap<String, String> ringMap) {
		this.mContext = mContext;
		this.ringMap = ringMap;
	  }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		 // Values come out in insertion order, which matches the adapter built from keySet, so
		 // position 2 yields the third title's URI.
		 CallManager.getInstance(mContext).setRingToneUri(new ArrayList<String>(ringMap.values()).get(pos));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
