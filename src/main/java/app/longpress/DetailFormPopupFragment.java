/*
 * Shows a dialog listing the types for the chosen form, and on a tap opens a DynamicActivity for
 * that type. newInstance stores the header and form name, which onCreate reads back;
 * onActivityCreated then builds the views, and after a short delay resolveServicePath picks an
 * endpoint and fetchList requests tabs. processTabs turns the returned tabs into rows,
 * onItemsLoaded hands them to the adapter, and the adapter sizes the recycler from the heights of
 * its bound rows. The fragment's items list is the adapter's backing list, and in offline mode
 * workOrderTypes is filled in the same order so that a tapped position indexes both.
 */
package app.longpress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.GetDetailFormPageItem;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.google.android.material.snackbar.Snackbar;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.zenratro.callback.ApiCallback2;
import app.models.AddTemplate;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.enums.RequestCode;
import app.enums.ScreenLevel;
import app.enums.ViewAction;
import app.ui.AppHelper;
import loading.RecyclerLoadingHelper;

/**
 * Dialog that lists the types the user can pick to open a new detail form.
 */
public class DetailFormPopupFragment extends DialogFragment {

    /**
     * Header text read from the arguments in onCreate and shown above the list.
     */
    private String popupHeader;
    /**
     * Form name read from the arguments; it selects the service path and the extras sent on a tap.
     * It stays null when the fragment has no arguments, and a switch on a null String throws
     * NullPointerException.
     */
    private String whichForm;
    /**
     * Host activity, cast in setUpViews; resolveServicePath reads the add button service path of
     * its selected tab.
     */
    private DynamicActivity activity;

    /**
     * Components relative to the layout
     */

    private RelativeLayout popupLayout;
    /**
     * Shows loading, empty and error states over the recycler; its retry button runs
     * reloadClickListener.
     */
    private RecyclerLoadingHelper listHelper;

    /**
     * Recycler related variables
     */

    private UltimateRecyclerView recycler;

    private DetailFormAdapter adapter;
    /**
     * Passed to the adapter by reference, so inserting or clearing through the adapter changes
     * this very list.
     */
    private final List<GetDetailFormPageItem> items = new ArrayList<>();
    /**
     * Endpoint passed to getTabs; set by resolveServicePath and null until then.
     */
    private String servicePath;

    /**
     * Paging and list variables
     */

    private Integer page = 1;
    /**
     * Filled only in offline mode, in the same order as the rows, so the click handler can fetch
     * the tapped row's type by position.
     */
    private List<AddTemplate> workOrderTypes;
    /**
     * Sum of the bound rows' heights, which becomes the recycler's height.
     */
    private Integer listHeight = 0;

    /**
     * Sets up views
     */

    private void setUpViews() {
        // getView only returns the layout after onCreateView, which is why this method runs from
        // onActivityCreated.
        popupLayout = getView().findViewById(R.id.PnlGetDetailFormPopup);

        // Throws ClassCastException if the host is not a DynamicActivity.
        activity = (DynamicActivity) getActivity();
        setUpRecycler(getView());

        // Defers the first load by 100 ms instead of running it during setup.
        new Handler().postDelayed(this::reloadDelayed, 100);

        TextView txtGetDetailFormPopupTypeHeader = getView().findViewById(R.id.TxtGetDetailFormPopupTypeHeader);
        txtGetDetailFormPopupTypeHeader.setText(popupHeader);

        Button btnCancel = getView().findViewById(R.id.BtnIptal);
        btnCancel.setOnClickListener(this::onCancelClicked);
    }

    /**
     * onClick event for no service path snackbar
     */

    private void dismissFromSnackbar(View v) {
        dismiss();
    }

    /**
     * Starts the first load shortly after the views are set up
     */

    private void reloadDelayed() {
        resolveServicePath();
    }

    /**
     * Dismisses the fragment
     *
     * @param view current button view
     */

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Adds the loaded items to the list and updates load more, empty state and popup height
     *
     * @param items current items from the popup call
     */

    private void onItemsLoaded(List<GetDetailFormPageItem> items) {
        if (page == 1) {
            recycler.disableLoadmore();
        }
        // Passes the new batch and the shared backing list to the library's insert helper, so the
        // batch lands in the list the adapter reads.
        adapter.insertInternal(items, this.items);

        if (this.items.size() >= 0) {
            recycler.disableLoadmore();
        } else {
            recycler.reenableLoadmore();
        }

        // No rows shows the empty state; one to four rows shrink the popup to wrap its content,
        // while longer lists keep the layout's height.
        if (adapter.getItemCount() == 0) {
            listHelper.showEmpty();
        } else if (adapter.getItemCount() <= 4) {
            setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Advances the page so the next fetchList asks for the following page; the retry listener
        // resets it to 1.
        page += 1;

    }

    /**
     * Returns a new instance of the fragment
     */

    public static DetailFormPopupFragment newInstance(String popupHeader, String whichForm) {
        DetailFormPopupFragment fragment = new DetailFormPopupFragment();

        // Arguments travel in a Bundle under the same keys onCreate reads, so they are kept when
        // the fragment is re-created.
        Bundle args = new Bundle();

        args.putString("PopupHeader", popupHeader);
        args.putString("WhichForm", whichForm);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Styles single views in the adapter (varies based on column style)
     */

    private void bindItemStyle(GetDetailFormPageItem item, DetailFormAdapter.DetailFormViewHolder holder) {
        // Unstyled rows are reset, since their views may be recycled from styled rows.
        if (item == null) {
            return;
        }
        // A row is painted only when PaintTheOption is exactly "1"; Color.parseColor throws
        // IllegalArgumentException if BackgroundColor is not a colour string it accepts.
        if (!TextUtils.isEmpty(item.PaintTheOption) && item.PaintTheOption.equals("1")) {
            holder.itemView.setBackgroundColor(Color.parseColor(item.BackgroundColor));
        } else {
            holder.itemView.setBackground(holder.defaultBackground);
        }
        // Bold follows the same rule: only "1" gives bold, and any other value sets normal weight.
        if (!TextUtils.isEmpty(item.Bold) && item.Bold.equals("1")) {
            holder.typeText.setTypeface(null, Typeface.BOLD);
        } else {
            holder.typeText.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Sets up the recycler and its item click handling
     */

    private void setUpRecycler(View rootView) {
        recycler = rootView.findViewById(R.id.GetDetailFormPopupRecycler);
        // The recycler's height is set later from the row heights, so it is not declared fixed
        // size.
        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new DetailFormAdapter(items);
        recycler.setAdapter(adapter);

        recycler.hideEmptyView();

        // Taps are caught by one touch listener on the inner RecyclerView rather than by per-row
        // listeners; a long press does nothing.
        recycler.mRecyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(recycler.mRecyclerView, new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View clickedView, int position) {
                // getItem returns null for a position past the list end, and every branch below
                // reads item.ContentText.
                GetDetailFormPageItem item = adapter.getItem(position);
                // Each case opens DynamicActivity for a result with LIST_DATA_RELOAD and then
                // dismisses the popup; the case decides which service path and type id extras are
                // sent.
                switch (whichForm) {
                    case "WorkRequest":
                        Intent workOrderTypeWorkRequestIntent = new Intent(getActivity(), DynamicActivity.class);
                        workOrderTypeWorkRequestIntent.putExtra("PageHeader", item.ContentText);
                        // Online, the row's own ServicePath is forwarded; offline, the type at the
                        // same position in workOrderTypes supplies the path, type id, offline
                        // screen level and module.
                        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                            workOrderTypeWorkRequestIntent.putExtra("ServicePath", item.ServicePath);
                        } else {
                            AddTemplate workOrderType = workOrderTypes.get(position);
                            workOrderTypeWorkRequestIntent.putExtra("ServicePath", workOrderType.servicePath);
                            workOrderTypeWorkRequestIntent.putExtra("WorkOrderTypeId", workOrderType.typeId);
                            workOrderTypeWorkRequestIntent.putExtra("OfflineType", ScreenLevel.PopupDetail);
                            workOrderTypeWorkRequestIntent.putExtra("WhichModule", whichForm);
                        }
                        startActivityForResult(workOrderTypeWorkRequestIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                        dismiss();
                        break;
                    case "ItemTransfer":
                        Intent itemTransferIntent = new Intent(getActivity(), DynamicActivity.class);
                        itemTransferIntent.putExtra("PageHeader", item.ContentText);
                        // Builds the path from the form name, giving "ItemTransfer/GetDetailForm",
                        // and sends the row's ContentId as the transfer type id.
                        itemTransferIntent.putExtra("ServicePath", whichForm + "/GetDetailForm");
                        itemTransferIntent.putExtra("ItemTransferTypeId", item.ContentId);
                        startActivityForResult(itemTransferIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                        dismiss();
                        break;
                    case "DebitTransfer":
                        Intent debitTransferIntent = new Intent(getActivity(), DynamicActivity.class);
                        debitTransferIntent.putExtra("PageHeader", item.ContentText);
                        debitTransferIntent.putExtra("ServicePath", whichForm + "/GetDetailForm");
                        debitTransferIntent.putExtra("DebitTransferTypeId", item.ContentId);
                        startActivityForResult(debitTransferIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                        dismiss();
                        break;
                    case "MaterialTransaction":
                        Intent materialTransactionIntent = new Intent(getActivity(), DynamicActivity.class);
                        materialTransactionIntent.putExtra("PageHeader", item.ContentText);
                        materialTransactionIntent.putExtra("ServicePath", whichForm + "/GetDetailForm");
                        materialTransactionIntent.putExtra("MaterialTransactionTypeId", item.ContentId);
                        startActivityForResult(materialTransactionIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                        dismiss();
                        break;
                    case "WorkOrder":
                        Intent workOrderTypeWorkOrderIntent = new Intent(getActivity(), DynamicActivity.class);
                        workOrderTypeWorkOrderIntent.putExtra("PageHeader", item.ContentText);
                        // Online work orders use the built path "WorkOrder/GetDetailForm" with the
                        // row's ContentId; the offline branch matches the WorkRequest one.
                        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                            workOrderTypeWorkOrderIntent.putExtra("ServicePath", whichForm + "/GetDetailForm");
                            workOrderTypeWorkOrderIntent.putExtra("WorkOrderTypeId", item.ContentId);
                        } else {
                            AddTemplate workOrderType = workOrderTypes.get(position);
                            workOrderTypeWorkOrderIntent.putExtra("ServicePath", workOrderType.servicePath);
                            workOrderTypeWorkOrderIntent.putExtra("WorkOrderTypeId", workOrderType.typeId);
                            workOrderTypeWorkOrderIntent.putExtra("OfflineType", ScreenLevel.PopupDetail);
                            workOrderTypeWorkOrderIntent.putExtra("WhichModule", whichForm);
                        }
                        startActivityForResult(workOrderTypeWorkOrderIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                        dismiss();
                        break;
                    default:
                        // Unknown form names send only the page header, with no service path.
                        Intent defaultIntent = new Intent(getActivity(), DynamicActivity.class);
                        defaultIntent.putExtra("PageHeader", item.ContentText);
                        startActivityForResult(defaultIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                        dismiss();
                        break;
                }
            }

            @Override
            public void onItemLongClick(RecyclerView parent, View clickedView, int position) {
                /*
                 * Default do nothing
                 */
            }
        }));

        // The helper wraps the configured recycler; its retry button reloads from the first page.
        listHelper = new RecyclerLoadingHelper(getContext(), recycler);
        listHelper.setOnRetryClickListener(reloadClickListener);
    }

    /**
     * On retry click behavior for errors
     */

    private final View.OnClickListener reloadClickListener = view -> {
        // Starts again from page 1 and empties the shared list before reloading, so a retry does
        // not add a second copy of the batch.
        page = 1;
        adapter.clearInternal(items);
        resolveServicePath();
    };

    /**
     * Adapter for the popup list
     */

    public class DetailFormAdapter extends UltimateViewAdapter<DetailFormAdapter.DetailFormViewHolder> {

        /**
         * Same list object as the fragment's items field.
         */
        private final List<GetDetailFormPageItem> items;
        /**
         * Maps each adapter position to the last measured height of the row bound there.
         */
        private final SparseIntArray rowHeights = new SparseIntArray();

        DetailFormAdapter(List<GetDetailFormPageItem> items) {
            this.items = items;
        }

        /**
         * Records a bound row's height and sets the list height to the sum of row heights
         */

        private void updateListHeight(DetailFormViewHolder holder) {
            // Each row's height is stored by position and summed. For example, three 48 px rows
            // give a 144 px recycler.
            int position = holder.getAdapterPosition();
            // A holder no longer attached to the adapter has no position and is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Keying by position means a rebound row replaces its old height instead of being
            // counted twice.
            rowHeights.put(position, holder.itemView.getHeight());
            listHeight = 0;
            for (int i = 0; i < rowHeights.size(); i++) {
                // Entries at positions at or past the current item count, left from a longer list,
                // are left out of the sum.
                if (rowHeights.keyAt(i) < getItemCount()) {
                    listHeight += rowHeights.valueAt(i);
                }
            }
            // The sum is written straight into the recycler's layout params, overriding its layout
            // height.
            ViewGroup.LayoutParams params = recycler.getLayoutParams();
            params.height = listHeight;
            recycler.setLayoutParams(params);
        }

        public GetDetailFormPageItem getItem(int position) {
            // A custom header takes position 0, so positions shift down by one to index the list.
            if (customHeaderView != null) {
                position--;
            }
            // Positions past the list end give null rather than throwing.
            if (position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Sets items in current position to inner cell representation
         */

        @Override
        public void onBindViewHolder(DetailFormViewHolder holder, int position) {

            int size = items.size();

            // Positions beyond the adapter's count bind nothing.
            if (position >= getItemCount()) {
                return;
            }

            if (!((customHeaderView != null ? position <= size : position < size)) || (customHeaderView != null && position <= 0)) {
                return;
            }

            GetDetailFormPageItem item = items.get(position);

            holder.typeText.setText(item.ContentText);

            bindItemStyle(item, holder);

            // The height is read in a posted task because the row has not been measured yet while
            // it is being bound.
            holder.itemView.post(() -> updateListHeight(holder));
        }

        /**
         * Sets view representation
         */

        @Override
        public DetailFormAdapter.DetailFormViewHolder onCreateViewHolder(ViewGroup parent) {
            // Inflated without attaching to the parent; the recycler attaches rows itself.
            return new DetailFormViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.get_detail_form_popup_item, parent, false));
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        /**
         * These header and footer hooks return null or -1, so the adapter supplies no header or
         * footer holders of its own.
         */
        @Override
        public DetailFormViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public DetailFormViewHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        }

        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        /**
         * Holds a row's view and its type text
         */

        public class DetailFormViewHolder extends RecyclerView.ViewHolder {
            final View itemView;
            final TextView typeText;
            /**
             * Captured before any styling, so bindItemStyle can restore the row's layout
             * background.
             */
            final Drawable defaultBackground;

            public DetailFormViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                typeText = itemView.findViewById(R.id.TxtGetDetailFormPopupType);
                defaultBackground = itemView.getBackground();
            }
        }
    }

    /**
     * Sets the popup layout's height; onItemsLoaded passes WRAP_CONTENT for short lists.
     */
    private void setPopupHeight(int height) {
        ViewGroup.LayoutParams params = popupLayout.getLayoutParams();
        params.height = height;
        popupLayout.setLayoutParams(params);
    }

    /**
     * Turns the loaded tabs into popup items; in offline mode the tabs are work order types
     */

    private void processTabs(List<Tab> tabs) {
        // Online, the areas of each tab are read; offline, each tab is treated as an AddTemplate.
        List<GetDetailFormPageItem> detailFormItems = new ArrayList<>();
        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            for (Tab tab : tabs) {
                List<Area> areas = tab.areas;

                for (Area area : areas) {
                    // For WorkRequest every area's field groups become rows with a header and a
                    // service path, whatever the area type; other forms read only areas of the
                    // Select type.
                    if (whichForm.equals("WorkRequest")) {
                        // A single option opens its form right away
                        if (area.fields.size() == 1) {
                            GetDetailFormPageItem detailFormPageItem = new GetDetailFormPageItem();
                            detailFormPageItem.ServicePath = getFieldText(area.fields.get(0), "ServicePath");
                            detailFormPageItem.ContentText = getFieldText(area.fields.get(0), "Header");

                            Intent workRequestTypeIntent = new Intent(getActivity(), DynamicActivity.class);
                            workRequestTypeIntent.putExtra("PageHeader", detailFormPageItem.ContentText);
                            workRequestTypeIntent.putExtra("ServicePath", detailFormPageItem.ServicePath);
                            startActivityForResult(workRequestTypeIntent, RequestCode.LIST_DATA_RELOAD.getValue());
                            dismiss();
                            // Returning here skips onItemsLoaded, so no rows are shown, and any
                            // remaining tabs and areas are not read.
                            return;
                        }

                        // Each inner field list describes one option; two lists give two rows.
                        for (List<Field> fields : area.fields) {
                            GetDetailFormPageItem detailFormPageItem = new GetDetailFormPageItem();
                            detailFormPageItem.ContentText = getFieldText(fields, "Header");
                            detailFormPageItem.ServicePath = getFieldText(fields, "ServicePath");
                            detailFormItems.add(detailFormPageItem);
                        }
                    } else if (area.type.equals(ViewAction.Select.getValue())) {
                        for (List<Field> fields : area.fields) {
                            GetDetailFormPageItem detailFormPageItem = new GetDetailFormPageItem();
                            // ContentId must hold an integer string; a missing field gives "",
                            // which Integer.parseInt rejects with NumberFormatException.
                            detailFormPageItem.ContentId = Integer.parseInt(getFieldText(fields, "ContentId"));
                            detailFormPageItem.ContentText = getFieldText(fields, "ContentText");
                            detailFormPageItem.Content = getFieldText(fields, "Content");
                            detailFormPageItem.SubContent = getFieldText(fields, "SubContent");
                            detailFormPageItem.Bold = getFieldText(fields, "Bold");
                            detailFormPageItem.BackgroundColor = getFieldText(fields, "BackgroundColor");
                            detailFormPageItem.PaintTheOption = getFieldText(fields, "PaintTheOption");
                            detailFormItems.add(detailFormPageItem);
                        }
                    }
                }
            }
        } else {
            // Rebuilt on every offline load and kept in step with the rows added below.
            workOrderTypes = new ArrayList<>();

            for (Tab tab : tabs) {
                // Offline results are cast to AddTemplate; a Tab of any other kind throws
                // ClassCastException.
                AddTemplate workOrderType = (AddTemplate) tab;
                GetDetailFormPageItem detailFormPageItem = new GetDetailFormPageItem();
                detailFormPageItem.ContentId = workOrderType.typeId;
                detailFormPageItem.SubContent = workOrderType.typeDescription;
                detailFormPageItem.Content = workOrderType.typeCode;
                // Row text joins code and description, so code A1 with description Pump gives
                // "(A1) Pump".
                detailFormPageItem.ContentText = "(" + workOrderType.typeCode + ") " + workOrderType.typeDescription;
                detailFormItems.add(detailFormPageItem);
                workOrderTypes.add(workOrderType);
            }

            // Offline loads also hide the loading view here, besides the delayed hide in onStart.
            listHelper.getLoadingView().setVisibility(View.GONE);

        }
        // Both branches end here, except the single-option WorkRequest case, which returned early.
        onItemsLoaded(detailFormItems);

    }

    private String getFieldText(List<Field> fields, String key) {
        // Fields are found by key through AppHelper; a missing key gives an empty string rather
        // than null.
        Field field = AppHelper.getInstance(getActivity()).findField(fields, key);

        if (field != null) {
            return field.control.text;
        } else {
            return "";
        }
    }

    /**
     * Picks the service path for the active form and loads the list
     */

    private void resolveServicePath() {
        // Each known form maps to a fixed select-list endpoint and then loads; unknown names show
        // a lasting snackbar whose action dismisses the popup.
        switch (whichForm) {
            case "DebitTransfer":
                servicePath = "DebitTransfer/GetDebitTransferTypesForSelectList";
                fetchList();
                break;
            case "ItemTransfer":
                servicePath = "ItemTransfer/GetItemTransferTypesForSelectList";
                fetchList();
                break;
            case "MaterialTransaction":
                servicePath = "Definition/GetMaterialTransactionTypesForSelectList";
                fetchList();
                break;
            case "WorkOrder":
                servicePath = "Definition/GetWorkOrderTypesForSelectList";
                fetchList();
                break;
            case "WorkRequest":

                if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                    // Online, the path comes from the selected tab's add button. If that path is
                    // empty, servicePath keeps its earlier value, which is null on the first load,
                    // and fetchList still runs.
                    if (!TextUtils.isEmpty(activity.getTabAt(activity.selectedTabIndex).addButtonServicePath)) {
                        servicePath = activity.getTabAt(activity.selectedTabIndex).addButtonServicePath;
                    }
                } else {
                    // Offline work requests reuse the work order type list endpoint.
                    servicePath = "Definition/GetWorkOrderTypesForSelectList";
                }
                fetchList();
                break;
            default:
                Snackbar.make(popupLayout, getString(R.string.no_service_path), Snackbar.LENGTH_INDEFINITE).setAction(R.string.tamam, this::dismissFromSnackbar).show();
                break;
        }
    }

    /**
     * Loads the tabs for the current service path and page
     */

    private void fetchList() {
        // Shows the loading state and starts the spinner animation before the request.
        listHelper.showLoading();
        ImageView loadingImage = getView().findViewById(R.id.imageViewLoading);
        loadingImage.startAnimation(RecyclerLoadingHelper.getLoadingAnimation());
        // The request carries the session token, the instance name and the current page.
        BoysController boysController = new BoysController();
        boysController.token = AppSessionManager.getInstance(getActivity()).getToken();
        boysController.instanceName = AppSessionManager.getInstance(getActivity()).getInstanceName();
        boysController.page = page;

        // Offline requests also carry the popup screen level and the form name as module.
        if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            boysController.offlineType = ScreenLevel.Popup;
            boysController.whichModule = whichForm;
        }

        ZenratroService.getInstance(getActivity()).getTabs(servicePath, boysController, new ApiCallback2<List<Tab>>(getActivity()) {
            @Override
            public void onStart() {
                // Hides the loading view from the UI thread 500 ms after the request starts;
                // requireNonNull throws if the fragment has no activity by then.
                Objects.requireNonNull(getActivity()).runOnUiThread(() -> new Handler().postDelayed(() -> {
                    listHelper.getLoadingView().setVisibility(View.GONE);
                }, 500));
            }

            @Override
            public void onError(Integer requestId, String error, boolean cached) {
                super.onError(requestId, error, cached);
                Activity host = getActivity();
                // A detached fragment has no activity, so a reply that arrives after dismissal
                // does nothing.
                if (host == null) return;
                host.runOnUiThread(() -> {
                    listHelper.showError();
                });
            }

            @Override
            public void onSuccess(List<Tab> tabs) {
                Activity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(() -> {
                    // Parsing and list updates run on the UI thread, and then the shared progress
                    // indicator is dismissed.
                    processTabs(tabs);
                    AppHelper.getInstance(host).dismissProgressOnUi();
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are set up here because getView already returns the inflated layout.
        setUpViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            popupHeader = bundle.getString("PopupHeader");
            whichForm = bundle.getString("WhichForm");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before the dialog's content is set, which happens after
        // this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the dialog supplies the container.
        return inflater.inflate(R.layout.get_detail_form_popup, container, false);
    }
}
