/*
 * Shows a dialog listing long-press menu actions fetched for one module, and runs the tapped
 * action against the record passed in through the arguments. onCreate copies the arguments into
 * fields. onActivityCreated calls setupViews, which builds the recycler and loads the menu through
 * MenuCache 100 ms later; results return on the UI thread into addItems and the items list that
 * the adapter renders. A tap dispatches on the item's action type: it opens DynamicActivity or
 * NavigationActivity, or it changes the work order state, possibly after a location fix, an NFC
 * match or a QR scan matching the stored barcode. The QR path saves the tapped item in fields,
 * starts the scanner for a result, and finishes in onActivityResult and validateQrCode.
 */
package app.longpress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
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
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.restApi.models.results.ChangeWorkOrderStateResult;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.solrabex.zenratro.ui.navigation.NavigationActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.zenratro.service.MenuCache;
import app.zenratro.service.PermissionManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;
import app.dialog.CustomAlertDialog;
import app.enums.ActionType;
import app.enums.AlertType;
import app.enums.DialogResponse;
import app.enums.RequestCode;
import app.enums.ScanType;
import app.enums.ScreenMode;
import app.ui.AlertConfig;
import app.ui.AppHelper;

import loading.RecyclerLoadingHelper;

import app.zenratro.callback.ApiCallback2;

/**
 * Must be shown from a DynamicActivity: setupViews casts the host to that type, and the NFC check
 * reads its scannedData field.
 */
public class LongPressPopupDialog
        extends DialogFragment {
    /**
     * Built in initRecyclerView over the items list; refreshListener also resets its rowHeights.
     */
    private ItemAdapter adapter;
    private UltimateRecyclerView recycler;

    private String popupHeader;
    private String module;
    private String coordinates;
    private int recordId;
    private int flowId;
    /**
     * Switches the recycler between loading, empty and error states. It is created at the end of
     * initRecyclerView, so it exists before the delayed first load calls it.
     */
    private RecyclerLoadingHelper longPressHandler;
    /**
     * The adapter is given this same list instance, so insertInternal and clearInternal change
     * this list, and addItems reads its size afterwards.
     */
    private final List<GetMenuResultItem> items = new ArrayList<>();
    /**
     * Page counter: 1 marks the first batch. addItems raises it after each batch and
     * refreshListener resets it to 1.
     */
    private Integer pageNumber = 1;
    private DynamicActivity activity;
    private RelativeLayout popupPanel;
    /**
     * Sum of the measured row heights, recomputed by updateItemHeight and written to the
     * recycler's height.
     */
    private Integer listHeight = 0;
    /**
     * Expected code for the record, compared with NFC data in validateNfcTag and with the scanned
     * QR value in validateQrCode. onCreate replaces the empty default with the argument, which may
     * be null; TextUtils.isEmpty treats null and empty alike.
     */
    private String barcode = "";
    private String assetValidationMode;
    /**
     * servicePath, itemId and useLocation are set when a QR item is tapped. The scan result
     * arrives later in onActivityResult, and validateQrCode reads these fields then to call
     * changeState.
     */
    private String servicePath = "";
    private int itemId = 0;
    private boolean useLocation;
    /**
     * Latest location fix from PermissionManager. validateQrCode reuses it, and the retry dialogs
     * fall back to it.
     */
    private Location location;

    /**
     * Retry action for the error view, wired in initRecyclerView. It resets paging, clears the
     * stored row heights so old rows do not count toward the new list height, empties the list and
     * fetches again.
     */
    private final View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pageNumber = 1;
            adapter.rowHeights.clear();
            adapter.clearInternal(items);
            loadMenuItems();
        }
    };


    /**
     * Packs the arguments into a Bundle, which the fragment keeps across recreation. onCreate
     * reads them back with the same keys, so a key renamed here must also be renamed there.
     */
    public static LongPressPopupDialog newInstance(int recordId, String popupHeader, String whichModule, String coordinates, int flowID,String barcode,String assetValidationMode) {

        LongPressPopupDialog f = new LongPressPopupDialog();

        Bundle args = new Bundle();
        args.putString("PopupHeader", popupHeader);
        args.putString("WhichModule", whichModule);
        args.putString("Coordinates", coordinates);
        args.putInt("RecordId", recordId);
        args.putInt("FlowID", flowID);
        args.putString("Barcode",barcode);
        args.putString("AssetValidationMode",assetValidationMode);
        f.setArguments(args);

        return f;
    }

    /**
     * Needs the inflated view, so it runs from onActivityCreated. The recycler and
     * longPressHandler are created first because loadMenuItems, posted below, uses both.
     */
    private void setupViews() {
        activity = (DynamicActivity) getActivity();
        popupPanel = this.getView().findViewById(R.id.PnlGetLongPressPopup);
        initRecyclerView(this.getView());

        // The no-argument Handler binds to the current thread's looper, the main thread here, so
        // the first menu load runs on the UI thread after 100 ms.
        new Handler().postDelayed(this::reloadMenu, 100);

        ((TextView) getView().findViewById(R.id.TxtGetLongPressPopupTypeHeader)).setText(this.popupHeader);
        ((Button) getView().findViewById(R.id.BtnIptal)).setOnClickListener(this::onCancelClick);

    }

    private void reloadMenu() {
        loadMenuItems();
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    /**
     * Appends one fetched batch on the UI thread. The parameter shadows the field, which is why
     * the field is reached through LongPressPopupDialog.this.
     */
    private void addItems(final List<GetMenuResultItem> items) {
        if (pageNumber == 1) {
            recycler.disableLoadmore();
        }
        // Adds the batch to the adapter's list, which is also the field list.
        adapter.insertInternal(items, LongPressPopupDialog.this.items);

        if (LongPressPopupDialog.this.items.size() >= (0)) {
            recycler.disableLoadmore();
        } else {
            recycler.reenableLoadmore();
        }
        // With no rows the empty state is shown. With one to four rows the whole panel wraps its
        // content; for example, 3 items set WRAP_CONTENT, while 5 items keep the height set by the
        // layout.
        if (adapter.getItemCount() == 0) {
            longPressHandler.showEmpty();
        } else {
            if (adapter.getItemCount() <= 4) {
                setListHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Advances the page counter so the next batch is not treated as the first.
        LongPressPopupDialog.this.pageNumber++;
    }

    /**
     * Shows the loading state, starts the spinner animation and requests the menu for the
     * long-press screen mode and this module. Callbacks may arrive off the main thread, so each
     * one switches to the UI thread with runOnUiThread. Each first returns early if getActivity()
     * is null, meaning the fragment is detached.
     */
    private void loadMenuItems() {
        longPressHandler.showLoading();
        ((ImageView) getView().findViewById(R.id.imageViewLoading)).startAnimation(RecyclerLoadingHelper.getLoadingAnimation());
        MenuCache menuCache = MenuCache.getInstance(getActivity());
        menuCache.fetchMenu(ScreenMode.MainListLongPressMenu.getValue(), this.module, new ApiCallback2<List<GetMenuResultItem>>(getActivity()) {
            @Override
            public void onSuccess(List<GetMenuResultItem> response) {
                Activity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(() -> {
                    // Rows are added first, then the progress started elsewhere is dismissed.
                    addItems(response);
                    AppHelper.getInstance(host).dismissProgressOnUi();
                });
            }

            @Override
            public void onComplete() {
                Activity host = getActivity();
                if (host == null) return;
                // Hides the loading view 500 ms after the request completes, on the UI thread.
                host.runOnUiThread(() -> new Handler().postDelayed(() -> longPressHandler.getLoadingView().setVisibility(View.GONE), 500));
            }

            @Override
            public void onFailure(Integer cancelCode, String message, boolean canRetry) {
                // Keeps the base ApiCallback2 failure handling, then shows the error state, whose
                // retry runs refreshListener.
                super.onFailure(cancelCode, message, canRetry);
                Activity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(() -> longPressHandler.showError());
            }
        });
    }

    /**
     * Sets up a vertical list over the items list, the tap dispatcher and the loading helper with
     * its retry action.
     */
    private void initRecyclerView(View view) {
        recycler = view.findViewById(R.id.GetLongPressPopupRecycler);
        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ItemAdapter(items);
        recycler.setAdapter(adapter);

        recycler.hideEmptyView();

        // The touch listener goes on the inner mRecyclerView, so taps resolve to positions in that
        // view.
        recycler.mRecyclerView.addOnItemTouchListener(
                new ItemTouchListenerAdapter(recycler.mRecyclerView, new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, View clickedView, int position) {
                        GetMenuResultItem item = adapter.getItem(position);
                        // The item's type string picks the branch. Types without a case fall to
                        // default and do nothing.
                        ActionType type = ActionType.parse(item.type);

                        switch (type) {
                            case ShowMessage:
                                // For ShowMessage items, the assetValidationMode argument decides
                                // which check comes before the state change: NFC confirmation, QR
                                // scan, or none.
                                ScanType scanType = ScanType.parse(assetValidationMode);
                                switch (scanType) {
                                    case NFC:
                                        // Asks the user to confirm the NFC read. The positive
                                        // button runs handleNfcTag, which dismisses this alert
                                        // itself; the negative button only dismisses it.
                                        RequestBuilderFactory.getInstance(activity)
                                                .createFromParams(new AlertConfig(getString(R.string.app_name),
                                                        getString(R.string.nfc_read),
                                                        AlertType.WARNING,
                                                        true,
                                                        false,
                                                        true)).setPositiveButton(getString(R.string.tamam), (dialog -> {
                                            handleNfcTag(item, dialog);
                                        })).setNegativeButton(getString(R.string.iptal), Dialog::dismiss).show();
                                        break;
                                    case QrCode:
                                        // The tapped item is copied into fields because the scan
                                        // result returns later in onActivityResult, where this
                                        // item is out of scope.
                                        useLocation = item.locationTracking;
                                        servicePath = item.url;
                                        itemId = item.id;

                                        // With tracking on, the location is fetched before the
                                        // scanner opens, so validateQrCode can send it with the
                                        // request.
                                        if (useLocation) {
                                            AppHelper.getInstance(getActivity()).showCancelableProgressOnUi(getString(R.string.getting_location),getString(R.string.lutfen_bekleyin),false);
                                            PermissionManager permissionManager = PermissionManager.getInstance(activity);
                                            permissionManager.requestLocation(new PermissionManager.LocationCallback() {
                                                @Override
                                                public void onLocationReceived(Location location) {
                                                    LongPressPopupDialog.this.location = location;
                                                    AppHelper.getInstance(getActivity()).dismissProgressOnUi();
                                                    Intent intent = new Intent(getActivity(), LoginQRCodeActivity.class);
                                                    // Called on the fragment, so the scan result comes
                                                    // back to this fragment's onActivityResult.
                                                    startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
                                                    // Updates stop after the first fix, so only one
                                                    // location is used.
                                                    permissionManager.stopLocationUpdates();
                                                }

                                                @Override
                                                public void onLocationFailed() {
                                                    AppHelper.getInstance(getActivity()).dismissProgressOnUi();
                                                    permissionManager.stopLocationUpdates();
                                                    CustomAlertDialog dialog = RequestBuilderFactory.getInstance(activity)
                                                            .createByCodes(activity.getString(R.string.warning),
                                                                    activity.getString(R.string.try_again_get_location),
                                                                    AlertType.INFO,
                                                                    true,
                                                                    false,
                                                                    true);
                                                    // The user decides whether to go on without a fresh
                                                    // fix.
                                                    dialog.setPositiveButton(activity.getString(R.string.evet), (btn -> {
                                                        dialog.dismiss();
                                                        // onLocationFailed has no parameter, so location
                                                        // here is the fragment field: an earlier fix is
                                                        // kept, otherwise the last known location from
                                                        // PermissionManager is used.
                                                        location = location != null ? location : permissionManager.getLastKnownLocation();
                                                        Intent intent = new Intent(getActivity(), LoginQRCodeActivity.class);
                                                        startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
                                                    }))
                                                    .setNegativeButton(activity.getString(R.string.hayir), Dialog::dismiss).show();
                                                }
                                            });
                                        } else {
                                            Intent intent = new Intent(getActivity(), LoginQRCodeActivity.class);
                                            startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
                                        }
                                        break;
                                    // No code check: the state changes directly, with a JSON
                                    // location model as the body when tracking is on.
                                    case None:
                                        if (item.locationTracking) {
                                            AppHelper.getInstance(getActivity()).showCancelableProgressOnUi(getString(R.string.getting_location),getString(R.string.lutfen_bekleyin),false);
                                            PermissionManager permissionManager = PermissionManager.getInstance(activity);
                                            permissionManager.requestLocation(new PermissionManager.LocationCallback() {
                                                @Override
                                                public void onLocationReceived(Location location) {
                                                    LongPressPopupDialog.this.location = location;
                                                    AppHelper.getInstance(getActivity()).dismissProgressOnUi();
                                                    // Gson serializes the location model built from the
                                                    // fix into the request body.
                                                    changeState(item.url, item.id, false, new Gson().toJson(permissionManager.createLocationModel(location)));
                                                    permissionManager.stopLocationUpdates();
                                                }

                                                @Override
                                                public void onLocationFailed() {
                                                    AppHelper.getInstance(getActivity()).dismissProgressOnUi();
                                                    permissionManager.stopLocationUpdates();
                                                    CustomAlertDialog dialog = RequestBuilderFactory.getInstance(activity)
                                                            .createByCodes(activity.getString(R.string.warning),
                                                                    activity.getString(R.string.try_again_get_location),
                                                                    AlertType.INFO,
                                                                    true,
                                                                    false,
                                                                    true);
                                                    dialog.setPositiveButton(activity.getString(R.string.evet), (btn) -> {
                                                        dialog.dismiss();
                                                        // Same fallback as in the QR branch: the stored fix,
                                                        // otherwise the last known location.
                                                        location = location != null ? location : permissionManager.getLastKnownLocation();
                                                        changeState(item.url, item.id, false, new Gson().toJson(permissionManager.createLocationModel(location)));
                                                    })
                                                    .setNegativeButton(activity.getString(R.string.hayir), Dialog::dismiss).show();
                                                }
                                            });
                                        } else {
                                            // clearData is false because no scanned data was
                                            // consumed.
                                            changeState(item.url, item.id, false, null);
                                        }
                                        break;
                                }
                                break;
                            case ShowList:
                                // Opens DynamicActivity for the item's url with recordId. For
                                // recordId 42, the page header is the item header followed by "
                                // (42)". It is started for a result with the barcode request code,
                                // and the popup is then dismissed.
                                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                    Intent i = new Intent(getActivity(), DynamicActivity.class);
                                    i.putExtra("RecordId", recordId);
                                    i.putExtra("ServicePath", item.url);
                                    i.putExtra("PageHeader", String.format("%s (%d)", item.header, recordId));
                                    startActivityForResult(i, RequestCode.BARCODE_REQUEST_CODE.getValue());
                                    LongPressPopupDialog.this.dismiss();
                                });

                                break;
                            // Same as ShowList, but it uses flowId instead of recordId and a plain
                            // startActivity, so no result is expected.
                            case ShowListFromProcessId:
                                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                    Intent i = new Intent(getActivity(), DynamicActivity.class);
                                    i.putExtra("RecordId", flowId);
                                    i.putExtra("ServicePath", item.url);
                                    i.putExtra("PageHeader", String.format("%s (%d)", item.header, flowId));
                                    startActivity(i);
                                    LongPressPopupDialog.this.dismiss();
                                });
                                break;

                            // Passes the coordinates argument unchanged to NavigationActivity,
                            // then closes the popup.
                            case Navigation:
                                getActivity().runOnUiThread(() -> {
                                    Intent i = new Intent(getActivity(), NavigationActivity.class);
                                    i.putExtra("Coordinates", coordinates);
                                    startActivity(i);
                                    LongPressPopupDialog.this.dismiss();
                                });
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onItemLongClick(RecyclerView recyclerView, View view, int i) {

                    }
                })
        );

        // Created after the recycler exists because it wraps it. Its retry button runs
        // refreshListener.
        longPressHandler = new RecyclerLoadingHelper(getContext(), recycler);
        longPressHandler.setOnRetryClickListener(refreshListener);
    }

    /**
     * Runs from the NFC alert's positive button. The alert is dismissed at the end of every
     * branch, whether or not validation ran.
     */
    private void handleNfcTag(GetMenuResultItem item, CustomAlertDialog dialog) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

        // Check if NFC is supported on this device
        if (nfcAdapter == null) {
            Toast.makeText(getActivity(), getString(R.string.nfc_not_support), Toast.LENGTH_SHORT).show();
        } else {
            // Check if NFC is turned on
            if (nfcAdapter.isEnabled()) {
                // NFC is turned on
                validateNfcTag(item.url, item.id);
            } else {
                Toast.makeText(getActivity(), getString(R.string.close_nfc), Toast.LENGTH_SHORT).show();
            }
        }
        dialog.dismiss();
    }

    /**
     * Compares the barcode argument with the host activity's scannedData. Only when both are
     * non-empty and equal does changeState run, with clearData true so scannedData is reset after
     * success. For example, barcode "A1" with scannedData "A1" changes the state, "A2" gives the
     * mismatch message, and empty scannedData gives the missing-tag message.
     */
    private void validateNfcTag(String url, int id) {
        String error = null;
        if (!TextUtils.isEmpty(barcode) && !TextUtils.isEmpty(activity.scannedData)) {
            if (barcode.equals(activity.scannedData)) {
                changeState(url, id, true, null);
            } else {
                error = getString(R.string.not_equals_nfc);
            }
        } else {
            error = getString(R.string.nfc_tag_null);
        }

        // On any error the popup is dismissed first, and the warning is shown through the host
        // activity.
        if (!TextUtils.isEmpty(error)) {
            dismiss();
            RequestBuilderFactory.getInstance(activity)
                    .createFromParams(new AlertConfig(getString(R.string.app_name),
                            error,
                            AlertType.WARNING,
                            false,
                            false,
                            true)).setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
        }
    }

    /**
     * Copies the arguments into fields. Without arguments, every field keeps its default, such as
     * pageNumber 1 and an empty barcode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.popupHeader = args.getString("PopupHeader");
            this.module = args.getString("WhichModule");
            this.coordinates = args.getString("Coordinates");
            this.recordId = args.getInt("RecordId");
            this.flowId = args.getInt("FlowID");
            this.barcode = args.getString("Barcode");
            this.assetValidationMode = args.getString("AssetValidationMode");
        }
    }

    /**
     * Renders the items list without header or footer holders; each of those factory methods
     * returns null. It is an inner class so updateItemHeight can write listHeight and resize the
     * dialog's recycler.
     */
    public class ItemAdapter extends UltimateViewAdapter<ItemAdapter.ItemViewHolder> {

        private final List<GetMenuResultItem> items;
        /**
         * Measured height of each row, keyed by adapter position, so a rebound position overwrites
         * its old value.
         */
        private final SparseIntArray rowHeights = new SparseIntArray();

        ItemAdapter(List<GetMenuResultItem> items) {
            this.items = items;
        }

        /**
         * The recycler height is the running sum of every bound row's measured height. Three rows
         * of 48 px give 144 px. Each position is counted once, so rebinding a row replaces its height.
         */
        private void updateItemHeight(ItemViewHolder holder) {
            // NO_POSITION means the holder is not bound to a position. Its height is then not
            // recorded, but the total is still recomputed and applied.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                rowHeights.put(pos, holder.itemView.getHeight());
            }
            listHeight = 0;
            for (int i = 0; i < rowHeights.size(); i++) {
                listHeight += rowHeights.valueAt(i);
            }
            // Resizes only the recycler; setListHeight resizes the outer panel.
            ViewGroup.LayoutParams layoutParams = recycler.getLayoutParams();
            layoutParams.height = listHeight;
            recycler.setLayoutParams(layoutParams);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public ItemViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public ItemViewHolder newHeaderHolder(View view) {
            return null;
        }

        public GetMenuResultItem getItem(int position) {
            // With a custom header view, adapter position 0 is the header, so data starts one
            // later: position 3 maps to items[2]. An index past the list returns null.
            int index = (customHeaderView != null) ? position - 1 : position;
            if (index < items.size()) {
                return items.get(index);
            }
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Binds only when the position is inside the item count and the list, and is not slot
            // 0 while a custom header is present.
            if (position < getItemCount() &&
                    (customHeaderView != null ? position <= items.size() : position < items.size()) &&
                    (customHeaderView == null || position > 0)) {
                GetMenuResultItem item = items.get(position);
                holder.headerText.setText(item.header);
                // The height is read in a posted task because getHeight is 0 until the row has
                // been laid out.
                holder.itemView.post(() -> updateItemHeight(holder));
            }

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.get_list_long_press_popup_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        @Override
        public int getAdapterItemCount() {
            // Number of data rows, taken from the list.
            return items.size();
        }

        /**
         * Looks up the title TextView once per inflated row, so binding does not repeat
         * findViewById.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final TextView headerText;

            public ItemViewHolder(View view) {
                super(view);
                rootView = view;
                headerText = view.findViewById(R.id.TxtGetLongPressPopupType);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are wired later in setupViews.
        return inflater.inflate(R.layout.get_list_long_press_popup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point getView() and the host activity both exist, which setupViews needs.
        setupViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog's content is set, so the title bar is removed
        // here while the dialog is created.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    /**
     * Sends a state change for url with recordId, the menu item id and an optional body, after
     * showing a cancelable progress. On success it clears scannedData when clearData is true,
     * hides the progress, shows the response message under the application name and dismisses the
     * popup. onComplete hides the progress after 500 ms; failure hides it at once after the base
     * handling.
     */
    private void changeState(String url, int id, boolean clearData, Object body) {
        AppHelper.getInstance(activity).showCancelableProgressOnUi(getString(R.string.yukleniyor),getString(R.string.lutfen_bekleyin),false);
        StyleManager.getInstance(activity).changeWorkOrderState(url, recordId, id, body, new ApiCallback2<ChangeWorkOrderStateResult>(activity) {
            @Override
            public void onSuccess(ChangeWorkOrderStateResult response) {
                if (clearData) {
                    activity.scannedData = "";
                }
                AppHelper.getInstance(activity).dismissProgressOnUi();
                AppHelper.getInstance(activity).showDialogOnUi(StyleManager.getInstance(activity).getApplicationName(), response.message, DialogResponse.Default.getValue());
                dismiss();
            }

            @Override
            public void onComplete() {
                // Inside the anonymous callback, this refers to the callback, so the method
                // references point to its helper methods.
                activity.runOnUiThread(() -> new Handler().postDelayed(this::hideProgressLater, 500));
            }

            @Override
            public void onFailure(Integer cancelCode, String message, boolean canRetry) {
                super.onFailure(cancelCode, message, canRetry);
                activity.runOnUiThread(this::hideProgressNow);
            }

            private void hideProgressNow() {
                AppHelper.getInstance(activity).dismissProgressOnUi();
            }

            private void hideProgressLater() {
                AppHelper.getInstance(activity).dismissProgressOnUi();
            }
        });
    }

    /**
     * Sets the outer panel's height, separate from the recycler height set by updateItemHeight.
     * addItems passes WRAP_CONTENT for short lists.
     */
    private void setListHeight(int height) {
        ViewGroup.LayoutParams layoutParams = popupPanel.getLayoutParams();
        layoutParams.height = height;
        popupPanel.setLayoutParams(layoutParams);
    }

    /**
     * Receives the scanned code from onActivityResult. If it equals the barcode, it calls
     * changeState with the fields saved at tap time; the body holds the location JSON only when
     * useLocation is set. For example, barcode "B7" and code "B7" match. An empty barcode or a
     * mismatch dismisses the popup and shows a warning.
     */
    private void validateQrCode(String qrCode) {
        String error = null;
        if (!TextUtils.isEmpty(barcode)) {
            if (barcode.equals(qrCode)) {
                String body = useLocation ? new Gson().toJson(PermissionManager.getInstance(activity).createLocationModel(location)) : null;
                changeState(servicePath, itemId, false, body);
            } else {
                error = getString(R.string.qr_code_not_equals);
            }
        } else {
            error = getString(R.string.null_qr_code);
        }

        if (!TextUtils.isEmpty(error)) {
            dismiss();
            RequestBuilderFactory.getInstance(activity)
                    .createFromParams(new AlertConfig(getString(R.string.app_name),
                            error,
                            AlertType.WARNING,
                            false,
                            false,
                            true)).setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the barcode request code, and only with RESULT_OK and data, so a cancelled
        // scan does nothing.
        if (RequestCode.parse(requestCode) == RequestCode.BARCODE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String result = data.getStringExtra("SCAN_RESULT");
                // Only the part before the first '|' is compared with the barcode
                if (result.contains("|")) {
                    // split takes a regex, so the pipe is escaped; "B7|x|y" yields "B7".
                    validateQrCode(result.split("\\|")[0]);
                } else {
                    // Without a pipe, the raw result is shown in a toast and then validated whole.
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                    validateQrCode(result);
                }
            }
        }
    }
}
