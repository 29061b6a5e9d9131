/*
 * Shows one tab's areas as a list in which each area type is drawn by its own binder. When the
 * view is ready, it takes the areas the hosting DynamicActivity already holds for tabPosition and
 * appends them as the first page. A retry from the error state calls loadPage, which asks
 * ZenratroService for the tabs at servicePath and appends every area of the chosen tab on the UI
 * thread. The fragment, its DetailAdapter and every binder share one items list, and page goes up
 * by one after each append and is sent with the next request.
 */
package app.tablelist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;

import app.detail.DetailInfoBinder;
import app.detail.DetailLocationBinder;
import app.detail.GraphicDataBinder;
import app.detail.ImageDataBinder;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import app.enums.ViewAction;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;

import app.zenratro.callback.ApiCallback2;

public class DetailTemplateFragment extends BaseFragment {

    /**
     * Created in setupRecyclerView, so it is null until onViewReady has run.
     */
    protected DetailTemplateFragment.DetailAdapter adapter;
    /**
     * Read from the ServicePath argument in onCreate and used as the request path in loadPage.
     */
    private String servicePath;
    /**
     * Index into both the activity's cached areas and the tab list of a response. It is 1 until
     * onCreate reads TabPosition, and it becomes 0 if arguments exist but lack that key, since
     * Bundle.getInt then returns its default.
     */
    private Integer tabPosition = 1;

    private UltimateRecyclerView recyclerView;

    private DynamicActivity activity;

    /**
     * First-page data taken from the activity's cache; null when no activity is attached.
     */
    private List<Area> areas = new ArrayList<>();

    /**
     * Rows the list shows; the same list object is handed to DetailAdapter and to each binder, so
     * what appendPage adds is what they read.
     */
    private List<Area> items = new ArrayList<>();

    /**
     * Number of the next page to request, also used to tell whether anything was appended yet: 1
     * before the first append, 2 after it.
     */
    private Integer page = 1;
    private Integer totalCount = 0;

    /**
     * Target of the state layout's retry button; it requests the current value of page again.
     */
    private void reloadData() {
        loadPage();
    }

    /**
     * Adds one batch to the shared list and then picks the state from the adapter's count, showing
     * empty (and clearing items) at zero and content otherwise. It marks data loaded and advances
     * page even for an empty batch.
     */
    private void appendPage(List<Area> areas) {
        // disable load more on first page
        if (page == 1) {
            recyclerView.disableLoadmore();
        }

        adapter.insertInternal(areas, this.items);
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(this.items);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }

        dataLoaded = true;
        page += 1;
    }

    /**
     * onCreate reads ServicePath and TabPosition back under these same keys.
     */
    public static DetailTemplateFragment newInstance(int position, String servicePath, String pageHeader) {
        DetailTemplateFragment fragment = new DetailTemplateFragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", position);
        args.putString("ServicePath", servicePath);
        args.putString("PageHeader", pageHeader);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the view to exist because it looks the list up through getView(). It builds a fresh
     * adapter over items each time, and the retry listener is set on stateLayout after
     * attachStateLayout has received the list.
     */
    private void setupRecyclerView() {
        //region Recycler View
        // Get a handle to the RecyclerView.
        recyclerView = getView().findViewById(R.id.DetailTemplate1RV);
        // Item views may differ in size.
        recyclerView.setHasFixedSize(false);
        // Use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Create a new adapter backed by the item list.
        this.adapter = new DetailTemplateFragment.DetailAdapter(this.items);

        // Set the adapter on the recycler view
        recyclerView.setAdapter(adapter);
        attachStateLayout(recyclerView);

        stateLayout.setOnRetryClickListener(this::reloadData);
        //endregion
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The host must be a DynamicActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (DynamicActivity) getActivity();
        if (activity != null) {
            // An empty cached list is passed to appendPage as a new empty list.
            List<Area> areas = activity.getAreasAt(tabPosition);
            if (areas.size() > 0) {
                this.areas = areas;
            } else {
                this.areas = new ArrayList<>();
            }
        } else {
            this.areas = null;
        }
        setupRecyclerView();
        // page is above 1 once anything was appended, so a repeated onViewReady on the same
        // instance does not append the cached areas again.
        if (page == 1) {
            // Clears the activity's pending-refresh flag before the cached areas are shown.
            activity.isPendingRefresh = false;
            appendPage(this.areas);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.servicePath = args.getString("ServicePath");
            this.tabPosition = args.getInt("TabPosition");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_template_1_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void loadPage() {
        // Shows loading, then builds a request from the session token and instance name, the
        // activity's tabs and the current page with no id, and fetches the tabs at servicePath;
        // the callback below receives the result.
        stateLayout.showLoading();

        BoysController boysRequest = new BoysController();
        boysRequest.token = AppSessionManager.getInstance(activity).getToken();
        boysRequest.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        boysRequest.tabs = activity.tabs;
        boysRequest.id = null;
        boysRequest.page = page;

        ZenratroService.getInstance(getActivity()).getTabs(servicePath, boysRequest, new ApiCallback2<List<Tab>>(getActivity()) {
            @Override
            public void onError(Integer statusCode, String message, boolean retry) {
                // Forwards to ApiCallback2 with retry forced to true whatever was passed in, then
                // moves to the UI thread to show the error state.
                super.onError(statusCode, message, true);
                // getActivity() returns null once the fragment is detached, so a late reply is
                // dropped instead of touching views.
                Activity host = DetailTemplateFragment.this.getActivity();
                if (host != null) host.runOnUiThread(() -> showRetry());
            }

            private void showRetry() {
                stateLayout.showError();
            }

            @Override
            public void onSuccess(List<Tab> tabsread) {
                Activity host = DetailTemplateFragment.this.getActivity();
                if (host != null) host.runOnUiThread(() -> showTabAreas(tabsread));
            }

            private void showTabAreas(List<Tab> tabsread) {
                // tabPosition picks the tab; the count is its first area's, or 0 when it has none.
                // Every area of the tab is appended.
                List<Area> tabAreas = tabsread.get(tabPosition).areas;
                totalCount = 0;
                if (!tabAreas.isEmpty()) totalCount = tabAreas.get(0).count;
                appendPage(tabAreas);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Multi-type adapter: each position's view type comes from its area's type string, and that
     * type is drawn by the binder registered for it.
     */
    class DetailAdapter extends UltimateDifferentViewTypeAdapter {
        private List<Area> items;

        DetailAdapter(List<Area> items) {
            this.items = items;
            // Register the view binders for each area type
            this.registerBinders();
        }

        /**
         * Each of the four binders gets this adapter, the shared items list and tabPosition; the
         * location and graph binders also get the activity.
         */
        void registerBinders() {
            putBinder(ViewAction.DetailImage, new ImageDataBinder(this, items, tabPosition));
            putBinder(ViewAction.DetailInfo, new DetailInfoBinder(this, items, tabPosition));
            putBinder(ViewAction.DetailLocation, new DetailLocationBinder(activity, this, items, tabPosition));
            putBinder(ViewAction.DetailGraph, new GraphicDataBinder(this, items, tabPosition, activity));
        }

        @Override
        public Enum getEnumFromOrdinal(int ordinal) {
            // Turns a stored view-type ordinal back into a ViewAction; an ordinal outside values()
            // throws ArrayIndexOutOfBoundsException.
            return ViewAction.values()[ordinal];
        }

        @Override
        public Enum getEnumFromPosition(int position) {
            // eta stays null when the parsed type is none of the four detail actions, so such an
            // area maps to no enum.
            ViewAction eta = null;
            Area area = items.get(position);
            switch (ViewAction.parse(area.type)) {
                case DetailImage:
                    eta = ViewAction.DetailImage;
                    break;
                case DetailInfo:
                    eta = ViewAction.DetailInfo;
                    break;
                case DetailLocation:
                    eta = ViewAction.DetailLocation;
                    break;
                case DetailGraph:
                    eta = ViewAction.DetailGraph;
                    break;
            }
            return eta;
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public int getItemCount() {
            // Matches getAdapterItemCount, so the empty check in appendPage counts only areas.
            return items.size();
        }

        @Override
        public long generateHeaderId(int position) {
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder newFooterHolder(View view) {
            return new UltimateRecyclerviewViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder newHeaderHolder(View view) {
            return new UltimateRecyclerviewViewHolder(view);
        }

    }
}
