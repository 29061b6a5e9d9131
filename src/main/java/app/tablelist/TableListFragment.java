/*
 * Shows one tab of the hosting DynamicActivity as a paged list, where each row is a list of Field
 * objects that is bound by field name into a fixed item layout. onViewReady seeds the list from
 * the host's first area for the tab, then builds the list widget and buttons. Later loads send a
 * BoysController request for the current page, and appendPage adds the response's first area to
 * the shared rows list that TableAdapter reads. page and count drive paging: page goes up after
 * every append, and load-more turns off once rows reach count.
 */
package app.tablelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.List;

import app.enums.RequestCode;
import app.longpress.FilterPopupFragment;
import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;

import app.base.BaseFragment;
import app.zenratro.callback.ApiCallback2;

public class TableListFragment extends BaseFragment {

	private DynamicActivity activity;
	private String servicePath;
	private String whichModule;

	private UltimateRecyclerView recyclerView;
	protected TableAdapter adapter;
	
	/**
	 * Seed rows taken from the host activity: null when there is no host, an empty list when the
	 * tab has no areas, otherwise the first area's fields.
	 */
	private List<List<Field>> fields = new ArrayList<List<Field>>();
	/**
	 * The same list object is handed to TableAdapter in setupRecyclerView, so inserts and clears
	 * through the adapter change what is shown; it is final so that shared reference never
	 * changes.
	 */
	private final List<List<Field>> rows = new ArrayList<List<Field>>();
	/**
	 * Defaults to 1 until onCreate reads the arguments, and indexes both the host's tabs and the
	 * tab list returned by each load.
	 */
	private Integer tabPosition = 1;
    /**
     * Number of the next page to request; a value of 1 means the next append is treated as the
     * first page.
     */
    private Integer page = 1;
    /**
     * Total rows reported by the server for this list, compared against rows.size() to decide
     * whether more pages exist.
     */
    private Integer count = 0;

    /**
     * Values go into the arguments bundle under the keys onCreate reads back, so they survive the
     * framework recreating the fragment.
     */
    public static TableListFragment newInstance(int position, String path, String whichModule) {
        TableListFragment tlf = new TableListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("TabPosition", position);
        arguments.putString("ServicePath", path);
        arguments.putString("WhichModule",whichModule);

        tlf.setArguments(arguments);
        return tlf;
    }

    /**
     * Only changes the path used by later loads unless force is true, in which case it reloads
     * right away.
     */
    public void updateServicePath( String path, boolean force, boolean allowOffline) {
        this.servicePath = path;
        if(force)
            handleRefresh(allowOffline);
    }

    /**
     * When allowOffline is false, paging is not reset, so the request uses the current page and
     * its rows are appended after the existing ones.
     */
    private void handleRefresh(boolean allowOffline) {
        if(allowOffline) this.resetPaging();
        this.loadData();
    }

    /**
     * Must run after setupRecyclerView, because the adapter is created there.
     */
    private void resetPaging() {
        page = 1;
        adapter.clearInternal(rows);
    }

    private void setupFabs() {
    	// Shown when there is no host activity; otherwise shown only when the tab's add flag is
    	// set and tabPosition is 0, so tab 1 hides it whatever the flag says.
    	boolean addVisibility = this.activity == null || (activity.getTabAt(tabPosition).attribute.isAddButtonVisibility && tabPosition == 0);
    	FloatingActionButton fabTableListTemplate1 =  (FloatingActionButton) this.getView().findViewById(R.id.FabTableListTemplate5);
        if(addVisibility) {
            fabTableListTemplate1.setVisibility(View.VISIBLE);
            fabTableListTemplate1.setOnClickListener(this::onAddClick);
        }
        else fabTableListTemplate1.setVisibility(View.GONE);

        // The filter button is shown on every tab, unlike the add button.
        FloatingActionButton fabFilter = (FloatingActionButton) this.getView().findViewById(R.id.FabTableListTemplate5Filter);
        fabFilter.setVisibility(View.VISIBLE);
        fabFilter.setOnClickListener(this::onFilterClick);
    }

    /**
     * Needs the inflated view. attachStateLayout must come before the retry listener is set, since
     * it supplies the stateLayout that loadData and appendPage also use.
     */
    private void setupRecyclerView() {
    	recyclerView = (UltimateRecyclerView) this.getView().findViewById(R.id.TableListTemplate5RV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new TableAdapter(rows);
        recyclerView.setAdapter(adapter);

        recyclerView.setDefaultOnRefreshListener(this::scheduleRefresh);

        recyclerView.setLoadMoreView(R.layout._view_list_view_bottom_progressbar);

        recyclerView.setOnLoadMoreListener(this::scheduleLoadMore);

        attachStateLayout(recyclerView);

        stateLayout.setOnRetryClickListener(this::retry);
    }

    /**
     * Opens a new DynamicActivity on the module's detail form, titled with the tab text, and asks
     * for a result under LIST_DATA_RELOAD.
     */
    private void onAddClick(View v) {
        if (isClickAllowed()) {
            Intent intent = new Intent(getActivity(), DynamicActivity.class);
            intent.putExtra("PageHeader", activity.getTabAt(tabPosition).text);
            intent.putExtra("ServicePath", whichModule + "/GetDetailForm");
            startActivityForResult(intent, RequestCode.LIST_DATA_RELOAD.getValue());
        }
    }

    /**
     * An empty whichModule shows a snackbar instead of the filter dialog, because the dialog is
     * built from that module name.
     */
    private void onFilterClick(View v) {
        if (isClickAllowed()) {
        	 if (!TextUtils.isEmpty(this.whichModule)) {
                 FilterPopupFragment dialogFragment = FilterPopupFragment.newInstance(getString(R.string.filter), whichModule);
                 // Request code 1337 is what the dialog's result carries back to this target
                 // fragment.
                 dialogFragment.setTargetFragment(this, 1337);
                 dialogFragment.show(getFragmentManager(), "Alert");
             } else Snackbar.make(this.recyclerView, "Servis path bilgisi alınamadı.\nTekrar deneyin.", Snackbar.LENGTH_LONG).show();
        		
        }
    }

    private long lastClickTime = 0;

    // Rejects clicks that follow the previous accepted one within a second.
    @Override
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        // Only accepted clicks move the window. For example, with an accepted click at 5000 ms, a
        // click at 5600 is rejected and one at 6000 is accepted.
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Clears the host's pending-refresh flag and stops the pull spinner before loading, so the
     * state layout's loading view takes its place.
     */
    private void onRefresh() {
    	page = 1;
        adapter.clearInternal(rows);
        this.activity.isPendingRefresh = false;
        recyclerView.setRefreshing(false);
        loadData();
    }

    private void scheduleRefresh() {
        // The Handler uses the calling thread's looper, so onRefresh runs 100 ms later on that
        // same thread.
        new Handler().postDelayed(this::onRefresh, 100);
    }

    private void retry() {
        loadData();
    }

    /**
     * Both arguments are ignored; the page to fetch comes from the page field.
     */
    private void scheduleLoadMore(final int itemsCount, final int maxLastVisiblePosition) {
        new Handler().postDelayed(this::fetchNextPage, 100);
    }

    /**
     * page is not reset here, so loadData asks for the page after the last one appended.
     */
    private void fetchNextPage() {
        this.activity.isPendingRefresh = false;
        this.loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave the defaults: tabPosition 1, and servicePath and whichModule
        // null.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            this.servicePath = bundle.getString("ServicePath");
            this.tabPosition = bundle.getInt("TabPosition");
            this.whichModule = bundle.getString("WhichModule");
        }
    }

    @Override
    public void refreshData(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.table_list_template_5_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The host is cast to DynamicActivity, whose tabs and areas supply both the seed rows and
        // the request fields.
        activity = (DynamicActivity) this.getActivity();
        if(activity != null) {
            List<Area> areas = activity.getAreasAt(tabPosition);
            if(areas.size() > 0){
            	fields = areas.get(0).fields;
            	// The seeded count decides load-more for the first append, until a response
            	// replaces it.
            	count = areas.get(0).count;
            }
            else this.fields = new ArrayList<>();
        }
        else this.fields = null;

        // The widget and adapter must exist before appendPage, which inserts through the adapter
        // and toggles load-more.
        setupRecyclerView();

        setupFabs();

        // Seeding only while page is 1 keeps it from running twice. Appending the seed as page 1
        // moves page to 2, so the first load-more asks for page 2.
        if(page == 1) {
        	activity.isPendingRefresh = false;
        	appendPage(fields);
        }
    }

    /**
     * Shows the loading state, then sends the session token, instance name, host tabs and current
     * page to servicePath. Both callbacks return early if the fragment has no activity, and hop to
     * the UI thread before touching views.
     */
    public void loadData() {
        stateLayout.showLoading();
    	final BoysController bc = new BoysController();
        bc.token = AppSessionManager.getInstance(activity).getToken();
        bc.instanceName = AppSessionManager.getInstance(activity).getInstanceName();
        bc.tabs = activity.tabs;
        bc.id = null;
        bc.page = page;
        ZenratroService.getInstance(getActivity()).getTabs(servicePath, bc, new ApiCallback2<List<Tab>>(getActivity())  {
            @Override
            public void onSuccess(final List<Tab> data) {
                final Activity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                        	// The tab is picked by tabPosition, its list is the first area. The
                        	// response's count replaces the seeded total before the rows are
                        	// appended, so the load-more check uses the new value.
                        	List<Area> areas = data.get(tabPosition).areas;
                        	// If the tab has no areas, load-more is turned off and count and page
                        	// stay as they are. The empty view appears only if nothing has been
                        	// shown yet.
                        	if (areas.isEmpty()) {
                        		recyclerView.disableLoadmore();
                        		if (rows.isEmpty()) stateLayout.showEmpty();
                        		else stateLayout.showContent();
                        		return;
                        	}
                        	count = data.get(tabPosition).areas.get(0).count;
                        	appendPage(data.get(tabPosition).areas.get(0).fields);
                        }
                   });
            }
            @Override
            public void onFailure(Integer statusCode, String error, boolean showDialog){
                // The base handler is always called with showDialog true, whatever value came in.
                super.onFailure(statusCode, error, true);
                final Activity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    	// The error view is shown with the existing rows left in place; the retry
                    	// listener calls loadData with the same page.
                    	stateLayout.showError();
                    }
                });
            }

			@Override
			public void onComplete() {
			}
        });
    }

    private void appendPage(List<List<Field>> data) {
    	// On page 1, load-more is turned off before the insert and then decided again from count
    	// below.
    	if(page == 1) recyclerView.disableLoadmore();
        
        adapter.insertInternal(data, rows);
        
        // For example, with count 45 and 20 rows per page, 20 and 40 rows keep load-more on, while
        // 45 turns it off. A count of 0 turns it off at once.
        if(rows.size() >= count) recyclerView.disableLoadmore();
        else recyclerView.reenableLoadmore();
        
        // If nothing was added at all, rows is cleared and the empty view is shown instead of an
        // empty list.
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(rows);
            stateLayout.showEmpty();
        } else stateLayout.showContent();
        
        dataLoaded = true;
        // page goes up even when the page brought no rows.
        page++;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {	
    }
    
    /**
     * Binds rows straight from the list it is given. It supplies no header or footer holders and
     * no sticky header ids.
     */
    class TableAdapter extends UltimateViewAdapter<TableAdapter.RowHolder> {

        private final List<List<Field>> items;

        TableAdapter( List<List<Field>> items ){
        	this.items = items;   
        }
        
        @Override
        public RowHolder onCreateViewHolder(ViewGroup viewGroup) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.table_list_template_5_item, viewGroup, false);
            return new RowHolder(v);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
            return null;
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int i) {
            // Positions past the adapter count or the row list are skipped. When a custom header
            // is set, position 0 belongs to that header and the rows are allowed one extra index.
            if(i >= getItemCount()) return;
            if (customHeaderView != null)  { if (i > items.size()) return; }
            else { if (i >= items.size()) return; }
            if(customHeaderView != null && i <= 0) return;
            // The row is taken by the holder's adapter position rather than by the i argument.
            List<Field> row = items.get(holder.getAdapterPosition());
            // The Header1 field's control attributes color all three header panels and header
            // texts together.
            bindRowColors(row, "Header1", holder);
            bindText(row, holder.header1, "Header1");
            bindText(row, holder.header2, "Header2");
            bindText(row, holder.header3, "Header3");
            bindIcon(row, holder.typeIcon, "Icon");
            bindText(row, holder.content1, "Content1");
            bindText(row, holder.content2, "Content2");
            bindText(row, holder.content3, "Content3");
            bindText(row, holder.content4, "Content4");
            bindText(row, holder.content5, "Content5");
            bindText(row, holder.content6, "Content6");
            bindText(row, holder.contentLabel1, "ContentLabel1");
            bindText(row, holder.contentLabel2, "ContentLabel2");
            bindText(row, holder.contentLabel3, "ContentLabel3");
            bindText(row, holder.contentLabel4, "ContentLabel4");
            bindText(row, holder.contentLabel5, "ContentLabel5");
            bindText(row, holder.contentLabel6, "ContentLabel6");

        }

        /**
         * Colors are applied only when the field, its control and its attribute all exist and the
         * color string is non-empty. Color.parseColor throws IllegalArgumentException for strings
         * it cannot parse.
         */
        private void bindRowColors( List<Field> row, String filterOption, RowHolder holder ) {
        	Field field = AppHelper.getInstance(activity).findField(row, filterOption);
        	if( field != null && field.control != null && field.control.attribute != null ) {
        		if(!TextUtils.isEmpty(field.control.attribute.backgroundColor)) {
        			holder.header1Panel.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
        			holder.header2Panel.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
        			holder.header3Panel.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
        		}
        		if(!TextUtils.isEmpty(field.control.attribute.textColor)) {
        			holder.header1.setTextColor(Color.parseColor(field.control.attribute.textColor));
        			holder.header2.setTextColor(Color.parseColor(field.control.attribute.textColor));
        			holder.header3.setTextColor(Color.parseColor(field.control.attribute.textColor));
        		}
        	}
        }
        
        private void bindIcon(List<Field> row, ImageView imageView, String filterOption) {
        	Field field = AppHelper.getInstance(activity).findField(row, filterOption);
        	if(field != null) {
                // The image URL is the session's server address with the field's control text
                // appended directly.
                String serverUrl = AppSessionManager.getInstance(activity).getServerAddress() + field.control.text;
                // Loads the icon at the tab icon dimensions, with a drawable fetched by resource
                // id as the placeholder.
                AppHelper.getInstance( activity ).loadResizedImage(serverUrl, imageView,
                        ContextCompat.getDrawable(activity, 2131230897),
                        R.dimen.tab_icon_width,
                        R.dimen.tab_icon_height);

        	}
        }
        
        /**
         * Sets the text when the named field exists. When an attribute is present, visibility
         * follows its visibility flag, and a non-empty text color replaces the current one.
         */
        private void bindText(List<Field> row, TextView textView, String filterOption) {
        	Field field = AppHelper.getInstance(activity).findField(row, filterOption);
        	if(field != null) {
	       		textView.setText(field.control.text);
	       		if(field.attribute != null) {
        			if(!field.attribute.visibility) {
        				textView.setVisibility(View.GONE);
        			} else {
        				textView.setVisibility(View.VISIBLE);
        			}
        			if(!TextUtils.isEmpty(field.attribute.textColor)) {
        				textView.setTextColor(Color.parseColor(field.attribute.textColor));
        			}
        		}
        	}
        }
        
        @Override
        public int getAdapterItemCount() {
            // Counts only the shared rows, so it grows and shrinks as appendPage and the clears
            // change them.
            return items.size();
        }
  
        @Override
        public long generateHeaderId(int i) {
            return RecyclerView.NO_ID;
        }
  
        @Override
        public RowHolder newFooterHolder(View view) {
            return null;
        }
  
        @Override
        public RowHolder newHeaderHolder(View view) {
            return null;
        }
  
        /**
         * Looks up every view in the item layout once per inflated item, so binding only sets
         * values.
         */
        public class RowHolder extends RecyclerView.ViewHolder {

            public final View root;
            final TextView header1;
            final TextView header2;
            final TextView header3;
            final TextView content1;
            final TextView content2;
            final TextView content3;
            final TextView content4;
            final TextView content5;
            final TextView content6;
            final TextView contentLabel1;
            final TextView contentLabel2;
            final TextView contentLabel3;
            final TextView contentLabel4;
            final TextView contentLabel5;
            final TextView contentLabel6;
            final RelativeLayout header1Panel;
            final RelativeLayout header2Panel;
            final RelativeLayout header3Panel;
            final ImageView typeIcon;
  
            public RowHolder(View view) {
                super(view);
                root = view;
                header1 = view.findViewById(R.id.txtHeader1);
                header2 = view.findViewById(R.id.txtHeader2);
                header3 = view.findViewById(R.id.txtHeader3);
                content1 = view.findViewById(R.id.txtContent1);
                content2 = view.findViewById(R.id.txtContent2);
                content3 = view.findViewById(R.id.txtContent3);
                content4 = view.findViewById(R.id.txtContent4);
                content5 = view.findViewById(R.id.txtContent5);
                content6 = view.findViewById(R.id.txtContent6);
                contentLabel1 = view.findViewById(R.id.txtContentLabel1);
                contentLabel2 = view.findViewById(R.id.txtContentLabel2);
                contentLabel3 = view.findViewById(R.id.txtContentLabel3);
                contentLabel4 = view.findViewById(R.id.txtContentLabel4);
                contentLabel5 = view.findViewById(R.id.txtContentLabel5);
                contentLabel6 = view.findViewById(R.id.txtContentLabel6);
                header1Panel = view.findViewById(R.id.PnlHeader1);
                header2Panel = view.findViewById(R.id.PnlHeader2);
                header3Panel = view.findViewById(R.id.PnlHeader3);
                typeIcon = view.findViewById(R.id.ImgTypeIcon);
            }
  
        }          
  }

}
