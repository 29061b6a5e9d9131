/*
 * Tests the Pictures tab from camera to server: permission, capture through the app's file
 * provider, the drawing sheet with its colour picker, the picture row and the save. Native
 * graphics mode gives bitmaps real pixels, so drawn colours can be read back and compared.
 * prepareHost installs MediaStoreHost before each test, so images inserted into the media store
 * become temporary files whose names get ".jpg" for JPEG content. The stroke helper sends one
 * touch gesture to the canvas, and find locates a view by class where no id is used.
 */
package app.tablelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.skydoves.colorpickerview.ColorPickerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ZoomableImageView;
import com.solrabex.zenratro.helpers.CanvasView;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.List;

import app.ui.AppHelper;

/** The Pictures tab of a work order: a photo taken, drawn on (and cleared), shown and saved with the record. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPicturesTest extends ServerTestBase {

    @Before
    public void prepareHost() throws Exception {
        // Registers under the media store's authority, so inserts made while saving the picture
        // land here and not in an empty provider.
        UploadScreens.MediaStoreHost.install();
    }

    @Test
    public void aPhotoIsTakenDrawnOnShownAndSavedWithTheRecord() throws Exception {
        DynamicActivity record = UploadScreens.openRecordTab("WO-0012", "Pictures");

        // the camera asks for the permission first; the user grants it and the camera app opens
        ShadowActivity.IntentForResult asked = UploadScreens.attach(record, R.id.attachCamera);
        // Before the camera, the first request the page makes is the system permission dialog,
        // recognised by its action.
        assertEquals(UploadScreens.REQUEST_PERMISSIONS, asked.intent.getAction());
        // Marks CAMERA as granted on the application; answerPermissions then hands the grant back
        // to the activity, after which the camera app is started.
        shadowOf(record.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UploadScreens.answerPermissions(record, asked, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult camera = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera app writes its photo where the app asked (through the app's file provider)
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is asked to write through the app's file provider and not to a raw file path.
        assertEquals("com.solrabex.beam.provider", output.getAuthority());
        // A 120 by 80 white JPEG written to that Uri, as a camera app would write it; the 120
        // width is checked after drawing and after the save.
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (OutputStream out = record.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The camera returns RESULT_OK with no data; the page finds the photo at the Uri it handed
        // out.
        shadowOf(record).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        idle();

        // the drawing sheet: a blue pen from the colour picker, one stroke across the photo
        Dialog sheet = ShadowDialog.getLatestDialog();
        CanvasView canvas = sheet.findViewById(R.id.canvasView);
        sheet.findViewById(R.id.colorSelectButton).performClick();
        idle();
        // The colour picker opens as its own AlertDialog, so it is now the latest dialog and not
        // the drawing sheet.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = find(picker.getWindow().getDecorView(), ColorPickerView.class);
        wheel.selectByHsvColor(Color.BLUE);
        // The colour the wheel reports after selecting blue may not equal Color.BLUE exactly, so
        // pixels are compared with this value.
        int pen = wheel.getColor();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Draws the view once into a scratch bitmap of its own size before any stroke reaches it.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // A line from 10% to 90% of the width at half height. (60, 40) is the centre of the 120 by
        // 80 photo and lies on that line.
        stroke(canvas, 0.1f, 0.9f);
        assertEquals(pen, canvas.getDrawnBitmap().getPixel(60, 40));
        // cleared, the photo is as taken again; then drawn on once more
        sheet.findViewById(R.id.clearDrawButton).performClick();
        // After clearing, the centre pixel no longer has the pen's colour; the stroke below is the
        // one that gets confirmed.
        assertNotEquals(pen, canvas.getDrawnBitmap().getPixel(60, 40));
        stroke(canvas, 0.1f, 0.9f);
        sheet.findViewById(R.id.confirmButton).performClick();
        idle();

        // shown on the tab after the record's rows (template, roller.png), and written into the record's area as a new picture
        com.marshalchen.ultimaterecyclerview.UltimateRecyclerView list = UploadScreens.page(record).getView().findViewById(R.id.UploadTemplate1RV);
        // Row index 2 is the new picture, after the template row and roller.png.
        ZoomableImageView shown = find(com.solrabex.zenratro.ui.dynamic.DynamicScreens.row(list, 2), ZoomableImageView.class);
        Bitmap drawn = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(120, drawn.getWidth());
        // The check uses bounds rather than equality. The white photo has red 255 there, so red
        // below 100 with blue above 150 means the blue stroke survived into the shown bitmap.
        assertTrue(Color.blue(drawn.getPixel(60, 40)) > 150 && Color.red(drawn.getPixel(60, 40)) < 100);
        List<Field> row = record.getFieldsAt(3, 0).get(2);
        // The row is flagged as a picture added on the device, not one the server already held.
        assertEquals("true", AppHelper.getInstance(record).findField(row, "IsNewPicture").control.value);
        String fileName = AppHelper.getInstance(record).findField(row, "FileName").control.value;
        // The assertion message is the file name itself, so a failure shows the name actually
        // given.
        assertTrue(fileName, fileName.endsWith(".jpg"));
        Launcher.screenshot(record, "upload-picture");

        // saved with the record: the server keeps the drawn picture beside the one it had
        UploadScreens.save(record, "WO-0012 was saved.");
        JsonArray stored = UploadScreens.storedRows(server, "WorkOrder/GetDetailForm", 12, "Pictures");
        // Two rows: roller.png, which the record already had, plus the drawn picture.
        assertEquals(2, stored.size());
        byte[] kept = UploadScreens.storedFile(server, "WorkOrder/12/" + fileName);
        // Decoding what the server returns and finding width 120 shows the photo kept its size
        // through drawing and upload.
        assertEquals(120, BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
    }

    @Test
    public void twoPhotosAreBothListedAndSavedBesideTheRecordsPicture() throws Exception {
        DynamicActivity record = UploadScreens.openRecordTab("WO-0012", "Pictures");
        // Granted in advance, so each attach below starts the camera directly, without a
        // permission request in between.
        shadowOf(record.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult camera = UploadScreens.attach(record, R.id.attachCamera);
            try (OutputStream out = record.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                // A blank 60 by 40 photo; these pictures are confirmed without any drawing.
                Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            shadowOf(record).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
            idle();
            // Each capture opens the drawing sheet, and confirming it unchanged adds the picture.
            ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
            idle();
        }
        UploadTemplate1Fragment page = UploadScreens.page(record);
        int newPictures = 0;
        for (int i = 0; i < page.imageAdapter.getAdapterItemCount(); i++)
            if ("true".equals(AppHelper.getInstance(record).findField(page.imageAdapter.getItem(i), "IsNewPicture").control.value)) newPictures++;
        assertEquals(2, newPictures);
        UploadScreens.save(record, "WO-0012 was saved.");
        // Three rows: the record's existing picture plus both new ones.
        assertEquals(3, UploadScreens.storedRows(server, "WorkOrder/GetDetailForm", 12, "Pictures").size());
    }

    /** A finger drawn across the canvas's middle, from fraction from to fraction to of its width. */
    private static void stroke(CanvasView canvas, float from, float to) {
        // The stroke runs along half the canvas's height; x positions are fractions of its width,
        // measured at call time.
        float y = canvas.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at from, a move to to 20 ms later and up at to after 40 ms all share one down time,
        // so the canvas treats them as one gesture.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, canvas.getWidth() * from, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, canvas.getWidth() * to, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, canvas.getWidth() * to, y, 0));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in child order: returns the first view of the class, the root included, or
        // null if there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }
}
