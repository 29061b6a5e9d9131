/*
 * Shows one tab of a dynamic form as a RecyclerView of fields and runs the events attached to
 * those fields when their values change. The fields are flattened from the host DynamicActivity's
 * areas into one shared list, which FormAdapter and every binder hold. Changes are written into
 * those Field objects and then copied back into the activity by reloadFields. EventBus handlers,
 * registered in onStart and unregistered in onStop, deliver text, date-time and barcode changes.
 * Each path checks shouldRunEvent and then dispatches on processType to calculate, set, filter,
 * clear or ask a question. A barcode lookup sends a Search request to the server and applies the
 * returned Select row like a user selection, and a remembered callback URL triggers an attachment
 * upload after a short delay.
 */
package app.tablelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.BarcodeEvent;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.events.DateTimeChangedEvent;
import com.solrabex.zenratro.events.OtherTabChangeDataEvent;
import com.solrabex.zenratro.events.OtherTabFilterDataEvent;
import com.solrabex.zenratro.events.TextBoxEvent;
import com.solrabex.zenratro.events.TextboxBarcodeEvent;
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

import app.form.AttachmentBinder;
import app.form.CheckboxBinder;
import app.form.ComboBoxBinder;
import app.form.ComboBoxBinder2;
import app.form.DateTimeBinder;
import app.form.DatePickerBinder;
import app.form.LabelBinder;
import app.form.TextBoxBinder;
import app.form.TimePickerBinder;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.ConditionEvaluator;
import app.zenratro.service.StyleManager;

import app.enums.ControlType;
import app.enums.DataType;
import app.enums.PageType;
import app.enums.QuestionActionType;
import app.enums.RequestCode;
import app.enums.RunCondition;
import app.enums.ViewAction;

import app.ui.AppHelper;
import app.ui.ReflectionUtil;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.base.BaseFragment2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.zenratro.callback.ApiCallback2;

public class FormTemplateFragment extends BaseFragment2{

    /**
     * Host activity, set in onViewReady. It owns the tab and area model that fields are read from
     * and written back to, so most methods need it set first.
     */
    private DynamicActivity activity;
    /**
     * Each newInstance call replaces this, so it holds the most recently created fragment.
     */
    private static FormTemplateFragment instance;
    private String servicePath;
    /**
     * Index of this fragment's tab in the activity, and -1 until onCreate reads "TabPosition". It
     * is boxed, so tabPosition.equals(event.whichTab) compares values rather than references.
     */
    private Integer tabPosition= -1;
    /**
     * Decides whether the approve menu is inflated, and is handed to most binders when they are
     * created.
     */
    private boolean isReadonly;
    /**
     * Built from a random UUID in onActivityCreated, so each fragment instance listens on its own
     * action. It is passed to the text box and combo box binders.
     */
    private String broadcastAction;
    /**
     * Adapter position of the field that started a barcode scan or combo selection. Scan results
     * and server lookups are applied to this row.
     */
    private int comeToRowPosition;
    private int comeToTabPosition;
    /**
     * comeToControlId is the control id of that field, checked before a textbox scan is written,
     * so a position that now holds another control is left alone. callBackUrl is set by
     * rememberCallbackIfNeeded and cleared by LoadDelayTask after the upload call.
     */
    private String comeToControlId, callBackUrl;
    /**
     * Flat list of every field in this tab, in area and row order. The same instance is shared by
     * the adapter and all binders, so it must be refilled in place and never reassigned.
     */
    private final List<Field> fields = new ArrayList<>();
    public FormAdapter adapter;
    /**
     * Keeps the sticky header decoration from being added a second time if setupRecyclerView runs
     * again on this instance.
     */
    private boolean firstLayout = true;
    private UltimateRecyclerView recyclerView;
    /**
     * The lazy group stops at the first closing bracket, so "[a]-[b]" gives two matches, "a" and
     * "b", instead of one match spanning both.
     */
    private final Pattern dateTimePattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * Adapter index of the field whose callback is waiting to run. Any value of -1 or below means
     * nothing is pending.
     */
    private int pendingRowPosition = -1;
    private final Gson gson = new Gson();



    /**
     * Android recreates fragments through a public no-argument constructor, so all input must
     * travel through the arguments Bundle.
     */
    public FormTemplateFragment(){}
    /**
     * Arguments are stored in a Bundle so they survive recreation. position becomes "TabPosition",
     * which onCreate reads into tabPosition, while tabPosition here is stored as
     * "ComeToTabPosition".
     */
    public static FormTemplateFragment newInstance(int position, String servicePath, int tabPosition, int rowPosition, boolean isReadonly) {
        instance=new FormTemplateFragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", position);
        args.putString("ServicePath", servicePath);
        args.putInt("ComeToTabPosition", tabPosition);
        args.putInt("ComeToRowPosition", rowPosition);
        args.putBoolean("IsReadonly",isReadonly);
        instance.setArguments(args);
        return instance;
    }
    @Override
    public void onViewReady(Bundle savedInstanceState) {
        activity = (DynamicActivity)getActivity();
        activity.closeOptionsMenu();
        linkFieldCriteria();
        setupRecyclerView();
    }
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    public void restoreState(Bundle savedInstanceState) {
    }
    @Override
    public void refreshData() {
        adapter.resetBinders();
    }

    @Override
    protected void onReceiveIntent(Intent data) {
        super.onReceiveIntent(data);
        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds an ArrayList
        // of Field rather than a list of maps.
        Type listType = new TypeToken<ArrayList<Field>>(){}.getType();
        List<Field> selectedField = gson.fromJson(data.getStringExtra("SelectedField"), listType);
        // This local shadows the field, so the target row comes from the intent and not from the
        // last scan.
        int comeToRowPosition = data.getIntExtra("ComeToRowPosition", -1);
        boolean isSelected = data.getBooleanExtra("isSelected",true);
        updateFieldFromSelection(comeToRowPosition, selectedField, isSelected,  RunCondition.UserRunEvent);
        reloadFields(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver listens only on an action unique to this instance, so broadcasts meant for
        // another form fragment are not picked up here.
        broadcastAction = "LOCAL_BROADCAST_ZENRATRO_" + UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(broadcastAction));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes scanner and asset-picker results. Scanner text containing "|" keeps only the part
        // before the first pipe, so "ABC|123" is handled as "ABC".
        switch (RequestCode.parse(requestCode)) {
            case BARCODE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    if(contents.contains("|")){
                        String[]splitContents = contents.split("\\|");
                        // The result goes to the row stored in comeToRowPosition when the scan
                        // began, because the activity result carries no row.
                        onBarcodeEvent(new BarcodeEvent(splitContents[0], comeToRowPosition, RunCondition.UserRunEvent));
                    }else
                        onBarcodeEvent(new BarcodeEvent(contents, comeToRowPosition, RunCondition.UserRunEvent));
                }
                break;
            case BARCODE_REQUEST_CODE_FOR_TEXT_BINDER:
                if (resultCode == Activity.RESULT_OK)
                {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    if(contents.contains("|")){

                        String[]splitContents = contents.split("\\|");
                        // Applied to the row and control recorded earlier by onReadBarcode.
                        onTextboxBarcodeEvent(new TextboxBarcodeEvent(splitContents[0], RunCondition.UserRunEvent));

                    }else
                        onTextboxBarcodeEvent(new TextboxBarcodeEvent(contents, RunCondition.UserRunEvent));

                }
                break;
            case WEB_VIEW_FOR_ASSET_SELECTED:
                if (resultCode == Activity.RESULT_OK)
                {
                    // An asset code picked in the web view is looked up on the server exactly like
                    // a scanned barcode.
                    String contents = data.getStringExtra("ASSET_CODE");
                    onBarcodeEvent(new BarcodeEvent(contents, comeToRowPosition, RunCondition.UserRunEvent));
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(BarcodeEvent event) {

        // The row is stored before the lookup starts because the asynchronous server callback
        // reads comeToRowPosition later.
        comeToRowPosition = event.position;
        searchBarcodeOnServer(event.barcode, event.eventRunType);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bd = getArguments();
        // Without arguments, tabPosition stays -1 and isReadonly stays false.
        if (bd != null) {
            servicePath = bd.getString("ServicePath");
            tabPosition = bd.getInt("TabPosition");
            isReadonly = bd.getBoolean("IsReadonly",false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_template_1_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items left by another fragment are not shown twice. An
        // editable form shows the approve menu and marks the activity as having unsaved changes as
        // soon as the menu is built.
        menu.clear();
        if(!isReadonly){
            getActivity().getMenuInflater().inflate(R.menu.dynamic_activity_approve, menu);
            activity.hasUnsavedChanges= true;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when it is not already done.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateTimePickerChanged(DateTimeChangedEvent event) {
        // Runs the changed field's events as a user event, then syncs all fields to the activity
        // and lets a pending callback fire.
        handleFieldEvents(event.changedData, RunCondition.UserRunEvent);
        reloadFields(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadBarcode(ComboBoxBarcodeEvent event) {

        // Records which combo box started a scan. The event is accepted only when the field at
        // that row still has the given control id, so a position that no longer matches is
        // ignored.
        Field field = adapter.getField(event.comeToRowPosition);
        if(field != null && event.comeToControlId.equals(field.control.id)) {
            this.comeToRowPosition = event.comeToRowPosition;
            this.comeToTabPosition = event.comeToTabPosition;
            this.comeToControlId = event.comeToControlId;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextboxBarcodeEvent(TextboxBarcodeEvent event) {

        // Writes the scanned text into the field recorded by onReadBarcode. No events run for this
        // change, and reloadFields(false) syncs without firing the pending callback.
        Field field = adapter.getField(this.comeToRowPosition);
        if(field != null && field.control.id.equals(comeToControlId)) {
            field.control.value = event.barcode;
            adapter.notifyItemChanged(this.comeToRowPosition, field);
            reloadFields(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextBoxChanged(TextBoxEvent event) {

        Field field = adapter.getField(event.changedTextPosition);
        if (field != null && event.changedTextControlId.equals(field.control.id)) {

            // The value is stored before the calculations run, so a formula that uses this field
            // reads the new text.
            String value = event.changedText;
            field.control.value = value;
            runCalculateEvents(event.changedTextPosition, value, field, event.eventRunType);
            rememberCallbackIfNeeded(field);
            reloadFields(true);
        }
    }

    /**
     * Each formula key is a control id. It is replaced by that field's value, or by "0" when
     * empty: "A*B" with A="2" and B empty evaluates "2*0". Commas are turned into dots before
     * evaluation so comma-decimal values parse.
     */
    private void runCalculateEvents(int position, String value, Field field, RunCondition eventRunType) {
        // A field with no events, null or empty, does nothing here.
        if (field.control.events != null && field.control.events.size() > 0) {
            for (Event event : field.control.events) {
                if (shouldRunEvent(event,eventRunType)) {

                    switch (QuestionActionType.parse(event.processType)) {
                        case CalculateBeforeSetData:
                            String calculatedFormula = event.formula;
                            // The target is the first field in this tab whose control id equals
                            // event.controlId.
                            Field fieldCalculated = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                            int itemPosition = adapter.indexOfField(fieldCalculated);
                            // Keys are replaced as plain substrings in list order. A key that is a
                            // prefix of another key, such as "A" before "AB", would also rewrite
                            // part of the longer key.
                            for(String label: event.formulaKeys){
                                Field f = Linq.stream(fields).where(field1 -> field1.control.id.equals(label)).select(field1 -> {return field1;}).firstOrNull();
                                if(!TextUtils.isEmpty(f.control.value))
                                    calculatedFormula=calculatedFormula.replace(label, f.control.value);
                                else
                                    calculatedFormula=calculatedFormula.replace(label,"0");
                            }
                            // Example: the formula "A*B" with A="1,5" and B="2" becomes "1,5*2",
                            // then "1.5*2", which evaluates to 3.
                            BigDecimal result = new Expression(calculatedFormula.replace(",","."))
                                    .setPrecision(21)
                                    .eval();
                            // The result is rounded away from zero at three decimals, so 1.0001
                            // becomes 1.001. With a scale of 3 no exponent is printed, and the dot
                            // is turned back into a comma: 3 becomes "3,000".
                            fieldCalculated.control.value = result.setScale(3, BigDecimal.ROUND_UP).toEngineeringString().replace(".",",");
                            adapter.notifyItemChanged(itemPosition, fieldCalculated);
                            break;
                        // On this path FilterData only looks up the target and its index. No
                        // criteria are changed.
                        case FilterData:
                            Field filterField = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                            adapter.indexOfField(filterField);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Steps run in order. Targets of SetEmptyData events are cleared first, then the selected
     * item's text is copied into the field, then the remaining events run with the selection.
     * eventRunType is used only for the SetEmptyData check, while runEventsForField always gets
     * UserRunEvent.
     */
    private void updateFieldFromSelection(int position, List<Field> selectedFields, boolean isSelected, RunCondition eventRunType) {
        Field field = adapter.getField(position);
        if (field.control.events != null && field.control.events.size() > 0) {
            for (Event event : field.control.events) {
                if (shouldRunEvent(event, eventRunType) && QuestionActionType.parse(event.processType) == QuestionActionType.SetEmptyData) {
                    clearValueFromEvent(event);
                }
            }
        }
        // Example: if the selection holds ContentText with text "Blue" and ContentId with text
        // "12", the field ends with text "Blue" and value "12".
        updateLinkedFieldValue(field, selectedFields, "ContentText", "text", "text", isSelected);
        updateLinkedFieldValue(field, selectedFields, "ContentId", "text", "value", isSelected);
        runEventsForField(field, selectedFields, isSelected, RunCondition.UserRunEvent);
        rememberCallbackIfNeeded(field);
        adapter.notifyItemChanged(position, field);
    }

    private void runPendingCallback() {
        // Runs only when a callback URL and a valid row are remembered and the session is online.
        // Otherwise both stay stored, so a later reload while online can still fire the callback.
        if (TextUtils.isEmpty(callBackUrl) || pendingRowPosition <= -1 || AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            return;
        }
        // A new task is created on each call because an AsyncTask instance can execute only once.
        new LoadDelayTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDelayTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... voids) {
            // An interruption just ends the wait early. The result is null because onPostExecute
            // ignores it.
            try { Thread.sleep(200); } catch (InterruptedException ignored) { }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            activity.uploadAttachments(callBackUrl);
            // Cleared after the upload call, so the callback runs once and a later change can
            // remember a new one.
            pendingRowPosition = -1;
            callBackUrl = "";
        }

    }

    private void rememberCallbackIfNeeded(Field field) {
        // A field qualifies only when it has a non-empty callBackServiceMethodUrl and
        // isServiceUsed is set. Each match overwrites the previous one, so only the most recent
        // field's callback is kept.
        if (field != null
                && field.control != null
                && field.control.attribute != null
                && !TextUtils.isEmpty(field.control.attribute.callBackServiceMethodUrl)
                && field.control.attribute.isServiceUsed) {

            // indexOf returns -1 when the field is not in the adapter list, and runPendingCallback
            // then does nothing.
            pendingRowPosition = adapter.indexOfField(field);
            callBackUrl = field.control.attribute.callBackServiceMethodUrl;
        }
    }

    private void searchBarcodeOnServer(String barcode, RunCondition eventRunType) {

        // The target row is read before the request is sent, because its attribute supplies the
        // barcode service URL.
        Field field = adapter.getField(this.comeToRowPosition);

        // The request is one tab with one Search area holding a single SearchBox field. Its only
        // criterion matches the "Code" property against the barcode, and the operator value is
        // sent as given.
        Criteria cr = new Criteria();
        cr.criteriaType = PageType.ComboboxPage.getValue();
        cr.isExternalParam =false;
        cr.isSelected=true;
        cr.operator = 8;
        cr.propertyName = "Code";
        Field searchField = new Field();
        searchField.control.criterias.add(cr);
        searchField.control.value = barcode;
        searchField.controlType= ControlType.SearchBox.getValue();
        Area area = new Area();
        area.type = ViewAction.Search.getValue();
        List<Field> fieldList = new ArrayList<>();
        fieldList.add(searchField);
        area.fields.add(fieldList);

        // Progress is shown before the request and dismissed either in handleTabs or in onError.
        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        BoysController boysController = new BoysController();
        boysController.id = null;
        // Page number, token and instance name tie the request to the current activity page and
        // session.
        boysController.page = activity.pageNumber;
        boysController.token = AppSessionManager.getInstance(activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        List<Tab> tabsList = new ArrayList<>();
        Tab tab = new Tab();
        tab.areas.clear();
        tab.areas.add(area);
        tabsList.add(tab);
        boysController.tabs = tabsList;

        // Results are moved onto the main thread with runOnUiThread before they touch dialogs or
        // the adapter.
        ZenratroService.getInstance(activity).getTabs(field.control.attribute.serviceMethodUrlForBarcode, boysController, new ApiCallback2<List<Tab>>(activity) {
            @Override
            public void onComplete() {
            }
            @Override
            public void onSuccess(List<Tab> result) {
                activity.runOnUiThread(()-> handleTabs(result));
            }
            @Override
            public void onError(Integer statusCode, String message, boolean isAuthProblem) {
                // The base callback handles the error first, then the progress dialog is closed.
                super.onError(statusCode,message,isAuthProblem);
                activity.runOnUiThread(()-> hideProgress());
            }
            private void hideProgress() {
                AppHelper.getInstance(activity).dismissProgressOnUi();
            }

            private void handleTabs(List<Tab> result) {
                // Only the first returned tab is read. Each Select area applies its first row of
                // fields as a user selection, and a Select area with no rows shows a not-found
                // toast.
                Tab tmpTab = result.get(0);
                List<Area> areaList = tmpTab.areas; 
                for(int st = 0; st< areaList.size() ; st++){
                    Area tmpArea = areaList.get(st);
                    if(tmpArea.type.equals(ViewAction.Select.getValue())){
                        if(tmpArea.fields.size()>0) {
                            List<Field> fList = tmpArea.fields.get(0);
                            updateFieldFromSelection(comeToRowPosition, fList, true, RunCondition.UserRunEvent);
                            reloadFields(true);
                        } else {
                            Toast.makeText(activity,getString(R.string.not_found) ,Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Progress is dismissed even when no Select area was returned.
                AppHelper.getInstance(activity).dismissProgressOnUi();
            }
        });
    }

    private void runFilterEvents(Field field, RunCondition eventRunType) {

        // Criteria are pruned first. Only those with a start value or of the FilterPage type
        // survive, so an empty ComboboxPage criterion is dropped.
        List<Criteria> criteriaList = new ArrayList<>();

        if(field.control.criterias!=null){
            for(Criteria cr: field.control.criterias){
                if(cr.startValue!=null || Objects.equals(cr.criteriaType, PageType.FilterPage.getValue()))
                    criteriaList.add(cr);
            }
        }
        // A new list replaces the old one, so criteria added later go into the pruned list.
        field.control.criterias = criteriaList;
        if (field.control.events != null && field.control.events.size() > 0) {
            for (Event event : field.control.events) {

                if (shouldRunEvent(event,eventRunType)) {

                    switch (QuestionActionType.parse(event.processType)) {
                        case SetData:

                            // SetData copies no value on this path. It refreshes the target row
                            // and then runs the target's own filter events as a system run, so
                            // filters chain from field to field.
                            Field fieldSet = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                            int rowSet= adapter.indexOfField(fieldSet);

                            adapter.notifyItemChanged(rowSet, fieldSet);
                            runFilterEvents(fieldSet, RunCondition.SystemRunEvent);

                            break;
                        case FilterData:
                            Field fieldFilter = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                            if(fieldFilter!=null){
                                int rowFilter = adapter.indexOfField(fieldFilter);
                                for (Criteria cr: event.criterias) {
                                    Criteria eventCriteria = cr;
                                    // Each event criterion is matched by propertyName against the
                                    // target's criteria. A match is reused through cr, and
                                    // otherwise the event's Criteria object itself is appended.
                                    Criteria criteria =  Linq.stream(fieldFilter.control.criterias).where(criteria1 -> criteria1.propertyName.equals(eventCriteria.propertyName)).select(cr1 -> cr1).firstOrNull();
                                    if(criteria == null)
                                        fieldFilter.control.criterias.add(cr);
                                    else
                                        cr = criteria;
                                    // The start value is overwritten only when this field has a
                                    // value. With a null value an existing criterion keeps its
                                    // previous start value.
                                    if(field.control.value!=null)
                                        cr.startValue = field.control.value;
                                    adapter.notifyItemChanged(rowFilter, fieldFilter);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateLinkedFieldValue(Field sourceField, List<Field> eventFields, String id,
                                        String sourceFieldName, String targetFieldName, boolean isSelected) {
        // Picks the first item in eventFields whose control id equals id. It returns with nothing
        // changed when no such item exists.
        Field linkedEventField = (Field) Linq.stream(eventFields)
                .where(field -> field.control.id.equals(id))
                .select(field -> field)
                .firstOrNull();
        if (linkedEventField == null || linkedEventField.control == null) {
            return;
        }
        try {
            // Class.getField finds only public fields, so a missing name throws
            // NoSuchFieldException, which is caught below and leaves the target unchanged.
            java.lang.reflect.Field sourceReflection = Control.class.getField(sourceFieldName);
            String sourceValue = (String) ReflectionUtil.getFieldValue(sourceReflection, linkedEventField.control);
            Boolean multipleSelection = sourceField.control.attribute.isMultipleSelection;
            // In multiple-selection mode the target is kept as a comma list. Selecting "c" on
            // "a,b" gives "a,b,c", and deselecting "b" gives "a,c" because remove takes only the
            // first match.
            if (multipleSelection != null && multipleSelection) {
                java.lang.reflect.Field targetReflection = Control.class.getField(targetFieldName);
                String targetValue = (String) ReflectionUtil.getFieldValue(targetReflection, sourceField.control);
                // An empty target starts a new list, because splitting "" would give one empty
                // item and produce ",c" instead of "c".
                List<String> itemList = TextUtils.isEmpty(targetValue) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(targetValue.split(",")));
                if (isSelected) {
                    itemList.add(sourceValue);
                } else {
                    itemList.remove(sourceValue);
                }
                sourceValue = TextUtils.join(",", itemList);
            }
            // In single-selection mode a null source value leaves the target as it was.
            if (sourceValue != null) {
                java.lang.reflect.Field targetReflection = Control.class.getField(targetFieldName);
                ReflectionUtil.setFieldValue(targetReflection, sourceField.control, sourceValue);
            }
        } catch (NoSuchFieldException ignored) {
        }
    }
    private void reloadFields(boolean callCallback){

        if(activity!=null){
            // The flat adapter list is regrouped into the activity's area layout for this tab, and
            // each row is written back by tab, area and row index.
            List<Area> areas = AppHelper.getInstance(activity).groupFieldsByArea(activity.getAreasAt(tabPosition), adapter.getFields());
            for (int i = 0; i < areas.size(); i++) {
                Area area = areas.get(i);
                for (int j = 0; j < area.fields.size(); j++) {
                    activity.replaceFields(tabPosition, i, j, area.fields.get(j));
                }
            }
        }
        // The callback check runs even when activity is null, but runPendingCallback still needs
        // every one of its own conditions to hold.
        if(callCallback)
            runPendingCallback();
    }
    private  void runEventsForField(Field field, List<Field> selectedFields, boolean isSelected, RunCondition eventRunType) {
        // Criteria are pruned in the same way as in runFilterEvents before any event runs.
        List<Criteria> criteriaList = new ArrayList<>();

        if(field.control.criterias!=null){
            for(Criteria cr: field.control.criterias){
                if(cr.startValue!=null || Objects.equals(cr.criteriaType, PageType.FilterPage.getValue()))
                    criteriaList.add(cr);
            }
        }
        field.control.criterias = criteriaList;
        if (field.control.events != null && field.control.events.size() > 0) {
            for (Event event : field.control.events) {

                if (shouldRunEvent(event,eventRunType)) {

                    switch (QuestionActionType.parse(event.processType)) {
                        case CalculateBeforeSetData:
                            // This is the numeric calculation from runCalculateEvents, but every
                            // exception is swallowed. A missing key field or a bad expression
                            // leaves the target unchanged, and the remaining events still run.
                            try {
                                String calculatedFormula = event.formula;
                                Field fieldCalculated = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                                List<String> labels = event.formulaKeys;

                                int itemPosition = adapter.indexOfField(fieldCalculated);
                                for(String label: labels){
                                    Field f = Linq.stream(fields).where(field1 -> field1.control.id.equals(label)).select(field1 -> {return field1;}).firstOrNull();
                                    if(!TextUtils.isEmpty(f.control.value))
                                        calculatedFormula=calculatedFormula.replace(label, f.control.value);
                                    else
                                        calculatedFormula=calculatedFormula.replace(label,"0");
                                }
                                BigDecimal result = new Expression(calculatedFormula.replace(",","."))
                                        .setPrecision(21)
                                        .eval();
                                fieldCalculated.control.value = result.setScale(3, BigDecimal.ROUND_UP).toEngineeringString().replace(".",",");
                                adapter.notifyItemChanged(itemPosition, fieldCalculated);


                            }catch (Exception ignored){}
                            break;
                        case SetData:

                            // SetData copies text and value from the selected items named by
                            // sourceTextControlId and sourceValueControlId into the target. It
                            // then remembers the target's callback and refreshes the row.
                            Field sourceField = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                            int setPosition = adapter.indexOfField(sourceField);
                            if(!TextUtils.isEmpty(event.sourceTextControlId) && selectedFields != null){
                                updateLinkedFieldValue(sourceField, selectedFields, event.sourceTextControlId, "text", "text", isSelected);
                            }
                            if(!TextUtils.isEmpty(event.sourceValueControlId) && selectedFields != null){
                                updateLinkedFieldValue(sourceField, selectedFields, event.sourceValueControlId, "text", "value", isSelected);
                            }
                            rememberCallbackIfNeeded(sourceField);
                            adapter.notifyItemChanged(setPosition, sourceField);
                            if (sourceField != null && sourceField.control.events != null && sourceField.control.events.size() > 0) {
                                // The recursive call passes no selection, so nested SetData events
                                // copy nothing and nested FilterData events use the target's own
                                // value.
                                runEventsForField(sourceField, null, true, RunCondition.UserRunEvent);
                            }
                            break;
                        case FilterData:
                            Field filterField = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                            if(filterField!=null){
                                int rowFilter = adapter.indexOfField(filterField);
                                for (Criteria cr: event.criterias) {
                                    // A matching criterion, found by propertyName, gets the value.
                                    // Otherwise the event's Criteria object is given the value and
                                    // appended. Unlike runFilterEvents, a null value is also
                                    // written.
                                    Criteria criteria =  Linq.stream(filterField.control.criterias).where(criteria1 -> criteria1.propertyName.equals(cr.propertyName)).select(cr1 -> cr1).firstOrNull();
                                    String value;
                                    if(selectedFields!=null){
                                        // With a selection, the filter value is the text of the
                                        // selected item whose control id is "ContentId". Without
                                        // one, it is this field's own value.
                                        Field contentField =  Linq.stream(selectedFields).where(f -> isContentField(f)).select(f1 -> f1).firstOrNull();
                                        value = contentField.control.text;
                                    }
                                    else{
                                        value =  field.control.value;
                                    }
                                    if(criteria == null) {
                                        cr.startValue = value;
                                        filterField.control.criterias.add(cr);
                                    }
                                    else {
                                        criteria.startValue = value;
                                    }
                                    adapter.notifyItemChanged(rowFilter, filterField);
                                }
                            }
                            break;
                        case FilterDataFindOtherTab:
                            // Runs only when the event names a tab other than this one. The event
                            // is posted for live listeners and also stored on the activity, so a
                            // tab built later can still apply it.
                            if(event.whichTab!=null && !tabPosition.equals(event.whichTab)){
                                String value="";

                                if(selectedFields!=null){
                                    Field contentField =  Linq.stream(selectedFields).where(f -> isContentIdField(f)).select(f1 -> f1).firstOrNull();
                                    value = contentField.control.text;
                                }
                                else{
                                    value =  field.control.value;
                                }

                                EventBus.getDefault().post(new OtherTabFilterDataEvent(value,event));
                                // The duplicate check depends on how OtherTabFilterDataEvent
                                // defines equals, so an equal event already stored is not added
                                // again.
                                if(!activity.otherTabFilterEvents.contains(new OtherTabFilterDataEvent(value,event)))
                                    activity.otherTabFilterEvents.add(new OtherTabFilterDataEvent(value,event));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Flattens every area row of this tab into fields. For every field pair, the first FilterData
     * event of f2 that targets f seeds a criterion with f2's current value and appends it to f
     * unless f already has one.
     * This costs n² passes over the fields.
     */
    private void linkFieldCriteria() {

        if(activity!=null){
            // The list is cleared first so that a repeated call does not duplicate fields.
            fields.clear();
            List<Area> areas = activity.getAreasAt(tabPosition);
            for (int i = 0; i < areas.size(); i++) {
                Area area = areas.get(i);
                for (int j = 0; j < area.fields.size(); j++) {
                    // area.fields is a list of rows, and each row is itself a list of fields.
                    fields.addAll(area.fields.get(j));
                }
            }
        }

        if(fields.size()>0){
            for (Field f:fields) {
                for(Field f2: fields){
                    if(f2!=null && f2.control!=null && f2.control.events!=null && f2.control.events.size()>0){
                        // Only the first FilterData event of f2 that targets f is used. A field is
                        // also paired with itself.
                        Event event = Linq.stream(f2.control.events).where(collapsingItem -> (collapsingItem.processType.equals(QuestionActionType.FilterData.getValue()) && collapsingItem.controlId.equals(f.control.id))).select(scl -> scl).firstOrNull();
                        if(event!=null){
                            for(Criteria cr: event.criterias){
                                Criteria eventCriteria = cr;
                                Criteria fCr =  Linq.stream(f.control.criterias).where(criteria -> criteria.propertyName.equals(eventCriteria.propertyName)).select(scl -> scl).firstOrNull();
                                // Reusing f's own criterion makes the start value land on the
                                // object that f already holds.
                                if(fCr!=null)
                                    cr = fCr;

                                // The start value is overwritten even when f2 has no value.
                                cr.startValue = f2.control.value;
                                // When f had no criterion for this property, the event's Criteria
                                // object is added without copying, so f and the event share it.
                                if(fCr==null)
                                    f.control.criterias.add(cr);

                            }
                        }
                    }
                }
            }
        }

    }
    private void clearValueFromEvent(Event event) {
        // The target is found by control id. Its index is -1 when it is missing.
        Field field = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
        int itemPosition = adapter.indexOfField(field);
        if (field != null && field.control != null)
            field.control.value = field.control.text= "";
        adapter.notifyItemChanged(itemPosition, field);
    }

    private boolean shouldRunEvent(Event event, RunCondition eventRunType) {

        ConditionEvaluator evaluator = ConditionEvaluator.getInstance(getActivity());
        boolean conditionResult = true;
        if (event.conditions.size() > 0) {
            conditionResult = false;
            for (Condition ce : event.conditions) {
                String result = evaluator.evaluate(adapter.getFields(), ce);
                if (!TextUtils.isEmpty(result)) {
                    conditionResult = true;
                }
            }
        }
        if (conditionResult) {
            return evaluator.shouldRunEvent(event, eventRunType);
        }
        return false;
    }

    private void handleFieldEvents(Field field, RunCondition eventRunType) {
        // The whole body is wrapped in a try, so the first failure silently stops processing the
        // rest of this field's events.
        try {

            if (field.control.events != null && field.control.events.size() > 0) {
                for (Event event : field.control.events) {
                    if (shouldRunEvent(event,eventRunType)) {

                        switch (QuestionActionType.parse(event.processType)) {
                            case CalculateBeforeSetData:

                                String calculatedFormula = event.formula;
                                Field fieldCalculated = Linq.stream(fields).where(field1 -> field1.control.id.equals(event.controlId)).select(field1 -> {return field1;}).firstOrNull();
                                List<String> labels = event.formulaKeys;

                                int itemPosition = adapter.indexOfField(fieldCalculated);

                                for(String label: labels){
                                    Field f = Linq.stream(fields).where(field1 -> field1.control.id.equals(label)).select(field1 -> {return field1;}).firstOrNull();
                                    // Unlike the numeric calculation, an empty key becomes ""
                                    // here, so its brackets stay empty and are skipped by the date
                                    // parser below.
                                    if(!TextUtils.isEmpty(f.control.value))
                                        calculatedFormula=calculatedFormula.replace(label, f.control.value);
                                    else
                                        calculatedFormula=calculatedFormula.replace(label,"");
                                }

                                ArrayList<Date> valueList  =  new ArrayList<>();
                                Matcher matcher = dateTimePattern.matcher(calculatedFormula);

                                // Each non-empty bracketed text is parsed as a DateTime value, in
                                // the order it appears.
                                while (matcher.find()) {
                                    if (!TextUtils.isEmpty(matcher.group(1))) {
                                        Date date = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), matcher.group(1), Date.class);
                                        valueList.add(date);
                                    }
                                }
                                // The result is in whole minutes, truncated: dates 90.5 minutes
                                // apart give "90". With fewer than two parsed dates the get call
                                // throws, and the outer catch ends processing.
                                if (calculatedFormula.contains("-")) {
                                    fieldCalculated.control.value = String.valueOf((valueList.get(0).getTime() - valueList.get(1).getTime()) / (60*1000));
                                }
                                // If the formula contains both "-" and "+", this later assignment
                                // wins.
                                if (calculatedFormula.contains("+")) {
                                    fieldCalculated.control.value = String.valueOf((valueList.get(0).getTime() + valueList.get(1).getTime()) / (60*1000));
                                }
                                rememberCallbackIfNeeded(fieldCalculated);
                                adapter.notifyItemChanged(itemPosition, fieldCalculated);

                                break;
                            // A yes/no dialog appears only for a non-empty message. The answer is
                            // handled later by runYesActions or runNoActions, after this method
                            // has returned.
                            case QuestionAction:

                                if(!TextUtils.isEmpty(event.questionMessage)){

                                    new MaterialDialog.Builder(Objects.requireNonNull(getActivity()))
                                            .title(StyleManager.getInstance(getActivity()).getApplicationName())
                                            .content(event.questionMessage)
                                            .positiveText(R.string.evet)
                                            .negativeText(R.string.hayir)
                                            .positiveColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                                            .negativeColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                                            .onPositive((dialog, which) -> runYesActions(  event, field, dialog, which))
                                            .onNegative((dialog, which) -> runNoActions(event, field, dialog, which))
                                            .show();
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }


            }
        } catch (Exception ignored) {
        }
    }
    private void runNoActions(Event event, Field field, MaterialDialog dialog, DialogAction which) {

        //For the no action, try to set field data
        if(event.noActionEvent!=null && event.noActionEvent.size()>0){

            for (Event e : event.noActionEvent) {

                //Run the event only if target tab does not be same as the current tab position
                if(e.whichTab!=null && !tabPosition.equals(e.whichTab)){

                    // processType is not checked here. Every no-action aimed at another tab
                    // receives the current value of the field that asked the question.
                    EventBus.getDefault().post(new OtherTabChangeDataEvent(e.controlId, field.control.value));
                }

            }

        }
    }

    private void runYesActions(Event event, Field field, MaterialDialog dialog, DialogAction which) {

        if(event.yesActionEvent!=null && event.yesActionEvent.size()>0){
            for (Event e : event.yesActionEvent) {

                //Run the event only if target tab does not be same as the current tab position
                if(e.whichTab!=null && !tabPosition.equals(e.whichTab)){

                    switch (QuestionActionType.parse(e.processType)) {
                        // Sends this field's current value to the control on the other tab.
                        case SetDataFindOtherTab:
                            EventBus.getDefault().post(new OtherTabChangeDataEvent(e.controlId, field.control.value));
                            break;
                        case CalculateBeforeSetData:
                                String calculatedFormula = e.formula;
                                List<String> labels = e.formulaKeys;

                                // Empty keys become "" here too, as in handleFieldEvents, so
                                // missing dates are skipped.
                                for(String label: labels){
                                    Field f = Linq.stream(fields).where(field1 -> field1.control.id.equals(label)).select(field1 -> {return field1;}).firstOrNull();
                                    if(!TextUtils.isEmpty(f.control.value))
                                        calculatedFormula=calculatedFormula.replace(label, f.control.value);
                                    else
                                        calculatedFormula=calculatedFormula.replace(label,"");
                                }

                                //Loop through the string values and convert it to Date-Time values and add it to the list
                                ArrayList<Date> valueList  =  new ArrayList<>();
                                Matcher matcher = dateTimePattern.matcher(calculatedFormula);

                                while (matcher.find()) {
                                    if (!TextUtils.isEmpty(matcher.group(1))) {
                                        Date date = (Date) AppHelper.getInstance(activity).parseValue(DataType.DateTime.getValue(), matcher.group(1), Date.class);
                                        valueList.add(date);
                                    }
                                }
                                // Stays empty if the formula has no "-" or "+", or fewer than two dates.
                                String resultString= "";

                                // Both checks need at least two dates. If the formula has both
                                // signs, the "+" result overwrites the "-" result.
                                if (valueList.size() > 1 && calculatedFormula.contains("-")) {
                                    resultString = String.valueOf((valueList.get(0).getTime() - valueList.get(1).getTime()) / (60*1000));
                                }
                                if (valueList.size() > 1 && calculatedFormula.contains("+")) {
                                    resultString = String.valueOf((valueList.get(0).getTime() + valueList.get(1).getTime()) / (60*1000));
                                }
                                EventBus.getDefault().post(new OtherTabChangeDataEvent(e.controlId, resultString));

                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    private void setupRecyclerView() {
        // getView must already exist, so this method is called from onViewReady and not earlier.
        recyclerView = getView().findViewById(R.id.FormTemplate1RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.enableDefaultSwipeRefresh(false);
        // The adapter wraps the shared fields list itself and not a copy.
        adapter = new FormAdapter(fields);
        recyclerView.setAdapter(adapter);

        //Add sticky headers
        if (firstLayout) {
            StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
            recyclerView.addItemDecoration(headersDecor);
            firstLayout = false;
        }

        attachStateLayout(recyclerView);
        // When the activity is not loading, every event is switched to AlwaysRunEvent and filter
        // events run once, so the initial criteria reflect the current values. The switch stays on
        // the Event objects after this method.
        if(!activity.isLoading) {
            for (Field field : adapter.getFields()) {
                //Make all events always run
                if (field.control != null && field.control.events != null) {
                    for (Event event : field.control.events) {
                        event.eventRunType = RunCondition.AlwaysRunEvent.getValue();
                    }
                }
                runFilterEvents(field, RunCondition.AlwaysRunEvent);
            }
        }
    }

    /**
     * Maps each field's controlType to a view binder and shows sticky section headers. Its list is
     * the fragment's shared fields list.
     */
    class FormAdapter extends UltimateDifferentViewTypeAdapter {

        private final List<Field> fields;

        FormAdapter(List<Field> fields) {
            this.fields = fields;
            registerBinders();
        }

        /**
         * One binder per ControlType. Each binder captures the fragment's state when it is
         * created, so later state changes need resetBinders.
         */
        void registerBinders() {
            putBinder(ControlType.Label, new LabelBinder(this, fields));
            putBinder(ControlType.TextBox, new TextBoxBinder<>(FormTemplateFragment.this, this, fields, tabPosition, isReadonly, broadcastAction , activity));
            putBinder(ControlType.Checkbox, new CheckboxBinder(this, fields, isReadonly));
            putBinder(ControlType.DatePicker, new DatePickerBinder(this, fields,activity, isReadonly));
            putBinder(ControlType.TimePicker, new TimePickerBinder(this, fields,activity, isReadonly));
            putBinder(ControlType.DateTimePicker, new DateTimeBinder(this, fields,activity, isReadonly));
            putBinder(ControlType.Combobox, new ComboBoxBinder(this, fields, tabPosition, broadcastAction, isReadonly));
            putBinder(ControlType.ComboboxWithBarcode, new ComboBoxBinder2<>(activity,FormTemplateFragment.this,this, fields, tabPosition, broadcastAction, isReadonly));
            putBinder(ControlType.Attachment, new AttachmentBinder(this, fields));
        }

        public List<Field> getFields() {
            return fields;
        }

        public Field getField(int position) {
            // With a custom header view, adapter position 0 is the header, so position 3 maps to
            // list index 2. A position past the end returns null.
            if (customHeaderView != null) {
                position--;
            }
            if (position < fields.size()) {
                return fields.get(position);
            }
            return null;
        }

        public int indexOfField(Field field) {
            // Uses Field.equals and gives a raw list index without the header offset used by
            // getField. It returns -1 when the field is absent.
            return fields.indexOf(field);
        }

        void resetBinders() {
            clearBinderMap();
            registerBinders();
        }

        @Override
        public long generateHeaderId(int pos) {
            // Fields without section text get -1, which the sticky header decoration treats as no
            // header. Other fields are grouped under their sectionIndex.
            if(TextUtils.isEmpty(getField(pos).sectionText) || getField(pos).sectionText.toLowerCase().length()<=0)
                return -1;
            else
                return getField(pos).sectionIndex;
        }

        @Override
        public int getAdapterItemCount() {
            return fields.size();
        }

        @Override
        public Enum getEnumFromOrdinal(int ordinal) {
            // View types are ControlType ordinals, so reordering the enum changes which binder
            // handles which stored view type.
            return ControlType.values()[ordinal];
        }

        @Override
        public Enum getEnumFromPosition(int position) {
            // Converts the field's stored controlType into the ControlType enum that selects its
            // binder.
            Field field = fields.get(position);
            return AppHelper.getInstance(activity).toControlType(field.controlType);
        }

        @Override
        public int getItemCount() {
            return fields.size();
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
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView header = holder.itemView.findViewById(R.id.TxtHeader);
            // Header text is the sectionText of the field at this position.
            header.setText(String.valueOf(getField(position).sectionText));
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_header_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public UltimateRecyclerviewViewHolder onCreateViewHolder(ViewGroup viewGroup) {
            View view;
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.form_template_1_text_box, viewGroup, false);
            return new ItemViewHolder(view);
        }

        public class ItemViewHolder extends UltimateRecyclerviewViewHolder {
            public View view;

            public ItemViewHolder(View v) {
                super(v);
                this.view = v;
            }
        }
    }

    /**
     * Matches the selected item whose control id is "ContentId". FilterData uses it to find the
     * filter value in a selection.
     */
    private static boolean isContentField(Field sField) {
        return sField.control.id.equals("ContentId");
    }
    /**
     * Makes the same "ContentId" test as isContentField, and FilterDataFindOtherTab uses it to
     * pick the value sent to another tab.
     */
    private static boolean isContentIdField(Field sField) {
        return sField.control.id.equals("ContentId");
    }
}
