/*
 * Shows one tab of a DynamicActivity form as a scrolling list of field rows, and keeps those rows
 * and the activity's copy of them in step as the user edits. onViewReady flattens the tab's areas
 * into the fields list, which FormAdapter shares, and the adapter draws each row through a binder
 * chosen by its control type. Changes arrive as EventBus events, activity results and broadcast
 * intents. Each handler writes the new value into the Field, runs that field's configured events
 * (copying values, formulas, filters, question dialogs, posts to other tabs), then calls
 * refreshAreas to write the rows back to the activity. prepareCallBack records which field needs a
 * callback service, and refreshAreas(true) hands that URL to LoadingTask, which passes it to the
 * activity after a short delay.
 */
package app.tablelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.BarcodeEvent;
import com.solrabex.zenratro.events.CheckBoxEvent;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.events.DateTimeChangedEvent;
import com.solrabex.zenratro.events.OtherTabChangeDataEvent;
import com.solrabex.zenratro.events.OtherTabFilterDataEvent;
import com.solrabex.zenratro.events.TextBoxEvent;
import com.solrabex.zenratro.events.TextboxBarcodeEvent;
import com.solrabex.zenratro.events.WorkOrderButtonsEvent;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Condition;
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

import app.form.DateTimeBinder;
import app.form.TextBoxBinder;
import app.form.TimePickerBinder;
import app.form.ComboBoxBinder2;
import app.form.ComboBoxBinder;
import app.form.DatePickerBinder;
import app.form.AttachmentBinder;
import app.form.CheckboxBinder;
import app.form.LabelBinder;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.enums.ControlType;
import app.enums.DataType;
import app.enums.PageType;
import app.enums.QuestionActionType;
import app.enums.RequestCode;
import app.enums.RunCondition;
import app.enums.TemplateType;
import app.enums.ViewAction;

import app.ui.AppHelper;
import app.ui.ReflectionUtil;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.ConditionEvaluator;
import app.zenratro.service.StyleManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseFragment2;

import app.zenratro.callback.ApiCallback2;

/**
 * Lifecycle order matters here. onCreate reads the tab index and read-only flag, onActivityCreated
 * creates the private broadcast action, and onViewReady registers with EventBus, loads the fields
 * and builds the list. EventBus delivers a subscribed event to every registered fragment, so
 * several handlers below first check that the posted position and control id match a row of this
 * fragment before changing anything.
 */
public class FormTemplate1Fragment  extends BaseFragment2
{
    /**
     * Points at the most recently created or resumed fragment.
     */
    private static FormTemplate1Fragment instance;
    /**
     * Flat list of every row of every area of this tab, in area order and then row order.
     * FormAdapter keeps a reference to this same list object, so clear and addAll here or in
     * FormAdapter.replaceFields change what the list shows, and the event methods below find their
     * target fields by control id in it.
     */
    private final List<Field> fields = new ArrayList<Field>();
    public FormAdapter adapter;
    private UltimateRecyclerView recyclerView;
    private String broadcastAction;
    /**
     * Stays -1 until onCreate reads the TabPosition argument. It indexes activity.tabs and
     * getAreasAt, and because it is a boxed Integer, comparisons with Event.whichTab go through
     * equals, which compares values rather than object identity.
     */
    private Integer tabPosition = -1;
    /**
     * Keyed by callback method URL, so at most one field is queued per URL and the first field
     * queued for a URL is kept. runEventsWithRefresh fills it while question dialogs are open;
     * flushPendingCallBacks drains it once the last dialog is answered and then swaps in a new
     * empty map.
     */
    private HashMap<String, Field> pendingCallBackFields = new HashMap<>();
    /**
     * Set together with callBackRowPosition by prepareCallBack, read by startCallBackTask and
     * captured by LoadingTask, which resets both after it runs. startCallBackTask starts nothing
     * while this is empty.
     */
    private String callBackUrl;
    private boolean readonly;
    /**
     * Makes sure the sticky header decoration is added once. Without it, a second setupRecycler
     * call would add another decoration to the same recycler view.
     */
    private boolean decorationPending = true;
    /**
     * Adapter list index of the field that last set callBackUrl; -1 means there is no pending
     * callback, and startCallBackTask requires a value above -1.
     */
    private int callBackRowPosition = -1;
    /**
     * Set in onViewReady from getActivity(). loadFields and refreshAreas check it for null, but
     * the other paths assume onViewReady has already run.
     */
    private DynamicActivity activity;
    /**
     * Control id recorded by onReadBarcode. searchBarcode and onTextboxBarcodeEvent act only when
     * the row at rowPosition has this id, which ties a scan result to the row that asked for it.
     */
    private String barcodeControlId;

    /**
     * questionAsked and pendingQuestionCount work as a pair. runEventsWithRefresh sets the flag
     * and adds one for every question dialog it shows. onQuestionYes and onQuestionNo subtract one.
     * Callbacks are held back until the count returns to 0.
     */
    private Boolean questionAsked = false;
    private int pendingQuestionCount = 0;

    /**
     * Adapter position of the row that a scan refers to. onReadBarcode and onBarcodeEvent set it,
     * onActivityResult tags outgoing BarcodeEvents with it, and onTextboxBarcodeEvent and
     * searchBarcode read the row back from it.
     */
    private int rowPosition;

    /**
     * Non-greedy match of the text inside one pair of square brackets. After formula keys are
     * substituted, it pulls each bracketed date-time out of the formula; for "[A]-[B]" it yields
     * "A" and then "B", where a greedy pattern would return a single "A]-[B".
     */
    private final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");

    public FormTemplate1Fragment()
    {

    }

    /**
     * Packs the arguments into a Bundle so they survive fragment recreation, and points the static
     * instance at the new fragment. onCreate reads back TabPosition and IsReadonly.
     */
    public static FormTemplate1Fragment newInstance(int tabPosition, String servicePath, int comeToTabPosition, int comeToRowPosition, boolean isReadonly, String headerText)
    {
        FormTemplate1Fragment fragment = new FormTemplate1Fragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", tabPosition);
        args.putString("ServicePath", servicePath);
        args.putInt("ComeToTabPosition", comeToTabPosition);
        args.putInt("ComeToRowPosition", comeToRowPosition);
        args.putBoolean("IsReadonly", isReadonly);
        args.putString("headerText", headerText);
        fragment.setArguments(args);
        instance = fragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu for this fragment, so
        // the save and approve menus would not appear.
        setHasOptionsMenu(true);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is missing, so a fragment built without
            // newInstance but with some arguments shows tab 0; with no arguments at all
            // tabPosition stays -1.
            tabPosition = arguments.getInt("TabPosition");
            readonly = arguments.getBoolean("IsReadonly", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(R.layout.form_template_1_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewReady(final Bundle savedInstanceState)
    {
        // The order of the next steps matters: activity must be set before loadFields reads
        // getAreasAt, and loadFields must fill the list before setupRecycler runs filter events
        // over it. The isRegistered guard is there because onStart registers too, and EventBus
        // raises an error on a second registration of the same subscriber.
        activity = (DynamicActivity) getActivity();
        activity.closeOptionsMenu();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        loadFields();
        setupRecycler();
    }

    @Override
    public void refreshData()
    {
        // Re-points the shared static reference to this fragment whenever the activity asks it to
        // refresh.
        instance = this;
        // Rebuilds the binders. This requires onViewReady to have created the adapter already.
        adapter.rebind();
    }

    /**
     * Receives the result of a selection screen as a broadcast intent. SelectedField holds JSON: a
     * list of rows, each a list of Fields, in multi-selection mode, or one row's Fields otherwise.
     * The chosen values go into the row at ComeToRowPosition, and isSelected tells applyFieldValue
     * whether to add or remove them in multi-selection targets.
     */
    @Override
    protected void onReceiveIntent(Intent intent) {
        super.onReceiveIntent(intent);
        boolean isMultipleSelection = intent.getBooleanExtra("IsMultipleSelectionForSpecialCode", false);
        // Missing extras fall back to row -1 and isSelected true, so a result without isSelected
        // is treated as an added selection.
        int comeToRowPosition=intent.getIntExtra("ComeToRowPosition",-1);
        boolean isSelected=intent.getBooleanExtra("isSelected",true);

        if(isMultipleSelection){
            final Type selectedListType = new TypeToken<ArrayList<ArrayList<Field>>>(){}.getType();
            List<List<Field>> selectedFieldList = new Gson().fromJson(intent.getStringExtra("SelectedField"), selectedListType);
            System.out.println();
            applyMultiSelection(comeToRowPosition, selectedFieldList, isSelected, RunCondition.UserRunEvent);
            // The callback task starts only when no question dialog is waiting for an answer and
            // the activity's current tab uses FormTemplate1. While a dialog is open,
            // flushPendingCallBacks takes over the refresh once it is answered.
            refreshAreas(!questionAsked && TemplateType.parse(activity.tabs.get(activity.selectedTabIndex).template) == TemplateType.FormTemplate1);

        } else {

            final Type selectedListType = new TypeToken<ArrayList<Field>>(){}.getType();
            List<Field> selectedFields = new Gson().fromJson(intent.getStringExtra("SelectedField"), selectedListType);

            // A selected row can carry a control with id CallBackService. When online, its URL is
            // used to look up more data before the selection is applied. Offline, or without such
            // a field, the row is applied directly in the else branch.
            final Field callBackField = Linq.stream(selectedFields)
                    .where(x -> x.control.id.equals("CallBackService")).select(x -> x).firstOrNull();
            if (callBackField != null && !AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                // If the URL is null or the row has no Content field, neither this block nor the
                // else branch runs, so the selection is not applied at all.
                if (callBackField.control.attribute.callBackServiceUrl != null) {
                    final Field contentField = Linq.stream(selectedFields)
                            .where(x -> x.control.id.equals("Content")).select(x -> x).firstOrNull();
                    if (contentField != null)
                    {
                        // Builds a search criterion on the Code property whose value is the
                        // Content field's text, so the service is asked for the item matching the
                        // selected content.
                        Criteria criteria = new Criteria();
                        criteria.criteriaType = PageType.ComboboxPage.getValue();
                        criteria.isExternalParam = false;
                        criteria.isSelected = true;
                        criteria.operator = 1;
                        criteria.propertyName = "Code";
                        final Field callBackFindField = new Field();
                        callBackFindField.control.criterias.add(criteria);
                        callBackFindField.control.value = contentField.control.text;
                        callBackFindField.controlType = ControlType.SearchBox.getValue();
                        final Area callBackArea = new Area();
                        callBackArea.type = ViewAction.Search.getValue();
                        List<Field> callBackFields = new ArrayList<Field>();
                        callBackFields.add(callBackFindField);
                        callBackArea.fields.add(callBackFields);
                        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
                        // Request body with page 1, the session token and instance name, and one
                        // tab holding one Search area whose single row is the search field built
                        // above.
                        BoysController callBackLoad = new BoysController();
                        callBackLoad.id = null;
                        callBackLoad.page = 1;
                        callBackLoad.token = AppSessionManager.getInstance(activity).getToken();
                        callBackLoad.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
                        List<Tab> tabs = new ArrayList<Tab>();
                        Tab callBackTab = new Tab();
                        callBackTab.areas.clear();
                        callBackTab.areas.add(callBackArea);
                        tabs.add(callBackTab);
                        callBackLoad.tabs = tabs;
                        // The response callback may run off the main thread, so its work is posted
                        // with runOnUiThread before it touches fields, toasts or the adapter.
                        ZenratroService.getInstance(activity).getTabs(callBackField.control.attribute.callBackServiceUrl, callBackLoad, new ApiCallback2<List<Tab>>(activity) {
                            @Override
                            public void onSuccess(final List<Tab> tabList) {
                                activity.runOnUiThread(() -> {
                                    // Reads only the first returned tab. Each Select area with at
                                    // least one row is applied, and an empty Select area shows the
                                    // not_found toast instead.
                                    final List<Area> modifiedAreas = tabList.get(0).areas;
                                    for (int j = 0; j < modifiedAreas.size(); j++) {
                                        final Area area = modifiedAreas.get(j);
                                        if (area.type.equals(ViewAction.Select.getValue())) {
                                            if (area.fields.size() > 0) {
                                                // The first returned row supplies ContentId and
                                                // SubContent, which are copied into the selected
                                                // row's WarehouseId and WarehouseName before that
                                                // row is applied to the form.
                                                final Field contentField = AppHelper.getInstance(activity).findField(area.fields.get(0), "ContentId");
                                                final Field subContentField = AppHelper.getInstance(activity).findField(area.fields.get(0), "SubContent");
                                                final Field contentIdField = AppHelper.getInstance(activity).findField(selectedFields, "WarehouseId");
                                                final Field contentNameField = AppHelper.getInstance(activity).findField(selectedFields, "WarehouseName");
                                                if(contentField != null){
                                                    // A ContentId text of "0" clears WarehouseId to
                                                    // null, an empty text leaves it as it was, and any
                                                    // other text is copied. For example, "42" sets
                                                    // WarehouseId text to "42".
                                                    if(contentField.control.text != null && contentField.control.text.equals("0")){
                                                        contentIdField.control.text = null;
                                                    }else if(contentField.control.text != null && !contentField.control.text.equals("")){
                                                        contentIdField.control.text = contentField.control.text;
                                                    }
                                                }
                                                if(subContentField != null){
                                                    contentNameField.control.text =  subContentField.control.text;
                                                }
                                                // Applies the enriched row to the target row and
                                                // then syncs the areas with the callback task
                                                // enabled.
                                                applySelection(comeToRowPosition, selectedFields, isSelected, RunCondition.UserRunEvent);
                                                refreshAreas(true);
                                            } else {
                                                Toast.makeText(activity, getString(R.string.not_found), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    // Dismisses the progress shown before the request, after every
                                    // returned area has been handled.
                                    AppHelper.getInstance(activity).dismissProgressOnUi();
                                });
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    }
                }
            }
            else {
                // Direct path, taken offline or when the row has no CallBackService field: the
                // selection is applied exactly as it came back from the selection screen.
                applySelection(comeToRowPosition, selectedFields, isSelected, RunCondition.UserRunEvent);
                refreshAreas(!questionAsked && TemplateType.parse(activity.tabs.get(activity.selectedTabIndex).template) == TemplateType.FormTemplate1);
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // A random UUID makes the action string unique to this fragment instance, so result
        // broadcasts meant for it are not picked up by receivers of other form fragments. The same
        // string is handed to the text box and combobox binders.
        broadcastAction = "LOCAL_BROADCAST_ZENRATRO_" + UUID.randomUUID().toString();
        final LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(getActivity());
        localBroadcasts.registerReceiver(broadcastReceiver, new IntentFilter(broadcastAction));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Scan results may contain "|"; only the text before the first "|" is used, so "ABC|123"
        // becomes "ABC". split takes a regex, which is why the pipe is escaped. The BarcodeEvent
        // posted here is received by this fragment's own onBarcodeEvent, which runs the search for
        // rowPosition.
        switch (RequestCode.parse(requestCode)) {
            case BARCODE_REQUEST_CODE:
                if(resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("SCAN_RESULT");
                    if(result.contains("|")) {
                        String[] resultSplit = result.split("\\|");
                        Toast.makeText(activity, resultSplit[0], Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post(new BarcodeEvent(resultSplit[0], rowPosition, RunCondition.UserRunEvent));
                    }else{
                        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post(new BarcodeEvent(result, rowPosition, RunCondition.UserRunEvent));
                    }
                }
                break;
            // The text box scan posts a TextboxBarcodeEvent without a position;
            // onTextboxBarcodeEvent uses the stored rowPosition and barcodeControlId to find the
            // row.
            case BARCODE_REQUEST_CODE_FOR_TEXT_BINDER:
                if(resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("SCAN_RESULT");
                    if(result.contains("|")) {
                        String[] resultSplit = result.split("\\|");

                        EventBus.getDefault().post(new TextboxBarcodeEvent(resultSplit[0], RunCondition.UserRunEvent));
                    }else{
                        EventBus.getDefault().post(new TextboxBarcodeEvent(result, RunCondition.UserRunEvent));
                    }
                }
                break;
            // The asset screen returns its code in ASSET_CODE, which is used whole without pipe
            // splitting and goes through the same barcode search as a scan.
            case WEB_VIEW_FOR_ASSET_SELECTED:
                if(resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("ASSET_CODE");
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                    EventBus.getDefault().post(new BarcodeEvent(result, rowPosition, RunCondition.UserRunEvent));
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first removes items that other fragments of the activity added, so only this
        // tab's menu shows.
        menu.clear();

        // Editable tabs that are not approval tabs get the save menu. Approval tabs get the
        // approve menu whether or not the fragment is read-only.
        if(!readonly && !activity.tabs.get(tabPosition).isApprove)
            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_save, menu);

        if(activity.tabs.get(tabPosition).isApprove)
            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_approve, menu);

        // Rebuilt each time the menu is created, so switching to an editable tab marks the
        // activity as having unsaved changes and switching to a read-only tab clears that mark.
        activity.hasUnsavedChanges = !readonly;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the register calls in onViewReady and onStart, so a destroyed fragment stops
        // receiving events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {

    }

    /**
     * Clears the list, then appends the rows of every area.
     */
    private void loadFields()
    {
        // Does nothing when activity is still null, leaving the previous list in place.
        // Area.fields is a list of rows, each a list of Fields; flattening drops the row
        // boundaries, which refreshAreas rebuilds with groupFieldsByArea.
        if(activity != null)
        {
            this.fields.clear();
            final List<Area> currentListAreas = activity.getAreasAt(tabPosition);
            for(int i = 0; i < currentListAreas.size(); i++)
            {
                final Area area = currentListAreas.get(i);
                for(int j = 0; j < area.fields.size(); j++)
                {
                    this.fields.addAll(area.fields.get(j));
                }
            }
        }
    }

    private void setupRecycler()
    {
        // Needs the fragment's view, so it can run only after onCreateView has returned it. Fixed
        // size is off because rows have different layouts and heights.
        recyclerView = (UltimateRecyclerView) getView().findViewById(R.id.FormTemplate1RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.enableDefaultSwipeRefresh(false);

        // ADAPTER
        adapter = new FormAdapter(fields);
        recyclerView.setAdapter(adapter);

        // STICKY HEADER
        if (decorationPending)
        {
            StickyRecyclerHeadersDecoration headerDecor = new StickyRecyclerHeadersDecoration(adapter);
            recyclerView.addItemDecoration(headerDecor);
            decorationPending = false; /// one time rendered
        }
        attachStateLayout(recyclerView);
        // While the activity is not loading, each event of each field has its eventRunType set to
        // AlwaysRunEvent before the filter events run. The value is written onto the shared Event
        // objects and stays after setup.
        if(!activity.isLoading)
        {
            for (Field field : adapter.getFields())
            {
                if (field.control != null && field.control.events != null) {
                    for (Event actionEvent : field.control.events) {
                        actionEvent.eventRunType=RunCondition.AlwaysRunEvent.getValue();
                    }
                }
                runFilterEvents(field, RunCondition.AlwaysRunEvent);
            }
        }
    }

    /**
     * An event with no conditions counts as met. With conditions, it counts as met when at least
     * one of them evaluates to a non-empty string, so they combine as OR: with two conditions
     * evaluating to "" and "x", it is met. shouldRunEvent then has the final say for the given
     * runCondition.
     */
    private boolean checkConditions(Event fieldEvent, RunCondition runCondition){
         ConditionEvaluator conditionEvaluator= ConditionEvaluator.getInstance(getActivity());

        boolean conditionMet = false;
        if(fieldEvent.conditions.size() > 0)
        {
            for (Condition condition : fieldEvent.conditions)
            {
                String evaluatedCondition= conditionEvaluator.evaluate(adapter.getFields(),condition);
                if(!TextUtils.isEmpty(evaluatedCondition)){
                    conditionMet = true;
                }
            }
        }
       else {
            conditionMet = true;
        }
        if(conditionMet) {
            return conditionEvaluator.shouldRunEvent(fieldEvent,runCondition);
        }else{
            return false;
        }

    }

    /**
     * Multi view type adapter: each row's view type is the ControlType derived from its field, and
     * the binder registered for that type inflates and fills the row. The fields list is shared
     * with the fragment, so edits to fields reach the rows after a notify call.
     */
    public class FormAdapter extends UltimateDifferentViewTypeAdapter
    {
        private final List<Field> fields;

        /**
         * Registers nine binders, one per supported control type. Each binder gets readonly,
         * tabPosition, broadcastAction and the activity when it is constructed, so it keeps those
         * values until rebind creates new binders.
         */
        void bindBinders()
        {
            putBinder(ControlType.Label, new LabelBinder(this, fields));
            putBinder(ControlType.TextBox, new TextBoxBinder<>(FormTemplate1Fragment.this, this, fields, tabPosition, readonly, broadcastAction, activity));
            putBinder(ControlType.Checkbox, new CheckboxBinder(this, fields, readonly));
            putBinder(ControlType.DatePicker, new DatePickerBinder(this, fields, activity, readonly));
            putBinder(ControlType.TimePicker, new TimePickerBinder(this, fields, activity, readonly));
            putBinder(ControlType.DateTimePicker, new DateTimeBinder(this, fields, activity, readonly));
            putBinder(ControlType.Combobox, new ComboBoxBinder(this, fields, tabPosition, broadcastAction, readonly));
            putBinder(ControlType.ComboboxWithBarcode, new ComboBoxBinder2<>(activity, FormTemplate1Fragment.this, this, fields, tabPosition, broadcastAction, readonly));
            putBinder(ControlType.Attachment, new AttachmentBinder(this, fields));
        }

        FormAdapter(List<Field> fields)
        {
            this.fields = fields;
            bindBinders();
        }

        /**
         * Ignores lists meant for other tabs. It clears and refills the shared list in place,
         * which also replaces the fragment's own fields, and then redraws every row.
         */
        public void replaceFields(final List<Field> currentFields, final int newTabPosition)
        {
            if(tabPosition == newTabPosition)
            {
                fields.clear();
                fields.addAll(currentFields);
                notifyDataSetChanged();
            }
        }

        /**
         * When a custom header view is set, adapter position 0 is the header, so positions shift
         * down by one: position 3 maps to list index 2. Positions at or past the end return null.
         */
        public Field getFieldAt(int position)
        {
            if(customHeaderView != null)
                position = position -1;

            if(position < fields.size())
                return fields.get(position);

            return null;
        }

        /**
         * Drops the old binders and builds new ones, so rows drawn afterwards use the current
         * readonly flag, tab position and activity.
         */
        void rebind()
        {
            clearBinderMap();
            bindBinders();
        }

        List<Field> getFields()
        {
            return fields;
        }

        /**
         * Returns the plain list index by List.indexOf, or -1 when the field is absent or null,
         * without the header shift that getFieldAt applies.
         */
        int indexOfField(Field field)
        {
            return fields.indexOf(field);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getAdapterItemCount() {
            return fields.size();
        }

        /**
         * View types are ControlType ordinals, so this mapping depends on ControlType's
         * declaration order.
         */
        @Override
        public Enum getEnumFromOrdinal(int ordinal) {
            return ControlType.values()[ordinal];
        }

        @Override
        public Enum getEnumFromPosition(int position) {
            // The stored controlType value is converted by AppHelper into the enum that picks the
            // binder for this row.
            final Field field = fields.get(position);
            return AppHelper.getInstance(activity).toControlType(field.controlType);
        }

        @Override
        public RecyclerView.ViewHolder newFooterHolder(View view) {
            return new UltimateRecyclerviewViewHolder<>(view);
        }

        @Override
        public RecyclerView.ViewHolder newHeaderHolder(View view) {
            return new UltimateRecyclerviewViewHolder<>(view);
        }

        @Override
        public int getItemCount() {
            return fields.size();
        }

        // STICKY HEADER
        @Override
        public long generateHeaderId(int position) {
            if(!TextUtils.isEmpty(getFieldAt(position).sectionText) && getFieldAt(position).sectionText.toLowerCase().length() > 0)
                return getFieldAt(position).sectionIndex;
            else
                return -1;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder headerHolder, int position) {
            ((TextView)headerHolder.itemView.findViewById(R.id.TxtHeader)).setText(String.valueOf(getFieldAt(position).sectionText));
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_header_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the header
            // view.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public UltimateRecyclerviewViewHolder onCreateViewHolder(ViewGroup parent) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_text_box, parent, false);
            return new TextBoxViewHolder(view);
        }


        /**
         * Keeps the inflated root view so code that binds the row can reach it directly.
         */
        public class TextBoxViewHolder extends UltimateRecyclerviewViewHolder {
            public View view;

            public TextBoxViewHolder(View view) {
                super(view);
                this.view = view;
            }
        }
    }

    /**
     * Dialog handlers for runEvents. Unlike onQuestionYes and onQuestionNo, they leave
     * pendingQuestionCount alone and do not flush pending callbacks; they just run the chosen
     * branch's events through runEvent.
     */
    private void onQuestionPositive(Event eventItem, Field anyField, MaterialDialog questionDialog, DialogAction questionDialogAction) {
        List<Event>yesActionEvents=eventItem.yesActionEvent;
        if(yesActionEvents != null && yesActionEvents.size() > 0) {
            for (Event fieldEvent :eventItem.yesActionEvent) {
                runEvent(fieldEvent, anyField);
            }
        }
    }
    private void onQuestionNegative(Event eventItem, Field anyField, MaterialDialog questionDialog, DialogAction questionDialogAction) {
        List<Event>noActionEvents=eventItem.noActionEvent;
        if(noActionEvents != null && noActionEvents.size() > 0) {
            for (Event fieldEvent :eventItem.noActionEvent) {
                runEvent(fieldEvent, anyField);
            }
        }
    }

    /**
     * Decrements first so that flushPendingCallBacks sees the updated count. The flush is called
     * only when the yes branch has events; with an empty branch the count still drops but no flush
     * happens from this answer.
     */
    private void onQuestionYes(Event eventItem, Field anyField, MaterialDialog questionDialog, DialogAction questionDialogAction)
    {
        pendingQuestionCount--;
        List<Event> yesActionEvents = eventItem.yesActionEvent;
        if(yesActionEvents != null && yesActionEvents.size() > 0)
        {
            for (Event fieldEvent : eventItem.yesActionEvent)
            {
                runEvent(fieldEvent, anyField);
            }

            flushPendingCallBacks();
        }
        questionDialog.dismiss();
    }

    /**
     * Always flushes after the no branch, so answering no to the last open dialog runs the queued
     * callbacks even if the branch is empty.
     */
    private void onQuestionNo(Event eventItem, Field anyField, MaterialDialog questionDialog, DialogAction questionDialogAction)
    {
        pendingQuestionCount--;
        List<Event> noActionEvents = eventItem.noActionEvent;
        if(noActionEvents != null && noActionEvents.size() > 0)
        {
            for (Event fieldEvent : eventItem.noActionEvent)
            {
                runEvent(fieldEvent, anyField);
            }
        }
        flushPendingCallBacks();
        questionDialog.dismiss();
    }

    private void reloadAndRefresh()
    {
        // Syncs the areas with the callback task enabled, so the URL just set in callBackUrl is
        // handed to LoadingTask.
        refreshAreas(true);
    }

    /**
     * Redraws every row first, because dialog branches may have changed many fields. The callbacks
     * run only after the last open dialog is answered, meaning questionAsked is set and the count
     * is back to 0. With nothing queued, the areas are synced without a callback.
     */
    private void flushPendingCallBacks()
    {
        adapter.notifyDataSetChanged();
        if(questionAsked && pendingQuestionCount == 0)
        {
            if(pendingCallBackFields.size() > 0)
            {
                for (String url : pendingCallBackFields.keySet())
                {
                    // Each queued URL gets its own delayed runnable about one second later. The
                    // runnable sets the callback fields again right before refreshing, because an
                    // earlier LoadingTask resets callBackUrl and callBackRowPosition when it
                    // finishes. Each task captures the URL when it is created, so its own URL
                    // survives.
                    callBackUrl = url;
                    final Field pendingField = pendingCallBackFields.get(url);
                    prepareCallBack(pendingField);
                    new Handler().postDelayed(() -> {
                        prepareCallBack(pendingField);
                        reloadAndRefresh();
                    }, 1000);
                }
                // A new map replaces the old one instead of clearing it; the delayed runnables
                // already hold their own field references.
                pendingCallBackFields = new HashMap<>();
            }
            else
            {
                refreshAreas(false);
            }

            questionAsked = false;
        }
    }

    /**
     * Runs a checkbox field's events in order. Any exception ends the loop for the remaining
     * events and is swallowed, but prepareCallBack on the changed field still runs.
     */
    private void runEvents(Field anyField, RunCondition runCondition)
    {
        try
        {
            final List<Event> currentListEvents = anyField.control.events;
            if (currentListEvents != null && currentListEvents.size() > 0)
            {
                for (Event fieldEvent : anyField.control.events)
                {
                    if(checkConditions(fieldEvent, runCondition))
                    {
                        switch (QuestionActionType.parse(fieldEvent.processType)) {
                            // Each formula key is replaced by that field's value, or by nothing
                            // when the value is empty. With at least two bracketed date-times and
                            // a "-" in the formula, the target gets the first minus the second in
                            // whole minutes, truncated: two times 90.5 minutes apart give "90".
                            // This path does no numeric formula evaluation. continue skips
                            // clearEventField below.
                            case CalculateBeforeSetData:
                                String eventFormula = fieldEvent.formula;
                                Field calcField2 = Linq.stream(fields)
                                        .where(a -> a.control.id.equals(fieldEvent.controlId))
                                        .select(a -> a).firstOrNull();
                                final int calcFieldPosition2 = adapter.indexOfField(calcField2);

                                for (String formulaControlKey : fieldEvent.formulaKeys) {

                                    final Field setField = Linq.stream(fields).where(x -> x.control.id.equals(formulaControlKey)).select(x -> x).firstOrNull();
                                    if (!TextUtils.isEmpty(setField.control.value)) {
                                        eventFormula = eventFormula.replace(formulaControlKey, setField.control.value);
                                    } else {
                                        eventFormula = eventFormula.replace(formulaControlKey, "");
                                    }
                                }
                                ArrayList<Date> dates = new ArrayList<>();
                                final Matcher matcher = bracketPattern.matcher(eventFormula);
                                while (matcher.find()) {
                                    if (!TextUtils.isEmpty(matcher.group(1))) {
                                        Date setDate = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), matcher.group(1), Date.class);
                                        dates.add(setDate);
                                    }
                                }

                                if (dates.size() > 1 && eventFormula.contains("-")) {
                                    calcField2.control.value = String.valueOf((dates.get(0).getTime() - dates.get(1).getTime()) / 60000);
                                }
                                if (dates.size() > 1 && eventFormula.contains("+")) {
                                    calcField2.control.value = String.valueOf((dates.get(0).getTime() + dates.get(1).getTime()) / 60000);
                                }

                                prepareCallBack(calcField2);
                                adapter.notifyItemChanged(calcFieldPosition2, calcField2);
                                continue;
                            // The value comes from the field named by sourceValueControlId when it
                            // is set, otherwise from the changed field itself; an empty source
                            // value leaves the target unchanged. continue skips clearEventField.
                            case SetData:
                                final Field setTarget = Linq.stream(fields)
                                        .where(x -> x.control.id.equals(fieldEvent.controlId))
                                        .select(x -> x).firstOrNull();

                                final int targetPosition = adapter.indexOfField(setTarget);

                                if (setTarget != null && setTarget.control != null) {
                                    if (!TextUtils.isEmpty(fieldEvent.sourceValueControlId)) {
                                        final Field setSourceField = Linq.stream(fields)
                                                .where(x -> x.control.id.equals(fieldEvent.sourceValueControlId))
                                                .select(x -> x).firstOrNull();

                                        if (setSourceField != null && setSourceField.control != null && !TextUtils.isEmpty(setSourceField.control.value))
                                            setTarget.control.value = setSourceField.control.value;

                                    } else {
                                        if (!TextUtils.isEmpty(anyField.control.value))
                                            setTarget.control.value = anyField.control.value;
                                    }
                                    prepareCallBack(setTarget);
                                    adapter.notifyItemChanged(targetPosition, setTarget);
                                }

                                continue;
                            // break, unlike continue, falls through to clearEventField after the
                            // switch, so the event's target is emptied.
                            case SetEmptyData:
                                break;
                            // Also ends in break, so clearEventField empties the event's target as
                            // soon as the dialog is shown, before the user answers.
                            case QuestionAction:
                                if (!TextUtils.isEmpty(fieldEvent.questionMessage)) {

                                    new MaterialDialog.Builder(Objects.requireNonNull(getActivity()))
                                            .title(StyleManager.getInstance(getActivity()).getApplicationName())
                                            .content(fieldEvent.questionMessage)
                                            .positiveText(R.string.evet)
                                            .negativeText(R.string.hayir)
                                            .positiveColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                                            .negativeColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                                            .onPositive((dialog, dialogAction) -> onQuestionPositive(fieldEvent, anyField, dialog, dialogAction))
                                            .onNegative((questionDialog, questionDialogAction) -> onQuestionNegative(fieldEvent, anyField, questionDialog, questionDialogAction))
                                            .show();
                                }   break;
                            default:
                                continue;
                        }
                        clearEventField(fieldEvent);
                    }
                }
            }
        }catch (Exception e){
        }
        // Runs after the loop, so when the changed field itself uses a callback service, it
        // overwrites any callback URL that a target set during the loop.
        prepareCallBack(anyField);
    }

    /**
     * groupFieldsByArea splits the flat list back into areas, using the activity's current areas
     * as the template, and each row is written back with replaceFields(tab, area index, row index,
     * row). The callback task can still start when activity is null, since that step is outside
     * the null check.
     */
    public void refreshAreas(boolean isCallBackServiceNeeded)
    {
        if (activity != null)
        {
            final List<Area> setListAreas = activity.getAreasAt(tabPosition);
            final List<Area> updatedAreas = AppHelper.getInstance(activity).groupFieldsByArea(setListAreas, adapter.getFields());

            for (int i = 0; i < updatedAreas.size(); i++) {
                final Area newArea = updatedAreas.get(i);
                for (int j = 0; j < newArea.fields.size(); j++) {
                    activity.replaceFields(tabPosition, i, j, newArea.fields.get(j));
                }
            }
        }
        if (isCallBackServiceNeeded)
        {
            startCallBackTask();
        }
    }

    /**
     * Used for date and time changes, work order buttons and date-type targets of applyFieldValue.
     * Compared with runEvents, it also evaluates numeric formulas, queues callback fields while
     * dialogs are open, follows changes on to the events of the fields it updates, posts values to
     * other tabs, and counts the question dialogs it shows. Any exception ends the loop and is
     * swallowed.
     */
    private void runEventsWithRefresh(Field anyField, boolean isForQuestionAction, RunCondition runCondition)
    {
        try
        {
            final List<Event> currentListEvents = anyField.control.events;
            if (currentListEvents != null && currentListEvents.size() > 0)
            {
                for (Event fieldEvent : anyField.control.events)
                {
                    if(checkConditions(fieldEvent, runCondition))
                    {
                        String callBackValue = "";
                        switch (QuestionActionType.parse(fieldEvent.processType))
                        {
                            case CalculateBeforeSetData:
                                String eventFormula = fieldEvent.formula;
                                Field calcField = Linq.stream(fields)
                                        .where(x -> x.control.id.equals(fieldEvent.controlId))
                                        .select(x -> x).firstOrNull();

                                final int calcFieldPosition = adapter.indexOfField(calcField);
                                for (String formulaControlKey : fieldEvent.formulaKeys)
                                {
                                    final Field setField = Linq.stream(fields).where(x -> x.control.id.equals(formulaControlKey)).select(x -> x).firstOrNull();
                                    if (!TextUtils.isEmpty(setField.control.value))
                                    {
                                        eventFormula = eventFormula.replace(formulaControlKey, setField.control.value);
                                    }
                                    else
                                    {
                                        eventFormula = eventFormula.replace(formulaControlKey, "");
                                    }
                                }
                                ArrayList<Date> dates = new ArrayList<>();
                                final Matcher matcher = bracketPattern.matcher(eventFormula);
                                while (matcher.find())
                                {
                                    if(!TextUtils.isEmpty(matcher.group(1)))
                                    {
                                        Date setDate = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), matcher.group(1), Date.class);
                                        dates.add(setDate);
                                    }
                                }
                                if (dates.size() > 1 && eventFormula.contains("-")) {
                                    calcField.control.value= String.valueOf((dates.get(0).getTime()-dates.get(1).getTime())/60000);
                                }
                                if (dates.size() > 1 && eventFormula.contains("+")) {
                                    calcField.control.value= String.valueOf((dates.get(0).getTime()+dates.get(1).getTime())/60000);
                                }

                                try {
                                    // Numeric evaluation with EvalEx: commas become dots so
                                    // decimal commas parse, precision is 21 significant digits,
                                    // and the result is rounded up to 3 decimals and turned back
                                    // into a decimal comma. For example, "1,5*2" becomes "1.5*2",
                                    // then 3, then "3,000"; 10/3 gives "3,334".
                                    final Expression myExpression = new Expression(eventFormula.replace(",", "."));
                                    myExpression.setPrecision(21);
                                    BigDecimal result = myExpression.eval();
                                    result = result.setScale(3, BigDecimal.ROUND_UP);
                                    calcField.control.value = result.toEngineeringString().replace(".", ",");
                                } catch (Exception e) {
                                    // formula is not numeric; keep the date result
                                }
                                // Queues the calculated field for a callback after the dialogs are
                                // answered; the first field queued for a URL is kept.
                                if(calcField.control.attribute.isCallBackUsed && !TextUtils.isEmpty(calcField.control.attribute.callBackServiceMethodUrl) && !pendingCallBackFields.containsKey(calcField.control.attribute.callBackServiceMethodUrl))
                                    pendingCallBackFields.put(calcField.control.attribute.callBackServiceMethodUrl, calcField);
                                prepareCallBack(calcField);
                                adapter.notifyItemChanged(calcFieldPosition, calcField);
                                // Runs the calculated field's own events, so a chain of dependent
                                // formulas updates in one pass.
                                runEventsWithRefresh(calcField, isForQuestionAction, RunCondition.UserRunEvent);


                                break;
                            case SetData:

                                final Field setTarget = Linq.stream(fields)
                                        .where(x -> x.control.id.equals(fieldEvent.controlId))
                                        .select(x -> x).firstOrNull();

                                final int targetPosition = adapter.indexOfField(setTarget);

                                if (setTarget != null && setTarget.control != null)
                                {
                                    if (!TextUtils.isEmpty(fieldEvent.sourceValueControlId))
                                    {
                                        final Field setSourceField = Linq.stream(fields).where(x -> x.control.id.equals(fieldEvent.sourceValueControlId)).select(x -> x).firstOrNull();
                                        if (setSourceField != null && setSourceField.control != null && !TextUtils.isEmpty(setSourceField.control.value))
                                        {
                                            setTarget.control.value = setSourceField.control.value;
                                        }
                                    }
                                    else
                                    {
                                        if (!TextUtils.isEmpty(anyField.control.value))
                                        {
                                            setTarget.control.value = anyField.control.value;
                                        }
                                    }

                                    adapter.notifyItemChanged(targetPosition, setTarget);
                                    if(setTarget.control.attribute.isCallBackUsed && !TextUtils.isEmpty(setTarget.control.attribute.callBackServiceMethodUrl) && !pendingCallBackFields.containsKey(setTarget.control.attribute.callBackServiceMethodUrl))
                                        pendingCallBackFields.put(setTarget.control.attribute.callBackServiceMethodUrl, setTarget);
                                    prepareCallBack(setTarget);
                                    // Only date and time targets pass the change on to their own
                                    // events.
                                    switch (ControlType.parse(setTarget.controlType))
                                    {
                                        case DatePicker:
                                        case TimePicker:
                                        case DateTimePicker:
                                            runEventsWithRefresh(setTarget, isForQuestionAction, RunCondition.UserRunEvent);
                                            break;
                                    }
                                }
                                break;
                            // Sends a value to another tab's fragment. It comes from
                            // sourceValueControlId's field when that is set, otherwise from the
                            // changed field, and is an empty string when the source is empty.
                            case SetDataFindOtherTab:
                                if (!TextUtils.isEmpty(fieldEvent.sourceValueControlId))
                                {
                                    final Field callBackSourceField = Linq.stream(fields).where(x -> x.control.id.equals(fieldEvent.sourceValueControlId))
                                            .select(x -> x).firstOrNull();
                                    if (callBackSourceField != null && callBackSourceField.control != null && !TextUtils.isEmpty(callBackSourceField.control.value)) {
                                        callBackValue = callBackSourceField.control.value;
                                    }
                                }
                                else
                                {
                                    if (!TextUtils.isEmpty(anyField.control.value))
                                        callBackValue = anyField.control.value;
                                }

                                EventBus.getDefault().post(new OtherTabChangeDataEvent(fieldEvent.controlId, callBackValue, fieldEvent.changeExistingRowFields, fieldEvent.changeNewRowFields));
                                break;
                            case QuestionAction:
                                // Counted only when a dialog is shown. Without dialogs (work
                                // order buttons), questionAsked is turned off and the no-branch
                                // events run at once.
                                if(isForQuestionAction)
                                {
                                    if (!TextUtils.isEmpty(fieldEvent.questionMessage))
                                    {
                                        questionAsked = true;
                                        pendingQuestionCount++;
                                        String questionMessage = fieldEvent.questionMessage;
                                        // "#" in the question text is replaced by the changed
                                        // field's text, so "Delete #?" with text "Pump 3" asks
                                        // "Delete Pump 3?".
                                        if(!TextUtils.isEmpty(anyField.control.text))
                                            questionMessage = questionMessage.replace("#", anyField.control.text);

                                        new MaterialDialog.Builder(Objects.requireNonNull(getActivity()))
                                                .title(StyleManager.getInstance(getActivity()).getApplicationName())
                                                .content(questionMessage)
                                                .positiveText(R.string.evet)
                                                .negativeText(R.string.hayir)
                                                .positiveColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                                                .negativeColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                                                .onPositive((dialog, dialogAction) -> onQuestionYes(fieldEvent, anyField, dialog, dialogAction))
                                                .onNegative((questionDialog, questionDialogAction) -> onQuestionNo(fieldEvent, anyField, questionDialog, questionDialogAction))
                                                .show();
                                    }
                                }
                                else
                                {
                                    questionAsked = false;
                                    for (Event event : fieldEvent.noActionEvent)
                                        runEvent(event, anyField);
                                }
                                break;
                        }
                    }
                }
            }
        }catch (Exception e){
        }
        prepareCallBack(anyField);
    }
    /**
     * Runs one event from a question dialog's yes or no branch. It is not wrapped in a try block
     * itself, so exceptions go to the caller.
     */
    private void runEvent(Event fieldEvent, Field anyField){
        String callBackValue = "";
        switch (QuestionActionType.parse(fieldEvent.processType)) {
            // Works out only the minute difference or sum into a local value, with no numeric
            // formula evaluation. With fewer than two bracketed dates the value stays "", which
            // still overwrites the target.
            case CalculateBeforeSetData:
                String eventFormula = fieldEvent.formula;

                for (String formulaControlKey : fieldEvent.formulaKeys) {

                    final Field setField = Linq.stream(fields).where(x -> x.control.id.equals(formulaControlKey)).select(x -> x).firstOrNull();
                    if (!TextUtils.isEmpty(setField.control.value)) {
                        eventFormula = eventFormula.replace(formulaControlKey, setField.control.value);
                    } else {
                        eventFormula = eventFormula.replace(formulaControlKey, "");
                    }
                }
                ArrayList<Date> dates = new ArrayList<>();
                final Matcher matcher = bracketPattern.matcher(eventFormula);
                while (matcher.find()) {
                    if (!TextUtils.isEmpty(matcher.group(1))) {
                        Date setDate = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), matcher.group(1), Date.class);
                        dates.add(setDate);
                    }
                }

                if (dates.size() > 1 && eventFormula.contains("-")) {
                    callBackValue = String.valueOf((dates.get(0).getTime() - dates.get(1).getTime()) / 60000);
                }
                if (dates.size() > 1 && eventFormula.contains("+")) {
                    callBackValue = String.valueOf((dates.get(0).getTime() + dates.get(1).getTime()) / 60000);
                }

                // The result goes straight into the target when the event names this tab;
                // otherwise it is posted for the fragment of the named tab.
                if(fieldEvent.whichTab.equals(tabPosition)){
                    final Field calcField = Linq.stream(fields)
                            .where(x -> x.control.id.equals(fieldEvent.controlId))
                            .select(x -> x).firstOrNull();
                    if (calcField != null) {
                        final int calcFieldPosition = adapter.indexOfField(calcField);
                        calcField.control.value = callBackValue;
                        // The target's events then run with no selected row, so SetData and filter
                        // events read from the form itself.
                        runCalcEvents(calcField, null, false, RunCondition.UserRunEvent);
                        adapter.notifyItemChanged(calcFieldPosition, calcField);
                    }
                }else{
                    EventBus.getDefault().post(new OtherTabChangeDataEvent(fieldEvent.controlId, callBackValue, fieldEvent.changeExistingRowFields, fieldEvent.changeNewRowFields));
                }
                break;
            case SetData:
                final Field setTarget = Linq.stream(fields)
                        .where(x -> x.control.id.equals(fieldEvent.controlId))
                        .select(x -> x).firstOrNull();

                final int targetPosition = adapter.indexOfField(setTarget);
                if (setTarget != null && setTarget.control != null) {
                    if (!TextUtils.isEmpty(fieldEvent.sourceValueControlId)) {
                        final Field setSourceField = Linq.stream(fields).where(x -> x.control.id.equals(fieldEvent.sourceValueControlId)).select(x -> x).firstOrNull();
                        if (setSourceField != null && setSourceField.control != null && !TextUtils.isEmpty(setSourceField.control.value))
                            setTarget.control.value = setSourceField.control.value;
                    } else {
                        if (!TextUtils.isEmpty(anyField.control.value))
                            setTarget.control.value = anyField.control.value;
                    }
                    adapter.notifyItemChanged(targetPosition, setTarget);
                    // Passes the copied value on through the target's own events, for example to
                    // filters that depend on it.
                    runCalcEvents(setTarget, null, false, RunCondition.UserRunEvent);
                }
                break;
            case SetDataFindOtherTab:
                if (!TextUtils.isEmpty(fieldEvent.sourceValueControlId)) {
                    final Field callBackSourceField = Linq.stream(fields).where(x -> x.control.id.equals(fieldEvent.sourceValueControlId))
                            .select(x -> x).firstOrNull();
                    if (callBackSourceField != null && callBackSourceField.control != null && !TextUtils.isEmpty(callBackSourceField.control.value)) {
                        callBackValue = callBackSourceField.control.value;
                    }
                } else {
                    if (!TextUtils.isEmpty(anyField.control.value))
                        callBackValue = anyField.control.value;
                }
                EventBus.getDefault().post(new OtherTabChangeDataEvent(fieldEvent.controlId, callBackValue, fieldEvent.changeExistingRowFields, fieldEvent.changeNewRowFields));
                break;
        }
    }

    private void startCallBackTask()
    {
        // A callback runs only when there is a URL, a known row position, and the app is online.
        if(!TextUtils.isEmpty(callBackUrl) && callBackRowPosition > -1 && !AppSessionManager.getInstance(getActivity()).isOfflineMode())
        {
            new LoadingTask().execute();
        }
    }

    private void prepareCallBack(Field selectedField)
    {
        // A field qualifies only when its attribute has a non-empty callBackServiceMethodUrl and
        // isCallBackUsed is set; otherwise the previous values stay. When several fields qualify
        // in one pass, the last call wins. A field not in the list gives position -1, which keeps
        // startCallBackTask from running.
        if(selectedField != null && selectedField.control != null && selectedField.control.attribute != null && !TextUtils.isEmpty(selectedField.control.attribute.callBackServiceMethodUrl) && selectedField.control.attribute.isCallBackUsed)
        {
            callBackRowPosition = adapter.indexOfField(selectedField);
            callBackUrl = selectedField.control.attribute.callBackServiceMethodUrl;
        }
    }

    /**
     * Runs a field's events after a selection (callBackFields is the selected row) or after a
     * dialog branch (callBackFields is null). filterCriterias first prunes the changed field's
     * criteria. Exceptions outside the calculate branch are not caught here.
     */
    private void runCalcEvents(Field changedField, List<Field> callBackFields, boolean checkBoxStatu, RunCondition runCondition)
    {
        filterCriterias(changedField);
        final List<Event> currentListEvents = changedField.control.events;
        if (currentListEvents != null && currentListEvents.size() > 0)
        {
            for (Event fieldEvent : changedField.control.events)
            {
                if(checkConditions(fieldEvent, runCondition))
                {
                    switch (QuestionActionType.parse(fieldEvent.processType))
                    {
                        case CalculateBeforeSetData:
                            try {
                                String eventFormula = fieldEvent.formula;
                                Field calcField = Linq.stream(fields)
                                        .where(a -> a.control.id.equals(fieldEvent.controlId))
                                        .select(a -> a).firstOrNull();
                                final int calcFieldPosition = adapter.indexOfField(calcField);
                                for (String formulaControlKey : fieldEvent.formulaKeys) {
                                    final Field setField = Linq.stream(fields).where(x -> x.control.id.equals(formulaControlKey)).select(x -> x).firstOrNull();
                                    if (!TextUtils.isEmpty(setField.control.value)) {
                                        eventFormula = eventFormula.replace(formulaControlKey, setField.control.value);
                                    } else {
                                        // Unlike the other formula paths, an empty key becomes "0"
                                        // so the numeric expression still parses: "A+B" with B
                                        // empty evaluates "A+0".
                                        eventFormula = eventFormula.replace(formulaControlKey, "0");
                                    }
                                }
                                ArrayList<Date> dates = new ArrayList<>();
                                final Matcher matcher = bracketPattern.matcher(eventFormula);
                                while (matcher.find()) {
                                    if (!TextUtils.isEmpty(matcher.group(1))) {
                                        Date setDate = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), matcher.group(1), Date.class);
                                        dates.add(setDate);
                                    }
                                }

                                if (dates.size() > 1 && eventFormula.contains("-")) {
                                    calcField.control.value = String.valueOf((dates.get(0).getTime() - dates.get(1).getTime()) / 60000);
                                }
                                if (dates.size() > 1 && eventFormula.contains("+")) {
                                    calcField.control.value = String.valueOf((dates.get(0).getTime() + dates.get(1).getTime()) / 60000);
                                }
                                try {
                                    final Expression myExpression = new Expression(eventFormula.replace(",", "."));
                                    myExpression.setPrecision(21);
                                    BigDecimal result = myExpression.eval();
                                    result = result.setScale(3, BigDecimal.ROUND_UP);
                                    calcField.control.value = result.toEngineeringString().replace(".", ",");
                                } catch (Exception e) {
                                    // formula is not numeric; keep the date result
                                }
                                prepareCallBack(calcField);
                                adapter.notifyItemChanged(calcFieldPosition, calcField);
                                runCalcEvents(calcField, null, false, RunCondition.UserRunEvent);
                            }catch (Exception e){
                            }
                            break;
                        case SetData:
                            final Field setTarget = Linq.stream(fields)
                                    .where(x -> x.control.id.equals(fieldEvent.controlId))
                                    .select(x -> x).firstOrNull();

                            final int targetPosition = adapter.indexOfField(setTarget);
                            // Copies from the selected row, where sourceTextControlId fills the
                            // target's text and sourceValueControlId fills its value, both read
                            // from the source field's text. With no selected row nothing is
                            // copied, but the target is still redrawn and its events run with
                            // checkBoxStatu true.
                            if (!TextUtils.isEmpty(fieldEvent.sourceTextControlId) && callBackFields !=null) {
                                applyFieldValue(setTarget, callBackFields, fieldEvent.sourceTextControlId, "text", "text", checkBoxStatu);
                            }
                            if (!TextUtils.isEmpty(fieldEvent.sourceValueControlId) && callBackFields != null) {
                                applyFieldValue(setTarget, callBackFields, fieldEvent.sourceValueControlId, "text", "value", checkBoxStatu);
                            }
                            prepareCallBack(setTarget);
                            adapter.notifyItemChanged(targetPosition, setTarget);
                            runCalcEvents(setTarget,null,true, RunCondition.UserRunEvent);
                            break;
                        // For each of the event's criteria, the target's criterion with the same
                        // propertyName is reused; if there is none, the event's own Criteria
                        // object is added to the target and is shared by both. The filter value is
                        // the selected row's ContentId text, or the changed field's value when
                        // there is no selected row.
                        case FilterData:
                            final Field filterTarget = Linq.stream(fields)
                                    .where(x -> x.control.id.equals(fieldEvent.controlId))
                                    .select(x -> x).firstOrNull();

                            if (filterTarget != null) {
                                final int filterPosition = adapter.indexOfField(filterTarget);
                                for (Criteria criteria : fieldEvent.criterias) {
                                    final Criteria currentCriteria = criteria;
                                    final Criteria findCriteria = Linq.stream(filterTarget.control.criterias).where(a -> a.propertyName.equals(currentCriteria.propertyName)).select(x->x ).firstOrNull();
                                    String filterTextValue = "";
                                    if(callBackFields != null){
                                        final Field  field = Linq.stream(callBackFields).where(a -> a.control.id.equals("ContentId")).select(x->x ).firstOrNull();
                                        filterTextValue=field.control.text;
                                    }
                                    else{
                                        filterTextValue=changedField.control.value;
                                    }
                                    if (findCriteria != null) {
                                        criteria = findCriteria;
                                    } else {
                                        filterTarget.control.criterias.add(criteria);
                                    }
                                    criteria.startValue = filterTextValue;
                                    adapter.notifyItemChanged(filterPosition, filterTarget);
                                }

                            }
                            break;
                        // Runs only when the event names a tab other than this one. The filter is
                        // posted at once and also recorded on the activity, unless List.contains
                        // already finds an equal event there.
                        case FilterDataFindOtherTab:
                            if (fieldEvent.whichTab != null && !tabPosition.equals(fieldEvent.whichTab)) {
                                String filterValue = null;
                                if(callBackFields != null){
                                    final Field  field = Linq.stream(callBackFields).where(a -> a.control.id.equals("ContentId")).select(x->x ).firstOrNull();
                                    filterValue=field.control.text;
                                }
                                else{
                                    filterValue=changedField.control.value;
                                }


                           EventBus.getDefault().post(new OtherTabFilterDataEvent(filterValue,fieldEvent));
                                if(!activity.otherTabFilterEvents.contains(new OtherTabFilterDataEvent(filterValue,fieldEvent))){
                                    activity.otherTabFilterEvents.add(new OtherTabFilterDataEvent(filterValue,fieldEvent));
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * ContentText goes into the target's text and ContentId into its value, both read from the
     * selected fields' text. The calculate, SetData and filter events run before the SetEmptyData
     * pass, so an empty-data event clears its target after any value copied into it.
     */
    private void applySelection(int position, List<Field> selectedFields, boolean isChecked, RunCondition runCondition)
    {
        final Field f = adapter.getFieldAt(position);
        applyFieldValue(f, selectedFields, "ContentText", "text", "text", isChecked);
        applyFieldValue(f, selectedFields, "ContentId", "text", "value", isChecked);
        runCalcEvents(f, selectedFields, isChecked, RunCondition.UserRunEvent);
        prepareCallBack(f);
        adapter.notifyItemChanged(position, f);


        final List<Event> currentListEvents = f.control.events;
        if (currentListEvents != null && currentListEvents.size() > 0) {

            for (Event fieldEvent : f.control.events) {
                if(checkConditions(fieldEvent, runCondition)) {
                    switch (QuestionActionType.parse(fieldEvent.processType)) {
                        case SetEmptyData:
                            clearEventField(fieldEvent);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears text and value first so the result holds only this selection. Each row is then added
     * through applyFieldValue. For a multi-selection target, rows with ContentId "5" and "7" give
     * value "5,7"; otherwise each row overwrites the previous one and the last one wins.
     */
    private void applyMultiSelection(int position, List<List<Field>> selectedFieldList, boolean isChecked, RunCondition runCondition)
    {
        final Field f = adapter.getFieldAt(position);
        f.control.text = "";
        f.control.value = "";
        for (List<Field> selectedFields : selectedFieldList)
        {
            applyFieldValue(f, selectedFields, "ContentText", "text", "text", isChecked);
            applyFieldValue(f, selectedFields, "ContentId", "text", "value", isChecked);
            runCalcEvents(f, selectedFields, isChecked, RunCondition.UserRunEvent);
        }
        prepareCallBack(f);
        adapter.notifyItemChanged(position, f);
    }

    /**
     * Reads the public Control field named by sourceValueProp from the source and writes the one
     * named by targetValueProp on the target, through reflection. The source is looked up first in
     * the selected row and then among this form's fields. A property name that Control does not
     * declare as public raises NoSuchFieldException, which ends the method.
     */
    private void applyFieldValue(Field targetField, final List<Field> selectedFields, String sourceControlId, String sourceValueProp, String targetValueProp, boolean isChecked)
    {
       final String separator = ",";
        // prop value is text or value
        Field sourceField = Linq.stream(selectedFields)
                .where(a -> a.control.id.equals(sourceControlId))
                .select(a -> a).firstOrNull();

            // In offline mode, ServerTime and ServerDate found in the selected row are filled from
            // the device clock.
            // ServerTime keeps the part of the formatted date-time after the first space, so the
            // dateTimeFormat resource must put the time after a space.
            if(sourceField != null && AppSessionManager.getInstance(getActivity()).isOfflineMode()) //use for offline service
            {
                // One timestamp feeds both ServerTime and ServerDate, so they agree when both are
                // filled.
                Date date = Calendar.getInstance().getTime();
                if(sourceControlId.equals("ServerTime"))
                {
                    final String dateTimeFormat = this.getString(R.string.dateTimeFormat);
                    final String dateTimeFormatFromDateToString = new SimpleDateFormat(dateTimeFormat).format(date).split(" ")[1];

                    sourceField.control.value =dateTimeFormatFromDateToString;
                    sourceField.control.text = dateTimeFormatFromDateToString;
                }
                if(sourceControlId.equals("ServerDate"))
                {
                    final String dateFormat = this.getString(R.string.dateFormat);
                    final String dateFormatFromDateToString = new SimpleDateFormat(dateFormat).format(date);
                    sourceField.control.value =dateFormatFromDateToString ;
                    sourceField.control.text =dateFormatFromDateToString;
                }
            }


        try
        {
            String sourceValue = "";
            // Falls back to a field of the form itself when the selected row has no such control.
            // For combobox, checkbox and date or time sources, it reads value instead of text,
            // because the text of those controls is display text.
            if(sourceField == null || sourceField.control == null)
            {
                sourceField = Linq.stream(adapter.fields)
                        .where(a -> a.control.id.equals(sourceControlId))
                        .select(a -> a).firstOrNull();

                if(sourceField == null || sourceField.control == null)
                {
                    return;
                } else {
                    if (sourceField.controlType == null) {
                        return;
                    }
                    switch (ControlType.parse(sourceField.controlType)) {
                        case Combobox:
                        case Checkbox:
                        case DatePicker:
                        case TimePicker:
                        case DateTimePicker:
                        case ComboboxWithBarcode:
                            sourceValueProp="value";
                            break;

                        default:
                            break;
                    }
                }
            }

            sourceValue = (String) ReflectionUtil.getFieldValue(Control.class.getField(sourceValueProp), sourceField.control);
            // Multi-selection targets keep a comma-separated list. With isChecked the source value
            // is appended, otherwise its first occurrence is removed: "5,7" with 7 unchecked
            // becomes "5".
            if ((targetField.control.attribute.isMultipleSelection != null && targetField.control.attribute.isMultipleSelection) || (targetField.control.attribute.IsMultipleSelectionForSpecialCode))
            {
                String targetValue = (String) ReflectionUtil.getFieldValue(Control.class.getField(targetValueProp), targetField.control);
                List<String> splittedValue = new ArrayList(Arrays.asList(targetValue.split(",")));
                if (isChecked)
                    splittedValue.add(sourceValue);
                else
                    splittedValue.remove(sourceValue);

                // "".split(",") yields one empty element, so joining with no separator while the
                // target is empty avoids a leading comma: ["", "5"] becomes "5", and the next add
                // then joins "5" and "7" as "5,7".
                sourceValue = TextUtils.join(TextUtils.isEmpty(targetValue) ? "" : separator, splittedValue);
            }

            // A non-empty result is written, and date or time targets then run their events with
            // question dialogs enabled. An empty result clears only TextBox targets; other types
            // keep their old value.
            if (!TextUtils.isEmpty(sourceValue)) {
                ReflectionUtil.setFieldValue(Control.class.getField(targetValueProp), targetField.control, sourceValue);
                switch (ControlType.parse(targetField.controlType)) {
                    case DatePicker:
                    case TimePicker:
                    case DateTimePicker:
                        runEventsWithRefresh(targetField, true, RunCondition.UserRunEvent);
                        break;
                }

            } else {
                switch (ControlType.parse(targetField.controlType)) {
                    case TextBox:
                        ReflectionUtil.setFieldValue(Control.class.getField("text"), targetField.control, "");
                        ReflectionUtil.setFieldValue(Control.class.getField("value"), targetField.control, "");
                        break;
                }
            }
        } catch (NoSuchFieldException e) {
            // NOTHING TO DO
        }
    }

    /**
     * Handles typed or scanned text. Only numeric formulas and empty-data events run here, with
     * empty keys counted as "0": values "2" and "1,25" for "Qty*Price" give "2,500". A formula
     * that does not parse throws, and the outer catch then skips the remaining events.
     */
    private void runTextEvents(Field anyField, RunCondition runCondition)
    {
        try
        {
            final List<Event> currentListEvents = anyField.control.events;
            if (currentListEvents != null && currentListEvents.size() > 0)
            {
                for (Event fieldEvent : anyField.control.events)
                {
                    if(checkConditions(fieldEvent, runCondition))
                    {
                        switch (QuestionActionType.parse(fieldEvent.processType))
                        {
                            case CalculateBeforeSetData:
                                String eventFormula = fieldEvent.formula;
                                Field calcField = Linq.stream(fields)
                                        .where(x -> x.control.id.equals(fieldEvent.controlId))
                                        .select(x -> x).firstOrNull();
                                final int calcFieldPosition = adapter.indexOfField(calcField);

                                for (String formulaControlKey : fieldEvent.formulaKeys)
                                {
                                    final Field setField = Linq.stream(fields).where(x -> x.control.id.equals(formulaControlKey)).select(x -> x).firstOrNull();
                                    if (!TextUtils.isEmpty(setField.control.value))
                                    {
                                        eventFormula = eventFormula.replace(formulaControlKey, setField.control.value);
                                    }
                                    else
                                    {
                                        eventFormula = eventFormula.replace(formulaControlKey, "0");
                                    }
                                }
                                final Expression myExpression = new Expression(eventFormula.replace(",", "."));
                                myExpression.setPrecision(21);
                                BigDecimal result = myExpression.eval();

                                result = result.setScale(3, BigDecimal.ROUND_UP);
                                calcField.control.value = result.toEngineeringString().replace(".", ",");
                                adapter.notifyItemChanged(calcFieldPosition, calcField);

                                break;
                            case SetEmptyData:
                                clearEventField(fieldEvent);
                                break;
                        }
                    }
                }
            }
        }catch (Exception e){
        }
        prepareCallBack(anyField);
    }

    private void clearEventField(Event fieldEvent)
    {
        // Empties both the value and the display text of the event's target, then redraws its row.
        final Field clearField = Linq.stream(fields)
                .where(a -> a.control.id.equals(fieldEvent.controlId))
                .select(a -> a).firstOrNull();

        final int clearFieldPosition = adapter.indexOfField(clearField);
        if(clearField != null && clearField.control != null)
        {
            clearField.control.value = "";
            clearField.control.text = "";
        }
        adapter.notifyItemChanged(clearFieldPosition, clearField);
    }

    private void searchBarcode(String barcode, RunCondition runCondition)
    {
        Field callBackFindField;
        Area callBackArea;
        Field field = adapter.getFieldAt(rowPosition);
        // Acts only on the row that a ComboBoxBarcodeEvent marked earlier. The search asks for
        // Code with the scanned value, and the request row also carries the combobox field itself
        // next to the search field. The URL comes from that field's serviceMethodUrlForBarcode.
        if(field != null && field.control != null && field.control.id.equals(barcodeControlId))
        {
            Criteria criteria = new Criteria();
            criteria.criteriaType = PageType.ComboboxPage.getValue();
            criteria.isExternalParam = false;
            criteria.isSelected = true;
            criteria.operator = 8;
            criteria.propertyName = "Code";
            callBackFindField = new Field();
            callBackFindField.control.criterias.add(criteria);
            callBackFindField.control.value = barcode;
            callBackFindField.controlType = ControlType.SearchBox.getValue();
            callBackArea = new Area();
            callBackArea.type = ViewAction.Search.getValue();
            List<Field> callBackFields = new ArrayList<Field>();
            callBackFields.add(callBackFindField);
            callBackFields.add(field);
            callBackArea.fields.add(callBackFields);

            AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
            BoysController comboBoxBarcode = new BoysController();
            comboBoxBarcode.id = null;
            comboBoxBarcode.page = 1;
            comboBoxBarcode.token = AppSessionManager.getInstance(activity).getToken();
            comboBoxBarcode.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
            List<Tab> tabs = new ArrayList<Tab>();
            Tab callBackTab = new Tab();
            callBackTab.areas.clear();
            callBackTab.areas.add(callBackArea);
            tabs.add(callBackTab);
            comboBoxBarcode.tabs = tabs;
            ZenratroService.getInstance(activity).getTabs(field.control.attribute.serviceMethodUrlForBarcode, comboBoxBarcode, new ApiCallback2<List<Tab>>(activity) {
                @Override
                public void onSuccess(final List<Tab> tabList) {
                    activity.runOnUiThread(() -> {
                        final List<Area> modifiedAreas = tabList.get(0).areas;

                        for (int j = 0; j < modifiedAreas.size(); j++) {
                            final Area area = modifiedAreas.get(j);

                            if (area.type.equals(ViewAction.Select.getValue())) {
                                if (area.fields.size() > 0) {
                                    // The first returned row is applied as a checked selection,
                                    // then the areas sync with the callback task enabled.
                                    applySelection(rowPosition, area.fields.get(0), true, RunCondition.UserRunEvent);
                                    refreshAreas(true);
                                } else {
                                    Toast.makeText(activity, getString(R.string.not_found), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        AppHelper.getInstance(activity).dismissProgressOnUi();
                    });
                }

                @Override
                public void onFinish() {

                }

                // On failure the progress is dismissed on the UI thread so the screen does not
                // stay blocked.
                @Override
                public void onFailure(Integer statusCode, String errorResponse, boolean isSuccess) {
                    super.onFailure(statusCode, errorResponse, isSuccess);
                    activity.runOnUiThread(() -> {
                        AppHelper.getInstance(activity).dismissProgressOnUi();
                    });
                }
            });
        }
    }

    /**
     * Keeps criteria that have a startValue or are of the FilterPage type and drops the others;
     * the field gets a new list object, so earlier references to the old list no longer reflect
     * it.
     */
    private void filterCriterias(Field anyField) {
        List<Criteria> filterCriterias = new ArrayList<>();
        if(anyField.control.criterias != null) {
            for (Criteria criteria : anyField.control.criterias) {
                if (criteria.startValue != null || Objects.equals(criteria.criteriaType, PageType.FilterPage.getValue())) {
                    filterCriterias.add(criteria);
                }
            }
        }
        anyField.control.criterias = filterCriterias;
    }

    /**
     * Runs at setup to apply the starting filters. SetData copies nothing here; it redraws the
     * target and follows its events with SystemRunEvent. FilterData sets startValue only when the
     * field's value is non-null, so a null value leaves an existing filter as it was.
     */
    private void runFilterEvents(Field anyField, RunCondition eventRunType)
    {
       filterCriterias(anyField);
        final List<Event> currentListEvents = anyField.control.events;
        if (currentListEvents != null && currentListEvents.size() > 0)
        {
            for (Event fieldEvent : anyField.control.events)
            {
                if(checkConditions(fieldEvent, eventRunType))
                {
                    switch (QuestionActionType.parse(fieldEvent.processType))
                    {
                        case SetData:
                            final Field setTarget = Linq.stream(fields)
                                    .where(x -> x.control.id.equals(fieldEvent.controlId))
                                    .select(x -> x).firstOrNull();

                            final int targetPosition = adapter.indexOfField(setTarget);
                            adapter.notifyItemChanged(targetPosition, setTarget);
                            if(setTarget != null) {
                                runFilterEvents(setTarget, RunCondition.SystemRunEvent);
                            }
                            break;
                        case FilterData:
                            final Field filterTarget = Linq.stream(fields)
                                    .where(x -> x.control.id.equals(fieldEvent.controlId))
                                    .select(x -> x).firstOrNull();

                            if (filterTarget != null) {
                                final int filterPosition = adapter.indexOfField(filterTarget);
                                for (Criteria criteria : fieldEvent.criterias) {
                                    final Criteria currentCriteria = criteria;
                                    final Criteria findCriteria = Linq.stream(filterTarget.control.criterias).where(a -> a.propertyName.equals(currentCriteria.propertyName)).select(x->x ).firstOrNull();

                                    final String filterTextValue = anyField.control.value;
                                    if (findCriteria == null) {
                                        filterTarget.control.criterias.add(criteria);
                                    } else {
                                        criteria = findCriteria;
                                    }
                                    if (filterTextValue != null) {
                                        criteria.startValue = filterTextValue;
                                    }
                                    adapter.notifyItemChanged(filterPosition, filterTarget);
                                }
                            }
                            break;

                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckBoxChanged(CheckBoxEvent checkBoxEvent)
    {
        final Field changedField = adapter.getFieldAt(checkBoxEvent.changedPosition);
        if(changedField != null && checkBoxEvent.changedControlId.equals(changedField.control.id))
        {
            changedField.control.value = String.valueOf(checkBoxEvent.checkBoxStatu);
            if(checkBoxEvent.checkBoxStatu)
                changedField.control.text = getString(R.string.evet);
            else
                changedField.control.text = getString(R.string.hayir);
             runEvents(changedField, checkBoxEvent.eventRunType);
            prepareCallBack(changedField);
            refreshAreas(!questionAsked && TemplateType.parse(activity.tabs.get(activity.selectedTabIndex).template) == TemplateType.FormTemplate1);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(BarcodeEvent barcodeEvent) {
         // Records the row before searching; searchBarcode then checks that row against
         // barcodeControlId.
         rowPosition=barcodeEvent.position;
        searchBarcode(barcodeEvent.barcode,barcodeEvent.eventRunType);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextBoxChanged(TextBoxEvent textBoxEvent)
    {
        final Field changedField = adapter.getFieldAt(textBoxEvent.changedTextPosition);
        if(changedField != null && textBoxEvent.changedTextControlId.equals(changedField.control.id))
        {
            changedField.control.value = textBoxEvent.changedText;

            runTextEvents(changedField, RunCondition.UserRunEvent);
            refreshAreas(!questionAsked && TemplateType.parse(activity.tabs.get(activity.selectedTabIndex).template) == TemplateType.FormTemplate1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadBarcode(ComboBoxBarcodeEvent fullTextChangeEvent) {
        final Field changedField = adapter.getFieldAt(fullTextChangeEvent.comeToRowPosition);
        if (changedField != null && fullTextChangeEvent.comeToControlId.equals(changedField.control.id)) {
            rowPosition=fullTextChangeEvent.comeToRowPosition;
            barcodeControlId= fullTextChangeEvent.comeToControlId;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextboxBarcodeEvent(TextboxBarcodeEvent textboxBarcodeEvent) {
        final Field changedField = adapter.getFieldAt(rowPosition);
        // An empty barcodeControlId means no row asked for a scan, so the event is ignored. The
        // areas sync without starting a callback.
        if(!TextUtils.isEmpty(barcodeControlId) && barcodeControlId.equals(changedField.control.id)) {
            changedField.control.value = textboxBarcodeEvent.barcode;
            adapter.notifyItemChanged(rowPosition,changedField);
            runTextEvents(changedField, textboxBarcodeEvent.eventRunType);
            refreshAreas(false);

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onButtonPressed(WorkOrderButtonsEvent event)
    {
        List<Field> fields = this.fields;
        if (event.type == false) {
            Field startDateField = AppHelper.getInstance(activity).findField(fields, "StartDate");
            startDateField.control.value = event.date;
            startDateField.control.text = event.date;
            RunCondition startDateFieldEvent=RunCondition.UserRunEvent;
            runEventsWithRefresh(startDateField, false,startDateFieldEvent);

            Field startTimeField = AppHelper.getInstance(activity).findField(fields, "StartTime");
            startTimeField.control.value = event.time;
            startTimeField.control.text = event.time;
            RunCondition startTimeFieldEvent=RunCondition.UserRunEvent;
            runEventsWithRefresh(startTimeField, false,startTimeFieldEvent);
        } else {
            Field endDateField = AppHelper.getInstance(activity).findField(fields, "EndDate");
            endDateField.control.value = event.date;
            endDateField.control.text = event.date;
            RunCondition endDateFieldEvent=RunCondition.UserRunEvent;
            runEventsWithRefresh(endDateField, false,endDateFieldEvent);

            Field endTimeField = AppHelper.getInstance(activity).findField(fields, "EndTime");
            endTimeField.control.value = event.time;
            endTimeField.control.text = event.time;
            RunCondition endTimeFieldEvent=RunCondition.UserRunEvent;
            runEventsWithRefresh(endTimeField, false,endTimeFieldEvent);

            // After the end is set, TakeoverTime takes the end time when the end date is on or
            // after TakeoverDate; equal dates compare as 0 and qualify. A parse failure or a
            // missing field skips this step.
            Field takeoverDateField = Linq.stream(fields).where(x -> x.control.id.equals("TakeoverDate")).select(x -> x).firstOrNull();
            Field takeoverTimeField = Linq.stream(fields).where(x -> x.control.id.equals("TakeoverTime")).select(x -> x).firstOrNull();

            final String dateFormat = this.getString(R.string.dateFormat);
            final DateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            try {
                final Date takeoverDate = dateFormatter.parse(takeoverDateField.control.value);
                final Date endDate = dateFormatter.parse(event.date);

                if (endDate.compareTo(takeoverDate) >= 0) {
                    takeoverTimeField.control.value = event.time;
                    takeoverTimeField.control.text = event.time;
                }
            } catch (Exception ignored) {
            }
        }
        // Syncs the areas without a callback, then redraws every row, since several fields
        // changed.
        refreshAreas(false);
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateTimePickerChanged(DateTimeChangedEvent event)
    {

        Field changedFields = event.changedData;
        RunCondition runCondition=event.eventRunType;
        runEventsWithRefresh(changedFields, true,runCondition);
        refreshAreas(!questionAsked && TemplateType.parse( activity.tabs.get( activity.selectedTabIndex).template) == TemplateType.FormTemplate1);
        final int targetPosition = adapter.indexOfField(event.changedData);
        adapter.notifyItemChanged(targetPosition, event.changedData);
    }

    @Override
    public void onStart()
    {
        // Registers again when the fragment comes back; the guard avoids a second registration
        // because onDestroy is where unregistering happens.
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * An inner class, so it holds a reference to the fragment. url is captured when the task is
     * created, so later changes to callBackUrl do not affect a task that is already queued.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadingTask extends AsyncTask<Boolean, Integer, Boolean>
    {
        private final String url = callBackUrl;

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            // short delay before the callback service is called
            try {
                // Waits briefly off the main thread; the result is not used.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Runs on the main thread. The URL is handed to the activity unless it is loading, and
            // the callback state is reset either way so the same callback does not start twice.
            if (!activity.isLoading) {
                activity.uploadAttachments(url);
            }
            callBackRowPosition = -1;
            callBackUrl = "";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shows progress before the delay starts.
            AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        }
    }
}
