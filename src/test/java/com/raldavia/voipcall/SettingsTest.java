/*
 * Covers the settings screen and the menu and splash behaviour around it: default and validated
 * account fields, the save-or-discard dialog when fields change, the vibration and reception
 * switches and what they do to the Wi-Fi lock and RegistrationManager, the log file, the ringtone
 * used for an incoming call, permission prompts, and the menu-key popups. Small helpers store an
 * account, open a new settings screen, type into or read a field, press the menu key and tap a
 * popup entry by its caption. Some checks read private fields by reflection: the lock in
 * WiFiLocker and mMediaPlayer in CallManager.
 */
package com.raldavia.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.WiFiLocker;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.VoipLauncher;
import com.raldavia.voipcall.ui.call.InCallView;
import com.raldavia.voipcall.ui.registration.RegistrationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class SettingsTest extends AppHost {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Switches and the ringtone choice are read back from the app's default shared
        // preferences, not from RegistrationManager's own store.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void store(String name, String password, String domain) {
        // Writes through RegistrationManager, so any settings screen built afterwards loads these
        // values into its fields.
        RegistrationManager.getInstance(app).setRegistrationInfo(new RegistrationInfo(name, password, domain));
    }

    private static RegistrationView settings() {
        return Robolectric.buildActivity(RegistrationView.class).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String field(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    /** Taps the entry with that caption in the screen's CustomMenu popup. */
    private void tapMenu(String caption) {
        // The menu key opens a popup window. Each child of its content view is one entry, and each
        // entry holds a caption view.
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (caption.equals(((TextView) item.findViewById(R.id.custom_menu_item_caption)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        // If no caption matches, the test fails here instead of moving on without a click.
        throw new AssertionError("no menu entry " + caption);
    }

    private static boolean menuKey(Activity screen) {
        // Calls onKeyDown directly with a menu-key down event. The returned boolean shows whether
        // the screen handled the key.
        return screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void emptyStoredFieldsShowTheDefaults() {
        // Empty stored strings count as unset, so the screen shows its fixed defaults instead of
        // blank fields.
        store("", "", "");
        RegistrationView screen = settings();
        assertEquals("0501", field(screen, R.id.user_name_value));
        assertEquals("0501", field(screen, R.id.password_value));
        assertEquals("192.168.0.1", field(screen, R.id.domain_value));
    }

    @Test
    public void emptyAccountFieldsToastAndKeepTheScreen() {
        RegistrationView screen = settings();
        // Each row holds user, password, domain and the expected toast text. Only one field is
        // blank per row, so each row reaches a different check.
        String[][] cases = {{"", "p", "d", "User name can't be empty"}, {"u", "", "d", "Password can't be empty"},
            {"u", "p", "", "Domain can't be empty"}};
        for (String[] c : cases) {
            type(screen, R.id.user_name_value, c[0]);
            type(screen, R.id.password_value, c[1]);
            type(screen, R.id.domain_value, c[2]);
            // Clicking left_ft_text with a blank field must show the toast and leave the screen
            // open. The loop reuses the same screen for every row, which depends on this.
            screen.findViewById(R.id.left_ft_text).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void changedFieldsAskAndSaveStoresAndRegisters() throws Exception {
        // All three stored values differ from the ones typed next, which selects the plural dialog
        // title and message. The discard test changes only the user name and gets the singular
        // wording.
        store("0500", "old", "explorer.invalid");
        RegistrationView screen = settings();
        type(screen, R.id.user_name_value, AppHost.USER);
        type(screen, R.id.password_value, AppHost.PASSWORD);
        type(screen, R.id.domain_value, "127.0.0.1");
        // Leaving through back_container with unsaved edits raises the confirmation dialog instead
        // of finishing straight away.
        screen.findViewById(R.id.back_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account fields changed", shadowOf(dialog).getTitle().toString());
        assertEquals("The domain, user name and password were changed. Save them and register?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued work run before the finish and the stored account are checked.
        AppHost.idle();
        assertTrue(screen.isFinishing());
        RegistrationInfo stored = RegistrationManager.getInstance(app).getRegistrationInfo();
        // Password and domain are compared as one joined string. The user name is confirmed by the
        // server binding checked below.
        assertEquals(AppHost.PASSWORD + "@127.0.0.1", stored.getAccPassword() + "@" + stored.getAccDomain());
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.bindings.containsKey(AppHost.USER), 5000));
    }

    @Test
    public void discardKeepsTheStoredFields() {
        store(AppHost.USER, AppHost.PASSWORD, "127.0.0.1");
        RegistrationView screen = settings();
        type(screen, R.id.user_name_value, "0777");
        // right_ft_icon is a second way to leave the screen. With only the user name edited, it
        // shows the singular title and message.
        screen.findViewById(R.id.right_ft_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account field changed", shadowOf(dialog).getTitle().toString());
        assertEquals("The user name was changed. Save it and register?", shadowOf(dialog).getMessage().toString());
        // The negative button discards the edits: the screen still finishes, but the stored name
        // stays the earlier user.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(screen.isFinishing());
        assertEquals(AppHost.USER, RegistrationManager.getInstance(app).getRegistrationInfo().getAccName());
    }

    private static WifiManager.WifiLock wifiLock(Application app) throws Exception {
        // Reads WiFiLocker's private lock field so the test can check the lock object itself. A
        // null field after reception is turned off shows that the lock was released.
        Field lock = WiFiLocker.class.getDeclaredField("lock");
        lock.setAccessible(true);
        return (WifiManager.WifiLock) lock.get(WiFiLocker.getInstance(app));
    }

    @Test
    public void switchesAreStoredAndReceptionKeepsTheWifiLockAndTheStack() throws Exception {
        store(AppHost.USER, AppHost.PASSWORD, "127.0.0.1");
        RegistrationView screen = settings();
        ((CheckBox) screen.findViewById(R.id.vib_ring_value)).setChecked(false);
        assertFalse(prefs.getBoolean(CallManager.PREF_VIB_URI, true));
        ((CheckBox) screen.findViewById(R.id.incoming_reception_value)).setChecked(true);
        // Turning reception on shows an explanation dialog and acquires the Wi-Fi lock.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Incoming calls are received while"));
        assertTrue(wifiLock(app).isHeld());
        RegistrationManager manager = RegistrationManager.getInstance(app);
        MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
        // While reception is on, a volume-up on the menu must keep the same RegistrationManager
        // instance. After reception is turned off, the same key produces a new instance.
        menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertSame(manager, RegistrationManager.getInstance(app));
        // Clicking left_ft_icon stores the reception flag. The read uses a false default, so only
        // a written true passes.
        screen.findViewById(R.id.left_ft_icon).performClick();
        assertTrue(prefs.getBoolean(HistoryManager.PREF_INCOMING_REC_URI, false));

        // A second settings screen loads the stored on state, so unchecking the box here is a real
        // change.
        RegistrationView again = settings();
        ((CheckBox) again.findViewById(R.id.incoming_reception_value)).setChecked(false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Incoming calls are received only"));
        assertNull(wifiLock(app));
        menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotSame(manager, RegistrationManager.getInstance(app));
    }

    @Test
    public void loggingAsksForStorageAndThenWritesTheLogFile() throws Exception {
        RegistrationView screen = settings();
        ((CheckBox) screen.findViewById(R.id.log_value)).setChecked(true);
        // Checking the log box first requests storage write permission instead of enabling the
        // logger directly.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the permission request by itself. The test grants the
        // permission and calls the callback with request code 3, which the screen is expected to
        // handle.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean(HistoryManager.PREF_LOGGER, false));
        // Log files sit under Documents/Logs. Their names are eight digits, an underscore, six
        // digits and .log.
        File[] logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Logs")
                .listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.log"));
        assertTrue(logs.length > 0);
        boolean found = false;
        for (File log : logs) {
            // At least one file must contain a bracketed timestamp line saying logging was
            // enabled. The (?s) flag lets .* match across line breaks.
            found |= new String(Files.readAllBytes(log.toPath())).matches(
                    "(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] Logger >> Logging enabled\n.*");
        }
        assertTrue(found);
    }

    @Test
    public void chosenRingtoneIsStoredAndRingsAnIncomingCall() throws Exception {
        RegistrationView screen = settings();
        Spinner ringtones = screen.findViewById(R.id.ringtone_value);
        // The spinner must list exactly AppHost.RINGTONES, in the same order.
        assertEquals(AppHost.RINGTONES.length, ringtones.getAdapter().getCount());
        assertEquals(AppHost.RINGTONES[1], ringtones.getAdapter().getItem(1));
        ringtones.setSelection(1);
        // Lets the selection listener run, since setSelection by itself does not store the choice.
        AppHost.idle();
        String uri = prefs.getString(CallManager.PREF_RING_URI, "");
        // Selecting position 1 stores that ringtone's content URI under PREF_RING_URI.
        assertEquals("content://media/internal/audio/media/2", uri);

        RegistrationTest.register(AppHost.PASSWORD);
        assertTrue(AppHost.waitFor(() -> RegistrationManager.getInstance(app).isAccountRegistered(), 5000));
        // AppHost.EXPLORER.call raises a call to the registered user, and the test waits for
        // InCallView before it inspects the ringer.
        AppHost.EXPLORER.call(AppHost.USER, "1004");
        CallTest.started(InCallView.class);
        // CallManager's private player is read by reflection to confirm that it plays the stored
        // URI and is already ringing.
        Field player = CallManager.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer ringing = (MediaPlayer) player.get(CallManager.getInstance(app));
        assertEquals(DataSource.toDataSource(uri), shadowOf(ringing).getDataSource());
        assertTrue(ringing.isPlaying());
    }

    @Test
    public void versionTextAndPrivacyButton() {
        RegistrationView screen = settings();
        // The settings screen shows the three-part version, while the splash shows only the first
        // two parts.
        assertEquals("1.08.38", field(screen, R.id.version_value));
        screen.findViewById(R.id.btn_privacy).performClick();
        // The privacy button must start a view intent whose data ends with the privacy-policy
        // path.
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().endsWith("/privacy-policy/"));
    }

    @Test
    public void missingSipPermissionsAskOrLeaveTheSettings() {
        // With all three SIP permissions denied, the settings screen opens its explanation dialog
        // as soon as it is set up.
        shadowOf(app).denyPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        RegistrationView asking = settings();
        assertEquals(asking.getString(R.string.why_sip_phone_permissions),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sip_permissions_message)).getText().toString());
        // The got-it label asks for the permissions. A denial delivered through the callback then
        // closes the settings screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.sip_permissions_got_it_label).performClick();
        assertEquals(Manifest.permission.USE_SIP, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        asking.onRequestPermissionsResult(1, new String[] {Manifest.permission.USE_SIP},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());

        RegistrationView refusing = settings();
        // The no-way label closes the settings screen without asking for the permissions.
        ShadowDialog.getLatestDialog().findViewById(R.id.sip_permissions_no_way_label).performClick();
        assertTrue(refusing.isFinishing());
    }

    @Test
    public void settingsMenuKeyReturnsOrExits() {
        RegistrationView screen = settings();
        // The key must be consumed and open the popup that tapMenu then reads.
        assertTrue(menuKey(screen));
        tapMenu("Return to menu");
        assertTrue(screen.isFinishing());

        RegistrationView other = settings();
        menuKey(other);
        tapMenu("Exit");
        Intent exit = shadowOf(other).getNextStartedActivity();
        assertEquals(MenuScreen.class.getName(), exit.getComponent().getClassName());
        // Exit does not close the settings screen by itself. It starts MenuScreen with an Exit
        // extra, and delivering that intent to an existing MenuScreen finishes it.
        assertTrue(exit.getBooleanExtra("Exit", false));
        ActivityController<MenuScreen> menu = Robolectric.buildActivity(MenuScreen.class).setup();
        menu.newIntent(exit);
        assertTrue(menu.get().isFinishing());
    }

    @Test
    public void menuScreenMenuKeyOpensSettingsOrExits() {
        // Sets the last active screen to the history view so that the reset to the dial view on
        // Exit can be seen.
        HistoryManager.getInstance(app).setLastActiveScreen(HistoryManager.Screen.HISTORY_VIEW.ordinal());
        MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
        assertTrue(menuKey(menu));
        tapMenu("Settings");
        assertEquals(RegistrationView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menuKey(menu);
        tapMenu("Exit");
        assertTrue(menu.isFinishing());
        assertEquals(HistoryManager.Screen.DIAL_VIEW.ordinal(), HistoryManager.getInstance(app).getLastActiveScreen());
    }

    @Test
    public void settingsIconOpensSettingsOncePerTap() {
        ActivityController<MenuScreen> controller = Robolectric.buildActivity(MenuScreen.class).setup();
        View icon = controller.get().findViewById(R.id.right_ft_icon);
        icon.performClick();
        assertEquals(RegistrationView.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The icon disables itself after one tap, so repeated taps cannot start several settings
        // screens. Pausing and resuming the menu enables it again.
        assertFalse(icon.isEnabled());
        controller.pause().resume();
        assertTrue(icon.isEnabled());
    }

    @Test
    public void splashShowsTheVersionIgnoresTouchesAndLeavingSkipsTheMenu() throws Exception {
        ActivityController<VoipLauncher> controller = Robolectric.buildActivity(VoipLauncher.class).setup();
        VoipLauncher launcher = controller.get();
        assertEquals("Version - 1.08", field(launcher, R.id.app_version));
        // The splash consumes a touch event and returns true instead of reacting to it.
        assertTrue(launcher.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
        // Pausing the splash finishes it. The real-time wait and idle then give any pending start
        // a chance to run, and none may appear.
        controller.pause();
        assertTrue(launcher.isFinishing());
        Thread.sleep(3500);
        AppHost.idle();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
