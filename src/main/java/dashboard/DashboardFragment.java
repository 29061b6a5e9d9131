/*
 * Shows the main menu as a two-column grid of tiles and opens a screen for each tapped tile
 * according to its action type. The menu list arrives as JSON in the fragment arguments written by
 * newInstance. It is decoded in onCreate and handed to the adapter when the view is ready; the
 * click listener indexes into that same list. A tap stores the chosen item in selectedMenuItem,
 * which the barcode dialog handlers and onActivityResult later read, and which survives recreation
 * as JSON. In offline mode each tile also shows changed and total record counts from the local
 * store, re-read on resume and on pull to refresh.
 */
package dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.solrabex.zenratro.ui.webView.WebViewActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.base.BaseFragment;

import app.dialog.CustomAlertDialog;
import app.enums.ActionType;
import app.enums.AlertType;
import app.enums.DialogResponse;
import app.enums.ScreenLevel;
import app.enums.RequestCode;

import app.offline.OfflineDataStore;

import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;

import app.zenratro.callback.ApiCallback2;

public class DashboardFragment extends BaseFragment {
    /**
     * Time of the last accepted tap, from SystemClock.elapsedRealtime; starting at 0 lets the
     * first tap through once the device has been up for more than a second.
     */
    private long lastClickTime = 0;
    /**
     * Set on every accepted tap and read after the user returns from a dialog or another activity,
     * so it is saved in onSaveInstanceState and restored in onCreate.
     */
    private GetMenuResultItem selectedMenuItem;
    /**
     * Text from the manual barcode dialog; reset to an empty string before each dialog opens, so
     * the input field starts blank.
     */
    private String lastReadBarcode;
    private UltimateRecyclerView dashboardView;
    protected DashboardAdapter adapter;
    /**
     * The adapter keeps a reference to whatever list this field holds when setupRecyclerView runs,
     * and the click listener indexes into this field. Reassigning it after the adapter exists
     * would leave the two on different lists.
     */
    private List<GetMenuResultItem> menuItems = new ArrayList<>();

    @Override
    public void refreshData() {

    }

    @Override
    public void restoreState(Bundle bundle) {

    }

    @Override
    public void onViewReady(Bundle bundle) {
        // The grid is built before the prompt, so the menu appears behind the dialog.
        setupRecyclerView();

        showNotificationDialog();
    }

    private void showNotificationDialog() {
        // The prompt is skipped in offline mode and once the don't-show-again flag is set.
        if (!AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            if (!PushRegistrationManager.getInstance(getActivity()).getDontShowAgain())
                RequestBuilderFactory.getInstance(getActivity()).createByCodes(getString(R.string.bildirim_izni), getString(R.string.bildirim_izni_soru), AlertType.WARNING, true, false, true)
                        .setNegativeButton(getResources().getString(R.string.hayir), dialog -> onNotificationDeclined(dialog))
                        .setPositiveButton(getResources().getString(R.string.evet), dialog -> onNotificationAccepted(dialog)).show();
        }
    }

    /**
     * Records consent, then closes the dialog; the server update in saveNotificationChoice
     * finishes after the dialog is gone.
     */
    private void onNotificationAccepted(CustomAlertDialog dialog) {
        saveNotificationChoice(1);
        dialog.dismiss();
    }

    private void onNotificationDeclined(CustomAlertDialog dialog) {
        saveNotificationChoice(0);
        dialog.dismiss();
    }

    /**
     * Rebinds every tile, which in offline mode re-reads each tile's counts from the local store.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void retryLoad() {
        // Works only when the host activity is a ZenratroManagementActivity.
        ZenratroManagementActivity activity = (ZenratroManagementActivity) getActivity();
        activity.loadMainMenu();
    }

    // Ignores clicks that come within one second of the previous accepted one
    @Override
    protected boolean isClickAllowed() {
        // elapsedRealtime does not jump when the wall clock is changed. Example: with the last tap
        // at 5000, a tap at 5600 gives 600 < 1000 and is rejected without updating the time; a tap
        // at 6000 is accepted and becomes the new reference.
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L)
            return false;
        this.lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The barcode scan and the asset picked on the map are handled here.
        switch (RequestCode.parse(requestCode)) {
            // The scan result comes back from LoginQRCodeActivity in the "SCAN_RESULT" extra and
            // opens the dynamic screen of the tapped menu item.
            case BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    Intent intent = new Intent(getActivity(), DynamicActivity.class);
                    intent.putExtra("ServicePath", this.selectedMenuItem.url);
                    intent.putExtra("PageHeader", this.selectedMenuItem.header);
                    // Only the text before the first '|' is used, so "A12|X|Y" sends "A12". The
                    // pipe is escaped because split takes a regular expression, in which a bare
                    // '|' means alternation.
                    if (barcode.contains("|")) {
                        String[] parts = barcode.split("\\|");
                        Toast.makeText(getActivity(), parts[0], Toast.LENGTH_LONG).show();
                        intent.putExtra("BarcodeData", parts[0]);

                    }

                    else {
                        Toast.makeText(getActivity(), barcode, Toast.LENGTH_LONG).show();
                        intent.putExtra("BarcodeData", barcode);
                    }

                    startActivity(intent);
                }
                break;
            case WEB_VIEW_FOR_ASSET_SELECTED:
                // The asset picked on the map opens its history, as a scanned code does.
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), DynamicActivity.class);
                    // This uses a fixed service path instead of the menu item's url; the header
                    // still comes from the map tile that was tapped.
                    intent.putExtra("ServicePath", "Asset/GetAssetHistory");
                    intent.putExtra("PageHeader", this.selectedMenuItem.header);
                    intent.putExtra("BarcodeData", data.getStringExtra("ASSET_CODE"));
                    startActivity(intent);
                }
                break;
        }
    }


    /**
     * The value 1 means accepted and 0 means declined. The choice is kept as the device status,
     * which a token refresh sends; the prompt is marked as shown only after the server accepts it.
     */
    private void saveNotificationChoice(int value) {
        // The status is stored locally before any request, so it is kept even when no registration
        // id exists and nothing is sent.
        PushRegistrationManager.getInstance(getActivity()).setDeviceStatus(value);
        String regid = PushRegistrationManager.getInstance(getActivity()).getRegId();
        // With no push registration id there is nothing to send, so the user gets a dialog and the
        // prompt is not marked as shown.
        if (!TextUtils.isEmpty(regid)) {

            AppSessionManager.getInstance(getActivity()).updateUserDevice(regid, value, new ApiCallback2<String>(getActivity()) {

                @Override
                public void onError() {
                }

                @Override
                public void onSuccess(String s) {
                    PushRegistrationManager.getInstance(getActivity()).markNotificationShown();
                }
            });
        } else {
            AppHelper.getInstance(getActivity()).showDialogOnUi(StyleManager.getInstance(getActivity()).getApplicationName(), getString(R.string.cihaz_id_alinamadi), DialogResponse.DontShowAgain.getValue());
        }
    }

    private void setupRecyclerView() {
        // The number of grid columns.
        int i = 2;

        // requireNonNull throws if this runs before the fragment's view exists.
        dashboardView = Objects.requireNonNull(this.getView()).findViewById(R.id.DashboardRV);
        dashboardView.setHasFixedSize(false);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), i);
        dashboardView.setLayoutManager(layoutManager);
        // The adapter shares the menuItems list rather than copying it.
        adapter = new DashboardAdapter(menuItems);

        dashboardView.setAdapter(adapter);

        // Pull to refresh exists only in offline mode, where it rebinds the tiles so their counts
        // are read again.
        if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {

            dashboardView.setDefaultOnRefreshListener(() -> refreshAdapter());
        }


        // Taps are caught by a touch listener on the inner RecyclerView. The position is used
        // directly as an index into menuItems, which lines up because this adapter sets no header
        // row.
        dashboardView.mRecyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(dashboardView.mRecyclerView, new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
                if (isClickAllowed()) {
                    selectedMenuItem = menuItems.get(position);

                    // Action types without a case here do nothing on tap.
                    switch (ActionType.parse(selectedMenuItem.type)) {

                        case Dynamic:
                            Intent intent = new Intent(getActivity(), DynamicActivity.class);
                            intent.putExtra("ServicePath", selectedMenuItem.url);
                            intent.putExtra("PageHeader", selectedMenuItem.header);
                            if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                                // Offline screens also get the module name, which is the url part
                                // before the first '/': "Asset/GetAssetHistory" gives "Asset".
                                intent.putExtra("OfflineType", ScreenLevel.Master);
                                intent.putExtra("WhichModule", selectedMenuItem.url.split("/")[0]);

                            }
                            startActivity(intent);
                            break;
                        case OpenQRReader:
                            // With a built-in reader, the code is typed or read into a text
                            // dialog, and its negative button falls back to the camera scanner.
                            // autoDismiss(false) keeps the dialog open so each handler decides
                            // when to close it.
                            if (AppSessionManager.getInstance(getActivity()).isBuiltInBarcodeReader()) {
                                lastReadBarcode = "";
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.barcode)
                                        .titleColor(Color.WHITE)
                                        .inputType(InputType.TYPE_CLASS_TEXT)
                                        .contentColor(Color.WHITE)
                                        .input(
                                                "", lastReadBarcode.subSequence(0, lastReadBarcode.length()), (dialog, input) ->
                                        {

                                        })
                                        .backgroundColor(ContextCompat.getColor(getActivity(), R.color.form_header_bg))
                                        .positiveText(R.string.tamam)
                                        .positiveColor(Color.WHITE)
                                        .onPositive((dialog, which) -> handleBarcodeInput(dialog, which))
                                        .negativeText(R.string.read_camera)
                                        .negativeColor(Color.WHITE)
                                        .onNegative((dialog, which) -> openQrReader(dialog, which))
                                        .autoDismiss(false)
                                        .show();
                            } else {

                                // Without a built-in reader, the camera scanner opens directly and
                                // its result arrives in onActivityResult.
                                Intent qrcodeIntent = new Intent(getActivity(), LoginQRCodeActivity.class);
                                qrcodeIntent.putExtra("ServicePath", selectedMenuItem.url);
                                qrcodeIntent.putExtra("PageHeader", selectedMenuItem.header);
                                startActivityForResult(qrcodeIntent, RequestCode.BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE.getValue());
                            }
                            break;

                        case OpenAssetMap:
                            // The asset map opens in a web view; the asset picked there comes back
                            // in the "ASSET_CODE" extra.
                            Intent mapIntent = new Intent(getActivity(), WebViewActivity.class);
                            mapIntent.putExtra("url", selectedMenuItem.url);
                            mapIntent.putExtra("isMap", true);
                            startActivityForResult(mapIntent, RequestCode.WEB_VIEW_FOR_ASSET_SELECTED.getValue());
                            break;
                    }


                }
            }

            // Closes the input dialog and starts the same camera scan as the path without a
            // built-in reader.
            private void openQrReader(MaterialDialog dialog, DialogAction which)
            {
                dialog.dismiss();
                Intent qrcodeIntent = new Intent(getActivity(), LoginQRCodeActivity.class);
                qrcodeIntent.putExtra("ServicePath", selectedMenuItem.url);
                qrcodeIntent.putExtra("PageHeader", selectedMenuItem.header);
                startActivityForResult(qrcodeIntent, RequestCode.BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE.getValue());
            }


            private void handleBarcodeInput(MaterialDialog dialog, DialogAction which)
            {
                // The text is kept in lastReadBarcode before it is checked.
                lastReadBarcode = dialog.getInputEditText().getText().toString();
                // On empty input a toast is shown and the dialog stays open, since autoDismiss is
                // off; only non-empty input opens the screen and closes the dialog.
                if (!TextUtils.isEmpty(lastReadBarcode))
                {
                    Intent intent = new Intent(getActivity(), DynamicActivity.class);
                    intent.putExtra("ServicePath", selectedMenuItem.url);
                    intent.putExtra("PageHeader", selectedMenuItem.header);
                    intent.putExtra("BarcodeData", lastReadBarcode);
                    startActivity(intent);
                    dialog.dismiss();
                } else
                    Toast.makeText(getActivity(), "Barkod alanı boş olamaz", Toast.LENGTH_LONG).show();
            }


            @Override
            public void onItemLongClick(RecyclerView recyclerView, View itemView, int position) {

            }
        }));

        // The whole menu is in memory, so paging is turned off.
        dashboardView.disableLoadmore();
        attachStateLayout(dashboardView);

        // Retry asks the host activity to load the menu again, so the host must be a
        // ZenratroManagementActivity or the cast fails.
        stateLayout.setOnRetryClickListener(() -> retryLoad());

    }

    /**
     * Binds each menu item to a grid tile of icon, title and description, plus an offline count
     * panel. It reads the same list the fragment indexes into on a tap.
     */
    class DashboardAdapter extends UltimateViewAdapter<DashboardAdapter.GridItemHolder> {
        private final List<GetMenuResultItem> items;

        DashboardAdapter(List<GetMenuResultItem> DashboardItems) {
            this.items = DashboardItems;
        }

        /**
         * The footer and header holders return null, so this adapter builds no holder for those
         * rows.
         */
        @Override
        public GridItemHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public GridItemHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public GridItemHolder onCreateViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_grid_item, parent, false);
            return new GridItemHolder(v);
        }

        @Override
        public void onBindViewHolder(GridItemHolder holder, int position) {
            // When a custom header exists, item positions run from 1 to size; otherwise from 0 to
            // size - 1. Example: with 3 items and no header, positions 0 to 2 are bound and 3
            // returns early.
            if (position >= getItemCount() || (customHeaderView != null ? position > items.size() : position >= items.size()) || (customHeaderView != null && position <= 0))
                return; // skips positions outside the item range and the header row


            // The item is looked up by the holder's adapter position, which equals the bound
            // position when no header row is present.
            GetMenuResultItem item = items.get(holder.getAdapterPosition());
            holder.title.setText(item.header);
            holder.description.setText(item.description);




            // The item's icon path is appended to the server address. The dummy drawable is passed
            // as the placeholder, and the dimension resources give the target size.
            String sIconUrl = AppSessionManager.getInstance(getActivity()).getServerAddress() + item.icon;
            AppHelper.getInstance(getActivity()).loadResizedImage(sIconUrl, holder.icon, ContextCompat.getDrawable
                    (getActivity(), R.drawable.dashboard_dummy_icon), R.dimen.dashboard_icon_width,
                    R.dimen.dashboard_icon_height);

            // The count panel is made visible only in offline mode.
            if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
                holder.countPanel.setVisibility(View.VISIBLE);
                // A store is opened for each bind. Counts are per module, using the same url
                // prefix that is passed as "WhichModule" when a tile opens.
                OfflineDataStore db = new OfflineDataStore(getActivity());
                db.openDatabase();
                String moduleName = item.url.split("/")[0];
                int changedRecordCount = db.countChangedServices(moduleName);
                int alltotalCount = db.countServices(moduleName);

                holder.changedCount.setText(String.valueOf(changedRecordCount));
                holder.totalCount.setText(String.valueOf(alltotalCount));

            }

        }

        @Override
        public int getAdapterItemCount() {
            // Only real menu items are counted here.
            return items.size();
        }

        @Override
        public long generateHeaderId(int position) {
            // Every position gets -1, so no header ids are produced.
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        public class GridItemHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;
            final TextView description;
            final LinearLayout countPanel;
            final TextView changedCount;
            final TextView totalCount;


            public final View rootView;

            /**
             * View lookups happen once per holder, so binding only sets values.
             */
            public GridItemHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                countPanel = itemView.findViewById(R.id.pnlCount);
                icon = itemView.findViewById(R.id.DashboardIcon);
                title = itemView.findViewById(R.id.DashboardText);
                description = itemView.findViewById(R.id.DashboardTextDesc);
                totalCount = itemView.findViewById(R.id.txtTotalCount);
                changedCount = itemView.findViewById(R.id.txtChangedCount);
            }
        }
    }


    /**
     * The list is stored as a JSON string in the arguments so it is rebuilt in onCreate, including
     * after the system recreates the fragment.
     */
    public static DashboardFragment newInstance(List<GetMenuResultItem> listItems) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        String data = new Gson().toJson(listItems);
        args.putString("DashboardData", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the selected item lets a scan or map result still find its menu item after the
        // fragment has been recreated.
        if (savedInstanceState != null && savedInstanceState.getString("SelectedMenuItem") != null) {
            selectedMenuItem = new Gson().fromJson(savedInstanceState.getString("SelectedMenuItem"), GetMenuResultItem.class);
        }
        Bundle args = getArguments();
        // getArguments must be non-null, as it is when the fragment comes from newInstance.
        String data = args.getString("DashboardData");
        // Missing or empty data leaves the initial empty list, so the grid shows no tiles.
        if (!TextUtils.isEmpty(data)) {
            // A TypeToken is needed because the list's element type is erased at runtime and Gson
            // could not otherwise build GetMenuResultItem objects.
            Type type = new TypeToken<ArrayList<GetMenuResultItem>>() {
            }.getType();
            menuItems = new Gson().fromJson(data, type);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedMenuItem != null) {
            outState.putString("SelectedMenuItem", new Gson().toJson(selectedMenuItem));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppSessionManager.getInstance(getActivity()).isOfflineMode()) {
            // Offline records may have changed while another screen was open, so the tiles are
            // rebound to refresh their counts.
            adapter.notifyDataSetChanged();
        }
    }
}
