package app.tablelist;

import static com.solrabex.zenratro.AppTestBase.dialogWith;
import static com.solrabex.zenratro.AppTestBase.idle;
import static com.solrabex.zenratro.AppTestBase.press;
import static com.solrabex.zenratro.AppTestBase.viewWith;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;

import java.io.File;
import java.time.Duration;

/**
 * For the Upload tests: the way a user reaches a record's attachment tab (sign in, tap the "Work
 * orders" menu item, a work order's card, the tab), the host's parts (pickers, camera app, system
 * permission dialog, other apps' content) and what the backend stand-in stores.
 */
final class UploadScreens {

    private UploadScreens() {
    }

    /** Signs in as demo and opens work order code's tab named tabText; returns the record's screen. */
    static DynamicActivity openRecordTab(String code, String tabText) throws Exception {
        DynamicActivity record = FormScreens.openRecord(DynamicScreens.openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders"), code);
        View tabView = viewWith(record.findViewById(R.id.tabs), tabText);
        while (!(tabView instanceof TabLayout.TabView)) tabView = (View) tabView.getParent();
        tabView.performClick();
        idle();
        return record;
    }

    /** The upload page of the record's current tab (each page heads itself with its tab's text). */
    static UploadTemplate1Fragment page(DynamicActivity record) {
        String tab = record.tabs.get(record.viewPager.getCurrentItem()).text;
        for (Fragment f : record.getSupportFragmentManager().getFragments())
            if (f instanceof UploadTemplate1Fragment
                    && tab.equals(((TextView) f.getView().findViewById(R.id.PnlHeaderText)).getText().toString()))
                return (UploadTemplate1Fragment) f;
        throw new AssertionError("no upload page on the current tab");
    }

    /** The list row (item view of the recycler) that shows this text. */
    static View rowOf(View page, String text) throws InterruptedException {
        View v = viewWith(page, text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The record screen's save item; waits for the server's answer (a dialog that says answer) and presses OK on it. */
    static void save(DynamicActivity record, String answer) throws InterruptedException {
        FormScreens.tapMenu(record, R.id.itemSave);
        press(dialogWith(answer), true);
    }

    /** The rows the server now holds for the record in the named area of servicePath's screen (row 0 is the template). */
    static com.google.gson.JsonArray storedRows(server.BackendServer server, String servicePath, int id, String area) throws java.io.IOException {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("Token", app.zenratro.service.AppSessionManager.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).getToken());
        request.addProperty("Id", id);
        com.google.gson.JsonObject answer = post(server.baseUrl() + servicePath, request);
        for (com.google.gson.JsonElement tab : answer.getAsJsonArray("Result"))
            for (com.google.gson.JsonElement a : tab.getAsJsonObject().getAsJsonArray("Areas"))
                if (area.equals(a.getAsJsonObject().get("Name").getAsString())) {
                    com.google.gson.JsonArray rows = a.getAsJsonObject().getAsJsonArray("Fields");
                    rows.remove(0);
                    return rows;
                }
        throw new AssertionError("no area " + area);
    }

    static String httpGet(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Taps the page's attach button, then the sheet's option (R.id.attachFile, attachImage or
     * attachCamera); returns the request the page made of the host (picker or camera app).
     */
    static org.robolectric.shadows.ShadowActivity.IntentForResult attach(DynamicActivity record, int option) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the sheet takes one request every two seconds
        while (shadowOf(record).getNextStartedActivityForResult() != null) {
            // earlier requests (the screens' own starts) are not this one
        }
        UploadScreens.page(record).getView().findViewById(R.id.FabUploadTemplate1).performClick();
        idle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(option).performClick();
        idle();
        return shadowOf(record).getNextStartedActivityForResult();
    }

    /** What the system's permission dialog is started with. */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The user's answer in the system's permission dialog, handed back as the platform does. */
    static void answerPermissions(DynamicActivity record, org.robolectric.shadows.ShadowActivity.IntentForResult request, int grant) {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant);
        record.onRequestPermissionsResult(request.requestCode, names, results);
        idle();
    }

    /** The host's answer to a request: the picked Uri (or none, for the camera), RESULT_OK. */
    static void answer(DynamicActivity record, org.robolectric.shadows.ShadowActivity.IntentForResult request, android.net.Uri picked) {
        android.content.Intent result = new android.content.Intent();
        if (picked != null) result.setData(picked);
        shadowOf(record).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Another app's documents (as the system picker hands them over): content Uris with a display
     * name and the bytes of a file, e.g. content://com.android.providers.downloads.documents/document/1.
     */
    public static class PickedDocuments extends android.content.ContentProvider {
        static final String AUTHORITY = "com.android.providers.downloads.documents";
        private static final java.util.List<String[]> documents = new java.util.ArrayList<>();

        /** Offers a document (name, content) to pick; returns its Uri. */
        static android.net.Uri add(String name, byte[] content) throws java.io.IOException {
            if (documents.isEmpty()) org.robolectric.Robolectric.setupContentProvider(PickedDocuments.class, AUTHORITY);
            File file = File.createTempFile("picked", null);
            java.nio.file.Files.write(file.toPath(), content);
            documents.add(new String[]{name, file.getPath()});
            return android.net.Uri.parse("content://" + AUTHORITY + "/document/" + documents.size());
        }

        static void clear() {
            documents.clear();
        }

        String[] of(android.net.Uri uri) {
            return documents.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[]{of(uri)[0], new File(of(uri)[1]).length()});
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(of(uri)[1]), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The device's media store (MediaStore.Images.Media.insertImage writes there): inserted images
     * become files, named as the media provider names them (display name plus the type's extension).
     */
    public static class MediaStoreHost extends PickedDocuments {
        private final java.util.List<String[]> images = new java.util.ArrayList<>();

        static void install() {
            org.robolectric.Robolectric.setupContentProvider(MediaStoreHost.class, android.provider.MediaStore.AUTHORITY);
        }

        @Override
        String[] of(android.net.Uri uri) {
            return images.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            try {
                String name = values.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
                if ("image/jpeg".equals(values.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE))) name += ".jpg";
                images.add(new String[]{name, File.createTempFile("media", ".jpg").getPath()});
                return android.content.ContentUris.withAppendedId(uri, images.size());
            } catch (java.io.IOException e) {
                return null;
            }
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** The document the server stores at docPath (File/GetFile with the app's token), decoded. */
    static byte[] storedFile(server.BackendServer server, String docPath) throws java.io.IOException {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("Token", app.zenratro.service.AppSessionManager.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).getToken());
        request.addProperty("DocumentPath", docPath);
        com.google.gson.JsonObject answer = post(server.baseUrl() + "api/File/GetFile", request);
        return java.util.Base64.getMimeDecoder().decode(answer.getAsJsonObject("Result").get("DocumentBase64").getAsString());
    }

    private static com.google.gson.JsonObject post(String url, com.google.gson.JsonObject request) throws java.io.IOException {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(request.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return com.google.gson.JsonParser.parseString(
                new String(http.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
