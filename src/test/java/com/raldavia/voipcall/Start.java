/*
 * Launches the app to its menu screen, waits for the Wi-Fi listener to report the Explorer
 * network, then reads the menu's header, rows and icons into text and prints it. It asserts
 * nothing, so it fails only when a view lookup, cast or resource-name lookup throws.
 */
package com.raldavia.voipcall;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavia.voipcall.model.utility.WiFiListener;
import com.raldavia.voipcall.ui.MenuScreen;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric from VoipLauncher through the splash to MenuScreen, on a
 * phone with Wi-Fi at the Explorer stand-in, and prints what MenuScreen shows.
 * Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppHost {
    @Test
    public void run() throws Exception {
        MenuScreen menu = LaunchTest.launch();
        // waitFor returns false on timeout instead of failing, and its result is ignored here. If
        // the Explorer check is still false after 5000 ms, the run goes on and the last printed
        // line says false.
        AppHost.waitFor(() -> WiFiListener.getInstance(menu).isOnExplorerNetwork(), 5000);
        StringBuilder out = new StringBuilder("\n== MenuScreen ==\n");
        out.append("Header: ").append(((TextView) menu.findViewById(R.id.left_page_text)).getText()).append('\n');
        ListAdapter entries = ((ListView) menu.findViewById(R.id.menu_screen_list)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            View row = entries.getView(i, null, null);
            // The shadow of each row's drawable gives the resource id it was made from, and that
            // id is turned into its entry name. Each line then shows the icon's resource name next
            // to the entry's label.
            out.append("  [").append(menu.getResources().getResourceEntryName(shadowOf(
                    ((ImageView) row.findViewById(R.id.element_image)).getDrawable()).getCreatedFromResId()))
                    .append("] ").append(((TextView) row.findViewById(R.id.element_name)).getText()).append('\n');
        }
        // Only VISIBLE prints shown; INVISIBLE and GONE both print hidden.
        out.append("Registered icon: ").append(menu.findViewById(R.id.right_page_icon1).getVisibility() == View.VISIBLE
                ? "shown" : "hidden").append('\n');
        out.append("Wi-Fi icon: ").append(menu.getResources().getResourceEntryName(shadowOf(
                ((ImageView) menu.findViewById(R.id.right_page_icon2)).getDrawable()).getCreatedFromResId())).append('\n');
        out.append("On an Explorer network: ").append(WiFiListener.getInstance(menu).isOnExplorerNetwork()).append('\n');
        System.out.println(out);
    }
}
