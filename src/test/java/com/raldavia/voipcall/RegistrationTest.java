/*
 * Runs SIP account registration end to end against AppHost.EXPLORER, whose bindings map shows
 * which users the server currently holds. The tests cover a successful registration that shows the
 * registered icon on every screen, a wrong password that raises a toast, an unregister that drops
 * the server binding, switching through several accounts, and registering again at launch from a
 * stored success flag. register and account each build a new settings screen and fill it in. Most
 * results are polled with waitFor, because registration finishes after the click returns.
 */
package com.raldavia.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.VoipLauncher;
import com.raldavia.voipcall.ui.registration.RegistrationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppHost {

    /** Opens the settings, sets the password and taps Register; returns the settings screen. */
    static RegistrationView register(String password) throws Exception {
        RegistrationView settings = Robolectric.buildActivity(RegistrationView.class).setup().get();
        ((EditText) settings.findViewById(R.id.password_value)).setText(password);
        // The click registers with whatever user name and domain the screen loaded from stored
        // settings; only the password is set here.
        settings.findViewById(R.id.btn_register).performClick();
        return settings;
    }

    static boolean registeredIconShown(android.app.Activity screen) {
        // The registered state is read from the visibility of right_page_icon1 in the given
        // activity, so the same check works on the settings screen and on the menu.
        return screen.findViewById(R.id.right_page_icon1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void registerShowsTheRegisteredIconEverywhere() throws Exception {
        RegistrationView settings = register(AppHost.PASSWORD);
        assertTrue(AppHost.waitFor(() -> registeredIconShown(settings), 5000));
        assertEquals("Unregister", ((Button) settings.findViewById(R.id.btn_register)).getText().toString());
        // The user appearing in the server's bindings shows that the registration reached the
        // server, not just the UI.
        assertTrue(AppHost.EXPLORER.bindings.containsKey(AppHost.USER));
        // A newly built MenuScreen is checked once with no polling, so it must show the registered
        // state as soon as setup completes.
        MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
        assertTrue(registeredIconShown(menu));
    }

    @Test
    public void wrongPasswordToastsTheFailureAndClearsTheStatus() throws Exception {
        RegistrationView settings = register("wrong");
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Registration failed "), 8000));
        // The toast ends with the SIP status name, which for the wrong password is the forbidden
        // response.
        assertEquals("Registration failed PJSIP_SC_FORBIDDEN", ShadowToast.getTextOfLatestToast());
        assertFalse(registeredIconShown(settings));
        assertFalse(RegistrationManager.getInstance(app).getRegisterStatus());
    }

    @Test
    public void unregisterMakesTheServerDropTheContact() throws Exception {
        RegistrationView settings = register(AppHost.PASSWORD);
        assertTrue(AppHost.waitFor(() -> registeredIconShown(settings), 5000));
        AppHost.advance(2500);
        settings.findViewById(R.id.btn_register).performClick();
        // The caption goes back to Register as soon as the button is clicked. The server dropping
        // the binding is polled separately afterwards.
        assertEquals("Register", ((Button) settings.findViewById(R.id.btn_register)).getText().toString());
        assertTrue(AppHost.waitFor(() -> !AppHost.EXPLORER.bindings.containsKey(AppHost.USER), 5000));
    }

    /** Types the account into a new settings screen; returns the screen. */
    static ActivityController<RegistrationView> account(String user, String password) {
        // Returns the controller rather than the activity, so a caller can drive the lifecycle
        // itself, as the leave-and-destroy loop below does.
        ActivityController<RegistrationView> settings = Robolectric.buildActivity(RegistrationView.class).setup();
        ((EditText) settings.get().findViewById(R.id.user_name_value)).setText(user);
        ((EditText) settings.get().findViewById(R.id.password_value)).setText(password);
        return settings;
    }

    @Test
    public void registerClosesThePreviousAccountAndKeepsTheNewOne() throws Exception {
        // Each pass adds an account on the server, fails once with a wrong password, then
        // registers with the correct one. The last assertion expects the binding to stay for a
        // further second, so a new registration must not be undone later.
        for (String user : new String[] {"0771", "0772", "0773", "0774", "0775"}) {
            AppHost.EXPLORER.passwords.put(user, user);
            RegistrationView settings = account(user, "wrong").get();
            // A new screen can already show registered from the previous pass's account. In that
            // case it is unregistered first, before the new attempt.
            if (registeredIconShown(settings)) {
                settings.findViewById(R.id.btn_register).performClick();
                AppHost.advance(2500);
            }
            settings.findViewById(R.id.btn_register).performClick();
            assertTrue(AppHost.waitFor(() -> "Registration failed PJSIP_SC_FORBIDDEN".equals(ShadowToast.getTextOfLatestToast()), 8000));
            // Clearing the toast record stops this pass's failure toast from satisfying the next
            // pass's wait.
            ShadowToast.reset();
            AppHost.advance(2500);
            ((EditText) settings.findViewById(R.id.password_value)).setText(user);
            settings.findViewById(R.id.btn_register).performClick();
            assertTrue(user, AppHost.waitFor(() -> registeredIconShown(settings) && AppHost.EXPLORER.bindings.containsKey(user), 5000));
            // Here waitFor is expected to time out: the binding must still be present after one
            // second.
            assertFalse(user, AppHost.waitFor(() -> !AppHost.EXPLORER.bindings.containsKey(user), 1000));
        }
        // These two accounts are saved through the leave-screen confirmation dialog instead of the
        // Register button. Each screen is destroyed right after the confirmation.
        for (String user : new String[] {"0776", "0777"}) {
            AppHost.EXPLORER.passwords.put(user, user);
            ActivityController<RegistrationView> settings = account(user, user);
            settings.get().findViewById(R.id.back_container).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settings.pause().stop().destroy();
            assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.bindings.containsKey(user), 5000));
        }
        // After both passes only the later account may remain bound. Saving 0777 must release
        // 0776.
        assertTrue(AppHost.waitFor(() -> !AppHost.EXPLORER.bindings.containsKey("0776")
                && AppHost.EXPLORER.bindings.containsKey("0777"), 5000));
    }

    @Test
    public void launcherRegistersAgainAfterAStoredSuccess() throws Exception {
        // Stores the account and a true registration status in preferences before the launcher
        // starts, so the launcher sees an earlier success and registers again by itself.
        RegistrationManager.getInstance(app).setRegistrationInfo(
                new com.raldavia.voipcall.model.registration.RegistrationInfo(AppHost.USER, AppHost.PASSWORD, "127.0.0.1"));
        app.getSharedPreferences(RegistrationManager.PREF_REG_STATUS, 0).edit()
                .putBoolean(RegistrationManager.REG_STATUS, true).commit();
        Robolectric.buildActivity(VoipLauncher.class).setup();
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.bindings.containsKey(AppHost.USER)
                && RegistrationManager.getInstance(app).isAccountRegistered(), 5000));
    }
}
