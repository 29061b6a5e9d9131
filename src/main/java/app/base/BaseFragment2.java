package app.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A page that gets results from other screens by local broadcast. The page registers
 * broadcastReceiver for its own action; what arrives goes to onReceiveIntent, and the receiver is
 * unregistered when the page is destroyed.
 */
public abstract class BaseFragment2 extends BaseFragment {

    protected final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveIntent(intent);
        }
    };

    protected void onReceiveIntent(Intent intent) {
    }

    @Override
    public void onDestroy() {
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
