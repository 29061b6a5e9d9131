package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ZenratroApplication;
import com.solrabex.zenratro.helpers.ConnectivityReceiver;
import com.solrabex.zenratro.restApi.models.PushNotificationReceiveItem;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import app.enums.RecordType;
import app.ui.AppHelper;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;
import loading.RecyclerLoadingHelper;

/**
 * Base of the app's screens: the layout's toolbar as the action bar, the states of a list screen,
 * the network check, and opening the record a push notification points to.
 *
 * While a screen is in front it also listens for a push that arrives in the foreground
 * ("pushNotification", shown with an action that opens the record) and for the network coming
 * and going (ConnectivityReceiver, shown as a message while the connection is lost).
 */
public class BaseActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityListener {

    private static final String PUSH_NOTIFICATION = "pushNotification";
    private static final String PUSH_NOTIFICATION_DATA = "PushNotificationData";

    protected Toolbar toolbar;
    /** The list's loading, empty and error states; set by attachStateLayout. */
    protected RecyclerLoadingHelper stateLayout;
    /** True while at most one page is on the back stack, i.e. the first page is showing. */
    protected boolean isHomeScreen = true;

    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private boolean connectivityRegistered;
    private Snackbar connectionLostBar;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPushNotification(intent.getStringExtra(PUSH_NOTIFICATION_DATA));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> isHomeScreen = getSupportFragmentManager().getBackStackEntryCount() <= 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(pushReceiver, new IntentFilter(PUSH_NOTIFICATION));

        setConnectivityListener(this);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityReceiver, connectivityFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
        connectivityRegistered = true;
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(pushReceiver);

        if (connectivityRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityRegistered = false;
        }
        if (ConnectivityReceiver.listener == this) {
            setConnectivityListener(null);
        }
        super.onPause();
    }

    /**
     * Makes the layout's toolbar (id "toolbar") the action bar and keeps it in the toolbar field.
     */
    protected Toolbar initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        return toolbar;
    }

    protected boolean hasNoConnection() {
        return !AppHelper.getInstance(this).isNetworkAvailable();
    }

    protected void attachStateLayout(UltimateRecyclerView recyclerView) {
        stateLayout = new RecyclerLoadingHelper(this, recyclerView);
    }

    /**
     * Opens the record a push notification points to: record LinkId of module ModuleId (a
     * RecordType), read-only when IsReadonly is set, with Header as the title. It does so only for
     * a push addressed to the signed-in user (same instance, company and user code). The stored
     * notification is cleared first, so it is opened once and not again on the next start of the
     * screen. A null item does nothing.
     */
    public void handlePushNotification(PushNotificationReceiveItem item) {
        if (item == null) {
            return;
        }
        PushRegistrationManager.getInstance(this).setPushNotificationData("");
        Intent intent = createRecordIntent(item);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * While the connection is lost a message stays at the bottom of the screen; it goes when the
     * connection is back. Offline mode shows nothing, as working without a network is its point.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            if (connectionLostBar != null) {
                connectionLostBar.dismiss();
                connectionLostBar = null;
            }
        } else if (connectionLostBar == null && !AppSessionManager.getInstance(this).isOfflineMode()) {
            connectionLostBar = Snackbar.make(findViewById(android.R.id.content),
                    R.string.baglanti_hatasi_title, Snackbar.LENGTH_INDEFINITE);
            connectionLostBar.show();
        }
    }

    /**
     * A push that arrives while the app is in front: its title and message are shown, with an
     * action that opens its record when there is one for the signed-in user.
     */
    private void showPushNotification(String json) {
        PushNotificationReceiveItem item;
        try {
            item = new Gson().fromJson(json, PushNotificationReceiveItem.class);
        } catch (JsonSyntaxException e) {
            return;
        }
        if (item == null) {
            return;
        }
        String text = joinLines(item.notificationTitle, item.notificationMessage);
        if (TextUtils.isEmpty(text)) {
            text = item.header;
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                TextUtils.isEmpty(text) ? "" : text, Snackbar.LENGTH_LONG);
        if (createRecordIntent(item) != null) {
            snackbar.setAction(R.string.detay, view -> handlePushNotification(item));
        }
        snackbar.show();
    }

    /**
     * The record screen of a push, or null when the push names no record, its module is unknown,
     * or it is for another user than the signed-in one.
     */
    private Intent createRecordIntent(PushNotificationReceiveItem item) {
        if (item.linkId == null || item.moduleId == null) {
            return null;
        }
        RecordType module = RecordType.parse(item.moduleId);
        if (module == null || module == RecordType.Null || !isForCurrentUser(item)) {
            return null;
        }
        Intent intent = new Intent(this, DynamicActivity.class);
        intent.putExtra("RecordId", item.linkId.intValue());
        intent.putExtra("IsReadonly", Boolean.TRUE.equals(item.isReadOnly));
        intent.putExtra("ServicePath", module.name() + "/GetDetailForm");
        if (!TextUtils.isEmpty(item.header)) {
            intent.putExtra("PageHeader", item.header);
        }
        return intent;
    }

    /** The same check the splash screen makes before it opens the main screen for a push. */
    private boolean isForCurrentUser(PushNotificationReceiveItem item) {
        if (item.instance == null || item.userCode == null) {
            return false;
        }
        return PushRegistrationManager.getInstance(this)
                .isDeviceRegistered(item.instance, String.valueOf(item.companyName), item.userCode);
    }

    private void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ((ZenratroApplication) getApplication()).setConnectivityListener(listener);
    }

    private static String joinLines(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + "\n" + second;
    }
}
