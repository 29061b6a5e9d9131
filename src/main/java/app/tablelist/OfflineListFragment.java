/*
 * Shows one tab's field groups as a sticky-header list in which each row is a module that can be
 * stored for offline use, and drives those imports. processSections reads stored form templates
 * and modules, marks rows that are already stored, and inserts or redraws the rows; bindItem turns
 * each row's ServicePath attribute flags into the card's look. Row state lives in the Field
 * objects themselves: callbacks write status text and isSuccess/isError into them and then ask the
 * adapter to redraw. The start button leads through confirmation dialogs into importFrom, which
 * fetches DefaultSelectionList rows one at a time, each callback calling the next index, and shows
 * a summary once the index passes the end.
 */
package app.tablelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.results.DetailFormsForEachOrderTypes;
import com.solrabex.zenratro.restApi.models.results.OfflineDetailForm;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.base.BaseFragment;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.zenratro.service.RequestBuilderFactory;
import app.callbacks.ResultCallback;
import app.dialog.CustomAlertDialog;
import app.dialog.SelectionSheet;
import app.dialog.SheetItem;
import app.enums.AlertType;
import app.enums.ListTemplateKind;
import app.enums.RelatedDataType;
import app.enums.TemplateType;
import app.enums.ViewAction;
import app.models.AddTemplate;
import app.models.EmptyTemplate;
import app.models.LocalModuleTabs;
import app.zenratro.callback.ApiCallback2;
import app.offline.OfflineDataStore;
import app.ui.AppHelper;
import app.ui.SecurePrefs;

public class OfflineListFragment extends BaseFragment {
    /**
     * Static, so one flag is shared by every instance of this fragment; refreshData clears it.
     */
    public static boolean refreshPending;
    /**
     * Host activity, assigned in onViewReady; the callback classes in this package reach it
     * through adapter.fragment to post UI updates.
     */
    DynamicActivity dynamicActivity;
    private UltimateRecyclerView mRecyclerView;
    protected OfflineAdapter adapter;
    private OfflineDataStore dataManager;
    /**
     * Read from the "TabPosition" argument in onCreate and stays null when the fragment has no
     * arguments; onViewReady uses it to pick the tab's areas.
     */
    private Integer tabPosition;
    private Boolean importStarted = false;
    /**
     * Guards the sticky-header decoration so a repeated setupRecyclerView call does not stack a
     * second decoration on the list.
     */
    private Boolean decorationPending = true;
    /**
     * Set by processSections when a pass throws; setupStartButton then hides the start button.
     */
    private Boolean hasError = false;
    /**
     * The one list of row field groups: the adapter holds this same instance, processSections
     * inserts into it, and importFrom walks it by index.
     */
    private final List<List<Field>> sections = new ArrayList<>();
    /**
     * Service paths of stored modules. loadImportedPaths replaces it from storage, the import-all
     * path clears it, ImportSelectionCallback appends to it, and importFrom skips
     * DefaultSelectionList rows whose path it contains.
     */
    List<String> importedPaths = new ArrayList<>();
    /**
     * Form templates read from storage; processSections matches their whichModule against the
     * first segment of a row's ServicePath.
     */
    private List<AddTemplate> offlineForms = new ArrayList<>();
    /**
     * Failed row imports of the current run, keyed by the row's Header text, so two rows with the
     * same header keep only the later message; reset after the summary sheet is shown.
     */
    private HashMap<String, String> errorMessages = new HashMap<>();
    /**
     * Set by loadImportedPaths to importedPaths.size(), the count of stored module paths, which
     * processSections compares with its row counters.
     */
    private int sectionCount = 0;
    /**
     * Set true by processSections when the stored count matches its row counters;
     * onConfirmImportNew then asks before importing again instead of starting at once.
     */
    private Boolean importComplete = false;

    /* ----------------------------------------------------------------
       Data loading, refresh, UI helpers
       ---------------------------------------------------------------- */

    /** Loads all previously imported offline form templates from storage. */
    private void loadOfflineForms() {
        // Created lazily so this works whether onViewReady or onResume reaches processSections
        // first.
        if (dataManager == null) {
            dataManager = new OfflineDataStore(dynamicActivity);
        }
        dataManager.openDatabase();
        // processSections tests offlineForms for null before looping, so a null result here only
        // skips the form-template matching.
        offlineForms = dataManager.getAllAddTemplates();
    }

    /** Re-processes sections with notify-only mode. */
    private void refreshSections() {
        // Passing true makes processSections notify the adapter instead of inserting, so the rows
        // already in sections are not added a second time.
        processSections(sections, true);
    }

    /**
     * Schedules a delayed refresh of sections (100 ms delay).
     */
    private void scheduleRefresh() {
        // A Handler built without a Looper posts to the calling thread's looper, here the thread
        // running the pull-to-refresh listener; the refresh then runs 100 ms later.
        new Handler().postDelayed(this::refreshSections, 100);
    }

    /**
     * Shows a progress dialog (loading indicator).
     */
    private void showLoadingDialog() {
        AppHelper.getInstance(getActivity()).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
    }

    /**
     * Shows a loading dialog after import confirmation.
     */
    private void showLoadingAfterImport() {
        AppHelper.getInstance(getActivity()).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
    }

    /**
     * Called when the user confirms the import-all / reimport action.
     */
    private void onConfirmImportAll(CustomAlertDialog firstDialog, CustomAlertDialog secondDialog) {
        firstDialog.dismiss();
        // Emptying importedPaths makes importFrom fetch every DefaultSelectionList row again
        // rather than skipping the ones already stored.
        importedPaths.clear();
        importStarted = true;
        adapter.notifyDataSetChanged();
        secondDialog.dismiss();
        getActivity().runOnUiThread(() -> showLoadingAfterImport());
        // Stays true for the whole run; importFrom's end step sets it back to false.
        AppSessionManager.getInstance(getActivity()).setOfflineError(true);
        try {
            // Starts the walk at row 0; each fetched row's callback calls importFrom with the next
            // index, so rows are imported one after another, not in parallel.
            importFrom(0);
        } catch (Exception e) {
            // Catches what importFrom throws while it still runs synchronously from here, such as
            // an unknown PageType text, and shows the empty state.
            stateLayout.showEmpty();
        }
    }

    /**
     * Called when the user confirms the first import warning.
     */
    private void onConfirmImportNew(CustomAlertDialog firstDialog, CustomAlertDialog secondDialog) {
        // secondDialog is the dialog whose yes button was pressed; firstDialog is kept so
        // onConfirmImportAll can dismiss it later.
        secondDialog.dismiss();
        AppSessionManager.getInstance(getActivity()).setOfflineError(true);
        // Imports at once only when the last processSections pass did not mark the list complete
        // and no module path is stored; with, say, two stored paths it asks whether to import
        // everything again instead.
        if (!importComplete && importedPaths.size() == 0) {
            importStarted = true;
            adapter.notifyDataSetChanged();
            Activity activity = getActivity();
            Objects.requireNonNull(activity);
            activity.runOnUiThread(() -> showLoadingDialog());
            AppSessionManager.getInstance(getActivity()).setOfflineError(true);
            try {
                importFrom(0);
            } catch (Exception e) {
                stateLayout.showEmpty();
            }
        } else {
            // On yes, onConfirmImportAll receives the original warning as firstDialog and this
            // warning as secondDialog and dismisses both.
            CustomAlertDialog warningDialog = RequestBuilderFactory.getInstance(getActivity())
                    .createByCodes(getString(R.string.warning), getString(R.string.before_imported), AlertType.WARNING, true, false, true);
            warningDialog.setNegativeButton(getString(R.string.hayir), Dialog::dismiss);
            warningDialog.setPositiveButton(getString(R.string.evet), confirmDialog -> onConfirmImportAll(firstDialog, confirmDialog))
                    .show();
        }
    }

    /**
     * Called when the user clicks the start button.
     */
    private void onStartAllClick(View view) {
        // This warning is passed on as firstDialog and the dialog given to the positive listener
        // as secondDialog, so the later steps can dismiss both.
        CustomAlertDialog warningDialog = RequestBuilderFactory.getInstance(getActivity())
                .createByCodes(getString(R.string.warning), getString(R.string.offline_content), AlertType.WARNING, true, false, true);
        warningDialog.setPositiveButton(getString(R.string.evet), confirmDialog -> onConfirmImportNew(warningDialog, confirmDialog));
        warningDialog.setNegativeButton(getString(R.string.hayir), Dialog::dismiss).show();
    }

    /**
     * Processes section data and updates the UI.
     * @param sections       List of field lists (one per section).
     * @param notifyOnly      If true, only notify adapter; otherwise insert new items.
     */
    private void processSections(List<List<Field>> sections, Boolean notifyOnly) {
        // A null list, such as when onViewReady finds no tabs or areas, throws in the loop and
        // ends in the catch below.
        try {
            // Reloads templates, modules, importedPaths and sectionCount from storage on each
            // pass, so the marks below reflect what is stored now.
            loadOfflineForms();
            // If this returns null, the first SelectableList or DefaultSelectionList row with a
            // ServicePath field throws in its loop and the pass ends in the catch.
            List<LocalModuleTabs> localModules = loadImportedPaths();
            // selectionListCount counts DefaultSelectionList rows and fieldCount counts
            // SelectableList rows; both feed the completeness check after the loop.
            int selectionListCount = 0;
            int fieldCount = 0;

            for (List<Field> fields : sections) {
                // Each control is looked up by name; the ServicePath checks below allow for a row
                // that lacks that field.
                Field useFilterField = AppHelper.getInstance(dynamicActivity).findField(fields, "UseFilter");
                Field pageTypeField = AppHelper.getInstance(dynamicActivity).findField(fields, "PageType");
                Field servicePathField = AppHelper.getInstance(dynamicActivity).findField(fields, "ServicePath");
                Field headerField = AppHelper.getInstance(dynamicActivity).findField(fields, "Header");
                // Enum.valueOf throws for text that names no ListTemplateKind, and a missing
                // PageType field throws too, so such a row ends the whole pass in the catch.
                ListTemplateKind pageType = ListTemplateKind.valueOf(pageTypeField.control.text);
                boolean alreadyImported = false;

                switch (pageType) {
                    case FormTemplate:
                        // Check if form template already imported
                        if (offlineForms != null) {
                            for (AddTemplate addTemplate : offlineForms) {
                                // Compares with the part before the first slash, the same key
                                // fetchOfflineForm stores as whichModule; a template saved for
                                // "orders/new" marks the row "orders/list" as imported.
                                if (addTemplate.whichModule.equals(servicePathField.control.text.split("/")[0])) {
                                    headerField.control.text2 = getString(R.string.already_import);
                                    servicePathField.control.attribute.isSuccess = true;
                                    servicePathField.control.attribute.isError = false;
                                    servicePathField.control.attribute.backgroundColor = "#008000";
                                    // Leaves only the template loop, after the first match.
                                    break;
                                }
                            }
                        }
                        break;

                    case SelectableList:
                        // Counted before the ServicePath check, so a SelectableList row without
                        // that field still counts.
                        fieldCount++;
                        // Update item count display for selectable lists
                        if (servicePathField != null) {
                            for (LocalModuleTabs module : localModules) {
                                if (module.moduleName.equals(servicePathField.control.text)) {
                                    // Reads the stored module's first tab and uses its second area
                                    // when there is more than one, otherwise the first; with areas
                                    // [A0, A1] the counts come from A1.
                                    List<Area> areas = module.data.get(0).areas;
                                    Area area = areas.get(0);
                                    if (areas.size() > 1) {
                                        area = areas.get(1);
                                    }
                                    // Writes the count only when both numbers are positive, e.g.
                                    // count 3 of totalCount 10 gives "(3 / 10)", which bindItem
                                    // shows on rows whose UseFilter is "True". The loop does not
                                    // stop at a match, so a later module with the same name wins.
                                    if (area.totalCount > 0 && area.count > 0) {
                                        servicePathField.control.text2 = "(" + area.count + " / " + area.totalCount + ")";
                                    }
                                }
                            }
                        }
                        break;

                    case DefaultSelectionList:
                        if (servicePathField != null) {
                            for (LocalModuleTabs module : localModules) {
                                if (module.moduleName.equals(servicePathField.control.text)) {
                                    // Matches the full ServicePath text, unlike the form-template
                                    // case, which uses only the first path segment.
                                    alreadyImported = true;
                                    break;
                                }
                            }
                            if (alreadyImported) {
                                headerField.control.text2 = getString(R.string.already_import);
                                servicePathField.control.attribute.isSuccess = true;
                                servicePathField.control.attribute.isError = false;
                                servicePathField.control.attribute.backgroundColor = "#008000";
                            }
                        }
                        // Counted for every DefaultSelectionList row, stored or not, and whether
                        // or not it has a ServicePath field.
                        selectionListCount++;
                        break;
                }
            }

            // Check if all sections are imported
            int totalSections = sectionCount;
            if (totalSections == selectionListCount) {
                importComplete = true;
            } else if (totalSections - fieldCount == selectionListCount - 1) {
                importComplete = true;
            }

            // The first load hands the new groups to insertInternal with this.sections as the
            // target; later passes only redraw, because the groups are already in the list.
            if (!notifyOnly) {
                adapter.insertInternal(sections, this.sections);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any exception shows the empty state and sets hasError, which hides the start button
            // when it happens before setupStartButton runs.
            stateLayout.showEmpty();
            hasError = true;
        }
    }

    /* ----------------------------------------------------------------
       Factory
       ---------------------------------------------------------------- */

    public static OfflineListFragment newInstance(int tabPosition, String servicePath, String title) {
        OfflineListFragment fragment = new OfflineListFragment();
        Bundle args = new Bundle();
        // onCreate reads "TabPosition" back under this same key.
        args.putInt("TabPosition", tabPosition);
        args.putString("ServicePath", servicePath);
        args.putString("PageHeader", title);
        fragment.setArguments(args);
        return fragment;
    }

    /* ----------------------------------------------------------------
       Import logic (private helpers)
       ---------------------------------------------------------------- */

    /**
     * Helper that fetches module tabs from the server.
     */
    private void fetchTabs(String servicePath, ResultCallback callback) {
        // Build request
        BoysController requestItem = new BoysController();
        requestItem.token = AppSessionManager.getInstance(dynamicActivity).getToken();
        requestItem.instanceName = AppSessionManager.getInstance(dynamicActivity).getInstanceName();
        requestItem.tabs = dynamicActivity.tabs;
        requestItem.id = null;
        requestItem.page = -1;

        // Its moduleName is the service path, which loadImportedPaths later reads back into
        // importedPaths and processSections matches rows against.
        LocalModuleTabs moduleTab = new LocalModuleTabs();
        moduleTab.moduleName = servicePath;
        dataManager.openDatabase();
        ZenratroService.getInstance(getActivity()).getTabs(servicePath, requestItem, new ApiCallback2<List<Tab>>(getActivity()) {
            @Override
            public void onSuccess(List<Tab> responseTabs) {
                List<List<Field>> fieldGroups = null;
                // Only the first tab's areas are searched; the first area of Select type gives up
                // its field groups to moduleTab.fields and is left with an empty list, so the
                // saved tab data does not carry them twice. With no such area, fields stays null.
                for (Area area : responseTabs.get(0).areas) {
                    if (area.type == ViewAction.Select.getValue()) {
                        fieldGroups = area.fields;
                        area.fields = new ArrayList<>();
                        break;
                    }
                }
                moduleTab.fields = fieldGroups;
                moduleTab.data = responseTabs;
                // The caller's callback is handed to saveModule; on the success path nothing here
                // calls it directly.
                dataManager.saveModule(moduleTab, callback);
            }

            @Override
            public void onComplete() { }

            @Override
            public void onFailure(Integer stringResId, String message, boolean showError) {
                // As in fetchOfflineForm, showError goes to the base class as false, and the
                // caller's callback then gets onError followed by onFinish.
                super.onFailure(stringResId, message, false);
                callback.onError(message);
                callback.onFinish();
            }
        });
    }

    /**
     * Fetches offline form templates from server and saves them locally.
     */
    private void fetchOfflineForm(String servicePath, ResultCallback callback) {
        // Only the session token and instance name are sent, without the tabs and paging values
        // that fetchTabs adds.
        BoysController requestItem = new BoysController();
        requestItem.token = AppSessionManager.getInstance(dynamicActivity).getToken();
        requestItem.instanceName = AppSessionManager.getInstance(dynamicActivity).getInstanceName();
        ZenratroService.getInstance(getActivity()).getOfflineDetail(servicePath, requestItem, new ApiCallback2<OfflineDetailForm>(getActivity()) {
            @Override
            public void onComplete() { }

            @Override
            public void onSuccess(OfflineDetailForm response) {
                dataManager.openDatabase();

                // Builds one AddTemplate per order type and passes the same callback to each
                // saveAddTemplate call.
                for (DetailFormsForEachOrderTypes orderType : response.detailFormsForEachOrderTypes) {
                    AddTemplate template = new AddTemplate();
                    // Keyed by the first path segment, the same key processSections matches and
                    // the empty template below uses.
                    template.whichModule = servicePath.split("/")[0];
                    template.servicePath = response.addButtonServicePath;
                    template.typeId = orderType.workOrderTypeId;
                    template.typeDescription = orderType.workOrderTypeDescription;
                    template.typeCode = orderType.workOrderTypeCode;
                    template.data = orderType.detailFormTemplate;

                    // Save the first field of each matching tab under the tab's text
                    for (Tab tab : template.data) {
                        // Tabs with a sub template other than None, and UploadTemplate1 tabs,
                        // store their first area's first field as JSON under the tab text; a later
                        // tab with the same text overwrites it. This needs at least one area
                        // holding one field, or get(0) throws.
                        if (tab.subTemplate != RelatedDataType.None.getValue()
                                || tab.template.intValue() == TemplateType.UploadTemplate1.getValue().intValue()) {
                            Gson gson = new Gson();
                            String defaultJson = gson.toJson(tab.areas.get(0).fields.get(0));
                            SecurePrefs.getInstance(OfflineListFragment.this.getContext(), "ZenratroPrefs").getEditor()
                                    .putString(tab.text, defaultJson)
                                    .apply();
                        }
                    }

                    // Remove default fields for specific template types
                    for (Tab tab : template.data) {
                        // Runs after the JSON step, so an UploadTemplate1 tab's first field is
                        // kept in the preferences but removed from the saved template.
                        if (tab.template.intValue() == TemplateType.FormTemplate2.getValue().intValue()
                                || tab.template.intValue() == TemplateType.UploadTemplate1.getValue().intValue()) {
                            tab.areas.get(0).fields.remove(0);
                        }
                    }

                    dataManager.saveAddTemplate(template, callback);
                }

                // One empty-list template per response, stored under the same module key and
                // without the callback.
                EmptyTemplate emptyTemplate = new EmptyTemplate();
                emptyTemplate.whichModule = servicePath.split("/")[0];
                emptyTemplate.data = response.emptyListTemplate;
                dataManager.saveEmptyTemplate(emptyTemplate);
            }

            @Override
            public void onFailure(Integer stringResId, String message, boolean showError) {
                // showError is forced to false; the caller's callback marks the row and clears the
                // offline-error flag.
                super.onFailure(stringResId, message, false);
                callback.onError(message);
                callback.onFinish();
            }
        });
    }

    /**
     * Internal: performs import logic starting from the given section index.
     */
    private void importFrom(int index) {
        // An index past the last row ends the run: with three rows, the call for index 3 closes
        // the progress dialog, clears the offline-error flag and shows either the success dialog
        // or the error sheet.
        if (index >= sections.size()) {
            AppHelper.getInstance(getActivity()).dismissProgressOnUi();
            AppSessionManager.getInstance(getActivity()).setOfflineError(false);
            if (errorMessages == null || errorMessages.size() <= 0) {
                RequestBuilderFactory.getInstance(getActivity())
                        .createByCodes(getString(R.string.title_complated), getString(R.string.tamamlandi), AlertType.SUCCESS, false, false, true)
                        .setPositiveButton(getString(R.string.tamam), Dialog::dismiss)
                        .show();
            } else {
                dynamicActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each failure becomes a sheet entry titled "header : message", and
                        // tapping one opens an error alert with that title;
                        // setDismissOnSelect(false) keeps the sheet open behind it.
                        List<SheetItem> items = new ArrayList<>();
                        for (String error : errorMessages.keySet()) {
                            SheetItem item = new SheetItem();
                            item.value = error;
                            item.title = error + " : " + errorMessages.get(error);
                            items.add(item);
                        }
                        final SelectionSheet sheet = new SelectionSheet();
                        sheet.setItems(items).setDismissOnSelect(false).setHeaderText(getString(R.string.dont_import_error)).setShowClose(true).setExpanded().setOnItemClickListener(0, (clickedSheet, view, item) -> {
                            CustomAlertDialog alert = RequestBuilderFactory.getInstance(dynamicActivity).createByCodes(getString(R.string.hata), item.title, AlertType.ERROR, false, false, true);
                            alert.setPositiveButton(getString(R.string.tamam), Dialog::dismiss).show();
                            return true;
                        }).show(dynamicActivity.getSupportFragmentManager(), sheet.getTag());
                        // Cleared inside this posted runnable, after the sheet has been built, so
                        // the next run starts with no errors.
                        errorMessages = new HashMap<>();
                    }
                });
            }
            return;
        }

        List<Field> sectionFields = sections.get(index);
        Field useFilterField = AppHelper.getInstance(dynamicActivity).findField(sectionFields, "UseFilter");
        Field servicePathField = AppHelper.getInstance(dynamicActivity).findField(sectionFields, "ServicePath");
        Field headerField = AppHelper.getInstance(dynamicActivity).findField(sectionFields, "Header");
        Field pageTypeField = AppHelper.getInstance(dynamicActivity).findField(sectionFields, "PageType");

        // A row without a PageType field returns without calling importFrom for the next index.
        if (pageTypeField == null) {
            return;
        }

        // valueOf throws on unknown text; while the walk still runs synchronously from a confirm
        // handler, that reaches the handler's catch.
        switch (ListTemplateKind.valueOf(pageTypeField.control.text)) {
            case DefaultSelectionList:
                // Rows whose path is already stored are skipped, unless the import-all path
                // cleared importedPaths first.
                if (!importedPaths.contains(servicePathField.control.text)) {
                    headerField.control.attribute.isEnabled = true;
                    // Both outcomes post to the UI thread, update this row's fields, redraw the
                    // list and only then move to the next index, which keeps the walk strictly
                    // sequential.
                    fetchTabs(servicePathField.control.text, new ResultCallback<String>() {
                        @Override
                        public void onError(String message) {
                            dynamicActivity.runOnUiThread(() -> {
                                if (headerField != null) {
                                    headerField.control.text2 = getString(R.string.import_error);
                                }
                                servicePathField.control.attribute.backgroundColor = "#FF0000";
                                servicePathField.control.attribute.isError = true;
                                servicePathField.control.attribute.isSuccess = false;
                                adapter.notifyDataSetChanged();
                                errorMessages.put(headerField.control.text, message);
                                // A failed row is recorded and the walk continues, so one failure
                                // does not stop the remaining rows.
                                importFrom(index + 1);
                            });
                        }

                        @Override
                        public void onSuccess(String result) {
                            dynamicActivity.runOnUiThread(() -> {
                                if (headerField != null) {
                                    headerField.control.text2 = getString(R.string.import_success);
                                }
                                servicePathField.control.attribute.backgroundColor = "#008000";
                                servicePathField.control.attribute.isSuccess = true;
                                servicePathField.control.attribute.isError = false;
                                adapter.notifyDataSetChanged();
                                importFrom(index + 1);
                            });
                        }

                        @Override
                        public void onFinish() { }
                    });
                } else {
                    importFrom(index + 1);
                }
                break;
            // SelectableList and FormTemplate rows are not fetched by this walk. Skipped rows
            // recurse synchronously, so a run of skipped rows nests one call per row.
            case SelectableList:
                importFrom(index + 1);
                break;
            case FormTemplate:
                importFrom(index + 1);
                break;
        }
    }

    /* ----------------------------------------------------------------
       RecyclerView setup & UI callbacks
       ---------------------------------------------------------------- */

    /**
     * Initializes the RecyclerView inside the fragment.
     */
    private void setupRecyclerView() {
        // Needs the fragment's view to exist, so this can run only from onViewReady or later.
        mRecyclerView = getView().findViewById(R.id.OfflineListTemplate1RV);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the fragment's own sections list, so an insert through either name
        // changes the same rows.
        adapter = new OfflineAdapter(sections);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        // Pull-to-refresh re-reads storage through scheduleRefresh rather than fetching from the
        // server.
        mRecyclerView.setDefaultOnRefreshListener(this::scheduleRefresh);
        if (decorationPending) {
            StickyRecyclerHeadersDecoration decoration = new StickyRecyclerHeadersDecoration(adapter);
            mRecyclerView.addItemDecoration(decoration);
            decorationPending = false;
        }
        attachStateLayout(mRecyclerView);
    }

    /**
     * Sets up the "start all" button and its click listener.
     */
    private void setupStartButton() {
        // This runs after processSections in onViewReady, so hasError already reflects the first
        // load.
        Button startButton = getView().findViewById(R.id.startAllBtn);
        if (hasError) {
            startButton.setVisibility(View.GONE);
        }
        startButton.setOnClickListener(this::onStartAllClick);
    }

    /**
     * Loads previously imported module paths from local storage.
     */
    private List<LocalModuleTabs> loadImportedPaths() {
        if (dataManager == null) {
            dataManager = new OfflineDataStore(dynamicActivity);
        }
        dataManager.openDatabase();
        List<LocalModuleTabs> modules = dataManager.getAllModules();
        // importedPaths is replaced only when the store returns modules; on null or an empty list
        // the old list stays, including paths added by ImportSelectionCallback.
        if (modules != null && modules.size() > 0) {
            List<String> paths = new ArrayList<>();
            for (LocalModuleTabs module : modules) {
                paths.add(module.moduleName);
            }
            importedPaths = paths;
        }
        // So sectionCount is the number of stored paths, e.g. 3 after three modules were saved.
        sectionCount = importedPaths.size();
        // Returns the raw store result, unchanged even when null, rather than the path list.
        return modules;
    }

    /* ----------------------------------------------------------------
       Lifecycle methods
       ---------------------------------------------------------------- */

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The host must be a DynamicActivity; the cast fails otherwise.
        dynamicActivity = (DynamicActivity) getActivity();
        if (dataManager == null) {
            dataManager = new OfflineDataStore(dynamicActivity);
            dataManager.openDatabase();
        }
        List<List<Field>> fieldGroups = null;
        // Only the first area of the tab at tabPosition supplies rows; with no tabs or areas
        // fieldGroups stays null.
        if (dynamicActivity != null && dynamicActivity.tabs.size() > 0) {
            List<Area> areas = dynamicActivity.getAreasAt(tabPosition);
            if (areas.size() > 0) {
                fieldGroups = areas.get(0).fields;
            }
        }
        // The adapter must exist before processSections, which inserts through it.
        setupRecyclerView();
        // Reset to false just before being passed, so this first pass always inserts rather than
        // only notifying.
        dynamicActivity.isPendingRefresh = false;
        processSections(fieldGroups, dynamicActivity.isPendingRefresh);
        setupStartButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt yields 0 when the key is missing.
            tabPosition = args.getInt("TabPosition");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_list_template_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads storage and redraws on each resume; rows are not inserted again.
        processSections(sections, true);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /** Clears the pending refresh flag. */
    @Override
    public void refreshData() {
        if (refreshPending) {
            refreshPending = false;
        }
    }

    /* ----------------------------------------------------------------
       Click protection
       ---------------------------------------------------------------- */

    /** Time of the last accepted click, used for the 1 second cooldown. */
    protected long lastClickTime = 0;

    /** Prevents rapid double-clicks (1 second cooldown). */
    @Override
    protected boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        // Example: last accepted click at 5000 ms, a click at 5600 is refused (600 < 1000), one at
        // 6100 is accepted. Refused clicks do not move the timer, and elapsedRealtime counts from
        // boot, so wall-clock changes do not affect it.
        if (now - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /* ----------------------------------------------------------------
       RecyclerView adapter (inner class)
       ---------------------------------------------------------------- */

    class OfflineAdapter extends UltimateViewAdapter<OfflineListFragment.OfflineAdapter.ItemHolder> {
        /** Owning fragment, used by the import callbacks. */
        final OfflineListFragment fragment = OfflineListFragment.this;
        /**
         * Same list instance as the fragment's sections field.
         */
        private final List<List<Field>> sections;

        OfflineAdapter(List<List<Field>> sections) {
            this.sections = sections;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.offline_list_template_1_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public int getAdapterItemCount() {
            return sections.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ItemHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public ItemHolder newHeaderHolder(View view) {
            return new ItemHolder(view);
        }

        @Override
        public long generateHeaderId(int position) {
            // Rows with equal SectionIndex text share one sticky header; rows without that field
            // get -1, and text that is not an integer makes parseInt throw.
            List<Field> section = sections.get(position);
            Field sectionIndexField = AppHelper.getInstance(dynamicActivity).findField(section, "SectionIndex");
            return sectionIndexField != null ? Integer.parseInt(sectionIndexField.control.text) : -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_template_header_item, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binds only positions inside the list; when the library's customHeaderView is set,
            // position 0 is left to it.
            if (position < getItemCount() && ((customHeaderView == null) ? (position < sections.size()) : (position <= sections.size()))
                    && (customHeaderView == null || position > 0)) {
                List<Field> section = sections.get(position);
                Field sectionTextField = AppHelper.getInstance(dynamicActivity).findField(section, "SectionText");
                if (sectionTextField != null) {
                    TextView sectionHeaderText = holder.itemView.findViewById(R.id.TxtHeader);
                    sectionHeaderText.setText(sectionTextField.control.text);
                }
            }
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Row views are never recycled, so visibility, alpha and colors set directly on the
            // views here cannot carry over to another row.
            holder.setIsRecyclable(false);
            // Uses the holder's current adapter position in place of the parameter.
            position = holder.getAdapterPosition();
            if (position < getItemCount() && ((customHeaderView == null) ? (position < sections.size()) : (position <= sections.size()))
                    && (customHeaderView == null || position > 0)) {
                List<Field> section = sections.get(position);
                // The Header1 control sets the colors; the Header control below supplies the text.
                applyHeaderColors(section, "Header1", holder);
                bindField(section, holder.headerText1, "Header");
                bindField(section, holder.headerText2, "Header");
                // headerText2 first gets Header's text and is then replaced by its text2, the
                // status string the import callbacks write, whenever that is non-empty.
                Field headerTextField = AppHelper.getInstance(dynamicActivity).findField(section, "Header");
                if (headerTextField != null && !TextUtils.isEmpty(headerTextField.control.text2)) {
                    holder.headerText2.setVisibility(View.VISIBLE);
                    holder.headerText2.setText(headerTextField.control.text2);
                }
                bindItem(section, "Id", holder);
            }
        }

        /** Applies header background and text colors from field attributes. */
        private void applyHeaderColors(List<Field> fields, String controlName, ItemHolder holder) {
            Field field = AppHelper.getInstance(dynamicActivity).findField(fields, controlName);
            if (field != null && field.control != null && field.control.attribute != null) {
                // Color.parseColor throws for a string it cannot read, so these attribute values
                // must be valid color strings.
                if (!TextUtils.isEmpty(field.control.attribute.backgroundColor)) {
                    holder.headerLayout.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                }
                if (!TextUtils.isEmpty(field.control.attribute.textColor)) {
                    holder.headerText1.setTextColor(Color.parseColor(field.control.attribute.textColor));
                }
            }
        }

        /** Binds a single field to a TextView, handling visibility and color. */
        private void bindField(List<Field> fields, TextView textView, String controlName) {
            Field field = AppHelper.getInstance(dynamicActivity).findField(fields, controlName);
            if (field != null) {
                textView.setText(field.control.text);
                // Reads field.attribute, not field.control.attribute; a hidden field is never set
                // back to visible here, which holds up because row views are not recycled.
                if (field.attribute != null) {
                    if (!field.attribute.visibility) {
                        textView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(field.attribute.textColor)) {
                        textView.setTextColor(Color.parseColor(field.attribute.textColor));
                    }
                }
            }
        }

        /** Main binding logic for an item — handles success/error states, filter text,
         *  icon loading, and click listeners. */
        private void bindItem(List<Field> fields, String controlName, ItemHolder holder) {
            int pos = holder.getAdapterPosition();
            Field iconUrlField = AppHelper.getInstance(dynamicActivity).findField(fields, "IconUrl");
            Field useFilterField = AppHelper.getInstance(dynamicActivity).findField(fields, "UseFilter");
            Field servicePathField = AppHelper.getInstance(dynamicActivity).findField(fields, "ServicePath");
            Field headerTextField = AppHelper.getInstance(dynamicActivity).findField(fields, "Header");
            Field pageTypeField = AppHelper.getInstance(dynamicActivity).findField(fields, "PageType");

            // Handle success state
            if (servicePathField.control.attribute.isSuccess) {
                // A stored row is dimmed, ignores clicks and shows the refresh button for
                // importing again.
                holder.cardView.setAlpha(0.5f);
                holder.cardView.setEnabled(false);
                holder.headerText2.setText(headerTextField.control.text2);
                holder.loadingBar.setVisibility(View.GONE);
                holder.filterText.setVisibility(View.GONE);
                holder.refreshButton.setVisibility(View.VISIBLE);
                holder.headerPanel.setBackgroundColor(Color.parseColor(servicePathField.control.attribute.backgroundColor));
            }

            // Handle error state
            if (servicePathField.control.attribute.isError) {
                holder.cardView.setAlpha(1);
                holder.cardView.setEnabled(true);
                holder.headerText2.setText(headerTextField.control.text2);
                holder.loadingBar.setVisibility(View.GONE);
                holder.filterText.setVisibility(View.VISIBLE);
                holder.refreshButton.setVisibility(View.GONE);
                holder.headerPanel.setBackgroundColor(Color.parseColor(servicePathField.control.attribute.backgroundColor));
            }

            // Set filter text based on UseFilter field
            if (useFilterField.control.text.equals("True")) {
                holder.filterText.setText(getString(R.string.filter));
                if (!TextUtils.isEmpty(servicePathField.control.text2)) {
                    holder.headerText2.setVisibility(View.VISIBLE);
                    holder.headerText2.setText(servicePathField.control.text2);
                    holder.cardView.setAlpha(0.5f);
                    holder.cardView.setEnabled(true);
                    holder.headerPanel.setBackgroundColor(Color.parseColor("#008000"));
                } else {
                    holder.headerText2.setVisibility(View.GONE);
                }
            } else {
                holder.filterText.setText(getString(R.string.import_module));
            }

            // Load icon image
            if (iconUrlField != null) {
                // The icon URL is the server address with IconUrl's text appended directly, so the
                // two must join without a missing or doubled slash.
                String iconUrl = AppSessionManager.getInstance(getActivity()).getServerAddress() + iconUrlField.control.text;
                AppHelper.getInstance(getActivity()).loadResizedImage(iconUrl,
                        holder.iconView,
                        ContextCompat.getDrawable(getActivity(), 2131230897),
                        R.dimen.slide_menu_icon_width,
                        R.dimen.slide_menu_icon_height);
            }

            // Set click listener
            holder.cardView.setOnClickListener(new FieldClickListener(this,
                    servicePathField, pageTypeField, headerTextField, pos, fields, useFilterField, holder));

            // Set refresh button click listener
            holder.refreshButton.setOnClickListener(view -> {
                // The refresh button sets the flag and shows the reimport look first; only
                // DefaultSelectionList and FormTemplate rows then start a fetch.
                AppSessionManager.getInstance(getActivity()).setOfflineError(true);
                if (pageTypeField != null) {
                    holder.cardView.setAlpha(1);
                    holder.cardView.setEnabled(true);
                    holder.headerText2.setText(getString(R.string.reimport));
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.loadingBar.setIndeterminate(true);
                    holder.headerPanel.setBackgroundColor(Color.parseColor("#555555"));
                    String servicePath = servicePathField.control.text;
                    switch (ListTemplateKind.valueOf(pageTypeField.control.text)) {
                        case DefaultSelectionList:
                            // ImportSelectionCallback also records the path in importedPaths on
                            // success.
                            fetchTabs(servicePath, new ImportSelectionCallback(this, headerTextField, servicePath, servicePathField, pos, fields));
                            break;
                        case FormTemplate:
                            fetchOfflineForm(servicePath, new ReimportFormCallback(this, headerTextField, servicePathField, pos, fields));
                            break;
                    }
                }
            });
        }

        /** Starts the import or opens the selection screen for the clicked item. */
        void onItemClick(Field servicePathField, Field pageTypeField, Field headerTextField, int position,
                List list, Field useFilterField, ItemHolder holder, View view) {
            // Set before any branch, including SelectableList, which opens a screen instead of
            // fetching.
            AppSessionManager.getInstance(getActivity()).setOfflineError(true);
            String servicePath = servicePathField.control.text;
            try {
                switch (ListTemplateKind.valueOf(pageTypeField.control.text)) {
                    case FormTemplate:
                        fetchOfflineForm(servicePath, new FormImportCallback(this, headerTextField, servicePathField, position, list));
                        break;
                    case SelectableList:
                        dynamicActivity.saveSelectedData(null);
                        // Only opening the selection screen is throttled by isClickAllowed; the
                        // fetch branches are not.
                        if (isClickAllowed()) {
                            Intent intent = new Intent(getActivity(), DynamicActivity.class);
                            intent.putExtra("ServicePath", servicePathField.control.text);
                            intent.putExtra("IsMultipleSelect", true);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case DefaultSelectionList:
                        // Works like ImportSelectionCallback except that it does not add the path
                        // to importedPaths.
                        fetchTabs(servicePath, new ResultCallback() {
                            private void markError(Field header, Field pathField, int itemPosition, List itemList) {
                                if (header != null) {
                                    header.control.text2 = getString(R.string.import_error);
                                }
                                Attribute attribute = pathField.control.attribute;
                                attribute.isError = true;
                                attribute.isSuccess = false;
                                attribute.backgroundColor = "#FF0000";
                                OfflineAdapter.this.notifyItemChanged(itemPosition, itemList);
                            }

                            @Override
                            public void onError(Object result) {
                                dynamicActivity.runOnUiThread(() -> markError(headerTextField, servicePathField, position, list));
                            }

                            @Override
                            public void onFinish() {
                                AppSessionManager.getInstance(getActivity()).setOfflineError(false);
                            }

                            @Override
                            public void onSuccess(Object result) {
                                if (headerTextField != null) {
                                    headerTextField.control.text2 = getString(R.string.import_success);
                                }
                                Attribute attribute = servicePathField.control.attribute;
                                attribute.isSuccess = true;
                                attribute.isError = false;
                                attribute.backgroundColor = "#008000";
                                OfflineAdapter.this.notifyItemChanged(position, list);
                            }
                        });
                        break;
                    default:
                        break;
                }
                // The loading look is shown only for rows whose UseFilter is exactly "False"; it
                // lasts until a callback's notifyItemChanged rebinds the row.
                if (useFilterField.control.text.equals("False")) {
                    holder.cardView.setAlpha(1.0f);
                    holder.cardView.setEnabled(true);
                    holder.headerText2.setVisibility(View.VISIBLE);
                    holder.headerText2.setText(getString(R.string.importing_));
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.loadingBar.setIndeterminate(true);
                    holder.headerPanel.setBackgroundColor(Color.parseColor("#555555"));
                }
            } catch (Exception e) {
                // Covers an unknown PageType and anything thrown while starting the fetch or
                // opening the screen.
                stateLayout.showEmpty();
            }
        }

        /* ----------------------------------------------------------------
           View holder
           ---------------------------------------------------------------- */

        public class ItemHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            final CardView cardView;
            final LinearLayout headerPanel;
            final TextView headerText1;
            final TextView headerText2;
            final TextView filterText;
            final LinearLayout contentPanel;
            final RelativeLayout headerLayout;
            final ProgressBar loadingBar;
            final ImageView iconView;
            final ImageView refreshButton;

            /**
             * findViewById returns null for an id missing from the inflated layout, which leaves
             * that field null.
             */
            public ItemHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                cardView = itemView.findViewById(R.id.card_view_outer);
                headerPanel = itemView.findViewById(R.id.PnlHeader);
                headerText1 = itemView.findViewById(R.id.txtHeader1);
                headerText2 = itemView.findViewById(R.id.txtHeader2);
                filterText = itemView.findViewById(R.id.txtFilter);
                contentPanel = itemView.findViewById(R.id.PnlContent1);
                headerLayout = itemView.findViewById(R.id.PnlHeader1);
                loadingBar = itemView.findViewById(R.id.loadingBar);
                iconView = itemView.findViewById(R.id.ImgIcon);
                refreshButton = itemView.findViewById(R.id.refrestBtn);
            }
        }
    }
}
