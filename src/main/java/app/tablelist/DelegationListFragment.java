/*
 * Rows are lists of Field values kept in items, a list the fragment and FieldListAdapter share.
 * onViewReady seeds it from the host's first area, and every later load, including page 1 again
 * after a pull-to-refresh, runs through loadPage and ends in appendPage. appendPage inserts the
 * rows, sets the load-more state from count and advances page. Tapping a row with ServicePath text
 * logs in through that path and, when a token comes back, replaces the host with
 * ZenratroManagementActivity.
 */
package app.tablelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Control;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.List;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.ui.AppHelper;

import app.zenratro.callback.ApiCallback2;

/**
 * Shows one area of a DynamicActivity tab as a paged list. Pages after the first are fetched
 * through ZenratroService.getTabs.
 */
public class DelegationListFragment extends app.base.BaseFragment {

    /**
     * Host activity, cast in onViewReady; its tabs go into each getTabs request and its
     * isPendingRefresh flag is cleared before loads.
     */
    private DynamicActivity activity;
    private UltimateRecyclerView recyclerView;
    protected FieldListAdapter adapter;
    /**
     * Rows supplied by the host's area, used only for the initial appendPage in onViewReady.
     */
    private List<List<Field>> fields = new ArrayList<>();
    /**
     * The one list the adapter displays; the fragment changes it through the adapter's
     * insertInternal and clearInternal. Held by the fragment instance, it keeps its rows across a
     * rebuild of the view.
     */
    private final List<List<Field>> items = new ArrayList<>();
    /**
     * Next page to request or append: starts at 1, rises by one after each appendPage, and is
     * reset to 1 by reloadPage.
     */
    private Integer page = 1;
    /**
     * Total row count the area reports; appendPage turns load-more off once items reaches it.
     */
    private Integer count = 0;
    private String servicePath;
    /**
     * Index into both the host's areas (getAreasAt) and the tab list getTabs returns; 1 until
     * onCreate reads the argument.
     */
    private Integer tabPosition = 1;
    private String pageHeader;
    private SwipeRefreshLayout refreshLayout;

    public DelegationListFragment() {
    }

    /**
     * These bundle keys must match the ones onCreate reads.
     */
    public static DelegationListFragment newInstance(int tabPosition, String servicePath, String pageHeader) {
        DelegationListFragment fragment = new DelegationListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("TabPosition", tabPosition);
        bundle.putString("ServicePath", servicePath);
        bundle.putString("PageHeader", pageHeader);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initRecyclerView() {
        // getView() is null before the view is created, so this must run after onCreateView, which
        // is why onViewReady calls it.
        View view = getView();
        recyclerView = view.findViewById(R.id.TableListTemplate4RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the fragment's items list itself, so rows inserted or cleared
        // through it are the rows shown.
        adapter = new FieldListAdapter(items);
        recyclerView.setAdapter(adapter);

        recyclerView.mRecyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(recyclerView.mRecyclerView, new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position) {
                // position is an adapter position; getItemAt shifts it back by one when a custom
                // header is set.
                Field servicePathField = AppHelper.getInstance(DelegationListFragment.this.activity).findField(adapter.getItemAt(position), "ServicePath");
                Field idField = AppHelper.getInstance(DelegationListFragment.this.activity).findField(adapter.getItemAt(position), "Id");

                // Only a row whose ServicePath control has text is opened; the Id field's text is
                // then parsed as an integer for the controller id.
                if (servicePathField != null && servicePathField.control != null && !TextUtils.isEmpty(servicePathField.control.text)) {
                    BoysController controller = new BoysController();
                    controller.token = AppSessionManager.getInstance(DelegationListFragment.this.activity).getToken();
                    controller.instanceName = AppSessionManager.getInstance(DelegationListFragment.this.activity).getInstanceName();
                    controller.id = Integer.parseInt(idField.control.text);
                    loadService(servicePathField.control.text, controller);
                } else {
                    // Otherwise a long toast is shown and nothing is loaded.
                    Toast.makeText(DelegationListFragment.this.getActivity(), "Servis Bulunamadı!\n Tekrar deneyin.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onItemLongClick(RecyclerView parent, View view, int position) {
            }
        }));

        // Pull-to-refresh waits 100 ms, then reloadPage starts again from page 1.
        recyclerView.setDefaultOnRefreshListener(() -> DelegationListFragment.this.reloadDelayed());

        refreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.swipeToRefreshColor);

        recyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);
        // The callback ignores the counts it receives and loads the current page after 100 ms.
        recyclerView.setOnLoadMoreListener((itemsCount, maxLastVisiblePosition) -> DelegationListFragment.this.loadMoreDelayed(itemsCount, maxLastVisiblePosition));
        // stateLayout is the inherited switcher between loading, empty, error and content views
        // used by loadPage and appendPage; retry just loads the current page again.
        attachStateLayout(recyclerView);
        stateLayout.setOnRetryClickListener(() -> DelegationListFragment.this.retryLoad());
    }

    /**
     * Resetting page and emptying items before the fetch makes the reply replace the list rather
     * than extend it; the swipe spinner stops at once and stateLayout shows loading instead.
     */
    private void reloadPage() {
        page = 1;
        adapter.clearInternal(items);
        activity.isPendingRefresh = false;
        recyclerView.setRefreshing(false);
        loadPage();
    }

    private void reloadDelayed() {
        new Handler().postDelayed(() -> DelegationListFragment.this.reloadPage(), 100);
    }

    /**
     * Load-more path: unlike reloadPage it keeps page and items, so the reply is appended after
     * the rows already shown.
     */
    private void loadPageAfterRefresh() {
        activity.isPendingRefresh = false;
        loadPage();
    }

    private void loadMoreDelayed(int itemsCount, int maxLastVisiblePosition) {
        new Handler().postDelayed(() -> DelegationListFragment.this.loadPageAfterRefresh(), 100);
    }

    private void retryLoad() {
        loadPage();
    }

    /**
     * Rows go in first, then load-more is set from the new size, then the empty check runs, and
     * page is advanced last. For example, with count 25 and replies of 10, 10 and 5 rows, sizes 10
     * and 20 re-enable load-more, 25 disables it, and page ends at 4.
     */
    private void appendPage(List<List<Field>> items) {
        if (page == 1) {
            recyclerView.disableLoadmore();
        }
        adapter.insertInternal(items, this.items);

        if (this.items.size() >= count) {
            recyclerView.disableLoadmore();
        } else {
            recyclerView.reenableLoadmore();
        }
        // With no rows the empty state is shown instead of a blank list.
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(this.items);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }

        // dataLoaded is an inherited flag, set once any page has been appended.
        dataLoaded = true;
        page++;
    }

    public void loadPage() {
        stateLayout.showLoading();
        // Each request carries the session token and instance name, the host's tabs and the
        // current page; id is null here, while a row tap sets it from the Id field.
        BoysController controller = new BoysController();
        controller.token = AppSessionManager.getInstance(activity).getToken();
        controller.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        controller.tabs = activity.tabs;
        controller.id = null;
        controller.page = page;

        ZenratroService.getInstance(getActivity()).getTabs(servicePath, controller, new ApiCallback2<List<Tab>>(getActivity()) {
            @Override
            public void onFailure() {
            }

            @Override
            public void onError(Integer errorType, String errorMessage, boolean logout) {
                // Passes true for logout whatever value arrived, then shows the error state, from
                // which retry calls loadPage again.
                super.onError(errorType, errorMessage, true);
                Activity host = DelegationListFragment.this.getActivity();
                // The reply can arrive after the fragment is detached, when getActivity returns
                // null; the UI update is then dropped.
                if (host == null) return;
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DelegationListFragment.this.stateLayout.showError();
                    }
                });
            }

            @Override
            public void onSuccess(List<Tab> data) {
                Activity host = DelegationListFragment.this.getActivity();
                if (host == null) return;
                // View changes are posted to the main thread, since the callback is not assumed to
                // run there.
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // tabPosition picks the tab; the list is its first area, or empty when it has
                        // none. The count must be set before appendPage, because
                        // appendPage compares the item count against it.
                        List<Area> areas = data.get(DelegationListFragment.this.tabPosition).areas;
                        DelegationListFragment.this.count = areas.isEmpty() ? 0 : areas.get(0).count;
                        DelegationListFragment.this.appendPage(areas.isEmpty() ? new ArrayList<>() : areas.get(0).fields);
                    }
                });
            }
        });
    }

    private void loadService(String servicePath, BoysController controller) {
        // Shows a progress dialog, then logs in through the row's service path with the controller
        // built from the session and the row's id.
        String loadingTitle = getString(R.string.yukleniyor);
        String loadingMessage = getString(R.string.lutfen_bekleyin);
        AppHelper.getInstance(activity).showProgressOnUi(loadingTitle, loadingMessage);

        AppSessionManager appSessionManager = AppSessionManager.getInstance(activity);

        appSessionManager.loginWithController(servicePath, controller, new ApiCallback2<UserLoginResult>(activity) {
            private void dismissProgressOnError() {
                AppHelper.getInstance(DelegationListFragment.this.activity).dismissProgressOnUi();
            }

            private void dismissProgressOnSuccess() {
                AppHelper.getInstance(DelegationListFragment.this.activity).dismissProgressOnUi();
            }

            @Override
            public void onFailure() {
                // Failure only closes the progress dialog; the list stays as it was.
                DelegationListFragment.this.activity.runOnUiThread(() -> dismissProgressOnError());
            }

            @Override
            public void onSuccess(UserLoginResult result) {
                DelegationListFragment.this.activity.runOnUiThread(() -> dismissProgressOnSuccess());
                // The login user code becomes both usernames and the stored password is cleared,
                // even when no token comes back.
                appSessionManager.setUsername(result.loginUserCode);
                appSessionManager.setOfflineUsername(result.loginUserCode);
                appSessionManager.setPassword("");
                // Only a non-empty token switches the session: user info, token, version and
                // display name are saved, logged-in is set to false, and the host is replaced by
                // ZenratroManagementActivity; finish() keeps back navigation from returning to it.
                if (!TextUtils.isEmpty(result.token)) {
                    appSessionManager.saveUserInfo(result);
                    appSessionManager.setLoggedIn(false);
                    appSessionManager.setToken(result.token);
                    appSessionManager.setVersion(result.version);
                    appSessionManager.setLoginUserName(result.loginUserName);

                    Intent intent = new Intent(DelegationListFragment.this.getActivity(), ZenratroManagementActivity.class);
                    DelegationListFragment.this.startActivity(intent);
                    DelegationListFragment.this.activity.finish();
                }
            }
        });
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The first page comes from the host's already-loaded areas, with no request.
        activity = (DynamicActivity) getActivity();
        if (activity != null) {
            // Only the tab's first area is used; with no area the list starts empty and count
            // keeps its current value.
            List<Area> areas = activity.getAreasAt(tabPosition);
            if (areas.size() > 0) {
                fields = areas.get(0).fields;
                count = areas.get(0).count;
            } else {
                fields = new ArrayList<>();
            }
        } else {
            fields = null;
        }
        initRecyclerView();
        // page is still 1 only on the first view of this fragment instance; when the view is
        // rebuilt later, items already holds the loaded rows and the new adapter shows them
        // without appending again.
        if (page == 1) {
            activity.isPendingRefresh = false;
            appendPage(fields);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, servicePath stays null and tabPosition stays 1.
        Bundle arguments = getArguments();
        if (arguments != null) {
            servicePath = arguments.getString("ServicePath");
            tabPosition = arguments.getInt("TabPosition");
            pageHeader = arguments.getString("PageHeader");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initRecyclerView looks up its list and swipe-refresh views by id inside this layout.
        return inflater.inflate(R.layout.delegation_list_template_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * refreshData and restoreState are base-class hooks left empty here; refreshing runs through
     * the swipe listener.
     */
    @Override
    public void refreshData() {
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Binds each row's fields by name into a fixed card of header, content and content-label
     * texts; no header or footer holders are created here, so those overrides return null or -1.
     */
    class FieldListAdapter extends UltimateViewAdapter<FieldListAdapter.FieldViewHolder> {
        private final List<List<Field>> items;

        public class FieldViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            final TextView header1;
            final TextView header2;
            final TextView header3;
            final TextView header4;
            final TextView content1;
            final TextView content2;
            final TextView content3;
            final TextView content4;
            final TextView contentLabel1;
            final TextView contentLabel2;
            final TextView contentLabel3;
            final TextView contentLabel4;
            final RelativeLayout panelHeader1;
            final RelativeLayout panelHeader2;
            final RelativeLayout panelHeader3;
            final RelativeLayout panelHeader4;

            /**
             * Looks up all sixteen views once per holder, so binding does no view search.
             */
            public FieldViewHolder(View view) {
                super(view);
                this.rootView = view;
                this.header1 = view.findViewById(R.id.txtHeader1);
                this.header2 = view.findViewById(R.id.txtHeader2);
                this.header3 = view.findViewById(R.id.txtHeader3);
                this.header4 = view.findViewById(R.id.txtHeader4);
                this.content1 = view.findViewById(R.id.txtContent1);
                this.content2 = view.findViewById(R.id.txtContent2);
                this.content3 = view.findViewById(R.id.txtContent3);
                this.content4 = view.findViewById(R.id.txtContent4);
                this.contentLabel1 = view.findViewById(R.id.txtContentLabel1);
                this.contentLabel2 = view.findViewById(R.id.txtContentLabel2);
                this.contentLabel3 = view.findViewById(R.id.txtContentLabel3);
                this.contentLabel4 = view.findViewById(R.id.txtContentLabel4);
                this.panelHeader1 = view.findViewById(R.id.PnlHeader1);
                this.panelHeader2 = view.findViewById(R.id.PnlHeader2);
                this.panelHeader3 = view.findViewById(R.id.PnlHeader3);
                this.panelHeader4 = view.findViewById(R.id.PnlHeader4);
            }
        }

        FieldListAdapter(List<List<Field>> items) {
            this.items = items;
        }

        @Override
        public long generateHeaderId(int i) {
            return -1;
        }

        @Override
        public FieldViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public FieldViewHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public FieldViewHolder onCreateViewHolder(ViewGroup viewGroup) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.delegation_list_template_item, viewGroup, false);
            return new FieldViewHolder(view);
        }

        @Override
        public int getAdapterItemCount() {
            return this.items.size();
        }

        /**
         * Colours all four header panels and header texts from one field's control attribute; each
         * colour applies only when its string is non-empty, and Color.parseColor throws
         * IllegalArgumentException on a string it cannot parse.
         */
        private void applyColors(List<Field> fieldList, String name, FieldViewHolder viewHolder) {
            Control control;
            Attribute attribute;
            Field column = AppHelper.getInstance(DelegationListFragment.this.activity).findField(fieldList, name);
            if (column != null && (control = column.control) != null && (attribute = control.attribute) != null) {
                if (!TextUtils.isEmpty(attribute.backgroundColor)) {
                    viewHolder.panelHeader1.setBackgroundColor(Color.parseColor(column.control.attribute.backgroundColor));
                    viewHolder.panelHeader2.setBackgroundColor(Color.parseColor(column.control.attribute.backgroundColor));
                    viewHolder.panelHeader3.setBackgroundColor(Color.parseColor(column.control.attribute.backgroundColor));
                    viewHolder.panelHeader4.setBackgroundColor(Color.parseColor(column.control.attribute.backgroundColor));
                }
                if (!TextUtils.isEmpty(column.control.attribute.textColor)) {
                    viewHolder.header1.setTextColor(Color.parseColor(column.control.attribute.textColor));
                    viewHolder.header2.setTextColor(Color.parseColor(column.control.attribute.textColor));
                    viewHolder.header3.setTextColor(Color.parseColor(column.control.attribute.textColor));
                    viewHolder.header4.setTextColor(Color.parseColor(column.control.attribute.textColor));
                }
            }
        }

        /**
         * The text comes from the field's control. Visibility and text colour come from the
         * field's own attribute, so a recycled view hidden for one row is shown again for the next.
         */
        private void bindText(List<Field> fieldList, TextView textView, String name) {
            Field column = AppHelper.getInstance(DelegationListFragment.this.activity).findField(fieldList, name);
            if (column != null) {
                textView.setText(column.control.text);
                textView.setVisibility(View.VISIBLE);
                // Unlike applyColors, which reads column.control.attribute, this reads the field's
                // own attribute.
                Attribute attribute = column.attribute;
                if (attribute != null) {
                    if (!attribute.visibility) {
                        textView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(column.attribute.textColor)) {
                        textView.setTextColor(Color.parseColor(column.attribute.textColor));
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(FieldViewHolder holder, int position) {
            // With a custom header, adapter position p maps to row p-1, so rows sit at positions 1
            // to items.size() and position 0 is skipped; without one they sit at 0 to size-1. For
            // 3 rows and a header, positions 1, 2, 3 bind rows 0, 1, 2.
            if (position < getItemCount()) {
                boolean condition;
                if (customHeaderView != null) {
                    condition = position <= items.size();
                } else {
                    condition = position < items.size();
                }
                if (condition && (customHeaderView == null || position > 0)) {
                    List<Field> itemFields = getItemAt(position);
                    // Colours come from the Header1 field only; then each of the twelve texts is
                    // bound from the field of the same name.
                    applyColors(itemFields, "Header1", holder);
                    bindText(itemFields, holder.header1, "Header1");
                    bindText(itemFields, holder.header2, "Header2");
                    bindText(itemFields, holder.header3, "Header3");
                    bindText(itemFields, holder.header4, "Header4");
                    bindText(itemFields, holder.content1, "Content1");
                    bindText(itemFields, holder.content2, "Content2");
                    bindText(itemFields, holder.content3, "Content3");
                    bindText(itemFields, holder.content4, "Content4");
                    bindText(itemFields, holder.contentLabel1, "ContentLabel1");
                    bindText(itemFields, holder.contentLabel2, "ContentLabel2");
                    bindText(itemFields, holder.contentLabel3, "ContentLabel3");
                    bindText(itemFields, holder.contentLabel4, "ContentLabel4");
                }
            }
        }

        /**
         * Returns null for a position at or past the end; the row click handler passes the result
         * straight to findField.
         */
        public List<Field> getItemAt(int position) {
            // the custom header occupies the first adapter position
            if (customHeaderView != null) {
                position -= 1;
            }
            if (position < items.size()) {
                return this.items.get(position);
            }
            return null;
        }
    }
}
