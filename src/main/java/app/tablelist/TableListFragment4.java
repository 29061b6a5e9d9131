/*
 * Shows one tab of the DynamicActivity's data as a paged list of cards and runs an offline
 * selection workflow. onViewReady appends the first page taken from the activity, then loadTabs
 * requests each next page and appendPage adds its rows to items, which the adapter shares, and
 * flags rows already stored offline. The select button's text acts as a state: select, cancel,
 * import or match. Import runs syncOfflineRecords, importRecursive and importRecord to store
 * chosen records and the master list offline; match runs importNext, showMatchResult and
 * flushSavedRecords to upload stored records and prune that list.
 */
package app.tablelist;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.enums.AlertType;
import app.enums.ControlType;
import app.enums.ScreenLevel;
import app.enums.PageType;
import app.enums.RecordType;
import app.enums.RequestCode;
import app.enums.RelatedDataType;
import app.enums.TemplateType;
import app.enums.ViewAction;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.RequestBuilderFactory;

import app.offline.OfflineDataStore;

import app.ui.AppHelper;

import app.dialog.CustomAlertDialog;
import app.dialog.SelectionSheet;
import app.dialog.SheetItem;

import app.longpress.DetailFormPopupFragment;
import app.longpress.FilterPopupFragment;
import app.longpress.LongPressPopupDialog;

import app.ui.SecurePrefs;

import app.base.BaseFragment;
import app.callbacks.ResultCallback;
import app.models.LocalServiceTabs;
import app.models.LocalTabs;
import app.zenratro.callback.ApiCallback2;

public class TableListFragment4 extends BaseFragment
{
    /**
     * Starts as the ServicePath argument. onViewReady replaces it with the tab's own path on tabs
     * after the first, and setServicePathAndReload can change it. It is both the request path for
     * loadTabs and the key for the offline master list in markChecked, syncOfflineRecords and
     * flushSavedRecords.
     */
    private String servicePath;
    /**
     * Index into activity.tabs. Position 0 is the only tab that can show the add button, and the
     * only one that shows the select button when online.
     */
    private Integer tabPosition;
    private String pageHeader;
    private DynamicActivity activity;

    private UltimateRecyclerView recyclerView;
    /**
     * One entry per card; each row is a list of Field looked up by control id. The adapter holds
     * this same list object, so insertInternal and clearInternal on the adapter change it in
     * place.
     */
    private final List<List<Field>> items = new ArrayList<>();
    /**
     * Next page to request. appendPage increments it after every page, so after the first page it
     * is 2; onRefresh and refreshList(true) set it back to 1, and onViewReady appends only while
     * it is still 1.
     */
    private Integer page = 1;
    /**
     * Total row count reported by the server's first area; appendPage stops load-more once items
     * reaches it.
     */
    private Integer totalCount = 0;

    protected TableListAdapter adapter;

    /**
     * While true, onBindViewHolder shows each card's checkbox or lock icon panel; otherwise that
     * panel is hidden.
     */
    private Boolean selectionMode = false;
    /**
     * Rows ticked by the user, merged with the selection the activity keeps through
     * loadSelectedData and saveSelectedData. importRecursive and importNext walk this list by
     * index, so it must not change while either chain runs.
     */
    private final List<List<Field>> selectedRows = new ArrayList<>();
    /**
     * Collected by importRecursive: rows found locked on the server and rows whose import failed.
     * They are removed from selectedRows before the master list is saved, then this list is
     * replaced with a fresh one.
     */
    private List<List<Field>> succeededRows = new ArrayList<>();
    /**
     * Copy of the rows in the stored master list, refreshed by each markChecked call;
     * importRecursive appends them to the master list it saves.
     */
    private List<List<Field>> offlineFields = null;
    /**
     * Looked up in the activity window, not in this fragment's view, so it is null until
     * initSelectButton runs; its text selects the branch in onSelectButtonClick.
     */
    private TextView selectButton;
    private String whichModule;

    /**
     * Text of the ContentDynamic1 field on tab 0, read on later tabs only. When set, loadTabs
     * picks the result tab by template instead of by position, and buildAssetFilterTab filters on
     * it.
     */
    private String assetCode = "";
    /**
     * When non-empty, loadTabs sends a filter tab from buildAssetFilterTab in place of the tab at
     * tabPosition.
     */
    private String barcodeData = "";
    /**
     * Static, so one flag is shared by every instance: the first fragment whose refreshData runs
     * reloads and clears it.
     */
    public static boolean needsReload;
    /**
     * Set when selection mode starts and cleared when an import starts; onRefresh uses it to leave
     * selection mode and reset the button text.
     */
    private boolean importMode = false;
    /**
     * Failure text per record, replaced with a new map at the start of each import or match.
     * importRecord keys it by Header2 text, importRecursive by Id text, importNext by the model
     * number parsed from Header2.
     */
    private HashMap<String, String> errorMessages = new HashMap<>();
    /**
     * Ids that importNext uploaded; flushSavedRecords removes their rows from the stored master
     * list and then resets this list.
     */
    private List<String> savedRecordIds = new ArrayList<>();
    /**
     * For uploaded records with a negative id, maps that id to the reference number returned by
     * the server; shown and cleared in showMatchResult.
     */
    private HashMap<String, String> referenceNumbers = new HashMap<>();

    /**
     * The arguments are read back in onCreate. restoreState restores nothing, so a recreated fragment
     * rebuilds its state only from these.
     */
    public static TableListFragment4 newInstance(int tabPosition, String servicePath, String pageHeader, String whichModule, String barcodeData)
    {
        TableListFragment4 fragment = new TableListFragment4();
        Bundle arguments = new Bundle();
        // These keys must match the ones read back in onCreate.
        arguments.putInt("TabPosition", tabPosition);
        arguments.putString("ServicePath", servicePath);
        arguments.putString("PageHeader", pageHeader);
        arguments.putString("WhichModule", whichModule);
        arguments.putString("BarcodeData", barcodeData);

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, which is why all
     * inputs travel in the arguments Bundle.
     */
    public TableListFragment4() { }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.table_list_template_6_fragment, container, false);
    }

    /**
     * Runs after the view exists. setupRecyclerView must come before appendPage, because
     * appendPage uses adapter, recyclerView and stateLayout.
     */
    @Override
    public void onViewReady(Bundle savedInstanceState)
    {
        activity = (DynamicActivity)getActivity();
        List<List<Field>> fields = new ArrayList<>();

        if (activity != null)
        {
            // Only the first area of the tab is listed: its fields are the rows and its count the
            // server total. With no areas, fields stays empty and totalCount stays 0, so the empty
            // state shows.
            List<Area> areas = activity.getAreasAt(tabPosition);

            if (areas.size() > 0)
            {
                fields = areas.get(0).fields;
                totalCount = areas.get(0).count;
            }
        }

        // setupFabs and the appendPage below both use views found here, so this goes first.
        setupRecyclerView();
        setupFabs();

        // When the view is rebuilt after more pages were loaded, items still holds them and the
        // new adapter shows them, so the first page is not appended a second time.
        if (page == 1)
        {
            activity.isPendingRefresh = false;
            appendPage(fields);
        }

        //Tabların içinde servicePath olarak bi' şey varsa onu kullan
        if (!TextUtils.isEmpty(activity.tabs.get(tabPosition).servicePath) && tabPosition > 0)
        {
            // Tab 0 keeps the path from the arguments even if its tab entry names one.
            servicePath = activity.tabs.get(tabPosition).servicePath;
        }

        if (tabPosition > 0)
        {
            // Reads the first row of tab 0's first area and takes the field whose id is exactly
            // ContentDynamic1; toField is an identity projection, so firstOrNull yields that Field
            // or null.
            Field assetCodeField = (Field) Linq.stream(activity.tabs.get(0).areas.get(0).fields.get(0))
                    .where(c -> isContentDynamic1(c))
                    .select(c -> toField(c))
                    .firstOrNull();

            if (assetCodeField != null)
            {
                this.assetCode = assetCodeField.control.text;
            }
        }

        // On tab 0 the tab attribute decides; in offline mode the button is set up on every tab.
        if ((activity.getTabAt(tabPosition).attribute.offlineSelectionButtonsVisibility && tabPosition == 0) || AppSessionManager.getInstance(getActivity()).isOfflineMode())
        {
            setupSelectButtonOnUi();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Exact match, unlike the adapter, which treats every id containing ContentDynamic as an info
     * row.
     */
    private static boolean isContentDynamic1(final Field field)
    {
        return field.control.id.equals("ContentDynamic1");
    }

    private static Field toField(final Field field)
    {
        return field;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // onCreate runs before onViewReady, so these fields are set by the time the view code
        // reads them; restoreState is empty, so the arguments are the only source after
        // recreation.
        Bundle arguments = getArguments();

        if (arguments != null)
        {
            servicePath = arguments.getString("ServicePath");
            tabPosition = arguments.getInt("TabPosition");
            pageHeader = arguments.getString("PageHeader");
            whichModule = arguments.getString("WhichModule");
            barcodeData = arguments.getString("BarcodeData");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void refreshData()
    {
        // A full reload with an emptied list happens only when the static flag is set; other calls
        // do nothing.
        if (needsReload)
        {
            refreshList(true);
            needsReload = false;
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {

    }

    private void setupRecyclerView()
    {
        // The RecyclerView, refresh layout and floating buttons all come from the layout inflated
        // in onCreateView.
        recyclerView = getView().findViewById(R.id.TableListTemplate6RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter gets the items list itself rather than a copy, so rows added through it are
        // the rows the fragment reads.
        adapter = new TableListAdapter(items);
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh goes through a short delay before onRefresh; scrolling to the end
        // triggers onLoadMore, which loads the page number already stored in page.
        recyclerView.setDefaultOnRefreshListener(this::onRefreshDelayed);

        SwipeRefreshLayout swipeLayout = getView().findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setColorSchemeResources(R.color.swipeToRefreshColor);

        recyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        recyclerView.setOnLoadMoreListener(this::onLoadMore);

        // attachStateLayout sets up stateLayout, which appendPage and loadTabs use to switch
        // between loading, content, empty and error.
        attachStateLayout(recyclerView);

        stateLayout.setOnRetryClickListener(this::onRetry);
    }

    private void setupFabs()
    {
        /* Ekle butonu, ekleme açıksa yalnızca ilk sekmede gösteriliyor. */
        boolean isCreateable = (activity == null || (activity.getTabAt(tabPosition).attribute.isAddButtonVisibility && tabPosition == 0));

        FloatingActionButton fabAdd = getView().findViewById(R.id.FabTableListTemplate6);

        if (isCreateable)
        {
            fabAdd.setVisibility(View.VISIBLE);
            fabAdd.setOnClickListener(this::onAddClicked);
        }
        else
        {
            fabAdd.setVisibility(View.GONE);
        }

        // The filter button is shown only online, and it is GONE unless shown here.
        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode())
        {
            FloatingActionButton fabFilter = getView().findViewById(R.id.FabTableListTemplate6Filter);
            fabFilter.setVisibility(View.VISIBLE);
            // The fragment is passed on so the filter dialog gets it as target, with request code
            // 1337.
            fabFilter.setOnClickListener((view) -> onFilterClicked(this, view));
        }
    }

    private void setupSelectButtonOnUi()
    {
        // initSelectButton touches views, so it is posted to the UI thread.
        activity.runOnUiThread(this::initSelectButton);
    }

    private Tab buildAssetFilterTab()
    {
        // One criterion on Asset.Code with operator 1 and start value assetCode, marked selected
        // and not an external parameter. It goes into a ComboboxWithBarcode field with id Asset,
        // in the single row of one FilterPage area of a new Tab, which is returned.
        Criteria criteria = new Criteria();
        criteria.criteriaType = PageType.FilterPage.getValue();
        criteria.isExternalParam = false;
        criteria.isSelected = true;
        criteria.operator = 1;
        criteria.propertyName = "Asset.Code";
        criteria.startValue = assetCode;

        Field field = new Field();
        field.control.criterias.add(criteria);
        field.control.value = assetCode;
        field.control.id = "Asset";
        field.controlType = ControlType.ComboboxWithBarcode.getValue();

        Area area = new Area();
        area.type = ViewAction.FilterPage.getValue();

        List<Field> row = new ArrayList<>();
        row.add(field);
        area.fields.add(row);

        List<Tab> tabs = new ArrayList<>();
        Tab tab = new Tab();
        tab.areas.clear();
        tab.areas.add(area);
        tabs.add(tab);
        return tab;
    }

    private void loadTabs()
    {
        // Shows the loading state until the response callbacks replace it.
        stateLayout.showLoading();

        BoysController controller = new BoysController();
        controller.token = AppSessionManager.getInstance(activity).getToken();
        controller.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        controller.id = null;
        // The request carries the page counter, so the server returns the next page; appendPage
        // advances the counter when it arrives.
        controller.page = page;
        controller.tabs = activity.tabs;

        if(!TextUtils.isEmpty(barcodeData))
        {
            // This is the activity's own list, so the filter tab replaces the entry at tabPosition
            // there as well as in the request; with no tabs a one-tab list is sent.
            List<Tab> tabs = activity.tabs;
            if(tabs.size() > 0)
            {
                tabs.remove(tabPosition.intValue());
                tabs.add(tabPosition.intValue(), buildAssetFilterTab());
                controller.tabs = tabs;
            }
            else
            {
                List<Tab> dataTabs = new ArrayList<>();
                dataTabs.add(buildAssetFilterTab());
                controller.tabs = dataTabs;
            }
        }

        // Offline mode also names the module and asks for the master level.
        if(AppSessionManager.getInstance(getActivity()).isOfflineMode())
        {
            controller.whichModule = whichModule;
            controller.offlineType = ScreenLevel.Master;
        }

        // With no tabs to send no request is made and the loading state stays.
        if (controller.tabs.size() > 0)
        {
            ZenratroService.getInstance(getActivity()).getTabs(servicePath, controller, new ApiCallback2<List<Tab>>(getActivity())
            {
                @Override
                public void onSuccess(final List<Tab> tabs)
                {
                    // Callbacks may arrive off the main thread; all list and view work is posted
                    // to the UI thread.
                    activity.runOnUiThread(() ->
                    {
                        if(!TextUtils.isEmpty(assetCode))
                        {
                            // With an asset code, the first returned tab using TableListTemplate6
                            // or TableListTemplate2 supplies the rows and also replaces the
                            // activity's tab at tabPosition; without one, the tab at the same
                            // index as this fragment is used.
                            for (Tab tab : tabs)
                            {
                                int pos = tabs.indexOf(tab);

                                if (tab.template.equals(TemplateType.TableListTemplate6.getValue()) || tab.template.equals(TemplateType.TableListTemplate2.getValue()))
                                {
                                    totalCount = tabs.get(pos).areas.get(0).count;
                                    appendPage(tabs.get(pos).areas.get(0).fields);
                                    activity.setTab(tabPosition, tabs.get(pos));
                                    break;
                                }
                            }
                        }
                        else
                        {
                            totalCount = tabs.get(tabPosition).areas.get(0).count;
                            appendPage(tabs.get(tabPosition).areas.get(0).fields);
                        }

                        // When the activity had no tabs yet, the response becomes its tab list and
                        // the first returned tab is stored at tabPosition and appended.
                        if(activity.tabs.size() == 0)
                        {
                            activity.tabs = tabs;
                            activity.setTab(tabPosition, tabs.get(0));
                            totalCount = activity.getTabAt(tabPosition).areas.get(0).count;
                            appendPage(activity.getTabAt(tabPosition).areas.get(0).fields);
                        }
                    });
                }

                @Override
                public void onFinish()
                {
                }

                @Override
                public void onError(final Integer statusCode, final String message, final boolean showDialog)
                {
                    // Passes false so the base callback shows no dialog of its own; this handler
                    // decides what the user sees.
                    super.onError(statusCode, message, false);
                    getActivity().runOnUiThread(() ->
                    {
                        // Online, the error state offers retry, which calls loadTabs again;
                        // offline, the activity is closed.
                        if(!AppSessionManager.getInstance(getActivity()).isOfflineMode())
                        {
                            stateLayout.showError();
                        }
                        else
                        {
                            getActivity().finish();
                        }
                    });
                }
            });
        }
    }

    private void onRetry()
    {
        loadTabs();
    }

    private void onRefresh()
    {
        // After a selection was started, a refresh leaves selection mode and resets the button
        // text.
        if(importMode)
        {
            selectionMode = false;
            selectButton.setText(getString(R.string.select));
        }

        // Clears the selection the activity keeps as well as the local one, then restarts from
        // page 1 with an empty list.
        activity.saveSelectedData(null);
        selectedRows.clear();
        page = 1;
        this.adapter.clearInternal(items);
        activity.isPendingRefresh = false;
        // Stops the pull-to-refresh spinner at once; loadTabs shows its own loading state.
        recyclerView.setRefreshing(false);
        loadTabs();
    }

    private void onRefreshDelayed()
    {
        // Runs onRefresh 100 ms later on the main thread, since new Handler() binds to the current
        // thread's looper.
        new Handler().postDelayed(() -> onRefresh(), 100);
    }

    private void onLoadMore(int itemsCount, int maxLastVisiblePosition)
    {
        // Both arguments are ignored; page already holds the next page to fetch.
        new Handler().postDelayed(this::reloadPage, 100);
    }

    private void reloadPage()
    {
        activity.isPendingRefresh = false;
        loadTabs();
    }

    private void appendPage(final List<List<Field>> rows)
    {
        if (activity.tabs != null && activity.tabs.size() > 0)
        {
            // When the first tab is flagged as an empty template, the first row of every incoming
            // page is dropped before display. This removes it from the passed list itself.
            if (activity.tabs.get(0).isEmptyTemplate)
            {
                rows.remove(0);
            }
        }
        // The select button is shown only while the incoming page has rows.
        if (selectButton != null)
        {
            if (rows.size() == 0)
            {
                selectButton.setVisibility(View.GONE);
            }
            else
            {
                selectButton.setVisibility(View.VISIBLE);
            }
        }

        adapter.insertInternal(rows, items);

        // Example: with totalCount 25 and pages of 10 rows, load-more stays on at 10 and 20 items
        // and is disabled when items reaches 25.
        if (this.items.size() >= totalCount)
        {
            recyclerView.disableLoadmore();
        }
        else
        {
            recyclerView.reenableLoadmore();
        }

        if (adapter.getItemCount() == 0)
        {
            adapter.clearInternal(items);
            stateLayout.showEmpty();
        }
        else
        {
            stateLayout.showContent();
        }

        // page is advanced only here, after a page has been added.
        dataLoaded = true;
        page++;

        // Runs after every page so newly added rows also get their stored-offline flag.
        markChecked();
    }

    private void markChecked()
    {
        // Opens the local store and reads the master list saved under servicePath; with none,
        // offlineFields is left empty and no row is flagged.
        OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
        offlineDataStore.openDatabase();
        LocalTabs offlineTabs = offlineDataStore.getMasterService(servicePath);
        offlineFields = new ArrayList<>();

        if (offlineTabs != null)
        {
            offlineFields.addAll(offlineTabs.data.get(0).areas.get(0).fields);

            // Compares Id text of every loaded row against every stored row and sets isShowChecked
            // on the loaded row's Id field on a match. The flag lives on the Field object, so it
            // stays set until the row is reloaded.
            for (List<Field> row : items)
            {
                Field idField = AppHelper.getInstance(activity).findField(row, "Id");

                if (idField != null)
                {
                    for (List<Field> rowOffline : offlineFields)
                    {
                        Field idFieldOffline = AppHelper.getInstance(activity).findField(rowOffline, "Id");

                        if (idFieldOffline != null)
                        {
                            if (idFieldOffline.control.text.equals(idField.control.text))
                            {
                                idField.control.attribute.isShowChecked = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /* Ekle butonuna basıldığında seçilen modüle göre ekleme ekranı açılıyor. */
    private void onAddClicked(View view)
    {
        // isClickAllowed is the base class guard checked before any click action here.
        if (isClickAllowed())
        {
            if (!TextUtils.isEmpty(whichModule))
            {
                int selectedModule;
                // Five module names map to a popup form with a matching title; any other non-empty
                // name falls to the default branch.
                switch (whichModule)
                {
                    case "WorkRequest":
                        selectedModule = 0;
                        break;
                    case "WorkOrder":
                        selectedModule = 1;
                        break;
                    case "MaterialTransaction":
                        selectedModule = 2;
                        break;
                    case "DebitTransfer":
                        selectedModule = 3;
                        break;
                    case "ItemTransfer":
                        selectedModule = 4;
                        break;
                    default:
                        selectedModule = -1;
                        break;
                }
                switch (selectedModule)
                {
                    case 0:
                        DetailFormPopupFragment dialogFragment1 = DetailFormPopupFragment.newInstance(getString(R.string.add_work_request), whichModule);
                        dialogFragment1.show(getFragmentManager(), "Alert");
                        break;
                    case 1:
                        DetailFormPopupFragment dialogFragment2 = DetailFormPopupFragment.newInstance(getString(R.string.add_work_order), whichModule);
                        dialogFragment2.show(getFragmentManager(), "Alert");
                        break;
                    case 2:
                        DetailFormPopupFragment dialogFragment3 = DetailFormPopupFragment.newInstance(getString(R.string.add_material_transaction), whichModule);
                        dialogFragment3.show(getFragmentManager(), "Alert");
                        break;
                    case 3:
                        DetailFormPopupFragment dialogFragment4 = DetailFormPopupFragment.newInstance(getString(R.string.add_debit_transfer), whichModule);
                        dialogFragment4.show(getFragmentManager(), "Alert");
                        break;
                    case 4:
                        DetailFormPopupFragment dialogFragment5 = DetailFormPopupFragment.newInstance(getString(R.string.add_item_transfer), whichModule);
                        dialogFragment5.show(getFragmentManager(), "Alert");
                        break;
                    default:
                        // For a module X the detail screen opens with service path
                        // X/GetDetailForm, and its result comes back with request code
                        // LIST_DATA_RELOAD.
                        Intent intent = new Intent(getActivity(), DynamicActivity.class);
                        intent.putExtra("PageHeader", pageHeader);
                        intent.putExtra("ServicePath", whichModule + "/GetDetailForm");
                        startActivityForResult(intent, RequestCode.LIST_DATA_RELOAD.getValue());
                        break;
                }
            }
            else
            {
                // An empty module name leaves nothing to add to, so only a message is shown.
                Snackbar.make(recyclerView, getString(R.string.service_path_not_found_try_again), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void onFilterClicked(TableListFragment4 fragment, View view)
    {
        if (isClickAllowed())
        {
            if (!TextUtils.isEmpty(whichModule))
            {
                // The filter dialog needs the module name; without it only a message is shown.
                FilterPopupFragment dialogFragment = FilterPopupFragment.newInstance(getString(R.string.filter), whichModule);
                dialogFragment.setTargetFragment(fragment, 1337);
                dialogFragment.show(getFragmentManager(), "Alert");
            }
            else
            {
                Snackbar.make(recyclerView, getString(R.string.service_path_not_found), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds one row, a list of Field, to a card. Fields are found by control id through
     * AppHelper.findField: Header1 to Header3, every ContentDynamic field with its LabelDynamic
     * label, and Locked, Id, OfflineMode, OrderStatus and ServicePath for clicks and selection.
     */
    class TableListAdapter extends UltimateViewAdapter<TableListAdapter.TableListItemHolder>
    {
        /**
         * Caches every view the binding code touches, so each lookup runs once per inflated card.
         */
        public class TableListItemHolder extends RecyclerView.ViewHolder
        {
            public final View rowView;
            final CardView cardView;
            final TextView header1Text;
            final TextView header2Text;
            final TextView header3Text;
            final LinearLayout infoPanel;
            final RelativeLayout panelHeader1;
            final RelativeLayout panelHeader2;
            final RelativeLayout panelHeader3;
            final RelativeLayout panelOfflineCheck;
            final CheckBox selectCheckBox;
            final ImageView lockedForMeIcon;
            final ImageView lockedOtherIcon;

            public TableListItemHolder(final View rowView)
            {
                super(rowView);
                this.rowView = rowView;
                this.cardView = rowView.findViewById(R.id.card_view_outer);
                this.header1Text = rowView.findViewById(R.id.txtHeader1);
                this.header2Text = rowView.findViewById(R.id.txtHeader2);
                this.header3Text = rowView.findViewById(R.id.txtHeader3);
                this.panelHeader1 = rowView.findViewById(R.id.PnlHeader1);
                this.panelHeader2 = rowView.findViewById(R.id.PnlHeader2);
                this.panelHeader3 = rowView.findViewById(R.id.PnlHeader3);
                this.panelOfflineCheck = rowView.findViewById(R.id.PnlPfflineCheck);
                this.infoPanel = rowView.findViewById(R.id.PnlInfo);
                this.selectCheckBox = rowView.findViewById(R.id.cbOffline);
                this.lockedForMeIcon = rowView.findViewById(R.id.imgLockedOfflineForMe);
                this.lockedOtherIcon = rowView.findViewById(R.id.imgLockedOfflineOther);
            }
        }

        /**
         * The fragment's items list itself, not a copy.
         */
        private final List<List<Field>> rows;

        TableListAdapter(List<List<Field>> rows)
        {
            this.rows = rows;
        }

        @Override
        public TableListItemHolder onCreateViewHolder(final ViewGroup parent)
        {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_list_template_6_item, parent, false);
            return new TableListItemHolder(rowView);
        }

        @Override
        public void onBindViewHolder(final TableListItemHolder holder, final int position)
        {
            // Uses the holder's current adapter position instead of the position argument, and
            // binds nothing for positions at or past the item count.
            int adapterPosition = holder.getAdapterPosition();

            if (adapterPosition >= getItemCount())
            {
                return;
            }

            int fixedPosition = (customHeaderView != null) ? adapterPosition : adapterPosition;

            if ((customHeaderView != null) ? fixedPosition > this.rows.size() : fixedPosition >= this.rows.size())
            {
                return;
            }

            if ((customHeaderView != null) && fixedPosition <= 0)
            {
                return;
            }

            List<Field> row = this.rows.get(fixedPosition);

            // Header1's control colours are applied to all header panels first; bindTextField can
            // then override each header's text colour from that field's own attribute.
            bindRowColors(row, "Header1", holder);

            bindTextField(row, holder.header1Text, "Header1");
            bindTextField(row, holder.header2Text, "Header2");
            bindTextField(row, holder.header3Text, "Header3");

            // Cards are recycled, so the info panel is emptied and rebuilt on every bind.
            holder.infoPanel.removeAllViews();
            int counter = 1;

            // Labels are numbered by order, not by the number in the content id: fields
            // ContentDynamic2 then ContentDynamic5 get LabelDynamic1 and LabelDynamic2.
            for (Field field : row)
            {
                if (field.control.id != null)
                {
                    if (field.control.id.contains("ContentDynamic"))
                    {
                        View infoDetailRowView = activity.getLayoutInflater().inflate(R.layout.table_list_template_6_row_item, holder.infoPanel, false);
                        TextView labelLabel = infoDetailRowView.findViewById(R.id.txtContentLabelDynamic);
                        TextView contentLabel = infoDetailRowView.findViewById(R.id.txtContentDynamic);

                        labelLabel.setTag(field.control.id);
                        contentLabel.setTag(field.control.id);

                        bindLabelField(row, labelLabel, String.valueOf(counter));
                        bindContentField(row, contentLabel, field.control.id, infoDetailRowView);

                        holder.infoPanel.addView(infoDetailRowView);
                        counter++;
                    }
                }
            }

            // Both listeners are rebuilt on every bind and keep this row's fields and the adapter
            // position taken when the card was bound.
            Field lookupField = AppHelper.getInstance(activity).findField(row, "Locked");
            Field idLookupField = AppHelper.getInstance(activity).findField(row, "Id");
            Field offlineModeLookupField = AppHelper.getInstance(activity).findField(row, "OfflineMode");

            holder.cardView.setOnClickListener(new AreaClickListener(this, lookupField, offlineModeLookupField, idLookupField, adapterPosition));
            holder.cardView.setOnLongClickListener((view) -> onRowLongClick(lookupField, offlineModeLookupField, idLookupField, adapterPosition, view));

            // bindSelectionBox runs first and the checks below override its visibility choices, so
            // this order decides what is finally shown.
            if (selectionMode)
            {
                bindSelectionBox(row, "Id", holder);

                Field orderStatusLookupField = AppHelper.getInstance(activity).findField(row, "OrderStatus");
                Field headerLookupField = AppHelper.getInstance(activity).findField(row, "Header1");

                // A row is locked when Locked is 1 or when it has an OrderStatus other than A.
                // Locked rows hide the checkbox and show the lock icon for this device if
                // markChecked flagged the Id, else the icon for another holder.
                if ((lookupField != null && lookupField.control.text.equals("1")) || (orderStatusLookupField != null && !orderStatusLookupField.control.text.equals("A")))
                {
                    holder.selectCheckBox.setVisibility(View.GONE);
                    Boolean isChecked = idLookupField.control.attribute.isShowChecked;
                    holder.lockedOtherIcon.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    holder.lockedForMeIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                else
                {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    holder.lockedForMeIcon.setVisibility(View.GONE);
                    holder.lockedOtherIcon.setVisibility(View.GONE);
                }

                // In offline mode every row shows the checkbox and no lock icon, whatever the lock
                // fields say.
                if (AppSessionManager.getInstance(getActivity()).isOfflineMode())
                {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    holder.lockedForMeIcon.setVisibility(View.GONE);
                    holder.lockedOtherIcon.setVisibility(View.GONE);
                }

                // The icons and checkbox are tinted with Header1's text colour. mutate() gives
                // this card its own drawable state, so the tint does not spread to other cards
                // sharing the same resource.
                if (headerLookupField != null && !TextUtils.isEmpty(headerLookupField.control.attribute.textColor))
                {
                    Drawable drawableLockedForMe = DrawableCompat.wrap(holder.lockedForMeIcon.getDrawable().mutate());
                    DrawableCompat.setTint(drawableLockedForMe, Color.parseColor(headerLookupField.control.attribute.textColor));

                    Drawable drawableLockedOther = DrawableCompat.wrap(holder.lockedOtherIcon.getDrawable().mutate());
                    DrawableCompat.setTint(drawableLockedOther, Color.parseColor(headerLookupField.control.attribute.textColor));

                    int checkBoxColor = Color.parseColor(headerLookupField.control.attribute.textColor);
                    Drawable drawableCheckBox = DrawableCompat.wrap(holder.selectCheckBox.getButtonDrawable().mutate());
                    DrawableCompat.setTint(drawableCheckBox, checkBoxColor);
                    DrawableCompat.setTintMode(drawableCheckBox, PorterDuff.Mode.SRC_IN);
                }
            }
            else
            {
                // Outside selection mode the whole check panel is hidden; bindSelectionBox is what
                // makes it visible again.
                holder.panelOfflineCheck.setVisibility(View.GONE);
            }
        }

        private void bindSelectionBox(final List<Field> row, String fieldName, TableListItemHolder holder)
        {
            // The Id field's attribute.isEnabled serves as the row's selected flag and stays on
            // the Field object across binds.
            Field idField = AppHelper.getInstance(activity).findField(row, fieldName);
            Field serviceField = AppHelper.getInstance(activity).findField(row, "ServicePath");
            AppHelper.getInstance(activity).findField(row, "Header1");

            if (idField != null)
            {
                // Any row whose Id text matches a row in selectedRows gets isEnabled set, so rows
                // restored from the saved selection show as ticked.
                if (selectedRows != null)
                {
                    for (List<Field> selectedRow : selectedRows)
                    {
                        Field idSelectedField = AppHelper.getInstance(activity).findField(selectedRow, fieldName);

                        if (idSelectedField != null)
                        {
                            if (idField.control.text.equals(idSelectedField.control.text))
                            {
                                idField.control.attribute.isEnabled = true;
                            }
                        }
                    }
                }

                // Online, the tick follows isEnabled. Offline it is decided below only by whether
                // the Id is in selectedRows.
                if (idField.control.attribute.isEnabled && !AppSessionManager.getInstance(activity).isOfflineMode())
                {
                    holder.selectCheckBox.setChecked(true);
                    holder.selectCheckBox.setSelected(true);
                }
                else
                {
                    holder.selectCheckBox.setChecked(false);
                    holder.selectCheckBox.setSelected(false);
                }

                if (AppSessionManager.getInstance(activity).isOfflineMode())
                {
                    boolean succeed = false;

                    for (List<Field> selectedRow : selectedRows)
                    {
                        Field idSelectedField = AppHelper.getInstance(activity).findField(selectedRow, fieldName);

                        if (idSelectedField != null)
                        {
                            if (idField.control.text.equals(idSelectedField.control.text))
                            {
                                succeed = true;
                                break;
                            }
                        }
                    }

                    holder.selectCheckBox.setChecked(succeed);
                    holder.selectCheckBox.setSelected(succeed);
                }

                // A row already stored offline shows the lock icon for this device instead of a
                // checkbox.
                if (idField.control.attribute.isShowChecked)
                {
                    holder.selectCheckBox.setVisibility(View.GONE);
                    holder.lockedForMeIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    holder.lockedForMeIcon.setVisibility(View.GONE);
                }
            }
            holder.panelOfflineCheck.setVisibility(View.VISIBLE);
            // The listener is set even when the row has no Id; toggleRowSelection checks idField
            // before using it.
            holder.selectCheckBox.setOnClickListener(v -> toggleRowSelection(holder, row, idField, fieldName, serviceField, v));
        }

        private void toggleRowSelection(TableListItemHolder holder, List<Field> row, Field idField, String fieldName, Field serviceField, View v)
        {
            // Reads isSelected, not isChecked, because a CheckBox flips its checked state on click
            // before this listener runs; the selected state still holds the value from before the
            // click.
            if (holder.selectCheckBox.isSelected())
            {
                holder.selectCheckBox.setSelected(false);
                holder.selectCheckBox.setChecked(false);

                List<Field> found = new ArrayList<>();
                boolean succeed = false;

                // The row to drop is found by Id text, since the row object in selectedRows may be
                // a different list from the one bound here.
                for (List<Field> selectedRow : selectedRows)
                {
                    Field idSelectedField = AppHelper.getInstance(activity).findField(selectedRow, fieldName);

                    if (idSelectedField != null)
                    {
                        if (idField != null && idSelectedField.control.text.equals(idField.control.text))
                        {
                            succeed = true;
                            found = selectedRow;
                            break;
                        }
                    }
                }

                if (succeed)
                {
                    selectedRows.remove(found);
                }

                // With nothing left selected the button offers cancel, so the next press leaves
                // selection mode.
                if (selectedRows.size() == 0)
                {
                    selectButton.setText(getString(R.string.cancel));
                }

                if (idField != null)
                {
                    idField.control.attribute.isEnabled = false;
                }

                // Deselecting also clears the ServicePath field's enabled flag.
                if (serviceField != null)
                {
                    serviceField.control.attribute.isEnabled = false;
                }
            }
            else
            {
                holder.selectCheckBox.setSelected(true);
                holder.selectCheckBox.setChecked(true);

                // contains uses List.equals, so a row with the same fields in the same order is
                // not added twice.
                if (!selectedRows.contains(row))
                {
                    selectedRows.add(row);
                }

                // The next button press uploads in offline mode and imports when online.
                if (AppSessionManager.getInstance(activity).isOfflineMode())
                {
                    selectButton.setText(getString(R.string.match));
                }
                else
                {
                    selectButton.setText(getString(R.string.import_module));
                }

                if (idField != null)
                {
                    idField.control.attribute.isEnabled = true;
                }
            }

            // Toggles this row in the selection the activity keeps, matched by Id text: with [A,
            // B] kept, unticking B leaves [A], and ticking C gives [A, B, C]. The kept list is
            // what initSelectButton and the import branch read back.
            List<List<Field>> fields = activity.loadSelectedData();

            if (fields == null)
            {
                fields = new ArrayList<>();
            }

            boolean found = false;
            List<Field> selectedField = null;

            for (List<Field> r : fields)
            {
                Field idField1 = AppHelper.getInstance(activity).findField(r, fieldName);

                if (idField1 == null)
                {
                    continue;
                }

                Field idField2 = AppHelper.getInstance(activity).findField(row, fieldName);

                if (idField2 != null && idField1.control.text.equals(idField2.control.text))
                {
                    found = true;
                    selectedField = r;
                    break;
                }
            }

            if (found)
            {
                fields.remove(selectedField);
            }
            else
            {
                fields.add(row);
            }

            activity.saveSelectedData(fields);
        }

        private void onRowClick(Field lookupField, Field offlineModeLookupField, Field idLookupField, int adapterPosition, View v)
        {
            // Opening is refused only for rows with both Locked and OfflineMode equal to 1 while
            // the app is online; in offline mode or for other rows the record opens.
            if (lookupField != null && offlineModeLookupField != null && offlineModeLookupField.control.text.equals("1") && lookupField.control.text.equals("1"))
            {
                if (!AppSessionManager.getInstance(getActivity()).isOfflineMode())
                {
                    // The message depends on whether markChecked found the row in this device's
                    // offline store.
                    if (idLookupField != null && idLookupField.control.attribute.isShowChecked)
                    {
                        RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.locked_click), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                        {
                            resultDialog.dismiss();
                        }).show();
                    }
                    else
                    {
                        RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.already_other_locked), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                        {
                            resultDialog.dismiss();
                        }).show();
                    }
                }
                else
                {
                    openRecord(adapterPosition);
                }
            }
            else
            {
                openRecord(adapterPosition);
            }
        }

        /**
         * Same lock rule as onRowClick, but an allowed long press opens the record dialog.
         */
        private boolean onRowLongClick(Field lookupField, Field offlineModeLookupField, Field idLookupField, int adapterPosition, View v)
        {
            if (lookupField != null && offlineModeLookupField != null && offlineModeLookupField.control.text.equals("1") && lookupField.control.text.equals("1"))
            {
                if (!AppSessionManager.getInstance(getActivity()).isOfflineMode())
                {
                    if (idLookupField != null && idLookupField.control.attribute.isShowChecked)
                    {
                        RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.locked_click), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                        {
                            resultDialog.dismiss();
                        }).show();
                    }
                    else
                    {
                        RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.already_other_locked), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                        {
                            resultDialog.dismiss();
                        }).show();
                    }
                }
                else
                {
                    showRecordDialog(adapterPosition);
                }
            }
            else
            {
                showRecordDialog(adapterPosition);
            }

            // Returning true consumes the long press, so the card's normal click does not also
            // fire.
            return true;
        }

        /* Satırdaki ilgili alanın metnini, görünürlüğünü ve rengini TextView'a yüklüyor. */
        private void bindTextField(final List<Field> row, TextView header1Text, String name)
        {
            Field field = AppHelper.getInstance(activity).findField(row, name);

            // Text is always set and shown when the field exists; it is hidden only when the
            // field's attribute says not visible. textColor must be a string Color.parseColor
            // accepts, such as #RRGGBB.
            if (field != null)
            {
                header1Text.setText(field.control.text);
                header1Text.setVisibility(View.VISIBLE);

                if (field.attribute != null)
                {
                    if (!field.attribute.visibility)
                    {
                        header1Text.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(field.attribute.textColor))
                    {
                        header1Text.setTextColor(Color.parseColor(field.attribute.textColor));
                    }
                }
            }
        }

        private void bindContentField(final List<Field> row, TextView content, String name, View view)
        {
            Field field = AppHelper.getInstance(activity).findField(row, name);

            // A missing field or empty text shows "-" in place of a value.
            content.setVisibility(View.VISIBLE);
            if (field != null && !TextUtils.isEmpty(field.control.text))
            {
                content.setText(field.control.text);

                if (field.attribute != null)
                {
                    if (!field.attribute.visibility)
                    {
                        content.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(field.attribute.textColor))
                    {
                        content.setTextColor(Color.parseColor(field.attribute.textColor));
                    }
                }
            }
            else
            {
                content.setText("-");
            }
        }

        private void bindLabelField(final List<Field> row, TextView labelText, String name)
        {
            // name is the running counter from onBindViewHolder, so 1 reads LabelDynamic1.
            Field field = AppHelper.getInstance(activity).findField(row, "LabelDynamic" + name);

            if (field != null)
            {
                labelText.setText(field.control.text);
                labelText.setVisibility(View.VISIBLE);

                if (field.attribute != null)
                {
                    if (!field.attribute.visibility)
                    {
                        labelText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(field.attribute.textColor))
                    {
                        labelText.setTextColor(Color.parseColor(field.attribute.textColor));
                    }
                }
            }
        }

        private void bindRowColors(final List<Field> row, String name, TableListItemHolder holder)
        {
            Field headerColorField = AppHelper.getInstance(activity).findField(row, name);

            // Uses control.attribute colours, while the bind methods above use the field's own
            // attribute.
            if (headerColorField != null && headerColorField.control != null && headerColorField.control.attribute != null)
            {
                if (!TextUtils.isEmpty(headerColorField.control.attribute.backgroundColor))
                {
                    holder.panelHeader1.setBackgroundColor(Color.parseColor(headerColorField.control.attribute.backgroundColor));
                    holder.panelHeader2.setBackgroundColor(Color.parseColor(headerColorField.control.attribute.backgroundColor));
                    holder.panelHeader3.setBackgroundColor(Color.parseColor(headerColorField.control.attribute.backgroundColor));
                    holder.panelOfflineCheck.setBackgroundColor(Color.parseColor(headerColorField.control.attribute.backgroundColor));
                }

                if (!TextUtils.isEmpty(headerColorField.control.attribute.textColor))
                {
                    holder.header1Text.setTextColor(Color.parseColor(headerColorField.control.attribute.textColor));
                    holder.header2Text.setTextColor(Color.parseColor(headerColorField.control.attribute.textColor));
                    holder.header3Text.setTextColor(Color.parseColor(headerColorField.control.attribute.textColor));
                }
            }
        }

        public List<Field> getRowAt(int position)
        {
            // With a custom header view in the list, adapter positions are one past row indexes.
            if (customHeaderView != null)
            {
                position = position - 1;
            }

            // Positions past the end return null; openRecord and showRecordDialog pass their
            // result to findField.
            if (position < rows.size())
            {
                return rows.get(position);
            }
            else
            {
                return null;
            }
        }

        // Satır tıklaması için dışarıdaki tıklama dinleyicisinden çağrılıyor.
        public static void performRowClick(TableListAdapter adapter, Field lookupField, Field offlineModeLookupField, Field idLookupField, int adapterPosition, View v)
        {
            // Lets code outside the adapter run the private click handling for a row.
            adapter.onRowClick(lookupField, offlineModeLookupField, idLookupField, adapterPosition, v);
        }

        @Override
        public int getAdapterItemCount()
        {
            // Counts data rows only; the adapter base class handles any header or load-more views.
            return this.rows.size();
        }

        @Override
        public long getItemId(final int position)
        {
            // Ids are positions, so they are not stable when rows are inserted or cleared.
            return position;
        }

        @Override
        public long generateHeaderId(final int position)
        {
            return -1;
        }

        @Override
        public TableListItemHolder newFooterHolder(final View view)
        {
            return null;
        }

        @Override
        public TableListItemHolder newHeaderHolder(final View view)
        {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup parent)
        {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
        {
        }
    }

    public void setServicePathAndReload(String servicePath, boolean refreshOrdersList, boolean makeTheListEmpty)
    {
        // The new path is used by the next loadTabs and as the offline master key.
        this.servicePath = servicePath;

        if(refreshOrdersList)
        {
            // true restarts from page 1 with an empty list; false keeps the rows and loads the
            // next page.
            refreshList(makeTheListEmpty);
        }
    }

    private void initSelectButton()
    {
        selectButton = activity.getWindow().findViewById(R.id.btnOfflineSelect);

        // The button is only made visible here when rows are already loaded; appendPage updates it
        // for later pages.
        if (items != null && items.size() > 0)
        {
            selectButton.setVisibility(View.VISIBLE);
        }

        selectButton.setText(getString(R.string.select));

        List<List<Field>> fields = activity.loadSelectedData();

        // A kept selection is restored: the button offers import, matching loaded rows are flagged
        // as selected, the kept rows join selectedRows and selection mode starts.
        if (fields != null && fields.size() > 0)
        {
            selectButton.setText(getString(R.string.import_module));

            for (List<Field> field : fields)
            {
                Field idField1 = AppHelper.getInstance(activity).findField(field, "Id");

                if (idField1 != null)
                {
                    for (List<Field> item : items)
                    {
                        Field idField2 = AppHelper.getInstance(activity).findField(item, "Id");

                        if (idField2 == null)
                        {
                            continue;
                        }

                        if (idField1.control.text.equals(idField2.control.text))
                        {
                            idField2.control.attribute.isEnabled = true;
                            break;
                        }
                    }
                }

                if (!selectedRows.contains(field))
                {
                    selectedRows.add(field);
                }
            }

            selectionMode = true;
            if (!AppSessionManager.getInstance(getContext()).isOfflineMode())
            {
                markChecked();
            }
            importMode = true;
        }

        // A kept but empty selection is cleared to null.
        if (fields != null && fields.size() == 0)
        {
            activity.saveSelectedData(null);
        }

        // Rebinds every card so the restored selection and lock flags show.
        adapter.notifyDataSetChanged();

        selectButton.setOnClickListener(this::onSelectButtonClick);
    }

    private void onSelectButtonClick(View v)
    {
        // Branches on the button text, so every text set elsewhere in the class must be one of
        // these four strings or the last branch runs.
        if (selectButton.getText().equals(getString(R.string.select)))
        {
            // With nothing selected the button offers cancel; once a row is ticked
            // toggleRowSelection changes it to import or match.
            if (selectedRows.size() == 0)
            {
                selectButton.setText(getString(R.string.cancel));
            }

            selectionMode = true;

            if (!AppSessionManager.getInstance(getContext()).isOfflineMode())
            {
                markChecked();
            }

            importMode = true;

            adapter.notifyDataSetChanged();
        }
        else if (selectButton.getText().equals(getString(R.string.import_module)))
        {
            // The button is hidden while the import runs; syncOfflineRecords shows it again on
            // error and importRecursive on finish.
            selectButton.setVisibility(View.GONE);

            errorMessages = new HashMap<>();

            importMode = false;
            getActivity().runOnUiThread(() ->
            {
                AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
            });
            List<List<Field>> fields = activity.loadSelectedData();
            List<List<Field>> mergedFields = new ArrayList<>();

            // Kept rows whose Id is not already in selectedRows are appended: kept [A, B] and
            // selected [B, C] give selectedRows [B, C, A] and ids B, C, A.
            if (fields != null)
            {
                for (List<Field> field : fields)
                {
                    Field idField1 = AppHelper.getInstance(activity).findField(field, "Id");

                    if (idField1 == null)
                    {
                        continue;
                    }

                    boolean found = false;

                    for (List<Field> selectedField : selectedRows)
                    {
                        Field idField2 = AppHelper.getInstance(activity).findField(selectedField, "Id");

                        if (idField2 == null)
                        {
                            continue;
                        }

                        if (idField1.control.text.equals(idField2.control.text))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        mergedFields.add(field);
                    }
                }

                if (mergedFields.size() > 0)
                {
                    selectedRows.addAll(mergedFields);
                }
                // The kept selection is cleared once merged, so it is not imported again.
                activity.saveSelectedData(null);
            }

            List<String> selectedIds = new ArrayList<>();

            for (List<Field> field : selectedRows)
            {
                Field idField = AppHelper.getInstance(activity).findField(field, "Id");

                if (idField != null)
                {
                    selectedIds.add(idField.control.text);
                }
            }

            /*En son olarak seçilmiş olan satırları sunucuya yolluyoruz.*/
            syncOfflineRecords(activity.getTabAt(tabPosition).offlineServicePath, selectedIds, selectedRows);
        }
        else if (selectButton.getText().equals(getString(R.string.cancel)))
        {
            selectedRows.clear();
            activity.saveSelectedData(null);
            selectionMode = false;
            selectButton.setText(getString(R.string.select));
            adapter.notifyDataSetChanged();
        }
        else
        {
            // The match branch is the only one that checks the network before starting.
            if (AppHelper.getInstance(activity).isNetworkAvailable())
            {
                selectButton.setVisibility(View.GONE);

                errorMessages = new HashMap<>();
                activity.runOnUiThread(() ->
                {
                    AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
                    // The session's offline-error flag stays true while the upload chain runs and
                    // is set back to false in showMatchResult.
                    AppSessionManager.getInstance(getActivity()).setOfflineError(true);
                    // importNext only starts the chain; the kept selection is cleared right away,
                    // while uploads are still running.
                    importNext(0);
                    activity.saveSelectedData(null);
                });
            }
            else
            {
                RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.baglanti_hatasi_title), getString(R.string.baglanti_hatasi_description), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                {
                    resultDialog.dismiss();
                }).show();
            }
        }
    }

    private void syncOfflineRecords(String servicePath, final List<String> selectedIds, final List<List<Field>> selectedRows)
    {
        // The offline-error flag is raised here and lowered in importRecursive's final step or in
        // onError below.
        AppSessionManager.getInstance(getActivity()).setOfflineError(true);
        BoysController controller = new BoysController();
        controller.token = AppSessionManager.getInstance(activity).getToken();
        controller.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        controller.tabs = activity.tabs;
        controller.id = null;
        controller.page = page;

        OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
        offlineDataStore.openDatabase();
        // The servicePath parameter is the tab's offline path used for the request; the field
        // this.servicePath keys the stored master list.
        LocalTabs offlineTabs = offlineDataStore.getMasterService(this.servicePath);
        List<String> offlineRecordIds = new ArrayList<>();

        if (offlineTabs != null)
        {
            // The stored master list keeps its record ids as one comma-joined string.
            offlineRecordIds = Arrays.asList(offlineTabs.id.split(","));
        }

        //Seçilmiş kayıtların hem database'de kayıtlı hem de ekranda seçimlere eklenenlerin birleşimini alıyoruz.
        if (offlineRecordIds.size() > 0)
        {
            // Ids in the stored list join the selected ones: selected 12 and 15 with stored 15,20
            // give 12, 15, 20. selectedIds must be a mutable list for this.
            for (String id : offlineRecordIds)
            {
                if (!selectedIds.contains(id))
                {
                    selectedIds.add(id);
                }
            }
        }

        String offlineRecordIdsString = "";

        // Joins non-empty ids with commas and drops the trailing one, so 12, 15, 20 becomes
        // 12,15,20.
        for (String id : selectedIds)
        {
            if (!TextUtils.isEmpty(id))
            {
                offlineRecordIdsString += id + ",";
            }
        }

        if (!TextUtils.isEmpty(offlineRecordIdsString))
        {
            offlineRecordIdsString = offlineRecordIdsString.substring(0, offlineRecordIdsString.length() - 1);
        }

        controller.offlineRecordIds = offlineRecordIdsString;

        final String recordIdsString = offlineRecordIdsString;
        final List<String> storedRecordIds = offlineRecordIds;

        ZenratroService.getInstance(activity).getTabList(servicePath, controller, new ApiCallback2<List<Tab>>(activity)
        {
            @Override
            public void onSuccess(final List<Tab> tabs)
            {
                getActivity().runOnUiThread(() ->
                {
                    // The stored ids, not the merged list, are passed on as importRecursive's
                    // selectedIds, so it skips records already stored offline.
                    importRecursive(0, recordIdsString, storedRecordIds, tabs);
                });
            }

            @Override
            public void onError(final Integer statusCode, final String message, final boolean showDialog)
            {
                super.onError(statusCode, message, showDialog);
                activity.runOnUiThread(() ->
                {
                    // On failure the progress is closed, the flag lowered and the button shown
                    // again, so the user can retry.
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                    AppSessionManager.getInstance(activity).setOfflineError(false);
                    selectButton.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onFinish()
            {
            }
        });
    }

    private void importRecord(String servicePath, final int id, final String header2, ResultCallback callback)
    {
        BoysController controller = new BoysController();
        controller.token = AppSessionManager.getInstance(activity).getToken();
        controller.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        controller.tabs = activity.tabs;
        // Requests one record by id with checkoutProgress set.
        controller.id = id;
        controller.page = null;
        controller.checkoutProgress = true;

        ZenratroService.getInstance(getActivity()).getTabs(servicePath, controller, new ApiCallback2<List<Tab>>(getActivity())
        {
            @Override
            public void onError(final Integer statusCode, final String message, final boolean showDialog)
            {
                super.onError(statusCode, message, false);
                // Reports the failure through the callback and records the message under the
                // Header2 text.
                callback.onError(getString(R.string.import_error));
                errorMessages.put(String.valueOf(header2), message);
            }

            @Override
            public void onSuccess(final List<Tab> tabs)
            {
                for (Tab tab : tabs)
                {
                    // For each tab with a related subTemplate or the UploadTemplate1 template, the
                    // first row of its first area goes to secure preferences as JSON under the
                    // tab's text and is removed from the tab before the record is stored.
                    if (tab.subTemplate != RelatedDataType.None.getValue() || tab.template.intValue() == TemplateType.UploadTemplate1.getValue().intValue())
                    {
                        //Sekmedeki ilk satırı tercihlere kaydedip listeden çıkarıyoruz.
                        List<Field> field = tab.areas.get(0).fields.get(0);
                        Gson gson = new Gson();
                        SecurePrefs.getInstance(getContext(), "ZenratroPrefs").getEditor().putString(tab.text, gson.toJson(field)).apply();

                        tab.areas.get(0).fields.remove(0);
                    }
                }

                LocalServiceTabs serviceTabs = new LocalServiceTabs();
                serviceTabs.url = servicePath;
                serviceTabs.serviceId = id;
                serviceTabs.reference = header2;
                serviceTabs.data = tabs;
                serviceTabs.changed = 0;
                // The module is the part of the path before the first slash: X/Y gives X.
                serviceTabs.whichModule = servicePath.split("/")[0];

                OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
                offlineDataStore.openDatabase();
                // The record is stored with changed set to 0, and the callback goes to the store.
                offlineDataStore.saveService(serviceTabs, callback);
            }

            @Override
            public void onFinish()
            {
                // The chain in importRecursive advances from this onFinish.
                callback.onFinish();
            }
        });
    }

    private void importNext(int index)
    {
        int modelId;

        // Uploads the rows of selectedRows one at a time, each next call started from the previous
        // request's onFinish; past the end it shows the result.
        if (index < selectedRows.size())
        {
            List<Field> selectedField = selectedRows.get(index);
            Field idField = AppHelper.getInstance(activity).findField(selectedField, "Id");
            Field header2Field = AppHelper.getInstance(activity).findField(selectedField, "Header2");

            if (idField != null)
            {
                OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
                offlineDataStore.openDatabase();

                // Offline-created records have negative ids.
                int id = Integer.parseInt(idField.control.text);

                if (header2Field != null)
                {
                    // The model number comes from Header2: OFF-7 splits on the dash into 7, 123
                    // gives 123, and without Header2 the id is used.
                    if (header2Field.control.text.startsWith("OFF"))
                    {
                        modelId = Integer.parseInt(header2Field.control.text.split("-")[1]);
                    }
                    else
                    {
                        modelId = Integer.parseInt(header2Field.control.text);
                    }
                }
                else
                {
                    modelId = id;
                }

                // Only records stored offline under whichModule are uploaded; a row without one is
                // skipped.
                LocalServiceTabs serviceTabs = offlineDataStore.getService(id, whichModule);

                if (serviceTabs != null)
                {
                    List<Tab> tabs = serviceTabs.data;
                    String servicePath = whichModule;

                    BoysController controller = new BoysController();
                    controller.token = AppSessionManager.getInstance(activity).getToken();
                    controller.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
                    //Offline kayıtların Id değerleri negatif olacağından burada ID'yi 0'dan küçükse parametre olarak 0 geçiyoruz.
                    controller.id = id > 0 ? id : 0;
                    // A stored record with changed equal to 1 is sent as changed.
                    controller.offlineIsChanged = serviceTabs.changed == 1;
                    controller.offlineMode = true;
                    controller.tabs = tabs;

                    // Records that fail validateTabs are skipped without a request or error entry.
                    if (activity.validateTabs(tabs))
                    {
                        ZenratroService.getInstance(activity).updateRecord(servicePath, controller, new ApiCallback2<AddOrUpdateResultModel>(activity)
                        {
                            @Override
                            public void onSuccess(final AddOrUpdateResultModel result)
                            {
                                // A successful upload deletes the stored record and remembers its
                                // id for flushSavedRecords.
                                offlineDataStore.deleteService(id, whichModule);
                                savedRecordIds.add(String.valueOf(id));

                                if (id < 0)
                                {
                                    // For id -3 the key is -3, which showMatchResult prints as
                                    // OFF-3.
                                    referenceNumbers.put(String.valueOf(id), result.referanceNumber);
                                }
                            }

                            @Override
                            public void onFinish()
                            {
                                // The chain moves on only from onFinish, so the next record is not
                                // started from onSuccess or onError.
                                importNext(index + 1);
                            }

                            @Override
                            public void onError(final Integer statusCode, final String message, final boolean showDialog)
                            {
                                // Errors are keyed by the model number, so the result sheet lists
                                // records by their Header2 numbers.
                                errorMessages.put(String.valueOf(modelId), message);
                            }
                        });
                    }
                    else
                    {
                        importNext(index + 1);
                    }
                }
                else
                {
                    importNext(index + 1);
                }
            }
            else
            {
                importNext(index + 1);
            }
        }
        else
        {
            activity.runOnUiThread(() ->
            {
                showMatchResult();
            });
        }
    }

    private void showMatchResult()
    {
        AppSessionManager.getInstance(getActivity()).setOfflineError(false);

        // Stored rows of uploaded records are removed before the result is shown.
        flushSavedRecords();

        if (errorMessages != null && errorMessages.size() > 0)
        {
            List<SheetItem> listMessages = new ArrayList<>();

            // Each sheet item shows key : message; tapping one opens the full text in an error
            // dialog.
            for (String key : errorMessages.keySet())
            {
                String message = errorMessages.get(key);
                SheetItem message1 = new SheetItem();
                message1.value = key;
                message1.title = key + " : " + message;
                listMessages.add(message1);
            }

            SelectionSheet selectionSheet = new SelectionSheet();
            selectionSheet.setItems(listMessages)
                    .setDismissOnSelect(false)
                    .setFooterText(getString(R.string.kapat))
                    .setHeaderText(getString(R.string.dont_match_error))
                    .setShowClose(true)
                    .setExpanded()
                    .setOnItemClickListener(0, (sheet, v, item) ->
                    {
                        return showErrorDialog(sheet, v, item);
                    })
                    .show(activity.getSupportFragmentManager(), selectionSheet.getTag());

            // With errors, selection mode ends at once; on success it ends when the dialog's
            // button is pressed.
            selectButton.setText(getString(R.string.select));
            selectionMode = false;
        }
        else
        {
            RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.success), getString(R.string.match_success), AlertType.SUCCESS, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
            {
                resetAfterDialog(resultDialog);
            }).show();
        }

        if (referenceNumbers.size() > 0)
        {
            String message = "";
            // Lists each new record as OFF plus its offline id, then the server's reference
            // number.
            for (String key : referenceNumbers.keySet())
            {
                message += "OFF" + key + " : " + referenceNumbers.get(key) + " " + getString(R.string.reference_number) + "\n";
            }
            RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.created_new_record), message, AlertType.SUCCESS, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
            {
                resultDialog.dismiss();
            }).show();
        }

        referenceNumbers = new HashMap<>();
        AppHelper.getInstance(getActivity()).dismissProgressOnUi();

        // selectedRows is emptied whatever the outcome, and refreshList(true) reloads from page 1.
        selectedRows.clear();

        if (items.size() > 0)
        {
            selectButton.setVisibility(View.VISIBLE);
        }
        else
        {
            //Liste boşsa select butonunu göstermiyoruz.
            selectButton.setVisibility(View.GONE);
        }

        refreshList(true);
    }

    private void flushSavedRecords()
    {
        // Does nothing unless importNext uploaded at least one record.
        if (savedRecordIds.size() > 0)
        {
            OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
            offlineDataStore.openDatabase();
            // The list is read by servicePath but deleted by whichModule; it is deleted before
            // being rebuilt.
            LocalTabs offlineTabs = offlineDataStore.getMasterService(this.servicePath);
            offlineDataStore.deleteMasterService(whichModule);
            List<Tab> tabs = offlineTabs.data;
            List<String> offlineRecordIds = new ArrayList<>();
            List<List<Field>> fields = tabs.get(0).areas.get(0).fields;
            tabs.get(0).areas.get(0).fields = new ArrayList<>();

            // Rows whose Id is in savedRecordIds are dropped: stored rows 4, 5 and 6 with 5
            // uploaded keep 4 and 6, and the id string becomes 4,6. Rows without an Id field are
            // dropped too.
            for (List<Field> field : fields)
            {
                Field idField = AppHelper.getInstance(activity).findField(field, "Id");

                if (idField != null)
                {
                    if (!savedRecordIds.contains(idField.control.text))
                    {
                        offlineRecordIds.add(idField.control.text);
                        tabs.get(0).areas.get(0).fields.add(field);
                    }
                }
            }

            String newOfflineRecordIds = "";

            for (String id : offlineRecordIds)
            {
                newOfflineRecordIds += id + ",";
            }

            // The list is saved again only if rows remain; when every stored row was uploaded it
            // stays deleted.
            if (!TextUtils.isEmpty(newOfflineRecordIds))
            {
                newOfflineRecordIds = newOfflineRecordIds.substring(0, newOfflineRecordIds.length() - 1);

                LocalTabs newOfflineTabs = new LocalTabs();
                newOfflineTabs.id = newOfflineRecordIds;
                newOfflineTabs.data = tabs;
                newOfflineTabs.url = offlineTabs.url;
                //Offline list'i yeniden kaydediyoruz.
                offlineDataStore.deleteMasterService(whichModule);
                offlineDataStore.saveMasterService(newOfflineTabs, null);
            }

            savedRecordIds = new ArrayList<>();
        }
    }

    private void resetAfterDialog(final CustomAlertDialog resultDialog)
    {
        // Closes the dialog, ends selection mode and reloads from page 1.
        resultDialog.dismiss();
        selectButton.setText(getString(R.string.select));
        selectionMode = false;
        refreshList(true);
    }

    private boolean showErrorDialog(final SelectionSheet sheet, final View view, final SheetItem item)
    {
        // Shows the item's full key : message text as an error.
        RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.hata), item.title, AlertType.ERROR, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
        {
            resultDialog.dismiss();
        }).show();
        return true;
    }

    private void importRecursive(int index, final String offlineRecordIds, final List<String> selectedIds, final List<Tab> tabs)
    {
        // Walks selectedRows one at a time; each next call starts from the previous import's
        // onFinish or directly when a row is skipped.
        if (index < selectedRows.size())
        {
            List<Field> selectedField = selectedRows.get(index);
            Field servicePathField = AppHelper.getInstance(activity).findField(selectedField, "ServicePath");
            Field idField = AppHelper.getInstance(activity).findField(selectedField, "Id");
            Field header2Field = AppHelper.getInstance(activity).findField(selectedField, "Header2");

            boolean isSelected = false;

            // Looks in the server's tab 0 list for a row with the same Id and Locked equal to 1.
            for (List<Field> row : tabs.get(0).areas.get(0).fields)
            {
                Field lockedField = AppHelper.getInstance(activity).findField(row, "Locked");
                Field idRow = AppHelper.getInstance(activity).findField(row, "Id");

                if (idField != null && lockedField != null && lockedField.control.text.equals("1") && idRow.control.text.equals(idField.control.text))
                {
                    isSelected = true;
                    break;
                }
            }

            // A row locked on the server gets an error entry and is dropped from the selection at
            // the end, without an import request.
            if (isSelected)
            {
                errorMessages.put(idField.control.text, getString(R.string.already_other_locked));
                succeededRows.add(selectedField);
            }

            if (servicePathField != null && idField != null && header2Field != null)
            {
                // Only rows with ServicePath, Id and Header2, not already stored offline and not
                // locked are imported; the rest are skipped.
                if (!selectedIds.contains(idField.control.text) && !isSelected)
                {
                    String servicePath = servicePathField.control.text;
                    int id = Integer.parseInt(idField.control.text);
                    importRecord(servicePath, id, header2Field.control.text, new ResultCallback()
                    {
                        @Override
                        public void onSuccess(final Object o)
                        {
                            Snackbar.make(recyclerView, o.toString(), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(final Object o)
                        {
                            // A failed import drops the row from the selection at the end, as a
                            // locked row does.
                            succeededRows.add(selectedField);
                            Snackbar.make(recyclerView, o.toString(), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFinish()
                        {
                            importRecursive(index + 1, offlineRecordIds, selectedIds, tabs);
                        }
                    });
                }
                else
                {
                    importRecursive(index + 1, offlineRecordIds, selectedIds, tabs);
                }
            }
            else
            {
                importRecursive(index + 1, offlineRecordIds, selectedIds, tabs);
            }
        }
        else
        {
            OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
            offlineDataStore.openDatabase();

            // The tab at tabPosition gets an empty row list, filled below with the rows to keep.
            tabs.get(tabPosition).areas.get(0).fields = new ArrayList<>();

            for (List<Field> row : succeededRows)
            {
                selectedRows.remove(row);
            }

            String offlineRecordIdsString = "";

            for (List<Field> selectedField : selectedRows)
            {
                Field idField = AppHelper.getInstance(activity).findField(selectedField, "Id");

                if (idField != null)
                {
                    offlineRecordIdsString += idField.control.text + ",";
                }
            }

            // Stored ids are added only when not already present, compared with commas around each
            // id so 1 does not match inside 12: remaining 12, plus stored 1 gives 12,1.
            for (String storedId : selectedIds)
            {
                if (!TextUtils.isEmpty(storedId) && !("," + offlineRecordIdsString).contains("," + storedId + ","))
                {
                    offlineRecordIdsString += storedId + ",";
                }
            }

            if (!TextUtils.isEmpty(offlineRecordIdsString))
            {
                offlineRecordIdsString = offlineRecordIdsString.substring(0, offlineRecordIdsString.length() - 1);
            }

            succeededRows = new ArrayList<>();

            if (selectedRows.size() > 0 && tabs.get(tabPosition).areas.get(0).fields.size() == 0)
            {
                // Remaining selected rows come first, then the rows that were already stored,
                // taken from offlineFields.
                tabs.get(tabPosition).areas.get(0).fields.addAll(selectedRows);
            }

            if (offlineFields != null && offlineFields.size() > 0)
            {
                tabs.get(tabPosition).areas.get(0).fields.addAll(offlineFields);
            }

            LocalTabs newOfflineTabs = new LocalTabs();
            newOfflineTabs.id = offlineRecordIdsString;
            newOfflineTabs.data = tabs;
            // Saved under the fragment's servicePath, the key that markChecked and
            // flushSavedRecords read.
            newOfflineTabs.url = servicePath;

            offlineDataStore.saveMasterService(newOfflineTabs, new ResultCallback()
            {
                // Dismisses the dialog, resets the button and selection mode and reloads from page
                // 1.
                private void showImportErrorDialog(final CustomAlertDialog resultDialog)
                {
                    resultDialog.dismiss();
                    selectButton.setText(getString(R.string.select));
                    selectionMode = false;
                    refreshList(true);
                }

                @Override
                public void onSuccess(final Object o)
                {
                    AppHelper.getInstance(activity).dismissProgressOnUi();

                    activity.runOnUiThread(() ->
                    {
                        RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.title_complated), getString(R.string.tamamlandi), AlertType.SUCCESS, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                        {
                            showImportErrorDialog(resultDialog);
                        }).show();
                    });
                }

                @Override
                public void onError(final Object o)
                {
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                    RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.error_message), getString(R.string.import_error), AlertType.ERROR, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                    {
                        resultDialog.dismiss();
                    }).show();
                }

                @Override
                public void onFinish()
                {
                    // The button hidden at the start of the import is shown again, and collected
                    // errors are listed in a sheet and then cleared.
                    selectButton.setVisibility(View.VISIBLE);

                    if (errorMessages != null && errorMessages.size() > 0)
                    {
                        List<SheetItem> listMessages = new ArrayList<>();

                        for (String key : errorMessages.keySet())
                        {
                            String message = errorMessages.get(key);
                            SheetItem message1 = new SheetItem();
                            message1.value = key;
                            message1.title = key + " : " + message;
                            listMessages.add(message1);
                        }

                        SelectionSheet selectionSheet = new SelectionSheet();
                        selectionSheet.setItems(listMessages)
                                .setDismissOnSelect(false)
                                .setHeaderText(getString(R.string.dont_import_error))
                                .setShowClose(true)
                                .setExpanded()
                                .setOnItemClickListener(0, (sheet, v, item) ->
                                {
                                    RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.hata), item.title, AlertType.ERROR, false, false, true).setPositiveButton(getString(R.string.tamam), (resultDialog) ->
                                    {
                                        resultDialog.dismiss();
                                    }).show();
                                    return true;
                                })
                                .show(activity.getSupportFragmentManager(), selectionSheet.getTag());

                        errorMessages = new HashMap<>();
                    }
                }
            });

            // Runs right after the save call is made; selectedRows is emptied here rather than in
            // the callback.
            AppSessionManager.getInstance(getActivity()).setOfflineError(false);
            selectedRows.clear();
        }
    }

    private void openRecord(int adapterPosition)
    {
        if (isClickAllowed())
        {
            // Opening a record online lowers the offline-error flag.
            if (!AppSessionManager.getInstance(getActivity()).isOfflineMode())
            {
                AppSessionManager.getInstance(getActivity()).setOfflineError(false);
            }

            List<Field> row = adapter.getRowAt(adapterPosition);
            Field idField = AppHelper.getInstance(activity).findField(row, "Id");
            Field pageHeaderField = AppHelper.getInstance(activity).findField(row, "PageHeader");

            // Header2 stands in as the screen title when the row has no PageHeader field.
            if (pageHeaderField == null)
            {
                pageHeaderField = AppHelper.getInstance(activity).findField(row, "Header2");
            }

            Field servicePathField = AppHelper.getInstance(activity).findField(row, "ServicePath");

            // A row without Id text cannot be opened.
            if (idField == null || idField.control == null || TextUtils.isEmpty(idField.control.text))
            {
                Toast.makeText(getActivity(), getString(R.string.record_number), Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(getActivity(), DynamicActivity.class);
            intent.putExtra("RecordId", Integer.parseInt(idField.control.text));

            // In offline mode the record opens at service level.
            if (AppSessionManager.getInstance(getActivity()).isOfflineMode())
            {
                intent.putExtra("OfflineType", ScreenLevel.Service);
            }

            Attribute attribute = idField.control.attribute;

            if (attribute != null)
            {
                intent.putExtra("IsReadonly", attribute.isReadonly);
            }

            if (pageHeaderField != null && pageHeaderField.control != null && !TextUtils.isEmpty(pageHeaderField.control.text))
            {
                intent.putExtra("PageHeader", pageHeaderField.control.text);
            }

            // The record opens only when the row names its own ServicePath; otherwise only a
            // message is shown.
            if (servicePathField != null && servicePathField.control != null && !TextUtils.isEmpty(servicePathField.control.text))
            {
                intent.putExtra("ServicePath", servicePathField.control.text);
                startActivityForResult(intent, RequestCode.LIST_DATA_RELOAD.getValue());
                return;
            }

            Toast.makeText(getActivity(), getString(R.string.service_path_not_found_try_again), Toast.LENGTH_LONG).show();
        }
    }

    private boolean showRecordDialog(int adapterPosition)
    {
        // Long press opens the record dialog only when online.
        if (!AppSessionManager.getInstance(activity).isOfflineMode())
        {
            List<Field> row = adapter.getRowAt(adapterPosition);
            Field idField = AppHelper.getInstance(activity).findField(row, "Id");
            Field header2Field = AppHelper.getInstance(activity).findField(row, "Header2");
            Field coordinatesField = AppHelper.getInstance(activity).findField(row, "Coordinates");
            Field locationField = AppHelper.getInstance(activity).findField(row, "FlowId");
            Field barcodeField = AppHelper.getInstance(activity).findField(row, "Barcode");

            int location = -1;

            // Location stays -1 when FlowId is missing or not a number.
            if (locationField != null && !TextUtils.isEmpty(locationField.control.text))
            {
                try
                {
                    location = Integer.parseInt(locationField.control.text);
                }
                catch (NumberFormatException e)
                {

                }
            }

            String coordinates = "";
            String barcodeData = "";

            if (coordinatesField != null && !TextUtils.isEmpty(coordinatesField.control.text))
            {
                coordinates = coordinatesField.control.text;
            }

            if (barcodeField != null && !TextUtils.isEmpty(barcodeField.control.text))
            {
                barcodeData = barcodeField.control.text;
            }

            // The module comes from the tab's longPressModuleName as an index into RecordType,
            // else from the part of servicePath before the first slash: X/Y gives X.
            String longPressModuleName = activity.getTabAt(tabPosition).longPressModuleName != null ? String.valueOf(RecordType.values()[activity.getTabAt(tabPosition).longPressModuleName]) : servicePath.split("/")[0];
            String assetValidationMode = !TextUtils.isEmpty(activity.getTabAt(tabPosition).assetValidationMode) ? activity.getTabAt(tabPosition).assetValidationMode : "";

            // No dialog opens when the name is empty or is the string Null.
            if (!TextUtils.isEmpty(longPressModuleName) && !longPressModuleName.equals("Null"))
            {
                LongPressPopupDialog dialogFragment = LongPressPopupDialog.newInstance(Integer.parseInt(idField.control.text), header2Field.control.text, longPressModuleName, coordinates, location, barcodeData, assetValidationMode);
                dialogFragment.show(getFragmentManager(), "Alert");
            }
        }

        // Always false; onRowLongClick ignores this and returns true itself.
        return false;
    }

    private void refreshList(boolean makeTheListEmpty)
    {
        // true clears rows and selection and restarts at page 1; false leaves them and loads the
        // page after the last one loaded.
        if (makeTheListEmpty)
        {
            page = 1;
            this.adapter.clearInternal(items);
            selectedRows.clear();
            selectionMode = false;

            if (selectButton != null)
            {
                selectButton.setText(getString(R.string.select));
            }
        }

        loadTabs();
    }
}
