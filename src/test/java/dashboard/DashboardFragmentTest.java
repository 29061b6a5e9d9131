/*
 * Checks the dashboard that fills the main screen after sign-in. The shared tiles helper waits
 * until the dashboard is in place and returns its inner list, which other screens' tests also use
 * to tap tiles. The first test checks the captions in order, sends the notification answer once a
 * push token exists, and opens a tile's screen. The second gives the same answer with no token and
 * expects an error dialog instead of a request.
 */
package dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's dashboard, from the program's start: its tiles and the notification prompt. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends ServerTestBase {

    /** The dashboard's tiles, once the main screen shows it. */
    public static RecyclerView tiles(ZenratroManagementActivity zm) throws InterruptedException {
        // getView() stays null until the fragment has created its view, so the test waits for both
        // conditions; reading the grid any earlier would fail.
        waitFor(() -> zm.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout) instanceof DashboardFragment
                && zm.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout).getView() != null);
        UltimateRecyclerView grid = zm.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout)
                .getView().findViewById(R.id.DashboardRV);
        // The tile rows live in this inner RecyclerView, not in the wrapper, so child counts and
        // rowWith work on it.
        return grid.mRecyclerView;
    }

    @Test
    public void tilesOpenTheirScreensAndTheNotificationAnswerReachesTheServer() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        RecyclerView tiles = tiles(zm);
        // getChildCount counts only the rows the RecyclerView has laid out, so this wait, and
        // texts below, rely on all five tiles fitting on screen.
        waitFor(() -> tiles.getChildCount() == 5);
        // The captions are read row by row through textOf, so adding, removing or reordering a
        // tile changes this string.
        assertEquals("\nWork orders\n\nWork requests\n\nAssets\n\nScan asset\n\nAsset map\n", texts(tiles));

        // The token is delivered before the answer, so the answer has a device to send; the second
        // test leaves this step out.
        Launcher.deliverPushToken("device-dashboard");
        press(dialogWith(zm.getString(R.string.bildirim_izni_soru)), true);
        assertTrue(Launcher.notificationsOn("device-dashboard"));
        Launcher.deliverPushToken("device-refreshed"); // a token refresh sends the device with the choice
        assertTrue(Launcher.notificationsOn("device-refreshed"));

        tap(rowWith(tiles, "Work requests"));
        Activity screen = Launcher.next();
        assertTrue(screen instanceof DynamicActivity);
        assertEquals("WorkRequest/GetList", screen.getIntent().getStringExtra("ServicePath"));
    }

    /** Without a push device id the answer can't be sent: the user is told so. */
    @Test
    public void notificationAnswerWithoutADeviceIdIsNotSent() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        // No push token has been delivered in this test, so the answer has no device id and the
        // program shows the cihaz_id_alinamadi dialog instead.
        press(dialogWith(zm.getString(R.string.bildirim_izni_soru)), false);
        assertNotNull(dialogWith(zm.getString(R.string.cihaz_id_alinamadi)));
    }

    /** The tiles' captions in order. */
    private static String texts(RecyclerView tiles) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            out.append(textOf(tiles.getChildAt(i).findViewById(R.id.DashboardText)));
        }
        return out.toString();
    }
}
