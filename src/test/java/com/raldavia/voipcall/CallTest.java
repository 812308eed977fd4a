/*
 * Drives whole SIP calls through the app's screens against AppHost.EXPLORER and checks what the
 * peer received, what the screens show and what call history holds. setUp registers the account
 * before each test; dial and started give a test the dialler and the InCallView the app launches,
 * and connectedCall chains them until the call timer runs. Assertions on EXPLORER.received match
 * text entries it records such as "INVITE 1002", "BYE", "ANSWER 200" or "INFO 5", and history
 * counts rows of HistoryContentProvider by number and type.
 */
package com.raldavia.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.model.history.HistoryContentProvider;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.WiFiListener;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.call.CallView;
import com.raldavia.voipcall.ui.call.InCallView;
import com.raldavia.voipcall.ui.registration.RegistrationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class CallTest extends AppHost {
    /**
     * Indexed by digit value, so KEYS[digit - '0'] turns '2' into 2 and R.id.two; a character
     * outside '0' to '9' would index outside the array.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
        R.id.six, R.id.seven, R.id.eight, R.id.nine};

    @Before
    public void setUp() throws Exception {
        // Marking 1003 busy before registering lets busyExtensionToastsAndClosesTheScreen get a
        // busy answer without its own setup.
        AppHost.EXPLORER.busy.add("1003");
        RegistrationTest.register(AppHost.PASSWORD);
        // Registration completes asynchronously, so the looper is run until the account reports
        // registered, for at most 5 s.
        assertTrue(AppHost.waitFor(() -> RegistrationManager.getInstance(app).isAccountRegistered(), 5000));
        // Drops activities queued during registration, so started() only finds screens the test
        // itself caused.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Waits for the app to start the given screen and builds it from that intent. */
    static <T extends Activity> T started(Class<T> screen) throws Exception {
        // A one-element array because the lambda can only capture an effectively final local; the
        // lambda stores the matching intent into it.
        Intent[] intent = new Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            // Each poll takes the next started intent off the queue; intents for other screens are
            // consumed and lost, not put back.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        }, 5000));
        // Building from the captured intent keeps its extras and flags, and setup() runs the
        // screen up to resumed.
        return Robolectric.buildActivity(screen, intent[0]).setup().get();
    }

    /** Types the number on CallView's keypad and taps call. */
    static CallView dial(String number) {
        // A new dialler each time, so the number field starts empty.
        CallView dialer = Robolectric.buildActivity(CallView.class).setup().get();
        for (char digit : number.toCharArray()) {
            dialer.findViewById(KEYS[digit - '0']).performClick();
        }
        // Moves the looper clock 1.1 s on before the call tap, as
        // keypadEditsTheNumberAndDialRulesToast also does before its first call tap.
        AppHost.advance(1100);
        dialer.findViewById(R.id.call).performClick();
        // Returns at once; the call itself starts asynchronously and is checked through started()
        // or EXPLORER.received.
        return dialer;
    }

    static String text(Activity screen, int id) {
        // Fails with ClassCastException if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Dials 1002 and returns its InCallView once connected. */
    private InCallView connectedCall() throws Exception {
        dial("1002");
        InCallView call = started(InCallView.class);
        // A timer reading "00:00:" followed by seconds is taken as the sign that the call is
        // connected.
        assertTrue(AppHost.waitFor(() -> text(call, R.id.txtTimer).startsWith("00:00:"), 5000));
        return call;
    }

    private int history(String number, int type) {
        // The type is bound as a string argument; the method returns 0 when no row matches both
        // number and type.
        try (Cursor rows = app.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null,
                "call_sip_number = ? AND call_type = ?", new String[] {number, String.valueOf(type)}, null)) {
            return rows.getCount();
        }
    }

    private void endCall(InCallView call) throws Exception {
        // Lets 2 s of real time pass for the SIP side and moves the looper clock 2.2 s, the same
        // gap other tests leave before tapping a call screen button.
        Thread.sleep(2000);
        AppHost.advance(2200);
        call.findViewById(R.id.btn_endCall).performClick();
    }

    @Test
    public void dialConnectsCountsAndEndsOnBothSides() throws Exception {
        dial("1002");
        InCallView call = started(InCallView.class);
        // Right after launch, before any answer, the status reads "Calling".
        assertEquals("Calling", text(call, R.id.txtStatus));
        // Allows 6 s for the timer to count to two seconds after connecting.
        assertTrue(AppHost.waitFor(() -> text(call, R.id.txtTimer).equals("00:00:02"), 6000));
        assertTrue(AppHost.EXPLORER.received.contains("INVITE 1002"));
        endCall(call);
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("BYE") && call.isFinishing(), 5000));
        // An ended outgoing call is expected to leave exactly one history row of type 2 for 1002.
        assertEquals(1, history("1002", 2));
    }

    @Test
    public void keypadEditsTheNumberAndDialRulesToast() throws Exception {
        CallView dialer = Robolectric.buildActivity(CallView.class).setup().get();
        // Keys 1, 2, *, # and 3 give "12*#3"; the cross tap then removes the last character,
        // giving "12*#".
        for (int key : new int[] {R.id.one, R.id.two, R.id.star, R.id.pound, R.id.three}) {
            dialer.findViewById(key).performClick();
        }
        dialer.findViewById(R.id.cross).performClick();
        assertEquals("12*#", text(dialer, R.id.edit_peeraddress));
        // A long press on zero appends "+" rather than "0".
        dialer.findViewById(R.id.zero).performLongClick();
        assertEquals("12*#+", text(dialer, R.id.edit_peeraddress));
        // A long press on the cross clears the whole field.
        dialer.findViewById(R.id.cross).performLongClick();
        assertEquals("", text(dialer, R.id.edit_peeraddress));
        AppHost.advance(1100);
        // Each rule case is typed in and tapped, and the latest toast must be its message.
        String[][] cases = {{"", "Number can't be blank"}, {"Anonymous", "Calls to anonymous are not possible"}};
        for (String[] c : cases) {
            ((TextView) dialer.findViewById(R.id.edit_peeraddress)).setText(c[0]);
            dialer.findViewById(R.id.call).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // Moves the clock 2.2 s between taps so the next call tap is handled and its toast is
            // not the previous one.
            AppHost.advance(2200);
        }
        ((TextView) dialer.findViewById(R.id.edit_peeraddress)).setText("1002");
        // With Wi-Fi dropped, the Wi-Fi check answers before any registration check; Wi-Fi is
        // restored before the next case.
        AppHost.wifi(app, false);
        dialer.findViewById(R.id.call).performClick();
        assertEquals("Wi-Fi is not available", ShadowToast.getTextOfLatestToast());
        AppHost.wifi(app, true);
        AppHost.advance(2200);
        RegistrationView settings = Robolectric.buildActivity(RegistrationView.class).setup().get();
        AppHost.advance(2200);
        // Tapping register on the already registered account leaves it unregistered, which the
        // next call tap is expected to report.
        settings.findViewById(R.id.btn_register).performClick();
        dialer.findViewById(R.id.call).performClick();
        AppHost.idle();
        assertEquals("Cannot call, the phone is not registered", ShadowToast.getTextOfLatestToast());
        // None of the refused taps may have sent an INVITE for 1002.
        assertFalse(AppHost.EXPLORER.received.contains("INVITE 1002"));
    }

    @Test
    public void busyExtensionToastsAndClosesTheScreen() throws Exception {
        dial("1003");
        InCallView call = started(InCallView.class);
        // 1003 was marked busy in setUp, so the call screen closes by itself and the busy toast is
        // shown.
        assertTrue(AppHost.waitFor(() -> call.isFinishing(), 5000));
        assertEquals("The number is busy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        // Has the peer call this user from 1004, which makes the app start InCallView in its
        // incoming state.
        AppHost.EXPLORER.call(AppHost.USER, "1004");
        InCallView call = started(InCallView.class);
        assertEquals("Incoming call", text(call, R.id.txtStatus));
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_acceptCall).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_speaker_incoming).getVisibility());
        // The speaker button on the incoming screen is expected to put the ringer into silent
        // mode.
        call.findViewById(R.id.btn_speaker_incoming).performClick();
        assertTrue(app.getSystemService(AudioManager.class).getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        // Moves the clock on before the accept tap, as with other button taps on this screen.
        AppHost.advance(2200);
        call.findViewById(R.id.btn_acceptCall).performClick();
        // Accepting is seen at the peer as "ANSWER 200", and the timer then starts.
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("ANSWER 200")
                && text(call, R.id.txtTimer).startsWith("00:00:"), 5000));
    }

    @Test
    public void rejectedIncomingCallEndsAndIsInHistory() throws Exception {
        AppHost.EXPLORER.call(AppHost.USER, "1004");
        InCallView call = started(InCallView.class);
        AppHost.advance(2200);
        // Ending while still ringing must reach the peer as "ANSWER 603" and store one type 1
        // history row.
        call.findViewById(R.id.btn_endCall).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("ANSWER 603") && call.isFinishing(), 5000));
        assertEquals(1, history("1004", 1));
    }

    @Test
    public void callCancelledBeforeAnswerIsMissed() throws Exception {
        AppHost.EXPLORER.call(AppHost.USER, "1004");
        InCallView call = started(InCallView.class);
        // The peer cancels before any answer; the screen closes and one type 3 row for 1004 is
        // stored.
        AppHost.EXPLORER.cancel();
        assertTrue(AppHost.waitFor(() -> call.isFinishing() && history("1004", 3) == 1, 5000));
    }

    @Test
    public void muteAndSpeakerToggle() throws Exception {
        InCallView call = connectedCall();
        View mute = call.findViewById(R.id.btn_mute);
        View speaker = call.findViewById(R.id.btn_speaker_outgoing);
        // Both buttons are enabled only once the call is connected, which connectedCall has waited
        // for.
        assertTrue(mute.isEnabled() && speaker.isEnabled());
        mute.performClick();
        // Each mute tap swaps the button drawable, so the resource it was created from shows the
        // current state.
        assertEquals(R.drawable.mute_on_icon, shadowOf(((android.widget.ImageButton) mute).getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(R.drawable.mute_off_icon, shadowOf(((android.widget.ImageButton) mute).getDrawable()).getCreatedFromResId());
        AudioManager audio = app.getSystemService(AudioManager.class);
        speaker.performClick();
        // The speaker button switches AudioManager's speakerphone on, and the next tap switches it
        // off.
        assertTrue(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void holdThroughHoldDialogAndUnholdFromCallViewPause() throws Exception {
        InCallView call = connectedCall();
        call.findViewById(R.id.btn_hold).performClick();
        // The hold button opens a dialog; its dialog_hold entry sends a re-INVITE that the peer
        // records as "INVITE sendonly".
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hold).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("INVITE sendonly"), 5000));
        CallView dialer = Robolectric.buildActivity(CallView.class).setup().get();
        // CallView's pause button opens the same dialog while the call is held, and the same entry
        // now resumes, seen as "INVITE sendrecv".
        dialer.findViewById(R.id.pause).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hold).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("INVITE sendrecv"), 5000));
    }

    @Test
    public void newIntentWithTheKeypadFlagOpensTheKeypad() throws Exception {
        connectedCall();
        ActivityController<InCallView> screen = Robolectric.buildActivity(InCallView.class).setup();
        // Delivering an intent with isDTMF set to true to a running InCallView through onNewIntent
        // is expected to show the keypad.
        screen.newIntent(new Intent(app, InCallView.class).putExtra("isDTMF", true));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.dtmf_layout).getVisibility());
    }

    @Test
    public void dtmfDigitsReachThePeerInOrder() throws Exception {
        InCallView call = connectedCall();
        call.findViewById(R.id.btn_dtmf).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.dtmf_layout).getVisibility());
        // Each digit tap is sent to the peer as its own INFO entry.
        for (int key : new int[] {R.id.one, R.id.five, R.id.star, R.id.pound}) {
            call.findViewById(key).performClick();
        }
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.containsAll(
                Arrays.asList("INFO 1", "INFO 5", "INFO *", "INFO #")), 5000));
        // Finds the first "INFO 1" and compares the four entries from there, so the digits must
        // arrive in tap order with nothing in between.
        int one = AppHost.EXPLORER.received.indexOf("INFO 1");
        assertEquals(Arrays.asList("INFO 1", "INFO 5", "INFO *", "INFO #"),
                AppHost.EXPLORER.received.subList(one, one + 4));
    }

    @Test
    public void backLeavesTheCallWithANotificationAndTheMenuReturnsToIt() throws Exception {
        InCallView call = connectedCall();
        // Back during a connected call finishes the screen instead of ending the call and posts a
        // notification.
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(call.isFinishing());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Call is in progress", shadowOf(notification).getContentText().toString());
        // The notification's content intent must lead back to InCallView.
        assertEquals(InCallView.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
        // The menu's first entry is tapped only after WiFiListener.isOnExplorerNetwork() turns
        // true.
        assertTrue(AppHost.waitFor(() -> WiFiListener.getInstance(app).isOnExplorerNetwork(), 5000));
        ListView entries = menu.findViewById(R.id.menu_screen_list);
        // Clears queued starts so started() sees only the InCallView that the menu tap launches.
        shadowOf(app).clearNextStartedActivities();
        entries.performItemClick(null, 0, 0);
        started(InCallView.class);
    }

    @Test
    public void secondDialDuringACallIsRefused() throws Exception {
        connectedCall();
        dial("1005");
        // A second dial while a call is connected is refused with a toast, and no INVITE reaches
        // 1005.
        assertEquals("Only one call at a time is supported", ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.EXPLORER.received.contains("INVITE 1005"));
    }

    @Test
    public void gsmCallHoldsTheSipCallAndItsEndBringsTheCallBack() throws Exception {
        connectedCall();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Sends the phone state broadcast and lets the looper handle it before the shadow call
        // state is changed.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppHost.idle();
        // A ringing GSM call must put the SIP call on hold, seen at the peer as "INVITE sendonly".
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("INVITE sendonly"), 5000));
        shadowOf(app).clearNextStartedActivities();
        // When the GSM call goes idle the app is expected to bring InCallView back and report
        // state 8 for the current call id.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "555");
        started(InCallView.class);
        assertEquals(8, StateManager.getInstance().getStates(StateManager.callId));
    }
}
