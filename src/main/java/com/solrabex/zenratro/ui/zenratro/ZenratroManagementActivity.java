/*
 * Hosts a sliding side menu and a dashboard for the logged-in user, and routes each tap in the
 * menu to another screen, a barcode prompt, a logout or a switch between online and offline mode.
 * Menu items come from MenuCache: a server fetch when online, or a JSON copy parsed back into
 * GetMenuResultItem objects when offline. Each load replaces menuItems on the UI thread, rebuilds
 * the list through setupMenuList and, on success, fills the dashboard from the same items.
 * selectedItem is the state shared by tap handling, dialog callbacks and onActivityResult, and it
 * survives recreation through the saved instance state. A mode switch clears the lists and
 * restarts the activity so that onCreate rebuilds everything for the new mode.
 */
package com.solrabex.zenratro.ui.zenratro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.restApi.models.results.GetApplicationStyleResult;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.solrabex.zenratro.ui.userSettings.UserSettingsActivity;
import com.solrabex.zenratro.ui.webView.WebViewActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import base.BaseActivity;

import app.zenratro.callback.ApiCallback2;

import dashboard.DashboardFragment;

import app.dialog.CustomAlertDialog;

import app.enums.ActionType;
import app.enums.AlertType;
import app.enums.DialogResponse;
import app.enums.RequestCode;
import app.enums.ScreenLevel;
import app.enums.ScreenMode;

import app.offline.OfflineDataStore;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.MenuCache;
import app.zenratro.service.PushRegistrationManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;

import app.ui.AppHelper;
import app.ui.SecurePrefs;

/**
 * Main screen after login; it relies on BaseActivity for initToolbar, the toolbar field and
 * isHomeScreen.
 */
public class ZenratroManagementActivity extends BaseActivity {

    /**
     * Created in setupSlidingMenu; closeMenuDelayed, onBackPressed and setupToolbar dereference
     * it, so setupSlidingMenu must run before any of them.
     */
    public SlidingMenu slidingMenu;
    public Boolean isBusy = false;
    /**
     * While true, each row loads its icon from the server address plus the item's icon path; the
     * error paths of the menu fetches set it to false, after which every row shows the local
     * logout drawable.
     */
    public Boolean useRemoteIcons = true;
    /**
     * Set by the first back press on the home screen and cleared 2000 ms later, so only a second
     * press inside that window exits.
     */
    private Boolean exitPending = false;
    /**
     * Text typed into the built-in barcode dialog; it is reset to "" before the dialog opens, so
     * the dialog always starts empty.
     */
    private String barcodeValue;
    /**
     * Backing list of the side menu; successful loads replace the reference, and setupMenuList
     * then wraps the new list in a new adapter.
     */
    private List<GetMenuResultItem> menuItems = new ArrayList<>();
    private MenuAdapter menuAdapter;
    /**
     * Item tapped last; the barcode dialog callbacks and onActivityResult read its url and header
     * after the tap handler has returned.
     */
    private GetMenuResultItem selectedItem;
    /**
     * Elapsed-realtime millis of the last accepted tap; starting at 0 lets the first tap through
     * once the device has been up for more than a second.
     */
    protected long lastClickTime = 0;

    /**
     * Toolbar navigation handler; opens or closes the side menu with animation.
     */
    private void toggleMenu(View v) {
        slidingMenu.toggle(true);
    }

    /**
     * Positive answer of the notification prompt: sends mode 1 to the server before closing the
     * dialog.
     */
    private void acceptNotificationPrompt(CustomAlertDialog dialog) {
        setNotificationMode(1);
        dialog.dismiss();
    }

    /**
     * Negative answer of the notification prompt: sends mode 0, so either answer goes through
     * setNotificationMode.
     */
    private void declineNotificationPrompt(CustomAlertDialog dialog) {
        setNotificationMode(0);
        dialog.dismiss();
    }

    /**
     * Fetches the offline-mode menu and stores it as Gson JSON through saveMenu; restoreMenu later
     * parses that same JSON back. On error only the base callback runs, so no cache is written.
     */
    private void cacheOfflineMenu() {
        MenuCache.getInstance(this).fetchMenu(ScreenMode.OfflineMode.getValue(), "", new ApiCallback2<java.util.List<GetMenuResultItem>>(this) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onError(Integer code, String message, boolean isJsonResponse) {
                super.onError(code, message, isJsonResponse);
            }

            @Override
            public void onSuccess(final List<GetMenuResultItem> items) {
                // The JSON is built and saved on the UI thread, after the fetch callback returns.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Gson g = new Gson();
                        String j = g.toJson(items);
                        MenuCache.getInstance(ZenratroManagementActivity.this).saveMenu(j);
                    }
                });
            }
        });
    }

    /**
     * Asks whether to allow notifications, only in online mode; each answer goes to
     * setNotificationMode through the accept or decline handler.
     */
    private void showNotificationPermission() {
        if (!AppSessionManager.getInstance(this).isOfflineMode()) {
            ZenratroManagementActivity activity = this;

            CustomAlertDialog messageRequestDialog = RequestBuilderFactory.getInstance(this).createByCodes(
                    getString(R.string.bildirim_izni),
                    getString(R.string.bildirim_izni_soru), AlertType.WARNING, true,
                    false,
                    true
            );
            messageRequestDialog
                    .setPositiveButton(getResources().getString(R.string.evet),
                            (dialog) -> {
                                activity.acceptNotificationPrompt(dialog);
                            })
                    .setNegativeButton(getResources().getString(R.string.hayir),
                            (dialog) -> {
                                activity.declineNotificationPrompt(dialog);
                            })
                    .show();
        }
    }

    /**
     * Sends the chosen notification mode for this device's push registration id. If the id is
     * present, the server call runs and, on success, the session is ended with logout(true) and
     * LoginActivity is started. An empty or null id shows a dialog instead and nothing is sent.
     * Reached from onLogoutConfirmed, so the full logout ends here.
     */
    private void setNotificationMode(int mode) {
        String pushNotificationID = PushRegistrationManager.getInstance(this).getRegId();

        if (!TextUtils.isEmpty(pushNotificationID)) {
            AppSessionManager.getInstance(this).updateUserDevice(pushNotificationID, mode, new ApiCallback2<String>(this) {
                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(String response) {
                    runOnUiThread(() -> {
                        AppSessionManager.getInstance(ZenratroManagementActivity.this).logout(true);
                        Intent intent = new Intent(ZenratroManagementActivity.this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back
                        // from the login screen cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                    });
                }
            });
        } else {
            AppHelper.getInstance(this).showDialogOnUi(
                    StyleManager.getInstance(this).getApplicationName(),
                    getString(R.string.cihaz_id_alinamadi), DialogResponse.DontShowAgain.getValue());
        }
    }

    /**
     * Builds a new adapter over the current menuItems and attaches it, sticky section headers and
     * the tap listener to the drawer list; each menu load calls it after menuItems has been set.
     */
    private void setupMenuList() {
        menuAdapter = new MenuAdapter(menuItems);
        UltimateRecyclerView recyclerView = (UltimateRecyclerView) findViewById(R.id.ListViewDrawerMenu);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(menuAdapter);

        // Sticky headers are grouped by the id generateHeaderId returns, which is the item's
        // sectionId.
        final StickyRecyclerHeadersDecoration stickyHeadersDecoration = new StickyRecyclerHeadersDecoration(menuAdapter);
        recyclerView.addItemDecoration(stickyHeadersDecoration);
        // The listener sits on the inner RecyclerView and reports raw adapter positions, which are
        // then used to index menuItems.
        recyclerView.mRecyclerView.addOnItemTouchListener(
                new ItemTouchListenerAdapter(recyclerView.mRecyclerView,
                        new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
                            @Override
                            public void onItemClick(RecyclerView parent, View clickedView, int position) {
                                // Taps within one second of the last accepted tap are dropped, so
                                // a double tap cannot open two screens.
                                if (isClickAllowed()) {

                                    // A position past the list is ignored; for five items,
                                    // position 5 returns before selectedItem changes.
                                    if (position >= menuItems.size()) {
                                        return;
                                    }
                                    selectedItem = menuItems.get(position);
                                    // The item's type string chooses the action; types that parse
                                    // to no listed case fall to default and do nothing.
                                    switch (ActionType.parse(selectedItem.type)) {
                                        case Dynamic:
                                            // The menu closes half a second later, while the
                                            // dynamic screen opens for the item's url and header.
                                            closeMenuDelayed(500);
                                            Intent intent = new Intent(ZenratroManagementActivity.this, DynamicActivity.class);
                                            intent.putExtra("ServicePath", selectedItem.url);
                                            intent.putExtra("PageHeader", selectedItem.header);
                                            // In offline mode the dynamic screen also gets
                                            // ScreenLevel.Master under "OfflineType".
                                            if (AppSessionManager.getInstance(ZenratroManagementActivity.this).isOfflineMode()) {
                                                intent.putExtra("OfflineType", ScreenLevel.Master);
                                            }
                                            startActivity(intent);
                                            // Records the opened item's id as the last menu id.
                                            saveLastMenuId(selectedItem.id.toString());
                                            break;
                                        case OpenQRReader:
                                            closeMenuDelayed(500);

                                            // With the built-in reader the code is typed into a
                                            // dialog; autoDismiss(false) keeps it open until a
                                            // handler dismisses it, so an empty confirm leaves it
                                            // on screen.
                                            if (AppSessionManager.getInstance(ZenratroManagementActivity.this).isBuiltInBarcodeReader()) {
                                                barcodeValue = "";

                                                new MaterialDialog.Builder(ZenratroManagementActivity.this)
                                                        .title(R.string.barcode)
                                                        .titleColor(Color.WHITE)
                                                        .inputType(InputType.TYPE_CLASS_TEXT)
                                                        .contentColor(Color.WHITE)
                                                        .input("", barcodeValue.subSequence(0, barcodeValue.length()), this::onInputChanged)
                                                        .backgroundColor(ContextCompat.getColor(ZenratroManagementActivity.this, R.color.form_header_bg))
                                                        .positiveText(R.string.tamam)
                                                        .positiveColor(Color.WHITE)
                                                        .onPositive(this::onBarcodeConfirmed)
                                                        .negativeText(R.string.read_camera)
                                                        .negativeColor(Color.WHITE)
                                                        .onNegative(this::onScanRequested)
                                                        .autoDismiss(false)
                                                        .show();
                                            } else {
                                                // Otherwise the camera scanner opens for a result;
                                                // onActivityResult then opens the dynamic screen
                                                // with the scanned code.
                                                intent = new Intent(ZenratroManagementActivity.this, LoginQRCodeActivity.class);
                                                intent.putExtra("ServicePath", selectedItem.url);
                                                intent.putExtra("PageHeader", selectedItem.header);
                                                startActivityForResult(intent, RequestCode.BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE.getValue());
                                            }
                                            break;
                                        case OpenAssetMap:
                                            closeMenuDelayed(500);
                                            // Opens the item's url as a map; the chosen asset
                                            // comes back through onActivityResult under
                                            // WEB_VIEW_FOR_ASSET_SELECTED.
                                            intent = new Intent(ZenratroManagementActivity.this, WebViewActivity.class);
                                            intent.putExtra("url", selectedItem.url);
                                            intent.putExtra("isMap", true);
                                            startActivityForResult(intent, RequestCode.WEB_VIEW_FOR_ASSET_SELECTED.getValue());
                                            break;
                                        case UserLogout:
                                            // A delay of 0 still posts through the Handler, so the
                                            // menu closes after this tap handler returns.
                                            closeMenuDelayed(0);
                                            // Offline logout makes no server call: it clears the
                                            // offline, offline-error and remember-me flags, opens
                                            // the login screen with isOffline set when there is no
                                            // network, and finishes this activity.
                                            if (AppSessionManager.getInstance(ZenratroManagementActivity.this).isOfflineMode()) {
                                                AppSessionManager.getInstance(ZenratroManagementActivity.this).setOfflineError(false);
                                                AppSessionManager.getInstance(ZenratroManagementActivity.this).setOfflineMode(false);
                                                AppSessionManager.getInstance(ZenratroManagementActivity.this).setRememberMe(false);
                                                Intent logintent = new Intent(ZenratroManagementActivity.this, LoginActivity.class);
                                                logintent.putExtra("isOffline", !AppHelper.getInstance(ZenratroManagementActivity.this).isNetworkAvailable());
                                                ZenratroManagementActivity.this.startActivity(logintent);
                                                ZenratroManagementActivity.this.finish();
                                            } else {
                                                closeMenuDelayed(0);
                                                // Online logout first asks for confirmation; only
                                                // the positive button reaches onLogoutConfirmed,
                                                // while cancel just closes the dialog.
                                                RequestBuilderFactory.getInstance(ZenratroManagementActivity.this).createByCodes(
                                                        getResources().getString(R.string.oturumu_kapatiyorsunuz), getResources().getString(R.string.eminmisiniz), AlertType.WARNING, true, false, true)
                                                        .setNegativeButton(getResources().getString(R.string.iptal), Dialog::dismiss)
                                                        .setPositiveButton(getResources().getString(R.string.evet), (dialog) -> {
                                                            onLogoutConfirmed(dialog);
                                                        }).show();
                                            }
                                            break;
                                        case UserSetting:
                                            closeMenuDelayed(500);
                                            intent = new Intent(ZenratroManagementActivity.this, UserSettingsActivity.class);
                                            startActivity(intent);
                                            saveLastMenuId(selectedItem.id.toString());
                                            break;
                                        // Switches to offline mode: empties the menu, sets the
                                        // offline flags, rebuilds the menu from the offline
                                        // source, then restarts this activity so onCreate runs
                                        // again in offline mode.
                                        case Offline:
                                            try {
                                                // The adapter keeps the list it was built with, so
                                                // it is cleared along with menuItems before
                                                // notifying, leaving the drawer empty until the
                                                // rebuild.
                                                menuAdapter.items.clear();
                                                menuItems.clear();
                                                menuAdapter.notifyDataSetChanged();

                                                AppSessionManager.getInstance(getApplicationContext()).setOfflineMode(true);
                                                AppSessionManager.getInstance(getApplicationContext()).setOfflineError(true);
                                                restoreMenu();
                                                closeMenuDelayed(1000);
                                                // Starting the same intent and finishing recreates
                                                // the screen; onCreate then reads the new mode and
                                                // chooses restoreMenu.
                                                startActivity(getIntent());
                                                finish();
                                            } catch (Exception e) {
                                                RequestBuilderFactory.getInstance(ZenratroManagementActivity.this).createByCodes(getString(R.string.hata), getString(R.string.try_again), AlertType.WARNING, false, false, true).setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
                                            }

                                            break;
                                        case UserOnlineMode:
                                            try {
                                                // Switching back online first checks the local
                                                // offline store; any stored service counts as
                                                // unsynchronized data, for example three stored
                                                // services trigger the confirmation dialog.
                                                OfflineDataStore offlineStore = new OfflineDataStore(ZenratroManagementActivity.this);
                                                offlineStore.openDatabase();
                                                boolean hasUnsyncedData = (offlineStore.getAllServices().size() > 0);
                                                if (hasUnsyncedData) {
                                                    RequestBuilderFactory.getInstance(ZenratroManagementActivity.this).createByCodes(
                                                            getString(R.string.unsynchronized_data_title),
                                                            getString(R.string.unsynchronized_data_content), AlertType.WARNING, true, false, true)
                                                            .setNegativeButton(getString(R.string.hayir), Dialog::dismiss)
                                                            .setPositiveButton(getString(R.string.evet), (dialog) -> {
                                                                onSyncConfirmed(dialog);
                                                            }).show();
                                                } else {
                                                    // With nothing pending the switch needs a network:
                                                    // flags are cleared, the menu emptied, the main menu
                                                    // requested and the activity restarted; without a
                                                    // network a connection-error dialog is shown and the
                                                    // mode stays offline.
                                                    if (AppHelper.getInstance(ZenratroManagementActivity.this).isNetworkAvailable()) {

                                                        AppSessionManager.getInstance(ZenratroManagementActivity.this).setOfflineMode(false);
                                                        AppSessionManager.getInstance(ZenratroManagementActivity.this).setOfflineError(false);
                                                        menuAdapter.items.clear();
                                                        menuItems.clear();
                                                        menuAdapter.notifyDataSetChanged();
                                                        loadMainMenu();
                                                        startActivity(getIntent());
                                                        finish();
                                                    } else {
                                                        RequestBuilderFactory.getInstance(ZenratroManagementActivity.this).createByCodes(getString(R.string.baglanti_hatasi_title), getString(R.string.baglanti_hatasi_description), AlertType.WARNING, false, false, true).setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                RequestBuilderFactory.getInstance(ZenratroManagementActivity.this).createByCodes(getString(R.string.hata), getString(R.string.try_again), AlertType.WARNING, false, false, true).setPositiveButtonRes(R.string.tamam, Dialog::dismiss).show();
                                            }
                                            // Runs after every outcome of the online switch,
                                            // including the error paths.
                                            closeMenuDelayed(1000);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onItemLongClick(RecyclerView recyclerView, View view, int position) {
                            }

                            // Positive button of the barcode dialog: a non-empty code opens the
                            // dynamic screen for the selected item with the code under
                            // "BarcodeData" and closes the dialog; an empty code shows a toast
                            // and, with autoDismiss off, leaves the dialog open for another try.
                            private void onBarcodeConfirmed(MaterialDialog dialog, DialogAction which) {
                                MaterialDialog dlg = dialog;
                                barcodeValue = dlg.getInputEditText().getText().toString();
                                if (!TextUtils.isEmpty(barcodeValue)) {
                                    Intent intent = new Intent(ZenratroManagementActivity.this, DynamicActivity.class);
                                    intent.putExtra("ServicePath", selectedItem.url);
                                    intent.putExtra("PageHeader", selectedItem.header);
                                    intent.putExtra("BarcodeData", barcodeValue);
                                    startActivity(intent);
                                    dlg.dismiss();
                                } else {
                                    Toast.makeText(ZenratroManagementActivity.this, ZenratroManagementActivity.this.getString(R.string.barcode_area), Toast.LENGTH_LONG).show();
                                }
                            }

                            // Input listener required by the dialog builder; the typed text is
                            // read only on confirm.
                            private void onInputChanged(MaterialDialog dialog, CharSequence input) {
                            }

                            // Negative button of the barcode dialog: closes it and opens the
                            // camera scanner, which returns through the same request code as the
                            // direct scanner path.
                            private void onScanRequested(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                Intent intent = new Intent(ZenratroManagementActivity.this, LoginQRCodeActivity.class);
                                intent.putExtra("ServicePath", selectedItem.url);
                                intent.putExtra("PageHeader", selectedItem.header);
                                startActivityForResult(intent, RequestCode.BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE.getValue());
                            }

                            // Confirmed online logout: stores "1" as the last menu id, ends the
                            // session, then offers the notification prompt, whose answer finishes
                            // through setNotificationMode.
                            private void onLogoutConfirmed(CustomAlertDialog dialog) {
                                saveLastMenuId("1");
                                AppSessionManager.getInstance(ZenratroManagementActivity.this).logout(false);
                                showNotificationPermission();
                                dialog.dismiss();
                            }

                            // Used by the connection-error dialog to close itself together with
                            // the sync confirmation it was opened from.
                            private void dismissBoth(CustomAlertDialog a, CustomAlertDialog b) {
                                a.dismiss();
                                b.dismiss();
                            }

                            // Positive answer to the unsynchronized-data dialog; it follows the
                            // same steps as the online switch without pending data, and without a
                            // network it shows the connection-error dialog.
                            private void onSyncConfirmed(CustomAlertDialog dialog) {
                                //baglantı kontrolü
                                if (AppHelper.getInstance(ZenratroManagementActivity.this).isNetworkAvailable()) {
                                    //online a gec
                                    AppSessionManager.getInstance(ZenratroManagementActivity.this).setOfflineMode(false);
                                    AppSessionManager.getInstance(ZenratroManagementActivity.this).setOfflineError(false);
                                    menuAdapter.items.clear();
                                    menuItems.clear();
                                    menuAdapter.notifyDataSetChanged();
                                    loadMainMenu();
                                    startActivity(getIntent());
                                    finish();
                                } else {
                                    CustomAlertDialog r = RequestBuilderFactory.getInstance(ZenratroManagementActivity.this).createByCodes(
                                            getString(R.string.baglanti_hatasi_title),
                                            getString(R.string.baglanti_hatasi_description), AlertType.WARNING, false, false, true);
                                    r
                                            .setPositiveButtonRes(R.string.tamam, d -> dismissBoth(dialog, d)).show();
                                }
                                // Reached in both branches, so the confirmation always closes
                                // here.
                                dialog.dismiss();
                            }
                        })
        );
    }

    /**
     * Posts a close of the side menu after delay milliseconds on the calling thread's looper; the
     * check at run time means a menu the user already closed is not toggled open again.
     */
    private void closeMenuDelayed(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle(true);
                }
            }
        }, delay);
    }

    /**
     * Fetches the main menu. On success menuItems is replaced and the list and dashboard are built
     * on the UI thread. On error, remote icons are turned off and a local logout item is appended
     * so the user can still leave, but no dashboard is shown.
     */
    public void loadMainMenu() {

        MenuCache.getInstance(this).fetchMenu(ScreenMode.Main.getValue(), "", new ApiCallback2<List<GetMenuResultItem>>(this) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onError(Integer code, String message, boolean isJsonResponse) {
                super.onError(code, message, isJsonResponse);

                useRemoteIcons = false;

                GetMenuResultItem logoutResult = new GetMenuResultItem();
                logoutResult.description = getString(R.string.logout_description);
                logoutResult.header = getString(R.string.logout_header);
                logoutResult.type = ActionType.UserLogout.getValue();
                logoutResult.sectionHeader = getResources().getString(R.string.user_operations);
                logoutResult.sectionId = 1;
                // The icon field gets the drawable's string form; with useRemoteIcons now false,
                // the adapter ignores this field and shows the logout drawable.
                logoutResult.icon = String.valueOf(ContextCompat.getDrawable(ZenratroManagementActivity.this, R.drawable.ic_logout));
                // The item is appended, so items already in menuItems stay in the list.
                menuItems.add(logoutResult);

                runOnUiThread(new Runnable() {
                    public void run() {
                        setupMenuList();
                    }
                });
            }

            @Override
            public void onSuccess(final List<GetMenuResultItem> items) {
                runOnUiThread(() -> {
                    menuItems = items;
                    setupMenuList();
                    showDashboard();
                });
            }
        });
    }

    /**
     * Builds a left-hand menu that is dragged from the screen margin and attached to the activity
     * content. After setMenu the menu's views can be found with findViewById, which is why the top
     * bar and logo lookups come after it.
     */
    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout._view_slide_menu);
        slidingMenu.setFadeEnabled(false);

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.slide_menu_top);
        ImageView logo = (ImageView) findViewById(R.id.ImgSlideTopText);

        GetApplicationStyleResult appStyle = StyleManager.getInstance(this).getApplicationStyle();
        // Without an application style only the bundled logo is set and the top bar keeps its
        // layout color.
        if (appStyle != null) {
            // The top bar takes the primary color online and the offline background color in
            // offline mode.
            if (!AppSessionManager.getInstance(this).isOfflineMode()) {
                topBar.setBackgroundColor(StyleManager.getInstance(this).getColorPrimary());
            } else {
                topBar.setBackgroundColor(StyleManager.getInstance(this).getOfflineModeBackgroundColor());
            }

            // The logo URL is server address + "/Content/logo/" + application name +
            // "-mobile-logo-menu.png"; for the name "demo" it ends in
            // "/Content/logo/demo-mobile-logo-menu.png", and the bundled logo is passed as
            // fallback.
            AppHelper.getInstance(this).loadImage(
                    AppSessionManager.getInstance(this).getServerAddress()
                            + "/Content/logo/" + appStyle.applicationName + "-mobile-logo-menu.png",
                    logo,
                    ContextCompat.getDrawable(ZenratroManagementActivity.this, R.drawable.logo_sm_dynamic_zenratro)
            );
        } else {
            logo.setImageResource(R.drawable.logo_sm_dynamic_zenratro);
        }
    }

    /**
     * Builds the offline menu. Without a network it uses only the cached JSON. With a network it
     * fetches the offline menu when the cache is empty and otherwise uses the cache. The
     * offline-error flag is cleared first.
     */
    public void restoreMenu() {
        AppSessionManager.getInstance(this).setOfflineError(false);
        if (!AppHelper.getInstance(this).isNetworkAvailable()) {
            menuItems.clear();
            String data = MenuCache.getInstance(getApplicationContext()).readCachedMenu();
            Type listType = new TypeToken<ArrayList<GetMenuResultItem>>() {
            }.getType();
            // Gson returns null for a null or empty string, so a missing cache leaves menuItems
            // null and the size check below skips building.
            List<GetMenuResultItem> menu = new Gson().fromJson(data, listType);
            menuItems = menu;
            // The list and dashboard are built only when the cache held at least one item.
            if (menu != null && menu.size() > 0) {
                setupMenuList();
                showDashboard();
            }
        } else {
            if (TextUtils.isEmpty(MenuCache.getInstance(getApplicationContext()).readCachedMenu())) {
                // This fetch shows the offline menu but does not save it; caching happens in
                // cacheOfflineMenu.
                MenuCache.getInstance(this).fetchMenu(ScreenMode.OfflineMode.getValue(), "", new ApiCallback2<java.util.List<GetMenuResultItem>>(this) {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onError(Integer code, String message, boolean isJsonResponse) {
                        super.onError(code, message, isJsonResponse);

                        // Same fallback as in loadMainMenu: local icons and a single logout item
                        // appended to menuItems.
                        useRemoteIcons = false;

                        GetMenuResultItem logoutResult = new GetMenuResultItem();
                        logoutResult.description = getString(R.string.logout_description);
                        logoutResult.header = getString(R.string.logout_header);
                        logoutResult.type = ActionType.UserLogout.getValue();
                        logoutResult.sectionHeader = getResources().getString(R.string.user_operations);
                        logoutResult.sectionId = 1;
                        logoutResult.icon = String.valueOf(ContextCompat.getDrawable(ZenratroManagementActivity.this, R.drawable.ic_logout));
                        menuItems.add(logoutResult);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                setupMenuList();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final List<GetMenuResultItem> items) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                menuItems = items;
                                setupMenuList();
                                showDashboard();
                            }
                        });
                    }
                });
            } else {
                menuItems.clear();
                String data = MenuCache.getInstance(getApplicationContext()).readCachedMenu();
                Type listType = new TypeToken<ArrayList<GetMenuResultItem>>() {
                }.getType();
                List<GetMenuResultItem> menu = new Gson().fromJson(data, listType);
                menuItems = menu;
                if (menu != null && menu.size() > 0) {
                    setupMenuList();
                    showDashboard();
                }
            }
        }
    }

    /**
     * Builds dashboard tiles from menuItems and shows them in mainFrameLayout. Dynamic items
     * become tiles only when isShowDashboard is set, QR-reader and asset-map items always do, and
     * every other type is left out. For example, [Dynamic shown, Dynamic hidden, QR reader,
     * logout] gives two tiles. commitAllowingStateLoss lets the commit go through when a fetch
     * callback arrives after the state has been saved.
     */
    private void showDashboard() {
        List<GetMenuResultItem> tiles = new ArrayList<>();

        for (GetMenuResultItem item : menuItems) {
            // Each item's type must be non-null, as equals is called on it.
            if (item.type.equals(ActionType.Dynamic.getValue())) {
                if (item.isShowDashboard) {
                    tiles.add(item);
                }
            } else if (item.type.equals(ActionType.OpenQRReader.getValue())) {
                tiles.add(item);
            } else if (item.type.equals(ActionType.OpenAssetMap.getValue())) {
                tiles.add(item);
            }
        }
        DashboardFragment f = DashboardFragment.newInstance(tiles);
        // The transaction is added to the back stack, so Back first removes the dashboard through
        // super.onBackPressed when not on the home screen.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.activity_open_scale, R.anim.zoom_exit)
                .replace(R.id.mainFrameLayout, f)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Allows one tap per second and records the time of each accepted tap. With lastClickTime
     * 10000, a tap at 10600 is rejected and the stored time stays 10000; a tap at 11200 is
     * accepted and stored.
     */
    protected boolean isClickAllowed() {
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Fills the labels with the login code and user name as "code (name)", the current time
     * formatted with the dateTimeZoneFormat pattern, the server version and this app's
     * versionName. A failed package lookup only prints the stack trace and leaves the app version
     * label unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void fillUserInfo(boolean isOffline) {
        TextView loginLabel = findViewById(R.id.LblUserName);
        loginLabel.setText(AppSessionManager.getInstance(this).getUserInfo().loginUserCode + " (" + AppSessionManager.getInstance(this).getLoginUserName() + ")");
        Calendar currentTime = Calendar.getInstance();
        String currentDateTimeFormatPattern = getString(R.string.dateTimeZoneFormat);
        SimpleDateFormat dateFormat = new SimpleDateFormat(currentDateTimeFormatPattern);
        String time = dateFormat.format(currentTime.getTime());
        TextView lastLoginTimeLabel = findViewById(R.id.TxtLastLoginTime);
        lastLoginTimeLabel.setText(time);

        TextView txtServerVersion = findViewById(R.id.TxtServerVersion);
        txtServerVersion.setText(AppSessionManager.getInstance(this).getVersion());

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView txtAppVersion = (TextView) findViewById(R.id.TxtAppVersion);
            txtAppVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the double-back window; posted by onBackPressed 2000 ms after a back press on the home
     * screen.
     */
    private void clearExitPending() {
        exitPending = false;
    }

    /**
     * Sets up the toolbar with a menu button that toggles the side menu and the application name
     * as title; in offline mode the menu's top bar also gets the offline color. It needs
     * slidingMenu to exist and is called again on each back press away from the home screen.
     */
    public void setupToolbar() {
        if (AppSessionManager.getInstance(this).isOfflineMode()) {
            RelativeLayout sidemenu = (RelativeLayout) findViewById(R.id.slide_menu_top);
            sidemenu.setBackgroundColor(StyleManager.getInstance(this).getOfflineModeBackgroundColor());
        }
        slidingMenu.setSlidingEnabled(true);
        toolbar = initToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(v -> {
            toggleMenu(v);
        });
        getSupportActionBar().setTitle(StyleManager.getInstance(this).getApplicationName());
    }

    /**
     * The last menu id is stored under key "1" in "ZenratroPrefs". The values used here are "0" on
     * start, "1" on logout, and the item id after navigation.
     */
    public void saveLastMenuId(String id) {
        SecurePrefs.getInstance(this, "ZenratroPrefs").getEditor().putString("1", id).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Results are sent to the item selected last, so selectedItem
        // must still be the item that opened the scanner or the map.
        switch (RequestCode.parse(requestCode)) {
            case BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE:
                if (resultCode == RESULT_OK) {
                    // A "|" in the scanned text keeps only the part before the first "|"; for
                    // "A123|X", "A123" is shown and sent.
                    String barcodeResult = data.getStringExtra("SCAN_RESULT");
                    Intent intent = new Intent(ZenratroManagementActivity.this, DynamicActivity.class);
                    intent.putExtra("ServicePath", selectedItem.url);
                    intent.putExtra("PageHeader", selectedItem.header);
                    if (barcodeResult.contains("|")) {
                        String[] result = barcodeResult.split("\\|");
                        Toast.makeText(this, result[0], Toast.LENGTH_LONG).show();
                        intent.putExtra("BarcodeData", result[0]);
                    } else {
                        Toast.makeText(this, barcodeResult, Toast.LENGTH_LONG).show();
                        intent.putExtra("BarcodeData", barcodeResult);
                    }
                    startActivity(intent);
                }
                break;
            case WEB_VIEW_FOR_ASSET_SELECTED:
                // The asset picked on the map opens its history, as a scanned code does.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(ZenratroManagementActivity.this, DynamicActivity.class);
                    // The map result always opens the asset history service, whatever url the
                    // selected map item had; only its header is reused.
                    intent.putExtra("ServicePath", "Asset/GetAssetHistory");
                    intent.putExtra("PageHeader", selectedItem.header);
                    intent.putExtra("BarcodeData", data.getStringExtra("ASSET_CODE"));
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Back first closes an open side menu. Away from the home screen it resets the toolbar and
     * goes back. On the home screen a first press shows a toast and starts a two-second window,
     * and a press inside that window calls finishAffinity.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            closeMenuDelayed(0);
        } else {
            if (!isHomeScreen) {
                setupToolbar();
                super.onBackPressed();
            } else {
                if (exitPending) {
                    finishAffinity();
                }
                exitPending = true;
                Toast.makeText(this, R.string.cikis_icin_geri_tusuna_iki_defa_basmalısınız, Toast.LENGTH_SHORT).show();
                ZenratroManagementActivity context = this;

                // After 2000 ms the window closes, so a later press starts a new window instead of
                // exiting.
                new Handler().postDelayed(() -> {
                    context.clearExitPending();
                }, 2000);
            }
        }
    }

    /**
     * Order matters: selectedItem is restored before anything else, the last menu id is reset to
     * "0", and the sliding menu is built before fillUserInfo and setupToolbar use it. The menu is
     * then loaded by mode: restoreMenu in offline mode, loadMainMenu otherwise. Push data left by
     * the registration manager is handled last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("SelectedItem") != null) {
            selectedItem = new Gson().fromJson(savedInstanceState.getString("SelectedItem"), GetMenuResultItem.class);
        }
        saveLastMenuId("0");
        overridePendingTransition(0, 0);
        setContentView(R.layout.zenratro_management_activity);
        setupSlidingMenu();
        fillUserInfo(false);
        // With a network the offline menu is refreshed on every start, so offline mode later has a
        // recent copy.
        if (AppHelper.getInstance(this).isNetworkAvailable())
            cacheOfflineMenu();
        if (AppSessionManager.getInstance(getApplicationContext()).isOfflineMode())
            restoreMenu();
        else
            loadMainMenu();
        // With an empty cache a fetch is requested regardless of network; when online this can run
        // next to the fetch started above.
        if (TextUtils.isEmpty(MenuCache.getInstance(this).readCachedMenu())) {
            cacheOfflineMenu();
        }
        setupToolbar();
        handlePushNotification(PushRegistrationManager.getInstance(this).getPushNotificationData());
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * The selected item is saved as JSON so onActivityResult still has it if the activity is
     * recreated while the scanner or map is open.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedItem != null) {
            outState.putString("SelectedItem", new Gson().toJson(selectedItem));
        }
    }

    /**
     * Drawer adapter over the list passed in, with sticky section headers keyed by sectionId; when
     * the library's custom header view is set, every adapter position is one past the matching
     * item index.
     */
    public class MenuAdapter extends UltimateViewAdapter<MenuAdapter.MenuViewHolder> {
        private final List<GetMenuResultItem> items;

        public MenuAdapter(List<GetMenuResultItem> items) {
            this.items = items;
        }

        /**
         * Maps an adapter position to an item, subtracting one when a custom header view exists;
         * with a header, position 3 gives item 2, and a position past the list gives null.
         */
        public GetMenuResultItem getItem(int position) {
            if (customHeaderView != null) {
                position--;
            }

            if (position < items.size())
                return items.get(position);

            return null;
        }

        @Override
        public long generateHeaderId(int position) {

            // Items with a section header are grouped under their sectionId; items without one get
            // -1.
            return !TextUtils.isEmpty(getItem(position).sectionHeader) ? getItem(position).sectionId : -1;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder viewHolder, int position) {
            // Binds only positions that map to a real item: with a custom header positions 1 to
            // size, without one 0 to size-1, so the header row and any footer rows are skipped.
            if (position < getItemCount()
                    && (customHeaderView != null ? position <= items.size() : position < items.size())
                    && (customHeaderView == null || position > 0)) {

                MenuViewHolder holder = viewHolder;
                GetMenuResultItem current = getItem(position);

                // Bind the data to the ViewHolder.
                holder.titleView.setText(current.header);
                if (!TextUtils.isEmpty(current.description)) {
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    holder.descriptionView.setText(current.description);
                } else {
                    holder.descriptionView.setVisibility(View.GONE);
                }

                if (ZenratroManagementActivity.this.useRemoteIcons) {
                    // The item's icon path is appended to the server address, so it must begin
                    // with whatever separator the address lacks; the default icon is the fallback,
                    // resized to the slide-menu icon dimensions.
                    String iconurl = AppSessionManager.getInstance(ZenratroManagementActivity.this).getServerAddress() + current.icon;

                    AppHelper.getInstance(ZenratroManagementActivity.this).loadResizedImage(
                            iconurl,
                            holder.iconView,
                            ContextCompat.getDrawable(ZenratroManagementActivity.this, R.drawable.menu_default_icon),
                            R.dimen.slide_menu_icon_width,
                            R.dimen.slide_menu_icon_height
                    );
                } else {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(ZenratroManagementActivity.this, R.drawable.ic_logout));
                }
            }
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout._view_slide_menu_list_item, parent, false);
            // isItem is true, so the holder looks up its title, description and icon views.
            return new MenuViewHolder(itemView, true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout._view_slide_menu_list_header_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the header
            // view.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.TxtHeader);
            // String.valueOf turns a null section header into the text "null" instead of throwing.
            textView.setText(String.valueOf(getItem(position).sectionHeader));
        }

        @Override
        public MenuViewHolder newFooterHolder(View view) {
            // No footer holder is created by this adapter.
            return null;
        }

        @Override
        public MenuViewHolder newHeaderHolder(View view) {
            // No library header holder is created by this adapter; section headers come from
            // onCreateHeaderViewHolder.
            return null;
        }

        /**
         * Caches the row's title, description and icon views; with isItem false they stay null.
         */
        public class MenuViewHolder extends UltimateRecyclerviewViewHolder {
            public View itemView;
            public TextView titleView;
            public TextView descriptionView;
            public ImageView iconView;

            public MenuViewHolder(View itemView, boolean isItem) {
                super(itemView);
                if (isItem) {
                    this.itemView = itemView;
                    titleView = (TextView) itemView.findViewById(R.id.TxtHeader);
                    descriptionView = (TextView) itemView.findViewById(R.id.TxtDescription);
                    iconView = (ImageView) itemView.findViewById(R.id.ImgIcon);
                }
            }
        }
    }
}
