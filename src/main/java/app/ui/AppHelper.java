/*
 * Groups UI and device helpers behind one shared instance: alert and progress dialogs, image
 * loading, permission checks, value parsing, file copying, Base64 handling and form field lookup.
 * getInstance stores the given Context in a static field that most methods read only when they
 * run, so callers pass their current Activity first. The dialog, permission and keyboard helpers
 * cast that Context to Activity. The ...OnUi methods move work to the main thread, by posting to
 * the main looper or by runOnUiThread, and then call the private dialog builders. One progress
 * dialog is kept in a field, reused while it exists, and cleared by dismissProgress.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.zenratro.service.PushRegistrationManager;
import app.zenratro.service.RequestBuilderFactory;
import app.dialog.CustomAlertDialog;
import app.enums.AlertType;
import app.enums.ControlType;
import app.enums.DataType;
import app.enums.DialogResponse;

import lombok.SneakyThrows;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class AppHelper {

    // Replaced on every getInstance call and read by every helper at run time, so a posted
    // runnable uses whichever context was set last, not the one current when it was posted.
    private static Context appContext;
    // Created eagerly; its only instance state is progressDialog, so all callers share one
    // progress dialog.
    private static final AppHelper INSTANCE = new AppHelper();
    private AppHelper(){

    }

    // Used as the positive-button callback for Close responses, so tapping the button finishes the
    // Activity held in appContext.
    private static void dismissActivity(final CustomAlertDialog dialog){
        ((Activity)appContext).finish();
    }

    private static void showDialog(final int responseType, final String title,
                                   final String message){
        // Any exception while building or showing is swallowed, so a failed dialog simply does not
        // appear.
        try {
            // Showing a dialog on a finishing Activity is skipped; a non-Activity context also
            // shows nothing.
            if(appContext instanceof Activity && !((Activity)appContext).isFinishing()){
                // Only the three listed responses produce output; no other case is handled.
                switch (DialogResponse.parse(responseType)){
                    case Default:
                        final AlertConfig warning = new AlertConfig(title, message,
                                AlertType.WARNING, false, false, true);
                        RequestBuilderFactory.getInstance(appContext).createFromParams(warning)
                                .setPositiveButton(appContext.getResources().getString(R.string.tamam),
                                        Dialog::dismiss).show();
                        break;
                    case Close:
                        final AlertConfig close = new AlertConfig(title, message,
                                AlertType.ERROR, false, false, true);
                        RequestBuilderFactory.getInstance(appContext).createFromParams(close)
                                .setPositiveButton(appContext.getString(R.string.tamam),
                                        AppHelper::dismissActivity).show();
                        break;
                    case DontShowAgain:
                        // When the user has already opted out, no dialog is shown; instead the
                        // device id state is set to false.
                        if(PushRegistrationManager.getInstance(appContext).getDontShowAgain()){
                            PushRegistrationManager.getInstance(appContext).setDeviceIdState(false);
                            break;
                        }
                        // Uses the five-argument constructor: checkboxChecked and fullWidth are
                        // true, while showCheckbox and showCancelButton remain false.
                        final AlertConfig dontShow = new AlertConfig(title, message,
                                AlertType.ERROR, true, true);
                        final CustomAlertDialog dialog = RequestBuilderFactory.getInstance(appContext)
                                .createFromParams(dontShow);
                        dialog.setPositiveButton(appContext.getString(R.string.tamam),
                                Dialog::dismiss).show();
                        // Runs after show(), on the dialog that is already on screen.
                        dialog.bindDontShowCheckbox();
                        break;
                }
            }
        } catch (Exception ignore){

        }
    }

    // Opens a second error dialog whose message is the raw stack trace, titled with the
    // error_detail string.
    private static void showErrorDetail(final String stackTrace, final CustomAlertDialog dialog){
        RequestBuilderFactory.getInstance(appContext).createByCodes(appContext.getResources().getString(R.string.error_detail),
                        stackTrace, AlertType.ERROR, false, false,
                        true).setPositiveButton(appContext.getResources().getString(R.string.tamam),
                        Dialog::dismiss).show();
    }

    // Shows a warning with a single dismiss button, plus a details button when a stack trace is
    // given.
    private static void showWarningDialog(final String title, final String message, final String stackTrace){
        try {
            if(appContext instanceof Activity && !((Activity)appContext).isFinishing()){
                final CustomAlertDialog dialog = RequestBuilderFactory.getInstance(appContext).createByCodes(title,
                        message + " ", AlertType.WARNING, false, false,
                        true);
                dialog.setPositiveButton(appContext.getResources().getString(R.string.tamam),
                        Dialog::dismiss);
                // An empty trace and the literal text "null" (what string conversion yields for a
                // null reference) both count as no trace, so no details button is added.
                if(!TextUtils.isEmpty(stackTrace) && !stackTrace.equals("null")){
                    dialog.setDetailsVisible(true);
                    dialog.setDetailsButton(appContext.getResources().getString(R.string.error_detail),
                            errorDialog -> showErrorDetail(stackTrace, errorDialog));
                }
                dialog.show();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


    // Must be called before any other method, because appContext is only set here.
    public static AppHelper getInstance(final Context context){
        appContext = context;
        return INSTANCE;
    }

    // Returns false when no active network exists; otherwise true for a network that is connected
    // or still connecting.
    public boolean isNetworkAvailable(){
        final ConnectivityManager connectivityManager = (ConnectivityManager) appContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    // Null or empty input gives false; otherwise the result is whatever Color.parseColor accepts,
    // e.g. "#FF0000" gives true and "xyz" gives false.
    public boolean isValidColor(final String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                Color.parseColor(color);
            } catch (IllegalArgumentException ignore) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Converts the text according to the DataType code and casts the result to clazz; a parse
    // failure, a clazz that does not match (e.g. Integer data requested as String.class), or an
    // unhandled type all give null. For example, Integer with "42" and Integer.class gives 42.
    public <T> T parseValue(final int dataType, final String value, final Class<T> clazz) {
        try {
            final DataType type = DataType.parse(dataType);
            switch (type) {
                case String:
                    return clazz.cast(value);
                case Integer:
                    return clazz.cast(Integer.parseInt(value));
                case Double:
                    return clazz.cast(Double.parseDouble(value));
                case Date:
                    // Date and DateTime patterns come from string resources, so they follow the
                    // app's configured format; the formatter uses the default locale and time
                    // zone.
                    SimpleDateFormat sdf = new SimpleDateFormat
                            (appContext.getString(R.string.dateFormat));
                    return clazz.cast(sdf.parse(value));
                case Bool:
                    return clazz.cast(Boolean.parseBoolean(value));
                case Time:
                    // Time always uses the 24-hour "HH:mm" pattern, e.g. "14:30" parses to a Date
                    // on the epoch day at 14:30 local time.
                    sdf = new SimpleDateFormat
                            ("HH:mm");
                    return clazz.cast(sdf.parse(value));
                case DateTime:
                    sdf = new SimpleDateFormat(appContext.getString(R.string.dateTimeFormat));
                    return clazz.cast(sdf.parse(value));
            }
        } catch (Exception ignore) {
            return null;
        }
        return null;
    }

    public Field findField(final List<Field> fields, final String controlId) {
        // Returns the first field whose control id equals controlId, or null if none does; a null
        // controlId never matches because String.equals(null) is false.
        return Linq.stream(fields).where(field -> hasControlId(controlId, field)).select(AppHelper::passThroughField).firstOrNull();
    }

    // Loads in two stages: first from Picasso's memory or disk cache only (NetworkPolicy.OFFLINE),
    // and only if that fails, again with the normal network policy. An empty or null url leaves
    // the ImageView untouched.
    public void loadImage(final String url, final ImageView imageView, final Drawable errorDrawable) {
        if (!TextUtils.isEmpty(url)) {
            final Picasso picasso = Picasso.get();
            picasso.setIndicatorsEnabled(false);
            picasso.load(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.picasso_loading)
                    .error(errorDrawable) // Yükleme başarısız olursa 'error' resmini kullan
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // Diskte cache yoksa ağdan yükle
                            Picasso.get()
                                    .load(url)
                                    .error(errorDrawable) // Yine de 'error' resmini kullan
                                    .placeholder(R.drawable.picasso_loading)
                                    .into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                        }
                                    });
                        }
                    });
        }
    }

    // Same cache-first, then-network scheme as loadImage; Picasso's resizeDimen takes dimension
    // resource IDs, so width and height must be R.dimen ids, not pixel values.
    public void loadResizedImage(final String url, final ImageView imageView,
                                 final Drawable errorDrawable,
                                 final int width, final int height){
        if (!TextUtils.isEmpty(url)) {
            final Picasso picasso = Picasso.get();
            picasso.setIndicatorsEnabled(false);
            picasso.load(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.picasso_loading)
                    .error(errorDrawable) // Yükleme başarısız olursa 'error' resmini kullan
                    .resizeDimen(width, height)
                    .into(imageView, new Callback.EmptyCallback() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // Diskte cache yoksa ağdan yükle
                            Picasso.get()
                                    .load(url)
                                    .error(errorDrawable) // Yine de 'error' resmini kullan
                                    .placeholder(R.drawable.picasso_loading)
                                    .resizeDimen(width, height)
                                    .into(imageView);
                        }
                    });
        }
    }

    // Only perms[0] is checked and used for the rationale test, although the whole array is
    // requested. The returned value is the state before any request, so a later grant arrives
    // through the Activity's permission callback with request code 0.
    public int checkPermissions(final String[] perms, final String text){
        final int status = PackageManager.PERMISSION_GRANTED;
        final int result = ContextCompat.checkSelfPermission(appContext, perms[0]);
        if (result != status) {
            // When a rationale is due, an indefinite Snackbar waits for the user to tap OK before
            // asking again; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext, perms[0])) {
                Snackbar.make((((Activity)appContext).findViewById(android.R.id.
                                        content)), text, Snackbar.LENGTH_INDEFINITE)
                        .setAction(appContext.getString(R.string.OK),
                                view -> requestPermissionsAgain(perms, view)).show();
            } else {
                ActivityCompat.requestPermissions((Activity)appContext, perms, 0);
            }
        }
        return result;
    }

    // Requests the full array with the same request code 0 as the direct path in checkPermissions.
    private static void requestPermissionsAgain(final String[] permissions, final View view){
        ActivityCompat.requestPermissions((Activity)appContext, permissions, 0);
    }

    // Does nothing when appContext is not an Activity; otherwise showProgress runs on that
    // Activity's UI thread.
    public void showProgressOnUi(final String title, final String message){
        try {
            if(appContext instanceof Activity){
                ((Activity)appContext).runOnUiThread(() -> showProgress(title, message));
            }
        } catch (Exception ignored){

        }
    }

    // The cancelable flag takes effect only if this call creates the progress dialog.
    public void showCancelableProgressOnUi(final String title, final String message, final boolean cancelable){
        try {
            if(appContext instanceof Activity){
                ((Activity)appContext).runOnUiThread(() -> showCancelableProgress(title,
                        message, cancelable));
            }
        } catch (Exception ignored){

        }
    }

    // Uses the dateTimeFormat resource; text that does not match it gives null.
    public Date parseDateTime(final String dateTime){
        final String dateFormat = appContext.getString(R.string.dateTimeFormat);
        @SuppressLint("SimpleDateFormat") final DateFormat format = new SimpleDateFormat(dateFormat);
        try {
            return format.parse(dateTime);
        } catch (ParseException ignore) {
            return null;
        }
    }

    // Both bounds are exclusive, so a checkDate equal to startDate or endDate gives false.
    public Boolean isDateInRange(Date startDate, Date endDate, Date checkDate) {
        return checkDate.after(startDate) && checkDate.before(endDate);
    }

    // Lombok's SneakyThrows lets an IOException escape without a throws clause. The file is copied
    // into CertCache under the app's external files directory, using the Uri's display name. A
    // file with the same name is overwritten.
    @SneakyThrows
    public String copyUriToCache(final Uri uri) {
        try (final InputStream inputStream = appContext.getContentResolver().openInputStream(uri)) {
            // Null is returned when the resolver cannot open the Uri, when the folder cannot be
            // created, or when the target falls outside the folder.
            if (inputStream == null) return null;
            final File inputFolder = new File(appContext.getExternalFilesDir(null),
                    "CertCache");
            if (inputFolder.exists() || inputFolder.mkdirs()) {
                // getName() keeps only the last path segment of the display name; a null name
                // becomes the text "null" through String.valueOf.
                final File dstFile = new File(inputFolder,
                        new File(String.valueOf(getFileName(uri))).getName());
                // Rejects names whose canonical path leaves the folder, e.g. ".." resolves to the
                // parent directory and fails the prefix test.
                if (!dstFile.getCanonicalPath().startsWith(
                        inputFolder.getCanonicalPath() + File.separator)) {
                    return null;
                }
                final String dstPath = dstFile.getAbsolutePath();
                try (final OutputStream out = new FileOutputStream(dstPath)) {
                    final byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
                return dstPath;
            }
        }
        return null;
    }

    public void showDialogOnUi(final String title, final String message, final int responseType){
        // Posts to the main looper, so callers on any thread can use it; the argument order
        // differs from showDialog, which takes responseType first.
        new Handler(appContext.getMainLooper()).post(() -> showDialog(responseType, title, message));
    }

    public void showWarningOnUi(final String title, final String message, final String stackTrace){
        new Handler(appContext.getMainLooper()).post(() -> showWarningDialog(title, message, stackTrace));
    }

    // Decodes the Base64 body and writes it to the public Downloads folder under fileName,
    // replacing any existing content.
    public void saveBase64File(final String body, final String fileName) {
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),fileName);
        final byte[] data = Base64.decode(body, Base64.DEFAULT);
        if(!file.exists()) {
            try {
                // A failed create only shows a toast; the write below is still attempted.
                file.createNewFile();
            } catch(Exception e) {
                Toast.makeText(appContext,appContext.getString(R.string.web_servis_hatasi),Toast.LENGTH_LONG).show();
            }
        }
        try (final FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
        } catch (Exception ex) {
            Toast.makeText(appContext, appContext.getString(R.string.web_servis_hatasi), Toast.LENGTH_LONG).show();
            // The progress dialog is dismissed on both the failure and the success path, and each
            // path shows its own toast.
            AppHelper.getInstance(appContext).dismissProgressOnUi();
            return;
        }
        AppHelper.getInstance(appContext).dismissProgressOnUi();
        Toast.makeText(appContext, appContext.getString(R.string.download_file), Toast.LENGTH_LONG).show();
    }

    // An invalid or empty color falls back to the green drawable when control is true and to the
    // red one otherwise; a valid color gives a filled rectangle with a 15-pixel corner radius.
    @SuppressLint("UseCompatLoadingForDrawables")
    public Drawable getButtonBackground(final String buttonColor, final boolean control){
        if(!isValidColor(buttonColor)){
            return appContext.getDrawable(control ? R.drawable.green_button_background :
                    R.drawable.red_button_background);
        }
        final int color = Color.parseColor(buttonColor);
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(15F);
        return shape;
    }

    // Reads file.length() bytes with one read call and returns them Base64-encoded; an IOException
    // gives null.
    public String readFileAsBase64(final File file){
        String body = null;
        try (final FileInputStream fis = new FileInputStream(file)) {
            @SuppressLint("ObsoleteSdkInt") final byte[] bytes = new byte[(int)file.length()];
            fis.read(bytes);
            body = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException ignore) {

        }

        return body;
    }

    // Base64.DEFAULT appends line breaks, e.g. "abc" encodes to "YWJj" followed by a newline.
    public String encodeBase64(final String text){
        final byte[] buffer = text.getBytes();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    // Maps the numeric code to its ControlType; any value outside the listed cases falls back to
    // TextBox.
    public ControlType toControlType(final int controlType){
        switch (ControlType.parse(controlType)) {
            case Label:
                return ControlType.Label;
            case TextBox:
                return ControlType.TextBox;
            case Checkbox:
                return ControlType.Checkbox;
            case Combobox:
                return ControlType.Combobox;
            case DatePicker:
                return ControlType.DatePicker;
            case TimePicker:
                return ControlType.TimePicker;
            case DateTimePicker:
                return ControlType.DateTimePicker;
            case ComboboxWithBarcode:
                return ControlType.ComboboxWithBarcode;
            case Attachment:
                return ControlType.Attachment;
        }
        return ControlType.TextBox;
    }

    private static boolean hasControlId(final String controlId, final Field field){
        return field.control.id.equals(controlId);
    }

    @SuppressLint("Range")
    public String getFileName(final Uri uri) {
        String result = null;
        try (final Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null,
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex
                        (OpenableColumns.DISPLAY_NAME));
            }

        }
        return result;
    }

    // Returns {width, height} in pixels from Display.getSize, and falls back to DisplayMetrics
    // when either value is zero.
    public int[] getScreenSize(){
        final int[] screenSizes = new int[2];
        final Display display = ((WindowManager)appContext.
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point outPoint = new Point();
        display.getSize(outPoint);
        screenSizes[0] = outPoint.x;
        screenSizes[1] = outPoint.y;
        if(!hasNonZeroSize(screenSizes)) {
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            screenSizes[0] = metrics.widthPixels;
            screenSizes[1] = metrics.heightPixels;
        }
        return screenSizes;
    }

    // Identity projection for Linq select in groupFieldsByArea.
    private static Field identityField(final Field f){
        return f;
    }

    // True when both fields refer to the same control id; f1's id is the argument to equals.
    private static boolean hasSameControl(final Field f1, final Field f2){
        return f2.control.id.equals(f1.control.id);
    }

    private boolean hasNonZeroSize(final int[] screenSize){
        return screenSize[0] != 0 && screenSize[1] != 0;
    }

    // Identity projection for Linq select in findField.
    private static Field passThroughField(final Field f1){
        return f1;
    }

    // Builds one new Area per input area, in the same order. Each new Area holds a single inner
    // list of the given fields whose control id appears in any of that area's field lists. Order
    // follows fields, not the area, and a field matching in two inner lists is added twice.
    // Example: area lists [[A],[B]] with fields [B, A, C] give [[B, A]]. Only fields is set on
    // each new Area.
    public List<Area> groupFieldsByArea(final List<Area> areas, final List<Field> fields){
        final List<Area> newAreas = new ArrayList<>();
        for(final Area area : areas) {
            final Area areaFields = new Area();
            final List<Field> tempFields = new ArrayList<>();
            for (final Field field : fields) {
                for (final List<Field> areaField : area.fields) {
                    final Field temp = Linq.stream(areaField).where(field1 -> hasSameControl(field, field1))
                            .select(AppHelper::identityField).firstOrNull();
                    if (temp != null) {
                        tempFields.add(field);
                    }
                }
            }
            areaFields.fields = new ArrayList<>();
            areaFields.fields.add(tempFields);
            newAreas.add(areaFields);
        }
        return newAreas;
    }

    public void hideKeyboard() {
        try {
            final InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view, getCurrentFocus returns null, and the resulting exception is
            // swallowed, so nothing happens.
            imm.hideSoftInputFromWindow(((Activity)appContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch(Exception ignored){

        }
    }

    // One progress dialog shared by the show and dismiss methods; null means the next show creates
    // a fresh one.
    private CustomAlertDialog progressDialog;

    // Creates the dialog once as cancelable; later calls only update the title and message, and
    // call show() if it is hidden.
    private void showProgress(final String title, final String message) {
        if (!((Activity) appContext).isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new CustomAlertDialog(appContext, AlertType.PROGRESS);
                progressDialog.setCancelable(true);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    // An existing dialog keeps the cancelability it was created with; the argument applies only on
    // creation.
    private void showCancelableProgress(final String title, final String message, final boolean cancelable) {
        if (!((Activity) appContext).isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new CustomAlertDialog(appContext, AlertType.PROGRESS);
                progressDialog.setCancelable(cancelable);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    // Does nothing for a non-Activity context; otherwise dismissProgress runs on the UI thread.
    public void dismissProgressOnUi() {
        try {
            if (appContext instanceof Activity) {
                ((Activity) appContext).runOnUiThread(() -> dismissProgress((Activity) appContext));
            }
        } catch (Exception ignored){
        }
    }

    private void dismissProgress(Activity activity){
        try {
            // For a finishing Activity the reference is only dropped, without dismissing, so the
            // next show builds a new dialog.
            if (!activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else {
                progressDialog = null;
            }
        } catch (IllegalArgumentException ignored){

        }
    }


    // Reads the high_text_contrast_enabled secure setting, where 1 means on; a missing value
    // counts as 0.
    public boolean isHighTextContrast(){
        return Settings.Secure.getInt(appContext.getContentResolver(),
                "high_text_contrast_enabled", 0) == 1;
    }
}
