/*
 * One test walks the attachment rules in sequence on WO-0012's Documents tab. The order matters:
 * the duplicate check needs report v2.pdf already added, and row counts include the earlier adds.
 * Each rule is shown by what the page lists, which dialog appears or which intent it starts.
 * PickedDocuments is static, so clearHost empties it after the test.
 */
package app.tablelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** The rules the attachment jobs rest on: names of added files, duplicates, several picks, the camera permission. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest extends ServerTestBase {

    @After
    public void clearHost() {
        UploadScreens.PickedDocuments.clear();
    }

    @Test
    public void namesDuplicatesSeveralPicksAndADeniedCamera() throws Exception {
        DynamicActivity record = UploadScreens.openRecordTab("WO-0012", "Documents");
        View page = UploadScreens.page(record).getView();

        // a name's inner dots become spaces; the last part stays the extension
        Uri report = UploadScreens.PickedDocuments.add("report.v2.pdf", bytes("v2"));
        // Picked through the system document picker; the display name the provider reports is
        // report.v2.pdf.
        UploadScreens.answer(record, UploadScreens.attach(record, R.id.attachFile), report);
        // "report.v2.pdf" is listed as "report v2.pdf".
        UploadScreens.rowOf(page, "report v2.pdf");

        // the same name again is refused with a warning, and nothing is added
        Uri again = UploadScreens.PickedDocuments.add("report.v2.pdf", bytes("v2 again"));
        // Same display name with different bytes: the name alone decides the clash.
        UploadScreens.answer(record, UploadScreens.attach(record, R.id.attachFile), again);
        assertNotNull(dialogWith(record.getString(R.string.doc_must_be_unique)));
        // Still two rows, the record's one document plus report v2.pdf, so the refused file was
        // not added.
        assertEquals(2, UploadScreens.page(record).fileAdapter.getAdapterItemCount());

        // several pictures picked at once (file tabs allow several) each become a row
        ShadowActivity.IntentForResult gallery = UploadScreens.attach(record, R.id.attachImage);
        // The gallery request allows several items to be picked.
        assertTrue(gallery.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", UploadScreens.PickedDocuments.add("belt.png", bytes("a")));
        clip.addItem(new ClipData.Item(UploadScreens.PickedDocuments.add("roller.old.png", bytes("b"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Both picks arrive as clip items, with no data Uri on the result.
        shadowOf(record).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, picked);
        idle();
        UploadScreens.rowOf(page, "belt.png");
        // With two inner dots only the last one stays, so "roller.old.png" becomes "roller
        // old.png".
        UploadScreens.rowOf(page, "roller old.png");

        // the camera refused: no camera, but a way to the app's settings
        ShadowActivity.IntentForResult asked = UploadScreens.attach(record, R.id.attachCamera);
        UploadScreens.answerPermissions(record, asked, PackageManager.PERMISSION_DENIED);
        // With the permission denied, no camera activity is started.
        assertNull(shadowOf(record).getNextStartedActivityForResult());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(rationale.getWindow().getDecorView()).contains(record.getString(R.string.camera_permission)));
        // The dialog's positive button leads to the app's settings screen.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(record).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own package.
        assertEquals("package:com.solrabex.beam", settings.getDataString());
    }

    /**
     * UTF-8 bytes of the text, used as file content; only report.v2.pdf's two versions differ in
     * their bytes.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
