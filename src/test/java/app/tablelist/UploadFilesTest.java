/*
 * Drives a work order's Documents tab the way a user does and then asks the backend server over
 * HTTP what it kept. Each test opens a record's tab through UploadScreens, acts on a listed row or
 * on the attach sheet, and saves. It then confirms the server's answer dialog and reads back the
 * stored rows or file bytes. PickedDocuments keeps its list in a static field shared by all tests,
 * so clearHost empties it after each one and the next test's Uris count from document 1 again.
 */
package app.tablelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.webView.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.google.gson.JsonArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Documents tab of a work order: the record's files listed, downloaded, viewed and removed. */
@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest extends ServerTestBase {
    /**
     * Expected byte for byte, trailing newline included, both in the downloaded file and in the
     * body the viewer's URL returns.
     */
    private static final String PLAN = "Conveyor roller lubrication: grease points R1-R12, every 250 h.\n";

    @After
    public void clearHost() {
        // Without this, a later test's first add would find the list non-empty, skip registering
        // the provider and number its Uris after this test's documents.
        UploadScreens.PickedDocuments.clear();
    }

    @Test
    public void filesAreListedDownloadedViewedAndRemoved() throws Exception {
        DynamicActivity record = UploadScreens.openRecordTab("WO-0012", "Documents");
        View page = UploadScreens.page(record).getView();
        // rowOf climbs from the matching text view up to the recycler's item view, so the buttons
        // found below belong to this file's row and not to another's.
        View row = UploadScreens.rowOf(page, "lubrication-plan.txt");

        // downloaded: saved under its name in the device's Downloads
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lubrication-plan.txt");
        row.findViewById(R.id.btnDownload).performClick();
        // Reading before the file exists would fail, so the test waits on its existence before
        // comparing the content.
        waitFor(saved::exists);
        assertEquals(PLAN, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // viewed: the server's viewer page for the file opens in the app's web view
        row.findViewById(R.id.PnlHeader1).performClick();
        // The header click starts another activity, and the test expects it to be the web view
        // screen.
        Activity viewer = Launcher.next();
        assertTrue(viewer instanceof WebViewActivity);
        String url = shadowOf((WebView) viewer.findViewById(R.id.WebViewPnl)).getLastLoadedUrl();
        // Fetching the loaded URL directly shows that it serves the file's own text and not some
        // other page.
        assertEquals(PLAN, UploadScreens.httpGet(url));
        viewer.finish();

        // removed, then saved with the record: the server keeps no document for it
        row.findViewById(R.id.btnRemove).performClick();
        idle();
        // The name is matched as a whole line of the page's text, so a longer name that contains
        // it would not count as still listed.
        assertFalse(textOf(page).contains("\nlubrication-plan.txt\n"));
        UploadScreens.save(record, "WO-0012 was saved.");
        // storedRows drops the template row, so 0 means the removed file was the record's only
        // document and the server kept none after the save.
        assertEquals(0, UploadScreens.storedRows(server, "WorkOrder/GetDetailForm", 12, "Documents").size());
    }

    @Test
    @Config(qualifiers = "h1000dp") // a screen tall enough to show the second work order
    public void twoDocumentsPickedIntoARecordWithNoneAreBothListedAndSaved() throws Exception {
        // WO-0011 starts with no documents, so any stored row must come from this pick.
        DynamicActivity record = UploadScreens.openRecordTab("WO-0011", "Documents");
        ShadowActivity.IntentForResult request = UploadScreens.attach(record, R.id.attachFile);
        Intent result = new Intent();
        // The picks come back as clip data with no data Uri, so the page has to read every clip
        // item. The second item is added below.
        result.setClipData(ClipData.newRawUri("", UploadScreens.PickedDocuments.add("Oil spec.pdf", new byte[]{1})));
        result.getClipData().addItem(new ClipData.Item(UploadScreens.PickedDocuments.add("Checklist.txt", new byte[]{2})));
        shadowOf(record).receiveResult(request.intent, Activity.RESULT_OK, result);

        UploadScreens.rowOf(UploadScreens.page(record).getView(), "Oil spec.pdf");
        UploadScreens.rowOf(UploadScreens.page(record).getView(), "Checklist.txt");
        UploadScreens.save(record, "WO-0011 was saved.");
        // Two rows: both picks, with nothing there before.
        assertEquals(2, UploadScreens.storedRows(server, "WorkOrder/GetDetailForm", 11, "Documents").size());
    }

    @Test
    public void aPickedDocumentIsAddedUnderItsNameAndSavedWithTheRecord() throws Exception {
        DynamicActivity record = UploadScreens.openRecordTab("WO-0012", "Documents");
        byte[] report = "Belt tension 4.2 kN".getBytes(StandardCharsets.UTF_8);
        android.net.Uri picked = UploadScreens.PickedDocuments.add("Inspection report.pdf", report);

        ShadowActivity.IntentForResult request = UploadScreens.attach(record, R.id.attachFile);
        // The file option hands the choice to the system's document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The Uri goes back as the result's data. PickedDocuments answers the page's name query
        // with its display name and serves its bytes through openFile.
        UploadScreens.answer(record, request, picked);

        UploadScreens.rowOf(UploadScreens.page(record).getView(), "Inspection report.pdf");
        UploadScreens.save(record, "WO-0012 was saved.");
        JsonArray stored = UploadScreens.storedRows(server, "WorkOrder/GetDetailForm", 12, "Documents");
        // Two rows: the record's existing document plus the one just added.
        assertEquals(2, stored.size());
        // The server files it under WorkOrder/12/ with its display name, and its content is the
        // picked bytes unchanged.
        assertArrayEquals(report, UploadScreens.storedFile(server, "WorkOrder/12/Inspection report.pdf"));
    }
}
