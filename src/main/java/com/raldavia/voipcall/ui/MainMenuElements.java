/*
 * Holds the caption and the drawable resource id that MainMenuListAdapter shows for one row of the
 * main menu.
 */
package com.raldavia.voipcall.ui;

public class MainMenuElements  {

	private int mResourceId;
	private String mMenuName;

	public void setResourceId(int resourceId) {
		mResourceId = resourceId;
	}

	public int getResourceId() {
		return mResourceId;
	}

	public void setMenuName(String menuName) {
		mMenuName = menuName;
	}

	public String getMenuName() {
		return mMenuName;
	}

}
