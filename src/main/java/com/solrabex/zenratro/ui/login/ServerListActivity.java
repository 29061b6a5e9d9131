/*
 * Lists the saved login servers and manages them. The floating button opens LoginSettingsActivity
 * for a new server, tapping a name opens it for that index, and the remove button deletes an
 * entry. serverItems is the one list shared by the activity and ServerAdapter; reloadServers
 * refills it from AppSessionManager on every resume and refresh and switches the state layout to
 * empty or content. The menu imports a JSON server list typed into a dialog and exports the stored
 * list to the clipboard. canClick limits screen-opening taps to one per second.
 */
package com.solrabex.zenratro.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.LoginServerItem;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;

import mehdi.sakout.fancybuttons.FancyButton;

import app.zenratro.service.StyleManager;
import app.zenratro.service.AppSessionManager;

/**
 * Sunucu listesi sayfası
 *
 */
public class ServerListActivity extends BaseActivity {
    private UltimateRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ServerAdapter adapter;
    /**
     * Holds the elapsedRealtime of the last accepted tap, read and set by canClick.
     */
    protected long lastClickTime = 0;
    /**
     * The adapter holds this same instance, so clearing or inserting into it changes the rows
     * shown.
     */
    private List<LoginServerItem> serverItems = new ArrayList<>();

    /**
     * Clears the shown rows, then inserts the current stored list; a count of zero shows the empty
     * state, otherwise the content.
     */
    private void reloadServers() {
        adapter.clearInternal(serverItems);
        List<LoginServerItem> serverList = AppSessionManager.getInstance(this).getServerList();
        adapter.insertInternal(serverList, serverItems);
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(serverItems);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }
    }

    private void initLayout() {
        setupToolbar();
        FloatingActionButton fabServerList = findViewById(R.id.FabServerList);
        fabServerList.setOnClickListener(this::onFabClick);
        setupRecyclerView();
    }

    private void onFabClick(View v) {
        if (canClick()) {
            Intent intent = new Intent(this, LoginSettingsActivity.class);
            startActivity(intent);
        }
    }

    private void importServers(EditText input, DialogInterface dialog, int which) {
        importServerList(input.getText().toString());
    }

    private void onImportDialogShow(AlertDialog alertDialog, DialogInterface dialogInterface) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(StyleManager.getInstance(this).getColorPrimary());
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private void onRefreshComplete() {
        adapter.clearInternal(serverItems);
        recyclerView.setRefreshing(false);
        reloadServers();
    }

    private void onRefresh() {
        // Waits 100 ms, then stops the refresh spinner and reloads from storage.
        new Handler().postDelayed(this::onRefreshComplete, 100L);
    }

    private void onRetry() {
        reloadServers();
    }

    private void setupToolbar() {
        toolbar = initToolbar();
        String pageTitle = getResources()
                .getString(R.string.ayarlar);
        // Uppercasing follows the locale rules of the login language, so under a Turkish locale an
        // "i" becomes "İ".
        getSupportActionBar().setTitle(pageTitle.toUpperCase(new Locale(AppSessionManager.getInstance(this).getLoginLanguage())));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.bringToFront();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.ServerListRV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServerAdapter(serverItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setDefaultOnRefreshListener(this::onRefresh);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipeToRefreshColor);
        attachStateLayout(recyclerView);
        stateLayout.setOnRetryClickListener(this::onRetry);
        recyclerView.disableLoadmore();
    }

    /**
     * Expects a JSON array of server items. A non-empty result is handed to saveServerList and the
     * list reloads, while a null or empty array does nothing. Empty text shows the not-formatted
     * message, and any parse or save exception shows the type error.
     */
    private void importServerList(String jsonServerList) {
        try {
            if (!TextUtils.isEmpty(jsonServerList)) {
                Gson gson = new Gson();
                List<LoginServerItem> list = gson.fromJson(jsonServerList,
                        new TypeToken<ArrayList<LoginServerItem>>() {}.getType());
                if (list != null && list.size() > 0) {
                    AppSessionManager.getInstance(this).saveServerList(list);
                    Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.server_list_added, Snackbar.LENGTH_LONG)
                            .show();
                    reloadServers();
                }
            } else {
                Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.server_list_not_formated, Snackbar.LENGTH_LONG)
                        .show();
            }
        } catch (Exception ex) {
            Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.server_list_type_error, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Lets a tap through only if at least 1000 ms have passed since the last accepted one. If a
     * tap is accepted at 5000 ms, a tap at 5600 ms is refused and one at 6200 ms passes. A refused
     * tap does not move lastClickTime.
     */
    protected boolean canClick() {
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_list_activity);
        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.server_list_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.serverImport) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.server_list);
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMaxLines(10);
            input.setSingleLine(false);
            input.setMinLines(5);
            input.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
            input.setCursorVisible(true);
            builder.setView(input);
            // The text is read only when OK is pressed.
            builder.setPositiveButton(getString(R.string.tamam), (dialog, which) -> importServers(input, dialog, which));
            final AlertDialog alertDialog = builder.create();
            // The positive button exists only once the dialog is shown, so its color is set in the
            // show listener.
            alertDialog.setOnShowListener(dialogInterface -> onImportDialogShow(alertDialog, dialogInterface));
            alertDialog.show();
            return true;
        } else if (item.getItemId() == R.id.serverExport) {
            // Export copies the stored list's JSON text to the clipboard.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.boys_web_server_list), AppSessionManager.getInstance(this).getServerListJson());
            clipboard.setPrimaryClip(clip);
            Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.string.server_list_copied, Snackbar.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here shows any changes made in LoginSettingsActivity when the user returns.
        reloadServers();
        setupToolbar();
    }

    class ServerAdapter extends UltimateViewAdapter<ServerAdapter.ServerViewHolder> {
        private List<LoginServerItem> items;

        ServerAdapter(List<LoginServerItem> items) {
            this.items = items;
        }

        /**
         * The bound position is sent as ListPosition, the index LoginSettingsActivity loads for
         * editing.
         */
        private void onItemClick(int position, View v) {
            if (canClick()) {
                Intent editIntent = new Intent(ServerListActivity.this, LoginSettingsActivity.class);
                editIntent.putExtra("ListPosition", position);
                startActivity(editIntent);
            }
        }

        private void onRemoveClick(int position, View v) {
            removeServer(position);
            notifyItemRemoved(position);
        }

        /**
         * Removes the same index from the shown list and from storage, then rebinds the rows after
         * it. The click handlers capture the bound position, so later rows need rebinding to use
         * their new index.
         */
        private void removeServer(int position) {
            removeInternal(items, position);
            AppSessionManager.getInstance(ServerListActivity.this)
                    .removeServer(position);
            notifyItemRangeChanged(position, items.size());
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(final ServerViewHolder holder, final int position) {
            // Skips positions outside the items. With a header view, position 0 is the header and
            // rows run from 1 to items.size(); without one, they run from 0 to size - 1.
            if (position >= getItemCount()
                    || (customHeaderView != null ? position > (items.size()) : position >= (items.size()))
                    || customHeaderView != null && position <= 0) {
                return;
            }
            final LoginServerItem data = items.get(holder.getAdapterPosition());
            holder.nickText.setText(data.ServerName);
            holder.nickText.setOnClickListener(view -> onItemClick(position, view));
            holder.removeButton.setOnClickListener(view -> onRemoveClick(position, view));
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public ServerViewHolder onCreateViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);
            ServerViewHolder vh = new ServerViewHolder(v);
            return vh;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder customHeaderViewHolder, int position) {
        }

        /**
         * No header or footer holders are created for this list.
         */
        @Override
        public ServerViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public ServerViewHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        public class ServerViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            final FancyButton removeButton;
            final TextView nickText;

            public ServerViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                nickText = (TextView) itemView.findViewById(R.id.txtServerNick);
                removeButton = (FancyButton) itemView.findViewById(R.id.btnRemove);
            }

        }
    }
}
