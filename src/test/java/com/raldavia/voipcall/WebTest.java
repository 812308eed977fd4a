/*
 * Drives the app's web side under Robolectric against the ExplorerTerminal server that AppHost
 * provides. It covers how the Explorer network is recognised from the /about answer, the Wi-Fi
 * signal icon, the menu entries, the WebClient page screen and manual downloads through
 * DownloadManager. Most tests first bring Wi-Fi up through explorerAfterConnecting, which gives
 * the app's network check time to finish and returns its verdict. They then build activities with
 * Robolectric and read what was started, shown or loaded through shadows. To make the check fail,
 * tests change the server's about fields or the domain preference partway through.
 */
package com.raldavia.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavia.voipcall.model.utility.WiFiListener;
import com.raldavia.voipcall.model.webview.ManualManager;
import com.raldavia.voipcall.model.webview.WebClient;
import com.raldavia.voipcall.model.webview.WebViewManager;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.call.CallView;
import com.raldavia.voipcall.ui.registration.RegistrationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class WebTest extends AppHost {

    /**
     * Turns Wi-Fi on, then waits about one second before reading the listener's verdict: a 300 ms
     * sleep, then a 700 ms waitFor whose condition never holds, so it always runs out. Callers use
     * the result both to reach the Explorer and to prove that a changed answer is rejected.
     */
    private boolean explorerAfterConnecting() throws Exception {
        AppHost.wifi(app, true);
        Thread.sleep(300);
        AppHost.waitFor(() -> false, 700);
        return WiFiListener.getInstance(app).isOnExplorerNetwork();
    }

    @Test
    public void explorerCountsOnlyForItsAboutAnswerAndLeavingItClearsThePages() throws Exception {
        assertTrue(explorerAfterConnecting());
        // A WebView stored for entry 1 lets the test see whether leaving the Explorer empties that
        // slot.
        WebViewManager.getInstance(app).setWebView(1, new WebView(app));
        AppHost.wifi(app, false);
        assertFalse(WiFiListener.getInstance(app).isOnExplorerNetwork());
        assertNull(WebViewManager.getInstance(app).getWebView(1));
        assertTrue(explorerAfterConnecting());
        WebViewManager.getInstance(app).setWebView(1, new WebView(app));
        // Only a charset parameter is added to the media type, and the check already fails.
        // Leaving the Explorer this way clears the stored page too, as turning Wi-Fi off did.
        AppHost.EXPLORER.aboutContentType = "application/json; charset=utf-8";
        assertFalse(explorerAfterConnecting());
        assertNull(WebViewManager.getInstance(app).getWebView(1));
        AppHost.EXPLORER.aboutContentType = "application/json";
        // This body differs from a fresh ExplorerTerminal's default only by lacking
        // info_sw_buildnr, and that alone makes the check fail.
        AppHost.EXPLORER.aboutBody = "{\"title\":\"Explorer\",\"info_sw_ver\":\"1.2\"}";
        assertFalse(explorerAfterConnecting());
        AppHost.EXPLORER.aboutBody = new explorer.ExplorerTerminal().aboutBody;
        assertTrue(explorerAfterConnecting());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("domainPref", "127.0.0.2").commit();
        assertFalse(explorerAfterConnecting());
    }

    /**
     * Gives the resource id of the drawable shown in the right-hand Wi-Fi slot, so tests compare
     * it with R.drawable constants.
     */
    private static int icon(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.right_page_icon2)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rssiSetsTheWifiIconOfTheResumedScreen() {
        ActivityController<MenuScreen> screen = Robolectric.buildActivity(MenuScreen.class).setup();
        MenuScreen menu = screen.get();
        // The host's radio decides the level of a reading; it is set before each broadcast.
        float[] percent = {0f, 0.34f, 0.67f, 1f};
        int[] icons = {R.drawable.wifi_0, R.drawable.wifi_1, R.drawable.wifi_2, R.drawable.wifi_3};
        // The RSSI extra is -60 every time, so the icon moves through wifi_0 to wifi_3 only
        // because the shadow's percent changes between broadcasts.
        for (int level = 0; level < 4; level++) {
            ShadowWifiManager.setSignalLevelInPercent(percent[level]);
            app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
            AppHost.idle();
            assertEquals(icons[level], icon(menu));
        }
        // Losing Wi-Fi shows no_wifi at once. After pause, Wi-Fi returning leaves no_wifi in
        // place, so only a resumed screen follows the network.
        AppHost.wifi(app, false);
        assertEquals(R.drawable.no_wifi, icon(menu));
        screen.pause();
        AppHost.wifi(app, true);
        assertEquals(R.drawable.no_wifi, icon(menu));
    }

    /**
     * Any content type other than application/json fails the check; text/html is used here. The
     * assertion proves the check gave the wanted answer before the menu is built.
     */
    private MenuScreen menuOnExplorer(boolean explorer) throws Exception {
        if (!explorer) {
            AppHost.EXPLORER.aboutContentType = "text/html";
        }
        assertEquals(explorer, explorerAfterConnecting());
        MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
        // Drops whatever was started while the menu was set up, so later reads see only what a tap
        // starts.
        shadowOf(app).clearNextStartedActivities();
        return menu;
    }

    /**
     * Clicks an entry by position, with no row view and the position as its id. As the tests below
     * show, position 0 is the call entry and 1 to 3 are page entries.
     */
    private static void tap(MenuScreen menu, int position) {
        ((ListView) menu.findViewById(R.id.menu_screen_list)).performItemClick(null, position, position);
    }

    @Test
    public void offAnExplorerEveryEntryShowsTheNoExplorerDialog() throws Exception {
        MenuScreen menu = menuOnExplorer(false);
        // Off the Explorer, all four entries, the call entry included, give the same
        // connection-error dialog and start nothing.
        for (int position = 0; position < 4; position++) {
            tap(menu, position);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(menu.getString(R.string.network_no_explorer), shadowOf(dialog).getMessage().toString());
            assertEquals(menu.getString(R.string.connection_error), shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageEntriesOpenTheTerminalsPages() throws Exception {
        MenuScreen menu = menuOnExplorer(true);
        String[] urls = {"http://127.0.0.1/", "http://127.0.0.1/point", "http://127.0.0.1/dash"};
        for (int position = 1; position < 4; position++) {
            tap(menu, position);
            Intent page = shadowOf(menu).getNextStartedActivity();
            assertEquals(WebClient.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[position - 1], page.getStringExtra("url"));
            assertEquals(position, page.getIntExtra("position", -1));
        }
    }

    @Test
    public void unregisteredCallEntryAsksToRegisterFirst() throws Exception {
        MenuScreen menu = menuOnExplorer(true);
        // With no account registered, the call entry shows a confirm dialog that reuses the delete
        // dialog's views. Yes opens RegistrationView; no still goes on to CallView.
        tap(menu, 0);
        assertEquals(menu.getString(R.string.register_first),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_msg)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_label).performClick();
        assertEquals(RegistrationView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        tap(menu, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_no_label).performClick();
        assertEquals(CallView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Always opens /point, so tests vary only the position. The position picks the WebViewManager
     * slot the page's WebView is kept in.
     */
    private ActivityController<WebClient> page(int position) throws Exception {
        assertTrue(explorerAfterConnecting());
        Intent intent = new Intent(app, WebClient.class).putExtra("url", "http://127.0.0.1/point").putExtra("position", position);
        return Robolectric.buildActivity(WebClient.class, intent).setup();
    }

    private static WebView webView(Activity page) {
        // The page's WebView is the first child of its container.
        return (WebView) ((FrameLayout) page.findViewById(R.id.webview_container)).getChildAt(0);
    }

    @Test
    public void pageLoadsWithoutCacheAndItsWebViewIsKeptForTheEntry() throws Exception {
        WebClient first = page(2).get();
        WebView view = webView(first);
        assertEquals("http://127.0.0.1/point", shadowOf(view).getLastLoadedUrl());
        assertEquals("no-cache", shadowOf(view).getLastAdditionalHttpHeaders().get("Pragma"));
        assertEquals("no-cache", shadowOf(view).getLastAdditionalHttpHeaders().get("Cache-Control"));
        // The finish callback is invoked by hand, and only after it is the view stored under the
        // entry's position, here 2. A second WebClient for position 2 then shows that very view
        // instead of making its own.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/point");
        assertSame(view, WebViewManager.getInstance(app).getWebView(2));
        first.finish();
        WebClient second = page(2).get();
        assertSame(view, webView(second));
    }

    @Test
    public void refreshFromTheMenuAndFromALongPressOnBack() throws Exception {
        WebClient client = page(3).get();
        WebView view = webView(client);
        // The view is moved elsewhere so the refresh can be seen: both refresh paths load the
        // entry's start URL /point again, not the current page.
        view.loadUrl("http://127.0.0.1/elsewhere");
        client.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        // The first item of the popup that the MENU key opens is the refresh.
        items.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1/point", shadowOf(view).getLastLoadedUrl());
        view.loadUrl("http://127.0.0.1/elsewhere");
        // A long press on the back area asks for confirmation, and its yes button refreshes.
        client.findViewById(R.id.web_back_container).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_label).performClick();
        assertEquals("http://127.0.0.1/point", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void exitFromThePageMenuFinishesMenuScreen() throws Exception {
        WebClient client = page(1).get();
        client.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        // The third popup item starts an Intent with Exit true. Delivering that Intent to a
        // MenuScreen as a new intent makes the screen finish.
        items.getChildAt(2).performClick();
        Intent exit = shadowOf(client).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("Exit", false));
        ActivityController<MenuScreen> menu = Robolectric.buildActivity(MenuScreen.class).setup();
        menu.newIntent(exit);
        assertTrue(menu.get().isFinishing());
    }

    @Test
    public void pageClosesWhenResumedOffTheExplorer() throws Exception {
        ActivityController<WebClient> client = page(1);
        client.pause();
        AppHost.EXPLORER.aboutContentType = "text/plain";
        assertFalse(explorerAfterConnecting());
        client.resume();
        // Resuming while the check fails finishes the page and removes its WebView from the
        // container.
        assertTrue(client.get().isFinishing());
        assertEquals(0, ((FrameLayout) client.get().findViewById(R.id.webview_container)).getChildCount());
        // These last steps have no assertions: the long press, its yes and the back key must just
        // run without throwing on the emptied page.
        client.get().findViewById(R.id.web_back_container).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_label).performClick();
        client.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void failedManualDownloadLeavesTheNextOneFree() throws Exception {
        WebView view = webView(page(1).get());
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        ManualManager.getInstance(app).openManual(null);
        // Hands the WebView's download listener a PDF link, as following the manual link would.
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1/docs/ExplorerGuide.pdf", "", "", "application/pdf", 100);
        assertTrue(AppHost.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 5000));
        long id;
        try (android.database.Cursor queued = downloads.query(new DownloadManager.Query())) {
            queued.moveToFirst();
            id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        // The only queued request is marked failed and its completion is broadcast. The same link
        // afterwards must queue a second request rather than be taken as still downloading.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle();
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1/docs/ExplorerGuide.pdf", "", "", "application/pdf", 100);
        assertTrue(AppHost.waitFor(() -> shadowOf(downloads).getRequestCount() == 2, 5000));
    }

    @Test
    public void manualIsDownloadedOnceThenOpenedFromStorage() throws Exception {
        WebView view = webView(page(1).get());
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // The #page=7 fragment is left out of the download URI but kept on the viewer Intent, as
        // the assertions below check.
        String manual = "http://127.0.0.1/docs/ExplorerGuide.pdf#page=7";
        shadowOf(view).getDownloadListener().onDownloadStart(manual, "", "", "application/pdf", 100);
        assertTrue(AppHost.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 5000));
        long id;
        try (android.database.Cursor queued = downloads.query(new DownloadManager.Query())) {
            queued.moveToFirst();
            id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://127.0.0.1/docs/ExplorerGuide.pdf", shadowOf(request).getUri().toString());
        File destination = new File(shadowOf(request).getDestination().getPath());
        // The stored file is named ExplorerManual.pdf whatever the link's file name, here
        // ExplorerGuide.pdf.
        assertEquals("ExplorerManual.pdf", destination.getName());
        // The download service's part: fetch the file, mark it done, announce it.
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Cleared so the next started activity is the viewer opened by the completion broadcast.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets the local file's path and the page=7 fragment, not the web address.
        assertEquals(destination.getAbsolutePath(), viewer.getData().getPath());
        assertEquals("page=7", viewer.getData().getFragment());

        // With the file stored, a second click opens it straight away. The viewer Intent arrives
        // while the request count stays 1; the one-element array lets the lambda hand that Intent
        // out.
        shadowOf(view).getDownloadListener().onDownloadStart(manual, "", "", "application/pdf", 100);
        Intent[] again = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (again[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(destination.getAbsolutePath(), again[0].getData().getPath());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
