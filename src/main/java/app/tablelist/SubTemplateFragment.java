/*
 * Shows one tab's rows of dynamic form fields as a list of cards inside a DynamicActivity, and
 * lets the user add, edit, delete and mark rows or pull in an equipment row by barcode. In online
 * mode onViewReady reads the tab's rows from the activity, keeps the first row as templateFields
 * for new rows, and fills itemRows through RowAdapter. The adapter's onBindViewHolder chooses
 * which control ids feed which views from the tab's sub-template type. Adding or tapping a row
 * serializes a one-area tab and opens the editor activity, and the returned row is written into
 * items and itemRows at the same index in onReceiveIntent. EventBus events from other tabs change
 * values and filter criteria on the template and the rows, field events run through
 * runFieldEvents, and maintenance risk rows keep their child rows in the tab's later areas.
 */
package app.tablelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.OtherTabChangeDataEvent;
import com.solrabex.zenratro.events.OtherTabFilterDataEvent;
import com.solrabex.zenratro.events.SelectableListSelectEvent;
import com.solrabex.zenratro.events.WorkOrderButtonsEvent;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Condition;
import com.solrabex.zenratro.restApi.models.boysController.Control;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Event;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.udojava.evalex.Expression;

import app.longpress.RiskDetailPopup;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.base.BaseFragment2;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.enums.AlertType;
import app.enums.ClickStatus;
import app.enums.ControlType;
import app.enums.CounterField;
import app.enums.DataType;
import app.enums.EquipmentField;
import app.enums.PageType;
import app.enums.QuestionActionType;
import app.enums.RelatedDataType;
import app.enums.RequestCode;
import app.enums.TemplateType;
import app.enums.ViewAction;
import app.enums.WorkStatus;

import app.ui.AppHelper;
import app.ui.SecurePrefs;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.ConditionEvaluator;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;

import app.zenratro.callback.ApiCallback2;

public class SubTemplateFragment extends BaseFragment2 implements RiskDetailPopup.ResultCallback {

    /**
     * Created in setupRecyclerView over itemRows; the EventBus handlers read its rows directly.
     */
    public RowAdapter adapter; // template ürünlerinin tutulduğu adapter
    /**
     * servicePath is read from the activity's tab in onViewReady and goes into every tab sent to
     * the editor; barcodeServicePath holds the ServicePath argument; headerText labels the panel
     * and, offline, is the preference key of the template.
     */
    private String servicePath, barcodeServicePath, headerText = "";
    /**
     * When true, the add and barcode buttons are hidden, row buttons get no listeners, no save
     * menu is shown and the editor is opened read-only.
     */
    private boolean readOnly;
    /**
     * Bulk buttons from the fragment layout; wired only for the work step service, and recolored
     * from row counts while binding and after a remove.
     */
    private Button btnAllDone, btnAllNotDone;
    /**
     * Assigned in onViewReady; most methods read areas and tabs through it, so none of them may
     * run before that.
     */
    private DynamicActivity activity;
    /**
     * Overwritten in onCreate from the TabPosition argument; its starting value 1 has already been
     * copied into initialTabPosition by then.
     */
    private Integer tabPosition = 1;
    //Bu değer -1 dönerse aslında SubTemplate tanımsız değerdir
    //Bunlar atanmayan diğer tablor için default değerdir
    private Integer tabSubTemplate = -1;
    private UltimateRecyclerView recyclerView;
    /**
     * Static, so one value is shared by every instance: the position of the row last opened for
     * editing.
     */
    public static int selectedRowIndex = -1;
    /**
     * Non-greedy, so "[a]-[b]" yields the two groups "a" and "b" rather than one group spanning
     * both brackets.
     */
    private final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * Rows of this tab taken from the activity, without the template row in online mode; kept at
     * the same indexes as itemRows for add, edit and hard delete.
     */
    private List<List<Field>> items = new ArrayList<>();
    private final List<List<Field>> itemRows = new ArrayList<>(); //adapter'da gösterilen satırlar
    /**
     * Field initializers run before onCreate, so this holds 1, not the TabPosition argument.
     */
    private final Integer initialTabPosition = tabPosition;

    /**
     * Time of the last accepted click in SystemClock.elapsedRealtime milliseconds, read and moved
     * only by isClickAllowed.
     */
    private long lastClickTime = 0;

    /**
     * Blank row used for new rows: the add button sends it to the editor, barcode search copies
     * it, and other-tab events write values and criteria into it.
     */
    private List<Field> templateFields = new ArrayList<>();

    /**
     * Holds the single tab sent to the editor; cleared and refilled before each openRowEditor
     * call.
     */
    private final List<Tab> tabs = new ArrayList<>();

    /**
     * Last typed barcode; reset to empty before the input dialog opens, which also makes the
     * dialog's prefill empty.
     */
    private String barcodeValue;

    /**
     * Local broadcast action made unique in onActivityCreated and passed to the editor.
     */
    private String broadcastId;

    /**
     * Last non-empty selection from SelectableListSelectEvent; read by refillAreaFromStorage and
     * cleared after the risk areas are rebuilt.
     */
    private List<Field> selectedFields = new ArrayList<>();

    private final Gson gson = new Gson();

    /**
     * Every field of every area of tab 0, gathered in onViewReady and handed to the editor as
     * general information.
     */
    private List<Field> allFields = new ArrayList<>();

    /**
     * Rebuilds the rows of the areas named areaKey. The selected field named areaKey holds, in its
     * control text, a JSON array of objects; each object becomes one row built from copies of the
     * area's first row, which is stored to preferences and reloaded per key so no two rows share
     * Field objects. Empty rows are then dropped and the rebuilt rows appended. With no selection
     * nothing is appended, but the template is still stored and empty rows are still removed.
     */
    private void refillAreaFromStorage(String areaKey) { //Sadece id gönderilen area için içeriği doldurur

        List<LinkedTreeMap> lst = new ArrayList<>();
        // Without a selection lst stays empty, so the rebuild loop below does not run.
        if (selectedFields.size() > 0) {
            Field field = AppHelper.getInstance(activity).findField(selectedFields, areaKey);
            if (field != null) {
                // The selected value is a JSON array of objects, read as a list of string-keyed
                // maps.
                Type type = new TypeToken<ArrayList<LinkedTreeMap>>() {
                }.getType();
                lst = gson.fromJson(field.control.text, type);
            }
        }

        List<List<Field>> allFieldTemplate = new ArrayList<>();

        // The first row of the named area is the field template for every rebuilt row.
        List<Field> fLst = Linq.stream(activity.getAreasAt(tabPosition)).where(f -> f.name.equals(areaKey)).select(f -> f).firstOrNull().fields.get(0);
        String template = gson.toJson(fLst);
        // Stored before the loop so each loadSavedRiskFields call below returns fresh copies of
        // this template.
        saveRiskStorage(template);

        if (lst.size() > 0) { //kaydedilmiş risk verisi varsa

            LinkedTreeMap tmp;
            for (int i = 0; i < lst.size(); i++) {
                tmp = lst.get(i);

                // A new list per saved object, so each object becomes its own row.
                fLst = new ArrayList<>();
                fLst.clear();

                // Each key of the saved object is matched to a template field with that control
                // id; keys with no match are dropped.
                for (Object key : tmp.keySet()) {

                    Field nFilt = AppHelper.getInstance(activity).findField(loadSavedRiskFields(), key.toString());

                    // Loaded apart from nFilt, so the detail id field is its own copy.
                    Field nFilt2 = AppHelper.getInstance(activity).findField(loadSavedRiskFields(), "MaintenanceRiskDetailId");

                    if (nFilt != null) {

                        // Gson reads JSON numbers inside a LinkedTreeMap as Double, so 42.0 is
                        // rounded and stored as "42" instead of "42.0".
                        if (tmp.get(key) instanceof Double) {

                            nFilt.control.value = String.valueOf(Math.round((Double) tmp.get(key)));
                        } else {
                            nFilt.control.value = String.valueOf(tmp.get(key));
                        }

                        fLst.add(nFilt);
                    }

                    // The saved object's Id becomes the value of an extra MaintenanceRiskDetailId
                    // field appended to the row.
                    if (nFilt2 != null && nFilt2.control.id.equals("MaintenanceRiskDetailId") && key.equals("Id")) {
                        nFilt2.control.value = String.valueOf(Math.round((Double) tmp.get(key)));
                        fLst.add(nFilt2); //ID tekrar eklenir
                    }
                }

                allFieldTemplate.add(fLst); // listeye listeyi ekledik her kayıt için bir liste oldu
            }
        }

        // Every area with this name gets its empty rows removed and the rebuilt rows appended
        // after the remaining ones.
        List<Area> lstAreas = activity.getAreasAt(tabPosition);
        for (Area area :
                lstAreas) {
            if (area.name.equals(areaKey)) {
                List<List<Field>> emptyList = new ArrayList<>();
                for (List<Field> protectiveField :
                        area.fields) {
                    // Rows emptied by the remove button end up here and are dropped.
                    if (protectiveField.isEmpty()) {
                        emptyList.add(protectiveField);
                    }
                }
                area.fields.removeAll(emptyList);
                area.fields.addAll(allFieldTemplate);
            }
        }
    }

    //region private

    private void stampCurrentDateTime(List<Field> row) {
        // Writes the current time as HH:mm and the current date in the pattern of the dateFormat
        // string resource into MaintenanceTime and MaintenanceDate. The time is written only when
        // MaintenanceTime already has a value, and the date only when MaintenanceDate already has
        // text; a missing field is skipped.
        Field dateF = AppHelper.getInstance(activity).findField(row, "MaintenanceDate");
        Field timeF = AppHelper.getInstance(activity).findField(row, "MaintenanceTime");
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        String dateStr = getContext().getString(R.string.dateFormat);
        String nowDate = new SimpleDateFormat(dateStr).format(new Date());
        if (timeF != null && timeF.control.value != null) {
            timeF.control.text = now;
            timeF.control.value = now;
        }
        if (dateF != null && dateF.control.text != null) {
            dateF.control.text = nowDate;
            dateF.control.value = nowDate;
        }
    }

    /**
     * Sets filterValue as the start value of each criterion on the field controlId in row. A
     * criterion with the same propertyName already on the field is updated; otherwise the
     * passed-in Criteria object itself, not a copy, is given the value and added. Returns at once
     * when the row lacks the field, and redraws the adapter row holding the field when one is
     * found.
     */
    private void applyFilterCriteria(List<Field> row, String controlId, List<Criteria> criterias,
                                     String filterValue, boolean useTemplateFields) {
        Field field = AppHelper.getInstance(activity).findField(row, controlId);
        if (field == null) return;
        for (Criteria criteria : criterias) {
            Criteria existing = Linq.stream(field.control.criterias)
                    .where(c -> c.propertyName.equals(criteria.propertyName))
                    .firstOrNull();
            if (existing != null) {
                existing.startValue = filterValue;
            } else {
                criteria.startValue = filterValue;
                field.control.criterias.add(criteria);
            }

            if (!useTemplateFields) {
                // Row fields are found in the adapter by search; a -1 index skips the redraw.
                int originalPosition = adapter.rowIndexOf(field);
                if (originalPosition > -1) adapter.notifyItemChanged(originalPosition, field);
            } else {
                int position = templateFields.indexOf(field);
                if (position > -1) templateFields.set(position, field);
                int rowPosition = adapter.rowIndexOf(field);
                if (rowPosition > -1) adapter.notifyItemChanged(rowPosition, field);
            }
        }
    }

    /**
     * Writes value into both value and text of the field; an absent field, a null control or an
     * empty value leaves the row unchanged, so an empty newValue never clears a field.
     */
    private void setFieldValueIfPresent(List<Field> row, String controlId, String value) {
        Field field = AppHelper.getInstance(activity).findField(row, controlId);
        if (field != null && field.control != null && !TextUtils.isEmpty(value)) {
            field.control.value = value;
            field.control.text = value;
        }
    }

    //endregion

    //region click, selected, result, etc handlers
    @Override
    public void refreshData() {

    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    /**
     * Returns every area of this tab after the first, in order; one area or none gives an empty
     * list. These later areas hold the child rows linked to a risk by MaintenanceRiskId.
     */
    private List<Area> getAreasExceptFirst() {
        List<Area> lst = new ArrayList<>();
        int nSize = activity.getAreasAt(tabPosition).size();
        boolean b = true;
        if (nSize > 1) {
            for (Area item :
                    activity.getAreasAt(tabPosition)) {
                if (b) {
                    b = false;
                    continue;
                }
                lst.add(item);
            }
        }
        return lst;
    }

    /**
     * Marks every shown row done: stamps date and time, sets IsDone to "1" with the yes label, and
     * redraws the row. A row without IsDone is still stamped but not redrawn. The loop index is
     * used as the adapter position.
     */
    private void markAllDone(View v) {
        for (int i = 0; i < itemRows.size(); i++) {
            List<Field> row = itemRows.get(i);
            stampCurrentDateTime(row);
            Field field = AppHelper.getInstance(activity).findField(row, "IsDone");
            if (field != null) {
                field.control.text = v.getContext().getString(R.string.evet);
                field.control.value = "1";
                adapter.notifyItemChanged(i, field);
            }
        }
    }

    /**
     * Same as markAllDone with "0" and the no label, but without stamping date or time.
     */
    private void markAllNotDone(View v) {
        for (int i = 0; i < itemRows.size(); i++) {
            List<Field> row = itemRows.get(i);
            Field field = AppHelper.getInstance(activity).findField(row, "IsDone");
            if (field != null) {
                field.control.text = v.getContext().getString(R.string.hayir);
                field.control.value = "0";
                adapter.notifyItemChanged(i, field);
            }
        }
    }

    /**
     * Positive action of the barcode dialog. The dialog is built with autoDismiss(false), so an
     * empty input keeps it open with a toast, while a non-empty one starts the search and closes
     * it.
     */
    private void onBarcodeEntered(MaterialDialog dialog, DialogAction which) {
        barcodeValue = dialog.getInputEditText().getText().toString();
        if (!TextUtils.isEmpty(barcodeValue)) {
            searchAssetByBarcode(barcodeValue);
            dialog.dismiss();
        } else {
            Toast.makeText(getActivity(), "Barkod alanı boş olamaz", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative action: closes the dialog and opens the scanner activity; its result arrives in
     * onActivityResult under BARCODE_REQUEST_CODE.
     */
    private void onBarcodeScanRequested(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        Intent intent = new Intent(getActivity(), LoginQRCodeActivity.class);
        startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
    }

    /**
     * Guarded by isClickAllowed. With the built-in reader setting a text input dialog is shown;
     * otherwise the scanner activity opens directly.
     */
    private void onBarcodeButtonClick(View v) {
        if (isClickAllowed()) {
            if (AppSessionManager.getInstance(getActivity()).isBuiltInBarcodeReader()) {
                // Cleared so the dialog opens with an empty prefill.
                barcodeValue = "";
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.barcode)
                        .titleColor(Color.WHITE)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .contentColor(Color.WHITE)
                        .input("", barcodeValue.subSequence(0, barcodeValue.length()), (dialog, input) -> {

                        })
                        .backgroundColor(ContextCompat.getColor(getActivity(), R.color.form_header_bg))
                        .positiveText(R.string.tamam)
                        .positiveColor(Color.WHITE)
                        .onPositive(this::onBarcodeEntered)
                        .negativeText(R.string.read_camera)
                        .negativeColor(Color.WHITE)
                        .onNegative(this::onBarcodeScanRequested)
                        .autoDismiss(false)
                        .show();
            } else {
                Intent intent = new Intent(getActivity(), LoginQRCodeActivity.class);
                startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
            }
        }
    }

    /**
     * Opens the editor for a new row: one FormTemplate1 tab whose single area holds templateFields
     * as its only row. The editor gets isEdit false and position -1, so the returned row is
     * appended in onReceiveIntent.
     */
    private void onAddButtonClick(View v) {
        if (isClickAllowed()) {
            Tab tab = new Tab();
            Area area = new Area();

            area.fields.add(templateFields);
            tab.template = TemplateType.FormTemplate1.getValue();
            tab.areas.add(area);
            tab.servicePath = servicePath;
            // tabs is shared with the row click handlers, so it is cleared before the new tab is
            // added.
            tabs.clear();
            tabs.add(tab);
            openRowEditor(false, -1);
        }
    }

    /**
     * Adds the given rows to itemRows through the adapter, then shows the empty state or the
     * content; dataLoaded is set either way.
     */
    private void showItems(List<List<Field>> list) {
        adapter.insertInternal(list, itemRows);
        // With nothing added the list is cleared and the empty state shown.
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(itemRows);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }
        dataLoaded = true;
    }

    //endregion

    /**
     * FormTemplate1 ekranından dönen satır verisini listeye ekler veya mevcut satırı günceller
     */
    @Override
    protected void onReceiveIntent(Intent data) {
        // The row arrives as JSON under SubTemplate1ItemData. isEdit defaults to true, so an
        // intent without it is treated as an edit at ComeToRowPosition.
        super.onReceiveIntent(data);

        Type type = new TypeToken<ArrayList<Field>>() {
        }.getType();
        String lstItem = data.getStringExtra("SubTemplate1ItemData");
        List<Field> fLstItem = gson.fromJson(lstItem, type);

        int tempPosition = data.getIntExtra("ComeToRowPosition", -1);
        // New row: appended to items and, through addRow, to itemRows, keeping both lists the same
        // length.
        if (!data.getBooleanExtra("isEdit", true)) {
            items.add(fLstItem);
            // addRow appends to the adapter's list, which is itemRows itself.
            adapter.addRow(fLstItem);
            if (adapter.getItemCount() == 0) {
                adapter.clearInternal(itemRows);
                stateLayout.showEmpty();
            } else {
                stateLayout.showContent();
            }
        } else {
            // Edit: the row at the position openRowEditor sent is replaced in both lists and
            // redrawn.
            items.set(tempPosition, fLstItem);
            itemRows.set(tempPosition, fLstItem); //itemRows içinde de update edilmesi gerekli
            adapter.notifyItemChanged(tempPosition, fLstItem);
        }


    }

    /**
     * Packs the arguments read back in onCreate, where ServicePath becomes barcodeServicePath.
     */
    public static SubTemplateFragment newInstance(int tabPosition, int tabSubTemplate, String servicePath, boolean isReadOnly, String headerText) {
        SubTemplateFragment fragment = new SubTemplateFragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", tabPosition);
        args.putInt("TabSubTemplate", tabSubTemplate);
        args.putString("ServicePath", servicePath);
        args.putBoolean("IsReadonly", isReadOnly);
        args.putString("headerText", headerText);
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Stores the row template JSON under the key maint_risk; loadSavedRiskFields reads it back.
     */
    public void saveRiskStorage(String risk){
        SecurePrefs.getInstance(getActivity(), "maint_risk").getEditor()
                .putString("maint_risk", risk).apply();
    }

    /**
     * Deserializes the stored template into new Field objects on each call, so each caller gets
     * its own copies.
     */
    public List<Field> loadSavedRiskFields(){
        Type type = new TypeToken<ArrayList<Field>>() {
        }.getType();
        String gInfo = SecurePrefs.getInstance(getActivity(), "maint_risk").getPreferences().getString("maint_risk", "");
        return gson.fromJson(gInfo, type);
    }

    /**
     * Add butonu veya row clickinden geçerken burası çalışıyor // duruma göre itemi editleyip
     * geri yolluyor
     */
    private void openRowEditor(boolean isEdit, int comeToRowPosition) {

        // ComeToRowPosition comes back with the edited row so onReceiveIntent replaces the right
        // index; -1 is sent for new rows.
        Intent intent = new Intent(getActivity(), DynamicActivity.class);
        // The tab is sent as JSON, so the editor works on a serialized copy of the row.
        intent.putExtra("TabTemplate", gson.toJson(tabs));
        intent.putExtra("isEdit", isEdit);
        intent.putExtra("ComeToRowPosition", comeToRowPosition);
        intent.putExtra("ComeToTabPosition", tabPosition);
        intent.putExtra("LocalBroadcastId", broadcastId);
        intent.putExtra("IsReadonly", readOnly);
        intent.putExtra("ServicePathForBarcode", barcodeServicePath);
        // General information and the current rows go through ZenratroService rather than the
        // intent. The row list is not stored when there are no rows.
        ZenratroService.getInstance(activity).setGeneralInformationData(gson.toJson(allFields));
        if (isEdit) {
            intent.putExtra("PageHeader", getString(R.string.edit));
        } else {
            intent.putExtra("PageHeader", getString(R.string.add_new));
        }
        if (itemRows.size() > 0) {
            ZenratroService.getInstance(activity).setSubTemplate1ListData(gson.toJson(itemRows));
        }
        // Closes the progress shown by the row click handlers just before leaving the screen.
        AppHelper.getInstance(activity).dismissProgressOnUi();
        startActivity(intent);
    }

    /**
     * Barkod değeriyle ekipmanı sorgular, bulunursa listeye ekler
     */
    private void searchAssetByBarcode(String barcodeValue) {
        //Burada yine api call için hazırlıklar var urle gidilecek
        Criteria criteria0 = new Criteria();
        // Builds the search request: one SearchBox field holding the barcode as its value with a
        // selected criterion on Code, inside a Search-type area.
        criteria0.criteriaType = PageType.ComboboxPage.getValue();
        criteria0.isExternalParam = false;
        criteria0.isSelected = true;
        criteria0.operator = 8;
        criteria0.propertyName = "Code";

        Field field = new Field();
        field.control.criterias.add(criteria0);
        field.control.value = barcodeValue;
        field.controlType = ControlType.SearchBox.getValue();

        Area area = new Area();
        area.type = ViewAction.Search.getValue();

        List<Field> lstFields = new ArrayList<>();
        lstFields.add(field);
        area.fields.add(lstFields);
        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        // Request for Asset/GetAssetForBarcode with the session token and instance name, first
        // page, no id.
        BoysController boysController = new BoysController();
        boysController.id = null;
        boysController.page = 1;
        boysController.token = AppSessionManager.getInstance(activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        List<Tab> tabList = new ArrayList<>();
        Tab tab = new Tab();
        tab.areas.clear();
        tab.areas.add(area);
        tabList.add(tab);
        boysController.tabs = tabList;

        // The JSON round trip gives a deep copy of templateFields, so filling the new row leaves
        // the template untouched.
        Type type1 = new TypeToken<ArrayList<Field>>() {
        }.getType();
        String lstItem = gson.toJson(templateFields);
        List<Field> fLstItem = gson.fromJson(lstItem, type1);

        ZenratroService.getInstance(activity).getTabs("Asset/GetAssetForBarcode", boysController, new ApiCallback2<List<Tab>>(activity) {

            @Override
            public void onSuccess(List<Tab> tabs) {
                // The response is handled on the UI thread because it changes the adapter and
                // shows dialogs.
                activity.runOnUiThread(() -> {


                    List<Area> lstAreas = tabs.get(0).areas;
                    for (int i = 0; i < lstAreas.size(); i++) {
                        Area tempArea = lstAreas.get(i);

                        // Only Select-type areas carry the found asset; the first row supplies
                        // ContentId, ContentText and the department, cost center and parent id and
                        // name pairs.
                        if (tempArea.type.equals(ViewAction.Select.getValue())) {
                            if (tempArea.fields.size() > 0) { //gelen degerler bizim templatein için gerekli id ve controlleri doldurmak zorunda olacak

                                List<Field> lst = tempArea.fields.get(0);
                                // All found values, ids included, are read from the text of these
                                // fields.
                                Field searchFieldContId = AppHelper.getInstance(activity).findField(lst, "ContentId");
                                Field searchFieldContText = AppHelper.getInstance(activity).findField(lst, "ContentText");

                                Field searchFieldDepId = AppHelper.getInstance(activity).findField(lst, "DepartmentId");
                                Field searchFieldDepText = AppHelper.getInstance(activity).findField(lst, "DepartmentName");
                                Field searchFieldCostId = AppHelper.getInstance(activity).findField(lst, "CostCenterId");
                                Field searchFieldCostText = AppHelper.getInstance(activity).findField(lst, "CostCenterName");
                                Field searchFieldParId = AppHelper.getInstance(activity).findField(lst, "ParentId");
                                Field searchFieldParText = AppHelper.getInstance(activity).findField(lst, "ParentName");

                                boolean isNotFound = true;
                                Field fL;

                                // Duplicate check: any existing row whose AssetId value equals the
                                // found ContentId stops the add with a warning. A row with
                                // IsDelete counts only while it is "false", so a deleted row does
                                // not block adding the asset again; a row without IsDelete always
                                // counts.
                                for (List<Field> iL :
                                        items) {
                                    fL = AppHelper.getInstance(activity).findField(iL, "AssetId");
                                    Field fSearch = AppHelper.getInstance(activity).findField(iL, "IsDelete");
                                    if (fSearch != null) {
                                        if (fSearch.control.value.equals("false")) {

                                            if (searchFieldContId.control.text.equals(fL.control.value)) {
                                                isNotFound = false;
                                                AppHelper.getInstance(getActivity()).dismissProgressOnUi();
                                                RequestBuilderFactory.getInstance(getActivity())
                                                        .createByCodes(StyleManager.getInstance(getActivity()).getApplicationName(),
                                                                getResources().getString(R.string.equipment_code_must_be_unique),
                                                                AlertType.WARNING, false, false, true)
                                                        .setPositiveButton(getResources().getString(R.string.tamam), Dialog::dismiss).show();
                                            }

                                        }
                                    } else {
                                        if (searchFieldContId.control.text.equals(fL.control.value)) {
                                            isNotFound = false;
                                            AppHelper.getInstance(getActivity()).dismissProgressOnUi();
                                            RequestBuilderFactory.getInstance(getActivity())
                                                    .createByCodes(StyleManager.getInstance(getActivity()).getApplicationName(),
                                                            getResources().getString(R.string.equipment_code_must_be_unique),
                                                            AlertType.WARNING, false, false, true)
                                                    .setPositiveButton(getResources().getString(R.string.tamam), Dialog::dismiss).show();
                                        }
                                    }
                                }
                                if (isNotFound) {

                                    // Each found id goes into the value and each name into the
                                    // text of the matching field of the copied template row.
                                    Field applyFieldCont = AppHelper.getInstance(activity).findField(fLstItem, "AssetId");

                                    Field applyFieldDepId = AppHelper.getInstance(activity).findField(fLstItem, "DepartmentId");
                                    Field applyFieldCostId = AppHelper.getInstance(activity).findField(fLstItem, "CostCenterId");
                                    Field applyFieldParId = AppHelper.getInstance(activity).findField(fLstItem, "ParentId");

                                    // A missing source field leaves the target as it was in the
                                    // template.
                                    if (searchFieldContId != null) {
                                        applyFieldCont.control.value = searchFieldContId.control.text;
                                    }

                                    if (searchFieldContText != null) {
                                        applyFieldCont.control.text = searchFieldContText.control.text;
                                    }
                                    if (searchFieldDepId != null) {
                                        applyFieldDepId.control.value = searchFieldDepId.control.text;
                                    }

                                    if (searchFieldDepText != null) {
                                        applyFieldDepId.control.text = searchFieldDepText.control.text;
                                    }
                                    if (searchFieldCostId != null) {
                                        applyFieldCostId.control.value = searchFieldCostId.control.text;
                                    }

                                    if (searchFieldCostText != null) {
                                        applyFieldCostId.control.text = searchFieldCostText.control.text;
                                    }
                                    if (searchFieldParId != null) {
                                        applyFieldParId.control.value = searchFieldParId.control.text;
                                    }

                                    if (searchFieldParText != null) {
                                        applyFieldParId.control.text = searchFieldParText.control.text;
                                    }

                                    // The new row is appended to both items and itemRows, as a row
                                    // added from the editor is.
                                    items.add(fLstItem);
                                    adapter.addRow(fLstItem);
                                    if (adapter.getItemCount() == 0) {
                                        adapter.clearInternal(itemRows);
                                        stateLayout.showEmpty();
                                    } else {
                                        stateLayout.showContent();
                                    }
                                }
                            } else {
                                // An empty Select area means no asset matched the barcode.
                                Toast.makeText(activity, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Also closes the progress when no Select area came back.
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                });
            }

            @Override
            public void onFailure() {

            }
        });

    }


    //region FieldEvents

    /**
     * Field'ın eventlerini koşulları sağlanıyorsa işlem tipine göre çalıştırır
     *
     * @param matchedField eventleri çalıştırılacak field
     * @param fLstItem     seçilen item alanları, yoksa null
     */
    private void runFieldEvents(Field matchedField, List<Field> fLstItem) {
        // An event runs if it has no conditions or if at least one condition evaluates to a
        // non-empty string; conditions are always evaluated against the first row of items. The
        // rest of the events are skipped, and each remaining one acts by its processType.
        if (matchedField.control.events == null || !(matchedField.control.events.size() > 0))
            return;
        Field matchedFieldUse = null;
        List<Field> tmpFields;
        for (Event eventItem :
                matchedField.control.events) {
            ConditionEvaluator conditionEvaluator = ConditionEvaluator.getInstance(getActivity());
            if (eventItem.conditions.size() > 0) {
                boolean conditionChecked = false;
                for (Condition condition :
                        eventItem.conditions) {
                    //conditionların kontrolu yapılıyor
                    String value = conditionEvaluator.evaluate(items.get(0), condition);
                    if (!TextUtils.isEmpty(value)) {
                        conditionChecked = true;
                    }
                }
                if (!conditionChecked) {
                    continue;
                }
            }

            QuestionActionType actionType = QuestionActionType.parse(eventItem.processType);
            switch (actionType) {
                case SetData:
                    // SetData finds the event's target control in the first row, redraws that row
                    // and runs the target's own events, so one change can chain through several
                    // fields.
                    tmpFields = items.get(0);
                    matchedFieldUse = Linq.stream(tmpFields).where(f -> f.control.id.equals(eventItem.controlId)).select(f -> f).firstOrNull();
                    //SetData sadece ilk row üzerinde işlem yapar dolayısıyla ilk fieldlere ulaşmış olduk
                    int positionOfDataHoldingControl = adapter.rowIndexOf(matchedFieldUse);
                    adapter.notifyItemChanged(positionOfDataHoldingControl, matchedFieldUse);
                    runFieldEvents(matchedFieldUse, null);
                    break;
                case FilterData:
                    // FilterData sets each event criterion's start value on the target control in
                    // the first row. The value is the ContentId text of fLstItem when it is given,
                    // otherwise the source field's value; a criterion with the same property name
                    // is updated, else the event's criterion is added.
                    tmpFields = items.get(0);
                    matchedFieldUse = Linq.stream(tmpFields).where(f -> f.control.id.equals(eventItem.controlId)).select(f -> f).firstOrNull();

                    if (matchedFieldUse != null) {
                        // Each criterion change redraws the target's row.
                        int positionOfDataFilteredControl = adapter.rowIndexOf(matchedFieldUse);

                        for (Criteria itemCrriteria :
                                eventItem.criterias) {
                            Criteria sourceCriteria = Linq.stream(matchedFieldUse.control.criterias).where(f -> f.propertyName.equals(itemCrriteria.propertyName)).select(f -> f).firstOrNull();

                            String dataHoldingControlValue;
                            if (fLstItem != null) {
                                dataHoldingControlValue = AppHelper.getInstance(activity).findField(fLstItem, "ContentId").control.text;
                            } else {
                                dataHoldingControlValue = matchedField.control.value;
                            }

                            if (sourceCriteria != null) {
                                sourceCriteria.startValue = dataHoldingControlValue;
                            } else {
                                itemCrriteria.startValue = dataHoldingControlValue;
                                matchedFieldUse.control.criterias.add(itemCrriteria);
                            }
                            adapter.notifyItemChanged(positionOfDataFilteredControl, matchedFieldUse);
                        }

                    }

                    break;
                case FilterDataFindOtherTab:
                    // For another tab the value is posted as OtherTabFilterDataEvent, and a
                    // fragment whose tabPosition equals whichTab applies it in
                    // onOtherTabFilterDataEvent. Events aimed at this tab or naming no tab are
                    // ignored.
                    Integer whichTab = eventItem.whichTab;
                    if (whichTab != null && !tabPosition.equals(whichTab)) {
                        String dataHoldingControlValue;
                        if (fLstItem != null) {
                            dataHoldingControlValue = AppHelper.getInstance(activity).findField(fLstItem, "ContentId").control.text;
                        } else {
                            dataHoldingControlValue = matchedField.control.value;
                        }
                        OtherTabFilterDataEvent tabFilterDataEvent2 = new OtherTabFilterDataEvent(dataHoldingControlValue, eventItem);
                        EventBus.getDefault().post(tabFilterDataEvent2);
                    }
                    break;
                // Recomputes the target field in every row of items whose Completed field exists
                // and is not "1".
                case CalculateBeforeSetData:
                    // A failure in any row, such as a formula key with no matching field, ends the
                    // loop for the remaining rows and is only printed.
                    try {
                        String formula;
                        for (List<Field> controlList : items) {
                            // The formula starts again from the event's text for each row.
                            formula = eventItem.formula;
                            Field completedField = AppHelper.getInstance(activity).findField(controlList, "Completed");
                            if (completedField == null || completedField.control.value.equals("1")) //Completed alanı yoksa veya 1 ise işlem yapılmaz
                                continue;

                            Field fieldResultCalc = AppHelper.getInstance(activity).findField(controlList, eventItem.controlId);

                            int position = adapter.rowIndexOf(fieldResultCalc);

                            // Keys are replaced by plain text substitution in list order, and an
                            // empty value becomes 0. Example: formula "A*B" with A = "2,5" and B
                            // empty becomes "2,5*0".
                            for (String formulaKey :
                                    eventItem.formulaKeys) {
                                Field searchedField = AppHelper.getInstance(activity).findField(controlList, formulaKey);
                                if (!TextUtils.isEmpty(searchedField.control.value)) {
                                    formula = formula.replace(formulaKey, searchedField.control.value);
                                } else {
                                    formula = formula.replace(formulaKey, "0");
                                }
                            }

                            //köşeli parantez içindeki tarihler dakika farkı/toplamı olarak hesaplanır
                            List<Date> dates = new ArrayList<>();
                            // Each non-empty bracketed text is parsed as a DateTime value.
                            Matcher m = bracketPattern.matcher(formula);
                            while (m.find()) {
                                if (!TextUtils.isEmpty(m.group(1))) {
                                    Date date = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), m.group(1), Date.class);
                                    dates.add(date);
                                }
                            }

                            if (dates.size() > 1) {
                                // Uses the first two bracketed dates, so a formula with one is
                                // skipped here. With "-" the result is the first minus the second
                                // in whole minutes: a first date 90 minutes after the second gives
                                // 90. With "+" the two epoch times are added before dividing.
                                if (formula.contains("-")) {
                                    Date firstFormulaDate = dates.get(0);
                                    Date secondFormulaDate = dates.get(1);
                                    long diff = firstFormulaDate.getTime() - secondFormulaDate.getTime();
                                    long diffMinutes = diff / (60 * 1000);
                                    fieldResultCalc.control.value = String.valueOf(diffMinutes);
                                }
                                if (formula.contains("+")) {
                                    Date startDate = dates.get(0);
                                    Date endDate = dates.get(1);
                                    long diff = startDate.getTime() + endDate.getTime();
                                    long diffMinutes = diff / (60 * 1000);
                                    fieldResultCalc.control.value = String.valueOf(diffMinutes);
                                }
                            }

                            // Commas become dots for the parser, and the result is rounded up to 3
                            // decimals and written with a comma. Example: "2,5*4" evaluates to 10,
                            // stored as "10,000". When this succeeds it replaces any date result
                            // above; when it throws, the date result, if any, stays.
                            try {
                                BigDecimal eval = new Expression(formula.replace(",", ".")).setPrecision(21).eval();
                                fieldResultCalc.control.value = eval.setScale(3, BigDecimal.ROUND_UP).toEngineeringString().replace(".", ",");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // After the redraw, the target's own events run so fields that depend
                            // on it recompute.
                            adapter.notifyItemChanged(position, fieldResultCalc);
                            List<Event> events = fieldResultCalc.control.events;
                            if (events != null && events.size() > 0) {
                                runFieldEvents(fieldResultCalc, null);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

            }
        }


    }

    //endregion

    //region Result

    private void replaceRiskRows(List<Area> lstAreas, String areaKey, List<List<Field>> lst, String riskId) {
        // In the first area named areaKey, removes each row whose MaintenanceRiskId equals riskId
        // and appends lst after the remaining rows. Other areas and rows of other risks are kept.
        for (Area area : lstAreas) {
            if (area.name.equals(areaKey)) {
                List<List<Field>> tmpRemoveList = new ArrayList<>();
                for (List<Field> arl :
                        area.fields) {
                    for (Field f :
                            arl) {
                        if (f.control.id.equals("MaintenanceRiskId")) {
                            if (f.control.value != null && f.control.value.equals(riskId)) {
                                tmpRemoveList.add(arl);
                                break;
                            }
                        }
                    }
                }
                area.fields.removeAll(tmpRemoveList);
                area.fields.addAll(lst);
                break;
            }
        }
    }

    /**
     * Splits the returned rows by CodeType: "0" rows go to ProtectiveMeasures and "1" rows to
     * SpillingExpansion; rows with another or no CodeType are dropped. Both areas of tab oldPRD
     * then have this risk's rows replaced, so an empty group still removes that risk's old rows.
     */
    @Override
    public void onResult(final List<List<Field>> arl, final Integer oldPRD, String riskId) {
        // mainte için
        List<List<Field>> lstProtective = new ArrayList<>();
        List<List<Field>> lstSpilling = new ArrayList<>();
        for (List<Field> childFields :
                arl) {
            for (Field addField :
                    childFields) {
                if (addField.control.id.equals("CodeType")) {
                    if (addField.control.value.equals("0")) {
                        lstProtective.add(childFields);
                    } else if (addField.control.value.equals("1")) {
                        lstSpilling.add(childFields);
                    }
                }
            }
        }

        replaceRiskRows(activity.getAreasAt(oldPRD), "ProtectiveMeasures", lstProtective, riskId);
        replaceRiskRows(activity.getAreasAt(oldPRD), "SpillingExpansion", lstSpilling, riskId);
    }

    //endregion

    /**
     * Ardaşık clickleri engellemek için kullanılır
     */
    @Override
    protected boolean isClickAllowed() {

        // Clicks less than 1000 ms apart are rejected. Example: with a click accepted at 5000 ms,
        // one at 5600 ms returns false and one at 6100 ms is accepted; only accepted clicks move
        // lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }


    /**
     * Adapter over the list it is given, held without copying, so addRow and removeRowAt change
     * the fragment's itemRows. Each row is a list of fields found by control id; which ids feed
     * which views depends on tabSubTemplate.
     */
    class RowAdapter extends UltimateViewAdapter<RowAdapter.ItemViewHolder> {

        private final List<List<Field>> rows;

        RowAdapter(List<List<Field>> rows) {
            this.rows = rows;
        }

        void addRow(List<Field> row) {
            insertLastInternal(rows, row);
        }

        void removeRowAt(int position) {
            // A position equal to the size maps to the last row. Example: with 3 rows, position 3
            // removes index 2.
            int safeIndex = (position == rows.size()) ? position - 1 : position;
            removeInternal(rows, safeIndex);
        }

        /**
         * Index of the first row whose list contains field, by List.contains; -1 when none does.
         */
        int rowIndexOf(Field field) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).contains(field)) return i;
            }
            return -1;
        }

        /**
         * Shows the field's placeholder as the label and applies its text and background colors,
         * which must be strings Color.parseColor accepts, such as "#FF0000". A missing field,
         * control or attribute leaves the view unchanged.
         */
        private void applyFieldAttributes(List<Field> fields, TextView view, String controlId) {
            Field field = AppHelper.getInstance(activity).findField(fields, controlId);
            if (field != null) {
                Control control = field.control;
                if (control != null) {
                    Attribute attribute = control.attribute;
                    if (attribute != null) {
                        view.setText(attribute.placeholder);
                        if (!TextUtils.isEmpty(field.control.attribute.textColor)) {
                            view.setTextColor(Color.parseColor(field.control.attribute.textColor));
                        }
                        if (!TextUtils.isEmpty(field.control.attribute.backgroundColor)) {
                            view.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                        }
                    }
                }
            }
        }

        /**
         * Text, date and time controls show their value, or their text when the value is null;
         * every other type shows its text. A hidden attribute makes the view GONE.
         */
        private void setFieldText(List<Field> fields, TextView view, String controlId) {
            Field field = AppHelper.getInstance(activity).findField(fields, controlId);
            if (field != null) {
                switch (ControlType.parse(field.controlType)) {
                    case TextBox:
                    case DatePicker:
                    case TimePicker:
                    case DateTimePicker:
                        Control valueControl = field.control;
                        view.setText(valueControl.value == null ? valueControl.text : valueControl.value);
                        break;
                    default:
                        view.setText(field.control.text);
                        break;
                }
                Control control = field.control;
                if (control != null) {
                    Attribute attribute = control.attribute;
                    if (attribute != null && !attribute.visibility) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent) { //servicePath'e göre farklı bir layout seçiliyor
            View view;
            // The info layout is used only for ViewControllerSubTemplateType rows, the type whose
            // holder looks up the info layout's views; every other type uses the item layout.
            // onBindViewHolder skips the horizontal scroll for the same type.
            if (Objects.equals(tabSubTemplate, RelatedDataType.ViewControllerSubTemplateType.getValue())) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_template_1_info, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_template_1_item, parent, false);
            }
            return new ItemViewHolder(view);
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public void onBindViewHolder(ItemViewHolder holder, @SuppressLint("RecyclerView") int mPosition) {
            // Posted so the horizontal strip scrolls back to its start after layout; the info
            // layout has no strip.
            if (!Objects.equals(tabSubTemplate, RelatedDataType.ViewControllerSubTemplateType.getValue())) {
                holder.scrollbarText.post(() ->
                        holder.scrollbarText.smoothScrollTo(0, holder.txtHeader1.getBottom()));
            }
            // Positions outside the rows are ignored: with a custom header, positions 1 to
            // rows.size are rows, without one 0 to rows.size - 1.
            if (mPosition >= getItemCount() ||
                    (customHeaderView != null ? mPosition > rows.size() : mPosition >= rows.size()) ||
                    (customHeaderView != null && mPosition <= 0)) {
                return;
            }

            // Rows are read by the holder's adapter position, while the listeners below capture
            // mPosition.
            final int position = holder.getAdapterPosition();
            final List<Field> fields = rows.get(position);

            Field isDeleteField = AppHelper.getInstance(activity).findField(fields, "IsDelete");
            boolean isDeleted = false;
            if (isDeleteField != null) {
                // Boolean.parseBoolean treats anything but "true" in any case, null included, as
                // false.
                isDeleted = Boolean.parseBoolean(isDeleteField.control.value);

                // A readonly IsDelete hides the remove, start and finish buttons.
                if (isDeleteField.control != null && isDeleteField.control.attribute != null
                        && isDeleteField.control.attribute.isReadonly) {
                    holder.btnRemove.setVisibility(View.GONE);
                    holder.btnStarted.setVisibility(View.GONE);
                    holder.btnFinished.setVisibility(View.GONE);
                }

            }

            // Deleted rows skip all binding and are collapsed in the else branch.
            if (!isDeleted) {

                // Each case maps control ids of its row type to the header, label and value views;
                // an id missing from a row leaves its view unchanged.
                switch (RelatedDataType.parse(tabSubTemplate)) {

                    case None:
                        setFieldText(fields, holder.txtHeader1, "Column0");
                        setFieldText(fields, holder.txtItem1, "Column1");
                        setFieldText(fields, holder.txtItem2, "Column2");
                        setFieldText(fields, holder.txtItem3, "Column3");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "Column1");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Column2");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "Column3");
                        break;
                    case WorkOrderResources:
                        // Start and finish buttons show only when StartedOrFinishedUserAuth is
                        // "1".
                        Field userAuthField = AppHelper.getInstance(activity).findField(fields, "StartedOrFinishedUserAuth");
                        boolean hasUserAuth = userAuthField != null && userAuthField.control.value.equals("1");
                        holder.btnFinished.setVisibility(hasUserAuth ? View.VISIBLE : View.GONE);
                        holder.btnStarted.setVisibility(hasUserAuth ? View.VISIBLE : View.GONE);

                        Field resourceCompletedField = AppHelper.getInstance(activity).findField(fields, "Completed");
                        Field resourceActiveColorField = AppHelper.getInstance(activity).findField(fields, "ButtonsActiveColour");
                        Field resourcePassiveColorField = AppHelper.getInstance(activity).findField(fields, "ButtonsPassiveColour");

                        // Active and passive backgrounds come from the row's color fields, with
                        // null passed when a field is absent.
                        Drawable resourceActiveDrawable = AppHelper.getInstance(activity)
                                .getButtonBackground(resourceActiveColorField != null && resourceActiveColorField.control != null ? resourceActiveColorField.control.value : null, true);
                        Drawable resourcePassiveDrawable = AppHelper.getInstance(activity)
                                .getButtonBackground(resourcePassiveColorField != null && resourcePassiveColorField.control != null ? resourcePassiveColorField.control.value : null, false);
                        // Both buttons start passive; the Completed state below may change them.
                        holder.btnFinished.setBackground(resourcePassiveDrawable);
                        holder.btnStarted.setBackground(resourcePassiveDrawable);

                        // Completed picks the button state: Clicked paints both active and
                        // disables them; NotClicked enables finish and enables start only when
                        // BC411 is missing or "true"; CanClick enables both.
                        if (resourceCompletedField != null) {
                            switch (ClickStatus.parse(resourceCompletedField.control.value)) {
                                case Clicked:
                                    holder.btnStarted.setBackground(resourceActiveDrawable);
                                    holder.btnFinished.setBackground(resourceActiveDrawable);
                                    holder.btnStarted.setEnabled(false);
                                    holder.btnFinished.setEnabled(false);
                                    break;
                                case NotClicked:
                                    Field startEnabledField = AppHelper.getInstance(activity).findField(fields, "BC411");
                                    holder.btnStarted.setEnabled(startEnabledField == null || startEnabledField.control.value.equals("true"));
                                    holder.btnFinished.setEnabled(true);
                                    holder.btnStarted.setBackground(resourceActiveDrawable);
                                    break;
                                case CanClick:
                                    holder.btnStarted.setEnabled(true);
                                    holder.btnFinished.setEnabled(true);
                                    break;
                            }
                        }

                        setFieldText(fields, holder.txtHeader1, "EmployeeName");
                        setFieldText(fields, holder.txtItem1, "OvertimeId");
                        setFieldText(fields, holder.txtItem2, "Time");
                        setFieldText(fields, holder.txtItem3, "WorkedDate");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "OvertimeId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Time");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "WorkedDate");
                        break;
                    case WorkOrderCounterValues:
                        // Counter fields are routed by control id: the unit goes to the header,
                        // the last read and average counts to the first and third columns with
                        // their placeholders as labels.
                        for (Field field :
                                fields) {
                            // Work order counter rows never show the remove button.
                            holder.btnRemove.setVisibility(View.GONE);
                            switch (CounterField.parse(field.control.id)) {
                                case CounterUnit:
                                    holder.txtHeader1.setText(field.control.value);
                                    break;
                                case LastReadCount:
                                    holder.lblTblHeader1.setText(field.control.attribute.placeholder);
                                    holder.txtItem1.setText(field.control.value);
                                    break;

                                case AverageCount:
                                    holder.lblTblHeader3.setText(field.control.attribute.placeholder);
                                    holder.txtItem3.setText(field.control.value);
                                    break;
                            }
                        }
                        break;
                    case WorkOrderWorkSteps:

                        // Work steps show the per-row done buttons and the bulk buttons above the
                        // list.
                        holder.btnIsDone.setVisibility(View.VISIBLE);
                        holder.btnIsNotDone.setVisibility(View.VISIBLE);
                        btnAllDone.setVisibility(View.VISIBLE);
                        btnAllNotDone.setVisibility(View.VISIBLE);

                        setFieldText(fields, holder.txtHeader1, "PlanCode");
                        setFieldText(fields, holder.txtItem1, "StepId");
                        setFieldText(fields, holder.txtItem2, "Time");
                        setFieldText(fields, holder.txtItem3, "IsDone");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "StepId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Time");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "IsDone");

                        Field activeColorField = AppHelper.getInstance(activity).findField(fields, "ButtonsActiveColour");
                        Field passiveColorField = AppHelper.getInstance(activity).findField(fields, "ButtonsPassiveColour");

                        // Same color lookup as for resources, used for this row's done buttons.
                        Drawable activeDrawable = AppHelper.getInstance(activity)
                                .getButtonBackground(activeColorField != null && activeColorField.control != null ? activeColorField.control.value : null, true);
                        Drawable passiveDrawable = AppHelper.getInstance(activity)
                                .getButtonBackground(passiveColorField != null && passiveColorField.control != null ? passiveColorField.control.value : null, false);
                        holder.btnIsDone.setBackground(passiveDrawable);
                        holder.btnIsNotDone.setBackground(passiveDrawable);

                        //tümü yapıldı/yapılmadı butonları için ayrı drawable kullanılır
                        Drawable allActiveDrawable = AppHelper.getInstance(activity)
                                .getButtonBackground(activeColorField != null && activeColorField.control != null ? activeColorField.control.value : null, true);
                        Drawable allPassiveDrawable = AppHelper.getInstance(activity)
                                .getButtonBackground(passiveColorField != null && passiveColorField.control != null ? passiveColorField.control.value : null, false);
                        // Both bulk buttons start active and are set from the counts below.
                        btnAllDone.setBackground(allActiveDrawable);
                        btnAllNotDone.setBackground(allActiveDrawable);
                        // IsDone "1" highlights the done button, "0" the not-done button; any
                        // other value leaves both passive.
                        String isDoneValue = AppHelper.getInstance(activity).findField(fields, "IsDone").control.value;
                        holder.btnIsDone.setBackground(isDoneValue.equals("1") ? activeDrawable : passiveDrawable);
                        holder.btnIsNotDone.setBackground(isDoneValue.equals("0") ? activeDrawable : passiveDrawable);

                        // Counts over all rows: index 0 done, 1 not done, 2 other. Rows with
                        // IsDelete "true" count as deleted, and rows whose IsDelete is neither
                        // "true" nor "false" are left out of every count.
                        List<Integer> arl = new ArrayList<>(Arrays.asList(0, 0, 0));

                        int deleteCount = 0;

                        for (List<Field> row : rows) {
                            Field isDelete = AppHelper.getInstance(activity).findField(row, "IsDelete");
                            String isDone = AppHelper.getInstance(activity).findField(row, "IsDone").control.value;
                            if (isDelete != null && isDelete.control.value.equals("true")) { //silinmişse sayılır
                                deleteCount += 1;
                                continue;
                            }

                            if (isDelete != null && !isDelete.control.value.equals("false"))
                                continue;

                            if (isDone.equals("1")) {
                                arl.set(0, arl.get(0) + 1);
                            } else if (isDone.equals("0")) {
                                arl.set(1, arl.get(1) + 1);
                            } else {
                                arl.set(2, arl.get(2) + 1);
                            }
                        }

                        // A bulk button is active when its count equals the rows not deleted.
                        // Example: 5 rows, 1 deleted and 4 done gives 4 = 5 - 1, so all-done is
                        // active and all-not-done passive.
                        if (arl.get(0).equals(rows.size() - deleteCount)) {
                            btnAllDone.setBackground(allActiveDrawable);
                            btnAllNotDone.setBackground(allPassiveDrawable);
                        } else if (arl.get(1).equals(rows.size() - deleteCount)) {
                            btnAllDone.setBackground(allPassiveDrawable);
                            btnAllNotDone.setBackground(allActiveDrawable);
                        } else {
                            btnAllDone.setBackground(allPassiveDrawable);
                            btnAllNotDone.setBackground(allPassiveDrawable);
                        }

                        break;
                    case DailyCheckListFormResources:
                        setFieldText(fields, holder.txtHeader1, "ResourceName");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "ResourceId");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "ResourceWorkDuration");
                        setFieldText(fields, holder.txtItem1, "ResourceId");
                        holder.txtItem3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        setFieldText(fields, holder.txtItem3, "ResourceWorkDuration");
                        break;
                    case WorkRequestQuestions:
                        setFieldText(fields, holder.txtHeader1, "QuestionName");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "QuestionId");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "WasItDone");
                        setFieldText(fields, holder.txtItem1, "QuestionId");
                        setFieldText(fields, holder.txtItem3, "WasItDone");
                        break;

                    case DailyCheckListFormEquipments:
                        setFieldText(fields, holder.txtHeader1, "EquipmentId");

                        //satırın tüm genişliği kaplaması için span veriliyor
                        TableRow.LayoutParams param = new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT
                        );
                        // Span 100 lets the cell reach across every column of the row.
                        param.span = 100;

                        holder.lblTblHeader1.setLayoutParams(param);
                        applyFieldAttributes(fields, holder.lblTblHeader1, "EquipmentName");

                        holder.txtItem1.setLayoutParams(param);
                        setFieldText(fields, holder.txtItem1, "EquipmentName");
                        break;

                    case PurchaseRequestItems:
                        setFieldText(fields, holder.txtHeader1, "MaterialName");
                        setFieldText(fields, holder.txtItem1, "QuantityOfRequest");
                        setFieldText(fields, holder.txtItem2, "QuantityOfWarehouse");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "QuantityOfRequest");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "QuantityOfWarehouse");
                        break;
                    case PurchaseOrderItems:
                        setFieldText(fields, holder.txtHeader1, "MaterialName");
                        setFieldText(fields, holder.txtItem1, "OrderQuantity");
                        setFieldText(fields, holder.txtItem2, "UnitPrice");
                        setFieldText(fields, holder.txtItem3, "TotalAmount");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "OrderQuantity");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "UnitPrice");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "TotalAmount");
                        break;
                    case WOUsedTools:
                        setFieldText(fields, holder.txtHeader1, "MaterialName");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "UnitName");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "Amount");
                        setFieldText(fields, holder.txtItem1, "UnitName");
                        setFieldText(fields, holder.txtItem3, "Amount");
                        break;
                    case MaintenanceRisks:
                        Field riskIdField = AppHelper.getInstance(activity).findField(fields, "RiskId");
                        Field riskNameField = AppHelper.getInstance(activity).findField(fields, "MaintRiskName");

                        // Filled at bind time and refilled on each detail tap.
                        List<List<Field>> lstAssignChecks = new ArrayList<>();
                        List<List<Field>> lstAssignParents = new ArrayList<>();


                        // Only rows with a RiskId get the detail button and rebuild the child
                        // areas.
                        if (riskIdField != null) {
                            holder.btnDetail.setVisibility(View.VISIBLE);
                            // Both areas are rebuilt from the same selection before it is cleared,
                            // so later binds keep the rebuilt rows and only drop empty ones.
                            refillAreaFromStorage("ProtectiveMeasures");
                            refillAreaFromStorage("SpillingExpansion");
                            selectedFields.clear();


                            // Rows whose MaintenanceRiskId equals this RiskId become this risk's
                            // checks; rows lacking that field or its value are parents.
                            List<Area> lstAreas = getAreasExceptFirst();
                            for (Area item : lstAreas) {
                                List<List<Field>> lstItems = item.fields;
                                for (List<Field> item2 : lstItems) {
                                    Field criField = AppHelper.getInstance(activity).findField(item2, "MaintenanceRiskId");
                                    if (criField != null && criField.control.value != null) {
                                        if (riskIdField.control.value.equals(criField.control.value)) {
                                            lstAssignChecks.add(item2);
                                        }
                                    } else {
                                        lstAssignParents.add(item2);
                                    }
                                }
                            }


                            applyFieldAttributes(fields, holder.lblTblHeader1, "RiskId");
                            setFieldText(fields, holder.txtItem1, "RiskId");
                            applyFieldAttributes(fields, holder.lblTblHeader3, "MaintRiskName");
                            setFieldText(fields, holder.txtItem3, "MaintRiskName");

                            // The lists are recomputed on each tap so deletes made after binding
                            // show, and emptied rows are left out of the parents.
                            holder.btnDetail.setOnClickListener(v -> {
                                lstAssignChecks.clear();
                                lstAssignParents.clear();
                                List<Area> lstAreas2 = getAreasExceptFirst();
                                for (Area item : lstAreas2) {
                                    List<List<Field>> lstItems = item.fields;
                                    for (List<Field> item2 : lstItems) {
                                        Field criField = AppHelper.getInstance(activity).findField(item2, "MaintenanceRiskId");
                                        if (criField != null && criField.control.value != null) {
                                            if (riskIdField.control.value.equals(criField.control.value)) {
                                                lstAssignChecks.add(item2);
                                            }
                                        } else {
                                            if (!item2.isEmpty()) {
                                                lstAssignParents.add(item2);
                                            }

                                        }
                                    }
                                }

                                // The popup gets the risk name, its checks, the parents and the
                                // risk id.
                                RiskDetailPopup alert = RiskDetailPopup.newInstance(riskNameField.control.value, lstAssignChecks, lstAssignParents, riskIdField.control.value);
                                // The result listener is the activity's form fragment, not this
                                // fragment.
                                alert.setListener(activity.formFragment);
                                alert.show(getFragmentManager(), "Alert");
                            });
                        } else {
                            holder.btnDetail.setVisibility(View.GONE);
                        }
                        break;

                    case WorkOrderEffecteds:
                        setFieldText(fields, holder.txtHeader1, "EquipmentId");
                        setFieldText(fields, holder.txtItem1, "DownDuration");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "DownDuration");
                        break;

                    case WorkOrderWaitingReasons:
                        setFieldText(fields, holder.txtHeader1, "WaitReasonName");
                        setFieldText(fields, holder.txtItem1, "WaitReasonId");
                        setFieldText(fields, holder.txtItem2, "Duration");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "WaitReasonId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Duration");
                        break;

                    case WorkOrderCalibrationDevice:

                        // The header reads "<EquipmentId text> - <EquipmentDesc value>", built in
                        // the order the fields appear in the row.
                        StringBuilder equips = new StringBuilder();
                        for (Field field : fields) {
                            EquipmentField equipmentField = EquipmentField.parse(field.control.id);

                            switch (equipmentField) {
                                case EquipmentId:
                                    equips.append(field.control.text);
                                    break;
                                case EquipmentDesc:
                                    equips.append(" - ").append(field.control.value);
                                    break;
                                case CalibrationType:

                                    holder.lblTblHeader1.setText(field.control.attribute.placeholder);
                                    holder.txtItem1.setText(field.control.text);
                                    break;

                                case CalibrationDateOfValidity:
                                    holder.lblTblHeader3.setText(field.control.attribute.placeholder);
                                    holder.txtItem3.setText(field.control.text);
                                    break;
                            }
                        }
                        holder.txtHeader1.setText(equips);
                        break;

                    case MaterialInventory:
                        setFieldText(fields, holder.txtHeader1, "MALZEMEID");
                        setFieldText(fields, holder.txtItem1, "AMBARID");
                        setFieldText(fields, holder.txtItem2, "MIKTAR");
                        setFieldText(fields, holder.txtItem3, "STATU");
                        applyFieldAttributes(fields, holder.lblTblHeader1, "AMBARID");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "MIKTAR");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "STATU");
                        break;

                    case WorkOrderMaterials:
                        setFieldText(fields, holder.txtHeader1, "MaterialName");
                        setFieldText(fields, holder.txtItem1, "WarehouseId");
                        setFieldText(fields, holder.txtItem2, "Amount");
                        setFieldText(fields, holder.txtItem3, "Price");

                        applyFieldAttributes(fields, holder.lblTblHeader1, "WarehouseId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Amount");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "Price");
                        break;

                    case WorkOrderServices:
                        setFieldText(fields, holder.txtHeader1, "ServiceName");
                        setFieldText(fields, holder.txtItem1, "ServiceId");
                        setFieldText(fields, holder.txtItem2, "Amount");
                        setFieldText(fields, holder.txtItem3, "TotalPrice");

                        applyFieldAttributes(fields, holder.lblTblHeader1, "ServiceId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Amount");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "TotalPrice");
                        break;

                    case MaterialTransactionItems:
                        setFieldText(fields, holder.txtHeader1, "MaterialId");
                        setFieldText(fields, holder.txtItem1, "WarehouseId");
                        setFieldText(fields, holder.txtItem2, "Amount");
                        setFieldText(fields, holder.txtItem3, "UnitPrice");

                        applyFieldAttributes(fields, holder.lblTblHeader1, "WarehouseId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "Amount");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "UnitPrice");
                        break;
                    case WorkOrderMeasurementPackages:
                        setFieldText(fields, holder.txtHeader1, "PackageName");
                        setFieldText(fields, holder.txtItem1, "PackageId");
                        setFieldText(fields, holder.txtItem2, "STANDEG");
                        setFieldText(fields, holder.txtItem3, "OLCUMDEG");

                        applyFieldAttributes(fields, holder.lblTblHeader1, "PackageId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "STANDEG");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "OLCUMDEG");
                        break;
                    case ItemTransferMaterials:

                        // Reject state fields; Statu must be present whenever IsRejectButtonActive
                        // is "true", since the check below reads it.
                        final Field isRejectButtonActive = AppHelper.getInstance(activity).findField(fields, "IsRejectButtonActive");

                        final Field rejectButtonActiveColour = AppHelper.getInstance(activity).findField(fields, "RejectButtonActiveColour");
                        final Field rejectButtonPassiveColour = AppHelper.getInstance(activity).findField(fields, "RejectButtonPassiveColour");
                        final Field rejectStatu = AppHelper.getInstance(activity).findField(fields, "RejectStatu");

                        final Field statuField = AppHelper.getInstance(activity).findField(fields, "Statu");
                        final Field outQuantityField = AppHelper.getInstance(activity).findField(fields, "OutQuantity");
                        final Field closeField = AppHelper.getInstance(activity).findField(fields, "CloseRequest");

                        setFieldText(fields, holder.txtHeader1, "ItemId");
                        setFieldText(fields, holder.txtItem1, "TalWarehouseId");
                        setFieldText(fields, holder.txtItem2, "QuantityofRequest");
                        setFieldText(fields, holder.txtItem3, "OutQuantity");

                        applyFieldAttributes(fields, holder.lblTblHeader1, "TalWarehouseId");
                        applyFieldAttributes(fields, holder.lblTblHeader2, "QuantityofRequest");
                        applyFieldAttributes(fields, holder.lblTblHeader3, "OutQuantity");
                        // The active color is used only when the field exists and isValidColor
                        // accepts its value.
                        boolean isValidColor = rejectButtonActiveColour != null &&
                                AppHelper.getInstance(activity).isValidColor(rejectButtonActiveColour.control.value);
                        // An already rejected row shows the button unclickable in the active
                        // color, or in the green fallback when that color is missing or invalid.
                        if (isRejectButtonActive != null && //burada ancak isRejectButtonActive kontrol varken işlem yapıyor
                                isRejectButtonActive.control.value.equals("true") &&
                                !statuField.control.value.equals(WorkStatus.Closed.getValue())) {
                            holder.btnReject.setVisibility(View.VISIBLE);

                            // The passive color applies only when valid; otherwise the button
                            // keeps its layout color.
                            if (rejectButtonPassiveColour != null && AppHelper.getInstance(activity).isValidColor(rejectButtonPassiveColour.control.value)) {
                                holder.btnReject.setBackgroundColor(Color.parseColor(rejectButtonPassiveColour.control.value));
                            }

                            if (statuField.control.value.equals(WorkStatus.Rejected.getValue())) {
                                holder.btnReject.setClickable(false);
                                int backgroundColor = isValidColor ? Color.parseColor(rejectButtonActiveColour.control.value) :
                                        ContextCompat.getColor(activity, R.color.green_btn_bg_color);
                                holder.btnReject.setBackgroundColor(backgroundColor);
                            } else {
                                holder.btnReject.setClickable(true);
                            }

                            holder.btnReject.setOnClickListener(new FieldClickListener2(this,
                                    fields,
                                    rejectStatu,
                                    outQuantityField,
                                    closeField,
                                    holder, isValidColor, rejectButtonActiveColour
                            ));
                        } else {
                            holder.btnReject.setVisibility(View.INVISIBLE);
                        }

                        break;
                    case DebtTransferAssets:
                        setFieldText(fields, holder.txtHeader1, "AssetId");
                        // Asset transfer rows show only the header; the table is hidden.
                        holder.tableInfo.setVisibility(View.GONE);
                        break;

                    case ViewControllerSubTemplateType:

                        // Row 0 shows the info card with name, code and an image loaded from the
                        // server address followed by the ImagePath text; other rows show the
                        // counter card.
                        if (mPosition == 0) {
                            holder.rootView.setEnabled(false);
                            holder.cardOuter.setVisibility(View.GONE);
                            holder.cardOuterInfo.setVisibility(View.VISIBLE);
                            setFieldText(fields, holder.txtContent1Info, "EquipmentName");
                            setFieldText(fields, holder.txtContent2Info, "EquipmentCode");
                            Field imgPathField = Linq.stream(fields).where(x -> x.control.id.equals("ImagePath")).select(x -> x).firstOrNull();
                            if (imgPathField != null) {
                                String url = AppSessionManager.getInstance(getContext()).getServerAddress();
                                AppHelper.getInstance(getContext())
                                        .loadImage(url + imgPathField.control.text, holder.imgDetail,
                                                ContextCompat.getDrawable(getContext(), 2131230897));
                            }
                        } else {
                            holder.cardOuter.setVisibility(View.VISIBLE);
                            holder.cardOuterInfo.setVisibility(View.GONE);
                            setFieldText(fields, holder.txtContent1, "Counter");
                            setFieldText(fields, holder.txtContent2, "CounterUnit");
                            setFieldText(fields, holder.txtContent3, "OldCounter");
                            applyFieldAttributes(fields, holder.txtContentLabel1, "Counter");
                            applyFieldAttributes(fields, holder.txtContentLabel2, "CounterUnit");
                            applyFieldAttributes(fields, holder.txtContentLabel3, "OldCounter");
                        }
                        break;

                }

                // Both click handlers open the editor with this row alone; a Rejected Statu first
                // makes every field readonly, changing the row's fields in place.
                Field statu = AppHelper.getInstance(activity).findField(fields, "Statu");
                // The header tap, unlike the row tap, has no double-click guard.
                holder.txtHeader1.setOnClickListener(v -> {

                    activity.runOnUiThread(() -> {
                        // Progress is shown on the UI thread and closed by openRowEditor just
                        // before the editor starts.
                        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
                    });
                    Tab tab = new Tab();
                    Area area = new Area();

                    if (statu != null && statu.control != null && Objects.equals(statu.control.value, WorkStatus.Rejected.getValue())) {
                        for (Field field : fields) {
                            field.control.attribute.isReadonly = true;
                        }
                    }

                    area.fields.add(fields);
                    tab.template = TemplateType.FormTemplate1.getValue();
                    tab.areas.add(area);
                    tab.servicePath = servicePath;
                    // Unlike the add path, an edit tab also carries the sub-template type.
                    tab.subTemplate = tabSubTemplate;
                    tabs.clear();
                    tabs.add(tab);
                    openRowEditor(true, mPosition);
                    // Set after the editor starts, recording the last opened row for every
                    // instance.
                    selectedRowIndex = mPosition;
                });

                // Guarded tap: shows progress, builds a FormTemplate1 tab holding only this row,
                // and opens the editor in edit mode at this position.
                holder.rootView.setOnClickListener(v -> {
                    if (isClickAllowed()) {
                        activity.runOnUiThread(() -> {
                            AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
                        });
                        Tab tab = new Tab();
                        Area area = new Area();
                        if (statu != null && statu.control != null && Objects.equals(statu.control.value, WorkStatus.Rejected.getValue())) {
                            for (Field field : fields) {
                                field.control.attribute.isReadonly = true;
                            }
                        }
                        area.fields.add(fields);
                        tab.template = TemplateType.FormTemplate1.getValue();
                        tab.areas.add(area);
                        tab.servicePath = servicePath;
                        tab.subTemplate = tabSubTemplate;
                        tabs.clear();
                        tabs.add(tab);
                        openRowEditor(true, mPosition);
                        selectedRowIndex = mPosition;
                    }
                });


                // Row buttons get listeners only when the tab is editable.
                if (!readOnly) {
                    //Burada buttonlar

                    Field buttonActiveColorField = AppHelper.getInstance(activity).findField(fields, "ButtonsActiveColour");
                    Field buttonPassiveColorField = AppHelper.getInstance(activity).findField(fields, "ButtonsPassiveColour");

                    Drawable buttonActiveColor = AppHelper.getInstance(activity).getButtonBackground(buttonActiveColorField != null && buttonActiveColorField.control != null ? buttonActiveColorField.control.value : null, true);
                    Drawable buttonPassiveColor = AppHelper.getInstance(activity).getButtonBackground(buttonPassiveColorField != null && buttonPassiveColorField.control != null ? buttonPassiveColorField.control.value : null, false);

                    // Remove: a row with IsDelete is deleted by setting it "true", and child rows
                    // in the later areas whose MaintenanceRiskId equals its RiskId are marked
                    // deleted and emptied. A row without IsDelete is taken out of itemRows and
                    // items at the same index and its children are emptied. Empty children are
                    // later dropped by refillAreaFromStorage.
                    holder.btnRemove.setOnClickListener(v -> {
                        Field isDeleteField2 = AppHelper.getInstance(activity).findField(fields, "IsDelete");
                        Field riskField = AppHelper.getInstance(activity).findField(fields, "RiskId");
                        if (isDeleteField2 != null) {
                            isDeleteField2.control.value = "true";
                            // The redraw sends the row to the deleted branch, which collapses it.
                            notifyItemChanged(mPosition, isDeleteField2);

                            List<Area> lstAreas = getAreasExceptFirst();
                            for (Area item : lstAreas) {
                                List<List<Field>> lstItems = item.fields;
                                for (List<Field> item2 : lstItems) {
                                    Field parentRiskField = AppHelper.getInstance(activity).findField(item2, "MaintenanceRiskId");
                                    if (parentRiskField != null) {
                                        if (riskField.control.value.equals(parentRiskField.control.value)) {

                                            for (Field field :
                                                    item2) {
                                                if (field.control != null && field.control.id.equals("IsDelete")) {
                                                    field.control.value = "true";
                                                }
                                            }
                                            // Cleared lists stay in their areas until
                                            // refillAreaFromStorage removes empty rows.
                                            item2.clear();
                                        }
                                    }
                                }
                            }
                        } else {
                            removeRowAt(mPosition);
                            items.remove(mPosition);

                            List<Area> lstAreas = getAreasExceptFirst();
                            for (Area item : lstAreas) {
                                List<List<Field>> lstItems = item.fields;
                                for (List<Field> item2 : lstItems) {
                                    Field parentRiskField = AppHelper.getInstance(activity).findField(item2, "MaintenanceRiskId");
                                    if (parentRiskField != null && parentRiskField.control.value != null) {
                                        if (riskField.control.value.equals(parentRiskField.control.value)) {
                                            item2.clear();
                                        }
                                    }
                                }
                            }

                            // Full redraw, since positions after the removed row shift.
                            notifyDataSetChanged();
                        }
                        // Shows the empty state once no rows remain.
                        if (adapter.getItemCount() == 0) {
                            adapter.clearInternal(itemRows);
                            stateLayout.showEmpty();
                        } else {
                            stateLayout.showContent();
                        }
                        //silme sonrası tümü yapıldı/yapılmadı butonlarının renkleri güncellenir
                        int deleteCount = 0;
                        int isDoneCount = 0;
                        int isNotDoneCount = 0;
                        for (List<Field> arrayLst :
                                rows) {
                            // A missing IsDone or IsDelete reads as empty text, which counts as
                            // neither.
                            String isDone = AppHelper.getInstance(activity).findField(arrayLst, "IsDone") != null ?
                                    AppHelper.getInstance(activity).findField(arrayLst, "IsDone").control.value : "";
                            String isDelete = AppHelper.getInstance(activity).findField(arrayLst, "IsDelete") != null ?
                                    AppHelper.getInstance(activity).findField(arrayLst, "IsDelete").control.value : "";


                            if (isDelete.equals("true")) {
                                deleteCount += 1;
                                continue;
                            }
                            if (isDone.equals("0")) {
                                isNotDoneCount += 1;
                            } else if (isDone.equals("1")) {
                                isDoneCount += 1;
                            }
                        }
                        if (rows.size() == deleteCount) { //eğer ki tüm rowlar silinmişse
                            btnAllDone.setBackground(buttonPassiveColor);
                            btnAllNotDone.setBackground(buttonPassiveColor);
                        } else if (isDoneCount == rows.size() - deleteCount) {
                            btnAllDone.setBackground(buttonActiveColor);
                            btnAllNotDone.setBackground(buttonPassiveColor);
                        } else if (isNotDoneCount == rows.size() - deleteCount) {
                            btnAllDone.setBackground(buttonPassiveColor);
                            btnAllNotDone.setBackground(buttonActiveColor);
                        }
                        // Start and finish go passive after any remove.
                        holder.btnStarted.setBackground(buttonPassiveColor);
                        holder.btnFinished.setBackground(buttonPassiveColor);
                    });
                    // Start: for an unfinished row, sets StartTime, EndTime and WorkedDate to now,
                    // Time to 0 and Completed to "0", then finds the earliest date and start time
                    // among all rows.
                    holder.btnStarted.setOnClickListener(v -> {
                        holder.btnStarted.setBackground(getResources().getDrawable(R.drawable.green_button_background));

                        Field empNameField = AppHelper.getInstance(activity).findField(fields, "EmployeeName");
                        Field completedField = AppHelper.getInstance(activity).findField(fields, "Completed");
                        // A finished row, Completed "1", keeps its times; only the button color
                        // changes.
                        if (!completedField.control.value.equals("1")) {
                            Field startField = AppHelper.getInstance(activity).findField(fields, "StartTime");
                            Field wDateField = AppHelper.getInstance(activity).findField(fields, "WorkedDate");

                            String now = new SimpleDateFormat("HH:mm").format(new Date());
                            String dateStr = getContext().getString(R.string.dateFormat);
                            String nowDate = new SimpleDateFormat(dateStr).format(new Date());
                            startField.control.text = now;
                            startField.control.value = now;

                            wDateField.control.text = nowDate;
                            wDateField.control.value = nowDate;

                            Toast.makeText(activity, empNameField.control.value + getString(R.string.updated) + "\n" +
                                    getString(R.string.start_date) + ": " + wDateField.control.value + "\n" +
                                    getString(R.string.start_time) + ": " + startField.control.value, Toast.LENGTH_LONG).show();


                            Field endTimeField = AppHelper.getInstance(activity).findField(fields, "EndTime");
                            endTimeField.control.text = now;
                            endTimeField.control.value = now;

                            Field timeField = AppHelper.getInstance(activity).findField(fields, "Time");
                            timeField.control.value = "0";

                            completedField.control.value = "0";

                            // The minimum starts at now, so when every other row started later,
                            // this row's new stamp wins.
                            String minWorkDate2 = new SimpleDateFormat(dateStr).format(new Date());
                            String minWorkTime = new SimpleDateFormat("HH:mm").format(new Date());

                            DateFormat formatterDate = new SimpleDateFormat(dateStr);
                            DateFormat formatterTime = new SimpleDateFormat("HH:mm");

                            // A row replaces the minimum when its date is earlier, or on the same
                            // day when its start time is earlier or equal. Example: a minimum of
                            // 10:00 today and a row started at 08:30 today gives 08:30. Rows that
                            // fail to parse are skipped.
                            for (List<Field> arlString :
                                    rows) {
                                Field workedDate = AppHelper.getInstance(activity).findField(arlString, "WorkedDate");
                                Field startTime = AppHelper.getInstance(activity).findField(arlString, "StartTime");

                                try {
                                    Date firstDate = formatterDate.parse(minWorkDate2);
                                    Date secondDate = formatterDate.parse(workedDate.control.value);

                                    Date firstTime = formatterTime.parse(minWorkTime);
                                    Date secondTime = formatterTime.parse(startTime.control.value);
                                    //işçilerden hangisi daha erken başladıysa onu buluyoruz
                                    if (firstDate.after(secondDate)) {
                                        minWorkDate2 = workedDate.control.value;
                                        minWorkTime = startTime.control.value;
                                    } else if (firstDate.equals(secondDate) && (firstTime.after(secondTime) || firstTime.equals(secondTime))) {
                                        minWorkDate2 = workedDate.control.value;
                                        minWorkTime = startTime.control.value;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The earliest start goes out with false and the current time with
                            // true, as two WorkOrderButtonsEvent posts.
                            EventBus.getDefault().post(new WorkOrderButtonsEvent(minWorkDate2, minWorkTime, false));
                            EventBus.getDefault().post(new WorkOrderButtonsEvent(nowDate, now, true));

                            notifyItemChanged(mPosition);
                        }
                    });

                    // Finish: for an unfinished row, sets EndTime to now and Completed to "1" and
                    // posts now; Time then becomes the minutes from StartTime to now.
                    holder.btnFinished.setOnClickListener(v -> {
                        holder.btnStarted.setBackground(getResources().getDrawable(R.drawable.green_button_background));
                        holder.btnFinished.setBackground(getResources().getDrawable(R.drawable.green_button_background));
                        Field empNameField = AppHelper.getInstance(activity).findField(fields, "EmployeeName");

                        Field completedField = AppHelper.getInstance(activity).findField(fields, "Completed");
                        if (!completedField.control.value.equals("1")) {
                            Field endField = AppHelper.getInstance(activity).findField(fields, "EndTime");
                            String dateStr = getContext().getString(R.string.dateFormat);
                            String now = new SimpleDateFormat("HH:mm").format(new Date());
                            String nowDate = new SimpleDateFormat(dateStr).format(new Date());
                            endField.control.text = now;
                            endField.control.value = now;
                            completedField.control.value = "1";

                            EventBus.getDefault().post(new WorkOrderButtonsEvent(nowDate, now, true));

                            Toast.makeText(activity, empNameField.control.value + getString(R.string.updated) + "\n" +
                                    getString(R.string.end_date) + ": " + nowDate + "\n" +
                                    getString(R.string.end_time) + ": " + now, Toast.LENGTH_LONG).show();


                            // Both times are parsed with the HH:mm pattern, so the difference is
                            // in minutes within one day. Example: 08:15 to 10:00 gives 105.
                            Field endTime = AppHelper.getInstance(activity).findField(fields, "StartTime");
                            Field timeField = AppHelper.getInstance(activity).findField(fields, "Time");
                            String date1 = endTime.control.value;
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                            try {
                                Date firstDate = simpleDateFormat.parse(date1);
                                Date seocndDate = simpleDateFormat.parse(now);
                                long diff = seocndDate.getTime() - firstDate.getTime();
                                timeField.control.value = String.valueOf(diff / (60 * 1000));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Field fee = AppHelper.getInstance(activity).findField(fields, "Fee");
                            Field price = AppHelper.getInstance(activity).findField(fields, "Price");
                            Field orFloor = AppHelper.getInstance(activity).findField(fields, "OvertimeFloorNumber");
                            String feeValue = fee.control.value.replace(",", ".");
                            // Price = Time × Fee × OvertimeFloorNumber in exact decimal arithmetic,
                            // rounded up to 3 decimals with a comma separator. Fee may use a
                            // comma; OvertimeFloorNumber must use a dot. Example: 105 × "12,5" ×
                            // "1.5" = 1968.75, stored as "1968,750".
                            BigDecimal eval = new BigDecimal(timeField.control.value.trim()).multiply(new BigDecimal(feeValue.trim())).multiply(new BigDecimal(orFloor.control.value.trim()));
                            price.control.value = eval.setScale(3, BigDecimal.ROUND_UP).toEngineeringString().replace(".", ",");
                            notifyItemChanged(mPosition);
                        }
                    });

                    // Button labels come from ItWasDone and ItWasNotDone in any row; a later row's
                    // value overrides an earlier one.
                    for (List<Field> onItemLst :
                            items) {
                        for (Field f :
                                onItemLst) {
                            if (f.control.id.equals("ItWasDone")) {
                                holder.btnIsDone.setText(f.control.value);
                            } else if (f.control.id.equals("ItWasNotDone")) {
                                holder.btnIsNotDone.setText(f.control.value);
                            }
                        }
                    }


                    // Done stamps MaintenanceDate and MaintenanceTime as markAllDone does, then
                    // sets IsDone "1" with the yes label.
                    holder.btnIsDone.setOnClickListener(v -> {
                        stampCurrentDateTime(fields);
                        Field isDone = AppHelper.getInstance(activity).findField(fields, "IsDone");
                        if (isDone != null) {
                            isDone.control.text = v.getContext().getString(R.string.evet);
                            isDone.control.value = "1";
                            notifyItemChanged(mPosition);
                        }
                    });
                    holder.btnIsNotDone.setOnClickListener(v -> {
                        // Not done sets IsDone "0" with the no label and leaves date and time as
                        // they were.
                        Field isDone = AppHelper.getInstance(activity).findField(fields, "IsDone");
                        if (isDone != null) {
                            isDone.control.text = v.getContext().getString(R.string.hayir);
                            isDone.control.value = "0";
                            notifyItemChanged(mPosition);
                        }
                    });
                }


            } else {
                //silinmiş satır listeden çıkmış gibi gizlenir
                holder.setIsRecyclable(false);
                // Deleted rows stay in the list so positions still match items, but are collapsed
                // to zero size and made non-recyclable, so the collapsed view is not reused for
                // another row.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
                params.height = 0;
                params.width = 0;
                holder.rootView.setLayoutParams(params);
                holder.rootView.setVisibility(View.GONE);
            }
        }

        /**
         * Sets value and text of the first field with controlId; later duplicates and missing ids
         * are ignored.
         */
        public void setControlValue(List<Field> fields, String controlId, String text, String value) {
            List<Field> tmp = fields;
            for (Field itemField :
                    tmp) {
                if (itemField.control.id.equals(controlId)) {
                    itemField.control.value = value;
                    itemField.control.text = text;
                    break;
                }
            }
        }

        @Override
        public ItemViewHolder newFooterHolder(View view) {
            // No header or footer holders are built; null is returned for each.
            return null;
        }

        @Override
        public ItemViewHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null; // header view binding için üzerine yazılması lazım
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // header view binding için üzerine yazılması lazım
        }

        @Override
        public int getAdapterItemCount() {
            // Counts every row, deleted ones included, without header or footer.
            return rows.size();
        }

        @Override
        public long generateHeaderId(int position) {
            // -1 for every position: rows have no header ids.
            return -1;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id, so ids shift when rows are removed.
            return position;
        }

        /**
         * Applies a rejection to a row: Statu takes the reject status's text and value,
         * OutQuantity and CloseRequest get the value "0" with their texts kept, the out quantity
         * column is redrawn, and the button takes the active color, or green, with the rejected
         * label.
         */
        void applyRejectedRow(List<Field> fields, Field rejectStatu, Field outQuantity,
                                      Field closeRequest, ItemViewHolder holder, boolean isValidColor,
                                      Field rejectButtonActiveColour, View v) {
            setControlValue(fields, "Statu", rejectStatu.control.text, rejectStatu.control.value);
            setControlValue(fields, "OutQuantity", outQuantity.control.text, "0");
            setControlValue(fields, "CloseRequest", closeRequest.control.text, "0");

            setFieldText(fields, holder.txtItem3, "OutQuantity");
            int backgroundColor = isValidColor ? Color.parseColor(rejectButtonActiveColour.control.value) :
                    ContextCompat.getColor(activity, R.color.green_btn_bg_color);

            holder.btnReject.setBackgroundColor(backgroundColor);
            holder.btnReject.setText(getString(R.string.rejected));
        }

        /**
         * Holds views from either layout; fields of the other layout stay null, so binding code
         * for a row type may touch only its own layout's views.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * The inflated card root, used for row clicks and for collapsing deleted rows.
             */
            public final View rootView;
            TableLayout tableInfo;
            LinearLayout pnlItem;
            LinearLayout pnlHeader1, pnlHeader2;
            HorizontalScrollView scrollbarText;
            ImageView imgDetail;
            TextView txtHeader1, txtHeader2, lblTblHeader1, lblTblHeader2, lblTblHeader3,
                    txtItem1, txtItem2, txtItem3,
                    txtContent1, txtContent2, txtContent3, txtContent1Info,
                    txtContent2Info, txtContentLabel2, txtContentLabel3, txtContentLabel1;
            CardView cardOuter, cardOuterInfo;

            FancyButton btnRemove, btnDetail, btnReject;
            Button btnStarted, btnFinished, btnIsDone, btnIsNotDone;


            public ItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                // Item layout: header, three label and value columns, the remove button and the
                // scroll strip.
                if (!Objects.equals(tabSubTemplate, RelatedDataType.ViewControllerSubTemplateType.getValue())) {

                    pnlItem = (LinearLayout) itemView.findViewById(R.id.PnlSubTemp1Item);
                    pnlHeader1 = (LinearLayout) itemView.findViewById(R.id.PnlHeader1);
                    pnlHeader2 = (LinearLayout) itemView.findViewById(R.id.PnlHeader2);
                    btnRemove = (FancyButton) itemView.findViewById(R.id.btnRemove);
                    tableInfo = (TableLayout) itemView.findViewById(R.id.TableInfo);
                    txtHeader1 = (TextView) itemView.findViewById(R.id.txtHeader1);
                    txtHeader2 = (TextView) itemView.findViewById(R.id.txtHeader2);

                    scrollbarText = (HorizontalScrollView) itemView.findViewById(R.id.subtemplateScroolbartext);

                    lblTblHeader1 = (TextView) itemView.findViewById(R.id.lblTblHeader1);
                    lblTblHeader2 = (TextView) itemView.findViewById(R.id.lblTblHeader2);
                    lblTblHeader3 = (TextView) itemView.findViewById(R.id.lblTblHeader3);
                    txtItem1 = (TextView) itemView.findViewById(R.id.txtItem1);
                    txtItem2 = (TextView) itemView.findViewById(R.id.txtItem2);
                    txtItem3 = (TextView) itemView.findViewById(R.id.txtItem3);
                } else {
                    // Info layout: counter card and info card views.
                    txtContent1 = (TextView) itemView.findViewById(R.id.txtContent1);
                    txtContent2 = (TextView) itemView.findViewById(R.id.txtContent2);
                    txtContent3 = (TextView) itemView.findViewById(R.id.txtContent3);
                    txtContent1Info = (TextView) itemView.findViewById(R.id.txtContent1_i);
                    txtContent2Info = (TextView) itemView.findViewById(R.id.txtContent2_i);

                    txtContentLabel1 = (TextView) itemView.findViewById(R.id.txtContentLabel1);
                    txtContentLabel2 = (TextView) itemView.findViewById(R.id.txtContentLabel2);
                    txtContentLabel3 = (TextView) itemView.findViewById(R.id.txtContentLabel3);

                    cardOuter = (CardView) itemView.findViewById(R.id.card_view_outer);
                    cardOuterInfo = (CardView) itemView.findViewById(R.id.card_view_outer_i);

                    // txtHeader1 is pointed at the first label here so the shared header click
                    // listener has a view in this layout.
                    txtHeader1 = (TextView) itemView.findViewById(R.id.txtContentLabel1);
                    imgDetail = (ImageView) itemView.findViewById(R.id.ImgDetailImage);
                    btnRemove = (FancyButton) itemView.findViewById(R.id.btnRemove);
                }

                // Looked up in both layouts; a layout without one of these ids gives null.
                btnStarted = (Button) itemView.findViewById(R.id.btnStarted);
                btnFinished = (Button) itemView.findViewById(R.id.btnFinished);

                btnIsDone = (Button) itemView.findViewById(R.id.btnIsDone);
                btnIsNotDone = (Button) itemView.findViewById(R.id.btnIsNotDone);

                btnDetail = (FancyButton) itemView.findViewById(R.id.btnDetail);
                btnReject = (FancyButton) itemView.findViewById(R.id.btnReject);
            }
        }


    }


    //region override

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOtherTabChangeDataEvent(OtherTabChangeDataEvent otherTabChangeDataEvent) {
        // changeNewRow writes the value into templateFields so later new rows start with it;
        // changeExistingRow writes it into each row whose Completed exists and is not "1" and runs
        // that field's events. The whole list is redrawn afterward.
        String fieldName = otherTabChangeDataEvent.fieldName;
        if (otherTabChangeDataEvent.changeNewRow) {
            setFieldValueIfPresent(templateFields, otherTabChangeDataEvent.fieldName, otherTabChangeDataEvent.newValue);
        }
        // Existing rows change only when the adapter has rows; rows without a Completed field are
        // left alone.
        if (otherTabChangeDataEvent.changeExistingRow && adapter.getAdapterItemCount() > 0) {
            for (List<Field> row : adapter.rows) {
                Field completedField = AppHelper.getInstance(activity).findField(row, "Completed");
                if (completedField != null && !completedField.control.value.equals("1")) {
                    setFieldValueIfPresent(row, otherTabChangeDataEvent.fieldName, otherTabChangeDataEvent.newValue);
                    Field lisenerField = AppHelper.getInstance(activity).findField(row, otherTabChangeDataEvent.fieldName);
                    if (lisenerField != null) {
                        runFieldEvents(lisenerField, null);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOtherTabFilterDataEvent(OtherTabFilterDataEvent event) {
        // Only the tab named by whichTab applies the filter, first to the template and then to
        // each shown row.
        if (event.filterEvent.whichTab.equals(tabPosition)) {
            applyFilterCriteria(templateFields, event.filterEvent.controlId, event.filterEvent.criterias, event.filterDataValue, true);
            if (adapter.getAdapterItemCount() > 0) {
                for (List<Field> row : adapter.rows) {
                    applyFilterCriteria(row, event.filterEvent.controlId, event.filterEvent.criterias, event.filterDataValue, false);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOtherTabFilterDataEvents(List<OtherTabFilterDataEvent> eventLst) {
        for (OtherTabFilterDataEvent event :
                eventLst) {
            if (event.filterEvent.whichTab.equals(tabPosition)) {
                applyFilterCriteria(templateFields, event.filterEvent.controlId, event.filterEvent.criterias, event.filterDataValue, true);
                if (adapter.getAdapterItemCount() > 0) {
                    for (List<Field> row : adapter.rows) {
                        applyFilterCriteria(row, event.filterEvent.controlId, event.filterEvent.criterias, event.filterDataValue, false);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addNewDataEvent(SelectableListSelectEvent event) {
        // Null or empty selections are ignored, so an earlier selection is kept.
        if (event != null && event.selectedField != null && event.selectedField.size() > 0) {
            selectedFields = event.selectedField;
        }
    }


    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is turned on so onCreateOptionsMenu can choose save or approve.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // The ServicePath argument is stored as barcodeServicePath; servicePath itself is read
            // from the activity's tab in onViewReady. barcodeServicePath picks the barcode button,
            // and it is sent to the editor.
            barcodeServicePath = args.getString("ServicePath");
            // Missing keys give 0 or false; headerText defaults to empty.
            tabPosition = args.getInt("TabPosition");
            tabSubTemplate = args.getInt("TabSubTemplate");
            readOnly = args.getBoolean("IsReadonly", false);
            headerText = args.getString("headerText", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sub_template_1_fragment, container, false); // Bu sub_template_1_fragment.xml
        // The root view's id is the tab position, giving each tab fragment's root its own id.
        view.setId(tabPosition);
        return view;
    }

    /**
     * EventBus'a kayıt olunur.
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart can run many times; the check prevents registering twice.
        if (!EventBus.getDefault().isRegistered(SubTemplateFragment.this)) {
            EventBus.getDefault().register(SubTemplateFragment.this);
        }
    }

    /**
     * Bu fragment'a özel local broadcast id'si oluşturulup receiver kaydedilir.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The random UUID gives each fragment instance its own action, so editors opened from
        // different fragments use different actions.
        broadcastId = "LOCAL_BROADCAST_ZENRATRO_" + UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(broadcastId));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * EventBus kaydı kaldırılır.
     */
    @Override
    public void onDestroy() {
        // Pairs with the registration in onStart.
        EventBus.getDefault().unregister(SubTemplateFragment.this);
        super.onDestroy();
    }

    /**
     * Respond to activity results like bar code scanning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only barcode results are handled, and only with RESULT_OK.
        switch (RequestCode.parse(requestCode)) {
            case BARCODE_REQUEST_CODE: //Handle Result
                if (resultCode == Activity.RESULT_OK) {
                    // A scan may carry more parts after "|"; only the first part is searched.
                    // Example: "A1|B2" searches "A1".
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    //qrcode verisi | ile ayrılmış gelebilir, ilk kısım kullanılır
                    if (barcode.contains("|")) {
                        String[] srt = barcode.split("\\|");
                        Toast.makeText(activity, srt[0], Toast.LENGTH_SHORT).show();
                        searchAssetByBarcode(srt[0]);
                    } else {
                        Toast.makeText(activity, barcode, Toast.LENGTH_SHORT).show();
                        searchAssetByBarcode(barcode);
                    }
                    break;
                }
        }
    }

    /**
     * Inflate menu for this view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only this tab's items remain.
        menu.clear();
        // Save menu for editable tabs that are not approval tabs; approval tabs get the approve
        // menu instead.
        if (!readOnly && !activity.tabs.get(tabPosition).isApprove)
            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_save, menu);

        if (activity.tabs.get(tabPosition).isApprove)
            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_approve, menu);

        // Marks unsaved changes whenever the tab is editable.
        activity.hasUnsavedChanges = !readOnly;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // Order matters: activity is assigned here, and items and templateFields must be set
        // before the adapter is built and filled below.
        btnAllDone = (Button) getView().findViewById(R.id.btnAllIsDone);
        btnAllNotDone = (Button) getView().findViewById(R.id.btnAllIsNotDone);
        activity = (DynamicActivity) getActivity();
        if (activity != null) {
            // items comes from the first area of this tab, and allFields collects every row of tab
            // 0's areas.
            items = activity.getFieldsAt(tabPosition, 0);
            servicePath = activity.getTabAt(tabPosition).servicePath;

            List<Area> lstAreas = activity.getAreasAt(0); // buraya genel bilgiyi yollanacak
            // Tab 0's areas are flattened into one field list, row after row.
            for (int i = 0; i < lstAreas.size(); i++) {
                Area items = lstAreas.get(i);
                for (int k = 0; k < items.fields.size(); k++) {
                    allFields.addAll(items.fields.get(k));
                }
            }

        } else {
            // Without a DynamicActivity, items and allFields are null and servicePath is empty.
            items = null;
            allFields = null;
            servicePath = "";
        }

        ((TextView) getView().findViewById(R.id.PnlHeaderText)).setText(headerText);

        if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) { //offline modda template alanları kayıtlı tercihlerden okunur
            // Offline, template fields are read from ZenratroPrefs under headerText; with nothing
            // stored, templateFields stays an empty list.
            String lstPref = SecurePrefs.getInstance(getContext(), "ZenratroPrefs").getPreferences().getString(headerText, "");
            if (!TextUtils.isEmpty(lstPref)) {
                Type type = new TypeToken<ArrayList<Field>>() {
                }.getType();
                templateFields = gson.fromJson(lstPref, type);
            }
        } else {

            if (items != null && !items.isEmpty()) {

                // Online, the first row is the template: kept as templateFields, scanned with all
                // rows for the AllDone and AllNotDone labels, then removed from items so it is not
                // shown. Offline, items keeps its first row.
                templateFields = items.get(0);
                for (List<Field> items :
                        items) {
                    for (Field f :
                            items) {
                        if (f.control.id.equals("AllDone")) {
                            btnAllDone.setText(f.control.value);
                        } else if (f.control.id.equals("AllNotDone")) {
                            btnAllNotDone.setText(f.control.value);
                        }
                    }
                }
                items.remove(0);
            }
        }

        // The adapter is built only now, after items is ready to be copied into itemRows.
        setupRecyclerView();
        setupFabButtons();


        // initialTabPosition keeps its construction value 1, so this branch runs and the rows are
        // shown, clearing isPendingRefresh.
        if (initialTabPosition == 1) {
            activity.isPendingRefresh = false;
            showItems(items);
        }

        // Work step tabs with the was-it-done attribute show the bulk panel, move the list down 96
        // pixels to make room for it, and wire the bulk buttons.
        if (servicePath != null && servicePath.equals("WorkOrder/CheckWorkOrderSteps")) {
            if (activity.tabs.get(tabPosition).attribute.isWasItDoneButtonVisibility) {

                LinearLayout adaptableLinear = (LinearLayout) getView().findViewById(R.id.PnlHeader1);
                adaptableLinear.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.topMargin = params.topMargin + 96;
                recyclerView.setLayoutParams(params);

                btnAllDone.setOnClickListener(this::markAllDone);
                btnAllNotDone.setOnClickListener(this::markAllNotDone);
            }
        }
    }

    /**
     * The adapter wraps itemRows; load-more is off and the state layout is attached for the empty
     * and content states.
     */
    private void setupRecyclerView() {
        recyclerView = (UltimateRecyclerView) getView().findViewById(R.id.SubTemplate1RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RowAdapter(itemRows);
        recyclerView.setAdapter(adapter);
        recyclerView.disableLoadmore();
        attachStateLayout(recyclerView);
    }

    /**
     * Add button visibility follows the tab's isAddButtonVisibility, and the barcode button shows
     * only for AssetInventory/GetDetailForm. Read-only tabs and tabs without the add button hide
     * both buttons.
     */
    private void setupFabButtons() {
        boolean showFab = true;
        if (activity != null) {
            //Burada subtemplate olsa bile yeni kayıt eklenmesi kapatılabiliyor
            showFab = activity.getTabAt(tabPosition).attribute.isAddButtonVisibility;
        }
        FloatingActionButton fabAdd = (FloatingActionButton) getView().findViewById(R.id.FabSubTemplate1);
        FloatingActionButton fabBarcode = (FloatingActionButton) getView().findViewById(R.id.FabSubTemplate1Barcode);
        if (barcodeServicePath.equals("AssetInventory/GetDetailForm")) {
            fabBarcode.setVisibility(View.VISIBLE);
        } else {
            fabBarcode.setVisibility(View.GONE);
        }

        if (showFab && !readOnly) {
            fabAdd.setOnClickListener(this::onAddButtonClick);
            fabBarcode.setOnClickListener(this::onBarcodeButtonClick);
        } else {
            fabAdd.setVisibility(View.GONE);
            fabBarcode.setVisibility(View.GONE);
        }
    }


}
