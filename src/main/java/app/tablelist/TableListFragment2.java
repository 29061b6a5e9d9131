/*
 * Shows one tab of a dynamic activity as a paged, pull-to-refresh list of server rows, where each
 * row is a list of named fields bound into a fixed card layout. Rows are first seeded from the
 * activity's cached tab areas in onViewReady. loadPage then asks the service for the current page,
 * stores the returned tab back into the activity and appends its first area's rows through
 * appendRows, which advances page and turns load-more on or off against totalCount. The rows list
 * is shared with RowAdapter; page, totalCount and the activity's tab at tabPosition are the state
 * the loading methods pass between them. Taps open the record's detail screen, long presses open a
 * popup, and two buttons open an add form and a filter dialog.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import app.longpress.DetailFormPopupFragment;
import app.longpress.FilterPopupFragment;
import app.longpress.LongPressPopupDialog;

import app.enums.RecordType;
import app.enums.RequestCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;

import app.zenratro.callback.ApiCallback2;

import app.base.BaseFragment;

public class TableListFragment2 extends BaseFragment {
    /**
     * Built in setupRecyclerView; refreshList, clearRows and appendRows all call it, so they need
     * that setup to have run first.
     */
    protected RowAdapter adapter;
    /**
     * Host activity, cast in onViewReady; it holds the tabs, their areas and the isPendingRefresh
     * flag that this fragment reads and writes.
     */
    private DynamicActivity dynamicActivity;
    private UltimateRecyclerView recyclerView;
    private String pageHeader;
    private String servicePath;
    /**
     * Index of this fragment's tab in the activity; the default of 1 is replaced by the
     * TabPosition argument whenever arguments are present.
     */
    private Integer tabPosition = 1;
    private String whichModule;
    /**
     * The one list shared with RowAdapter; it is changed only through the adapter's insertInternal
     * and clearInternal calls, so the adapter and the fragment work on the same rows.
     */
    private final List<List<Field>> rows = new ArrayList<>();

    /**
     * totalCount is the server's row count for the tab's first area and bounds load-more; page is
     * the next page number to request, starting at 1 and advanced by appendRows.
     */
    private Integer totalCount = 0, page = 1;

    protected long lastRequestStamp = 0;

    /**
     * Opens the form for adding a record of whichModule, and does nothing unless isClickAllowed()
     * permits it. Four module names get a DetailFormPopupFragment with their own title. Any other
     * name starts DynamicActivity for a result, with the service path built as the module name
     * plus /GetDetailForm, so a module of Asset asks for Asset/GetDetailForm. An empty module name
     * only shows a snackbar.
     */
    private void openAddForm() {
        if (isClickAllowed()) {
            if (!TextUtils.isEmpty(whichModule)) {
                switch (whichModule) {
                    case "WorkOrder":
                        DetailFormPopupFragment.newInstance(getString(R.string.add_work_order), whichModule).show(getFragmentManager(), "Alert");
                        break;
                    case "WorkRequest":
                        DetailFormPopupFragment.newInstance(getString(R.string.add_work_request), whichModule).show(getFragmentManager(), "Alert");
                        break;
                    case "MaterialTransaction":
                        DetailFormPopupFragment.newInstance(getString(R.string.add_material_transaction), whichModule).show(getFragmentManager(), "Alert");
                        break;
                    case "DebitTransfer":
                        DetailFormPopupFragment.newInstance(getString(R.string.add_debit_transfer), whichModule).show(getFragmentManager(), "Alert");
                        break;
                    default:
                        Intent intent = new Intent(getActivity(), DynamicActivity.class);
                        intent.putExtra("PageHeader", pageHeader);
                        intent.putExtra("ServicePath", whichModule + "/GetDetailForm");
                        startActivityForResult(intent, RequestCode.LIST_DATA_RELOAD.getValue());
                        break;
                }
            } else
                Snackbar.make(recyclerView, getString(R.string.service_path_not_found_try_again), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs openAddForm on the UI thread; requireNonNull makes a click on a detached fragment throw
     * instead of carrying on with a null activity.
     */
    private void onAddClick(View caller) {
        Objects.requireNonNull(getActivity()).runOnUiThread(this::openAddForm);
    }

    /**
     * Makes the given fragment the filter dialog's target fragment, under a fixed request code, so
     * the dialog can send its result back to this list. As with the add form, an empty module name
     * only shows a snackbar.
     */
    private void showFilterDialog(TableListFragment2 fragment) {
        if (isClickAllowed()) {
            if (!TextUtils.isEmpty(whichModule)) {
                FilterPopupFragment dialog = FilterPopupFragment.newInstance(getString(R.string.filter), whichModule);
                dialog.setTargetFragment(fragment, 1337);
                dialog.show(getFragmentManager(), "Alert");
            } else
                Snackbar.make(recyclerView, getString(R.string.service_path_not_found_try_again), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void onFilterClick(TableListFragment2 fragment, View caller) {
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> showFilterDialog(fragment));
    }

    /**
     * Starts the list over: page goes back to 1 and the rows are cleared, so the following
     * loadPage asks for the first page. The swipe spinner is stopped while loadPage switches the
     * state layout to its loading view.
     */
    private void refreshList() {
        page = 1;
        adapter.clearInternal(rows);
        dynamicActivity.isPendingRefresh = false;
        recyclerView.setRefreshing(false);
        loadPage();
    }

    /**
     * Pull-to-refresh handler; the no-argument Handler posts to the looper of the calling thread,
     * so refreshList runs on that same thread 100 ms later.
     */
    private void scheduleRefresh() {
        // Restart from the first page after a short delay.
        new Handler().postDelayed(this::refreshList, 100);
    }

    /**
     * Fetches the page number already stored in page without clearing rows, so the result is
     * appended after the existing ones; load-more uses this path.
     */
    private void reloadPage() {
        dynamicActivity.isPendingRefresh = false;
        loadPage();
    }

    private void onLoadMore(int itemsCount, int maxLastVisiblePosition) {
        // Fetch the next page after a short delay.
        new Handler().postDelayed(this::reloadPage, 100);
    }

    /**
     * Adds a fetched batch and updates the list state. Load-more is first switched off for a first
     * page, then set by comparing the stored rows with totalCount. With totalCount 45, a first
     * batch of 20 leaves 20 below 45 and re-enables it, while a third batch that brings rows to 45
     * switches it off. With no rows the empty view is shown, otherwise the content view.
     */
    private void appendRows(List<List<Field>> moreRows) {
        if (page == 1) {
            recyclerView.disableLoadmore();
        }
        adapter.insertInternal(moreRows, rows);
        if (rows.size() >= totalCount) {
            recyclerView.disableLoadmore();
        } else {
            recyclerView.reenableLoadmore();
        }
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(rows);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }

        // The inherited dataLoaded flag is set after any batch, even an empty one.
        dataLoaded = true;
        // page advances even for the initial batch from onViewReady, so the next load-more asks for
        // page 2.
        page++;
    }

    /**
     * Packs the tab position, service path, header and module name under the keys onCreate reads
     * back, so the values survive the framework recreating the fragment.
     */
    public static TableListFragment2 newInstance(int position, String servicePath, String pageHeader, String whichModule) {
        TableListFragment2 fragment = new TableListFragment2();
        Bundle args = new Bundle();
        args.putInt("TabPosition", position);
        args.putString("ServicePath", servicePath);
        args.putString("PageHeader", pageHeader);
        args.putString("WhichModule", whichModule);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With initialLoad true the list restarts from page 1; with false the current page is fetched
     * and appended after the existing rows.
     */
    private void reload(boolean initialLoad) {
        if (initialLoad) {
            clearRows();
        }
        loadPage();
    }

    private void clearRows() {
        page = 1;
        adapter.clearInternal(rows);
    }

    /**
     * Wires the two floating buttons. The add button is shown only when the activity's tab at
     * tabPosition allows it, and it defaults to shown when there is no activity. When hidden it
     * gets GONE visibility and no click listener. The filter button always gets its listener.
     */
    private void setupButtons() {
        boolean addButtonVisibility = true;
        if (dynamicActivity != null) {
            addButtonVisibility = dynamicActivity.getTabAt(tabPosition).attribute.isAddButtonVisibility;
        }

        FloatingActionButton fabAdd = getView().findViewById(R.id.FabTableListTemplate2);
        if (addButtonVisibility)
            fabAdd.setOnClickListener(this::onAddClick);
        else
            fabAdd.setVisibility(View.GONE);

        FloatingActionButton fabFilter = getView().findViewById(R.id.FabTableListTemplate2Filter);
        fabFilter.setOnClickListener(caller -> onFilterClick(this, caller));
    }

    /**
     * Builds the list view: the adapter over the shared rows, tap and long-press handling,
     * pull-to-refresh, load-more and the attached state layout. It must run before appendRows,
     * which uses recyclerView, adapter and stateLayout.
     */
    private void setupRecyclerView() {
        recyclerView = getView().findViewById(R.id.TableListTemplate2RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RowAdapter(rows);
        recyclerView.setAdapter(adapter);
        recyclerView.mRecyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(recyclerView.mRecyclerView, new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position) {
                if (isClickAllowed()) {
                    Field idField = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "Id");
                    Field headerField1 = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "PageHeader");
                    if (headerField1 == null) {
                        headerField1 = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "Header2");
                    }
                    Field servicePathField = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "ServicePath");
                    if (idField == null || idField.control == null || TextUtils.isEmpty(idField.control.text)) {
                        Toast.makeText(getActivity(), getString(R.string.record_number), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getActivity(), DynamicActivity.class);
                        intent.putExtra("RecordId", Integer.parseInt(idField.control.text));
                        if (idField.control.attribute != null) {
                            intent.putExtra("IsReadonly", idField.control.attribute.isReadonly);
                        }
                        if (headerField1 != null && headerField1.control != null && !TextUtils.isEmpty(headerField1.control.text)) {
                            intent.putExtra("PageHeader", headerField1.control.text);
                        }
                        if (servicePathField != null && servicePathField.control != null && !TextUtils.isEmpty(servicePathField.control.text)) {
                            intent.putExtra("ServicePath", servicePathField.control.text);
                            startActivity(intent);
                        } else
                            Toast.makeText(getActivity(), getString(R.string.service_path_not_found_try_again), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onItemLongClick(RecyclerView parent, View clickedView, int position) {
                if (adapter.getRowFields(position) == null)
                    return;
                Field idField = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "Id");
                Field headerField2 = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "Header2");
                Field coordinatesField = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "Coordinates");
                Field flowField = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "FlowId");
                Field barcodeField = AppHelper.getInstance(dynamicActivity).findField(adapter.getRowFields(position), "Barcode");

                int flowId = -1;
                if (flowField != null && !TextUtils.isEmpty(flowField.control.text))
                    flowId = Integer.valueOf(flowField.control.text);

                String coordinatesXYZ = "";
                if (coordinatesField != null && !TextUtils.isEmpty(coordinatesField.control.text))
                    coordinatesXYZ = coordinatesField.control.text;

                // This local shadows the whichModule field, so the add and filter actions are not
                // affected. It comes from the tab's longPressModuleName, used as an index into
                // RecordType.values() and turned into that constant's string. Without it, the
                // first segment of servicePath is used, so Assets/List gives Assets.
                String whichModule = "";
                if (dynamicActivity.getTabAt(tabPosition).longPressModuleName != null)
                    whichModule = String.valueOf(RecordType.values()[dynamicActivity.getTabAt(tabPosition).longPressModuleName]);
                else
                    whichModule = servicePath.split("/")[0];

                String barcode = "";
                if (barcodeField != null && !TextUtils.isEmpty(barcodeField.control.text))
                    barcode = barcodeField.control.text;

                String assetValidationMode = "";
                if (!TextUtils.isEmpty(dynamicActivity.getTabAt(tabPosition).assetValidationMode)) {
                    assetValidationMode = dynamicActivity.getTabAt(tabPosition).assetValidationMode;
                }

                // The popup opens only for a row with Id text and a Header2 field, and a non-empty
                // module name that is not the literal "Null".
                if (idField != null && idField.control != null && !TextUtils.isEmpty(idField.control.text)
                        && headerField2 != null && headerField2.control != null
                        && !TextUtils.isEmpty(whichModule) && !whichModule.equals("Null")) {
                    LongPressPopupDialog.newInstance(Integer.parseInt(idField.control.text), headerField2.control.text, whichModule, coordinatesXYZ, flowId, barcode, assetValidationMode).show(getFragmentManager(), "Alert");
                }
            }
        }));

        // A pull gesture only schedules the refresh; the list reset happens 100 ms later in
        // refreshList.
        recyclerView.setDefaultOnRefreshListener(this::scheduleRefresh);

        SwipeRefreshLayout mSwipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipeToRefreshColor);

        recyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        // Load-more triggers reloadPage, which fetches whatever page the last appendRows left in
        // page.
        recyclerView.setOnLoadMoreListener(this::onLoadMore);
        attachStateLayout(recyclerView);
        // Retry in the error view repeats loadPage with the same page number, so a failed
        // load-more is retried rather than restarted from page 1.
        stateLayout.setOnRetryClickListener(this::loadPage);
    }

    /**
     * Requests the current page for servicePath. The request carries the session token and
     * instance name, all of the activity's tabs, no record id and the page number. The loading
     * view is shown first; an error switches to the error view, and a success updates the
     * activity's tab and appends rows.
     */
    private void loadPage() {
        stateLayout.showLoading();
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(dynamicActivity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(dynamicActivity).getInstanceName();
        boysController.tabs = dynamicActivity.tabs;
        boysController.id = null;
        boysController.page = page;
        ZenratroService.getInstance(getActivity()).getTabs(servicePath, boysController, new ApiCallback2<List<Tab>>(getActivity()) {
            @Override
            public void onError(Integer errorCode, String errorMessage, boolean displayToUser) {
                // Passes true for displayToUser whatever value came in, so the base callback is
                // always told to show the failure before the error view appears.
                super.onError(errorCode, errorMessage, true);
                if (TableListFragment2.this.getActivity() != null)
                    TableListFragment2.this.getActivity().runOnUiThread(this::showRetryState);
            }

            private void showRetryState() {
                stateLayout.showError();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<Tab> resultData) {
                // Nothing is applied once the fragment has no activity, since there is nothing to
                // post the update to.
                Activity host = TableListFragment2.this.getActivity();
                if (host == null) return;
                host.runOnUiThread(() -> {
                    // The first returned tab replaces the activity's tab at tabPosition.
                    // totalCount and the new rows are then read from that tab's first area.
                    // resultData.get(0) is read only when the response list is not empty.
                    if (resultData != null && resultData.size() > 0) {
                        dynamicActivity.setTab(tabPosition, resultData.get(0));
                        totalCount = dynamicActivity.getTabAt(tabPosition).areas.get(0).count;
                        appendRows(dynamicActivity.getTabAt(tabPosition).areas.get(0).fields);
                    }
                });
            }
        });
    }

    /**
     * Points the fragment at a new service path. The reload happens only when shouldReload is set,
     * and initialLoad decides whether it restarts from page 1 or appends the current page. With
     * shouldReload false, the new path is used by the next load.
     */
    public void configure(String servicePath, boolean shouldReload, boolean initialLoad) {
        this.servicePath = servicePath;

        if (shouldReload) {
            reload(initialLoad);
        }
    }

    /**
     * Seeds the list from the activity's cached first area for this tab, so the first page shows
     * without a request. initialRows stays empty when the activity is missing or has no areas.
     */
    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The null check below lets the seeding step be skipped when there is no activity.
        dynamicActivity = (DynamicActivity) getActivity();
        List<List<Field>> initialRows = new ArrayList<>();
        if (dynamicActivity != null) {
            List<Area> areas = dynamicActivity.getAreasAt(tabPosition);
            if (areas.size() > 0) {
                initialRows = areas.get(0).fields;
                totalCount = areas.get(0).count;
            }
        }
        setupRecyclerView();
        setupButtons();
        // page is still 1 on a first setup, so the cached rows are shown and page moves to 2. Once
        // page has moved past 1, the cached rows are not appended again. This step must follow
        // setupRecyclerView, because appendRows needs the recycler view, adapter and state layout.
        if (page == 1) {
            dynamicActivity.isPendingRefresh = false;
            appendRows(initialRows);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads back the newInstance arguments. Without arguments the fields keep their defaults,
        // including tabPosition 1; a Bundle without a TabPosition key reads as 0.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            servicePath = args.getString("ServicePath");
            tabPosition = args.getInt("TabPosition");
            pageHeader = args.getString("PageHeader");
            whichModule = args.getString("WhichModule");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table_list_template_2_fragment, container, false);
    }

    @Override
    public void onResume() {
        // Each resume clears the list and fetches page 1 again, so returning from a detail or add
        // screen shows current server data.
        super.onResume();
        reload(true);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    @Override
    public void refreshData() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds each row's fields to one card by field name. It holds the fragment's rows list itself,
     * and as an inner class it reads the fragment's dynamicActivity for its helper lookups.
     */
    class RowAdapter extends UltimateViewAdapter<RowAdapter.RowHolder> {
        private final List<List<Field>> rows;

        RowAdapter(List<List<Field>> rows) {
            this.rows = rows;
        }

        /**
         * Loads the named field's text as a path appended to the session's server address. The
         * image is resized to the tab icon dimensions and uses a fixed drawable resource as
         * placeholder. It does nothing when the row has no such field.
         */
        private void bindIcon(List<Field> fields, ImageView imageView, String fieldName) {
            Field iconField = AppHelper.getInstance(dynamicActivity).findField(fields, fieldName);
            if (iconField != null) {
                String remoteUrl = AppSessionManager.getInstance(dynamicActivity).getServerAddress() + iconField.control.text;
                AppHelper.getInstance(dynamicActivity).loadResizedImage(remoteUrl, imageView, ContextCompat.getDrawable(dynamicActivity, 2131230897), R.dimen.tab_icon_width, R.dimen.tab_icon_height);
            }
        }

        /**
         * Visibility is reset to VISIBLE before the attribute check because holders are reused; a
         * view hidden for one row would otherwise stay hidden for the next. A field whose
         * attributes set visibility to false is hidden, and a non-empty textColor is parsed as a
         * color string.
         */
        private void bindText(List<Field> fields, TextView textView, String fieldName) {
            Field textField = AppHelper.getInstance(dynamicActivity).findField(fields, fieldName);
            if (textField != null) {
                textView.setText(textField.control.text);
                textView.setVisibility(View.VISIBLE);
                if (textField.attribute != null) {
                    if (!textField.attribute.visibility)
                        textView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(textField.attribute.textColor))
                        textView.setTextColor(Color.parseColor(textField.attribute.textColor));
                }
            }
        }

        /**
         * Colors the whole card from one field's control attributes, not its field attributes. A
         * background color fills all four header panels, and a text color goes to all four
         * headers. It runs before bindText, so a field's own textColor applied there wins over
         * this row-wide color.
         */
        private void bindRowStyle(List<Field> fields, String fieldName, RowHolder holder) {
            Field header1Field = AppHelper.getInstance(dynamicActivity).findField(fields, fieldName);
            if (header1Field != null && header1Field.control != null && header1Field.control.attribute != null) {
                if (!TextUtils.isEmpty(header1Field.control.attribute.backgroundColor)) {
                    holder.panel1.setBackgroundColor(Color.parseColor(header1Field.control.attribute.backgroundColor));
                    holder.panel2.setBackgroundColor(Color.parseColor(header1Field.control.attribute.backgroundColor));
                    holder.panel3.setBackgroundColor(Color.parseColor(header1Field.control.attribute.backgroundColor));
                    holder.panel4.setBackgroundColor(Color.parseColor(header1Field.control.attribute.backgroundColor));
                }
                if (!TextUtils.isEmpty(header1Field.control.attribute.textColor)) {
                    holder.header1.setTextColor(Color.parseColor(header1Field.control.attribute.textColor));
                    holder.header2.setTextColor(Color.parseColor(header1Field.control.attribute.textColor));
                    holder.header3.setTextColor(Color.parseColor(header1Field.control.attribute.textColor));
                    holder.header4.setTextColor(Color.parseColor(header1Field.control.attribute.textColor));
                }
            }
        }

        /**
         * Maps an adapter position to a row. With a custom header view the header takes position
         * 0, so position 3 gives row 2. Positions past the last row give null, which the
         * long-press handler checks.
         */
        public List<Field> getRowFields(int position) {
            if (customHeaderView != null)
                position = position - 1;
            if (position < rows.size())
                return rows.get(position);
            return null;
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // The guard accepts positions 1 through rows.size() when a custom header is set, and 0
            // through rows.size() - 1 otherwise, so positions outside the row range, such as the
            // header, are not bound as rows.
            if (position < getItemCount() && (customHeaderView != null ? position <= rows.size() : position < rows.size()) && (customHeaderView == null || position > 0)) {
                List<Field> fields = rows.get(holder.getAdapterPosition());
                bindRowStyle(fields, "Header1", holder);
                bindText(fields, holder.header1, "Header1");
                bindText(fields, holder.header2, "Header2");
                bindText(fields, holder.header3, "Header3");
                bindText(fields, holder.header4, "Header4");
                bindText(fields, holder.header4, "Header4");
                bindIcon(fields, holder.typeIcon, "Icon");
                bindText(fields, holder.content1, "Content1");
                bindText(fields, holder.content2, "Content2");
                bindText(fields, holder.content3, "Content3");
                bindText(fields, holder.content4, "Content4");
                bindText(fields, holder.content5, "Content5");
                bindText(fields, holder.contentLabel1, "ContentLabel1");
                bindText(fields, holder.contentLabel2, "ContentLabel2");
                bindText(fields, holder.contentLabel3, "ContentLabel3");
                bindText(fields, holder.contentLabel4, "ContentLabel4");
                bindText(fields, holder.contentLabel5, "ContentLabel5");
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_list_template_2_item, parent, false);
            return new RowHolder(view);
        }

        @Override
        public int getAdapterItemCount() {
            return rows.size();
        }

        @Override
        public RowHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public RowHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        /**
         * Looks up every card view once, when the holder is created, so binding a recycled holder
         * reuses these references instead of searching the layout again. The four panels carry the
         * row background, and typeIcon shows the Icon image.
         */
        public class RowHolder extends RecyclerView.ViewHolder {
            public final View root;
            final TextView header1;
            final TextView header2;
            final TextView header3;
            final TextView header4;
            final TextView content1;
            final TextView content2;
            final TextView content3;
            final TextView content4;
            final TextView content5;
            final TextView contentLabel1;
            final TextView contentLabel2;
            final TextView contentLabel3;
            final TextView contentLabel4;
            final TextView contentLabel5;
            final RelativeLayout panel1;
            final RelativeLayout panel2;
            final RelativeLayout panel3;
            final RelativeLayout panel4;
            final ImageView typeIcon;

            public RowHolder(View itemView) {
                super(itemView);
                root = itemView;
                header1 = itemView.findViewById(R.id.txtHeader1);
                header2 = itemView.findViewById(R.id.txtHeader2);
                header3 = itemView.findViewById(R.id.txtHeader3);
                header4 = itemView.findViewById(R.id.txtHeader4);
                content1 = itemView.findViewById(R.id.txtContent1);
                content2 = itemView.findViewById(R.id.txtContent2);
                content3 = itemView.findViewById(R.id.txtContent3);
                content4 = itemView.findViewById(R.id.txtContent4);
                content5 = itemView.findViewById(R.id.txtContent5);
                contentLabel1 = itemView.findViewById(R.id.txtContentLabel1);
                contentLabel2 = itemView.findViewById(R.id.txtContentLabel2);
                contentLabel3 = itemView.findViewById(R.id.txtContentLabel3);
                contentLabel4 = itemView.findViewById(R.id.txtContentLabel4);
                contentLabel5 = itemView.findViewById(R.id.txtContentLabel5);
                panel1 = itemView.findViewById(R.id.PnlHeader1);
                panel2 = itemView.findViewById(R.id.PnlHeader2);
                panel3 = itemView.findViewById(R.id.PnlHeader3);
                panel4 = itemView.findViewById(R.id.PnlHeader4);
                typeIcon = itemView.findViewById(R.id.ImgTypeIcon);
            }
        }
    }
}
