/*
 * Shows one tab of a DynamicActivity as a list of rows, where each row is a List<Field>, and lets
 * the user pick one row or several. onViewReady first fills the list from the activity's loaded
 * areas through loadAreas and setupRecyclerView. After that, loadData requests more pages or
 * search results through ZenratroService, and applyTabs appends them through insertPage. Selection
 * lives in selectedFields and the static selectedCount: rows are matched by the text of their
 * "Content" field, and that field's isEnabled flag marks a row as checked. EventBus events,
 * handled between onStart and onStop, drive selection, search and single picks; results leave as a
 * local broadcast, an activity result or a module saved to OfflineDataStore.
 */
package app.tablelist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.MultipleSelectedListEvent;
import com.solrabex.zenratro.events.SearchBoxEvent;
import com.solrabex.zenratro.events.SelectableListSelectEvent;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.models.LocalModuleTabs;

import app.enums.AlertType;
import app.enums.ControlType;
import app.enums.ResultCode;
import app.enums.TemplateType;
import app.enums.ViewAction;

import app.ui.AppHelper;

import app.zenratro.service.ZenratroService;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.RequestBuilderFactory;

import app.dialog.CustomAlertDialog;
import app.offline.OfflineDataStore;

import app.callbacks.ResultCallback;

import app.zenratro.callback.ApiCallback2;

import app.base.BaseFragment;

import binder.LabelBinder;
import binder.SearchBoxBinder;

/**
 * Fragment whose list, paging and selection state are rebuilt by reload and which depends on its
 * host being a DynamicActivity, because onViewReady casts getActivity() to it.
 */
public class SelectableListFragment extends BaseFragment {

    /**
     * Static, so the value is shared by every instance of this fragment. It is reassigned from
     * selectedFields.size() after each selection change and feeds the "(selected/max)" title and
     * the limit check in onSelectClick.
     */
    public static Integer selectedCount = 0;
    private final Gson gson = new Gson();
    /**
     * servicePath is both the endpoint passed to getTabs and the module name under which
     * selections are stored offline; localBroadcastId is the action of every broadcast intent sent
     * back.
     */
    private String servicePath, localBroadcastId, searchText;
    /**
     * Sent back unchanged in every broadcast; it stays -1 only if onCreate finds no arguments.
     */
    private int comeToRowPosition = -1;
    private DynamicActivity activity;
    /**
     * Copied from the Select area of each response. Load-more stays on while page < pageSize, so
     * pageSize works as the number of pages: page 2 with pageSize 5 keeps it on. maxCount stays
     * null until onViewReady or reload reads offlineModeRecordCount.
     */
    private Integer tabPosition = 0, count = 0, page = 1, pageSize = 1, maxCount;
    private Field comeToField;
    private Attribute attribute;

    /**
     * list view
     */
    private UltimateRecyclerView recyclerView;
    public SelectableListAdapter adapter;
    /**
     * Backing list of the adapter: setupRecyclerView hands this same instance to
     * SelectableListAdapter, so clearing or filling fields changes what the list shows.
     */
    private final List<List<Field>> fields = new ArrayList<>();
    private final List<List<Field>> fieldsCopy = new ArrayList<>();
    /**
     * firstLoad lets setupRecyclerView restore the stored selection only once, even though reload
     * calls setupRecyclerView again.
     */
    private Boolean isMultipleSelect, firstLoad = Boolean.TRUE;
    //selected fields
    public final List<List<Field>> selectedFields = new ArrayList<>();
    /**
     * Every row from the initial areas. filterItems searches this list offline, and neither
     * resetState nor reload clears it.
     */
    private final List<List<Field>> allFields = new ArrayList<>();

    /**
     * Replaced by the activity's Search area in loadAreas. It is rewritten by each search event
     * and attached as the last area of every request in loadData.
     */
    private Area searchArea = new Area();
    private List<Tab> tabs;
    private TextView selectButton = null;
    private long lastClickTime = 0;

    /** Null değeri olanları filtrele */
    private boolean nullValueFilter = false;

    /**
     * Copies the isEnabled flag from each selected row onto every row of fieldsList with the same
     * "Content" text, so rows of a freshly loaded page show their earlier checked state. An empty
     * selection, or rows without a "Content" field, leave fieldsList untouched.
     */
    private void syncEnabledFromSelected(List<List<Field>> fieldsList) {
        if (selectedFields != null && selectedFields.size() > 0) {
            for (List<Field> selectedField : selectedFields) {
                Field selectedContent = AppHelper.getInstance(activity).findField(selectedField, "Content");
                if (selectedContent == null) continue;
                for (List<Field> entry : fieldsList) {
                    Field entryContent = AppHelper.getInstance(activity).findField(entry, "Content");
                    if (entryContent != null && selectedContent.control.text.equals(entryContent.control.text)) {
                        entryContent.control.attribute.isEnabled = selectedContent.control.attribute.isEnabled;
                    }
                }
            }
        }
    }

    /**
     * Builds a BoysController request for the current page and posts it. The reply is handled on
     * the UI thread by applyTabs, or the progress dialog is dismissed on error.
     */
    private void loadData() {
        //show progress
        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));

        final BoysController boysController = new BoysController();
        boysController.id = null;
        boysController.page = this.page;
        boysController.token = AppSessionManager.getInstance(activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(activity).getInstanceName();

        final List<Tab> newTabs = new ArrayList<>();
        // When the screen was opened for a specific field, a leading tab carrying one Filter area
        // with that field is sent before the current tab.
        if (comeToField != null) {
            Tab tab = new Tab();
            Area area = new Area();
            area.type = ViewAction.Filter.getValue();
            final List<Field> fieldList = new ArrayList<>();
            fieldList.add(comeToField);
            area.fields.add(fieldList);
            tab.areas.add(area);
            newTabs.add(tab);
        }

        // The tab from getTabAt has its areas cleared and rebuilt: the first area of the first
        // FilterTemplate1 tab in filter mode, then searchArea, which is always last.
        final Tab tab = this.activity.getTabAt(tabPosition);
        tab.areas.clear();

        if (activity.isFilterMode) {
            for (Tab itTab : activity.tabs) {
                if (Objects.equals(itTab.template, TemplateType.FilterTemplate1.getValue())) {
                    tab.areas.add(itTab.areas.get(0));
                    break;
                }
            }
        }

        tab.areas.add(searchArea);

        newTabs.add(tab);
        boysController.tabs = newTabs;

        // Asynchronous; both outcomes hop to the UI thread with runOnUiThread because they touch
        // views and the adapter.
        ZenratroService.getInstance(activity).getTabs(servicePath, boysController, new ApiCallback2<List<Tab>>(activity) {

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(List<Tab> tabs) {
                activity.runOnUiThread(() -> applyTabs(tabs));
            }

            @Override
            public void onError(Integer statusCode, String message, boolean showAlertDialog) {
                super.onError(statusCode, message, showAlertDialog);
                activity.runOnUiThread(this::dismissLoading);
            }

            private void dismissLoading() {
                AppHelper.getInstance(activity).dismissProgressOnUi();
            }

            private void applyTabs(List<Tab> tabs) {
                // Reads the response tab at tabPosition and keeps the whole list in this.tabs,
                // which onSubmitClick later edits and stores.
                final List<Area> areas = tabs.get(tabPosition).areas;
                SelectableListFragment.this.tabs = tabs;
                final List<List<Field>> tFields = new ArrayList<>();
                for (int i = 0; i < areas.size(); i++) {
                    final Area area = areas.get(i);
                    // On follow-up pages only the Select area's rows are appended, so filter and
                    // search rows from the first page are not repeated. The first page keeps the
                    // rows of every area, and count, page and pageSize come from the Select area
                    // in both cases.
                    if (page > 1) {
                        if (Objects.equals(area.type, ViewAction.Select.getValue())) {
                            count = area.count;
                            page = area.page;
                            pageSize = area.pageSize;
                            tFields.addAll(area.fields);
                        }
                    } else {
                        tFields.addAll(area.fields);
                        if (Objects.equals(area.type, ViewAction.Select.getValue())) {
                            count = area.count;
                            page = area.page;
                            pageSize = area.pageSize;
                        }
                    }
                }

                // Missing paging values fall back to count 0 and page and pageSize 1, which makes
                // page < pageSize false and switches load-more off.
                if (count == null) {
                    count = 0;
                }

                if (page == null) {
                    page = 1;
                }

                if (pageSize == null) {
                    pageSize = 1;
                }

                // In multiple-select or filter-selection mode, new rows take over the checked
                // state of already selected rows before they are shown.
                if (isMultipleSelect || (attribute != null && (attribute.IsFilterMultipleSelection || attribute.IsMultipleSelectionForSpecialCode))) {
                    syncEnabledFromSelected(tFields);
                }

                insertPage(tFields);

                AppHelper.getInstance(activity).dismissProgressOnUi();
            }
        });
    }

    /**
     * Seeds fields and allFields with the rows of every area the activity already holds for this
     * tab. The Select area sets paging, with null treated as 0, and the Search area becomes
     * searchArea. Nothing happens while activity is null, so onViewReady assigns activity before
     * calling this.
     */
    private void loadAreas() {

        if (activity != null) {

            List<Area> areas = activity.getAreasAt(tabPosition);

            for (int i = 0; i < areas.size(); i++) {

                Area area = areas.get(i);

                fields.addAll(area.fields);
                allFields.addAll(area.fields);

                switch (ViewAction.parse(area.type)) {
                    case Select:

                        count = area.count != null ? area.count : 0;
                        page = area.page != null ? area.page : 0;
                        pageSize = area.pageSize != null ? area.pageSize : 0;

                        break;

                    case Search:
                        searchArea = area;
                        break;
                }
            }
        }
    }

    /**
     * Select-all. In the filter case, or while selectedCount < maxCount, each row whose "Content"
     * is unchecked is offered through a MultipleSelectedListEvent and then marked checked only if
     * selectedFields now contains it. Because onMultipleSelectedList runs in MAIN mode and posting
     * here happens on the main thread, EventBus delivers each event before post returns. Example:
     * maxCount 3, one row selected, five unchecked rows: the first two are added, and the later
     * three are refused once the size reaches 3, so they stay unchecked.
     */
    private void onSelectClick(boolean isFilterIcin, View view) {
        if (isFilterIcin || selectedCount < maxCount) {
            for (int i = 0; i < fields.size(); i++) {
                List<Field> fieldList = fields.get(i);
                Field field = AppHelper.getInstance(activity).findField(fieldList, "Content");
                if (field != null && !field.control.attribute.isEnabled) {
                    EventBus.getDefault().post(new MultipleSelectedListEvent(fieldList, maxCount, false));
                    field.control.attribute.isEnabled = selectedFields.contains(fieldList);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            RequestBuilderFactory.getInstance(getActivity())
                    .createByCodes(getActivity().getString(R.string.warning),
                            getActivity().getString(R.string.more_not_selection),
                            AlertType.WARNING, false,
                            false, true)
                    .setPositiveButton(getActivity().getString(R.string.tamam), Dialog::dismiss).show();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Deselect-all: unchecks every adapter row, empties selectedFields, clears the data saved in
     * the activity, resets the count, hides the submit button and redraws the title.
     */
    private void onDeselectClick(boolean isFilterIcin, View view) {
        for (List<Field> list : adapter.getItems()) {
            final Field field = AppHelper.getInstance(activity).findField(list, "Content");
            if (field != null) {
                field.control.attribute.isEnabled = false;
            }

        }
        adapter.notifyDataSetChanged();
        selectedFields.clear();
        activity.saveSelectedData(null);
        selectedCount = 0;
        selectButton.setVisibility(View.GONE);
        activity.setTitle(buildTitle(isFilterIcin));
    }

    private void showLoading() {
        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
    }

    /**
     * Submit, debounced by isClickAllowed. In the filter case the selected rows go back as JSON in
     * a local broadcast and the activity finishes. Otherwise the selection is stored as an offline
     * module under servicePath, which restoreSelection reads on a later first load.
     */
    private void onSubmitClick(boolean isFilterIcin, View view) {
        if (isClickAllowed()) {
            activity.runOnUiThread(this::showLoading);
            if (isFilterIcin) {
                activity.saveSelectedData(null);
                selectedCount = 0;
                final Intent intent = new Intent(localBroadcastId);
                intent.putExtra("SelectedField", gson.toJson(selectedFields));
                intent.putExtra("ComeToRowPosition", comeToRowPosition);
                intent.putExtra("isFilterMultipleSelect", true);
                intent.putExtra("IsMultipleSelectionForSpecialCode", true);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                DynamicActivity.fragmentManager = activity.getFragmentManager();
                activity.finish();
            } else {
                final LocalModuleTabs localModuleTabs = new LocalModuleTabs();
                localModuleTabs.moduleName = servicePath;
                // Falls back to the activity's tabs when no server reply has been applied yet.
                if (tabs == null || tabs.size() == 0) {
                    this.tabs = activity.tabs;
                }
                // Chooses the second area when there are several, otherwise the first. With areas
                // [Search, Select], move is 1 and the Select area gets the counts; with one area,
                // move is 0.
                final int move = tabs.get(tabPosition).areas.size() > 1 ? 1 : 0;
                final Area area = tabs.get(tabPosition).areas.get(move);
                // The stored area keeps only counts: its rows are emptied, totalCount becomes
                // maxCount and count becomes the number of selected rows. The rows themselves
                // travel in localModuleTabs.fields.
                area.fields = new ArrayList<>();
                area.totalCount = maxCount;
                area.count = selectedFields.size();
                // Only one extra tab is dropped, the one at index 1.
                if (tabs.size() > 1) {
                    tabs.remove(1);
                }
                localModuleTabs.data = tabs;
                localModuleTabs.fields = selectedFields;

                final OfflineDataStore offlineDataStore = new OfflineDataStore(getActivity());
                offlineDataStore.openDatabase();
                offlineDataStore.saveModule(localModuleTabs, new ResultCallback() {
                    @Override
                    public void onError(Object o) {
                        AppHelper.getInstance(activity).dismissProgressOnUi();
                        Snackbar.make(((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0),
                                getString(R.string.import_error),
                                Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess(Object o) {
                        // On success a dialog is shown; its positive button clears the activity's
                        // saved selection, dismisses the dialog and finishes the activity.
                        RequestBuilderFactory.getInstance(getActivity())
                                .createByCodes(getString(R.string.success),
                                        getString(R.string.import_success),
                                        AlertType.SUCCESS, false, false, true)
                                .setPositiveButton(getString(R.string.tamam), this::closeAndFinish)
                                .show();
                    }

                    private void closeAndFinish(CustomAlertDialog it) {
                        activity.saveSelectedData(null);
                        it.dismiss();
                        getActivity().finish();
                    }
                });
            }
        }
    }

    /**
     * Swipe-to-refresh handler, registered only when not in offline mode. It is debounced like
     * submit and reloads from page 1.
     */
    private void onRefresh() {
        if (isClickAllowed()) {
            reload(true);
        }
    }

    /**
     * Increments page before the request so the server returns the next page; applyTabs then
     * replaces page with the value reported by the Select area.
     */
    private void loadNextPage() {
        page++;
        loadData();
    }

    /**
     * Defers the next page by 100 ms on the looper of the calling thread.
     */
    private void onLoadMore(int itemsCount, final int maxLastVisiblePosition) {
        new Handler().postDelayed(this::loadNextPage, 100);
    }

    /**
     * Appends the page's rows to fields through the adapter and updates load-more from page <
     * pageSize. When the adapter ends up with no rows, the list is cleared and the empty state is
     * shown instead of the content.
     */
    private void insertPage(List<List<Field>> tFields) {
        adapter.insertInternal(tFields, fields);
        setLoadMoreEnabled(page < pageSize);
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(fields);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }
        dataLoaded = true;
    }

    /**
     * Packs the launch options into arguments. field and comeToAttribute are JSON strings that
     * onCreate parses with Gson, and an empty string is left out, so the parsed object then stays
     * null.
     */
    public static SelectableListFragment newInstance(int tabPosition, String servicePath, int comeToTabPosition, int comeToRowPosition, String field, String comeToAttribute, String localBroadcastId, Boolean isMultipleSelect, Boolean isFilter, boolean nullValueFilter) {
        SelectableListFragment fragment = new SelectableListFragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", tabPosition);
        args.putString("ServicePath", servicePath);
        args.putInt("ComeToTabPosition", comeToTabPosition);
        args.putInt("ComeToRowPosition", comeToRowPosition);
        args.putString("LocalBroadcastId", localBroadcastId);
        args.putBoolean("IsMultipleSelect", isMultipleSelect);
        args.putBoolean("IsNullValueFilter", nullValueFilter);
        args.putBoolean("IsFilter", isFilter);
        if (!TextUtils.isEmpty(comeToAttribute)) {
            args.putString("ComeToAttribute", comeToAttribute);
        }
        if (!TextUtils.isEmpty(field)) {
            args.putString("ComeToField", field);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Offline search over allFields. A non-empty query keeps the search row first, followed by
     * every row whose "ContentText" contains the query ignoring case. Example: query "Ab" becomes
     * "ab" and matches a row text "CABLE" through "cable". A null or empty query restores all
     * rows. adapter.itemList is the same list as fields, so fields is replaced too.
     */
    private void filterItems(String query, List<Field> fields) {

        final List<List<Field>> tFields = new ArrayList<>();

        if (query != null && query.length() > 0) {
            tFields.add(fields);
            query = query.toLowerCase();
            for (List<Field> itemList : allFields) {
                Field field = AppHelper.getInstance(activity).findField(itemList, "ContentText");
                if (field != null && field.control.text.toLowerCase().contains(query)) {
                    tFields.add(itemList);
                }
            }

        } else {
            tFields.addAll(allFields);
        }

        adapter.itemList.clear();
        adapter.insert(tFields);
        adapter.notifyDataSetChanged();
    }

    /**
     * With scrollToTop, state and adapter are rebuilt from page 1 before loading. In
     * multiple-select mode, count, maxCount and title are refreshed from selectedFields and the
     * tab's offlineModeRecordCount.
     */
    private void reload(boolean scrollToTop) {
        if (scrollToTop) {
            resetState();
            setupRecyclerView();

            if (isMultipleSelect) {
                selectedCount = selectedFields.size() > 0 ? selectedFields.size() : 0;
                maxCount = activity.tabs.get(tabPosition).offlineModeRecordCount;
                activity.setTitle(buildTitle(attribute != null && (attribute.IsFilterMultipleSelection || attribute.IsMultipleSelectionForSpecialCode)));
            }
        }
        loadData();
    }

    /**
     * Clears the shared row list through the adapter and again through fields, then restarts
     * paging. allFields and the selection are kept.
     */
    private void resetState() {
        adapter.clearItems();
        fields.clear();
        page = 1;
        dataLoaded = false;
    }

    /**
     * Runs on every reload and builds a new adapter over fields each time. The first call in
     * multiple-select mode also restores the stored selection, which is why restoreSelection sees
     * rows from loadAreas there.
     */
    private void setupRecyclerView() {
        boolean isFilterIcin = attribute != null && (attribute.IsFilterMultipleSelection || attribute.IsMultipleSelectionForSpecialCode);
        if (firstLoad && isMultipleSelect) {
            selectedFields.clear();
            restoreSelection(fields);
            firstLoad = false;
            selectedCount = selectedFields.size();
            activity.setTitle(buildTitle(isFilterIcin));
        }

        recyclerView = getView().findViewById(R.id.SelectableListTemplate1RV);
        attachStateLayout(recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Pull-to-refresh is wired only online, because offline data cannot be fetched again.
        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            recyclerView.setDefaultOnRefreshListener(this::onRefresh);
        }
        SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipeToRefreshColor);

        adapter = new SelectableListAdapter(fields);
        recyclerView.setAdapter(adapter);
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecoration);

        recyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        recyclerView.setOnLoadMoreListener(this::onLoadMore);

        // Offline, page is set equal to pageSize so the check below turns load-more off. Online,
        // page 1 with pageSize 4 leaves it on.
        if (AppSessionManager.getInstance(activity).isOfflineMode()) {
            page = pageSize;
        }
        setLoadMoreEnabled(pageSize > page);
    }

    /**
     * Daha önce seçilenleri işaretle
     */
    public void restoreSelection(List<List<Field>> items) {
        // Reads the module that onSubmitClick stored under servicePath. A missing module or
        // missing rows leaves everything unchanged. Otherwise the stored rows are appended to
        // selectedFields and each item whose "Content" text matches one of them is checked.
        final OfflineDataStore offlineDataStore = new OfflineDataStore(getActivity());
        offlineDataStore.openDatabase();
        LocalModuleTabs moduleTabs = offlineDataStore.getModule(servicePath);

        if (moduleTabs == null) {
            return;
        }

        if (moduleTabs.fields == null) {
            return;
        }

        this.selectedFields.addAll(moduleTabs.fields);

        for (List<Field> fieldList : items) {
            final Field field = AppHelper.getInstance(activity).findField(fieldList, "Content");
            if (field == null)
                continue;
            for (List<Field> selectedFieldList : moduleTabs.fields) {

                final Field uField = AppHelper.getInstance(activity).findField(selectedFieldList, "Content");
                if (uField != null && field.control.text.equals(uField.control.text)) {
                    field.control.attribute.isEnabled = true;
                }
            }
        }
    }


    /**
     * Without the filter flag, the title is the tab text followed by "(selected/max)", for example
     * a tab "Stock" with 2 of 10 gives "Stock(2/10)". With the flag, the activity's page header is
     * used unchanged.
     */
    public String buildTitle(boolean isFilterIcin) {
        String title = "";
        if (!isFilterIcin) {
            title = activity.tabs.get(tabPosition).text + "(" + selectedCount + "/" + maxCount + ")";
        } else {
            title = activity.getPageHeader();
        }
        return title;
    }

    /**
     * Switches the list's load-more footer on or off; every caller passes a page < pageSize
     * comparison.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        if (enabled) {
            recyclerView.reenableLoadmore();
        } else {
            recyclerView.disableLoadmore();
        }
    }

    /**
     * Order matters: activity must be set before loadAreas, and the adapter built by
     * setupRecyclerView must exist before saved selections are matched against its rows.
     * isFilterIcin depends on attribute, which onCreate has already parsed.
     */
    @Override
    public void onViewReady(Bundle savedInstanceState) {

        boolean isFilterIcin = attribute != null && (attribute.IsFilterMultipleSelection || attribute.IsMultipleSelectionForSpecialCode);
        this.activity = (DynamicActivity) getActivity();
        loadAreas();
        setupRecyclerView();

        if (nullValueFilter) {
            reload(true);
        }
        // The select panel shows only outside the filter case.
        Objects.requireNonNull(getView()).findViewById(R.id.pnlSelect).setVisibility(isFilterIcin ? View.GONE : View.VISIBLE);

        if (isMultipleSelect || isFilterIcin) {
            maxCount = activity.tabs.get(tabPosition).offlineModeRecordCount;
            // Selections kept in the activity are merged only when it has more than one tab. Rows
            // whose "Content" text is already selected are skipped, and the rest are added; every
            // selected row then checks the first adapter row with the same text.
            if (activity.tabs.size() > 1) {
                final List<List<Field>> savedFields = activity.loadSelectedData();
                if (savedFields != null) {
                    final List<List<Field>> tFields = new ArrayList<>();
                    for (List<Field> it : savedFields) {

                        final Field field = AppHelper.getInstance(activity).findField(it, "Content");

                        if (field == null) {
                            continue;
                        }

                        boolean isFieldExists = false;
                        for (List<Field> fl : selectedFields) {
                            final Field inField = AppHelper.getInstance(activity).findField(fl, "Content");

                            if (inField != null && inField.control.text.equals(field.control.text)) {
                                isFieldExists = true;
                                break;
                            }
                        }
                        if (!isFieldExists) {
                            tFields.add(it);
                        }
                    }

                    if (tFields.size() > 0) {
                        selectedFields.addAll(tFields);
                    }

                    for (List<Field> selectedField : selectedFields) {
                        final Field iField = AppHelper.getInstance(activity).findField(selectedField, "Content");
                        if (iField == null) {
                            continue;
                        }

                        for (List<Field> iEntry : adapter.getItems()) {
                            final Field _iField = AppHelper.getInstance(activity).findField(iEntry, "Content");
                            if (_iField != null && iField.control.text.equals(_iField.control.text)) {
                                _iField.control.attribute.isEnabled = true;
                                break;
                            }

                        }

                    }

                }
                // selectedCount is refreshed here only in the multi-tab branch; otherwise it keeps
                // the value set in setupRecyclerView.
                selectedCount = selectedFields.size();
            }
            maxCount = activity.tabs.get(tabPosition).offlineModeRecordCount;
            if (!isFilterIcin) {
                activity.setTitle(buildTitle(isFilterIcin));
            }
            // Both floating buttons are hidden in the filter case, and the submit button appears
            // only once something is selected, with its label chosen by the same flag.
            FloatingActionButton fabSelect = getActivity().findViewById(R.id.FabSelectableListTemplate1);
            fabSelect.setVisibility(isFilterIcin ? View.GONE : View.VISIBLE);
            fabSelect.setOnClickListener((view) -> onSelectClick(isFilterIcin, view));

            FloatingActionButton fabDeselect = getActivity().findViewById(R.id.FabDeselectBtn);
            fabDeselect.setVisibility(isFilterIcin ? View.GONE : View.VISIBLE);
            fabDeselect.setOnClickListener((view) -> onDeselectClick(isFilterIcin, view));

            selectButton = activity.findViewById(R.id.btnMultipleSelect);
            if (selectedCount > 0) {
                selectButton.setVisibility(View.VISIBLE);
                selectButton.setText(isFilterIcin ? R.string.tamam : R.string.ice_aktar);
            } else {
                selectButton.setVisibility(View.GONE);
            }

            selectButton.setOnClickListener((view) -> onSubmitClick(isFilterIcin, view));
        }

    }

    // ignores clicks that come within one second of the last accepted one
    @Override
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
            return false;
        }
        // Only accepted clicks move lastClickTime. With taps at 0, 600 and 1200 ms, the first is
        // accepted, the second is refused and the third is accepted, because 1200 - 0 ≥ 1000.
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, every field keeps its default, and isMultipleSelect stays null.
        Bundle args = getArguments();

        if (args != null) {
            servicePath = args.getString("ServicePath");
            tabPosition = args.getInt("TabPosition");

            if (!TextUtils.isEmpty(args.getString("ComeToField"))) {
                comeToField = gson.fromJson(args.getString("ComeToField"), Field.class);
            }
            if (!TextUtils.isEmpty(args.getString("ComeToAttribute"))) {
                attribute = gson.fromJson(args.getString("ComeToAttribute"), Attribute.class);
            }
            comeToRowPosition = args.getInt("ComeToRowPosition");
            localBroadcastId = args.getString("LocalBroadcastId");
            isMultipleSelect = args.getBoolean("IsMultipleSelect");
            nullValueFilter = args.getBoolean("IsNullValueFilter");
            boolean isFilter = args.getBoolean("IsFilter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selectable_list_template_1_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Adds or removes one row, matched by its "Content" text. With isRemoveOrAdd the row is only
     * removed if present. Otherwise it is toggled, but only in the filter case or while the
     * selection is below event.allSelectableCount. Example: limit 3 with 3 selected refuses any
     * change, while 2 selected lets a new row be added. The activity's stored copy is updated only
     * when it has several tabs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMultipleSelectedList(final MultipleSelectedListEvent event) {

        boolean isFilterIcin = attribute != null && (attribute.IsFilterMultipleSelection || attribute.IsMultipleSelectionForSpecialCode);
        if (event != null) {
            if (event.isRemoveOrAdd) {
                boolean isExists = false;
                List<Field> foundField = new ArrayList<>();
                for (List<Field> selectedField : selectedFields) {
                    final Field sField = AppHelper.getInstance(activity).findField(selectedField, "Content");
                    final Field uField = AppHelper.getInstance(activity).findField(event.selectedField, "Content");
                    if (sField != null && uField != null && sField.control.text.equals(uField.control.text)) {
                        isExists = true;
                        foundField = selectedField;
                        break;
                    }
                }

                if (isExists) {
                    selectedFields.remove(foundField);
                    if (activity.tabs.size() > 1) {
                        activity.saveSelectedData(selectedFields);
                    }
                }
                selectedCount = selectedFields.size();
                activity.setTitle(buildTitle(isFilterIcin));
            } else {
                if (isFilterIcin || selectedFields.size() < event.allSelectableCount) {

                    boolean isExists = false;
                    List<Field> foundField = new ArrayList<>();
                    for (List<Field> selectedField : selectedFields) {
                        final Field sField = AppHelper.getInstance(activity).findField(selectedField, "Content");
                        final Field uField = AppHelper.getInstance(activity).findField(event.selectedField, "Content");
                        if (sField != null && uField != null && sField.control.text.equals(uField.control.text)) {
                            isExists = true;
                            foundField = selectedField;
                            break;
                        }
                    }

                    if (isExists) {
                        selectedFields.remove(foundField);
                    } else {
                        selectedFields.add(event.selectedField);
                    }

                    if (activity.tabs.size() > 1) {
                        activity.saveSelectedData(selectedFields);
                    }

                    selectedCount = selectedFields.size();
                    selectButton.setVisibility(selectedCount == 0 ? View.GONE : View.VISIBLE);
                    activity.setTitle(buildTitle(isFilterIcin));
                }
            }
        }

        // Runs after every event, even a refused one. A count of zero hides the button and clears
        // the activity's saved selection.
        if (selectedCount > 0) {
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setText(isFilterIcin ? R.string.tamam : R.string.ice_aktar);
        } else {
            selectButton.setVisibility(View.GONE);
            activity.saveSelectedData(null);
        }
    }

    /**
     * The search field becomes the single row of searchArea, so the next loadData sends it to the
     * server. Offline, rows are filtered locally instead of reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBoxTextChanged(SearchBoxEvent event) {

        searchArea.fields.clear();
        List<Field> list = new ArrayList<>();
        list.add(event.searchField);
        searchArea.fields.add(list);
        searchText = event.searchField.control.value;

        if (AppSessionManager.getInstance(activity).isOfflineMode()) {
            filterItems(searchText, list);
        } else {
            reload(true);
        }

    }

    /**
     * Single pick. A row with a "PrepareWorkOrderFormService" field returns print details as the
     * activity result and finishes. Any other row is broadcast with its position and isSelected
     * flag, and the activity finishes unless the attribute has all three selection flags set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectableListSelect(SelectableListSelectEvent event) {
        try {
            AppHelper appHelper = AppHelper.getInstance(activity);
            Field field = appHelper.findField(event.selectedField, "PrepareWorkOrderFormService");
            if (field != null) {
                Field contentField = appHelper.findField(event.selectedField, "ContentId");

                final Intent intent = new Intent();
                intent.putExtra("PrintServiceUrl", field.control.attribute.prepareWorkOrderFormUrlService);
                intent.putExtra("PrintContentId", contentField.control.text);
                intent.putExtra("PrintRecordId", activity.recordId);
                activity.setResult(ResultCode.RESULT_FORM_PRINT.getValue(), intent);
                DynamicActivity.fragmentManager = activity.getFragmentManager();
                activity.finish();
                return;
            }
            final Intent intent = new Intent(localBroadcastId);
            intent.putExtra("SelectedField", gson.toJson(event.selectedField));
            intent.putExtra("ComeToRowPosition", comeToRowPosition);
            intent.putExtra("isSelected", event.isSelected);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            if (this.attribute != null && this.attribute.isMultipleSelection && this.attribute.IsFilterMultipleSelection && this.attribute.IsMultipleSelectionForSpecialCode) {
                return;
            }
            DynamicActivity.fragmentManager = activity.getFragmentManager();
            activity.finish();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while the fragment is started, so changes posted while it is
        // stopped are not applied here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    /**
     * Adapter over the list it was given, which is the fragment's fields, without copying it. Rows
     * are drawn by one binder per ControlType: SearchBox or Label.
     */
    class SelectableListAdapter extends UltimateDifferentViewTypeAdapter {

        private final List<List<Field>> itemList;

        SelectableListAdapter(List<List<Field>> itemList) {
            this.itemList = itemList;

            putBinder(ControlType.SearchBox, new SearchBoxBinder(this, itemList, searchText));
            // maxCount is still null when the first adapter is built, because onViewReady sets
            // it after setupRecyclerView. In that case the tab's offlineModeRecordCount is used.
            putBinder(ControlType.Label, new LabelBinder(this, getActivity(), itemList, isMultipleSelect || (attribute != null && (attribute.IsFilterMultipleSelection || attribute.IsMultipleSelectionForSpecialCode)), maxCount == null ? activity.tabs.get(tabPosition).offlineModeRecordCount : maxCount));
        }

        @Override
        public int getAdapterItemCount() {
            return itemList.size();
        }

        /**
         * Turns a view-type ordinal back into its ControlType, so the ordinals must follow
         * ControlType.values() order.
         */
        @Override
        public Enum getEnumFromOrdinal(int ordinal) {
            return ControlType.values()[ordinal];
        }

        /**
         * Chooses the binder from the first field of the row. Example: a row whose first field's
         * controlType parses to Label is drawn by the Label binder, and any type other than
         * SearchBox or Label maps to Default.
         */
        @Override
        public Enum getEnumFromPosition(int position) {
            final Field field = itemList.get(position).get(0);
            switch (ControlType.parse(field.controlType)) {
                case SearchBox:
                    return ControlType.SearchBox;
                case Label:
                    return ControlType.Label;
            }

            return ControlType.Default;
        }

        /**
         * Counts only the rows of itemList, the same value as getAdapterItemCount.
         */
        @Override
        public int getItemCount() {
            return itemList.size();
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
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.form_template_1_header_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public UltimateRecyclerviewViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.selectable_list_template_1_single_select_item, parent, false);
            return new SingleSelectViewHolder(view);
        }

        /**
         * Returns a negative id for every position, so the sticky header decoration draws no
         * header.
         */
        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        /**
         * Clears the shared list, so the fragment's fields is emptied too.
         */
        private void clearItems() {
            clearInternal(itemList);
        }

        public void insert(List<List<Field>> newItems) {
            insertInternal(newItems, itemList);
        }

        /**
         * Returns the live list, not a copy; callers change the rows' flags in place.
         */
        public List<List<Field>> getItems() {
            return itemList;
        }

        /**
         * Keeps a reference to the inflated row view for the binders.
         */
        public class SingleSelectViewHolder extends UltimateRecyclerviewViewHolder {

            public View itemView;

            public SingleSelectViewHolder(View view) {
                super(view);
                itemView = view;


            }
        }
    }
}
