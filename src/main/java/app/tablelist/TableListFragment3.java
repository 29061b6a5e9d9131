/*
 * Shows one tab of a dynamic list screen as a paged, pull-to-refresh card list, and lets the user
 * pick records either to check out for offline work or to upload offline edits back to the server.
 * Each record is a row of Field objects found by control id ("Id", "Header2", "ServicePath" and so
 * on). fetchRecords asks the service for the current page, and addRecords appends the rows to the
 * records list, which the adapter shares. The text of the select button decides what a click does:
 * start selecting, cancel, import through syncOfflineRecords and syncRecordsRecursive, or upload
 * through importRecords and uploadOfflineRecord. Selections are kept by the host DynamicActivity
 * through saveSelectedData and loadSelectedData. The offline store holds a master list keyed by
 * path plus one saved record per checkout, so onCreate must read the arguments before onViewReady
 * uses tabPosition and servicePath.
 */
package app.tablelist;

import android.app.Activity;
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

import app.zenratro.callback.ApiCallback2;
import app.base.BaseFragment;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.RequestBuilderFactory;
import app.callbacks.ResultCallback;
import app.dialog.CustomAlertDialog;
import app.dialog.SelectionSheet;
import app.dialog.SheetItem;
import app.enums.AlertType;
import app.enums.ControlType;
import app.enums.PageType;
import app.enums.RelatedDataType;
import app.enums.RequestCode;
import app.enums.ScreenLevel;
import app.enums.TemplateType;
import app.enums.RecordType;
import app.enums.ViewAction;
import app.models.LocalServiceTabs;
import app.models.LocalTabs;
import app.longpress.DetailFormPopupFragment;
import app.longpress.FilterPopupFragment;
import app.longpress.LongPressPopupDialog;
import app.offline.OfflineDataStore;
import app.ui.AppHelper;
import app.ui.SecurePrefs;

/**
 * Fragment for one tab of a DynamicActivity. Most of its state lives in plain fields that the
 * click handlers, the asynchronous service callbacks and the adapter all read and change.
 * Callbacks move their UI work onto the main thread with runOnUiThread before they touch these
 * fields or views.
 */
public class TableListFragment3 extends BaseFragment {

    /**
     * Built in setupRecyclerView around the same records instance, so every add or clear on
     * records is what the list displays.
     */
    protected TableListAdapter adapter;
    /**
     * Host list view with pull-to-refresh and load-more. addRecords turns load-more on or off by
     * comparing records.size() with totalCount.
     */
    private UltimateRecyclerView recyclerView;
    /**
     * Found in the activity window by initSelectButton, not in this fragment's view. It stays null
     * until that runs, which is why addRecords and resetState check it first.
     */
    private TextView selectButton;
    private DynamicActivity activity;
    /**
     * Rows shown by the adapter. This list is final and is handed to TableListAdapter, so it is
     * cleared and refilled in place and never replaced.
     */
    private final List<List<Field>> records = new ArrayList<>();
    private String servicePath, pageHeader;
    /**
     * page starts at 1 and addRecords raises it after each batch, so it always names the next page
     * to request. totalCount is the area count the service reports and is the ceiling for
     * load-more.
     */
    private Integer tabPosition, page = 1, totalCount = 0;
    private String whichModule;
    /**
     * Rows picked for import or upload, in click order. uploadOfflineRecord and
     * syncRecordsRecursive walk this list by index, so it must not change while a chain is
     * running.
     */
    private final List<List<Field>> selectedRecords = new ArrayList<>();
    /**
     * Rows that syncRecordsRecursive could not check out (locked, missing fields or a failed
     * checkout). At the end of the run they are removed from selectedRecords and the list is
     * replaced with a new one.
     */
    private List<List<Field>> skippedRecords = new ArrayList<>();
    /**
     * Rows of the offline master list, loaded by markSelectedRecords. It is null until the first
     * load and an empty list when nothing is stored. syncRecordsRecursive appends these rows to
     * the newly saved master list so earlier checkouts are kept.
     */
    private List<List<Field>> offlineFields = null;
    /**
     * Static, so the flag is shared by every instance. refreshData reloads and then clears
     * it.
     */
    public static boolean refreshPending;
    /**
     * When true, the adapter shows the checkbox and lock panel on every card. onBindViewHolder
     * reads it each time it binds a card, so notifyDataSetChanged must follow any change.
     */
    private Boolean selectMode = false;
    /**
     * Code from the header tab's Content1 field, set in onViewReady for tabs after the first. When
     * it is non-empty, handleTabs searches the response for a table-list template, and
     * buildFilterTab uses it as its filter value.
     */
    private String assetCode = "";
    /**
     * Passed in through newInstance. When it is non-empty, fetchRecords replaces this tab's entry
     * in the request with the filter tab from buildFilterTab.
     */
    private String barcodeData = "";
    /**
     * Records that a selection session was started or restored. refreshRecords resets the button
     * label only when this is true.
     */
    private boolean hasSelection = false;
    /**
     * Failure text for each record, keyed by a record id or reference. It is replaced with an
     * empty map before each import or upload, and its entries feed the error sheets.
     */
    private HashMap<String, String> errorMessages = new HashMap<>();
    /**
     * Offline ids that uploaded successfully. removeSyncedRecords drops these rows from the stored
     * master list and then starts a new list.
     */
    private List<String> syncedIds = new ArrayList<>();
    /**
     * Reference returned by the server for each upload whose offline id was negative.
     * showSyncResult lists them in one alert and then replaces the map.
     */
    private HashMap<String, String> referenceNumbers = new HashMap<>();
    private long lastLoadTime = 0;

    /**
     * The framework recreates fragments through a public no-argument constructor. Arguments must
     * therefore come from the Bundle that newInstance sets and that onCreate reads.
     */
    public TableListFragment3() {
    }

    /**
     * Filter used by the Linq query in onViewReady. It matches the single field whose control id
     * is "Content1" in the header row.
     */
    private static boolean isContentField(Field field) {
        return field.control.id.equals("Content1");
    }

    /**
     * The Bundle keys written here must match the ones onCreate reads. A key that is missing comes
     * back as 0 for the tab position and null for the strings.
     */
    public static TableListFragment3 newInstance(int tabPosition, final String servicePath, String pageHeader, String whichModule, String barcodeData) {
        TableListFragment3 fragment = new TableListFragment3();
        Bundle args = new Bundle();
        args.putInt("TabPosition", tabPosition);
        args.putString("ServicePath", servicePath);
        args.putString("PageHeader", pageHeader);
        args.putString("WhichModule", whichModule);
        args.putString("BarcodeData", barcodeData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Click handler for a row of the upload error sheet. It shows that row's full "id : message"
     * title in an error alert, and returning true marks the click as handled.
     */
    private boolean showErrorDialog(SelectionSheet sheet, View view, SheetItem item) {
        RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.hata), item.title, AlertType.ERROR, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
            dialog.dismiss();
        }).show();
        return true;
    }

    /**
     * Loads the stored master list for servicePath and sets isShowChecked on each shown record
     * whose Id text equals an Id in that list. The adapter then draws a lock-for-me icon instead
     * of a checkbox. Flags are only ever set here, never cleared, and offlineFields is replaced on
     * every call.
     */
    private void markSelectedRecords() {
        OfflineDataStore store = new OfflineDataStore(activity);
        store.openDatabase();
        LocalTabs localTabs = store.getMasterService(servicePath);
        offlineFields = new ArrayList<>();
        if (localTabs != null) {
            // Only the first area of the first stored tab holds rows. Each stored row is one List
            // of Field objects.
            offlineFields.addAll(localTabs.data.get(0).areas.get(0).fields);
            for (List<Field> record : records) {
                Field recordField = AppHelper.getInstance(activity).findField(record, "Id");
                if (recordField != null) {
                    for (List<Field> offlineFieldRow : offlineFields) {
                        Field id2 = AppHelper.getInstance(activity).findField(offlineFieldRow, "Id");
                        // Ids are compared as text. For example, a shown row with Id "12" is
                        // flagged only if a stored row also has Id "12".
                        if (id2 != null && id2.control.text.equals(recordField.control.text)) {
                            recordField.control.attribute.isShowChecked = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one page of rows and updates the select button, load-more, the empty or content
     * state and the page counter. It is called from onViewReady for the cached first page and from
     * handleTabs for each fetched page.
     */
    private void addRecords(List<List<Field>> newRecords) {
        List<Tab> tabs = activity.tabs;

        // When the first tab is marked isEmptyTemplate, the first incoming row is removed before
        // display. This changes the caller's list.
        if (tabs != null && tabs.size() > 0 && activity.tabs.get(0).isEmptyTemplate) {
            newRecords.remove(0);
        }

        // Visibility follows only the batch being added. A later empty page hides the button even
        // when earlier rows are still shown.
        if (selectButton != null) {
            if (newRecords.size() == 0) {
                selectButton.setVisibility(View.GONE);
            } else {
                selectButton.setVisibility(View.VISIBLE);
            }
        }

        // Appends newRecords into records through the adapter, which also notifies the list of the
        // insert.
        adapter.insertInternal(newRecords, records);
        // Example: if the service reports a count of 45, load-more stays on while 40 rows are
        // shown and turns off once 45 are shown.
        if (records.size() >= totalCount) {
            recyclerView.disableLoadmore();
        } else {
            recyclerView.reenableLoadmore();
        }

        // With nothing to show, the list is cleared and the empty view replaces the content.
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(records);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }
        dataLoaded = true;

        // page advances on every call, including the cached first page from onViewReady, so
        // the next fetch asks for page 2.
        page++;
        // Runs after every batch so that new rows already checked out offline get their lock flag
        // before they are bound.
        markSelectedRecords();
    }

    /**
     * Retry from the error state. page is not reset, so the same page is requested again.
     */
    private void retryLoad() {
        fetchRecords();
    }
    /**
     * Pull-to-refresh path. It clears the activity's stored selection and the local one, returns
     * to page 1, empties the list and then fetches. Select mode and the label are reset only when
     * a selection session was active.
     */
    private void refreshRecords() {
        if (hasSelection){
            selectMode = false;
            selectButton.setText(getString(R.string.select));
        }
        activity.saveSelectedData(null);
        selectedRecords.clear();
        page = 1;
        adapter.clearInternal(records);
        activity.isPendingRefresh = false;
        // Stops the swipe spinner at once. Progress is shown by the state layout's loading view
        // that fetchRecords sets.
        recyclerView.setRefreshing(false);
        fetchRecords();
    }

    private void onRefresh() {
        // The no-argument Handler posts to the calling thread's looper, so the refresh runs on the
        // main thread 100 ms after the swipe.
        new Handler().postDelayed(() -> refreshRecords(), 100);
    }

    /**
     * Fetches the page that page currently names. Unlike refreshRecords, it keeps the rows and the
     * selection.
     */
    private void reloadAfterRefresh() {
        activity.isPendingRefresh = false;
        fetchRecords();
    }

    /**
     * The library's index and page arguments are ignored. The next page comes from the page field.
     */
    private void onLoadMore(int lastIndex, int currentPage) {
        new Handler().postDelayed(() -> {
            reloadAfterRefresh();
        }, 100);
    }

    /**
     * Uploads selectedRecords one at a time, starting at index. A row with no Id, no saved copy or
     * failed validation is skipped at once by recursing with index + 1. When index passes the end,
     * showSyncResult runs on the UI thread.
     */
    private void uploadOfflineRecord(int index) {
        if (index < selectedRecords.size()) {

            List<Field> record = selectedRecords.get(index);

            // Header2 holds the flow number and is used only to build the key for error messages.
            Field recordId = AppHelper.getInstance(activity).findField(record, "Id");
            Field flowNoField = AppHelper.getInstance(activity).findField(record, "Header2");
            if (recordId != null) {
                OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
                offlineDataStore.openDatabase();
                // The Id text must parse as an int. It can be negative for records created
                // offline, which decides whether a reference number is kept later.
                int offlineId = Integer.parseInt(recordId.control.text);
                int serviceId = offlineId;
                // Example: Header2 "OFF-12" splits on "-" into "OFF" and "12", giving serviceId
                // 12. Header2 "345" gives 345. Without Header2 the offline id is used.
                if (flowNoField != null) {
                    if (flowNoField.control.text.startsWith("OFF")) {
                        String[] parts = flowNoField.control.text.split("-");
                        serviceId = Integer.parseInt(parts[1]);
                    } else {
                        serviceId = Integer.parseInt(flowNoField.control.text);
                    }
                }
                // The saved copy is looked up by the offline id and the module name, the same pair
                // that onSuccess deletes.
                LocalServiceTabs savedData = offlineDataStore.getService(offlineId, whichModule);
                if (savedData != null) {

                    List<Tab> areasTab = savedData.data;
                    // This local variable hides the servicePath field, so the upload goes to the
                    // module path, not the list's path.
                    String servicePath = whichModule;

                    BoysController boysController = new BoysController();
                    boysController.token = AppSessionManager.getInstance(this.activity).getToken();
                    boysController.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
                    // Ids that are not positive are sent as 0. For example, offline id -3 is sent
                    // as id 0.
                    boysController.id = offlineId > 0 ? offlineId : 0;
                    // Only a stored changed flag of exactly 1 marks the record as edited offline.
                    boysController.offlineIsChanged = savedData.changed == 1;
                    boysController.offlineMode = true;
                    boysController.tabs = areasTab;
                    // Tabs that fail activity validation are not sent, and the chain moves on to
                    // the next row.
                    if (activity.validateTabs(areasTab)) {
                        int finalServiceId = serviceId;
                        ZenratroService.getInstance(this.activity).updateRecord(servicePath, boysController, new ApiCallback2<AddOrUpdateResultModel>(this.activity) {
                            @Override
                            public void onComplete() {
                                // The next upload starts only from this completion callback, so
                                // requests never overlap and run in selectedRecords order.
                                uploadOfflineRecord(index + 1);
                            }

                            @Override
                            public void onError(Integer errorCode, String message, boolean shouldNavigateBack) {
                                // Failures are keyed by the flow number worked out above.
                                // showSyncResult shows each one as "key : message".
                                errorMessages.put(String.valueOf(finalServiceId), message);
                            }

                            @Override
                            public void onSuccess(AddOrUpdateResultModel result) {
                                // A successful upload removes the local copy and records the id,
                                // so removeSyncedRecords can prune the master list.
                                offlineDataStore.deleteService(offlineId, whichModule);
                                syncedIds.add(String.valueOf(offlineId));
                                // Only ids below zero get a stored reference. Records that already
                                // had a server id do not.
                                if (offlineId < 0) {
                                    referenceNumbers.put(String.valueOf(offlineId), result.referanceNumber);
                                }
                            }
                        });
                    } else {
                        uploadOfflineRecord(index + 1);
                    }
                } else {
                    uploadOfflineRecord(index + 1);
                }
            } else {
                uploadOfflineRecord(index + 1);
            }
        } else {
            // Past the last row, the results are shown. The chain may end on a network thread,
            // hence runOnUiThread.
            activity.runOnUiThread(this::showSyncResult);
        }
    }

    /**
     * Ends an upload run. It clears the offline error flag, prunes the synced rows from storage,
     * then shows either the error sheet or a success alert and any new reference numbers. Finally
     * it resets the selection and reloads from page 1.
     */
    private void showSyncResult() {
        AppSessionManager.getInstance(getActivity()).setOfflineError(false);
        removeSyncedRecords();

        // On failure the sheet lists every failed record and the select mode ends here. On success
        // the mode ends when the alert's button is pressed.
        if (errorMessages != null && errorMessages.size() > 0) {
            List<SheetItem> items = new ArrayList<>();
            for (String key : errorMessages.keySet()) {
                SheetItem item = new SheetItem();
                item.value = key;
                item.title = key + " : " + errorMessages.get(key);
                items.add(item);
            }

            SelectionSheet sheet = new SelectionSheet();
            sheet.setItems(items)
                    .setDismissOnSelect(false)
                    .setFooterText(getString(R.string.kapat))
                    .setShowClose(true)
                    .setHeaderText(getString(R.string.dont_match_error))
                    .setExpanded()
                    .setOnItemClickListener(0, (itemSelectionSheet, view, itemClicked) -> showErrorDialog(itemSelectionSheet, view, itemClicked))
                    .show(activity.getSupportFragmentManager(), sheet.getTag());

            selectButton.setText(getString(R.string.select));
            selectMode = false;

        } else {
            RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.success), getString(R.string.match_success), AlertType.SUCCESS, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                resetAfterSuccess(dialog);
            }).show();
        }

        // Example: offline id "-3" with reference "R1" adds the line "OFF-3 : R1" followed by the
        // reference-number label. The minus sign comes from the key itself.
        if (referenceNumbers.size() > 0) {
            String getStr = "";
            for (String key : referenceNumbers.keySet()) {
                getStr += "OFF" + key + " : " + referenceNumbers.get(key) + " " + getString(R.string.reference_number) + "\n";
            }

            RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.created_new_record), getStr, AlertType.SUCCESS, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                dialog.dismiss();
            }).show();
        }
        // A new map is used so the next run starts with no reference numbers.
        referenceNumbers = new HashMap<>();
        AppHelper.getInstance(getActivity()).dismissProgressOnUi();
        selectedRecords.clear();
        if (records.size() > 0) {
            selectButton.setVisibility(View.VISIBLE);
        } else {
            selectButton.setVisibility(View.GONE);
        }

        // resetState sets page to 1 and clears rows and selection before fetching.
        reloadRecords(true);
    }

    /**
     * Button action of the upload success alert. It closes the alert, restores the select label
     * and reloads from page 1 once more.
     */
    private void resetAfterSuccess(CustomAlertDialog dialog) {
        dialog.dismiss();
        selectButton.setText(getString(R.string.select));
        selectMode = false;
        reloadRecords(true);
    }

    /**
     * Rewrites the stored master list without the rows in syncedIds. It reads the list by
     * servicePath and deletes it by whichModule. If no unsynced ids remain, nothing is saved
     * again, so the master entry stays removed.
     */
    private void removeSyncedRecords() {
        if (syncedIds.size() > 0) {
            OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
            offlineDataStore.openDatabase();
            LocalTabs localTabs = offlineDataStore.getMasterService(servicePath);
            offlineDataStore.deleteMasterService(whichModule);

            List<Tab> tbs = localTabs.data;
            List<String> nonSyncedIds = new ArrayList<>();
            // This keeps the old row list, and the area then gets a new empty list that is
            // refilled only with rows still waiting.
            List<List<Field>> nonSyncedItems = tbs.get(0).areas.get(0).fields;

            tbs.get(0).areas.get(0).fields = new ArrayList<>();

            for (List<Field> fieldRow : nonSyncedItems) {
                Field recordId = AppHelper.getInstance(activity).findField(fieldRow, "Id");
                // A stored row without an Id field is dropped from the rewritten list.
                if (recordId != null) {
                    if (!syncedIds.contains(recordId.control.text)) {
                        nonSyncedIds.add(recordId.control.text);
                        tbs.get(0).areas.get(0).fields.add(fieldRow);
                    }
                }
            }

            // Joins the remaining ids. For example, 4 and 5 give "4,5," and the trailing comma is
            // then cut to "4,5".
            String ids = "";
            for (String id : nonSyncedIds) {
                ids += id + ",";
            }

            if (!TextUtils.isEmpty(ids)) {
                ids = ids.substring(0, ids.lastIndexOf(","));
                LocalTabs save = new LocalTabs();
                save.id = ids;
                save.data = tbs;
                save.url = localTabs.url;
                // The entry is deleted again right before saving, so only one copy of the master
                // list exists for the module.
                offlineDataStore.deleteMasterService(whichModule);
                offlineDataStore.saveMasterService(save, null);
            }

            // A new list is used so ids from this run are not pruned again next time.
            syncedIds = new ArrayList<>();
        }
    }

    private void showLoadingDialog() {
        AppHelper.getInstance(activity).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
    }

    /**
     * Dispatches on the button's current label. R.string.select starts selecting,
     * R.string.import_module checks out the chosen rows, and R.string.cancel abandons the
     * selection. Any other label, such as the R.string.match that onCheckClicked sets in offline
     * mode, uploads offline edits.
     */
    private void onSelectButtonClicked(View view) {
        if (selectButton.getText().equals(getString(R.string.select))) {
            // The label becomes cancel only when nothing is picked yet. Otherwise it stays until a
            // checkbox click changes it.
            if (selectedRecords.size() == 0) {
                selectButton.setText(getString(R.string.cancel));
            }
            selectMode = true;
            // Lock flags come from the stored master list, which is relevant only when the app is
            // online.
            if (!AppSessionManager.getInstance(getContext()).isOfflineMode()) {
                markSelectedRecords();
            }
            hasSelection = true;
            adapter.notifyDataSetChanged();
        } else if (selectButton.getText().equals(getString(R.string.import_module))) {
            selectButton.setVisibility(View.GONE);
            errorMessages = new HashMap<>();
            hasSelection=false;
            getActivity().runOnUiThread(this::showLoadingDialog);
            List<List<Field>> selectedOfflineRecords = activity.loadSelectedData();
            List<List<Field>> newData = new ArrayList<>();
            if (selectedOfflineRecords != null) {
                for (List<Field> rowData : selectedOfflineRecords) {
                    Field recordField = AppHelper.getInstance(activity).findField(rowData, "Id");

                    if (recordField != null) {
                        boolean isExist = false;
                        // Dedupe by Id text. For example, stored rows 3 and 7 with 7 already
                        // selected add only row 3.
                        for (List<Field> selectedItem : selectedRecords) {
                            Field selectedIdField = AppHelper.getInstance(activity).findField(selectedItem, "Id");
                            if (selectedIdField != null) {
                                if (recordField.control.text.equals(selectedIdField.control.text)) {
                                    isExist = true;
                                    break;
                                }
                            }
                        }
                        if (!isExist) {
                            newData.add(rowData);
                        }
                    }
                }
                if (newData.size() > 0) {
                    selectedRecords.addAll(newData);
                }

                activity.saveSelectedData(null);
            }

            // This list is passed on and extended in syncOfflineRecords with ids already stored
            // offline.
            List<String> idList = new ArrayList<>();
            for (List<Field> fields : selectedRecords) {
                Field id = AppHelper.getInstance(activity).findField(fields, "Id");
                if (id != null) {
                    idList.add(id.control.text);
                }
            }
            String offlineSavePath = activity.getTabAt(tabPosition).offlineServicePath;
            syncOfflineRecords(offlineSavePath, idList, selectedRecords);

        } else if (selectButton.getText().equals(getString(R.string.cancel))) {
            // Cancel drops both the local and the stored selection and redraws the cards without
            // checkboxes.
            selectedRecords.clear();
            activity.saveSelectedData(null);
            selectMode = false;
            selectButton.setText(getString(R.string.select));
            adapter.notifyDataSetChanged();
        } else {
            // Upload path. It needs a network connection, otherwise a connection warning is shown
            // and nothing else changes.
            if (AppHelper.getInstance(activity).isNetworkAvailable()) {
                selectButton.setVisibility(View.GONE);
                errorMessages = new HashMap<>();
                activity.runOnUiThread(this::importRecords);
            } else {
                RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.baglanti_hatasi_title), getString(R.string.baglanti_hatasi_description), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                    dialog.dismiss();
                }).show();
            }
        }
    }

    /**
     * Starts the upload chain at the first selected row. The offline error flag stays set until
     * showSyncResult clears it. The stored selection is cleared once the chain has started,
     * because the chain reads selectedRecords.
     */
    private void importRecords() {
        AppHelper.getInstance(getActivity()).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        AppSessionManager.getInstance(getActivity()).setOfflineError(true);
        uploadOfflineRecord(0);
        activity.saveSelectedData(null);
    }

    /**
     * Asks the service for the current list state, sending the ids of every record to be held
     * offline. With that answer, syncRecordsRecursive checks out each selected row. The offline
     * error flag is set at the start and cleared on error or when the run ends.
     */
    private void syncOfflineRecords(final String offlineServicePath, List<String> selectedList, List<List<Field>> selectedFields) {
        AppSessionManager.getInstance(getActivity()).setOfflineError(true);
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(this.activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this.activity).getInstanceName();
        boysController.tabs = this.activity.tabs;
        boysController.id = null;
        // The current page is sent with the request, as in fetchRecords.
        boysController.page = page;

        OfflineDataStore dataStore = new OfflineDataStore(activity);
        dataStore.openDatabase();
        LocalTabs storedData = dataStore.getMasterService(servicePath);
        List<String> savedIds = new ArrayList<>();
        if (storedData != null) {
            // Stored ids are one comma-separated string, for example "4,5". With no master list
            // stored, the list stays empty.
            String[] split = storedData.id.split(",");
            savedIds = Arrays.asList(split);
        }

        // Example: selected [7, 9] and stored "4,5" become [7, 9, 4, 5] and are sent as "7,9,4,5".
        // This changes the caller's list.
        if (savedIds.size() > 0) {
            for (String savedId : savedIds) {
                if (!selectedList.contains(savedId)) {
                    selectedList.add(savedId);
                }
            }
        }

        String selectedIds = "";
        for (String id : selectedList) {
            // Empty ids are skipped, so a stored string with empty pieces adds no empty entries.
            if (!TextUtils.isEmpty(id)) {
                selectedIds += id + ",";
            }
        }
        if (!TextUtils.isEmpty(selectedIds)) {
            // Cuts the trailing comma left by the loop above.
            selectedIds = selectedIds.substring(0, selectedIds.lastIndexOf(","));
        }

        boysController.offlineRecordIds = selectedIds;
        final List<String> finalSavedIds = savedIds;
        final String finalSelectedIds = selectedIds;
        ZenratroService.getInstance(this.activity).getTabList(offlineServicePath, boysController, new ApiCallback2<List<Tab>>(this.activity) {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(final List<Tab> newTabs) {
                Activity host = getActivity();
                // The answer is dropped if the fragment is no longer attached to an activity.
                if (host == null) return;
                host.runOnUiThread(() -> syncRecords(finalSelectedIds, finalSavedIds, newTabs));
            }

            @Override
            public void onError(final Integer statusCode, final String message, final boolean showDialog) {
                // The base callback handles the error first. The progress dialog is then closed,
                // the flag cleared and the button shown again so the user can retry.
                super.onError(statusCode, message, showDialog);
                activity.runOnUiThread(() -> {
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                    AppSessionManager.getInstance(activity).setOfflineError(false);
                    selectButton.setVisibility(View.VISIBLE);
                });
            }

            // Starts the checkout chain at the first selected row.
            private void syncRecords(String selectedIds, List<String> savedIds, List<Tab> newTabs) {
                syncRecordsRecursive(0, selectedIds, savedIds, newTabs);
            }
        });
    }

    /**
     * Handles selectedRecords one row at a time. A row is checked out only if it has ServicePath,
     * Id and Header2, is not locked in the server's answer and is not already stored. Past the
     * last row, it builds the new master list from the rows kept and the rows stored before, and
     * saves it.
     */
    private void syncRecordsRecursive(int index, String selectedIds, List<String> savedIds, List<Tab> newTabs) {
        if (index < selectedRecords.size()) {
            List<Field> selectedRow = selectedRecords.get(index);

            Field pathField = AppHelper.getInstance(activity).findField(selectedRow, "ServicePath");
            Field idField = AppHelper.getInstance(activity).findField(selectedRow, "Id");
            Field headerField = AppHelper.getInstance(activity).findField(selectedRow, "Header2");

            boolean isLocked = false;
            // Locks are looked up in the first area of the response's first tab.
            List<List<Field>> selectedFields = newTabs.get(0).areas.get(0).fields;
            for (List<Field> item : selectedFields) {
                Field lockedField = AppHelper.getInstance(activity).findField(item, "Locked");
                Field idOfItem = AppHelper.getInstance(activity).findField(item, "Id");
                // A row counts as locked only when a response row with the same Id text has Locked
                // equal to "1".
                if (lockedField != null && idField != null) {
                    if (lockedField.control.text.equals("1")) {
                        if (idOfItem.control.text.equals(idField.control.text)) {
                            isLocked = true;
                            break;
                        }
                    }
                }
            }

            // A locked row is reported with the locked-by-other message and skipped. The checks
            // below then avoid checking it out.
            if (isLocked) {
                errorMessages.put(idField.control.text, getString(R.string.already_other_locked));
                skippedRecords.add(selectedRow);
            }

            if (pathField != null && idField != null && headerField != null) {
                // Rows already stored offline are not checked out again. They stay selected, so
                // their ids remain in the saved id string.
                if (!savedIds.contains(idField.control.text) && !isLocked) {
                    // The ServicePath text is the request path, the Id is sent as the record id,
                    // and Header2 is kept as the record's reference.
                    checkoutRecord(pathField.control.text, Integer.parseInt(idField.control.text), headerField.control.text, new ResultCallback() {
                        @Override
                        public void onError(Object errorMessage) {
                            // A failed checkout is skipped and shown in a snackbar. The chain
                            // still continues from onFinish.
                            skippedRecords.add(selectedRow);
                            Snackbar.make(recyclerView, errorMessage.toString(), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(Object successMessage) {
                            Snackbar.make(recyclerView, successMessage.toString(), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFinish() {
                            // The next row starts only once this checkout has finished, so
                            // checkouts run one after another.
                            syncRecordsRecursive(index + 1, selectedIds, savedIds, newTabs);
                        }
                    });
                } else {
                    syncRecordsRecursive(index + 1, selectedIds, savedIds, newTabs);
                }
            } else {
                skippedRecords.add(selectedRow);
                syncRecordsRecursive(index + 1, selectedIds, savedIds, newTabs);
            }
        } else {
            // The whole selection has been processed, and the tab at tabPosition of the response
            // becomes the new master list.
            OfflineDataStore offlineDataStore = new OfflineDataStore(activity);
            offlineDataStore.openDatabase();
            // This tab's rows from the server are discarded. Only checked-out rows and previously
            // stored rows are kept.
            newTabs.get(tabPosition).areas.get(0).fields = new ArrayList<>();
            for (List<Field> skipped : skippedRecords) {
                // List.remove(Object) matches by equals, so each skipped row leaves
                // selectedRecords before the ids are joined.
                selectedRecords.remove(skipped);
            }
            // The ids of rows checked out in this run are joined, then stored ids not yet in the
            // string. For example, selected ids 7, 9 and 4 with 9 skipped and stored "4,5" give
            // "7,4,5".
            String newIds = "";
            for (List<Field> selectedRow : selectedRecords) {
                Field idField = AppHelper.getInstance(activity).findField(selectedRow, "Id");
                if (idField != null) {
                    newIds += idField.control.text + ",";
                }
            }
            for (String savedId : savedIds) {
                // The leading and trailing commas make this a whole-id match. For example, with
                // newIds "14," a stored "4" is still added, because ",14," does not contain ",4,".
                if (!TextUtils.isEmpty(savedId) && !("," + newIds).contains("," + savedId + ",")) {
                    newIds += savedId + ",";
                }
            }
            if (!TextUtils.isEmpty(newIds)) {
                newIds = newIds.substring(0, newIds.lastIndexOf(","));
            }
            // A new list is used so the next run starts with no skipped rows.
            skippedRecords = new ArrayList<>();
            // The list was emptied above, so the checked-out rows are added whenever any remain.
            if (selectedRecords.size() > 0 && newTabs.get(tabPosition).areas.get(0).fields.size() == 0) {
                newTabs.get(tabPosition).areas.get(0).fields.addAll(selectedRecords);
            }

            // Rows from the earlier master list, loaded by markSelectedRecords, are appended so
            // earlier checkouts survive the new save.
            if (offlineFields != null && offlineFields.size() > 0) {
                newTabs.get(tabPosition).areas.get(0).fields.addAll(offlineFields);
            }
            LocalTabs save = new LocalTabs();
            save.id = newIds;
            save.data = newTabs;
            save.url = servicePath;
            // The save reports through this callback. Success shows a completion alert, and
            // onFinish shows the button again and any per-record errors.
            offlineDataStore.saveMasterService(save, new ResultCallback() {
                @Override
                public void onError(Object errorMessage) {
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                    RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.error_message), getString(R.string.import_error), AlertType.ERROR, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                        dialog.dismiss();
                    }).show();
                }

                @Override
                public void onSuccess(Object successMessage) {
                    AppHelper.getInstance(activity).dismissProgressOnUi();
                    // The alert is built on the UI thread because the store's callback thread is
                    // not known here.
                    activity.runOnUiThread(() -> RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.title_complated), getString(R.string.tamamlandi), AlertType.SUCCESS, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                        resetSelection(dialog);
                    }).show());
                }

                // Button action of the completion alert. It leaves select mode and reloads from
                // page 1.
                private void resetSelection(CustomAlertDialog dialog) {
                    dialog.dismiss();
                    selectButton.setText(getString(R.string.select));
                    selectMode = false;
                    reloadRecords(true);
                }

                // Runs after success or error, and then reports records that could not be
                // imported, one sheet row each.
                @Override
                public void onFinish() {
                    selectButton.setVisibility(View.VISIBLE);
                    if (errorMessages != null && errorMessages.size() > 0) {
                        List<SheetItem> items = new ArrayList<>();
                        for (String key : errorMessages.keySet()) {
                            SheetItem item = new SheetItem();
                            item.value = key;
                            item.title = key + " : " + errorMessages.get(key);
                            items.add(item);
                        }

                        SelectionSheet sheet = new SelectionSheet();
                        sheet.setItems(items)
                                .setDismissOnSelect(false)
                                .setHeaderText(getString(R.string.dont_import_error))
                                .setExpanded()
                                .setOnItemClickListener(0, (itemSelectionSheet, view, itemClicked) -> showErrorSheet(itemSelectionSheet, view, itemClicked))
                                .show(activity.getSupportFragmentManager(), sheet.getTag());
                        // Errors are cleared after display so they are not shown again next time.
                        errorMessages = new HashMap<>();
                    }
                }

                // Shows the full "id : message" text of one import error, and returning true marks
                // the click as handled.
                private boolean showErrorSheet(SelectionSheet sheet, View view, SheetItem item) {
                    RequestBuilderFactory.getInstance(activity).createByCodes(getString(R.string.hata), item.title, AlertType.ERROR, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                        dialog.dismiss();
                    }).show();
                    return true;
                }
            });
            // addAll has already copied the row references into the saved tab, so clearing
            // selectedRecords here does not change what is saved.
            AppSessionManager.getInstance(getActivity()).setOfflineError(false);
            selectedRecords.clear();
        }
    }

    /**
     * Checks out one record. It fetches the record's tabs with checkoutProgress set and stores
     * them locally as a LocalServiceTabs under currentId. The caller's ResultCallback gets
     * onFinish from the request's completion and success or error from the store save, or an error
     * when the request fails.
     */
    private void checkoutRecord(final String servicePath, final int currentId, final String recordServicePath, ResultCallback resultCallback) {
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        boysController.tabs = activity.tabs;
        boysController.id = currentId;
        boysController.page = null;
        boysController.checkoutProgress = true;
        ZenratroService.getInstance(getActivity()).getTabs(servicePath, boysController, new ApiCallback2<List<Tab>>(getActivity()) {
            @Override
            public void onComplete() {
                resultCallback.onFinish();
            }

            @Override
            public void onError(Integer errorCode, String message, boolean shouldNavigateBack) {
                // The base handler is always called with false, whatever the service reported for
                // navigating back.
                super.onError(errorCode, message, false);
                resultCallback.onError(getString(R.string.import_error));
                // Errors are keyed by the record's Header2 reference.
                errorMessages.put(String.valueOf(recordServicePath), message);
            }

            @Override
            public void onSuccess(List<Tab> tabs) {
                for (Tab newTab : tabs) {
                    // Tabs with a related sub-template or the upload template have their first row
                    // saved in secure preferences as JSON, under the tab text, and removed before
                    // the record is stored.
                    if (newTab.subTemplate != RelatedDataType.None.getValue() || newTab.template.intValue() == TemplateType.UploadTemplate1.getValue().intValue()) {
                        SecurePrefs.getInstance(getContext(), "ZenratroPrefs").getEditor().putString(newTab.text, new Gson().toJson(newTab.areas.get(0).fields.get(0))).apply();
                        newTab.areas.get(0).fields.remove(0);
                    }
                }
                LocalServiceTabs saveData = new LocalServiceTabs();
                saveData.url = servicePath;
                saveData.serviceId = currentId;
                saveData.reference = recordServicePath;
                saveData.data = tabs;
                saveData.changed = 0;
                // The module is the first path segment. For example, "WorkOrder/GetDetailForm"
                // gives "WorkOrder".
                saveData.whichModule = servicePath.split("/")[0];
                OfflineDataStore dataStore = new OfflineDataStore(activity);
                dataStore.openDatabase();
                // The caller's callback is handed to the store, so its success or error reflects
                // the save, not the request.
                dataStore.saveService(saveData, resultCallback);
            }
        });
    }

    private void initSelectionOnUiThread() {
        activity.runOnUiThread(this::initSelectButton);
    }

    /**
     * Finds the select button in the activity window and restores a selection kept by the
     * activity. The label becomes R.string.import_module, matching shown rows are marked enabled
     * and added to selectedRecords, and select mode is turned on. The click handler is attached
     * last.
     */
    private void initSelectButton() {
        selectButton = (TextView) activity.getWindow().findViewById(R.id.btnOfflineSelect);
        if (records != null && records.size() > 0) {
            selectButton.setVisibility(View.VISIBLE);
        }
        selectButton.setText(getString(R.string.select));
        List<List<Field>> selectedData = activity.loadSelectedData();
        if (selectedData != null && selectedData.size() > 0) {
            selectButton.setText(getString(R.string.import_module));
            for (List<Field> fields : selectedData) {
                Field id = AppHelper.getInstance(activity).findField(fields, "Id");
                if (id != null) {
                    for (List<Field> rec : records) {
                        Field recId = AppHelper.getInstance(activity).findField(rec, "Id");
                        if (recId != null) {
                            if (id.control.text.equals(recId.control.text)) {
                                // isEnabled is what bindCheckBox reads to show the row as checked
                                // in online mode.
                                recId.control.attribute.isEnabled = true;
                                break;
                            }
                        }
                    }
                }

                // contains compares rows with equals, so a stored row equal to one already
                // selected is not added twice.
                if (!selectedRecords.contains(fields)) {
                    selectedRecords.add(fields);
                }
            }
            selectMode = true;
            if (AppSessionManager.getInstance(getContext()).isOfflineMode() == false) {
                markSelectedRecords();
            }
            hasSelection =true;
        }

        if (selectedData != null) {
            // An empty stored list is saved as null, so later loads can treat "nothing selected"
            // as null.
            if (selectedData.size() == 0) {
                activity.saveSelectedData(null);
            }
        }
        adapter.notifyDataSetChanged();
        selectButton.setOnClickListener(this::onSelectButtonClicked);
    }

    /**
     * With shouldPageReload true the list starts over at page 1. With false the current page is
     * fetched and appended.
     */
    private void reloadRecords(boolean shouldPageReload) {
        if (shouldPageReload) {
            resetState();
        }

        fetchRecords();
    }

    /**
     * Resets paging, rows and the local selection. Unlike refreshRecords, it leaves the selection
     * stored by the activity untouched.
     */
    private void resetState() {
        page = 1;
        adapter.clearInternal(records);
        selectedRecords.clear();
        selectMode = false;
        if (selectButton != null) {
            selectButton.setText(getString(R.string.select));
        }
    }


    /**
     * Requests the page that page names for servicePath, sending the activity's tabs. The answer
     * is handled on the UI thread by handleTabs, which calls addRecords and so advances page.
     */
    private void fetchRecords() {
        stateLayout.showLoading();
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(this.activity).getToken();
        boysController.instanceName = AppSessionManager.getInstance(this.activity).getInstanceName();
        boysController.id = null;
        boysController.page = page;
        boysController.tabs = this.activity.tabs;

        // With barcode data, this tab's entry is swapped for a filter tab on the asset code. The
        // list is activity.tabs itself, so the swap also changes the activity's tabs.
        if (!TextUtils.isEmpty(barcodeData)) {
            List<Tab> tabs = activity.tabs;
            if (tabs.size() > 0) {
                tabs.remove(tabPosition.intValue());
                tabs.add(tabPosition.intValue(), buildFilterTab());
                boysController.tabs = tabs;
            } else {
                List<Tab> newArea = new ArrayList<>();
                newArea.add(buildFilterTab());
                boysController.tabs = newArea;
            }
        }

        // In offline mode the request also carries the module and the Master screen level.
        if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            boysController.whichModule = whichModule;
            boysController.offlineType = ScreenLevel.Master;
        }

        // With no tabs to send, no request is made.
        if (boysController.tabs.size() > 0) {
            ZenratroService.getInstance(getActivity()).getTabs(servicePath, boysController, new ApiCallback2<List<Tab>>(getActivity()) {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Integer errorCode, String message, boolean navigateBack) {
                    // The base handler is always called with false, whatever the service reported
                    // for navigating back.
                    super.onError(errorCode, message, false);
                    Activity host = getActivity();
                    if (host == null) return;
                    host.runOnUiThread(this::showRetryOrFinish);
                }

                // Online, the error view with its retry button is shown. In offline mode the whole
                // activity is closed instead.
                private void showRetryOrFinish() {
                    if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                        stateLayout.showError();
                    } else {
                        getActivity().finish();
                    }
                }

                // Picks which response tab supplies rows. With an asset code it takes the first
                // TableListTemplate1 or TableListTemplate2 tab and stores it into the activity at
                // tabPosition. Otherwise it takes the tab at tabPosition.
                private void handleTabs(List<Tab> tabs) {
                    int pos = 0;
                    if (!TextUtils.isEmpty(assetCode)) {
                        for (Tab tab : tabs) {
                            if (tab.template.equals(TemplateType.TableListTemplate1.getValue()) || tab.template.equals(TemplateType.TableListTemplate2.getValue())) {
                                totalCount = tabs.get(pos).areas.get(0).count;
                                addRecords(tabs.get(pos).areas.get(0).fields);
                                activity.setTab(tabPosition, tabs.get(pos));
                                break;
                            }
                            pos++;
                        }
                    } else {
                        totalCount = tabs.get(tabPosition.intValue()).areas.get(0).count;
                        addRecords(tabs.get(tabPosition.intValue()).areas.get(0).fields);
                    }

                    // When the activity had no tabs yet, it adopts the whole response and places
                    // the response's first tab at tabPosition, then adds that tab's rows too.
                    if (activity.tabs.size() == 0) {
                        activity.tabs = tabs;
                        activity.setTab(tabPosition, tabs.get(0));
                        totalCount = activity.getTabAt(tabPosition).areas.get(0).count;
                        addRecords(activity.getTabAt(tabPosition).areas.get(0).fields);
                    }
                }

                @Override
                public void onSuccess(List<Tab> tabs) {
                    activity.runOnUiThread(() -> handleTabs(tabs));
                }
            });
        }
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        activity = (DynamicActivity) getActivity();

        List<List<Field>> records2 = new ArrayList<>();
        if (activity != null) {
            List<Area> areas = activity.getAreasAt(tabPosition);
            // The cached rows and count come from the first area of this tab in the activity.
            if (areas.size() > 0) {
                records2 = areas.get(0).fields;
                totalCount = areas.get(0).count;
            }
        }

        setupRecyclerView();
        setupFabs();

        // On a fresh view page is 1, so the cached rows count as page 1 and the next fetch asks
        // for page 2.
        if (page.intValue() == 1) {
            activity.isPendingRefresh = false;
            addRecords(records2);
        }
        // Tabs after the first use their own servicePath when they have one. The first tab keeps
        // the path from the arguments.
        if (!TextUtils.isEmpty(activity.tabs.get(tabPosition).servicePath) && tabPosition > 0) {
            servicePath = activity.tabs.get(tabPosition).servicePath;
        }

        if (tabPosition > 0) {
            // The asset code comes from the Content1 field of the header tab
            Field contentField = Linq.stream(activity.tabs.get(0).areas.get(0).fields.get(0)).where(TableListFragment3::isContentField).select(e -> e).firstOrNull();
            if (contentField != null) {
                assetCode = contentField.control.text;
            }
        }

        // Java reads this as (tab allows selection and tabPosition is 0) or offline mode, so in
        // offline mode every tab gets the select button.
        if (activity.getTabAt(tabPosition).attribute.offlineSelectionButtonsVisibility && tabPosition == 0 || AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            initSelectionOnUiThread();
        }
    }

    /**
     * Must run before addRecords in onViewReady. It builds the adapter and attaches the state
     * layout that addRecords and fetchRecords use.
     */
    private void setupRecyclerView() {
        recyclerView = getView().findViewById(R.id.TableListTemplate1RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TableListAdapter(records);
        recyclerView.setAdapter(adapter);
        // A swipe goes to onRefresh, and reaching the bottom goes to onLoadMore. Both post their
        // work 100 ms later.
        recyclerView.setDefaultOnRefreshListener(this::onRefresh);
        SwipeRefreshLayout swipeToRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        swipeToRefreshLayout.setColorSchemeResources(R.color.swipeToRefreshColor);
        recyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        recyclerView.setOnLoadMoreListener(this::onLoadMore);
        // attachStateLayout sets stateLayout, which the load, empty, error and content calls all
        // use.
        attachStateLayout(recyclerView);
        stateLayout.setOnRetryClickListener(this::retryLoad);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table_list_template_1_fragment, container, false);
    }

    /**
     * Reloads from page 1 only when the static flag is set, then clears the flag.
     */
    @Override
    public void refreshData() {
        if (refreshPending) {
            reloadRecords(true);
            refreshPending = false;
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Reads the arguments written by newInstance. Without a Bundle, tabPosition stays null and
     * servicePath stays unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            servicePath = args.getString("ServicePath");
            tabPosition = args.getInt("TabPosition");
            pageHeader = args.getString("PageHeader");
            whichModule = args.getString("WhichModule");
            barcodeData = args.getString("BarcodeData");
        }
    }

    /**
     * Builds a tab with a single FilterPage area holding one row of one field. Its criterion
     * filters "Asset.Code" by the current assetCode, not by barcodeData.
     */
    private Tab buildFilterTab() {
        Field filterField = new Field();

        Criteria c = new Criteria();
        c.criteriaType = PageType.FilterPage.getValue();
        c.isExternalParam = false;
        c.isSelected = true;
        c.operator = 1;
        c.propertyName = "Asset.Code";
        c.startValue = assetCode;
        filterField.control.criterias.add(c);
        filterField.control.value = assetCode;
        filterField.control.id = "Asset";
        filterField.controlType = ControlType.ComboboxWithBarcode.getValue();


        Area filterArea = new Area();
        filterArea.type = ViewAction.FilterPage.getValue();
        List<Field> fld = new ArrayList<>();
        fld.add(filterField);
        filterArea.fields.add(fld);
        List<Tab> tablist = new ArrayList<>();
        Tab filterField2 = new Tab();
        filterField2.areas.clear();
        filterField2.areas.add(filterArea);
        tablist.add(filterField2);
        return filterField2;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Java reads the add condition as "no activity, or (add button allowed and first tab)". The
     * filter button is set up only when the app is online.
     */
    private void setupFabs() {
        boolean showAddButton = activity == null || activity.getTabAt(tabPosition.intValue()).attribute.isAddButtonVisibility.booleanValue() && tabPosition.intValue() == 0;
        FloatingActionButton addButton = getView().findViewById(R.id.FabTableListTemplate1);
        if (showAddButton) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this::onAddClicked);
        } else {
            addButton.setVisibility(View.GONE);
        }
        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            FloatingActionButton filterButton = getView().findViewById(R.id.FabTableListTemplate1Filter);
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(view -> onFilterClicked(this, view));
        }
    }

    /**
     * Long-press menu for a record, online only. It collects Id, Header2 and optional flow id,
     * coordinates and barcode, works out the module and validation mode, and opens
     * LongPressPopupDialog. It always returns false, and onItemLongClick returns true itself.
     */
    private boolean onRecordLongClicked(int position) {
        if (!AppSessionManager.getInstance(activity).isOfflineMode()) {
            List<Field> record = adapter.getRecord(position);
            Field idField = AppHelper.getInstance(activity).findField(record, "Id");
            Field header2Field = AppHelper.getInstance(activity).findField(record, "Header2");
            Field coordinatesField = AppHelper.getInstance(activity).findField(record, "Coordinates");
            Field flowIdField = AppHelper.getInstance(activity).findField(record, "FlowId");
            Field barcodeField = AppHelper.getInstance(activity).findField(record, "Barcode");

            int flowId = -1;
            String coordinate = "";
            String barcode = "";

            if (flowIdField != null && !TextUtils.isEmpty(flowIdField.control.text)) {
                // FlowId defaults to -1 and is parsed only when present and non-empty.
                flowId = Integer.valueOf(flowIdField.control.text);
            }
            if (coordinatesField != null && !TextUtils.isEmpty(coordinatesField.control.text)) {
                coordinate = coordinatesField.control.text;
            }
            if (barcodeField != null && !TextUtils.isEmpty(barcodeField.control.text)) {
                barcode = barcodeField.control.text;
            }

            String module = "";
            if (activity.getTabAt(tabPosition).longPressModuleName != null) {
                // longPressModuleName is used as an index into RecordType.values(), and the
                // constant's name becomes the module.
                module = String.valueOf(RecordType.values()[activity.getTabAt(tabPosition).longPressModuleName]);
            } else {
                // Without a configured module, the first segment of servicePath is used.
                module = servicePath.split("/")[0];
            }

            String validationMode = "";
            // The validation mode comes from the activity's copy of this tab, read at the same
            // position, and only when that row exists.
            if (activity.getTabAt(tabPosition).areas.get(0).fields.size() > position) {
                Field validationModeField = AppHelper.getInstance(activity).findField(activity.getTabAt(tabPosition).areas.get(0).fields.get(position), "AssetValidationMode");
                validationMode = validationModeField != null ? validationModeField.control.text : "";
            }

            // No popup is shown when the module is empty or the text "Null".
            if (!TextUtils.isEmpty(module) && !module.equals("Null")) {
                LongPressPopupDialog dialog = LongPressPopupDialog.newInstance(Integer.parseInt(idField.control.text), header2Field.control.text, module, coordinate, flowId, barcode, validationMode);
                dialog.show(getFragmentManager(), "Alert");
            }
        }
        return false;
    }

    /**
     * For five named modules, a detail-form popup opens with a matching title. Any other module
     * opens a new DynamicActivity on the module's GetDetailForm path and expects a
     * LIST_DATA_RELOAD result.
     */
    private void onAddClicked(View view) {
        if (isClickAllowed()) {
            if (!TextUtils.isEmpty(whichModule)) {
                switch (whichModule) {
                    case "WorkRequest": {
                        DetailFormPopupFragment dialog = DetailFormPopupFragment.newInstance(getString(R.string.add_work_request), whichModule);
                        dialog.show(getFragmentManager(), "Alert");
                        break;
                    }
                    case "WorkOrder": {
                        DetailFormPopupFragment dialog = DetailFormPopupFragment.newInstance(getString(R.string.add_work_order), whichModule);
                        dialog.show(getFragmentManager(), "Alert");
                        break;
                    }
                    case "MaterialTransaction": {
                        DetailFormPopupFragment dialog = DetailFormPopupFragment.newInstance(getString(R.string.add_material_transaction), whichModule);
                        dialog.show(getFragmentManager(), "Alert");
                        break;
                    }
                    case "DebitTransfer": {
                        DetailFormPopupFragment dialog = DetailFormPopupFragment.newInstance(getString(R.string.add_debit_transfer), whichModule);
                        dialog.show(getFragmentManager(), "Alert");
                        break;
                    }
                    case "ItemTransfer": {
                        DetailFormPopupFragment dialog = DetailFormPopupFragment.newInstance(getString(R.string.add_item_transfer), whichModule);
                        dialog.show(getFragmentManager(), "Alert");
                        break;
                    }
                    default: {
                        Intent intent = new Intent(getActivity(), DynamicActivity.class);
                        intent.putExtra("PageHeader", pageHeader);
                        intent.putExtra("ServicePath", whichModule + "/GetDetailForm");
                        startActivityForResult(intent, RequestCode.LIST_DATA_RELOAD.getValue().intValue());
                        break;
                    }
                }
            } else {
                Snackbar.make(recyclerView, getString(R.string.service_path_not_found_try_again), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the filter popup for the module. setTargetFragment lets the popup send its result back
     * to this fragment under the given request code.
     */
    private void onFilterClicked(TableListFragment3 fragment, View view) {
        if (isClickAllowed()) {
            if (!TextUtils.isEmpty(whichModule)) {
                FilterPopupFragment filterPopupFragment = FilterPopupFragment.newInstance(getString(R.string.filter), whichModule);
                filterPopupFragment.setTargetFragment(fragment, 1337);
                filterPopupFragment.show(getFragmentManager(), "Alert");
            } else {
                Snackbar.make(recyclerView, getString(R.string.service_path_not_found), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lets the host change the service path. With refresh set, shouldReload chooses between
     * starting over at page 1 and fetching the next page from the new path.
     */
    public void updateServicePath(String servicePath, boolean refresh, boolean shouldReload) {
        this.servicePath = servicePath;
        if (refresh) {
            reloadRecords(shouldReload);
        }
    }

    /**
     * Opens the record in a new DynamicActivity with its numeric Id, read-only flag, header and
     * ServicePath. Header2 is used when PageHeader is missing, and offline mode adds the Service
     * screen level. A toast is shown instead when the Id or the path is missing.
     */
    private void onRecordClicked(int position) {
        if (isClickAllowed()) {
            if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                AppSessionManager.getInstance(getActivity()).setOfflineError(false);
            }

            List<Field> recordFields = adapter.getRecord(position);
            Field idField = AppHelper.getInstance(activity).findField(recordFields, "Id");
            Field pageHeaderField = AppHelper.getInstance(activity).findField(recordFields, "PageHeader");
            if (pageHeaderField == null) {
                pageHeaderField = AppHelper.getInstance(activity).findField(recordFields, "Header2");
            }
            Field bindingFormField = AppHelper.getInstance(activity).findField(recordFields, "ServicePath");

            if (idField != null && idField.control != null && !TextUtils.isEmpty(idField.control.text)) {
                Intent intent = new Intent(getActivity(), DynamicActivity.class);
                intent.putExtra("RecordId", Integer.parseInt(idField.control.text));
                if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                    intent.putExtra("OfflineType", ScreenLevel.Service);
                }
                if (idField.control.attribute != null) {
                    intent.putExtra("IsReadonly", idField.control.attribute.isReadonly);
                }
                if (pageHeaderField != null && pageHeaderField.control != null && !TextUtils.isEmpty(pageHeaderField.control.text)) {
                    intent.putExtra("PageHeader", pageHeaderField.control.text);
                }

                if (bindingFormField != null && bindingFormField.control != null && !TextUtils.isEmpty(bindingFormField.control.text)) {
                    intent.putExtra("ServicePath", bindingFormField.control.text);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.service_path_not_found_try_again), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(getActivity(), getString(R.string.record_number), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Card adapter over the fragment's records list. As an inner class it reads the fragment's
     * selectMode and selectedRecords directly and calls the fragment's click handlers.
     */
    public class TableListAdapter extends UltimateViewAdapter<TableListAdapter.ViewHolder> {
        private final List<List<Field>> records;

        TableListAdapter(final List<List<Field>> records) {
            super();
            this.records = records;
        }

        @Override
        public int getAdapterItemCount() {
            return records.size();
        }

        @Override
        public long getItemId(final int position) {
            // Item ids are positions, so an id changes when rows are inserted or cleared.
            return position;
        }

        /**
         * Converts a list position into a records index. One is subtracted when a custom header
         * view is present, and null is returned past the end.
         */
        public List<Field> getRecord(final int index) {
            int recordIndex = index;
            if (customHeaderView != null) {
                recordIndex -= 1;
            }
            if (recordIndex < records.size()) {
                return records.get(recordIndex);
            }
            return null;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_list_template_1_item, parent, false);
            ViewHolder vh = new ViewHolder(root);
            return vh;
        }

        @Override
        public ViewHolder newHeaderHolder(final View headerView) {
            return null;
        }

        @Override
        public ViewHolder newFooterHolder(final View footerView) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(final ViewGroup viewGroup) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // The holder's current adapter position is used, not the position argument. The guards
            // below return without binding when it falls outside records.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition >= getItemCount()) {
                return;
            }
            if (customHeaderView != null) {
                if (adapterPosition > records.size()) {
                    return;
                }
            } else if (adapterPosition >= records.size()) {
                return;
            }

            if (customHeaderView != null) {
                if (adapterPosition <= 0) {
                    return;
                }
            }

            List<Field> record = records.get(adapterPosition);

            // Header colors come from the Header1 field's control attributes. Each text slot is
            // then filled from the field with the same id.
            bindBackground(record, "Header1", viewHolder);
            bindText(record, viewHolder.header1Text, "Header1");
            bindText(record, viewHolder.header2Text, "Header2");
            bindText(record, viewHolder.header3Text, "Header3");
            bindText(record, viewHolder.header4Text, "Header4");

            bindText(record, viewHolder.content1Text, "Content1");
            bindText(record, viewHolder.content2Text, "Content2");
            bindText(record, viewHolder.content3Text, "Content3");
            bindText(record, viewHolder.content4Text, "Content4");
            bindText(record, viewHolder.content5Text, "Content5");
            bindText(record, viewHolder.content6Text, "Content6");

            // A content row is shown only when its label field has text. Otherwise its whole panel
            // is hidden.
            bindLabel(record, viewHolder.contentLabel1Text, "ContentLabel1", viewHolder.contentPanel1);
            bindLabel(record, viewHolder.contentLabel2Text, "ContentLabel2", viewHolder.contentPanel2);
            bindLabel(record, viewHolder.contentLabel3Text, "ContentLabel3", viewHolder.contentPanel3);
            bindLabel(record, viewHolder.contentLabel4Text, "ContentLabel4", viewHolder.contentPanel4);
            bindLabel(record, viewHolder.contentLabel5Text, "ContentLabel5", viewHolder.contentPanel5);
            bindLabel(record, viewHolder.contentLabel6Text, "ContentLabel6", viewHolder.contentPanel6);

            Field lockedField = AppHelper.getInstance(activity).findField(record, "Locked");
            Field currentIdField = AppHelper.getInstance(activity).findField(record, "Id");
            Field offlineModeField = AppHelper.getInstance(activity).findField(record, "OfflineMode");

            viewHolder.outerCard.setOnClickListener(new RecordClickListener(this, lockedField, offlineModeField, currentIdField, adapterPosition));
            // A long press is checked against the lock fields before the record menu opens.
            viewHolder.outerCard.setOnLongClickListener(view -> onItemLongClick(lockedField, offlineModeField, currentIdField, adapterPosition, view));

            if (selectMode) {
                // In select mode the checkbox is bound first, and the lock rules below may then
                // hide it.
                bindCheckBox(record, "Id", viewHolder);
                Field statusField = AppHelper.getInstance(activity).findField(record, "OrderStatus");

                Field headerField = AppHelper.getInstance(activity).findField(record, "Header1");

                // Java reads this as (Locked is "1") or (OrderStatus exists and is not "A"). For
                // example, Locked "0" with status "B" is still treated as locked. Rows flagged
                // isShowChecked show the lock-for-me icon, and other locked rows show the
                // locked-by-other icon.
                if (lockedField != null && lockedField.control.text.equals("1") || statusField != null && !statusField.control.text.equals("A")) {
                    if (currentIdField.control.attribute.isShowChecked) {
                        viewHolder.lockedByOtherImage.setVisibility(View.GONE);
                        viewHolder.offlineCheckBox.setVisibility(View.GONE);
                        viewHolder.lockedForMeImage.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.offlineCheckBox.setVisibility(View.GONE);
                        viewHolder.lockedForMeImage.setVisibility(View.GONE);
                        viewHolder.lockedByOtherImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.offlineCheckBox.setVisibility(View.VISIBLE);
                    viewHolder.lockedForMeImage.setVisibility(View.GONE);
                    viewHolder.lockedByOtherImage.setVisibility(View.GONE);
                }

                // In offline mode every row shows its checkbox, whatever the lock rules above
                // decided.
                if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                    viewHolder.offlineCheckBox.setVisibility(View.VISIBLE);
                    viewHolder.lockedForMeImage.setVisibility(View.GONE);
                    viewHolder.lockedByOtherImage.setVisibility(View.GONE);
                }

                if (headerField != null) {
                    // The header text color tints both lock icons and the checkbox. mutate keeps
                    // the tint from reaching other views that share the drawable.
                    if (!TextUtils.isEmpty(headerField.control.attribute.textColor)) {
                        Drawable mLock = DrawableCompat.wrap(viewHolder.lockedForMeImage.getDrawable().mutate());
                        DrawableCompat.setTint(mLock, Color.parseColor(headerField.control.attribute.textColor));

                        Drawable mError = DrawableCompat.wrap(viewHolder.lockedByOtherImage.getDrawable().mutate());
                        DrawableCompat.setTint(mError, Color.parseColor(headerField.control.attribute.textColor));

                        Drawable checkBoxColor = DrawableCompat.wrap(viewHolder.offlineCheckBox.getButtonDrawable().mutate());
                        DrawableCompat.setTint(checkBoxColor, Color.parseColor(headerField.control.attribute.textColor));
                        DrawableCompat.setTintMode(checkBoxColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                // Outside select mode the whole check panel is hidden.
                viewHolder.offlineCheckPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Applies the background color of the named field to the four header panels and the check
         * panel, and its text color to the four header texts. Each color is set only when its
         * attribute is non-empty.
         */
        private void bindBackground(List<Field> record, String fieldId, ViewHolder holder) {
            Field fld = AppHelper.getInstance(activity).findField(record, fieldId);
            if (fld != null && fld.control != null && fld.control.attribute != null) {
                if (!TextUtils.isEmpty(fld.control.attribute.backgroundColor)) {
                    holder.headerPanel1.setBackgroundColor(Color.parseColor(fld.control.attribute.backgroundColor));
                    holder.headerPanel2.setBackgroundColor(Color.parseColor(fld.control.attribute.backgroundColor));
                    holder.headerPanel3.setBackgroundColor(Color.parseColor(fld.control.attribute.backgroundColor));
                    holder.headerPanel4.setBackgroundColor(Color.parseColor(fld.control.attribute.backgroundColor));
                    holder.offlineCheckPanel.setBackgroundColor(Color.parseColor(fld.control.attribute.backgroundColor));
                }

                if (!TextUtils.isEmpty(fld.control.attribute.textColor)) {
                    holder.header1Text.setTextColor(Color.parseColor(fld.control.attribute.textColor));
                    holder.header2Text.setTextColor(Color.parseColor(fld.control.attribute.textColor));
                    holder.header3Text.setTextColor(Color.parseColor(fld.control.attribute.textColor));
                    holder.header4Text.setTextColor(Color.parseColor(fld.control.attribute.textColor));
                }
            }
        }

        /**
         * Shows the field's text and makes the view visible. The field-level attribute can then
         * hide the view or recolor the text. When the field is missing, the view is left as it
         * was.
         */
        private void bindText(List<Field> record, TextView targetView, String fieldId) {
            Field fld = AppHelper.getInstance(activity).findField(record, fieldId);
            if (fld != null) {
                targetView.setText(fld.control.text);
                targetView.setVisibility(View.VISIBLE);
                if (fld.attribute != null) {
                    if (!fld.attribute.visibility) {
                        targetView.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(fld.attribute.textColor)) {
                        targetView.setTextColor(Color.parseColor(fld.attribute.textColor));
                    }
                }
            }
        }

        /**
         * Like bindText, but the whole parent panel is hidden when the field is missing or its
         * text is empty.
         */
        private void bindLabel(List<Field> record, TextView targetView, String fieldId, LinearLayout parentLayout) {
            Field fld = AppHelper.getInstance(activity).findField(record, fieldId);

            if (fld != null && !TextUtils.isEmpty(fld.control.text)) {
                parentLayout.setVisibility(View.VISIBLE);
                targetView.setText(fld.control.text);
                targetView.setVisibility(View.VISIBLE);
                if (fld.attribute != null) {
                    if (!fld.attribute.visibility) {
                        targetView.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(fld.attribute.textColor)) {
                        targetView.setTextColor(Color.parseColor(fld.attribute.textColor));
                    }
                }
            } else {
                parentLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the checkbox state for a row. Rows whose Id is in selectedRecords are marked
         * enabled. Online, the checkbox follows isEnabled. Offline, it follows membership in
         * selectedRecords. A row flagged isShowChecked shows the lock icon instead of the
         * checkbox.
         */
        private void bindCheckBox(List<Field> record, String fieldId, ViewHolder holder) {
            Field idField = AppHelper.getInstance(activity).findField(record, fieldId);
            Field pathField = AppHelper.getInstance(activity).findField(record, "ServicePath");
            AppHelper.getInstance(activity).findField(record, "Header1");
            if (idField != null) {
                // This only ever sets isEnabled. A row unchecked earlier stays unchecked because
                // onCheckClicked clears the flag itself.
                if (selectedRecords != null) {
                    for (List<Field> selecList : selectedRecords) {
                        Field selecId = AppHelper.getInstance(activity).findField(selecList, fieldId);
                        if (selecId != null) {
                            if (idField.control.text.equals(selecId.control.text)) {
                                idField.control.attribute.isEnabled = true;
                            }
                        }
                    }
                }
                if (idField.control.attribute.isEnabled) {
                    if (!AppSessionManager.getInstance(activity).isOfflineMode()) {
                        holder.offlineCheckBox.setChecked(true);
                        holder.offlineCheckBox.setSelected(true);
                    } else {
                        holder.offlineCheckBox.setChecked(false);
                        holder.offlineCheckBox.setSelected(false);
                    }
                } else {
                    holder.offlineCheckBox.setChecked(false);
                    holder.offlineCheckBox.setSelected(false);
                }

                // In offline mode membership in selectedRecords decides the check state, replacing
                // the isEnabled result above.
                if (AppSessionManager.getInstance(activity).isOfflineMode()) {
                    boolean hasAny = false;
                    for (List<Field> selectedItem : selectedRecords) {
                        Field selectedIdField = AppHelper.getInstance(activity).findField(selectedItem, fieldId);
                        if (selectedIdField != null) {
                            if (idField.control.text.equals(selectedIdField.control.text)) {
                                hasAny = true;
                                break;
                            }
                        }
                    }

                    holder.offlineCheckBox.setChecked(hasAny);
                    holder.offlineCheckBox.setSelected(hasAny);
                }

                if (idField.control.attribute.isShowChecked) {
                    holder.offlineCheckBox.setVisibility(View.GONE);
                    holder.lockedForMeImage.setVisibility(View.VISIBLE);
                } else {
                    holder.offlineCheckBox.setVisibility(View.VISIBLE);
                    holder.lockedForMeImage.setVisibility(View.GONE);
                }
            }

            holder.offlineCheckPanel.setVisibility(View.VISIBLE);

            // A new listener is attached on every bind, so it always refers to the record
            // currently shown in this holder.
            holder.offlineCheckBox.setOnClickListener((view) -> onCheckClicked(holder, record, idField, fieldId, pathField, view));
        }

        /**
         * Toggles a row in or out of selectedRecords and updates its isEnabled flag and the button
         * label. The same row is then toggled in the activity's stored selection. isSelected, not
         * isChecked, decides the direction.
         */
        private void onCheckClicked(ViewHolder holder, List<Field> record, Field idField, String fieldId, Field pathField, View view) {
            if (holder.offlineCheckBox.isSelected()) {
                holder.offlineCheckBox.setSelected(false);
                holder.offlineCheckBox.setChecked(false);
                List<Field> foundItem = new ArrayList<>();
                boolean found = false;
                for (List<Field> rec : selectedRecords) {
                    Field currentIdField = AppHelper.getInstance(activity).findField(rec, fieldId);
                    if (currentIdField != null) {
                        if (currentIdField.control.text.equals(idField.control.text)) {
                            found = true;
                            foundItem = rec;
                            break;
                        }
                    }
                }
                if (found) {
                    selectedRecords.remove(foundItem);
                }
                // When the last row is unchecked the label becomes R.string.cancel, so the next
                // button click leaves select mode.
                if (selectedRecords.size() == 0) {
                    selectButton.setText(getString(R.string.cancel));
                }
                if (idField != null) {
                    idField.control.attribute.isEnabled = false;
                }
                if (pathField != null) {
                    pathField.control.attribute.isEnabled = false;
                }
            } else {
                holder.offlineCheckBox.setSelected(true);
                holder.offlineCheckBox.setChecked(true);
                if (!selectedRecords.contains(record)) {
                    selectedRecords.add(record);
                }

                // After a check, the label sets the next button action: R.string.match leads to
                // upload in offline mode, and R.string.import_module leads to checkout when
                // online.
                if (AppSessionManager.getInstance(activity).isOfflineMode()) {
                    selectButton.setText(getString(R.string.match));
                } else {
                    selectButton.setText(getString(R.string.import_module));
                }
                if (idField != null) {
                    idField.control.attribute.isEnabled = true;
                }
            }

            // The stored selection is toggled by Id on its own. For example, a stored row with Id
            // "7" is removed when row 7 is clicked, and an unstored row is added.
            List<List<Field>> offlineRecords = activity.loadSelectedData();
            if (offlineRecords == null) {
                offlineRecords = new ArrayList<>();
            }

            boolean found = false;
            List<Field> foundItem = null;
            for (List<Field> rec : offlineRecords) {
                Field currentIdField = AppHelper.getInstance(activity).findField(rec, fieldId);
                if (currentIdField != null) {
                    Field currentFieldId = AppHelper.getInstance(activity).findField(record, fieldId);
                    if (currentFieldId != null) {
                        if (currentIdField.control.text.equals(currentFieldId.control.text)) {
                            found = true;
                            foundItem = rec;
                            break;
                        }
                    }
                }
            }
            if (found) {
                offlineRecords.remove(foundItem);
            } else {
                offlineRecords.add(record);
            }
            activity.saveSelectedData(offlineRecords);
        }

        /**
         * Gates the long press. A row with Locked "1" and OfflineMode "1" gets a warning while the
         * app is online: the lock-for-me warning if it is flagged isShowChecked, the
         * locked-by-other warning otherwise. Every other case opens the record menu, and true
         * marks the long press as handled.
         */
        private boolean onItemLongClick(Field lockedField, Field offlineModeField, Field currentIdField, int adapterPosition, View view) {
            if (lockedField != null && lockedField.control.text.equals("1")) {
                if (offlineModeField != null && offlineModeField.control.text.equals("1")) {
                    if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                        if (currentIdField != null && currentIdField.control.attribute.isShowChecked) {
                            RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.locked_click), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                                dialog.dismiss();
                            }).show();
                        } else {
                            RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.already_other_locked), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                                dialog.dismiss();
                            }).show();
                        }
                    } else {
                        onRecordLongClicked(adapterPosition);
                    }
                } else {
                    onRecordLongClicked(adapterPosition);
                }
            } else {
                onRecordLongClicked(adapterPosition);
            }
            return true;
        }

        @Override
        public long generateHeaderId(final int position) {
            return -1;
        }

        /**
         * Same lock gating as onItemLongClick, but allowed rows are opened with onRecordClicked.
         */
        void handleItemClick(Field lockedField, Field offlineModeField, Field currentIdField, int adapterPosition, View view) {
            if (lockedField != null && lockedField.control.text.equals("1")) {
                if (offlineModeField != null && offlineModeField.control.text.equals("1")) {
                    if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                        if (currentIdField != null && currentIdField.control.attribute.isShowChecked) {
                            RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.locked_click), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                                dialog.dismiss();
                            }).show();
                        } else {
                            RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.warning), getString(R.string.already_other_locked), AlertType.WARNING, false, false, true).setPositiveButton(getString(R.string.tamam), dialog -> {
                                dialog.dismiss();
                            }).show();
                        }
                    } else {
                        onRecordClicked(adapterPosition);
                    }
                } else {
                    onRecordClicked(adapterPosition);
                }
            } else {
                onRecordClicked(adapterPosition);
            }
        }

        /**
         * Holds the views of one card, looked up once from table_list_template_1_item so that
         * binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final CardView outerCard;
            public final View rootView;
            final RelativeLayout headerPanel1;
            final RelativeLayout headerPanel2;
            final RelativeLayout headerPanel3;
            final RelativeLayout headerPanel4;
            final RelativeLayout offlineCheckPanel;
            final CheckBox offlineCheckBox;
            final ImageView lockedForMeImage;
            final ImageView lockedByOtherImage;
            final TextView header1Text;
            final TextView header2Text;
            final TextView header3Text;
            final TextView header4Text;
            final TextView content1Text;
            final TextView content2Text;
            final TextView content3Text;
            final TextView content4Text;
            final TextView content5Text;
            final TextView content6Text;
            final TextView contentLabel1Text;
            final TextView contentLabel2Text;
            final TextView contentLabel3Text;
            final TextView contentLabel4Text;
            final TextView contentLabel5Text;
            final TextView contentLabel6Text;
            final LinearLayout contentPanel1;
            final LinearLayout contentPanel2;
            final LinearLayout contentPanel3;
            final LinearLayout contentPanel4;
            final LinearLayout contentPanel5;
            final LinearLayout contentPanel6;

            public ViewHolder(final View itemView) {
                super(itemView);
                rootView = itemView;
                outerCard = itemView.findViewById(R.id.card_view_outer);
                header1Text = itemView.findViewById(R.id.txtHeader1);
                header2Text = itemView.findViewById(R.id.txtHeader2);
                header3Text = itemView.findViewById(R.id.txtHeader3);
                header4Text = itemView.findViewById(R.id.txtHeader4);
                content1Text = itemView.findViewById(R.id.txtContent1);
                content2Text = itemView.findViewById(R.id.txtContent2);
                content3Text = itemView.findViewById(R.id.txtContent3);
                content4Text = itemView.findViewById(R.id.txtContent4);
                content5Text = itemView.findViewById(R.id.txtContent5);
                content6Text = itemView.findViewById(R.id.txtContent6);
                contentLabel1Text = itemView.findViewById(R.id.txtContentLabel1);
                contentLabel2Text = itemView.findViewById(R.id.txtContentLabel2);
                contentLabel3Text = itemView.findViewById(R.id.txtContentLabel3);
                contentLabel4Text = itemView.findViewById(R.id.txtContentLabel4);
                contentLabel5Text = itemView.findViewById(R.id.txtContentLabel5);
                contentLabel6Text = itemView.findViewById(R.id.txtContentLabel6);
                contentPanel1 = itemView.findViewById(R.id.PnlContent1);
                contentPanel2 = itemView.findViewById(R.id.PnlContent2);
                contentPanel3 = itemView.findViewById(R.id.PnlContent3);
                contentPanel4 = itemView.findViewById(R.id.PnlContent4);
                contentPanel5 = itemView.findViewById(R.id.PnlContent5);
                contentPanel6 = itemView.findViewById(R.id.PnlContent6);
                headerPanel1 = itemView.findViewById(R.id.PnlHeader1);
                headerPanel2 = itemView.findViewById(R.id.PnlHeader2);
                headerPanel3 = itemView.findViewById(R.id.PnlHeader3);
                headerPanel4 = itemView.findViewById(R.id.PnlHeader4);
                offlineCheckPanel = itemView.findViewById(R.id.PnlPfflineCheck);
                offlineCheckBox = itemView.findViewById(R.id.cbOffline);
                lockedForMeImage = itemView.findViewById(R.id.imgLockedOfflineForMe);
                lockedByOtherImage = itemView.findViewById(R.id.imgLockedOfflineOther);
            }
        }

    }


}
