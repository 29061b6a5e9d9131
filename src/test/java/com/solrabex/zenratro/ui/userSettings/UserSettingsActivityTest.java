package com.solrabex.zenratro.ui.userSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.zenratro.service.PushRegistrationManager;

/**
 * User settings from the side menu: the notification state is written to and read from the server,
 * and a new push token from Firebase is kept and sent with it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest extends ServerTestBase {

    @Test
    public void notificationStateIsWrittenToAndReadFromTheServerAndGoesWithANewToken() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        Launcher.deliverPushToken("device-settings");
        UserSettingsActivity settings = open(zm);
        assertFalse(((CheckBox) settings.findViewById(R.id.checkboxNotification)).isChecked());
        tap(settings.findViewById(R.id.PnlNotification));
        assertTrue(Launcher.notificationsOn("device-settings"));

        settings.finish();
        settings = open(zm);
        assertTrue(((CheckBox) settings.findViewById(R.id.checkboxNotification)).isChecked());

        Launcher.deliverPushToken("device-new");
        assertEquals("device-new", PushRegistrationManager.getInstance(zm).getRegId());
        assertTrue(Launcher.notificationsOn("device-new"));

        tap(settings.findViewById(R.id.PnlNotification));
        assertFalse(Launcher.notificationsOn("device-new"));
    }

    /** Opens the settings from the side menu, once they show the state the server holds. */
    private static UserSettingsActivity open(ZenratroManagementActivity zm) throws InterruptedException {
        Launcher.tapMenu(zm, "Settings");
        UserSettingsActivity settings = (UserSettingsActivity) Launcher.next();
        waitFor(Launcher::requestsAnswered);
        return settings;
    }
}
