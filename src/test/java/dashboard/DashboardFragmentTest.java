package dashboard;

import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.answer;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.deliverPushToken;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.dialogText;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.menuRows;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.rowTexts;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.awaitNotificationStatus;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.tapRow;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.zenratro.MainScreenSteps;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's dashboard, from the program's start: its tiles and the notification prompt. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends ServerTestBase {

    /** The dashboard's tiles, once the main screen shows it. */
    public static RecyclerView tiles(ZenratroManagementActivity zm) throws InterruptedException {
        waitUntil(() -> zm.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout) instanceof DashboardFragment
                && zm.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout).getView() != null);
        UltimateRecyclerView grid = zm.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout)
                .getView().findViewById(R.id.DashboardRV);
        return grid.mRecyclerView;
    }

    @Test
    public void tilesOpenTheirScreensAndTheNotificationAnswerReachesTheServer() throws Exception {
        ZenratroManagementActivity zm = MainScreenSteps.signIn("demo", "demo123");
        RecyclerView tiles = tiles(zm);
        assertEquals("Work orders;Work requests;Assets;Scan asset;Asset map;", rowTexts(tiles, R.id.DashboardText));

        assertTrue(dialogText().contains(zm.getString(R.string.bildirim_izni_soru)));
        deliverPushToken("device-dashboard");
        answer(true);
        assertTrue(awaitNotificationStatus(server.baseUrl(), "device-dashboard", true));
        deliverPushToken("device-refreshed"); // a token refresh sends the device with the choice
        assertTrue(awaitNotificationStatus(server.baseUrl(), "device-refreshed", true));

        tapRow(tiles, R.id.DashboardText, "Work requests");
        Activity screen = Launcher.next();
        assertTrue(screen instanceof DynamicActivity);
        assertEquals("WorkRequest/GetList", screen.getIntent().getStringExtra("ServicePath"));
    }

    /** Without a push device id the answer can't be sent: the user is told so. */
    @Test
    public void notificationAnswerWithoutADeviceIdIsNotSent() throws Exception {
        ZenratroManagementActivity zm = MainScreenSteps.signIn("demo", "demo123");
        tiles(zm);
        waitUntil(() -> menuRows(zm) > 0);
        answer(false);
        assertTrue(dialogText().contains(zm.getString(R.string.cihaz_id_alinamadi)));
    }
}
