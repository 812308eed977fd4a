/*
 * Checks that a cold start through the splash activity reaches the menu screen, and that the menu
 * lists its four entries with the expected captions and icons. launch runs the splash under
 * Robolectric and polls until the splash starts another activity. It then builds MenuScreen from
 * that captured intent, so the menu gets exactly the intent the app produced.
 */
package com.raldavia.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.VoipLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppHost {

    /** Starts the app as the launcher does and returns the MenuScreen that the splash opens. */
    static MenuScreen launch() throws Exception {
        VoipLauncher launcher = Robolectric.buildActivity(VoipLauncher.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it finds. The started activity is
        // polled for rather than read once, because the splash may start it only after setup
        // returns.
        assertTrue(AppHost.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null, 6000));
        assertEquals(MenuScreen.class.getName(), next[0].getComponent().getClassName());
        // Building from next[0] instead of a bare MenuScreen passes along any extras the splash
        // put on the intent.
        return Robolectric.buildActivity(MenuScreen.class, next[0]).setup().get();
    }

    @Test
    public void launcherOpensMenuWithItsFourEntries() throws Exception {
        MenuScreen menu = launch();
        ListAdapter adapter = ((ListView) menu.findViewById(R.id.menu_screen_list)).getAdapter();
        assertEquals(4, adapter.getCount());
        String[] names = {"Phone", "Terminal", "Pointing", "Dashboard"};
        int[] icons = {R.drawable.setellite_icon, R.drawable.terminal, R.drawable.tile_icon, R.drawable.dashboard};
        for (int i = 0; i < 4; i++) {
            // Passing null for convertView and parent makes the adapter inflate a new row for each
            // position.
            android.view.View row = adapter.getView(i, null, null);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.element_name)).getText().toString());
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.element_image)).getDrawable();
            assertNotNull(icon);
            // getCreatedFromResId links the decoded bitmap back to its drawable resource. The
            // names and icons arrays must therefore follow the adapter's position order.
            assertEquals(icons[i], shadowOf(icon).getCreatedFromResId());
        }
    }
}
