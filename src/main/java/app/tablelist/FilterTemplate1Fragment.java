/*
 * Shows the filter controls of one tab of a DynamicActivity as a RecyclerView list and writes the
 * user's choices back into the activity's model. loadFields flattens the tab's areas into the
 * shared fields list, which FilterAdapter and its binders read and change directly; after each
 * change, refreshFields hands slices of that list back to the activity, one per area row. Choices
 * arrive three ways: an intent carrying picked rows (onReceiveIntent), a barcode resolved through
 * a service call (searchByBarcode), and EventBus events for text, checkbox, date and operator
 * changes. A picked row fills a control's text, value and criteria start values, then runs that
 * control's SetData and FilterData events on other controls.
 */
package app.tablelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.BarcodeEvent;
import com.solrabex.zenratro.events.CheckBoxEvent;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.events.CriteriaOperatorChangeEvent;
import com.solrabex.zenratro.events.DateTimeChangedEvent;
import com.solrabex.zenratro.events.TextBoxEvent;
import com.solrabex.zenratro.events.TextboxBarcodeEvent;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Control;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Event;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.udojava.evalex.Expression;

import app.filter.CheckBoxFilterBinder;
import app.filter.ComboBoxBarcodeBinder;
import app.filter.ComboBoxFilterBinder;
import app.filter.DateFilterBinder;
import app.filter.DateTimeFilterBinder;
import app.filter.LabelFilterBinder;
import app.filter.TextBoxBinder;
import app.filter.TimeFilterBinder;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.ConditionEvaluator;

import app.enums.ControlType;
import app.enums.PageType;
import app.enums.QuestionActionType;
import app.enums.RequestCode;
import app.enums.RunCondition;
import app.enums.ViewAction;

import app.ui.AppHelper;
import app.ui.ReflectionUtil;

import app.zenratro.callback.ApiCallback2;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.base.BaseFragment2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilterTemplate1Fragment extends BaseFragment2 {
    /**
     * Set only in newInstance and shared by every instance of this class.
     */
    public static FilterTemplate1Fragment instance;
    /**
     * Flat list of the tab's fields and the very object FilterAdapter holds as items. It is final
     * and only cleared and refilled, so the adapter and binders keep seeing its current content.
     */
    private final List<Field> fields = new ArrayList<>();
    public DynamicActivity activity;
    public FilterAdapter adapter;
    /**
     * Stays -1 until onCreate reads the TabPosition argument. It selects the tab's areas from the
     * activity, and barcode handlers compare it with activity.selectedTabIndex so that only the
     * visible tab's fragment reacts.
     */
    private Integer tabPosition = -1;
    private UltimateRecyclerView recyclerView;
    private String servicePath;
    private boolean isReadonly;
    /**
     * Adapter position of the row that barcode results are written into. onReadBarcode sets it;
     * until then it is 0.
     */
    private int selectedRowPosition;
    /**
     * Unique action string made in onActivityCreated and handed to the text box and combo box
     * binders when the adapter is built.
     */
    private String broadcastAction;

    /**
     * Identity selectors and id predicates for the Linq queries below. Because each select returns
     * its input, each query's result is simply the first field or criteria that matches. Every
     * predicate reads field.control.id, so the control must be non-null.
     */
    private static Field asSelectedField(Field candidate) {
        return candidate;
    }

    private static boolean hasControlId(String controlId, Field field) {
        return field.control.id.equals(controlId);
    }

    private static Field asContentIdField(Field f) {
        return f;
    }

    private static boolean isContentIdField(Field f) {
        return f.control.id.equals("ContentId");
    }

    private static Field asContentField(Field f) {
        return f;
    }

    private static boolean isContentField(Field f) {
        return f.control.id.equals("Content");
    }

    private static Field asFilterField(Field f) {
        return f;
    }

    private static boolean isEventFilterField(Event ev, Field f) {
        return f.control.id.equals(ev.controlId);
    }

    private static Field asCalcField(Field f) {
        return f;
    }

    private static boolean isEventCalcField(Event ev, Field f) {
        return f.control.id.equals(ev.controlId);
    }

    private static Field asFormulaField(Field f) {
        return f;
    }

    private static boolean hasControlIdOf(String key, Field f) {
        return f.control.id.equals(key);
    }

    private static Criteria asCriteria(Criteria candidate) {
        return candidate;
    }

    /**
     * Criteria match by propertyName; the candidate's propertyName must be non-null, since equals
     * is called on it.
     */
    private static boolean isSamePropertyCriteria(Criteria criteria, Criteria c) {
        return c.propertyName.equals(criteria.propertyName);
    }

    /**
     * The argument keys written here are read back in onCreate.
     */
    public static FilterTemplate1Fragment newInstance(int tabPosition, String servicePath, int comeToTabPosition, int comeToRowPosition, boolean isReadonly) {
        FilterTemplate1Fragment fragment = new FilterTemplate1Fragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", tabPosition);
        args.putString("ServicePath", servicePath);
        args.putInt("ComeToTabPosition", comeToTabPosition);
        args.putInt("ComeToRowPosition", comeToRowPosition);
        args.putBoolean("IsReadonly", isReadonly);
        fragment.setArguments(args);
        // The static instance always points at the most recently created fragment.
        instance = fragment;
        return fragment;
    }

    /**
     * Finds the picked field whose control id is selectedControlId, reads its Control property
     * named selectedPropertyStr by reflection, and writes it into target.control's property named
     * targetPropertyStr. A single-selection target is simply overwritten. A multi-selection target
     * keeps a separator-joined list, adding or removing the picked value. With no matching picked
     * field, the target is unchanged. A property name that Control does not declare as a public
     * field throws NoSuchFieldException; it is caught and nothing is written.
     */
    private void updateControlValue(Field target, List<Field> selectedFields, String selectedControlId, String selectedPropertyStr, String targetPropertyStr, boolean isSelected) {
        Field selectedField = Linq.stream(selectedFields)
                .where(f -> FilterTemplate1Fragment.hasControlId(selectedControlId, f))
                .select(selectedField2 -> FilterTemplate1Fragment.asSelectedField(selectedField2))
                .firstOrNull();
        if (selectedField != null) {
            try {
                if (selectedField.control != null) {
                    java.lang.reflect.Field selectedProperty = Control.class.getField(selectedPropertyStr);
                    String selectedValue = (String) ReflectionUtil.getFieldValue(selectedProperty, selectedField.control);
                    String targetValue = "";
                    Boolean isMultipleSelection = target.control.attribute.isMultipleSelection;
                    // Either flag turns on list handling. Example, value property: target "1,2",
                    // picked "3", isSelected true, gives "1,2,3".
                    if ((isMultipleSelection != null && isMultipleSelection) || target.control.attribute.IsFilterMultipleSelection) {
                        java.lang.reflect.Field targetProperty = Control.class.getField(targetPropertyStr);
                        targetValue = (String) ReflectionUtil.getFieldValue(targetProperty, target.control);

                        // An empty target skips the list step, and the picked value is written as
                        // read.
                        if (!TextUtils.isEmpty(targetValue)) {
                            List<String> selectedValues = new ArrayList<>();

                            Attribute attribute = target.control.attribute;
                            // When the value is exactly the placeholder, selectedValues starts
                            // empty and the result holds only the new value.
                            if (attribute != null && !targetValue.equals(target.control.attribute.placeholder)) {
                                String splitKey = ",";

                                // A filter multi-select text uses ",\n" so each entry shows on its
                                // own line. The join below uses the same separator, so split and
                                // join stay in step: text "A,\nB" plus "C" becomes "A,\nB,\nC".
                                if (Objects.equals(targetPropertyStr, "text") && target.control.attribute.IsFilterMultipleSelection) {
                                    splitKey = ",\n";
                                }

                                if (!TextUtils.isEmpty(target.control.attribute.placeholder)) {
                                    // Removes every occurrence of the placeholder, so it never
                                    // becomes a list entry.
                                    targetValue = targetValue.replace(target.control.attribute.placeholder, "");
                                }
                                List<String> myItems = Arrays.asList(targetValue.split(splitKey));
                                // Arrays.asList is fixed-size and would reject add and remove, so
                                // it is copied into a LinkedList.
                                selectedValues = new LinkedList<>(myItems);
                            }

                            if (isSelected) {
                                selectedValues.add(selectedValue);
                            } else {
                                // remove(Object) drops only the first equal entry; a value not in
                                // the list leaves it unchanged.
                                selectedValues.remove(selectedValue);
                            }

                            if (Objects.equals(targetPropertyStr, "text")) {
                                if (target.control.attribute != null && target.control.attribute.IsFilterMultipleSelection) {
                                    selectedValue = TextUtils.join(",\n", selectedValues);
                                } else {
                                    selectedValue = TextUtils.join(",", selectedValues);
                                }
                            } else {
                                selectedValue = TextUtils.join(",", selectedValues);
                            }
                        }
                    }
                    // Reached for single selection too, where selectedValue is still the picked
                    // field's raw value.
                    java.lang.reflect.Field targetProperty = Control.class.getField(targetPropertyStr);
                    ReflectionUtil.setFieldValue(targetProperty, target.control, selectedValue);
                }
            } catch (NoSuchFieldException e) {
            }
        }
    }

    /**
     * Chooses the picked row's source field: "ContentId" when the control's serviceMethodUrl
     * starts with "Enum/", otherwise "Content". It then puts that field's text into every
     * criteria's startValue. With filter multi-selection it appends with "|" instead, so
     * startValue "5" plus picked "7" gives "5|7". With no serviceMethodUrl or no matching source
     * field, criteria are left alone.
     */
    private void applyCriteriaStartValues(Field field, List<Field> selectedFields) {
        Field selectedField = null;
        if (field != null && field.control != null && field.control.attribute != null && !TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
            if (field.control.attribute.serviceMethodUrl.startsWith("Enum/")) {
                selectedField = Linq.stream(selectedFields)
                        .where(f -> FilterTemplate1Fragment.isContentIdField(f))
                        .select(selectedField1 -> FilterTemplate1Fragment.asContentIdField(selectedField1))
                        .firstOrNull();
            } else {
                selectedField = Linq.stream(selectedFields)
                        .where(f -> FilterTemplate1Fragment.isContentField(f))
                        .select(selectedField1 -> FilterTemplate1Fragment.asContentField(selectedField1))
                        .firstOrNull();
            }
        }
        if (selectedField != null) {
            for (Criteria c : field.control.criterias) {
                if (field.control.attribute.IsFilterMultipleSelection) {
                    if (TextUtils.isEmpty(c.startValue)) {
                        c.startValue = selectedField.control.text;
                    } else {
                        c.startValue = c.startValue + "|" + selectedField.control.text;
                    }
                } else {
                    c.startValue = selectedField.control.text;
                }
            }
        }
    }

    /**
     * Clears the list, then appends every row of every area, in area then row order. Adapter
     * positions follow this order.
     */
    private void loadFields() {
        if (activity != null) {
            // Cleared in place rather than replaced, so the adapter's reference to this list stays
            // valid.
            this.fields.clear();
            List<Area> areas = activity.getAreasAt(this.tabPosition);
            for (int a = 0; a < areas.size(); a++) {
                Area area = areas.get(a);
                for (int r = 0; r < area.fields.size(); r++) {
                    this.fields.addAll(area.fields.get(r));
                }
            }
        }
    }

    /**
     * Puts the typed text into every criteria's startValue of the edited field, then runs each of
     * its events whose run condition passes. The position argument is not read.
     */
    private void runTextBoxEvents(int position, String text, Field field, RunCondition runCondition) {
        for (Criteria c : field.control.criterias) {
            c.startValue = text;
        }
        if (field.control.events != null && field.control.events.size() > 0) {
            for (Event ev : field.control.events) {
                if (ConditionEvaluator.getInstance(activity).shouldRunEvent(ev, runCondition)) {
                    switch (QuestionActionType.parse(ev.processType)) {
                        case FilterData:
                            Field filterField = Linq.stream(fields)
                                    .where(f -> FilterTemplate1Fragment.isEventFilterField(ev, f))
                                    .select(f -> FilterTemplate1Fragment.asFilterField(f))
                                    .firstOrNull();
                            int fieldPosition = adapter.indexOfField(filterField);
                            break;
                        // Builds an expression from the event formula by putting the value of each
                        // field named in formulaKeys in place of its key, with an empty value
                        // counting as "0". It evaluates the expression and writes the result into
                        // the event's target field.
                        case CalculateBeforeSetData:
                            String calculatedValueStr = ev.formula;
                            Field calculateField = Linq.stream(fields)
                                    .where(f -> FilterTemplate1Fragment.isEventCalcField(ev, f))
                                    .select(f -> FilterTemplate1Fragment.asCalcField(f))
                                    .firstOrNull();
                            int calculatePosition = adapter.indexOfField(calculateField);
                            for (String key : ev.formulaKeys) {
                                Field formulaField = Linq.stream(fields)
                                        .where(f -> FilterTemplate1Fragment.hasControlIdOf(key, f))
                                        .select(f -> FilterTemplate1Fragment.asFormulaField(f))
                                        .firstOrNull();
                                if (!TextUtils.isEmpty(formulaField.control.value)) {
                                    calculatedValueStr = calculatedValueStr.replace(key, formulaField.control.value);
                                } else {
                                    calculatedValueStr = calculatedValueStr.replace(key, "0");
                                }
                            }
                            // Decimal commas become dots for EvalEx, which evaluates with 21
                            // significant digits. Example: formula "A*B" with A "2,5" and B "3"
                            // becomes "2.5*3", which gives 7.5.
                            BigDecimal calculatedValue = new Expression(calculatedValueStr.replace(",", ".")).setPrecision(21).eval();
                            // The result is rounded to 3 decimals away from zero (ROUND_UP), and
                            // its dot is shown as a comma: 7.5 becomes "7,500", and 1.2341 becomes
                            // "1,235".
                            calculateField.control.value = calculatedValue.setScale(3, BigDecimal.ROUND_UP).toEngineeringString().replace(".", ",");
                            adapter.notifyItemChanged(calculatePosition, calculateField);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies one picked row (or, with isSelected false, its removal) to the control at
     * comeToRowPosition. It sets criteria start values, copies ContentText's text into the
     * control's text and ContentId's text into its value, then runs the control's user-run events.
     * Only SetData and FilterData events act here.
     */
    private void applySelectedRow(int comeToRowPosition, List<Field> selectedFields, boolean isSelected) {
        Field field = adapter.getFieldAt(comeToRowPosition);

        applyCriteriaStartValues(field, selectedFields);
        updateControlValue(field, selectedFields, "ContentText", "text", "text", isSelected);
        updateControlValue(field, selectedFields, "ContentId", "text", "value", isSelected);

        if (field.control.events != null && field.control.events.size() > 0) {
            for (Event ev : field.control.events) {
                if (ConditionEvaluator.getInstance(activity).shouldRunEvent(ev, RunCondition.UserRunEvent)) {
                    switch (QuestionActionType.parse(ev.processType)) {
                        case SetData: { //Seçilsin ise ilk listeden seçilen değeri ikinci listeden arayarak bulup veya bulduğu değerin ilgili değerlerini gösteriyoruz
                            Field targetField = AppHelper.getInstance(this.activity).findField(fields, ev.controlId);
                            // break leaves only the switch, so a missing target skips this event
                            // and the loop goes on with the next.
                            if (targetField == null) break;
                            int fieldPosition = adapter.indexOfField(targetField);
                            // Only the properties whose source control id is set are copied, each
                            // through the same single or multi-selection rules.
                            if (!TextUtils.isEmpty(ev.sourceTextControlId)) {
                                updateControlValue(targetField, selectedFields, ev.sourceTextControlId, "text", "text", isSelected);
                            }
                            if (!TextUtils.isEmpty(ev.sourceValueControlId)) {
                                updateControlValue(targetField, selectedFields, ev.sourceValueControlId, "text", "value", isSelected);
                            }
                            adapter.notifyItemChanged(fieldPosition, targetField);
                            break;
                        }
                        case FilterData: {
                            Field targetField = AppHelper.getInstance(this.activity).findField(fields, ev.controlId);
                            if (targetField == null) break;
                            int fieldPosition = adapter.indexOfField(targetField);
                            // The target's old choice is cleared, because it may not fit the new
                            // filter.
                            targetField.control.text = "";
                            targetField.control.value = "";

                            for (Criteria criteria : ev.criterias) {
                                // The start value comes from the "ContentId" field of the
                                // picked row.
                                Field eventField = AppHelper.getInstance(this.activity).findField(selectedFields, "ContentId");
                                // Looks for a criteria on the target with the same propertyName;
                                // only its startValue is updated.
                                Criteria tempCriteria = Linq.stream(targetField.control.criterias)
                                        .where(c -> FilterTemplate1Fragment.isSamePropertyCriteria(criteria, c))
                                        .select(c -> FilterTemplate1Fragment.asCriteria(c))
                                        .firstOrNull();
                                if (tempCriteria != null) {
                                    tempCriteria.startValue = eventField.control.text;
                                } else {
                                    // With no match, the event's own Criteria object is given a
                                    // start value and added to the target. From then on, the
                                    // target's list and ev.criterias share that same instance.
                                    criteria.startValue = eventField.control.text;
                                    targetField.control.criterias.add(criteria);
                                }
                                adapter.notifyItemChanged(fieldPosition, targetField);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // The row that was picked for is re-bound last, after any other rows changed by its
        // events.
        adapter.notifyItemChanged(comeToRowPosition, field);
    }

    /**
     * Applies a multi-selection result. It first clears the control's text and value and empties
     * every non-empty criteria start and end value. It then applies every picked row as selected,
     * so values pile up through updateControlValue's list joining and criteria start values
     * through "|". Example: rows with ContentText "A" and "B" on a filter multi-select give text
     * "A" after the first row and "A,\nB" after the second.
     */
    private void applySelectedRows(int comeToRowPosition, List<List<Field>> selectedRows) {
        Field field = adapter.getFieldAt(comeToRowPosition);
        // Looks the control up again by its id in the flat list, and clears and notifies the one
        // it finds.
        Field targetField = AppHelper.getInstance(this.activity).findField(fields, field.control.id);
        int fieldPosition = adapter.indexOfField(targetField);
        targetField.control.text = "";
        targetField.control.value = "";

        if (targetField.control.criterias != null && targetField.control.criterias.size() > 0) {
            for (Criteria c : targetField.control.criterias) {
                if (!TextUtils.isEmpty(c.startValue)) {
                    c.startValue = this.activity.getString(R.string.empty);
                }
                if (!TextUtils.isEmpty(c.endValue)) {
                    c.endValue = this.activity.getString(R.string.empty);
                }
            }
        }

        adapter.notifyItemChanged(fieldPosition, targetField);

        for (List<Field> selectedFields : selectedRows) {
            applyCriteriaStartValues(field, selectedFields);
            updateControlValue(field, selectedFields, "ContentText", "text", "text", true);
            updateControlValue(field, selectedFields, "ContentId", "text", "value", true);
        }
        adapter.notifyItemChanged(comeToRowPosition, field);
    }

    /**
     * The adapter list is the same object as fields. Each (area, row) slot of the tab is handed
     * its own run of that flat list, in loadFields order.
     */
    private void refreshFields() {
        if (this.activity != null) {
            List<Area> areas = this.activity.getAreasAt(this.tabPosition);
            int offset = 0;
            for (int a = 0; a < areas.size(); a++) {
                Area area = areas.get(a);
                for (int r = 0; r < area.fields.size(); r++) {
                    // Each slice is a subList view of the flat list, not a copy. Example: area 0
                    // with rows of 2 and 3 fields and area 1 with one row of 1 get the slices
                    // [0,2), [2,5) and [5,6). The flat list must still hold exactly what
                    // loadFields laid out, or a slice runs past its end.
                    int count = area.fields.get(r).size();
                    this.activity.replaceFields(this.tabPosition, a, r, adapter.getItems().subList(offset, offset + count));
                    offset += count;
                }
            }
        }
    }

    /**
     * Needs the fragment's view, so it runs only after onCreateView has inflated the layout.
     */
    private void setupRecyclerView() {
        recyclerView = (UltimateRecyclerView) this.getView().findViewById(R.id.FilterTemplate1RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.enableDefaultSwipeRefresh(false);
        adapter = new FilterAdapter(fields);
        recyclerView.setAdapter(adapter);
        // The decoration asks the adapter's generateHeaderId which rows start a sticky section.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);
        attachStateLayout(recyclerView);
    }

    /**
     * Looks a barcode up on the server for the row at selectedRowPosition. The request is a single
     * tab with one Search area, which holds one SearchBox field whose criteria ask for "Code"
     * equal to the barcode. It is sent with the session token and instance name to the row's
     * serviceMethodUrlForBarcode. The progress dialog opens before the URL check, so every path
     * closes it: success, failure, or no URL.
     */
    public void searchByBarcode(String barcode, RunCondition runCondition) {
        Field field = adapter.getFieldAt(selectedRowPosition);
        Area area = new Area();

        Criteria c = new Criteria();
        c.criteriaType = PageType.ComboboxPage.getValue();
        c.isExternalParam = false;
        c.isSelected = true;
        c.operator = 8;  // Equal operatörü
        c.propertyName = "Code";

        Field codeField = new Field();
        codeField.control.criterias.add(c);
        codeField.control.value = barcode;
        codeField.controlType = ControlType.SearchBox.getValue();

        area.type = ViewAction.Search.getValue();
        List<Field> tempFields = new ArrayList<>();
        tempFields.add(codeField);
        area.fields.add(tempFields);

        AppHelper.getInstance(this.activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        BoysController controller = new BoysController();
        controller.id = null;
        controller.page = 1;
        controller.token = AppSessionManager.getInstance(activity).getToken();
        controller.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        List<Tab> tabs = new ArrayList<>();
        Tab tab = new Tab();
        tab.areas.clear();
        tab.areas.add(area);
        tabs.add(tab);
        controller.tabs = tabs;

        if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrlForBarcode)) {
            ZenratroService.getInstance(activity).getTabs(field.control.attribute.serviceMethodUrlForBarcode, controller, new ApiCallback2<List<Tab>>(activity) {
                @Override
                public void onSuccess(List<Tab> tabs) {
                    // The callback may arrive off the main thread, and the result changes adapter
                    // rows, so it is posted to the UI thread.
                    activity.runOnUiThread(() -> handleSearchResult(tabs, runCondition));
                }

                private void hideProgress() {
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                }

                private void handleSearchResult(List<Tab> tabs, RunCondition runCondition) {
                    // Only the first returned tab is read; Select areas in it carry the matching
                    // rows.
                    List<Area> areas = tabs.get(0).areas;
                    for (int a = 0; a < areas.size(); a++) {
                        Area area = areas.get(a);

                        if (area.type.equals(ViewAction.Select.getValue())) {
                            if (area.fields.size() > 0) {
                                // Only the first matching row is used, applied as a selection on
                                // the row the barcode was read for.
                                applySelectedRow(selectedRowPosition, area.fields.get(0), true);
                                refreshFields();
                            } else {
                                Toast.makeText(activity, getString(R.string.not_found), Toast.LENGTH_LONG).show();
                                // An empty barcode event makes onTextboxBarcodeEvent clear the
                                // selected row's value on the visible tab.
                                EventBus.getDefault().post(new TextboxBarcodeEvent("", runCondition));
                            }
                        }
                    }
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                }

                @Override
                public void onFailure(Integer statusCode, String message, boolean showMessage) {
                    // The base callback deals with the failure message; here the dialog is only
                    // closed.
                    super.onFailure(statusCode, message, showMessage);
                    activity.runOnUiThread(() -> hideProgress());
                }

                @Override
                public void onCompleted() { }
            });
        } else {
            AppHelper.getInstance(this.activity).dismissProgressOnUi();
        }
    }

    /**
     * activity must be set before loadFields, which reads it, and before setupRecyclerView, whose
     * binders capture it. Fields are loaded before the adapter is built so the list starts filled.
     */
    @Override
    public void onViewReady(Bundle savedInstanceState) {
        this.activity = (DynamicActivity) getActivity();
        activity.closeOptionsMenu();

        // onStart registers too. The check avoids registering twice, which EventBus rejects with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadFields();
        setupRecyclerView();
    }

    /**
     * Takes a picker result. SelectedField is JSON: a list of rows when isFilterMultipleSelect is
     * set, otherwise one row. A row is a list of fields. ComeToRowPosition names the control to
     * fill. A missing isSelected counts as a selection.
     */
    @Override
    protected void onReceiveIntent(Intent intent) {
        super.onReceiveIntent(intent);
        boolean isFilterMultipleSelect = intent.getBooleanExtra("isFilterMultipleSelect", false);
        int comeToRowPosition = intent.getIntExtra("ComeToRowPosition", -1);
        String selectedFieldStr = intent.getStringExtra("SelectedField");
        if (isFilterMultipleSelect) {
            Type selectedRowsType = new TypeToken<ArrayList<ArrayList<Field>>>() {
            }.getType();
            List<List<Field>> selectedRows = new Gson().fromJson(selectedFieldStr, selectedRowsType);
            applySelectedRows(comeToRowPosition, selectedRows);
        } else {
            boolean isSelected = intent.getBooleanExtra("isSelected", true);
            Type selectedFieldsType = new TypeToken<ArrayList<Field>>() {
            }.getType();
            List<Field> selectedFields = new Gson().fromJson(selectedFieldStr, selectedFieldsType);
            applySelectedRow(comeToRowPosition, selectedFields, isSelected);
        }
        // After either path, the changed flat list is pushed back to the activity.
        refreshFields();

        DynamicActivity.fragmentManager = activity.getFragmentManager();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    /**
     * The random UUID makes the action unique to this fragment instance, so a local broadcast
     * meant for one filter list is not picked up by another. The inherited broadcastReceiver is
     * registered for it. It must be set before the adapter is built, since binders copy it then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        broadcastAction = "LOCAL_BROADCAST_ZENRATRO_" + UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(broadcastAction));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments, tabPosition stays -1 and isReadonly stays false.
        if (getArguments() != null) {
            this.servicePath = getArguments().getString("ServicePath");
            this.tabPosition = getArguments().getInt("TabPosition");
            this.isReadonly = getArguments().getBoolean("IsReadonly", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so items inflated by other fragments do not pile up.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_filter, menu);
        // The multi-select button belongs to the activity layout and is hidden while this filter
        // menu is shown.
        getActivity().findViewById(R.id.btnMultipleSelect).setVisibility(View.GONE);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_template_1_fragment, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCriteriaOperatorChangeEvent(CriteriaOperatorChangeEvent event) {
        // Re-binds the changed row, then pushes the flat list to the activity.
        adapter.notifyItemChanged(event.changedPosition, event.changedField);
        refreshFields();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (RequestCode.parse(requestCode)) {
            case BARCODE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    if (barcode.contains("|")) {
                        // split takes a regular expression, so the pipe is escaped. Only the part
                        // before the first "|" is used: "123|X" gives "123".
                        String[] values = barcode.split("\\|");
                        searchByBarcode(values[0], RunCondition.UserRunEvent);
                    } else {
                        searchByBarcode(barcode, RunCondition.UserRunEvent);
                    }
                }
                // falls through: the scanned value is also posted to the text box
            case BARCODE_REQUEST_CODE_FOR_TEXT_BINDER:
                if (resultCode == Activity.RESULT_OK) {
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    if (barcode.contains("|")) {
                        String[] values = barcode.split("\\|");
                        EventBus.getDefault().post(new TextboxBarcodeEvent(values[0], RunCondition.UserRunEvent));
                    } else {
                        EventBus.getDefault().post(new TextboxBarcodeEvent(barcode, RunCondition.UserRunEvent));
                    }
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(BarcodeEvent event) {
        // Every registered filter fragment receives the event; only the one whose tab is selected
        // searches.
        if (tabPosition == activity.selectedTabIndex) {
            searchByBarcode(event.barcode, RunCondition.UserRunEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeDateTimePicker(DateTimeChangedEvent changedDateTimeEvent) {
        // A date change may touch any row, so the whole list is pushed and re-bound.
        refreshFields();
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckBoxChanged(CheckBoxEvent changedCheckBoxEvent) {
        Field selectedField = adapter.getFieldAt(changedCheckBoxEvent.changedPosition);
        // Both the position and the control id must match. An event meant for another fragment's
        // list, at the same position with a different control, is then ignored.
        if (selectedField != null && changedCheckBoxEvent.changedControlId.equals(selectedField.control.id)) {
            selectedField.control.value = String.valueOf(changedCheckBoxEvent.checkBoxStatu);
            refreshFields();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadBarcode(ComboBoxBarcodeEvent ev) {
        // Remembers which row a coming barcode is for, but only when position and control id match
        // this list.
        Field selectedField = adapter.getFieldAt(ev.comeToRowPosition);
        if (selectedField != null && ev.comeToControlId.equals(selectedField.control.id)) {
            selectedRowPosition = ev.comeToRowPosition;
        }
    }


    @Override
    public void refreshData() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextBoxChanged(TextBoxEvent changedTextEvent) {
        // Same position and control id check as for checkboxes; the typed text becomes the value,
        // the field's events run, and the list is pushed.
        Field selectedField = adapter.getFieldAt(changedTextEvent.changedTextPosition);
        if (selectedField != null && changedTextEvent.changedTextControlId.equals(selectedField.control.id)) {
            selectedField.control.value = changedTextEvent.changedText;
            runTextBoxEvents(changedTextEvent.changedTextPosition, selectedField.control.value, selectedField, RunCondition.UserRunEvent);
            refreshFields();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextboxBarcodeEvent(TextboxBarcodeEvent ev) {
        // Only the fragment on the selected tab writes, into whichever row onReadBarcode last
        // recorded, or row 0 if none has been recorded.
        if (tabPosition != activity.selectedTabIndex) {
            return;
        }
        // selectedRowPosition is the row from onReadBarcode, or 0 by default.
        Field selectedField = adapter.getFieldAt(selectedRowPosition);
        selectedField.control.value = ev.barcode;
        adapter.notifyItemChanged(selectedRowPosition, selectedField);
        refreshFields();
    }

    /**
     * binders receive the fragment, tabPosition, broadcastAction and activity as they are at
     * construction. Reassigning those fields later does not reach the binders.
     */
    class FilterAdapter extends UltimateDifferentViewTypeAdapter {
        /**
         * The same list object as the fragment's fields, so changes made through binders reach the
         * fragment without copying.
         */
        private final List<Field> items;

        FilterAdapter(List<Field> items) {
            this.items = items;
            // One binder per ControlType; getEnumFromPosition picks which one renders each row.
            this.putBinder(ControlType.Label, new LabelFilterBinder(this, this.items));
            this.putBinder(ControlType.TextBox, new TextBoxBinder(FilterTemplate1Fragment.this, this, this.items, tabPosition, broadcastAction, activity));
            this.putBinder(ControlType.Checkbox, new CheckBoxFilterBinder(this, this.items));
            this.putBinder(ControlType.DatePicker, new DateFilterBinder(this, this.items, activity));
            this.putBinder(ControlType.TimePicker, new TimeFilterBinder(this, this.items, activity));
            this.putBinder(ControlType.DateTimePicker, new DateTimeFilterBinder(this, this.items, activity));
            this.putBinder(ControlType.Combobox, new ComboBoxFilterBinder(activity, this, this.items, tabPosition, broadcastAction));
            this.putBinder(ControlType.ComboboxWithBarcode, new ComboBoxBarcodeBinder<>(activity, FilterTemplate1Fragment.this, this, this.items, tabPosition, broadcastAction));
        }

        public List<Field> getItems() {
            return items;
        }

        /**
         * With a custom header view, adapter positions are one ahead of list indexes, so position
         * 3 returns items[2]. A position at or past the list size returns null instead of
         * throwing.
         */
        public Field getFieldAt(int position) {
            Field comeToField = null;

            if (this.customHeaderView != null) {
                position = position - 1;
            }

            if (position < items.size()) {
                comeToField = items.get(position);
            }

            return comeToField;
        }

        /**
         * Uses equals, and returns -1 when the field is not in the list.
         */
        public int indexOfField(Field field) {
            return items.indexOf(field);
        }

        /**
         * Rows with section text are grouped under their sectionIndex. The others get -1, and the
         * sticky-header decoration treats a negative id as no header.
         */
        @Override
        public long generateHeaderId(int pos) {
            if (!TextUtils.isEmpty(getFieldAt(pos).sectionText) && getFieldAt(pos).sectionText.toLowerCase().length() > 0) {
                return getFieldAt(pos).sectionIndex;
            }
            return -1;
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public Enum getEnumFromOrdinal(int pos) {
            // Turns a view-type ordinal back into the ControlType its binder was registered under.
            return ControlType.values()[pos];
        }

        /**
         * Any control type not listed below is rendered by the TextBox binder.
         */
        @Override
        public Enum getEnumFromPosition(int positions) {
            //unlike getEnumFromOrdinal, here ordinal is its position in this adapter
            Field field = items.get(positions);
            switch (ControlType.parse(field.controlType)) {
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
                default:
                    return ControlType.TextBox;
            }
        }

        @Override
        public int getItemCount() {
            // Counts only the fields, with no header or footer row.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder newFooterHolder(View view) {
            return new UltimateRecyclerviewViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder newHeaderHolder(View view) {
            return new UltimateRecyclerviewViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ((TextView) viewHolder.itemView.findViewById(R.id.TxtHeader)).setText(String.valueOf(getFieldAt(i).sectionText));
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.form_template_1_header_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        /**
         * Fallback holder using the text box layout; the binders registered above create the
         * holders for their own types.
         */
        @Override
        public UltimateRecyclerviewViewHolder onCreateViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_text_box, parent, false);
            return new TextBoxViewHolder(view);
        }

        /**
         * Keeps the inflated row view for code that needs the whole item.
         */
        public class TextBoxViewHolder extends UltimateRecyclerviewViewHolder {
            public View view;

            public TextBoxViewHolder(View mView) {
                super(mView);
                view = mView;
            }
        }
    }
}
