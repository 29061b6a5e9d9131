/*
 * Shows one form tab's attachments as a list, either as file rows or as picture rows, and lets the
 * user add documents, gallery images or camera photos; each photo first passes through a drawing
 * canvas. onViewReady takes the tab's rows from the hosting DynamicActivity, or from SecurePrefs
 * when offline, and keeps one row as a template, attachmentFields. Picks return through
 * onActivityResult to addUriAttachment and addAttachment, which reject duplicates.
 * commitAttachments then clones the template for each new file, fills it with fillFileField, feeds
 * the rows through refreshRows into pendingRows and pushes them back with syncPictureValues.
 * pendingRows is the one list object that either adapter holds, so every refresh changes it in
 * place; attachments holds the loaded rows and the new picks the adapters act on.
 */
package app.tablelist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ZoomableImageView;
import com.solrabex.zenratro.helpers.CanvasView;
import com.solrabex.zenratro.restApi.models.GetFileResult;
import com.solrabex.zenratro.restApi.models.GetFileUrlResult;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Control;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.webView.WebViewActivity;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;
import app.enums.AlertType;
import app.enums.ControlType;
import app.ui.AppHelper;
import app.ui.AttachmentItem;
import app.ui.SecurePrefs;

import mehdi.sakout.fancybuttons.FancyButton;

import app.base.BaseFragment;
import app.files.FileInfo;
import app.zenratro.callback.ApiCallback2;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

/**
 * Implements View.OnClickListener only for the three buttons of the attach bottom sheet, which
 * ensureAttachSheet wires to this fragment.
 */
public class UploadTemplate1Fragment extends BaseFragment implements View.OnClickListener {
    private UltimateRecyclerView recyclerView;
    protected FileUploadAdapter fileAdapter;
    protected AttachmentImageAdapter imageAdapter;
    /**
     * Stays -1 until onCreate copies the TabPosition argument; every call into the activity's tabs
     * and areas uses this index.
     */
    private Integer tabPosition = -1;
    /**
     * Shown in the header text view and, in offline mode, used as the preference key under which
     * the template row's JSON is stored.
     */
    private String headerText="";
    /**
     * Set by launchCamera to the temp file the camera writes into, and read back in
     * onActivityResult to decode the photo.
     */
    private String photoPath;
    private boolean readOnly;
    private View rootView;
    /**
     * Gson deep copy of the tab's loaded rows, so edits here do not touch the Field objects the
     * activity holds until they are pushed back.
     */
    private List<List<Field>> rows = new ArrayList<>();
    /**
     * The single list instance both adapters are built on; refreshRows and clearInternal mutate
     * it, so it must never be reassigned.
     */
    private final List<List<Field>> pendingRows = new ArrayList<>();
    /**
     * Template row cloned for every new attachment: the first loaded row online, or the stored
     * JSON offline, plus a FilePath label field.
     */
    private List<Field> attachmentFields = new ArrayList<>();
    /**
     * Rows soft-deleted by FileUploadAdapter.deleteRow; commitAttachments puts them back so they
     * stay in the list with IsDelete set.
     */
    private List<List<Field>> removedRows = new ArrayList<>();
    /**
     * Reset to a fresh list on each activity result and then filled with the URI strings picked in
     * that result.
     */
    private ArrayList<String> selectedUris = new ArrayList<>();
    /**
     * Debounce flag for startAttach; it is false for two seconds after each attach action so
     * repeated taps start only one picker.
     */
    private boolean canRequest = true;
    private final Gson gson = new Gson();
    private BottomSheetDialog attachDialog;
    /**
     * Local attachments: loaded rows (isExisting true) and newly picked files (isExisting false),
     * which commitAttachments turns into rows.
     */
    private final List<AttachmentItem> attachments = new ArrayList<>();
    private DynamicActivity activity;
    /**
     * Used both as the camera permission request code and as the camera activity request code, so
     * both callbacks compare against it.
     */
    private final int cameraRequestCode = 100;
    /**
     * Set in onViewReady from the tab attribute; it selects the adapter, the field types and ids
     * fillFileField writes, and single or multiple image picking.
     */
    private boolean isPictureTab =false;

    /**
     * Adds a new, not yet existing attachment unless it clashes with one already listed; a clash
     * shows a warning dialog and adds nothing.
     */
    private void addAttachment(String fileName, String path) {
// items var
        if (attachments.size() != 0) {
            boolean itemExist = false;
            for (AttachmentItem attachment : attachments) {

                // The test is a substring match in either field, so an existing name such as
                // "report 2" also blocks a new file named "report".
                if (attachment.path.contains(path) || attachment.fileName.contains(fileName)) {
                    itemExist = true;
                    break;
                }
            }
            // item exist

            if (itemExist) {
                var dialog = RequestBuilderFactory.getInstance(activity).createByCodes(
                        StyleManager.getInstance(activity).getApplicationName(),
                        this.getResources().getString(R.string.doc_must_be_unique),
                        AlertType.WARNING,
                        false,
                        false,
                        true);
                dialog.setPositiveButton(this.getResources().getString(R.string.tamam), Dialog::dismiss).show();
                return;
            }
        }
        attachments.add(new AttachmentItem(fileName, path, false));
    }

    /**
     * Returns the text after the last dot, for example "scan.final.pdf" gives "pdf"; a name
     * without a dot comes back whole.
     */
    private String getExtension(String uri) {
        String[] split = uri.split("\\.");
        List<String> list = new ArrayList<>();
        Collections.addAll(list, split);
        return list.get(list.size() - 1);
    }

    /**
     * Fills a cloned template row for one picked file: the name field gets selectedValue plus the
     * source extension, and the attachment field gets the file's Base64 content.
     */
    private void fillFileField(Collection<Field> row, String path, String selectedValue, boolean isBase64) {
        // Picture tabs keep the file in the Attachment-typed field and the name in FileName; file
        // tabs use the FileUpload field and DocPath.
        Field attachmentField = isPictureTab?
                findFieldByType(row, ControlType.Attachment.getValue())
                :findFieldByType(row, ControlType.FileUpload.getValue());
        Field docPathField=isPictureTab?
                findFieldById(row,"FileName")
                 :findFieldById(row, "DocPath");
        if(isPictureTab){
            Field isNewPictureField=findFieldById(row, "IsNewPicture");
            if(isNewPictureField!=null)
                isNewPictureField.control.value="true";
        }
        // File rows need both fields; without them the method returns before anything is written.
        // Picture rows go straight to the try block.
        if(!isPictureTab){
            if (attachmentField == null ||
                    attachmentField.control == null ||
                    docPathField == null ||
                    docPathField.control == null) return;
            // The raw URI is written first, so if the copy below throws, DocPath still holds the
            // picked path.
            docPathField.control.value = path;
            fileAdapter.notifyItemChanged(0, attachmentField);
        }
        try {
            FileInfo file = FileInfo.fromUri(activity, Uri.parse(path));
            File f = new File(path);
            assert file != null;
            // The only caller passes isExisting, which is false for every item it reaches, so the
            // name comes from FileInfo.
            String fileName = !isBase64 ? file.getName() : f.getName();
            assert fileName != null;
            // For example selectedValue "invoice" and a source named "scan.pdf" give
            // "invoice.pdf", which goes to both the name field and the attachment's fileName.
            var cfFileName = selectedValue + "." + getExtension(fileName);

            docPathField.control.value = cfFileName;
            attachmentField.control.attribute.fileName = cfFileName;
            // The file is first copied into the cache by AppHelper, and the control value becomes
            // the Base64 text of that copy.
            attachmentField.control.value=AppHelper.getInstance(activity).readFileAsBase64(
                    new File(AppHelper.getInstance(activity).copyUriToCache(file.getPath())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(isPictureTab)
            imageAdapter.notifyItemChanged(0,attachmentField);
        else
            fileAdapter.notifyItemChanged(0,attachmentField);
    }

    /**
     * Records the URI and registers it under its display name without extension, for example
     * "photo.jpg" becomes "photo".
     */
    private void addUriAttachment(String uriString) {

        selectedUris.add(uriString);
        Uri uri = Uri.parse(uriString);
        var fileInfo = FileInfo.fromUri(activity, uri);
        String fileName = stripExtension(fileInfo.getName());
        addAttachment(fileName, uriString);
    }

    /**
     * Rebuilds the whole adapter list from loaded rows, soft-deleted rows and every new
     * attachment, then writes the result back to the activity.
     */
    private void commitAttachments() {
        List<List<Field>> newFileViews = new ArrayList<>();
        // pendingRows is emptied first, so re-adding every new attachment on each commit keeps
        // earlier picks without listing them twice.
        if(isPictureTab)
            imageAdapter.clearInternal(pendingRows);
        else
            fileAdapter.clearInternal(pendingRows);
        // removedRows is only filled by FileUploadAdapter.deleteRow, so in practice this branch
        // runs on file tabs, where fileAdapter exists.
        if(!removedRows.isEmpty()) {
            refreshRows(removedRows);
            fileAdapter.notifyDataSetChanged();
        }
        refreshRows(rows);
        for (final AttachmentItem item : attachments) {
            // Loaded rows are already in rows; only newly picked files get a cloned row.
            if(item.isExisting) continue;
            Type fields = new TypeToken<ArrayList<Field>>() {}.getType();
            // The JSON round trip gives each new row its own Field and Control objects; sharing
            // the template objects would make every row show the last file.
            List<Field> fileRow = gson.fromJson(gson.toJson(attachmentFields), fields);
            fillFileField(fileRow, item.path, item.fileName, item.isExisting);
            newFileViews.add(fileRow);
        }
        // refreshRows replaces the whole list on picture tabs, so the loaded rows go in first.
        if(isPictureTab)
            newFileViews.addAll(0, rows);
        refreshRows(newFileViews);
        syncPictureValues();
    }

    /**
     * Stores the drawn bitmap in the MediaStore image collection with the current time in
     * milliseconds as title and returns the content URI it reports.
     */
    private Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                bitmap,
                String.valueOf(System.currentTimeMillis()),
                activity.getString(R.string.new_image));

        return Uri.parse(path);
    }



    /**
     * Returns the first field whose control type equals the given code, or null when no field
     * matches.
     */
    private Field findFieldByType(Collection<Field> row, Integer controlType) {
        return Linq.stream(row)
                .where(f -> f.controlType.equals(controlType))
                .select(f -> f)
                .firstOrNull();

    }

    /**
     * Returns the first field whose control id equals the given id, or null; every field checked
     * before a match needs a control with a non-null id.
     */
    private Field findFieldById(Collection<Field> row, String id) {
        return Linq.stream(row)
                .where(f -> f.control.id.equals(id))
                .select(f->f)
                .firstOrNull();
    }



    /**
     * Drops the last dot segment: "a.pdf" gives "a", "my.report.pdf" gives "my report" because the
     * rest is joined with spaces, and a name without a dot is unchanged.
     */
    private String stripExtension(String fileName) {

        String[] split = fileName.split("\\.");
        if (split.length == 2) {
            fileName = split[0];
        }
        else if (split.length > 2) {
            List<String> items = new ArrayList<>();
            Collections.addAll(items, split);
            items.remove(items.size() - 1);
            fileName = TextUtils.join(" ", items);
        }
        return fileName;
    }

    /**
     * Inner adapter for file tabs; it reads and changes the fragment's rows, attachments,
     * removedRows and activity, and its items list is pendingRows.
     */
    class FileUploadAdapter extends UltimateViewAdapter<FileUploadAdapter.FileUploadViewHolder> {

        private final List<List<Field>> items;
        FileUploadAdapter(List<List<Field>> items) {
            super();
            this.items = items;
        }
        @Override
        public long generateHeaderId(int position) {
            // -1 means no sticky header ids for any position.
            return -1;
        }

        @Override
        public FileUploadViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_template_1_item, parent, false);
            return new FileUploadViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        /**
         * Shifts the position by one when a custom header view is set, and returns null for
         * positions past the end.
         */
        public List<Field> getRow(int position) {
            List<Field> fields = null;
            if (customHeaderView != null)
                position--;
            if (position < items.size())
                fields = items.get(position);

            return fields;
        }

        /**
         * Removes the row from the shared list and tells the activity to drop the same row from
         * area 0 of this tab.
         */
        private void removeItemAt(int position) {
            removeInternal(items, position);
            if(activity != null)
                activity.removeField(tabPosition, 0, position);
        }

        /**
         * Shows the first field of the given control type in txt, choosing the text by that
         * field's control type.
         */
        private void bindFileName(List<Field> row, TextView txt, Integer f) {
            var field = Linq.stream(row)
                    .where(x -> x.controlType.equals(f))
                    .select(x -> x)
                    .firstOrNull();

            if (field != null) {
                // FileUpload shows the attachment file name, the text and date/time pickers show
                // the value, and any other type shows the control text.
                switch (ControlType.parse(field.controlType)) {
                    case FileUpload:
                        txt.setText(field.control.attribute.fileName);
                        break;
                    case TextBox:
                    case DatePicker:
                    case TimePicker:
                    case DateTimePicker:
                        txt.setText(field.control.value);
                        break;
                    default:
                        txt.setText(field.control.text);
                        break;
                }
                txt.setVisibility(View.VISIBLE);

                // The field attribute can hide the text view or set its colour; without an
                // attribute the view stays visible with its current colour.
                if (field.attribute != null) {
                    if (!field.attribute.visibility)
                        txt.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(field.attribute.textColor))
                        txt.setTextColor(Color.parseColor(field.attribute.textColor));
                }
            }
        }

        /**
         * Returns null when isDeleted is true; otherwise returns the DocPath control value.
         */
        private String getDocPath(List<Field> row, boolean isDeleted) {
            String docPath = null;
            try {
                if(!isDeleted) docPath = AppHelper.getInstance(activity).findField(row, "DocPath").control.value;
            } catch (Exception ex) {
                docPath = AppHelper.getInstance(activity).findField(row, "DocPath").control.value;
            }
            return docPath;
        }

        /**
         * Removes a newly added row, or a row without an IsDelete field, from the list, from
         * attachments and from the activity.
         */
        private void onRemoveClick(int position, View v) {
            int len = items.size();
            if (attachments.size() > 0) {
                // New attachments sit at the end of the list, so for example 5 items and 2
                // attachments put position 4 at attachment index 1.
                int attachmentIndex = position - (len - attachments.size());
                // When that attachment is a loaded one, the matching entry in rows is dropped too,
                // so the next commit does not add it back.
                if (rows.size() > 0 && attachments.get(attachmentIndex).isExisting) {
                    rows.remove(position);
                }
                attachments.remove(attachmentIndex);
            }
            removeItemAt(position);
            notifyDataSetChanged();
        }

        /**
         * Asks the service for the DocPath file and saves the returned Base64 data under the
         * FileUpload field's file name; an empty DocPath shows a toast instead.
         */
        private void downloadFile(List<Field> row,View v){
            Field field = AppHelper.getInstance(activity).findField(row, "DocPath");
            String docPath="";
            if(field!=null && field.control != null){
                docPath = field.control.value;
            }

            if(!TextUtils.isEmpty(docPath)){
                AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor),getString(R.string.lutfen_bekleyin));

                ZenratroService.getInstance(activity).getFile(docPath, new ApiCallback2<GetFileResult>(activity){
                    @Override
                    public void onSuccess(GetFileResult response) {
                        // The callback may arrive off the main thread, so the save is posted to
                        // the UI thread.
                        activity.runOnUiThread(()->{

                            saveFile(row,response);
                        });
                    }

                    private void saveFile(List<Field> row,GetFileResult response){
                        var field = Linq.stream(row)
                                .where(it -> it.controlType.equals(ControlType.FileUpload.getValue()))
                                .select(it -> it)
                                .firstOrNull();
                        String fileName =field.control.attribute.fileName;

                        AppHelper.getInstance(activity).saveBase64File(response.data,fileName);
                    }

                    @Override
                    public void onError(Integer errorCode, String message, boolean showErrorAlert) {
                        super.onError(errorCode, message, showErrorAlert);
                        activity.runOnUiThread(()->{
                            dismissProgress();
                        });
                    }

                    private void dismissProgress(){
                        AppHelper.getInstance(activity).dismissProgressOnUi();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
            else
            {
                Toast.makeText(activity,activity.getString(R.string.service_path_not_found),Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Opens a server-side viewer for the row: it needs both the FileUpload field's
         * fileUrlServicePath and a DocPath, then opens the returned viewer URL in WebViewActivity.
         */
        private void openFileViewer(List<Field> row, View v) {
            AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
            var fileUploadfield = Linq.stream(row)
                    .where(it->it.controlType.equals(ControlType.FileUpload.getValue()))
                    .select(it->it)
                    .firstOrNull();
            String fileUrlServicePath = fileUploadfield!=null
                && fileUploadfield.control!=null
                && fileUploadfield.control.attribute!=null
                ? fileUploadfield.control.attribute.fileUrlServicePath
                : null;
            Field field = AppHelper.getInstance(activity).findField(row,"DocPath");
            String docPath = field!=null ? field.control != null ? field.control.value : null : null;
            if(fileUrlServicePath != null && docPath != null){
                // Offline sessions get a warning dialog instead of a request, and the progress
                // shown above is hidden first.
                if (AppSessionManager.getInstance(activity).isOfflineMode()) {
                    
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                    var dialog = RequestBuilderFactory.getInstance(activity).createByCodes(
                            getString(R.string.warning),
                            getString(R.string.offline_open_file),
                            AlertType.WARNING,
                            false,
                            false,
                            true
                    );
                    dialog.setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
                    return;
                }

                ZenratroService.getInstance(activity).
                        getFileUrl(fileUrlServicePath,docPath, new ApiCallback2<GetFileUrlResult>(activity) {
                            @Override
                            public void onSuccess(GetFileUrlResult response) {
                                activity.runOnUiThread(()->{
                                    openViewer(response);
                                });
                            }
                            private void openViewer(GetFileUrlResult response){
                                String fileUrl = response.viewerFileUrl;
                                // An empty viewer URL opens nothing.
                                if(!TextUtils.isEmpty(fileUrl)){
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    intent.putExtra("url",fileUrl);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(Integer errorCode, String message, boolean showErrorAlert) {
                                AppHelper.getInstance(activity).dismissProgressOnUi();
                            }

                            @Override
                            public void onComplete() {
                            }
                        });

            } else {
                AppHelper.getInstance(activity).dismissProgressOnUi();
                Snackbar.make(recyclerView, getString(R.string.no_service_path), Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * Soft-deletes a row that has an IsDelete field: the flag becomes "true", the row leaves
         * the visible list and is sent to the activity with that flag by its Id value.
         */
        private void deleteRow(List<Field> row, Field field, int position, View v) {
            Field idField=Linq.stream(row)
                    .where(it->it.control.id.equals("Id"))
                    .select(it->it)
                    .firstOrNull();

            field.control.value = "true";
                removeInternal(items, position);
                // commitAttachments re-adds removedRows, and onBindViewHolder then draws them at
                // zero size because IsDelete is "true".
                if (!removedRows.contains(row))
                    removedRows.add(row);
                // The row's index in rows is also used for attachments, so loaded rows and their
                // attachment entries are expected to share the same order.
                int rowIndex = rows.indexOf(row);
                rows.remove(rowIndex);
                attachments.remove(rowIndex);
                if(activity!=null)
                    activity.replaceFieldsById(tabPosition,0,
                            idField.control.value,row);
                // Rebinds from the removed position to the end because every later row's position
                // moved up by one.
                notifyItemRangeChanged(position, items.size());
        }

        /**
         * Opens a newly added file with an external viewer, mapping the name stored in DocPath
         * back to the picked URI when they match.
         */
        private void openFile(List<Field> row, View v) {
            String docPath = getDocPath(row, false);
            if (!TextUtils.isEmpty(docPath)) {
                for (AttachmentItem item : attachments) {
                    // DocPath holds the renamed file such as "invoice.pdf"; stripExtension gives
                    // "invoice", which matches the attachment's fileName, so its URI is used
                    // instead.
                    if (!item.isExisting && item.fileName.equals(stripExtension(docPath))) {
                        docPath = item.path;
                        break;
                    }
                }
                // A real file path is shared through FileProvider with its MIME type and a read
                // grant; anything else is tried as a URI further down.
                File file = new File(docPath);
                if (file.exists()) {
                    Uri uri = FileProvider.getUriForFile(activity, "com.solrabex.beam.provider", file);
                    String mimeType = activity.getContentResolver().getType(uri);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Snackbar.make(rootView, getString(R.string.cant_open_file), Snackbar.LENGTH_LONG).show();
                    }
                }
                else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(docPath));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (Exception error) {
                        if (AppSessionManager.getInstance(activity).isOfflineMode()) {
                            AppHelper.getInstance(activity).dismissProgressOnUi();
                            var dialog = RequestBuilderFactory.getInstance(activity).createByCodes(
                                    getString(R.string.warning),
                                    getString(R.string.offline_open_file),
                                    AlertType.WARNING,
                                    false,
                                    false,
                                    true
                            );
                            dialog.setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
                            return;
                        }
                        Snackbar.make(rootView, getString(R.string.cant_open_file), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Not supported
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindViewHolder(FileUploadViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Uses the holder's current adapter position and skips positions past the item count
            // or on the header slot.
            final int p = holder.getAdapterPosition();
            if (p >= getItemCount()) return;

            final int actualCount = customHeaderView != null ? items.size() + 1 : items.size();
            if (p >= actualCount) return;
            if (customHeaderView != null && p <= 0) return;

            List<Field> row = items.get(p);
            var deleteField = Linq.stream(row)
                    .where(f -> f.control.id != null && f.control.id.equals("IsDelete"))
                    .select(f -> f)
                    .firstOrNull();

            // The remove button is hidden only when IsDelete exists and its control attribute says
            // isReadonly is true.
            var isReadOnly = deleteField != null &&
                    deleteField.control.attribute != null &&
                    deleteField.control.attribute.isReadonly != null &&
                    deleteField.control.attribute.isReadonly;
            holder.removeButton.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
            // Restores the size captured when the holder was created, because a recycled holder
            // may have been collapsed to zero by a deleted row.
            ViewGroup.LayoutParams panelLp = holder.uploadPanel.getLayoutParams();
            panelLp.width = holder.panelWidth;
            panelLp.height = holder.panelHeight;
            holder.uploadPanel.setLayoutParams(panelLp);
            // Rows with an IsDelete field use the server actions (viewer, download, soft delete);
            // rows without it use local opening and onRemoveClick.
            if (deleteField != null) {
                if (!Boolean.parseBoolean(deleteField.control.value)) {

                    bindFileName(row, holder.header1Text, ControlType.FileUpload.getValue());
                    var isDownloadFile=AppHelper.getInstance(activity).
                            findField(row,"IsDownload");

                    // The download button appears only when an IsDownload field holds exactly
                    // "true".
                    if(isDownloadFile!=null && isDownloadFile.control.value.equals("true")){
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setOnClickListener(v->downloadFile(row,v));
                    }
                    else
                    {
                        holder.downloadButton.setVisibility(View.GONE);
                    }
                    // Clears a click handler that a recycled holder may still carry from an
                    // earlier row that opened a local file.
                    holder.header1Text.setOnClickListener(null);
                    holder.header1Text.setClickable(false);
                    holder.panelHeader1.setOnClickListener(v->openFileViewer(row,v));
                    holder.removeButton.setOnClickListener(v->deleteRow(row,deleteField,p,v));
                }
                else {
                    // A deleted row keeps its place in the list but takes no space on screen.
                    ViewGroup.LayoutParams lp = holder.uploadPanel.getLayoutParams();
                    lp.height = 0;
                    lp.width = 0;
                    holder.uploadPanel.setLayoutParams(lp);
                }
            }
            else {
                bindFileName(row, holder.header1Text, ControlType.FileUpload.getValue());
                holder.downloadButton.setVisibility(View.GONE);
                // Clears a viewer click handler that a recycled holder may still carry from an
                // earlier row.
                holder.panelHeader1.setOnClickListener(null);
                holder.header1Text.setOnClickListener(v -> openFile(row, v));
                holder.removeButton.setOnClickListener(v -> onRemoveClick(p, v));
            }
        }

        @Override
        public FileUploadViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public FileUploadViewHolder newHeaderHolder(View view) {
            return null;
        }

        /**
         * Caches the views of one file row together with the panel size set in the layout, which
         * each bind restores.
         */
        public class FileUploadViewHolder extends RecyclerView.ViewHolder {

            final LinearLayout uploadPanel;
            final LinearLayout panelHeader1;
            final LinearLayout panelHeader2;
            final FancyButton removeButton;
            final FancyButton downloadButton;
            final TextView header1Text;
            final TextView header2Text;
            final int panelWidth;
            final int panelHeight;
            public final View itemView;

            public FileUploadViewHolder(View view) {
                super(view);
                itemView = view;
                panelHeader1 = view.findViewById(R.id.PnlHeader1);
                panelHeader2 = view.findViewById(R.id.PnlHeader2);
                uploadPanel = view.findViewById(R.id.PnlUploadTemplate1);
                panelWidth = uploadPanel.getLayoutParams().width;
                panelHeight = uploadPanel.getLayoutParams().height;
                removeButton = view.findViewById(R.id.btnRemove);
                downloadButton = view.findViewById(R.id.btnDownload);
                header1Text = view.findViewById(R.id.txtHeader1);
                header2Text = view.findViewById(R.id.txtHeader2);
            }
        }
    }

    /**
     * Shows a full-height, non-cancellable sheet where the user draws on the photo; confirm stores
     * the drawing as a new attachment and commits it, close discards it.
     */
    private void showDrawCanvas(Bitmap bitmap){
        View view = getLayoutInflater().inflate(R.layout.draw_canvas_layout, null);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // Using the screen height as peek height makes the sheet open at its full height.
            int peekHeight = getResources().getDisplayMetrics().heightPixels;
            behavior.setPeekHeight(peekHeight);
        }

        CanvasView canvasView = view.findViewById(R.id.canvasView);
        Button confirmButton = view.findViewById(R.id.confirmButton);

        canvasView.setCanvasBitmap(bitmap);
        dialog.show();
        dialog.findViewById(R.id.btnDrawCanvasClose)
                .setOnClickListener(view1 -> dialog.dismiss());

        // The drawn bitmap goes to the MediaStore, its content URI becomes an attachment, and
        // commitAttachments rebuilds the list before the sheet closes.
        confirmButton.setOnClickListener(view12 -> {
            Bitmap drawnBitmap = canvasView.getDrawnBitmap();
            Uri uri = saveBitmapToUri(getActivity(), drawnBitmap);
            addUriAttachment(uri.toString());
            commitAttachments();
            dialog.dismiss();
        });
        Button selectButton = view.findViewById(R.id.colorSelectButton);
        selectButton.setOnClickListener(view13 -> {
            showColorPicker(canvasView,view13);
        });
        Button clearDrawButton = view.findViewById(R.id.clearDrawButton);
        clearDrawButton.setOnClickListener(v-> canvasView.resetCanvas());

        //Kalınlık işlemleri
        SeekBar strokeSeekBar = view.findViewById(R.id.strokeSeekBar);
        TextView strokeValueTextView = view.findViewById(R.id.strokeValueTextView);

        // The label starts at the seek bar's current progress, so it matches before the user moves
        // it.
        strokeValueTextView.setText(String.valueOf(strokeSeekBar.getProgress()));
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                canvasView.setStrokeWidth(progress);
                strokeValueTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Reads the EXIF orientation of the photo file and turns the bitmap by 90, 180 or 270 degrees;
     * other values and any read error return the bitmap unchanged.
     */
    private Bitmap fixOrientation(String imagePath, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap, 270);
                default:
                    return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Creates a new bitmap of the same size through a rotation matrix with filtering on; for 90 or
     * 270 degrees the width and height come out swapped.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Maps each sheet button to startAttach flags: file picker, image picker, or camera; the sheet
     * closes after any click.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.attachFile: startAttach(true, false); break;
            case R.id.attachImage: startAttach(false, true); break;
            case R.id.attachCamera: startAttach(false, false); break;
        }
        attachDialog.dismiss();
    }

    private void enableRequest() {
        this.canRequest = true;
    }

    /**
     * Starts one attach action and then blocks further ones for 2000 ms through canRequest and a
     * delayed enableRequest.
     */
    private void startAttach(boolean isFiles, boolean isImages) {
        if (!canRequest) return;
        if (isFiles)
            pickDocuments();
        else if (isImages)
            pickImages(!this.isPictureTab);
        else {
            // Without camera permission it only asks for it; onRequestPermissionsResult launches
            // the camera when permission is granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            else
                launchCamera();
        }
        this.canRequest = false;
        Handler handler = new Handler();
        handler.postDelayed(this::enableRequest, 2000);
    }

    /**
     * Creates an empty JPEG temp file in the app's external pictures folder and asks the camera to
     * write into it through a FileProvider URI; failures to create or launch are ignored silently.
     */
    public void launchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo = File.createTempFile("photo", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // Kept in a field because the result callback only gets the request code, not the
            // file.
            photoPath = photo.getAbsolutePath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationInfo().packageName + ".provider", photo));
            startActivityForResult(cameraIntent, cameraRequestCode);
        } catch (ActivityNotFoundException | IOException ignored) {
        }
    }
    public void pickDocuments() {
        String[] mimeTypes = new String[] {
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/pdf",
                "text/plain"
        };

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // 234 is matched again in onActivityResult together with the image request code.
        startActivityForResult(intent, 234);
    }

    /**
     * Opens a content picker narrowed to the listed image types plus MP4 and QuickTime video; the
     * result comes back with request code 233.
     */
    public void pickImages(boolean allowMultiple) {
        String[] mimeTypes = new String[] {
                "image/bmp",
                "image/gif",
                "image/jpeg",
                "image/png",
                "image/tiff",
                "image/heic",
                "image/heif",
                "image/dng",
                "video/mp4",
                "video/quicktime"
        };

        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 233);
    }

    /**
     * Handles only RESULT_OK: a camera result opens the drawing canvas, and picker results add
     * each returned URI before commitAttachments rebuilds the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.cameraRequestCode) {
                this.selectedUris = new ArrayList<>();
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                // The camera photo is not added here; it becomes an attachment only when the
                // drawing is confirmed in showDrawCanvas.
                showDrawCanvas(fixOrientation(photoPath,bitmap));
            }

            if (intent != null) {
                this.selectedUris = new ArrayList<>();
                if (requestCode == 233 || requestCode==234) {
                    // A single pick arrives in getData, several picks arrive as ClipData items,
                    // and each one is added in order.
                    if (intent.getData() != null) {
                        addUriAttachment(intent.getData().toString());
                    }
                    else if (intent.getClipData() != null) {
                        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                            ClipData.Item item = intent.getClipData().getItemAt(i);
                            addUriAttachment(item.getUri().toString());
                        }
                    }
                }
                // Runs for any OK result that carries an intent, so the list is rebuilt even when
                // no URI was added.
                commitAttachments();
            }
        }
    }

    /**
     * Packs the constructor values into arguments so they survive recreation; onCreate reads the
     * tab position, read-only flag and header text back.
     */
    public static UploadTemplate1Fragment newInstance(int tabPosition,String servicePath, boolean isReadonly, String headerText) {
        UploadTemplate1Fragment fragment = new UploadTemplate1Fragment();
        Bundle bundle = new Bundle();
        bundle.putInt("TabPosition", tabPosition);
        bundle.putString("ServicePath", servicePath);
        bundle.putBoolean("IsReadonly", isReadonly);
        bundle.putString("headerText", headerText);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Turns on options menu callbacks and copies the arguments into fields before the view is
     * built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            tabPosition = bundle.getInt("TabPosition");
            readOnly = bundle.getBoolean("IsReadonly", false);
            headerText = bundle.getString("headerText", "");
        }
    }


    /**
     * Opens a colour picker with alpha and brightness bars; confirming sets the canvas drawing
     * colour and cancel only closes the dialog.
     */
    private void showColorPicker(CanvasView canvasView, View view){
        new ColorPickerDialog.Builder(activity, R.style.ColorPickerDialogTheme)
                .setTitle(activity.getString(R.string.select_color))
                .setPreferenceName("MyColorPickerDialog")
                .setPositiveButton(getString(R.string.onayla), (ColorEnvelopeListener) (envelope, fromUser) -> {
                    applyDrawColor(canvasView,envelope,fromUser);
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> cancelDialog(dialog, which))
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show();
    }

    private void applyDrawColor(CanvasView canvasView, ColorEnvelope envelope, boolean fromUser){
        canvasView.setDrawColor(envelope.getColor());
    }
    private void cancelDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    private void showAttachSheet(View v) {
        attachDialog.show();
    }

    /**
     * Puts commitRows into the shared pendingRows and switches between the empty and content
     * states.
     */
    private void refreshRows(List<List<Field>> commitRows){
        // On picture tabs the list is cleared first and the adapter is set again, so commitRows
        // replaces everything; that is why commitAttachments puts the loaded rows in front.
        if(this.isPictureTab){
            imageAdapter.clearInternal(pendingRows);
            imageAdapter.insertInternal(commitRows, pendingRows);
            recyclerView.setAdapter(imageAdapter);
            if(imageAdapter.getItemCount()==0){
                imageAdapter.clearInternal(pendingRows);
                stateLayout.showEmpty();
            }
            else {
                stateLayout.showContent();
            }
        }
        else{
            // On file tabs rows are appended without clearing, so commitAttachments' sequence of
            // clear, removed rows, loaded rows and new rows builds the list in that order.
            fileAdapter.insertInternal(commitRows, pendingRows);
            if(fileAdapter.getItemCount() == 0) {
                fileAdapter.clearInternal(pendingRows);
                stateLayout.showEmpty();
            }
            else {
                stateLayout.showContent();
            }
        }
        // Marks data as loaded and flags the activity for a refresh after every call, including
        // the first load in onViewReady.
        dataLoaded=true;
        activity.isPendingRefresh=true;
    }

    // Pushes the adapter rows back into every area of the current tab
    private void syncPictureValues() {
        DynamicActivity activity = this.activity;
        if (activity != null) {
            List<Area> areas = activity.getAreasAt(tabPosition);
            if (isPictureTab) {
                // Row i is written at index i of every area, so for example 2 areas and 3 rows
                // give 6 replaceFields calls.
                for (int areaIndex = 0; areaIndex < areas.size(); areaIndex++) {
                    for (int rowIndex = 0; rowIndex < imageAdapter.getAdapterItemCount(); rowIndex++) {
                        this.activity.replaceFields(tabPosition, areaIndex, rowIndex, imageAdapter.getItem(rowIndex));
                    }
                }
            } else {
                for (int areaIndex = 0; areaIndex < areas.size(); areaIndex++) {
                    for (int rowIndex = 0; rowIndex < fileAdapter.getAdapterItemCount(); rowIndex++) {
                        // getRow applies the header offset; on picture tabs getItem does the same.
                        this.activity.replaceFields(tabPosition, areaIndex, rowIndex, fileAdapter.getRow(rowIndex));
                    }
                }
            }
        }
    }

    /**
     * Builds the attach sheet once; picture tabs hide the document panel, so only gallery and
     * camera remain.
     */
    private void ensureAttachSheet(){
        if (attachDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.file_picker_bottom_sheet, null);
            FloatingActionButton attachFile = view.findViewById(R.id.attachFile);
            FloatingActionButton attachImage = view.findViewById(R.id.attachImage);
            FloatingActionButton attachCamera = view.findViewById(R.id.attachCamera);
            if(this.isPictureTab)
                view.findViewById(R.id.attachFilePnl).setVisibility(View.GONE);
            attachFile.setOnClickListener(this);
            attachImage.setOnClickListener(this);
            attachCamera.setOnClickListener(this);
            attachDialog = new BottomSheetDialog(Objects.requireNonNull(getContext()));
            attachDialog.setContentView(view);
        }
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Loads the tab's rows, picks the template row and builds the list; isPictureTab must be set
     * before setupRecycler, which chooses the adapter from it.
     */
    @Override
    public void onViewReady(Bundle savedInstanceState) {
        activity = (DynamicActivity) getActivity();
        List<List<Field>> areas = activity != null ? activity.getFieldsAt(tabPosition, 0) : null;
        isPictureTab = activity != null && activity.tabs.get(this.tabPosition).attribute.isPictureTab;
        // Offline sessions take the template from the JSON stored under headerText; when nothing
        // is stored, attachmentFields stays empty.
        if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            SecurePrefs secureStorage = SecurePrefs.getInstance(getContext(), "ZenratroPrefs");
            SharedPreferences prefs = secureStorage.getPreferences();
            String fieldsJson = prefs.getString(this.headerText, "");
            if (!TextUtils.isEmpty(fieldsJson)) {
                Type offlineFields = new TypeToken<ArrayList<Field>>() {}.getType();
                // A FilePath label field is appended to the template so every cloned row carries
                // one.
                attachmentFields = new Gson().fromJson(fieldsJson, offlineFields);
                Field field = new Field();
                Control control = new Control();
                control.id = "FilePath";
                control.name = "FilePath";
                field.control = control;
                field.controlType = ControlType.Label.getValue();
                attachmentFields.add(field);
            }
        }
        else if (areas != null && areas.size() > 0) {
            // Online, the first loaded row serves as the template; on file tabs it also gets a
            // FilePath label and is removed from areas, so it is not listed as a file.
            attachmentFields = areas.get(0);
            if(!this.isPictureTab){
                Field field = new Field();
                Control control = new Control();
                control.id = "FilePath";
                control.name = "FilePath";
                field.control = control;
                field.controlType = ControlType.Label.getValue();
                attachmentFields.add(field);
                areas.remove(0);
            }
        }
        Gson gson = new Gson();
        Type rowsType = new TypeToken<ArrayList<ArrayList<Field>>>() {}.getType();
        // Deep copy of the remaining rows; on picture tabs the template row is still among them.
        rows = gson.fromJson(gson.toJson(areas), rowsType);
        setupRecycler();
        // The sheet is built before setupFab, which only attaches its click handler when
        // attachDialog already exists.
        ensureAttachSheet();
        setupFab();
        TextView headerTextView = getView().findViewById(R.id.PnlHeaderText);
        headerTextView.setText(headerText);
        activity.isPendingRefresh=false;
        // Each loaded row with both a FileBody and a DocPath field becomes an existing attachment,
        // named after FileBody's file name without extension.
        for (List<Field> row : rows) {
            var file = Linq.stream(row)
                    .where(it->it.control.id.equals("FileBody"))
                    .select(it->it)
                    .firstOrNull();
            var docPath = Linq.stream(row)
                    .where(it->it.control.id.equals("DocPath"))
                    .select(it->it)
                    .firstOrNull();

            if (file != null && docPath != null) {
                attachments.add(new AttachmentItem(stripExtension(file.control.attribute.fileName), docPath.control.value, true));
            }
        }
        refreshRows(rows);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.upload_template1_fragment, container, false);
        return rootView;
    }

    /**
     * Hides the add button when the tab turns it off or the fragment is read-only; otherwise a tap
     * opens the attach sheet.
     */
    private void setupFab() {
        boolean isVisible=true;
        if(activity!=null)
         isVisible = activity.getTabAt(tabPosition).attribute.isAddButtonVisibility;
        FloatingActionButton attachButton = getView().findViewById(R.id.FabUploadTemplate1);
        if (!isVisible || readOnly) {
            attachButton.setVisibility(View.GONE);
        } else {
            if (attachDialog != null)
                attachButton.setOnClickListener(this::showAttachSheet);
        }
    }

    /**
     * Creates the adapter for this tab type on the shared pendingRows list, turns off load-more
     * and attaches the state layout that refreshRows switches.
     */
    private void setupRecycler() {
        recyclerView = getView().findViewById(R.id.UploadTemplate1RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if(this.isPictureTab) {
            imageAdapter = new AttachmentImageAdapter(pendingRows);
            recyclerView.setAdapter(imageAdapter);
        }
        else {
            fileAdapter = new FileUploadAdapter(pendingRows);
            recyclerView.setAdapter(fileAdapter);
        }
        recyclerView.disableLoadmore();
        attachStateLayout(recyclerView);
    }

    /**
     * Shown after the camera permission is refused; the positive button opens this app's system
     * settings page so the user can grant it there.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warning))
                .setMessage(activity.getString(R.string.camera_permission))
                .setPositiveButton(activity.getString(R.string.go_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Every result goes to StoragePermissionHelper first; for the camera code, a grant launches
     * the camera and anything else, including an empty result, shows the rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StoragePermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
        if (requestCode == cameraRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                showPermissionRationale();
            }
        }
    }

    /**
     * Editable tabs that are not approval tabs get the save menu, approval tabs get the approve
     * menu, and the activity is marked as having unsaved changes whenever the fragment is not
     * read-only.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (!readOnly && !activity.tabs.get(tabPosition).isApprove) {

            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_save, menu);
        }
        if (activity.tabs.get(tabPosition).isApprove)
            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_approve, menu);
        activity.hasUnsavedChanges = !readOnly;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Static adapter for picture tabs that shows one image per row from the row's Attachment
     * field; it holds only the shared row list.
     */
    public static class AttachmentImageAdapter extends UltimateViewAdapter<AttachmentImageAdapter.AttachmentViewHolder> {
        private final List<List<Field>> items;
        AttachmentImageAdapter(List<List<Field>> items) {
            super();
            this.items = items;
        }

        private static boolean isAttachmentField(Field x) {
            return x.controlType.equals(ControlType.Attachment.getValue());
        }

        /**
         * Same header shift as FileUploadAdapter.getRow; returns null for positions past the end.
         */
        public List<Field> getItem(int position) {
            List<Field> fields = null;
            if (customHeaderView != null)
                position--;
            if (position < items.size())
                fields = items.get(position);

            return fields;
        }

        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        @Override
        public AttachmentImageAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent) {
            // Returns null; the two-argument override below inflates the attachment layout.
            return null;
        }

        @Override
        public AttachmentImageAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_attachment, parent, false);
            return new AttachmentViewHolder(view);
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public int getItemCount() {
            // Counts only the rows, with no header or footer slots.
            return items.size();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Not implemented
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public AttachmentImageAdapter.AttachmentViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public AttachmentImageAdapter.AttachmentViewHolder newHeaderHolder(View view) {
            return null;
        }

        public static class AttachmentViewHolder extends RecyclerView.ViewHolder {
            ZoomableImageView image;

            public AttachmentViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.ImgAttachment);
            }
            public void showImage(String path) {
                image.setBitmap(path);
            }
        }
        @Override
        public void onBindViewHolder(AttachmentImageAdapter.AttachmentViewHolder holder, int position) {
            var file = Linq.stream(items.get(position))
                    .where(AttachmentImageAdapter::isAttachmentField)
                    .select(x -> x)
                    .firstOrNull();
            var path = file.control.value;
            if(path!=null) {
                holder.showImage(path);
            }
        }
    }
}
