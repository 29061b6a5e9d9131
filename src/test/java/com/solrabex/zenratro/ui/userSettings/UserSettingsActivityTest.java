package com.solrabex.zenratro.ui.userSettings;

import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.answer;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.awaitNotificationStatus;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.deliverPushToken;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.openMenuItem;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.zenratro.MainScreenSteps;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dashboard.DashboardFragmentTest;

/** User settings from the side menu: the notification state comes from and goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest extends ServerTestBase {

    @Test
    public void notificationStateIsReadFromAndWrittenToTheServer() throws Exception {
        ZenratroManagementActivity zm = MainScreenSteps.signIn("demo", "demo123");
        deliverPushToken("device-settings");
        // the dashboard's prompt: yes
        DashboardFragmentTest.tiles(zm);
        answer(true);
        assertTrue(awaitNotificationStatus(server.baseUrl(), "device-settings", true));

        openMenuItem(zm, "Settings");
        UserSettingsActivity settings = (UserSettingsActivity) Launcher.next();
        CheckBox notifications = settings.findViewById(R.id.checkboxNotification);
        waitUntil(notifications::isChecked);
        assertTrue(notifications.isChecked());

        settings.findViewById(R.id.PnlNotification).performClick();
        assertFalse(notifications.isChecked());
        assertTrue(awaitNotificationStatus(server.baseUrl(), "device-settings", false));

        settings.findViewById(R.id.PnlNotification).performClick();
        assertTrue(awaitNotificationStatus(server.baseUrl(), "device-settings", true));
    }
}
