package com.raldavia.voipcall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import explorer.ExplorerTerminal;

/**
 * Base of the tests and the start. Sets the Robolectric host up as a user's phone would be (Wi-Fi
 * on, the domain setting at the Explorer stand-in, the SIP permissions granted, ringtones in the
 * media store, a contacts provider, storage mounted, the ringer on) and gives each test a fresh
 * process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    public static final String USER = "0501";
    public static final String PASSWORD = "0501";
    public static final String[] RINGTONES = {"Aurora", "Bell"};
    public static final ExplorerTerminal EXPLORER = new ExplorerTerminal();

    protected Application app;

    @Before
    public void startOnAPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone(app);
    }

    @After
    public void endTheProcess() throws Exception {
        reset();
    }

    /** Wi-Fi connected, domain at the stand-in, SIP permissions granted, the stand-in running. */
    public static void phone(Application app) throws Exception {
        EXPLORER.passwords.put(USER, PASSWORD);
        EXPLORER.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("domainPref", ExplorerTerminal.HOST).commit();
        shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        org.robolectric.Robolectric.setupContentProvider(media.RingtoneStore.class, "media");
        org.robolectric.Robolectric.setupContentProvider(contacts.ContactsStore.class, "com.android.contacts");
        for (String title : RINGTONES) {
            android.content.ContentValues ringtone = new android.content.ContentValues();
            ringtone.put("title", title);
            ringtone.put("title_key", title.toLowerCase());
            ringtone.put("is_ringtone", 1);
            playable(app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtone));
        }
        playable(android.provider.Settings.System.DEFAULT_RINGTONE_URI);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        app.getSystemService(android.media.AudioManager.class).setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);
        wifi(app, true);
    }

    /** Adds a contact with its data rows, each {mimetype, data1, data2}; returns its id. */
    public static String contact(Application app, String name, String alternative, String[]... data) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("display_name", name);
        values.put("display_name_alt", alternative);
        values.put("lookup", name);
        String id = app.getContentResolver().insert(android.provider.ContactsContract.Contacts.CONTENT_URI, values)
                .getLastPathSegment();
        for (String[] row : data) {
            values = new android.content.ContentValues();
            values.put("contact_id", id);
            values.put("mimetype", row[0]);
            values.put("data1", row[1]);
            values.put("data2", row[2]);
            app.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
        }
        return id;
    }

    /** Lets the host's MediaPlayer play the sound at that URI. */
    private static void playable(android.net.Uri sound) {
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(sound.toString()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Connects or drops Wi-Fi and sends the connectivity broadcast that the system would. */
    public static void wifi(Application app, boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs the main looper on past the given time, for delayed toasts and guards. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition, then runs the main looper with its clock going on with the real one,
     * until the condition holds, for at most the given time. A screen the app has started is so
     * found before events that came after it are handled, as on a phone.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            advance(20);
            Thread.sleep(20);
        }
        return true;
    }

    /** Drops the app's singletons and static slots, as a new process would start without them. */
    public static void reset() throws Exception {
        net.gotev.sipservice.SipServiceCommand.stop(RuntimeEnvironment.getApplication());
        EXPLORER.bindings.clear();
        EXPLORER.received.clear();
        EXPLORER.aboutContentType = new ExplorerTerminal().aboutContentType;
        EXPLORER.aboutBody = new ExplorerTerminal().aboutBody;
        String[] classes = {"model.registration.RegistrationManager", "model.history.HistoryManager",
            "model.contact.ContactsManager", "model.call.CallManager", "model.utility.WiFiLocker",
            "model.utility.WiFiListener", "model.utility.NotifManager", "model.webview.ManualManager",
            "model.webview.WebViewManager", "controller.registration.UserControlUiRegistration",
            "controller.call.CallEndListner", "controller.call.UserControlUiCall",
            "controller.call.StateManager", "model.utility.Logger"};
        for (String name : classes) {
            for (Field field : Class.forName("com.raldavia.voipcall." + name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive() && !field.getType().isArray()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
