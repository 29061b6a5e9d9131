/*
 * Drives a server-described tabbed screen. A list of Tab objects, each holding areas of field
 * rows, is either fetched from the route passed in the intent or parsed from a TabTemplate JSON
 * extra. It is then turned into a TabLayout and a ViewPager whose page fragment is picked from
 * each tab's template. The activity's public tabs list is the single model that those pages read
 * and change through the getters and replace methods, and that validation and saving send back.
 * Startup runs onCreate, then loadTabData, whose callback calls applyTabFilters and then
 * resetTabs, which rebuilds the pager through setupTabs. Menu actions either save the whole
 * record, or check an edited sub-template row for duplicates against rows handed over through
 * ZenratroService and broadcast it back, with isSubmitting blocking a second action until a
 * callback or failed check clears it.
 */
package com.solrabex.zenratro.ui.dynamic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.components.zenratro.ZenratroViewPager;
import com.solrabex.zenratro.events.OtherTabFilterDataEvent;
import com.solrabex.zenratro.restApi.models.PrintServiceParameters;
import com.solrabex.zenratro.restApi.models.PrintServiceResult;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Condition;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Event;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;
import com.solrabex.zenratro.restApi.parameters.RecordLockStatusParameters;
import com.solrabex.zenratro.ui.login.LoginActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.tablelist.FilterTemplate1Fragment;
import app.tablelist.OfflineListFragment;
import app.tablelist.TableListFragment;
import app.tablelist.TableListFragment2;
import app.tablelist.SubTemplateFragment;
import app.tablelist.TableListTemplateFragment;
import app.tablelist.SelectableListFragment;
import app.tablelist.FormTemplateFragment;
import app.tablelist.TableListFragment3;
import app.tablelist.RecordListFragment;
import app.tablelist.FormTemplate1Fragment;
import app.tablelist.UploadTemplate1Fragment;
import app.tablelist.TableListFragment4;
import app.tablelist.DetailTemplateFragment;
import app.tablelist.DelegationListFragment;

import app.dialog.CustomAlertDialog;

import app.enums.AlertType;
import app.enums.ApprovalState;
import app.enums.ControlType;
import app.enums.DataType;
import app.enums.DialogResponse;
import app.enums.PageType;
import app.enums.QuestionActionType;
import app.enums.RecordType;
import app.enums.RelatedDataType;
import app.enums.RequestCode;
import app.enums.ResultCode;
import app.enums.ScreenLevel;
import app.enums.TemplateType;
import app.enums.ViewAction;

import app.ui.AppHelper;
import app.ui.SecurePrefs;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.ConditionEvaluator;
import app.zenratro.service.PermissionManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;

import base.BaseActivity;

import app.zenratro.callback.ApiCallback2;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts every dynamic screen. Its state lives in public fields and accessors exposed to the page
 * fragments, so loading, filtering, validation and saving all work on the same tabs list rather
 * than on copies passed between them.
 */
public class DynamicActivity extends BaseActivity {
    /**
     * Last FormTemplate2 page built by TabPagerAdapter.getItem. It is overwritten each time such a
     * page is created, so with several FormTemplate2 tabs it refers to the most recently built
     * one.
     */
    public SubTemplateFragment formFragment;
    /**
     * Read from the IsMultipleSelect extra and handed to SelectableListFragment when its page is
     * built.
     */
    private boolean isMultipleSelect;
    /**
     * Re-entry guard for menu actions. onOptionsItemSelected acts only while it is false and sets
     * it to true first. It goes back to false in a failed duplicate check, in validateTabs when a
     * tab has errors, and in the error and success callbacks of the load and save requests. It is
     * a boxed Boolean set in the constructor, so the unboxing in onOptionsItemSelected finds a
     * value.
     */
    private Boolean isSubmitting;
    /**
     * True after a filter-mode load in which every field of every FilterPage tab had an empty
     * value. It is handed to SelectableListFragment when its page is built.
     */
    private boolean hasNoFilterValues;

    public static FragmentManager fragmentManager;
    final private Gson gson;
    private int tabsWidth;
    /**
     * Rows of the list that the sub-template form belongs to, one field list per row, taken from
     * ZenratroService in onCreate. Each duplicate check in the save action compares the form's
     * fields with these rows; while the list is empty, no check can fail.
     */
    private List<List<Field>> formRows;
    /**
     * Fields of the parent record's general information, taken from ZenratroService in onCreate.
     * Only the EquipmentId check reads it, to compare the form's equipment with the parent's
     * AssetId.
     */
    private List<Field> subTemplateFields;
    private TabPagerAdapter pagerAdapter;
    /**
     * Service route in Module/Action form, optionally followed by a query such as ?a=1&b=2. The
     * part before the first slash is used as module or page name when saving, unlocking and
     * building list pages. loadTabData may replace it for barcode lookups, and pages can change it
     * through setServicePath.
     */
    private String servicePath;
    /**
     * Action string of the local broadcast that returnSubTemplateResult sends, so the screen that
     * opened the row editor can receive the edited row.
     */
    private String localBroadcastId;
    /**
     * Toolbar title, from the PageHeader extra or the application name. In offline mode it is also
     * sent with a save, and a value starting with OFF supplies the record id.
     */
    private String pageHeader;
    /**
     * Record being shown, or -1 when there is none. loadTabData asks for one record when it is
     * above zero and for a page of records otherwise. unlockRecord runs only when it is not -1.
     */
    public int recordId;
    /**
     * Optional filter ids from the intent, -1 when absent. loadTabData sends each one only when it
     * is zero or more.
     */
    private int assetId;
    private int workOrderTypeId;
    private int materialTransactionTypeId;
    private int debitTransferTypeId;
    private int itemTransferTypeId;
    /**
     * Route the screen was opened with for barcode use. Its only effect here is to enable the
     * AssetId check when it equals AssetInventory/GetDetailForm.
     */
    private String barcodeServicePath;
    /**
     * Text of the first NDEF record from the latest NFC intent. It stays empty until a tag with
     * NDEF messages arrives, and keeps its last value when a later read fails.
     */
    public String scannedData;
    public List<Tab> tabs;
    /**
     * Pending cross-tab filter events. After uploadAttachments rebuilds the tabs, a non-empty list
     * is posted on the default EventBus.
     */
    public List<OtherTabFilterDataEvent> otherTabFilterEvents;
    public Boolean isPendingRefresh;
    public Boolean isReadonly;
    public Boolean isEdit;
    /**
     * While isLoading or isRefreshing is true, the tab selection listener does not move the pager,
     * so a tab change during a rebuild does not switch pages.
     */
    public Boolean isLoading;
    public Boolean isRefreshing;
    /**
     * Mode of the last loadTabData call. It is passed to SelectableListFragment so a list page is
     * built knowing it came from a filter request.
     */
    public Boolean isFilterMode;
    public int selectedTabIndex;
    /**
     * Page requested when no record id is set. clearTabs and the upload refresh reset it to 1.
     */
    public int pageNumber;
    public ZenratroViewPager viewPager;
    /**
     * When true, the toolbar navigation button asks for confirmation before closing.
     */
    public Boolean hasUnsavedChanges;
    private TabLayout tabLayout;
    /**
     * Listener references kept so setupTabs can remove the ones it added last time before adding
     * new ones. Without this, each rebuild would stack another set on the same pager and tab
     * layout.
     */
    private ViewPager.OnPageChangeListener tabLayoutPageListener;
    private ViewPager.OnPageChangeListener keyboardPageListener;
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * Offline screen level from the intent; it is sent with a load only when present.
     */
    private ScreenLevel offlineType;
    private String whichModule;
    /**
     * Tab and row position of the caller's field, -1 when absent. They are passed to the page
     * fragments, and the row position is returned with the edited row.
     */
    private int comeToTabPosition;
    private int comeToRowPosition;
    /**
     * Barcode text from the intent. While it is non-empty, every loadTabData replaces the request
     * tabs with a Code search for it.
     */
    private String barcodeData;

    /**
     * Defaults used before onCreate reads the intent. The -1 ids mean absent, and the boxed flags
     * are set here so no later unboxing meets null.
     */
    public DynamicActivity() {
        isPendingRefresh = false;
        isReadonly = false;
        isEdit = false;
        isLoading = false;
        isRefreshing = false;
        isFilterMode = false;
        hasUnsavedChanges = false;
        selectedTabIndex = 0;
        pageNumber = 1;
        recordId = -1;
        assetId = -1;
        workOrderTypeId = -1;
        materialTransactionTypeId = -1;
        debitTransferTypeId = -1;
        itemTransferTypeId = -1;
        tabs = new ArrayList<>();
        otherTabFilterEvents = new ArrayList<>();
        scannedData = "";
        tabsWidth = 0;
        comeToTabPosition = -1;
        comeToRowPosition = -1;
        isMultipleSelect = false;
        isSubmitting = false;
        hasNoFilterValues = false;
        gson = new Gson();
        formRows = new ArrayList<>();
        subTemplateFields = new ArrayList<>();
    }

    /**
     * Shows the shared progress dialog. Callers post it with runOnUiThread so it can be started
     * from any thread.
     */
    private void showLoading() {
        AppHelper.getInstance(this).showProgressOnUi(
                getString(R.string.yukleniyor),
                getString(R.string.lutfen_bekleyin)
        );
    }

    /**
     * Positive action of the unsaved-changes dialog. The activity closes without touching the
     * stored selection, unlike the plain close path in handleNavigationClick.
     */
    private void closeActivity(CustomAlertDialog dialog) {
        finish();
    }

    /**
     * A result carrying a non-empty SCAN_RESULT extra stops here, so scanner results never refresh
     * or print. RESULT_SAVED from a child screen clears and reloads the tabs. RESULT_FORM_PRINT
     * starts printing with the URL, content id and record id that the child put in the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && !TextUtils.isEmpty(data.getStringExtra("SCAN_RESULT")))
            return;

        switch (ResultCode.parse(resultCode)) {
            case RESULT_SAVED: {
                refreshTabs(true);
                break;
            }
            case RESULT_FORM_PRINT: {
                String serviceUrl = data.getStringExtra("PrintServiceUrl");
                String formValue = data.getStringExtra("PrintContentId");
                // Defaults to -1 when the child left no record id. This local shadows the recordId
                // field.
                int recordId = data.getIntExtra("PrintRecordId", -1);
                printForm(serviceUrl, recordId, formValue);
            }
        }

        if (RequestCode.parse(requestCode) == RequestCode.FORM_CONTROL_TYPE_COMBOBOX) {
            data.getStringExtra("SelectedField");
        }
    }

    /**
     * Shows progress, then sends the session token, instance name, content id and record id to the
     * print URL. On success it either opens the prepared form or shows an information toast. The
     * progress is closed on success and on error; onComplete does nothing.
     */
    private void printForm(String serviceUrl, int recordId, String formValue) {
        AppHelper.getInstance(this).showProgressOnUi(
                getString(R.string.yukleniyor),
                getString(R.string.lutfen_bekleyin)
        );

        PrintServiceParameters printServiceParameters = new PrintServiceParameters();
        printServiceParameters.token = AppSessionManager.getInstance(this).getToken();
        printServiceParameters.instanceName = AppSessionManager.getInstance(this).getInstanceName();
        printServiceParameters.formValue = formValue;
        printServiceParameters.recordId = recordId;

        // Success is moved to the UI thread with runOnUiThread before it starts an activity or
        // shows a toast.
        ZenratroService.getInstance(this).printService(serviceUrl, printServiceParameters, new ApiCallback2<PrintServiceResult>(this) {
            @Override
            public void onSuccess(PrintServiceResult result) {
                runOnUiThread(() -> showPrintResult(result));
            }

            private void showPrintResult(PrintServiceResult result) {
                if (!TextUtils.isEmpty(result.preparedFormUrl)) {
                    // The server address and the returned relative path are joined as they are,
                    // with no separator added, so preparedFormUrl must fit the configured address.
                    String address = AppSessionManager.getInstance(DynamicActivity.this).getServerAddress() + result.preparedFormUrl;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(DynamicActivity.this, getString(R.string.print_information), Toast.LENGTH_LONG).show();
                }

                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
            }

            @Override
            public void onError(Integer code, String message, boolean showRetry) {
                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Only request code 99 is forwarded, to the callback that PermissionManager holds. The first
     * entry of grantResults decides. An empty array, which Android delivers when the request is
     * interrupted, counts as denied. Without a stored callback the result is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 99) {
            PermissionManager permissionManager = PermissionManager.getInstance(this);
            if (permissionManager == null || permissionManager.getPermissionCallback() == null) {
                return;
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionManager.getPermissionCallback().onPermissionGranted();
            } else {
                permissionManager.getPermissionCallback().onPermissionDenied();
            }
        }
    }

    /**
     * Handles save, filter, approve and reject, hiding the keyboard first. A second tap while
     * isSubmitting is true does nothing but still returns true. The save case returns from inside
     * the switch, so only the other cases reach the final reset of
     * SubTemplateFragment.selectedRowIndex.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        AppHelper.getInstance(this).hideKeyboard();
        if (!isSubmitting) {
            isSubmitting = true;
        switch (item.getItemId()) {
            // Save has two modes. With a TabTemplate extra, the screen edits one row of a parent
            // list: after validation, the form is checked against the other rows for duplicates
            // and then sent back. Without the extra, the whole record is saved through
            // saveAndSubmit.
            case R.id.itemSave: {
                if (!TextUtils.isEmpty(getIntent().getStringExtra("TabTemplate"))) {
                    Type listType3 = new TypeToken<ArrayList<Tab>>() {
                    }.getType();
                    // Second copy parsed from the same extra, separate from tabs. Only the AssetId
                    // check reads it, to skip WorkOrderCounterValues sub-templates.
                    List<Tab> localTabs = gson.fromJson(getIntent().getStringExtra("TabTemplate"), listType3);
                    // validateTabs checks the current tabs and shows its own dialog for each tab
                    // with errors. When it fails, nothing below runs and no progress is shown.
                    if (validateTabs(null)) {
                        AppHelper.getInstance(this).showProgressOnUi(
                                getString(R.string.yukleniyor),
                                getString(R.string.lutfen_bekleyin)
                        );

                        // Form fields under test: the first row of the first area of the default
                        // tab. Each check below looks its fields up by control id in this row and
                        // in every row of formRows.
                        List<Field> fields = tabs.get(findDefaultTabIndex()).areas.get(0).fields.get(0);

                        // When adding, -1 matches no row index, so the form is compared with every
                        // row. When editing, SubTemplateFragment has set the index of the row
                        // being edited, and the checks skip it so the row does not clash with its
                        // own stored values.
                        if (!isEdit)
                            SubTemplateFragment.selectedRowIndex = -1;

                        // Checks do not stop at the first conflict. Each one that finds a
                        // duplicate clears isValid, closes the progress, releases the guard and
                        // shows its warning, so one save can raise several warnings.
                        boolean isValid = true;

                        Field subTemplateField, field;

                        // Runs only for AssetInventory/GetDetailForm and only when adding, and
                        // this block does not skip the edited row. A row with an IsDelete field
                        // counts only while that value is the text false. For example, form
                        // AssetId 12 against a row with AssetId 12 and IsDelete false raises the
                        // warning; IsDelete true on that row does not.
                        if (barcodeServicePath != null && barcodeServicePath.equals("AssetInventory/GetDetailForm")) {
                            subTemplateField = AppHelper.getInstance(this).findField(fields, "AssetId");

                            if (subTemplateField != null) {
                                for (List<Field> rowFields : formRows) {
                                    field = AppHelper.getInstance(this).findField(rowFields, "AssetId");
                                    Field idField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");
                                    if (!isEdit) {
                                        if (idField != null) {
                                            if (idField.control.value.equals("false") && subTemplateField.control.value.equals(field.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.equipment_code_must_be_unique), getResources().getString(R.string.equipment_code_must_be_unique));
                                            }
                                        } else if (subTemplateField.control.value.equals(field.control.value)) {
                                            AppHelper.getInstance(this).dismissProgressOnUi();
                                            isSubmitting = false;
                                            isValid = false;
                                            showWarningDialog(getResources().getString(R.string.equipment_code_must_be_unique), getResources().getString(R.string.equipment_code_must_be_unique));
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // ResourceId must be unique among live rows. Rows whose IsDelete value
                            // is other than false are ignored, rows without an IsDelete field
                            // always count, and rows without a ResourceId field are passed over.
                            Field resourceField = AppHelper.getInstance(this).findField(fields, "ResourceId");

                            if (resourceField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        field = AppHelper.getInstance(this).findField(rowFields, "ResourceId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && field != null && resourceField.control.value.equals(field.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.resource_code_must_be_unique), getResources().getString(R.string.resource_code_must_be_unique));
                                            }
                                        } else {
                                            if (field != null && resourceField.control.value.equals(field.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.resource_code_must_be_unique), getResources().getString(R.string.resource_code_must_be_unique));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // One employee may not have overlapping time ranges on the same
                            // WorkedDate. The block runs only when the form has all four fields,
                            // and each compared row is expected to carry EmployeeId, WorkedDate,
                            // StartTime and EndTime as well.
                            Field employeeField = AppHelper.getInstance(this).findField(fields, "EmployeeId");
                            Field workedDateField = AppHelper.getInstance(this).findField(fields, "WorkedDate");
                            Field startTimeField = AppHelper.getInstance(this).findField(fields, "StartTime");
                            Field endTimeField = AppHelper.getInstance(this).findField(fields, "EndTime");

                            if (employeeField != null && workedDateField != null && startTimeField != null && endTimeField != null) {
                                // Times are parsed through parseValue as the Time data type and
                                // compared as the millisecond values of the resulting Date
                                // objects.
                                long mainStart = AppHelper.getInstance(this).parseValue(DataType.Time.getValue(), startTimeField.control.value, Date.class).getTime();
                                long mainEnd = AppHelper.getInstance(this).parseValue(DataType.Time.getValue(), endTimeField.control.value, Date.class).getTime();

                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowEmployee = AppHelper.getInstance(this).findField(rowFields, "EmployeeId");
                                        Field rowDate = AppHelper.getInstance(this).findField(rowFields, "WorkedDate");
                                        Field rowStart = AppHelper.getInstance(this).findField(rowFields, "StartTime");
                                        Field rowEnd = AppHelper.getInstance(this).findField(rowFields, "EndTime");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        long rowStartMs = AppHelper.getInstance(this).parseValue(DataType.Time.getValue(), rowStart.control.value, Date.class).getTime();
                                        long rowEndMs = AppHelper.getInstance(this).parseValue(DataType.Time.getValue(), rowEnd.control.value, Date.class).getTime();

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && employeeField.control.value.equals(rowEmployee.control.value) && workedDateField.control.value.equals(rowDate.control.value)) {
                                                // Overlap test on the two ranges. Form 09:00 to
                                                // 11:00 against a row 10:00 to 12:00 matches the
                                                // first clause (9 <= 10 and 11 >= 10). Form 10:00 to
                                                // 11:00 inside a row 09:00 to 12:00 matches the
                                                // second clause (10 <= 12 and 10 >= 9). Touching
                                                // ranges also conflict: form 08:00 to 09:00 against
                                                // a row 09:00 to 10:00 matches the first clause
                                                // because 9 >= 9.
                                                if (
                                                        ((mainStart <= rowStartMs) && (mainEnd >= rowStartMs)) ||
                                                                ((mainStart <= rowEndMs) && (mainStart >= rowStartMs)) ||
                                                                ((mainEnd <= rowEndMs) && (mainEnd >= rowStartMs))) {
                                                    AppHelper.getInstance(this).dismissProgressOnUi();
                                                    isSubmitting = false;
                                                    isValid = false;
                                                    showWarningDialog(getResources().getString(R.string.personel_unique_warning), getResources().getString(R.string.personel_unique_warning));
                                                }
                                            }
                                        } else {
                                            if (employeeField.control.value.equals(rowEmployee.control.value) && workedDateField.control.value.equals(rowDate.control.value)) {
                                                if (
                                                        ((mainStart <= rowStartMs) && (mainEnd >= rowStartMs)) ||
                                                                ((mainStart <= rowEndMs) && (mainStart >= rowStartMs)) ||
                                                                ((mainEnd <= rowEndMs) && (mainEnd >= rowStartMs))) {
                                                    AppHelper.getInstance(this).dismissProgressOnUi();
                                                    isSubmitting = false;
                                                    isValid = false;
                                                    showWarningDialog(getResources().getString(R.string.personel_unique_warning), getResources().getString(R.string.personel_unique_warning));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // An ItemId and TalWarehouseId pair may appear only once among live
                            // rows, although either value alone may repeat. Compared rows are
                            // expected to carry both fields.
                            Field itemField = AppHelper.getInstance(this).findField(fields, "ItemId");
                            Field warehouseField = AppHelper.getInstance(this).findField(fields, "TalWarehouseId");

                            if (itemField != null && warehouseField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowItem = AppHelper.getInstance(this).findField(rowFields, "ItemId");
                                        Field rowWarehouse = AppHelper.getInstance(this).findField(rowFields, "TalWarehouseId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && itemField.control.value.equals(rowItem.control.value) && warehouseField.control.value.equals(rowWarehouse.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.material_unique_warning), getResources().getString(R.string.material_unique_warning));
                                            }
                                        } else {
                                            if (itemField.control.value.equals(rowItem.control.value) && warehouseField.control.value.equals(rowWarehouse.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.material_unique_warning), getResources().getString(R.string.material_unique_warning));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // Same pair rule for MaterialId and WarehouseId, with rows marked
                            // deleted ignored.
                            Field materialField = AppHelper.getInstance(this).findField(fields, "MaterialId");
                            Field warehouseField = AppHelper.getInstance(this).findField(fields, "WarehouseId");

                            if (materialField != null && warehouseField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowMaterial = AppHelper.getInstance(this).findField(rowFields, "MaterialId");
                                        Field rowWarehouse = AppHelper.getInstance(this).findField(rowFields, "WarehouseId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && materialField.control.value.equals(rowMaterial.control.value) && warehouseField.control.value.equals(rowWarehouse.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.material_unique_warning), getResources().getString(R.string.material_unique_warning));
                                            }
                                        } else {
                                            if (materialField.control.value.equals(rowMaterial.control.value) && warehouseField.control.value.equals(rowWarehouse.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.material_unique_warning), getResources().getString(R.string.material_unique_warning));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // Pair rule for MALZEMEID and AMBARID. This block reads no IsDelete
                            // field, so every other row counts, deleted or not.
                            Field materialField = AppHelper.getInstance(this).findField(fields, "MALZEMEID");
                            Field warehouseField = AppHelper.getInstance(this).findField(fields, "AMBARID");

                            if (materialField != null && warehouseField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowMaterial = AppHelper.getInstance(this).findField(rowFields, "MALZEMEID");
                                        Field rowWarehouse = AppHelper.getInstance(this).findField(rowFields, "AMBARID");

                                        if (materialField.control.value.equals(rowMaterial.control.value) && warehouseField.control.value.equals(rowWarehouse.control.value)) {
                                            AppHelper.getInstance(this).dismissProgressOnUi();
                                            isSubmitting = false;
                                            isValid = false;
                                            showWarningDialog(getResources().getString(R.string.material_unique_warning), getResources().getString(R.string.material_unique_warning));
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // PackageId must be unique among live rows; the warning uses the
                            // application name as its title.
                            field = AppHelper.getInstance(this).findField(fields, "PackageId");

                            if (field != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowPackage = AppHelper.getInstance(this).findField(rowFields, "PackageId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && field.control.value.equals(rowPackage.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.measurement_package_code_must_be_unique));
                                            }
                                        } else {
                                            if (field.control.value.equals(rowPackage.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.measurement_package_code_must_be_unique));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // EquipmentId must be unique among live rows. Afterwards, the form's
                            // equipment is also compared with the parent record's AssetId from
                            // subTemplateFields.
                            subTemplateField = AppHelper.getInstance(this).findField(fields, "EquipmentId");

                            if (subTemplateField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowEquipment = AppHelper.getInstance(this).findField(rowFields, "EquipmentId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && subTemplateField.control.value.equals(rowEquipment.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.equipment_code_must_be_unique));
                                            }
                                        } else {
                                            if (subTemplateField.control.value.equals(rowEquipment.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.equipment_code_must_be_unique), getResources().getString(R.string.equipment_code_must_be_unique));
                                            }
                                        }
                                    }
                                }

                                // Parent AssetId from the general-information fields. When that
                                // list is empty or lacks the field, the second rule is not
                                // applied.
                                Field assetField = AppHelper.getInstance(this).findField(subTemplateFields, "AssetId");

                                // The same EquipmentId field is fetched again, so the control-type
                                // test below concerns the form's equipment field. Only a
                                // ComboboxWithBarcode field equal to the parent asset raises the
                                // warning.
                                Field isApproveField = AppHelper.getInstance(this).findField(fields, "EquipmentId");

                                if (assetField != null && isApproveField != null && subTemplateField.control.value.equals(assetField.control.value)) {
                                    if (Objects.equals(isApproveField.controlType, ControlType.ComboboxWithBarcode.getValue())) {
                                        AppHelper.getInstance(this).dismissProgressOnUi();
                                        isSubmitting = false;
                                        isValid = false;
                                        showWarningDialog(getResources().getString(R.string.maintain_equipment_can_not_be_selected), getResources().getString(R.string.maintain_equipment_can_not_be_selected));
                                    }
                                }
                            }
                        }

                        {
                            // When the form has a WaitReasonId, its date-time range must not
                            // overlap any other row's range. The decision uses only the StartDate,
                            // EndDate, StartTime and EndTime values, which the form and each
                            // compared row are expected to carry.
                            subTemplateField = AppHelper.getInstance(this).findField(fields, "WaitReasonId");
                            Field subTemplateField4 = AppHelper.getInstance(this).findField(fields, "StartDate");
                            Field subTemplateField5 = AppHelper.getInstance(this).findField(fields, "EndDate");
                            Field subTemplateField6 = AppHelper.getInstance(this).findField(fields, "StartTime");
                            Field subTemplateField7 = AppHelper.getInstance(this).findField(fields, "EndTime");

                            if (subTemplateField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        AppHelper.getInstance(this).findField(rowFields, "WaitReasonId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");
                                        Field rowStartDate = AppHelper.getInstance(this).findField(rowFields, "StartDate");
                                        Field rowEndDate = AppHelper.getInstance(this).findField(rowFields, "EndDate");
                                        Field rowStartTime = AppHelper.getInstance(this).findField(rowFields, "StartTime");
                                        Field rowEndTime = AppHelper.getInstance(this).findField(rowFields, "EndTime");

                                        // Each bound is built by joining the date text and the
                                        // time text with one space and parsing the result with
                                        // parseDateTime. A is the stored row and B is the form.
                                        Date startA = AppHelper.getInstance(this).parseDateTime(rowStartDate.control.value + " " + rowStartTime.control.value);
                                        Date endA = AppHelper.getInstance(this).parseDateTime(rowEndDate.control.value + " " + rowEndTime.control.value);

                                        Date startB = AppHelper.getInstance(this).parseDateTime(subTemplateField4.control.value + " " + subTemplateField6.control.value);
                                        Date endB = AppHelper.getInstance(this).parseDateTime(subTemplateField5.control.value + " " + subTemplateField7.control.value);

                                        // Ranges conflict when either end of one lies in the
                                        // other, tested in both directions, which also covers one
                                        // range containing the other. On the same day, row 08:00
                                        // to 10:00 and form 09:00 to 12:00 conflict because the
                                        // form start lies in the row's range.
                                        boolean dateTest = AppHelper.getInstance(this).isDateInRange(startA, endA, startB) ||
                                                AppHelper.getInstance(this).isDateInRange(startA, endA, endB) ||
                                                AppHelper.getInstance(this).isDateInRange(startB, endB, startA) ||
                                                AppHelper.getInstance(this).isDateInRange(startB, endB, endA);

                                        // Text comparison on top of the parsed test: identical
                                        // start and end dates plus an identical start time or end
                                        // time mark a conflict whatever the parsed dates gave.
                                        if (rowStartDate.control.value.equals(subTemplateField4.control.value) && rowEndDate.control.value.equals(subTemplateField5.control.value) && (rowStartTime.control.value.equals(subTemplateField6.control.value) || rowEndTime.control.value.equals(subTemplateField7.control.value)))
                                            dateTest = true;

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && dateTest) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.waiting_reason_code_must_be_unique));
                                            }
                                        } else {
                                            if (dateTest) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.waiting_reason_code_must_be_unique));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // AssetId must be unique among live rows, except when the first
                            // TabTemplate tab's subTemplate is WorkOrderCounterValues, where every
                            // row is skipped. Rows without an AssetId field are passed over.
                            subTemplateField = AppHelper.getInstance(this).findField(fields, "AssetId");

                            if (subTemplateField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowAsset = AppHelper.getInstance(this).findField(rowFields, "AssetId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if ((localTabs != null && localTabs.get(0).subTemplate != null) && localTabs.get(0).subTemplate.equals(RelatedDataType.WorkOrderCounterValues.getValue()))
                                            continue;

                                        if (rowAsset != null) {
                                            if (isDeleteField != null && isDeleteField.control.value.equals("false") && subTemplateField.control.value.equals(rowAsset.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(getResources().getString(R.string.equipment_code_must_be_unique), getResources().getString(R.string.equipment_code_must_be_unique));
                                            } else if (isDeleteField == null) {
                                                if (subTemplateField.control.value.equals(rowAsset.control.value)) {
                                                    AppHelper.getInstance(this).dismissProgressOnUi();
                                                    isSubmitting = false;
                                                    isValid = false;
                                                    showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.equipment_code_must_be_unique));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // QuestionId must be unique among live rows. When IsDelete is present,
                            // a row without a QuestionId is passed over.
                            subTemplateField = AppHelper.getInstance(this).findField(fields, "QuestionId");

                            if (subTemplateField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowQuestion = AppHelper.getInstance(this).findField(rowFields, "QuestionId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && rowQuestion != null && subTemplateField.control.value.equals(rowQuestion.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.question_code_must_be_unique));
                                            }
                                        } else {
                                            if (subTemplateField.control.value.equals(rowQuestion.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.question_code_must_be_unique));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        {
                            // RiskId follows the same rule as QuestionId, with its own warning
                            // text.
                            subTemplateField = AppHelper.getInstance(this).findField(fields, "RiskId");

                            if (subTemplateField != null) {
                                for (int i = 0; i < formRows.size(); i++) {
                                    if (i != SubTemplateFragment.selectedRowIndex) {
                                        List<Field> rowFields = formRows.get(i);
                                        Field rowRisk = AppHelper.getInstance(this).findField(rowFields, "RiskId");
                                        Field isDeleteField = AppHelper.getInstance(this).findField(rowFields, "IsDelete");

                                        if (isDeleteField != null) {
                                            if (isDeleteField.control.value.equals("false") && rowRisk != null && subTemplateField.control.value.equals(rowRisk.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.risk_code_must_be_unique));
                                            }
                                        } else {
                                            if (subTemplateField.control.value.equals(rowRisk.control.value)) {
                                                AppHelper.getInstance(this).dismissProgressOnUi();
                                                isSubmitting = false;
                                                isValid = false;
                                                showWarningDialog(StyleManager.getInstance(this).getApplicationName(), getResources().getString(R.string.risk_code_must_be_unique));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // With every check passed, a service path on tab 0 means the row is first
                        // saved on the server and broadcast only after success; otherwise it is
                        // broadcast at once. A failed check has already closed the progress, so
                        // nothing else happens here.
                        if (isValid) {
                            if (!TextUtils.isEmpty(getTabAt(0).servicePath)) {
                                submitSubTemplate(getTabAt(0).servicePath, tabs.get(0).areas.get(0).fields.get(0));
                            } else {
                                returnSubTemplateResult();
                            }
                        }
                    }
                } else {
                    // Whole-record save. Online, only the module part is sent, so
                    // WorkOrder/GetForm becomes WorkOrder; offline, the full route is passed. An
                    // empty first segment, as for a route starting with a slash, shows a toast and
                    // releases the guard.
                    String[] servicePathArr = servicePath.split("/");

                    if (!TextUtils.isEmpty(servicePathArr[0])) {
                        saveAndSubmit(AppSessionManager.getInstance(getApplicationContext()).isOfflineMode() ? servicePath : servicePathArr[0]);
                    } else {
                        Toast.makeText(this, getString(R.string.service_path_info), Toast.LENGTH_LONG).show();
                        isSubmitting = false;
                    }
                }
                return true;
            }
            // Reloads the tabs as a filter request; the load callbacks release the guard.
            case R.id.filterItems: {
                loadTabData(true);
                break;
            }
            // Approve writes the Approved value into the first ApproveState control found,
            // searching the first row of each area of the default tab, then saves by module name.
            // If no such control exists, a toast is shown but the save still runs.
            case R.id.itemApprove: {
                Field approveStateField = null;
                for (int i = 0; i < tabs.get(findDefaultTabIndex()).areas.size(); i++) {
                    Area area = tabs.get(findDefaultTabIndex()).areas.get(i);
                    approveStateField = Linq.stream(area.fields.get(0)).where(f -> f.control.id.equals("ApproveState")).select(f -> f).firstOrNull();
                    if (approveStateField != null)
                        break;
                }

                if (approveStateField != null) {
                    approveStateField.control.value = ApprovalState.Approved.getValue().toString();
                    approveStateField.control.text = ApprovalState.Approved.getValue().toString();
                } else {
                    Toast.makeText(this, getString(R.string.approve_state), Toast.LENGTH_LONG).show();
                }

                String[] servicePathArr = servicePath.split("/");
                if (!TextUtils.isEmpty(servicePathArr[0])) {
                    saveAndSubmit(servicePathArr[0]);
                } else {
                    Toast.makeText(this, getString(R.string.service_path_info), Toast.LENGTH_LONG).show();
                    isSubmitting = false;
                }
                break;
            }
            // Reject mirrors approve with the Rejected value.
            case R.id.itemReject: {
                Field approveStateField = null;
                for (int i = 0; i < tabs.get(findDefaultTabIndex()).areas.size(); i++) {
                    Area area = tabs.get(findDefaultTabIndex()).areas.get(i);
                    approveStateField = Linq.stream(area.fields.get(0)).where(f -> f.control.id.equals("ApproveState")).select(f -> f).firstOrNull();
                    if (approveStateField != null)
                        break;
                }

                if (approveStateField != null) {
                    approveStateField.control.value = ApprovalState.Rejected.getValue().toString();
                    approveStateField.control.text = ApprovalState.Rejected.getValue().toString();
                } else {
                    Toast.makeText(this, getString(R.string.approve_state), Toast.LENGTH_LONG).show();
                }

                String[] servicePathArr = servicePath.split("/");
                if (!TextUtils.isEmpty(servicePathArr[0])) {
                    saveAndSubmit(servicePathArr[0]);
                } else {
                    Toast.makeText(this, getString(R.string.service_path_info), Toast.LENGTH_LONG).show();
                    isSubmitting = false;
                }
                break;
            }
        }
        }

        // Clears the edited-row index for the next action; only the save case returns before
        // reaching this.
        SubTemplateFragment.selectedRowIndex = -1;
        return true;
    }

    /**
     * With isForce, the tab strip, the tab list and the page number are emptied first, so the
     * request carries no tabs and starts at page 1. Otherwise the current tabs are sent as they
     * are.
     */
    private void refreshTabs(boolean isForce) {
        if (isForce) {
            clearTabs();
        }
        loadTabData(false);
    }

    /**
     * The pager adapter is left as it is; setupTabs replaces it when the reload finishes.
     */
    private void clearTabs() {
        tabLayout.removeAllTabs();
        tabs.clear();
        pageNumber = 1;
    }

    /**
     * Validates, then sends all tabs with the record id, token, instance name and module name to
     * the given route, using updateRecordById for Asset/GetAssetCounterValues and saveRecord
     * otherwise. In both, an error closes the progress and releases the guard, and success shows
     * the server's message with its reference number. When validation fails only the progress is
     * closed, since validateTabs has already released the guard.
     */
    private void saveAndSubmit(String path) {
        runOnUiThread(this::showLoading);
        if (validateTabs(null)) {
            BoysController boysController = new BoysController();
            boysController.token = AppSessionManager.getInstance(this).getToken();
            boysController.instanceName = AppSessionManager.getInstance(this).getInstanceName();
            boysController.tabs = tabs;
            boysController.id = recordId;
            // Module name is the WhichModule extra when given, else the part of servicePath before
            // the first slash.
            boysController.whichModule = whichModule != null ? whichModule : servicePath.split("/")[0];
            if (AppSessionManager.getInstance(this).isOfflineMode()) {
                boysController.pageHeader = pageHeader;
                // An offline header such as OFF-42 becomes record id 42, from the text after the
                // first dash. A non-numeric part there makes parseInt throw NumberFormatException.
                if (pageHeader.startsWith("OFF"))
                    boysController.id = Integer.parseInt(pageHeader.split("-")[1]);
            }

            if(servicePath.equals("Asset/GetAssetCounterValues")) {
                ZenratroService.getInstance(this).updateRecordById(path, boysController, new ApiCallback2<AddOrUpdateResultModel>(this) {
                    @Override
                    public void onSuccess(AddOrUpdateResultModel result) {
                        runOnUiThread(() -> showSaveResult(result));
                    }

                    @Override
                    public void onError(Integer code, String message, boolean showRetry) {
                        super.onError(code, message, showRetry);
                        runOnUiThread(() -> dismissProgressAndReset());
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void dismissProgressAndReset() {
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;
                    }

                    // Runs on the UI thread. The dialog is skipped when the activity is already
                    // finishing, so no dialog is attached to a closing window.
                    private void showSaveResult(AddOrUpdateResultModel result) {
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;

                        if (!isFinishing()) {
                            RequestBuilderFactory.getInstance(DynamicActivity.this)
                                    .createByCodes(result.referanceNumber, result.message, AlertType.SUCCESS, false, false, true)
                                    .setPositiveButton(
                                            getResources().getString(R.string.tamam),
                                            dialog -> navigateAfterSave(result, dialog)
                                    )
                                    .show();
                        }
                    }

                    private void navigateAfterSave(AddOrUpdateResultModel result, CustomAlertDialog dialog) {
                        // After OK, a normal save marks the list pages for refresh, hands
                        // RESULT_SAVED to the opener and closes. When the server sets isLogout,
                        // the session token, login and remember-me flags are cleared and the login
                        // screen is started instead.
                        if (!result.isLogout) {
                            TableListFragment3.refreshPending = true;
                            TableListFragment4.needsReload = true;
                            Intent data = new Intent();
                            setResult(ResultCode.RESULT_SAVED.getValue(), data);
                            finish();
                        } else {
                            AppSessionManager.getInstance(DynamicActivity.this).setLoggedIn(false);
                            AppSessionManager.getInstance(DynamicActivity.this).setToken("");
                            AppSessionManager.getInstance(DynamicActivity.this).setRememberMe(false);
                            startActivity(new Intent(DynamicActivity.this, LoginActivity.class));
                        }
                    }
                });
            }else {
                ZenratroService.getInstance(this).saveRecord(path, boysController, new ApiCallback2<AddOrUpdateResultModel>(this) {
                    @Override
                    public void onSuccess(AddOrUpdateResultModel result) {
                        runOnUiThread(() -> showSaveResult(result));
                    }

                    @Override
                    public void onError(Integer code, String message, boolean showRetry) {
                        super.onError(code, message, showRetry);
                        runOnUiThread(this::dismissProgressAndReset);
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void dismissProgressAndReset() {
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;
                    }

                    private void showSaveResult(AddOrUpdateResultModel result) {
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;

                        if (!isFinishing()) {
                            RequestBuilderFactory.getInstance(DynamicActivity.this)
                                    .createByCodes(result.referanceNumber, result.message, AlertType.SUCCESS, false, false, true)
                                    .setPositiveButton(
                                            getResources().getString(R.string.tamam),
                                            dialog -> navigateAfterSave(result, dialog)
                                    )
                                    .show();
                        }
                    }

                    // Same handling as the counter-value branch above. In the logout case the
                    // login screen is started, but this activity is not finished.
                    private void navigateAfterSave(AddOrUpdateResultModel result, CustomAlertDialog dialog) {
                        if (!result.isLogout) {
                            TableListFragment3.refreshPending = true;
                            TableListFragment4.needsReload = true;
                            Intent data = new Intent();
                            setResult(ResultCode.RESULT_SAVED.getValue(), data);
                            finish();
                        } else {
                            AppSessionManager.getInstance(DynamicActivity.this).setLoggedIn(false);
                            AppSessionManager.getInstance(DynamicActivity.this).setToken("");
                            AppSessionManager.getInstance(DynamicActivity.this).setRememberMe(false);
                            startActivity(new Intent(DynamicActivity.this, LoginActivity.class));
                        }
                    }
                });
            }
        } else {
            AppHelper.getInstance(this).dismissProgressOnUi();
        }
    }

    /**
     * Builds the load request and fetches the tabs for servicePath. The id, page and optional
     * filter ids come from fields, and the tabs payload depends on filter mode and on the
     * ComeToField extra; a barcode replaces the payload entirely. The callback replaces tabs with
     * the result and rebuilds the pages through applyTabFilters. With no route the activity
     * finishes.
     */
    private void loadTabData(boolean isFilterMode) {
        runOnUiThread(this::showLoading);

        BoysController boysController = new BoysController();
        if (offlineType != null)
            boysController.offlineType = offlineType;
        if (!TextUtils.isEmpty(whichModule))
            boysController.whichModule = whichModule;
        // Asks for either one record or one page. recordId 15 sends id 15 and no page; recordId -1
        // sends page pageNumber, for example 1 after clearTabs.
        if (recordId > 0) {
            boysController.id = recordId;
            boysController.page = null;
        } else {
            boysController.id = null;
            boysController.page = pageNumber;
        }
        // Offline mode always takes the id from the RecordId extra, overriding both the branch
        // above and the recordId field.
        if (AppSessionManager.getInstance(this).isOfflineMode())
            recordId = boysController.id = getIntent().getIntExtra("RecordId", -1);
        if (assetId >= 0)
            boysController.assetId = assetId;
        if (workOrderTypeId >= 0)
            boysController.workOrderTypeId = workOrderTypeId;
        if (materialTransactionTypeId >= 0)
            boysController.materialTransactionTypeId = materialTransactionTypeId;
        if (debitTransferTypeId >= 0)
            boysController.debitTransferTypeId = debitTransferTypeId;
        if (itemTransferTypeId >= 0)
            boysController.itemTransferTypeId = itemTransferTypeId;

        boysController.token = AppSessionManager.getInstance(this).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this).getInstanceName();

        DynamicActivity.this.isFilterMode = isFilterMode;

        // Normal load: the request carries the current tabs, which are empty after clearTabs or
        // hold the ones already loaded. With a ComeToField extra, a single Filter tab holding that
        // field is appended instead, so the server receives the caller's field.
        if (!isFilterMode) {
            if (TextUtils.isEmpty(getIntent().getStringExtra("ComeToField"))) {
                boysController.tabs = tabs;
            } else {
                Field comeToField = gson.fromJson(getIntent().getStringExtra("ComeToField"), Field.class);

                Tab tab = new Tab();
                Area area = new Area();
                area.type = ViewAction.Filter.getValue();
                List<Field> fields = new ArrayList<>();
                fields.add(comeToField);
                area.fields.add(fields);
                tab.areas.add(area);

                boysController.tabs.add(tab);
            }
        } else {
            // Filter load: every tab whose first area is a FilterPage is sent. hasNoFilterValues
            // starts true and is ANDed with whether each row has no non-empty value, so one filled
            // field anywhere turns it false.
            hasNoFilterValues = true;
            for (Tab filterTab : tabs) {
                if (ViewAction.FilterPage.getValue().equals(filterTab.areas.get(0).type)) {
                    boysController.tabs.add(filterTab);
                    for (Area area : filterTab.areas) {
                        for (List<Field> areaFields : area.fields)
                            hasNoFilterValues &= Linq.stream(areaFields).where(f -> !TextUtils.isEmpty(f.control.value)).select(f -> f).toList().size() == 0;
                    }
                }
            }
            // Drops the first Search area from each SelectableListTemplate1 tab in the activity's
            // own list. The loop breaks right after the removal, because continuing a for-each
            // over a list that was just changed would throw ConcurrentModificationException.
            for (Tab listTab : tabs) {
                if (listTab.template.equals(TemplateType.SelectableListTemplate1.getValue())) {
                    for (Area area : listTab.areas) {
                        if (area.type.equals(ViewAction.Search.getValue())) {
                            listTab.areas.remove(area);
                            break;
                        }
                    }
                }
            }

            // For a ComeToField with criteria, one Filter area is added per criterion that has
            // both a propertyName and a startValue, and each area holds the same field. Three
            // criteria of which two are complete give two areas. The tab is appended even when no
            // criterion qualifies.
            if (!TextUtils.isEmpty(getIntent().getStringExtra("ComeToField"))) {
                Field comeToField = gson.fromJson(getIntent().getStringExtra("ComeToField"), Field.class);
                if (comeToField.control.criterias.size() > 0) {
                    Tab compareTab = new Tab();
                    for (Criteria filterCriteria : comeToField.control.criterias) {
                        if (!TextUtils.isEmpty(filterCriteria.propertyName) && !TextUtils.isEmpty(filterCriteria.startValue)) {
                            Area compareTabArea = new Area();
                            compareTabArea.type = ViewAction.Filter.getValue();
                            List<Field> fields = new ArrayList<>();
                            fields.add(comeToField);
                            compareTabArea.fields.add(fields);
                            compareTab.areas.add(compareTabArea);
                        }
                    }
                    boysController.tabs.add(compareTab);
                }
            }
        }

        // Barcode lookup, applied after the branches above so it overrides their payload.
        // Asset/GetAssetCounterValues keeps its route and leaves the screen editable. Any other
        // route becomes Asset/GetAssetHistory, and the screen becomes read-only.
        if (!TextUtils.isEmpty(barcodeData)) {
            boolean isSaveOpen = false;

            if (servicePath.equals("Asset/GetAssetCounterValues")) {
                isSaveOpen = true;
                isReadonly = false;
            } else {
                isReadonly = true;
            }

            // Builds a selected, non-external criterion on property Code for a SearchBox field
            // whose value is the barcode.
            Criteria criteria = new Criteria();
            criteria.criteriaType = PageType.ComboboxPage.getValue();
            criteria.isExternalParam = false;
            criteria.isSelected = true;
            criteria.operator = 8;
            criteria.propertyName = "Code";

            Field field = new Field();
            field.control.criterias.add(criteria);
            field.control.value = barcodeData;
            field.controlType = ControlType.SearchBox.getValue();

            Area area = new Area();
            area.type = ViewAction.Search.getValue();
            List<Field> fields = new ArrayList<>();
            fields.add(field);
            area.fields.add(fields);

            // This local list shadows the tabs field, so the barcode request leaves the activity's
            // tabs untouched.
            List<Tab> tabs = new ArrayList<>();
            Tab tab = new Tab();
            tab.areas.clear();
            tab.areas.add(area);
            tabs.add(tab);

            boysController.tabs = tabs;

            // The field itself is changed, so later loads, saves and page builds use the history
            // route too.
            servicePath = !isSaveOpen ? "Asset/GetAssetHistory" : servicePath;
        }

        // A query part is split off and sent as parameters, so Asset/List?type=2&open=1 calls
        // Asset/List with type=2 and open=1.
        if (!TextUtils.isEmpty(servicePath)) {
            if (servicePath.contains("?")) {
                String queryParamsStr = servicePath.substring(servicePath.indexOf("?") + 1);

                Map<String, String> queryParams = parseQueryString(queryParamsStr);

                ZenratroService.getInstance(this).getTabsWithParams(servicePath.substring(0, servicePath.indexOf("?")), boysController, queryParams, new ApiCallback2<List<Tab>>(this) {
                    @Override
                    public void onSuccess(List<Tab> result) {
                        runOnUiThread(() -> applyLoadedTabs(result, isFilterMode));
                    }

                    @Override
                    public void onError(Integer code, String message, boolean showRetry) {
                        super.onError(code, message, showRetry);
                        runOnUiThread(this::hideProgressAndReset);
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void hideProgressAndReset() {
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;
                    }

                    // Replaces the model with the server's tabs, fills filter criteria and
                    // rebuilds the pages, then closes the progress and releases the guard.
                    private void applyLoadedTabs(List<Tab> result, boolean isFilterMode) {
                        tabs = result;
                        applyTabFilters(isFilterMode);
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;
                    }
                });
            } else {
                ZenratroService.getInstance(this).getTabs(servicePath, boysController, new ApiCallback2<List<Tab>>(this) {
                    @Override
                    public void onSuccess(List<Tab> result) {
                        runOnUiThread(() -> applyLoadedTabs(result, isFilterMode));
                    }

                    @Override
                    public void onError(Integer code, String message, boolean showRetry) {
                        super.onError(code, message, showRetry);
                        runOnUiThread(this::hideProgressAndReset);
                    }

                    @Override
                    public void onComplete() {

                    }

                    private void hideProgressAndReset() {
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;
                    }

                    private void applyLoadedTabs(List<Tab> result, boolean isFilterMode) {
                        tabs = result;
                        applyTabFilters(isFilterMode);
                        AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                        isSubmitting = false;
                    }
                });
            }
        } else {
            finish();
        }
    }

    /**
     * With isResetCount, the existing tab views are removed before setupTabs adds one view per
     * tab. Without it, the existing views stay and the new ones follow them.
     */
    private void resetTabs(boolean isResetCount) {
        if (isResetCount)
            tabLayout.removeAllTabs();

        setupTabs();
    }

    /**
     * Collects the fields of every form or filter tab so their FilterData events can fill criteria
     * before the pages are built. FormTemplate2 tabs end up with an empty list, which
     * applyFilterEvents ignores. The flag decides whether the tab views are removed before the
     * rebuild.
     */
    private void applyTabFilters(boolean isEqualToFilter) {
        for (int i = 0; i < tabs.size(); i++) {
            Tab currentTab = tabs.get(i);
            List<Field> compareFields;
            switch (TemplateType.parse(currentTab.template)) {
                case FormTemplate1:
                case FormTemplate2:
                case FormTemplate3:
                case FilterTemplate1:
                    compareFields = new ArrayList<>();
                    for (Area tabArea : currentTab.areas) {
                        for (List<Field> listFields : tabArea.fields) {
                            // FormTemplate2 tabs contribute no fields
                            if (TemplateType.parse(currentTab.template) == TemplateType.FormTemplate2) continue;
                            compareFields.addAll(listFields);
                        }
                    }

                    applyFilterEvents(compareFields);
                    break;
            }
        }

        resetTabs(isEqualToFilter);
    }

    /**
     * Makes two passes per field. First, every field in the same list whose FilterData event
     * targets this field's control id copies its own value into this field's matching criteria.
     * Then, this field's FilterDataFindOtherTab events copy its value into the criteria of the
     * named control in tab whichTab. For example, a City field with value 5 and a FilterData event
     * for District carrying criterion CityId gives District a CityId criterion with startValue 5.
     */
    private void applyFilterEvents(List<Field> compareFields) {
        if (compareFields != null && compareFields.size() > 0) {
            for (Field compareField : compareFields) {
                for (Field controlField : compareFields) {
                    if (controlField == null || controlField.control == null || controlField.control.events == null || controlField.control.events.size() <= 0) {
                        continue;
                    }
                    Event filterDataEvent = Linq.stream(controlField.control.events)
                            .where(p -> p.processType.equals(QuestionActionType.FilterData.getValue()) && p.controlId.equals(compareField.control.id))
                            .select(p -> (Event) p)
                            .firstOrNull();

                    if (filterDataEvent != null) {
                        for (Criteria filterCriteria : filterDataEvent.criterias) {
                            Criteria tabCriteria = Linq.stream(compareField.control.criterias)
                                    .where(p -> p.propertyName.equals(filterCriteria.propertyName))
                                    .select(p -> (Criteria) p)
                                    .firstOrNull();
                            // An empty source value leaves the target's criteria as they are, so
                            // clearing a field does not clear a filter already set.
                            if (!TextUtils.isEmpty(controlField.control.value)) {
                                if (tabCriteria != null) {
                                    tabCriteria.startValue = controlField.control.value;
                                } else {
                                    // The event's own Criteria object is added, not a copy, so the
                                    // event and the field share it and later startValue changes
                                    // show in both.
                                    filterCriteria.startValue = controlField.control.value;
                                    compareField.control.criterias.add(filterCriteria);
                                }
                            }
                        }
                    }
                }
                // A whichTab past the end of tabs makes tabs.get throw before the null test. The
                // catch ends this field's other-tab pass and moves on to the next field.
                try {
                    if (compareField.control.events != null && compareField.control.events.size() > 0) {
                        for (Event e : compareField.control.events) {
                            if (e.processType.equals(QuestionActionType.FilterDataFindOtherTab.getValue()) &&
                                    (e.whichTab != null && tabs.get(e.whichTab) != null)) {
                                List<Field> destinationTabFields = new ArrayList<>();

                                for (int j = 0; j < tabs.get(e.whichTab).areas.size(); j++) {
                                    for (int k = 0; k < tabs.get(e.whichTab).areas.get(j).fields.size(); k++) {
                                        destinationTabFields.addAll(tabs.get(e.whichTab).areas.get(j).fields.get(k));
                                    }
                                }

                                applyCriteriaToField(destinationTabFields, e.controlId, e.criterias, compareField.control.value);
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException exception) {
                }
            }
        }
    }

    /**
     * Finds the control by id among the destination tab's fields. For each criterion, an existing
     * one with the same propertyName gets the new startValue; otherwise the passed criterion
     * itself is given that value and added. An unknown control id changes nothing.
     */
    private void applyCriteriaToField(List<Field> fields, String controlId, List<Criteria> criterias, String startValue) {
        Field selectedField = AppHelper.getInstance(this).findField(fields, controlId);
        if (selectedField != null) {
            for (Criteria criteriaItem : criterias) {
                Criteria existingCriteria = Linq.stream(selectedField.control.criterias).where(p -> p.propertyName.equals(criteriaItem.propertyName)).select(p -> p).firstOrNull();
                if (existingCriteria != null) {
                    existingCriteria.startValue = startValue;
                } else {
                    criteriaItem.startValue = startValue;
                    selectedField.control.criterias.add(criteriaItem);
                }

            }
        }
    }

    /**
     * Splits a query such as a=1&b=2 into {a=1, b=2}. Values are not URL-decoded, and a repeated
     * key keeps its last value. a=b=c stores b, and a part with no equals sign makes keyValue[1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private Map<String, String> parseQueryString(String queryParamsStr) {
        Map<String, String> queryParams = new HashMap<>();

        String[] parts = queryParamsStr.split("&");
        for (String part : parts) {
            String[] keyValue = part.split("=");
            queryParams.put(keyValue[0], keyValue[1]);
        }

        return queryParams;
    }

    /**
     * Reads an NFC Forum Text record. Only the first record of the first message is used, and its
     * status byte gives both the encoding and the length of the language code that comes before
     * the text.
     */
    private String readNdefText(NdefMessage[] messages) {
        //No NDEF messages found!
        if (messages == null || messages.length == 0) return "";

        // Process the messages array.
        NdefRecord record = messages[0].getRecords()[0];

        byte[] payload = record.getPayload();
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length, e.g. 2 for "en"

        // Skips the status byte and the language code. A payload of status 0x02, en and Hi is five
        // bytes long, so the text starts at offset 3 with length 5 - 2 - 1 = 2 and decodes as Hi.
        try {
            // Get the Text
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * For tag, tech and NDEF discovery intents, copies the NDEF messages into a typed array and
     * stores their text in scannedData when the intent also carries a Tag. Intents without NDEF
     * messages leave scannedData unchanged, and any exception while reading is swallowed.
     */
    private void handleNfcIntent(Intent intent) {
        String action = intent.getAction();
        try {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs != null) {
                    NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                    }
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (tag != null) {
                        scannedData = readNdefText(msgs);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * NFC discoveries delivered to the running activity arrive here rather than in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNfcIntent(intent);
    }

    /**
     * Returns the position of the first tab whose index field is 0, or 0 when no tab has it, so
     * tabs with index values 2, 0, 1 give position 1. The save, approve and reject actions take
     * the default tab from here.
     */
    private int findDefaultTabIndex() {
        int result = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).index != null && tabs.get(i).index == 0) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Adds one custom tab view per tab, hides the strip when there is only one tab, selects the
     * first tab, and attaches a new pager adapter sized to the tab count. Work that needs layout,
     * such as tab widths and tab mode, is posted to run after layout. Listeners from an earlier
     * call are swapped for fresh ones.
     */
    public void setupTabs() {
        tabLayout = findViewById(R.id.tabs);

        // Reset before the posted width callbacks add each tab view's width again.
        tabsWidth = 0;

        for (int i = 0; i < tabs.size(); i++) {
            tabLayout.addTab(tabLayout.newTab());
            TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(i);
            RelativeLayout tabLayoutView;
            if (!TextUtils.isEmpty(tabs.get(i).attribute.icon)) {
                tabLayoutView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout._view_zenratro_custom_icon_tab, tabLayout, false);
                ImageView tabLayoutIcon = tabLayoutView.findViewById(R.id.tab_icon);

                // The icon path is joined to the server address, and the resized image is loaded
                // into the tab with a drawable resource as placeholder.
                String imageUrl = AppSessionManager.getInstance(this).getServerAddress() + tabs.get(i).attribute.icon;
                AppHelper.getInstance(this).loadResizedImage(
                        imageUrl,
                        tabLayoutIcon,
                        ContextCompat.getDrawable(this, 2131230897),
                        R.dimen.tab_icon_width,
                        R.dimen.tab_icon_height
                );

            } else {
                tabLayoutView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout._view_zenratro_custom_text_tab, tabLayout, false);
                TextView vTabText = tabLayoutView.findViewById(R.id.tab_text);
                vTabText.setText(tabs.get(i).text);
            }
            tabLayoutTab.setCustomView(tabLayoutView);

            // Posted because a view has no width before layout; each view adds its width to
            // tabsWidth once it has been laid out.
            tabLayoutView.post(() -> accumulateTabWidth(tabLayoutView));
        }

        // A single tab needs no strip; its page fills the screen.
        if (tabs.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        }

        tabLayout.post(this::adjustTabLayout);

        if (tabLayout.getTabCount() > 0) {
            tabLayout.getTabAt(0).select();
        }

        viewPager = findViewById(R.id.ZenratroViewPager);
        // The adapter's count is fixed here, so a change in the number of tabs takes effect only
        // after another setupTabs.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);

        // Keeps every page attached, so switching tabs does not destroy and recreate pages.
        if (viewPager.getOffscreenPageLimit() != tabs.size())
            viewPager.setOffscreenPageLimit(tabs.size());

        if (tabLayoutPageListener != null)
            viewPager.removeOnPageChangeListener(tabLayoutPageListener);
        if (keyboardPageListener != null)
            viewPager.removeOnPageChangeListener(keyboardPageListener);
        viewPager.addOnPageChangeListener(tabLayoutPageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(keyboardPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (tabSelectedListener != null)
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        // Moves the pager only when no refresh or load is in progress and the tab actually
        // changed. The offline selection button shows only when tab 0 is selected and the current
        // tab's attribute allows it. On a SelectableListTemplate1 tab, the multiple-select button
        // is shown when a stored selection exists; this listener never hides it.
        tabLayout.addOnTabSelectedListener(tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!isRefreshing) {
                    if (selectedTabIndex != tab.getPosition() && !isLoading) {
                        selectedTabIndex = tab.getPosition();
                        viewPager.setCurrentItem(selectedTabIndex, true);
                    }
                }

                if (tabs.get(selectedTabIndex).attribute.offlineSelectionButtonsVisibility && tab.getPosition() == 0)
                    findViewById(R.id.btnOfflineSelect).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.btnOfflineSelect).setVisibility(View.GONE);

                if (TemplateType.parse(tabs.get(selectedTabIndex).template) == TemplateType.SelectableListTemplate1) {
                    List<List<Field>> selectedData = loadSelectedData();
                    if (selectedData != null && selectedData.size() > 0)
                        findViewById(R.id.btnMultipleSelect).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void accumulateTabWidth(RelativeLayout tabLayoutView) {
        tabsWidth += tabLayoutView.getWidth();
    }

    /**
     * Up to five tabs share the full width. With more, the strip scrolls and every tab view gets
     * deviceWidth / 5.3 pixels, about five and a third tabs per screen; on a 1080-pixel screen
     * that is 203 pixels each.
     */
    private void adjustTabLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;

        tabLayout.measure(0, 0);
        tabLayout.getMeasuredWidth();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();

        if (tabLayout.getTabCount() <= 5) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            int scrollMax = (int) (deviceWidth / 5.3);

            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // The TabLayout's first child is the strip holding one view per tab, in tab order.
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tab = tabStrip.getChildAt(i);
                ViewGroup.LayoutParams layoutParams = tab.getLayoutParams();
                layoutParams.width = scrollMax;
                tab.setLayoutParams(layoutParams);
            }
        }
        tabLayout.setLayoutParams(params);
    }

    /**
     * With unsaved changes, a warning offers to leave through closeActivity or to stay. Otherwise
     * the stored multiple selection is removed and the activity finishes.
     */
    private void handleNavigationClick(View v) {
        AppHelper.getInstance(this).hideKeyboard();

        if (hasUnsavedChanges) {
            RequestBuilderFactory.getInstance(DynamicActivity.this)
                    .createByIds(R.string.warning, R.string.unsaved_changes_warning, AlertType.WARNING, false, false, true)
                    .setPositiveButton(getResources().getString(R.string.evet), dialog -> closeActivity(dialog))
                    .setNegativeVisible(true)
                    .setNegativeButton(getString(R.string.cancel), Dialog::dismiss)
                    .show();
        } else {
            saveSelectedData(null);
            finish();
        }
    }

    /**
     * Sets the title from the PageHeader extra, falling back to the application name. The
     * navigation button runs handleNavigationClick instead of the default up navigation.
     * getSupportActionBar must not be null here, since requireNonNull throws otherwise.
     */
    private void setupToolbar() {
        toolbar = initToolbar();

        pageHeader = getIntent().getStringExtra("PageHeader");

        if (TextUtils.isEmpty(pageHeader))
            pageHeader = StyleManager.getInstance(this).getApplicationName();

        Objects.requireNonNull(getSupportActionBar()).setTitle(pageHeader);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(this::handleNavigationClick);
        toolbar.bringToFront();
    }

    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Lets a page switch the route. With refresh, the tabs are reloaded from the new route, and
     * isResetCount decides whether the tab views, tabs and page number are cleared first.
     */
    public void setServicePath(String servicePath, boolean refresh, boolean isResetCount) {
        this.servicePath = servicePath;
        if (refresh)
            refreshTabs(isResetCount);
    }

    /**
     * Order matters here. Extras are read and stored in the session before the toolbar is set up.
     * The tabs are then built either from the TabTemplate extra with no server call, or by
     * loadTabData. After that, the row list and the general information are taken from
     * ZenratroService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_activity);
        // Keeps the keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        recordId = getIntent().getIntExtra("RecordId", -1);
        assetId = getIntent().getIntExtra("AssetId", -1);
        workOrderTypeId = getIntent().getIntExtra("WorkOrderTypeId", -1);
        materialTransactionTypeId = getIntent().getIntExtra("MaterialTransactionTypeId", -1);
        debitTransferTypeId = getIntent().getIntExtra("DebitTransferTypeId", -1);
        itemTransferTypeId = getIntent().getIntExtra("ItemTransferTypeId", -1);

        barcodeServicePath = getIntent().getStringExtra("ServicePathForBarcode");

        servicePath = getIntent().getStringExtra("ServicePath");
        localBroadcastId = getIntent().getStringExtra("LocalBroadcastId");

        barcodeData = getIntent().getStringExtra("BarcodeData");

        offlineType = (ScreenLevel) getIntent().getSerializableExtra("OfflineType");
        whichModule = getIntent().getStringExtra("WhichModule");

        comeToTabPosition = getIntent().getIntExtra("ComeToTabPosition", -1);
        comeToRowPosition = getIntent().getIntExtra("ComeToRowPosition", -1);

        isReadonly = getIntent().getBooleanExtra("IsReadonly", false);

        isEdit = getIntent().getBooleanExtra("isEdit", false);

        isMultipleSelect = getIntent().getBooleanExtra("IsMultipleSelect", false);

        // recordId and servicePath are also stored in AppSessionManager, where other components
        // can read the current record and route.
        AppSessionManager.getInstance(this).setRecordId(recordId);
        AppSessionManager.getInstance(this).setServicePath(servicePath);

        setupToolbar();

        // A TabTemplate screen skips applyTabFilters and builds the pages straight from the parsed
        // tabs.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("TabTemplate"))) {
            Type listType = new TypeToken<ArrayList<Tab>>() {
            }.getType();
            tabs = gson.fromJson(getIntent().getStringExtra("TabTemplate"), listType);
            resetTabs(false);
        } else {
            loadTabData(false);
        }

        // The row list is handed over through ZenratroService and cleared once read, so a later
        // screen does not pick it up again. Malformed JSON leaves formRows empty, so none of the
        // duplicate checks finds a row.
        if (!TextUtils.isEmpty(ZenratroService.getInstance(this).getSubTemplate1ListData())) {
            try {
                Type listType2 = new TypeToken<ArrayList<List<Field>>>() {
                }.getType();
                formRows = gson.fromJson(ZenratroService.getInstance(this).getSubTemplate1ListData(), listType2);
                ZenratroService.getInstance(this).setSubTemplate1ListData("");
            } catch (JsonSyntaxException jsonSyntaxException) {
            }
        }

        // General information is handed over the same way as the row list: it is read once and
        // then cleared. Only the EquipmentId check reads it.
        if (!TextUtils.isEmpty(ZenratroService.getInstance(this).getGeneralInformationData())) {
            Type listType3 = new TypeToken<ArrayList<Field>>() {
            }.getType();
            subTemplateFields = gson.fromJson(ZenratroService.getInstance(this).getGeneralInformationData(), listType3);
            ZenratroService.getInstance(this).setGeneralInformationData("");
        }
    }

    /**
     * Sends the first row of the first area of tab 0 as JSON, together with the row position and
     * the isEdit flag, to the caller's broadcast action, then finishes.
     */
    private void returnSubTemplateResult() {
        Intent intent = new Intent(localBroadcastId);
        intent.putExtra("SubTemplate1ItemData", gson.toJson(tabs.get(0).areas.get(0).fields.get(0)));
        intent.putExtra("ComeToRowPosition", comeToRowPosition);
        intent.putExtra("isEdit", isEdit);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Wraps the row in an AddOrUpdateMainTable area of a new tab and saves it to the given route.
     * A true status broadcasts the row and closes the screen; a false status shows the server
     * message and leaves the form open. An error closes the progress that the save action opened.
     */
    private void submitSubTemplate(String path, List<Field> subTemplateFields) {
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(this).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this).getInstanceName();

        Tab tab = new Tab();
        Area area = new Area();
        area.type = ViewAction.AddOrUpdateMainTable.getValue();
        area.fields.add(subTemplateFields);
        tab.areas.add(area);
        boysController.tabs.add(tab);

        ZenratroService.getInstance(this).saveRecord(path, boysController, new ApiCallback2<AddOrUpdateResultModel>(this) {
            @Override
            public void onSuccess(AddOrUpdateResultModel result) {
                runOnUiThread(() -> handleResult(result));
            }

            @Override
            public void onError(Integer code, String message, boolean showRetry) {
                super.onError(code, message, showRetry);
                runOnUiThread(this::hideProgress);
            }

            @Override
            public void onComplete() {
                // The guard is released half a second after completion on the main thread, so a
                // repeated tap right after the response is still ignored.
                new Handler(Looper.getMainLooper()).postDelayed(this::resetSubmitting, 500);
            }

            private void hideProgress() {
                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
            }

            private void resetSubmitting() {
                isSubmitting = false;
            }

            private void handleResult(AddOrUpdateResultModel result) {
                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();

                if (result.status) {
                    returnSubTemplateResult();
                } else {
                    showWarningDialog(StyleManager.getInstance(DynamicActivity.this).getApplicationName(), result.message);
                }
            }
        });
    }

    /**
     * Shows a warning dialog with one OK button that only dismisses it.
     */
    public void showWarningDialog(String title, String message) {
        RequestBuilderFactory.getInstance(DynamicActivity.this)
                .createByCodes(title, message, AlertType.WARNING, false, false, true)
                .setPositiveButton(getResources().getString(R.string.tamam), Dialog::dismiss)
                .show();
    }

    /**
     * Stores the selection as JSON under SelectedData in the ZenratroPrefs store; null removes the
     * entry instead. loadSelectedData reads it back.
     */
    public void saveSelectedData(List<List<Field>> fields) {
        if (fields != null) {
            String json = gson.toJson(fields);
            SecurePrefs.getInstance(this, "ZenratroPrefs")
                    .getEditor()
                    .putString("SelectedData", json)
                    .apply();
        } else {
            SecurePrefs.getInstance(this, "ZenratroPrefs")
                    .getEditor()
                    .remove("SelectedData")
                    .apply();
        }
    }

    /**
     * Returns null when nothing is stored, otherwise the rows parsed from the stored JSON.
     */
    public List<List<Field>> loadSelectedData() {
        String json = SecurePrefs.getInstance(this, "ZenratroPrefs")
                .getPreferences()
                .getString("SelectedData", "");
        if (!TextUtils.isEmpty(json)) {
            Type listType = new TypeToken<List<List<Field>>>() {
            }.getType();
            return gson.fromJson(json, listType);
        }
        return null;
    }

    /**
     * fields holds rows, so fieldIndex picks a whole row to remove. An index out of range reaches
     * the caller as IndexOutOfBoundsException.
     */
    public void removeField(int tabIndex, int areaIndex, int fieldIndex) {
        try {
            tabs.get(tabIndex).areas.get(areaIndex).fields.remove(fieldIndex);
        } catch (IndexOutOfBoundsException e) {
            throw e;
        }
    }

    /**
     * Copies otherFields through a JSON round trip, so the model never shares Field objects with
     * the caller. An existing row is emptied and refilled in place, keeping the same list object,
     * while a row index past the end appends the copy instead. With three rows, index 1 is
     * refilled, and index 3 or 10 adds a fourth row.
     */
    public void replaceFields(int tabIndex, int areaIndex, int fieldIndex, List<Field> otherFields) {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Field>>() {
        }.getType();
        String json = gson.toJson(otherFields);
        List<Field> copiedList = gson.fromJson(json, listType);

        try {
            tabs.get(tabIndex).areas.get(areaIndex).fields.get(fieldIndex).clear();
            tabs.get(tabIndex).areas.get(areaIndex).fields.get(fieldIndex).addAll(copiedList);
        } catch (IndexOutOfBoundsException e) {
            tabs.get(tabIndex).areas.get(areaIndex).fields.add(copiedList);
        }
    }

    /**
     * Finds the row whose Id control matches id and replaces it. With no match, startIndex ends at
     * the row count and the new row is appended, so rows with ids 4 and 7 and id 9 give index 2.
     * Every row must contain an Id field.
     */
    public void replaceFieldsById(int tabIndex, int areaIndex, String id, List<Field> otherFields) {
        int startIndex = 0;

        for (List<Field> fields : tabs.get(tabIndex).areas.get(areaIndex).fields) {
            Field idField = Linq.stream(fields).where(f -> f.control.id.equals("Id")).select(f -> f).firstOrNull();
            if (idField.control.value.equals(id))
                break;
            startIndex++;
        }

        replaceFields(tabIndex, areaIndex, startIndex, otherFields);
    }

    /**
     * Returns the model's own lists, not copies, so changes made through them change what is
     * validated and saved.
     */
    public List<List<Field>> getFieldsAt(int tabIndex, int index) {
        return tabs.get(tabIndex).areas.get(index).fields;
    }

    public List<Area> getAreasAt(int index) {
        return tabs.get(index).areas;
    }

    public Tab getTabAt(int index) {
        return tabs.get(index);
    }

    public String getPageHeader() {
        return pageHeader;
    }

    /**
     * Replaces the tab at index in place. An empty tab list shows a toast instead, and an index
     * out of range throws from tabs.get.
     */
    public void setTab(int index, Tab tab) {
        if (tabs.size() > 0 && tabs.get(index) != null) {
            tabs.set(index, tab);
        } else {
            Toast.makeText(this, getString(R.string.unexpected_error_problem), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Sends the tabs to the given route with attachment values blanked, then rebuilds from the
     * returned tabs with those values put back. The tab that was showing is looked up again by id
     * and reselected; when it is hidden, the first visible tab is chosen after layout. Pending
     * other-tab filter events are posted at the end.
     */
    public void uploadAttachments(String pageNameForRequest) {
        AppHelper.getInstance(this).showProgressOnUi(
                getString(R.string.yukleniyor),
                getString(R.string.lutfen_bekleyin)
        );
        isLoading = true;
        if (pageNameForRequest.isEmpty())
            return;

        BoysController boysController = new BoysController();

        // Attachment values are kept by control id, and only the first row of each area is
        // searched. Two attachment fields sharing an id keep the last value.
        HashMap<String, String> filesToAttach = new HashMap<>();
        for (Tab tab : tabs) {
            for (Area area : tab.areas) {
                if (area.fields.size() > 0) {
                    for (Field field : area.fields.get(0)) {
                        if (Objects.equals(field.controlType, ControlType.Attachment.getValue())) {
                            filesToAttach.put(field.control.id, field.control.value);
                            // Blanked in the model itself, so the request carries an empty value
                            // for each attachment.
                            field.control.value = "";
                        }
                    }
                }
            }
        }

        boysController.token = AppSessionManager.getInstance(this).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this).getInstanceName();
        boysController.tabs = tabs;

        ZenratroService.getInstance(this).getTabs(pageNameForRequest, boysController, new ApiCallback2<List<Tab>>(this) {
            @Override
            public void onSuccess(List<Tab> result) {
                runOnUiThread(() -> applyUploadedTabs(result, filesToAttach));
            }

            @Override
            public void onError(Integer code, String message, boolean showRetry) {
                super.onError(code, message, showRetry);
                runOnUiThread(this::resetUploadState);
            }

            @Override
            public void onComplete() {
                runOnUiThread(this::hideProgress);
            }

            private void resetUploadState() {
                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                isSubmitting = false;
                isLoading = false;
            }

            private void hideProgress() {
                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
            }

            private void restoreHiddenTab() {
                updateTabVisibility();
                isLoading = isRefreshing = false;
            }

            private void applyUploadedTabs(List<Tab> result, HashMap<String, String> filesToAttach) {
                List<Tab> toBuildTabs = result;

                for (Tab tab : toBuildTabs) {
                    for (Area area : tab.areas) {
                        if (area.fields.size() > 0) {
                            for (Field field : area.fields.get(0)) {
                                if (Objects.equals(field.controlType, ControlType.Attachment.getValue())) {
                                    // Each attachment in the returned tabs gets the value stored
                                    // under its id; an id that was not stored gets null.
                                    field.control.value = filesToAttach.get(field.control.id);
                                }
                            }
                        }
                    }
                }

                filesToAttach.clear();
                pageNumber = 1;
                tabs.clear();
                tabs = toBuildTabs;

                if (selectedTabIndex >= toBuildTabs.size())
                    selectedTabIndex = 0;

                // Id of the tab now at the remembered position in the new list. After
                // updateTabVisibility moves the selection, this id finds that tab again, and
                // selectedTabIndex takes the tab's own index value.
                String previousTabId = tabs.get(selectedTabIndex).id;
                updateTabVisibility();

                AppHelper.getInstance(DynamicActivity.this).dismissProgressOnUi();
                isSubmitting = false;

                Tab restoredTab = Linq.stream(tabs)
                        .where(tab -> tab.id.equals(previousTabId))
                        .select(tab -> tab)
                        .firstOrNull();

                if (restoredTab != null && !TextUtils.isEmpty(previousTabId)) {
                    selectedTabIndex = restoredTab.index;
                }

                // A hidden tab cannot be shown, so after layout the first visible tab is selected
                // instead and the load flags are cleared.
                if (!tabs.get(selectedTabIndex).attribute.visibility) {
                    tabLayout.post(this::restoreHiddenTab);
                } else {
                    isLoading = false;
                    isRefreshing = false;
                    tabLayout.getTabAt(selectedTabIndex).select();
                    viewPager.setCurrentItem(selectedTabIndex, true);
                }

                // The whole list is posted as one event.
                if (!otherTabFilterEvents.isEmpty())
                    EventBus.getDefault().post(otherTabFilterEvents);
            }
        });
    }

    /**
     * Gives tabs whose attribute marks them invisible zero-width views and sizes the visible ones.
     * It then selects the first visible tab, pushes fresh fields into FormTemplate1 pages and
     * refreshes the pager.
     */
    private void updateTabVisibility() {
        // Starts from the number of tab views and subtracts one per hidden tab.
        int visibleTabCount = tabLayout.getTabCount();
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int index = -1;

        for (int i = 0; i < tabs.size(); i++) {
            if (!tabs.get(i).attribute.visibility) {
                visibleTabCount--;
            } else if (index == -1) {
                index = i;
            }
        }

        if (index > -1) {
            selectedTabIndex = index;
            Objects.requireNonNull(tabLayout.getTabAt(index)).select();
            viewPager.setCurrentItem(selectedTabIndex, true);
        }

        int width;
        // More than five visible tabs use the scrolling width of screen width / 5.3. Otherwise the
        // screen is split evenly, so 1080 pixels and 3 visible tabs give 360 each. No visible tab
        // is treated as one to avoid dividing by zero, and a single visible tab hides the strip.
        if (visibleTabCount > 5) {
            width = (int) (AppHelper.getInstance(this).getScreenSize()[0] / 5.3);
        } else {
            if (visibleTabCount == 0)
                visibleTabCount += 1;
            if (visibleTabCount == 1)
                tabLayout.setVisibility(View.GONE);
            else
                tabLayout.setVisibility(View.VISIBLE);
            width = (int) (AppHelper.getInstance(this).getScreenSize()[0] / visibleTabCount);
        }

        // Walks tabs and takes the strip child at the same position, so each tab needs a view in
        // the strip.
        for (int i = 0; i < tabs.size(); i++) {
            View tab = tabStrip.getChildAt(i);
            ViewGroup.LayoutParams layoutParams = tab.getLayoutParams();
            if (!tabs.get(i).attribute.visibility)
                layoutParams.width = 0;
            else
                layoutParams.width = width;

            tab.setLayoutParams(layoutParams);

            switch (TemplateType.parse(tabs.get(i).template)) {
                case FormTemplate1:
                    try {
                        Objects.requireNonNull(viewPager.getAdapter());
                        // instantiateItem returns the page the adapter already holds for position
                        // i, so the update reaches the live fragment. Any failure, including a
                        // missing adapter, skips that page.
                        FormTemplate1Fragment fragment = (FormTemplate1Fragment) viewPager.getAdapter().instantiateItem(viewPager, i);
                        FormTemplate1Fragment.FormAdapter adapter = fragment.adapter;

                        if (adapter != null) {
                            adapter.replaceFields(getTabFields(i), i);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ignored) {
                    }
            }
        }

        // Pages are recreated here from the updated tabs, as getItemPosition requests.
        pagerAdapter.notifyDataSetChanged();
        AppHelper.getInstance(this).dismissProgressOnUi();
    }

    /**
     * Flattens every row of every area of one tab in order, so areas [[a, b], [c]] and [[d]] give
     * [a, b, c, d].
     */
    private List<Field> getTabFields(int tabIndex) {
        List<Field> fields = new ArrayList<>();
        List<Area> areas = getAreasAt(tabIndex);
        for (int i = 0; i < areas.size(); i++) {
            Area area = areas.get(i);
            for (int j = 0; j < area.fields.size(); j++) {
                fields.addAll(area.fields.get(j));
            }
        }
        return fields;
    }

    /**
     * Only online sessions unlock the record when the screen closes; offline sessions send
     * nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!AppSessionManager.getInstance(this).isOfflineMode()) {
            unlockRecord();
        }
    }

    /**
     * Needs a route, a record id other than -1 and at least one tab; the page name is the route's
     * module part. The lock-status request goes out with no callback, so its result is not
     * handled.
     */
    private void unlockRecord() {
        if (servicePath == null || recordId == -1 || tabs == null || tabs.size() <= 0)
            return;

        RecordLockStatusParameters recordLockStatusParameters = new RecordLockStatusParameters();
        recordLockStatusParameters.token = AppSessionManager.getInstance(this).getToken();
        recordLockStatusParameters.instanceName = AppSessionManager.getInstance(this).getInstanceName();
        recordLockStatusParameters.pageName = servicePath.split("/")[0];
        recordLockStatusParameters.recordId = recordId;

        ZenratroService.getInstance(this).getRecordLockStatus(recordLockStatusParameters, null);
    }

    /**
     * Checks every field of every tab. A required field with an empty value, and each condition in
     * requiredWithParametersList and conditionalList evaluated against the field's own row, can
     * add a line such as -Name is required. Each tab with errors gets its own dialog, titled with
     * the tab text or the application name, and the submit guard is released. Returns false when
     * any tab failed.
     */
    public boolean validateTabs(List<Tab> list) {
        StringBuilder errors = new StringBuilder();
        ConditionEvaluator conditionEvaluator = ConditionEvaluator.getInstance(this);
        AppSessionManager.getInstance(this).isOfflineMode();
        boolean isValid = true;

        for (Tab tab : tabs) {
            boolean hasError = false;

            for (Area area : tab.areas) {
                for (List<Field> row : area.fields) {
                    for (Field field : row) {
                        // Fields with no control, attribute or isRequired value are skipped
                        // entirely, including their conditional checks.
                        if (field.control != null && field.control.attribute != null && field.control.attribute.isRequired != null) {
                            if (field.control.attribute.isRequired && TextUtils.isEmpty(field.control.value)) {
                                if (!hasError)
                                    hasError = true;
                                errors.append("-").append(field.control.attribute.requiredMessage).append("\n");
                                isValid = false;
                            }

                            if (field.control.attribute.isRequiredWithParameters) {
                                if (field.control.attribute.requiredWithParametersList != null) {
                                    for (Condition condition : field.control.attribute.requiredWithParametersList) {
                                        // A non-empty message from ConditionEvaluator means the
                                        // condition failed; an empty one means it passed.
                                        String errorMessage = conditionEvaluator.evaluate(row, condition);
                                        if (!TextUtils.isEmpty(errorMessage)) {
                                            if (!hasError)
                                                hasError = true;
                                            errors.append("-").append(errorMessage).append("\n");
                                            isValid = false;
                                        }
                                    }
                                }
                            }

                            if (field.control.attribute.isConditional) {
                                if (field.control.attribute.conditionalList != null) {
                                    for (Condition condition : field.control.attribute.conditionalList) {
                                        String errorMessage = conditionEvaluator.evaluate(row, condition);
                                        if (!TextUtils.isEmpty(errorMessage)) {
                                            if (!hasError)
                                                hasError = true;
                                            errors.append("-").append(errorMessage).append("\n");
                                            isValid = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (hasError) {
                isSubmitting = false;
                AppHelper.getInstance(this).showDialogOnUi(
                        TextUtils.isEmpty(tab.text) ? StyleManager.getInstance(this).getApplicationName() : tab.text,
                        errors.toString(),
                        DialogResponse.Default.getValue()
                );
            }
            // A new buffer per tab, so each dialog lists only its own tab's errors.
            errors = new StringBuilder();
        }
        return isValid;
    }

    /**
     * Pager adapter that builds a page fragment per tab from the tab's template. The page count is
     * fixed when the adapter is created.
     */
    private class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private final int tabCount;

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, int tabCount) {
            super(fragmentManager);
            this.tabCount = tabCount;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        /**
         * The position is passed to each fragment as the tab index. An unknown template gives no
         * fragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch (TemplateType.parse(tabs.get(position).template)) {
                case FilterTemplate1:
                    return FilterTemplate1Fragment.newInstance(position, servicePath, comeToTabPosition, comeToRowPosition, isReadonly);
                case FormTemplate1:
                    return FormTemplate1Fragment.newInstance(position, servicePath, comeToTabPosition, comeToRowPosition, isReadonly, tabs.get(position).text);
                case FormTemplate2: {
                    formFragment = SubTemplateFragment.newInstance(position, tabs.get(position).subTemplate, servicePath, isReadonly, tabs.get(position).text);
                    return formFragment;
                }
                case FormTemplate3: {
                    // Building a FormTemplate3 page marks every tab as an approval tab.
                    for (Tab tab : tabs) {
                        tab.isApprove = true;
                    }
                    return FormTemplateFragment.newInstance(position, servicePath, comeToTabPosition, comeToRowPosition, isReadonly);
                }
                case TableListTemplate1: {
                    // Module name for long-press actions, worked out the same way in the other
                    // list cases. A longPressModuleName above 0 picks the RecordType constant at
                    // that ordinal, so 3 gives the name of RecordType.values()[3]. Null or 0 falls
                    // back to the route's module part, giving WorkOrder for WorkOrder/List. An
                    // ordinal past the enum's end throws.
                    String moduleName = tabs.get(position).longPressModuleName != null && tabs.get(position).longPressModuleName > 0
                            ? String.valueOf(RecordType.values()[tabs.get(position).longPressModuleName])
                            : servicePath.split("/")[0];
                    return TableListFragment3.newInstance(position, servicePath, pageHeader, moduleName, barcodeData);
                }
                case TableListTemplate2: {
                    String moduleName = tabs.get(position).longPressModuleName != null && tabs.get(position).longPressModuleName > 0
                            ? String.valueOf(RecordType.values()[tabs.get(position).longPressModuleName])
                            : servicePath.split("/")[0];
                    return TableListFragment2.newInstance(position, servicePath, pageHeader, moduleName);
                }
                case TableListTemplate3:
                    return TableListTemplateFragment.newInstance(position, servicePath);
                case TableListTemplate4:
                    return RecordListFragment.newInstance(position, servicePath, pageHeader);
                case SelectableListTemplate1: {
                    // Empty ComeToAttribute or ComeToField extras are passed as null.
                    String comeToAttribute = !TextUtils.isEmpty(getIntent().getStringExtra("ComeToAttribute"))
                            ? getIntent().getStringExtra("ComeToAttribute") : null;
                    String comeToField = !TextUtils.isEmpty(getIntent().getStringExtra("ComeToField"))
                            ? getIntent().getStringExtra("ComeToField") : null;
                    return SelectableListFragment.newInstance(position, servicePath, comeToTabPosition, comeToRowPosition,
                            comeToField, comeToAttribute, localBroadcastId, isMultipleSelect, isFilterMode, hasNoFilterValues);
                }
                case UploadTemplate1:
                    return UploadTemplate1Fragment.newInstance(position, servicePath, isReadonly, tabs.get(position).text);
                case DetailTemplate1:
                    return DetailTemplateFragment.newInstance(position, servicePath, pageHeader);
                case TableListTemplate5: {
                    String moduleName = tabs.get(position).longPressModuleName != null && tabs.get(position).longPressModuleName > 0
                            ? String.valueOf(RecordType.values()[tabs.get(position).longPressModuleName])
                            : servicePath.split("/")[0];
                    return TableListFragment.newInstance(position, servicePath, moduleName);
                }
                case TableListTemplate6: {
                    String moduleName = tabs.get(position).longPressModuleName != null && tabs.get(position).longPressModuleName > 0
                            ? String.valueOf(RecordType.values()[tabs.get(position).longPressModuleName])
                            : servicePath.split("/")[0];
                    return TableListFragment4.newInstance(position, servicePath, pageHeader, moduleName, barcodeData);
                }
                case DelegationListTemplate:
                    return DelegationListFragment.newInstance(position, servicePath, pageHeader);
                case OfflineModeTableListTemplate:
                    return OfflineListFragment.newInstance(position, servicePath, pageHeader);
                default:
                    return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Always recreate pages when the data set changes
            return -2;
        }
    }

}
