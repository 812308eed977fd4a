/*
 * Supplies the main menu's data and dialogs from app resources, reading every string through the
 * context given at construction. It builds name/icon entries by pairing a string array with a
 * fixed icon list by index. It also shows an exit confirmation that finishes the host activity,
 * and fills a two-item options menu.
 */
package com.raldavia.voipcall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.ui.custom.menu.CustomMenu;
import com.raldavia.voipcall.ui.custom.menu.CustomMenuItem;

import java.util.ArrayList;

public class MenuScreenHandler {
	 
    private Context mContext;
    
    /**
     * Icons are matched by position to the entries of the main_menu_element string array. That
     * array must not have more than four entries, or the loop in getMainMenuElements indexes past
     * this one.
     */
    public final int [] mainMenuItemsImage = new int [] {
        R.drawable.setellite_icon,
        R.drawable.terminal,
        R.drawable.tile_icon,
        R.drawable.dashboard};
    
    public MenuScreenHandler(Context _context){
        this.mContext = _context;
    }
 
    public MainMenuElements[] getMainMenuElements(){
        String mainMenuItemsString[] = mContext.getResources().getStringArray(R.array.main_menu_element);
        final MainMenuElements [] menuElementArray = new MainMenuElements [mainMenuItemsString.length];
 
        MainMenuElements menuElements;
        for(int i=0; i<mainMenuItemsString.length; i++){
            menuElements = new MainMenuElements(); 
            menuElements.setMenuName(mainMenuItemsString[i]);
            // Entry i takes the icon at index i; for example, the third string gets tile_icon.
            menuElements.setResourceId(mainMenuItemsImage[i]);
            
            menuElementArray[i] = menuElements;
        }
        return menuElementArray;
    }
    
    public AlertDialog showExitDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(mContext.getString(R.string.exit));
        alertDialog.setMessage(mContext.getString(R.string.exit_msg));
        alertDialog.setButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed, then the activity is finished. The cast requires the
                // constructor's context to be an Activity.
                dialog.dismiss();
                ((Activity) mContext).finish();
            }
        });
        alertDialog.show();
        return alertDialog;
    }
    
    
    
    public CustomMenu loadMenuItems(CustomMenu mMenu) {
		
			
			ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();		
			
			CustomMenuItem cmi = new CustomMenuItem();
			cmi.setCaption(mContext.getString(R.string.menu_settings));
			// Items are told apart by string id: "1" for settings and "2" for exit. cmi1 gets its
			// id after being added, which still applies because the list holds that same object.
			cmi.setId("1");
			menuItems.add(cmi);
		
			CustomMenuItem cmi1 = new CustomMenuItem();
			cmi1.setCaption(mContext.getString(R.string.menu_exit));
			menuItems.add(cmi1);
			cmi1.setId("2");
			
			mMenu.setMenuItems(menuItems);

		return mMenu;
		
	}
}
