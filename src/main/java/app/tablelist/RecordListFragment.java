/*
 * Shows one tab of the hosting DynamicActivity as a paged, pull-to-refresh list of records, each
 * record being a list of Field rows. onCreate reads the tab index and service path from the
 * arguments, onViewReady seeds the list from the activity's first area and builds the adapter, and
 * fetchPage requests the current page from the service and, on the UI thread, hands the first area
 * of the matching tab to appendRecords. The fragment and RecordAdapter share one records list: the
 * fragment fills and clears it through the adapter, and the adapter renders it. Tapping a card
 * opens the record in a new DynamicActivity, and a long press opens a LongPressPopupDialog.
 */
package app.tablelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Control;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import app.base.BaseFragment;
import app.zenratro.callback.ApiCallback2;
import app.enums.RecordType;
import app.longpress.LongPressPopupDialog;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.ui.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class RecordListFragment extends BaseFragment {
    protected RecordAdapter adapter;
    private DynamicActivity activity;
    private Button allReadButton;
    private UltimateRecyclerView recordList;
    private String servicePath;
    private SwipeRefreshLayout swipeRefresh;
    private String pageHeader;
    /**
     * Zero-based index into the activity's tabs and into the tab list returned by getTabs. The
     * default of 1 stays only when the fragment has no arguments.
     */
    private Integer tabPosition = 1;
    /**
     * Rows taken from the activity's first area when the view is ready, used to fill the list
     * before any request returns.
     */
    private List<List<Field>> fields = new ArrayList();
    /**
     * The single list the adapter renders. It is final because the adapter keeps this same
     * instance, so it must never be replaced, only filled or cleared.
     */
    private final List<List<Field>> records = new ArrayList();
    /**
     * One-based page number sent with each request. appendRecords raises it by one after every
     * batch, and refreshList and resetPaging put it back to 1.
     */
    private Integer page = 1;
    /**
     * Total record count reported by the server. Load-more stays on only while fewer rows than
     * this have been loaded.
     */
    private Integer count = 0;
    protected long loadedAt = 0;

    /**
     * Stores its parameters under the same keys that onCreate reads back, so the values survive
     * the fragment being recreated.
     */
    public static RecordListFragment newInstance(int tabPosition, String servicePath, String pageHeader) {
        RecordListFragment fragment = new RecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("TabPosition", tabPosition);
        bundle.putString("ServicePath", servicePath);
        bundle.putString("PageHeader", pageHeader);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With reset the list is emptied and paging restarts from page 1. Without it the next page is
     * requested. A request is sent in both cases.
     */
    private void refreshIfNeeded(boolean reset) {
        if (reset) {
            resetPaging();
        }
        fetchPage();
    }

    /**
     * Needs the adapter that setupViews creates, so it can only run after the view is ready.
     */
    private void resetPaging() {
        this.page = 1;
        this.adapter.clearInternal(this.records);
    }

    /**
     * Opens the tapped record in a new DynamicActivity. Nothing happens unless isClickAllowed
     * allows it.
     */
    private void openRecord(int position) {
        if (isClickAllowed()) {
            // Each lookup searches the record at this adapter position. getRecord shifts the
            // position by one when a custom header is present.
            Field idField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "Id");
            Field pageHeaderField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "PageHeader");
            // The PageHeader field takes priority, and Header2 is used only when the record has no
            // PageHeader.
            Field headerField = pageHeaderField == null ? AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "Header2") : pageHeaderField;
            Field servicePathField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "ServicePath");
            // Without a non-empty Id the record cannot be opened, so a toast is shown and nothing
            // starts.
            if (idField == null || idField.control == null || TextUtils.isEmpty(idField.control.text)) {
                Toast.makeText(getActivity(), getString(R.string.record_number), 1).show();
                return;
            }
            Intent intent = new Intent(getActivity(), DynamicActivity.class);
            // The Id text must be a plain integer. Integer.parseInt throws NumberFormatException
            // for text such as "12a".
            intent.putExtra("RecordId", Integer.parseInt(idField.control.text));
            // The read-only flag comes from the Id control's attribute. When that attribute is
            // missing the extra is not added.
            Attribute attribute = idField.control.attribute;
            if (attribute != null) {
                intent.putExtra("IsReadonly", attribute.isReadonly);
            }
            if (headerField != null) {
                Control headerControl = headerField.control;
                if (headerControl != null && !TextUtils.isEmpty(headerControl.text)) {
                    intent.putExtra("PageHeader", headerField.control.text);
                }
            }
            Control servicePathControl = servicePathField != null ? servicePathField.control : null;
            // An intent has already been built, but it is only started when the record carries a
            // non-empty ServicePath. Otherwise the user gets a toast instead.
            if (servicePathControl == null || TextUtils.isEmpty(servicePathControl.text)) {
                Toast.makeText(getActivity(), getString(R.string.service_path_not_found_try_again), 1).show();
            } else {
                intent.putExtra("ServicePath", servicePathField.control.text);
                startActivity(intent);
            }
        }
    }

    /**
     * Collects the values the popup needs. A missing or empty field becomes a default: FlowId -1,
     * Coordinates "", Barcode "". Returns true in every case, so the long press counts as handled
     * even when no dialog appears.
     */
    private boolean showRecordDialog(int position) {
        String moduleName;
        Field idField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "Id");
        Field headerField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "Header2");
        Field coordinatesField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "Coordinates");
        Field flowIdField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "FlowId");
        Field barcodeField = AppHelper.getInstance(this.activity).findField(this.adapter.getRecord(position), "Barcode");
        // When FlowId text is present it must parse as an integer, or Integer.valueOf throws.
        int flowId = (flowIdField == null || TextUtils.isEmpty(flowIdField.control.text)) ? -1 : Integer.valueOf(flowIdField.control.text).intValue();
        String coordinates = (coordinatesField == null || TextUtils.isEmpty(coordinatesField.control.text)) ? "" : coordinatesField.control.text;
        // The tab's longPressModuleName is used as an ordinal into RecordType.values(). For
        // example, 2 selects the third constant and its name becomes the module name.
        if (this.activity.getTabAt(this.tabPosition.intValue()).longPressModuleName != null) {
            DynamicActivity dynamicActivity = this.activity;
            RecordType recordType = RecordType.values()[dynamicActivity.getTabAt(this.tabPosition.intValue()).longPressModuleName.intValue()];
            moduleName = String.valueOf(recordType);
        } else {
            // Fall back to the first segment of the service path
            moduleName = this.servicePath.split("/")[0];
        }
        String barcode = (barcodeField == null || TextUtils.isEmpty(barcodeField.control.text)) ? "" : barcodeField.control.text;
        String validationMode = TextUtils.isEmpty(this.activity.getTabAt(this.tabPosition.intValue()).assetValidationMode) ? "" : this.activity.getTabAt(this.tabPosition.intValue()).assetValidationMode;
        // The dialog appears only when there is a module name that is not the literal "Null" and
        // the record has both an Id and a Header2 field. Otherwise the long press does nothing
        // visible.
        if (!TextUtils.isEmpty(moduleName) && !moduleName.equals("Null") && idField != null && headerField != null) {
            LongPressPopupDialog.newInstance(Integer.parseInt(idField.control.text), headerField.control.text, moduleName, coordinates, flowId, barcode, validationMode).show(getFragmentManager(), "Alert");
        }
        return true;
    }

    /**
     * Builds the adapter around this.records, then wires three actions: pull-to-refresh goes
     * through refreshLater, reaching the bottom goes through loadMore, and the state layout's
     * retry button calls fetchPage again with the unchanged page number.
     */
    private void setupViews() {
        UltimateRecyclerView ultimateRecyclerView = (UltimateRecyclerView) getView().findViewById(R.id.TableListTemplate4RV);
        this.recordList = ultimateRecyclerView;
        ultimateRecyclerView.setHasFixedSize(false);
        this.recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecordAdapter recordAdapter = new RecordAdapter(this.records);
        this.adapter = recordAdapter;
        this.recordList.setAdapter(recordAdapter);
        this.recordList.setDefaultOnRefreshListener(() -> refreshLater());
        this.swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
        this.swipeRefresh.setColorSchemeResources(R.color.swipeToRefreshColor);
        this.recordList.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        this.recordList.setOnLoadMoreListener((itemsCount, maxLastVisiblePosition) -> loadMore(itemsCount, maxLastVisiblePosition));
        attachStateLayout(this.recordList);
        this.stateLayout.setOnRetryClickListener(this::fetchPage);
    }

    /**
     * Shows a progress dialog and sends the session token and instance name to validateRecord. The
     * list is reloaded from page 1 only when the server answers true.
     */
    private void markAllRead(View view) {
        AppHelper.getInstance(this.activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(this.activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this.activity).getInstanceName();
        ZenratroService.getInstance(getActivity()).validateRecord(boysController, new ApiCallback2<Boolean>(this.activity) {
            private void reloadList() {
                RecordListFragment.this.refreshList();
            }

            @Override
            public void onFailure(Integer errorMessage, String errorMessageDetail, boolean tokenError) {
                // The base callback handles the failure first, and then the progress dialog is
                // closed so the screen is not left blocked.
                super.onFailure(errorMessage, errorMessageDetail, tokenError);
                AppHelper.getInstance(RecordListFragment.this.activity).dismissProgressOnUi();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(Boolean response) {
                AppHelper.getInstance(RecordListFragment.this.activity).dismissProgressOnUi();
                // A false answer still closes the progress dialog but keeps the current rows.
                // getActivity is checked because the fragment may have been detached before the
                // reply came back.
                if (response.booleanValue()) {
                    Activity activity = RecordListFragment.this.getActivity();
                    if (activity != null) activity.runOnUiThread(() -> reloadList());
                }
            }
        });
    }

    /**
     * Waits 100 ms before refreshing. The Handler uses the looper of the calling thread, which for
     * the refresh listener is the UI thread.
     */
    private void refreshLater() {
        new Handler().postDelayed(this::refreshList, 100L);
    }

    /**
     * Unlike refreshList, this keeps the current page number and rows, so the request fetches the
     * next page.
     */
    private void clearRefreshFlag() {
        this.activity.isPendingRefresh = Boolean.FALSE;
        fetchPage();
    }

    /**
     * Both arguments are ignored, and the next page is requested after a 100 ms delay.
     */
    private void loadMore(int itemsCount, int maxLastVisiblePosition) {
        new Handler().postDelayed(() -> clearRefreshFlag(), 100L);
    }

    /**
     * Adds one batch to the shared list and decides whether more can be loaded. For example, with
     * count 45 and 20 rows per page, the list reaches 20 and then 40 rows and load-more stays on,
     * but at 45 it is switched off. An empty result shows the empty state. The page number always
     * advances.
     */
    private void appendRecords(List<List<Field>> records) {
        if (this.page.intValue() == 1) {
            // On the first page load-more is switched off before inserting, and the check below
            // then switches it back on only if rows are still missing.
            this.recordList.disableLoadmore();
        }
        this.adapter.insertInternal(records, this.records);
        if (this.records.size() >= this.count.intValue()) {
            this.recordList.disableLoadmore();
        } else {
            this.recordList.reenableLoadmore();
        }
        if (this.adapter.getItemCount() == 0) {
            // Clearing an already empty list makes the adapter refresh before the empty state is
            // shown.
            this.adapter.clearInternal(this.records);
            this.stateLayout.showEmpty();
        } else {
            this.stateLayout.showContent();
        }
        // Flag kept by the base fragment to record that data has been shown.
        this.dataLoaded = true;
        this.page = Integer.valueOf(this.page.intValue() + 1);
    }

    /**
     * Full reload: page 1, no rows, the activity's pending-refresh flag cleared, and the
     * pull-to-refresh spinner stopped before the request is sent.
     */
    public void refreshList() {
        this.page = 1;
        this.adapter.clearInternal(this.records);
        this.activity.isPendingRefresh = Boolean.FALSE;
        this.recordList.setRefreshing(false);
        fetchPage();
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The host is cast to DynamicActivity, so this fragment can only live inside that
        // activity.
        DynamicActivity dynamicActivity = (DynamicActivity) getActivity();
        this.activity = dynamicActivity;
        if (dynamicActivity != null) {
            List<Area> areasAt = dynamicActivity.getAreasAt(this.tabPosition);
            // Only the first area is used. With no area fields becomes empty, with no activity null.
            if (areasAt.size() > 0) {
                this.fields = areasAt.get(0).fields;
                this.count = areasAt.get(0).count;
            } else {
                this.fields = new ArrayList<>();
            }
        } else {
            this.fields = null;
        }
        setupViews();
        // Page is still 1 only if nothing has been appended yet. In that case the activity's own
        // rows are shown at once, and appendRecords then moves page to 2.
        if (this.page.intValue() == 1) {
            this.activity.isPendingRefresh = Boolean.FALSE;
            appendRecords(this.fields);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.servicePath = arguments.getString("ServicePath");
            // Bundle.getInt returns 0 when the key is absent, so arguments without TabPosition
            // select the first tab.
            this.tabPosition = Integer.valueOf(arguments.getInt("TabPosition"));
            this.pageHeader = arguments.getString("PageHeader");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.table_list_template_4_fragment, container, false);
        // The button is looked up here because onViewCreated uses it right after inflation.
        this.allReadButton = (Button) view.findViewById(R.id.AllReadBtn);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfNeeded(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String path = this.servicePath;
        // A visibility of 0 is View.VISIBLE. The mark-all button is shown only for the
        // notifications service path, but its click listener is set for every path.
        if (path != null && path.equals("System/GetNotifications")) {
            this.allReadButton.setVisibility(0);
        }
        this.allReadButton.setOnClickListener(clickedView -> markAllRead(clickedView));
    }

    /**
     * Shows the loading state and requests the page held in this.page, sending the activity's
     * current tabs along. The reply is processed only if the fragment still has an activity.
     */
    public void fetchPage() {
        this.stateLayout.showLoading();
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(this.activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this.activity).getInstanceName();
        boysController.tabs = this.activity.tabs;
        boysController.id = null;
        boysController.page = this.page;
        ZenratroService.getInstance(getActivity()).getTabs(this.servicePath, boysController, new ApiCallback2<List<Tab>>(getActivity()) {
            private void showRetry() {
                // The error state offers the retry button wired in setupViews.
                RecordListFragment.this.stateLayout.showError();
            }

            private void loadTabRecords(List tabs) {
                // count is set before appending, so the load-more check in appendRecords compares
                // against the fresh total. A tab with no areas gives count 0 and no rows.
                List<Area> areas = ((Tab) tabs.get(RecordListFragment.this.tabPosition)).areas;
                // For example, if the tab's first area reports count 45, appendRecords compares
                // the loaded row total with 45.
                RecordListFragment.this.count = areas.isEmpty() ? 0 : areas.get(0).count;
                RecordListFragment.this.appendRecords(areas.isEmpty() ? new ArrayList<>() : areas.get(0).fields);
            }

            @Override
            public void onFailure(Integer errorMessage, String errorMessageDetail, boolean tokenError) {
                super.onFailure(errorMessage, errorMessageDetail, tokenError);
                Activity activity = RecordListFragment.this.getActivity();
                if (activity != null) {
                    // Both success and failure are moved onto the UI thread because they change
                    // views.
                    activity.runOnUiThread(() -> showRetry());
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<Tab> response) {
                Activity activity = RecordListFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> loadTabRecords(response));
                }
            }
        });
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
    }

    /**
     * Adapter for the shared records list, built on UltimateViewAdapter. As an inner class it
     * reaches the fragment's activity for field lookups and the fragment's click handlers.
     */
    class RecordAdapter extends UltimateViewAdapter<RecordAdapter.RecordViewHolder> {
        /**
         * The same list instance as the fragment's records. The fragment changes it only through
         * insertInternal and clearInternal.
         */
        private final List<List<Field>> records;

        /**
         * Holds the views of one table_list_template_4_item card. They are looked up once and
         * reused each time the card is bound to a new record.
         */
        public class RecordViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            final CardView cardView;
            final TextView header1Text;
            final TextView header2Text;
            final TextView header3Text;
            final TextView header4Text;
            final TextView content1Text;
            final TextView content2Text;
            final TextView content3Text;
            final TextView content4Text;
            final TextView contentLabel1Text;
            final TextView contentLabel2Text;
            final TextView contentLabel3Text;
            final TextView contentLabel4Text;
            final RelativeLayout header1Panel;
            final RelativeLayout header2Panel;
            final RelativeLayout header3Panel;
            final RelativeLayout header4Panel;
            final RelativeLayout notificationPanel;
            final CheckBox notificationCheckBox;

            public RecordViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                this.cardView = (CardView) rootView.findViewById(R.id.card_view_outer);
                this.header1Text = (TextView) rootView.findViewById(R.id.txtHeader1);
                this.header2Text = (TextView) rootView.findViewById(R.id.txtHeader2);
                this.header3Text = (TextView) rootView.findViewById(R.id.txtHeader3);
                this.header4Text = (TextView) rootView.findViewById(R.id.txtHeader4);
                this.content1Text = (TextView) rootView.findViewById(R.id.txtContent1);
                this.content2Text = (TextView) rootView.findViewById(R.id.txtContent2);
                this.content3Text = (TextView) rootView.findViewById(R.id.txtContent3);
                this.content4Text = (TextView) rootView.findViewById(R.id.txtContent4);
                this.contentLabel1Text = (TextView) rootView.findViewById(R.id.txtContentLabel1);
                this.contentLabel2Text = (TextView) rootView.findViewById(R.id.txtContentLabel2);
                this.contentLabel3Text = (TextView) rootView.findViewById(R.id.txtContentLabel3);
                this.contentLabel4Text = (TextView) rootView.findViewById(R.id.txtContentLabel4);
                this.header1Panel = (RelativeLayout) rootView.findViewById(R.id.PnlHeader1);
                this.header2Panel = (RelativeLayout) rootView.findViewById(R.id.PnlHeader2);
                this.header3Panel = (RelativeLayout) rootView.findViewById(R.id.PnlHeader3);
                this.header4Panel = (RelativeLayout) rootView.findViewById(R.id.PnlHeader4);
                this.notificationPanel = (RelativeLayout) rootView.findViewById(R.id.PnlNotificationCheck);
                this.notificationCheckBox = (CheckBox) rootView.findViewById(R.id.cbNotification);
            }
        }

        RecordAdapter(List<List<Field>> records) {
            this.records = records;
        }

        /**
         * Looks up the field by key and shows its control text. A field whose attribute hides it
         * is set to GONE (8). If the record has no field with that key, the view is left
         * untouched.
         */
        private void bindText(List<Field> fields, TextView target, String key) {
            Field field = AppHelper.getInstance(RecordListFragment.this.activity).findField(fields, key);
            if (field != null) {
                target.setText(field.control.text);
                target.setVisibility(View.VISIBLE);
                Attribute attribute = field.attribute;
                if (attribute != null) {
                    if (!attribute.visibility) {
                        target.setVisibility(8);
                    }
                    if (!TextUtils.isEmpty(field.attribute.textColor)) {
                        // Color.parseColor accepts forms such as "#FF0000" and throws
                        // IllegalArgumentException for text it cannot read.
                        target.setTextColor(Color.parseColor(field.attribute.textColor));
                    }
                }
            }
        }

        private void onItemClick(int position, View view) {
            RecordListFragment.this.openRecord(position);
        }

        private boolean onItemLongClick(int position, View view) {
            return RecordListFragment.this.showRecordDialog(position);
        }

        /**
         * Takes colours from the control attribute of the given field, unlike bindText, which
         * reads the field's own attribute. A background colour is applied to all four header
         * panels, and a text colour to all four header texts. Each colour is applied only when it
         * is present.
         */
        private void applyColors(List<Field> fields, String key, RecordViewHolder holder) {
            Field field = AppHelper.getInstance(RecordListFragment.this.activity).findField(fields, key);
            if (field == null) {
                return;
            }
            Control control = field.control;
            if (control == null || control.attribute == null) {
                return;
            }
            if (!TextUtils.isEmpty(field.control.attribute.backgroundColor)) {
                int backgroundColor = Color.parseColor(field.control.attribute.backgroundColor);
                holder.header1Panel.setBackgroundColor(backgroundColor);
                holder.header2Panel.setBackgroundColor(backgroundColor);
                holder.header3Panel.setBackgroundColor(backgroundColor);
                holder.header4Panel.setBackgroundColor(backgroundColor);
            }
            if (TextUtils.isEmpty(field.control.attribute.textColor)) {
                // With no text colour the method returns here, and any background colour set above
                // stays in place.
                return;
            }
            int textColor = Color.parseColor(field.control.attribute.textColor);
            holder.header1Text.setTextColor(textColor);
            holder.header2Text.setTextColor(textColor);
            holder.header3Text.setTextColor(textColor);
            holder.header4Text.setTextColor(textColor);
        }

        /**
         * Turns an adapter position into a record index. With a custom header, position 3 maps to
         * index 2. An index past the end returns null.
         */
        public List<Field> getRecord(int position) {
            int index = position;
            // The custom header occupies the first adapter position
            if (this.customHeaderView != null) {
                index = position - 1;
            }
            if (index < this.records.size()) {
                return this.records.get(index);
            }
            return null;
        }

        @Override
        public int getAdapterItemCount() {
            // Counts data rows only. The base adapter adds header and footer positions on top of
            // this.
            return this.records.size();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        }

        @Override
        public void onBindViewHolder(final RecordViewHolder holder, final int position) {
            // Binds only positions that map to a record. With a header the valid positions are 1
            // to size, and position 0 is the header and is skipped.
            if (position < getItemCount() && (this.customHeaderView != null ? position <= this.records.size() : position < this.records.size())) {
                if (this.customHeaderView == null || position > 0) {
                    List<Field> list = getRecord(position);
                    applyColors(list, "Header1", holder);
                    bindText(list, holder.header1Text, "Header1");
                    bindText(list, holder.header2Text, "Header2");
                    bindText(list, holder.header3Text, "Header3");
                    bindText(list, holder.header4Text, "Header4");
                    bindText(list, holder.content1Text, "Content1");
                    bindText(list, holder.content2Text, "Content2");
                    bindText(list, holder.content3Text, "Content3");
                    bindText(list, holder.content4Text, "Content4");
                    bindText(list, holder.contentLabel1Text, "ContentLabel1");
                    bindText(list, holder.contentLabel2Text, "ContentLabel2");
                    bindText(list, holder.contentLabel3Text, "ContentLabel3");
                    bindText(list, holder.contentLabel4Text, "ContentLabel4");
                    // The listeners capture the position at bind time, and the click handlers turn
                    // it back into a record through getRecord.
                    holder.cardView.setOnClickListener(view -> onItemClick(position, view));
                    holder.cardView.setOnLongClickListener(view -> onItemLongClick(position, view));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
            // Header holders are not created here. This and the two factory methods below return
            // null.
            return null;
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_list_template_4_item, parent, false));
        }

        @Override
        public RecordViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public RecordViewHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public long generateHeaderId(int position) {
            // Returns -1 for every position.
            return -1L;
        }
    }
}
