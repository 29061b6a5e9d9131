/*
 * Shows one tab as a paged list of rows, where each row is a list of fields looked up by control
 * name. On view ready it takes the first area the hosting DynamicActivity holds for tabPosition,
 * using its fields as rows and its count as the total, and appends them as page one. Scrolling to
 * the end or pressing retry calls loadPage, which requests the current page of the tabs at
 * servicePath and then, on the UI thread, resets the total and appends that tab's first-area rows.
 * appendPage keeps load-more on only while fewer rows are held than the total.
 */
package app.tablelist;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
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
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;

import app.base.BaseFragment;

import app.zenratro.callback.ApiCallback2;

/**
 * A fragment representing a list of Items.
 */
public class TableListTemplateFragment extends BaseFragment {

    /**
     * Built in setupRecyclerView over items; null before onViewReady.
     */
    protected TableListTemplateFragment.TableListAdapter adapter;
    private DynamicActivity activity;
    private UltimateRecyclerView recyclerView;
    /**
     * Index into the cached areas and into each response's tab list. It is overwritten in onCreate
     * from TabPosition, which gives 0 when arguments lack the key.
     */
    private Integer tabPosition = 1;
    private String servicePath;
    /**
     * Rows of the first cached area, each row a list of fields; null when no activity is attached.
     */
    private List<List<Field>> areas = new ArrayList<>();
    /**
     * Every row appended so far. The list is final and shared with TableListAdapter, which reads
     * it on each bind, so rows are added to it and it is never replaced.
     */
    private final List<List<Field>> items = new ArrayList<>();

    /**
     * Number of the next page to request; 1 means nothing has been appended yet.
     */
    private Integer page = 1;
    /**
     * Row total reported for the tab's first area; appendPage compares items.size() with it to
     * decide whether more can be loaded.
     */
    private Integer totalCount = 0;

    private void reloadData() {
        loadPage();
    }

    /**
     * Example: with totalCount 25 and batches of 10, the list reaches 10 rows (load-more on), then
     * 20 (on), then 25, where 25 >= 25 turns it off and page ends at 4. With a total of 0,
     * load-more stays off after the first append.
     */
    private void appendPage(List<List<Field>> areas) {
        // disable load more on first page
        if (page == 1) {
            recyclerView.disableLoadmore();
        }
        adapter.insertInternal(areas, items);
        if (this.items.size() >= this.totalCount) {
            recyclerView.disableLoadmore();
        } else {
            recyclerView.reenableLoadmore();
        }

        // An empty first batch with a total of 0 lands here and shows the empty state.
        if (adapter.getItemCount() == 0) {
            adapter.clearInternal(items);
            stateLayout.showEmpty();
        } else {
            stateLayout.showContent();
        }

        // page advances even for an empty batch, so the next request asks for the following page.
        dataLoaded = true;
        page += 1;
    }

    public TableListTemplateFragment() {
    }

    /**
     * onCreate reads the two arguments back under these same keys.
     */
    public static TableListTemplateFragment newInstance(int position, String servicePath) {
        TableListTemplateFragment fragment = new TableListTemplateFragment();
        Bundle args = new Bundle();
        args.putInt("TabPosition", position);
        args.putString("ServicePath", servicePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the view to exist because it looks the list up through getView(). It creates a new
     * adapter over the same items each time it runs.
     */
    private void setupRecyclerView() {
        //region Recycler View
        // Get a handle to the RecyclerView.
        recyclerView = getView().findViewById(R.id.TableListTemplate3RV);
        // Item views may differ in size.
        recyclerView.setHasFixedSize(false);
        // Use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Create a new adapter backed by the item list.
        this.adapter = new TableListTemplateFragment.TableListAdapter(this.items);

        // Set the adapter on the recycler view
        recyclerView.setAdapter(adapter);
        // appendPage re-enables load more while rows remain; the next page comes from loadPage.
        recyclerView.setOnLoadMoreListener((itemsCount, maxLastVisiblePosition) -> loadPage());
        // The retry listener is set on stateLayout after attachStateLayout has received the list.
        attachStateLayout(recyclerView);

        stateLayout.setOnRetryClickListener(this::reloadData);
        //endregion
    }

    @Override
    public void onViewReady(Bundle savedInstanceState) {
        // The host must be a DynamicActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (DynamicActivity)getActivity();
        if (activity != null) {
            List<Area> areas = activity.getAreasAt(tabPosition);
            if (areas.size() > 0) {
                // The cached first area supplies both the rows and the total, so appendPage below
                // can decide on load-more without a request.
                this.areas = areas.get(0).fields;
                this.totalCount = areas.get(0).count;
            } else {
                this.areas = new ArrayList<>();
            }
        } else {
            this.areas = null;
        }
        setupRecyclerView();
        // Only the first call appends. A later call once page has passed 1 keeps the rows items
        // already holds and shows them through the new adapter.
        if (page == 1) {
            // Clears the activity's pending-refresh flag before the cached rows are shown.
            activity.isPendingRefresh = false;
            appendPage(areas);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.servicePath = args.getString("ServicePath");
            this.tabPosition = args.getInt("TabPosition");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.table_list_template_3_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void loadPage() {
        // Shows loading, then builds a request from the session token and instance name, the
        // activity's tabs and the current page with no id; each load-more or retry sends the page
        // value that appendPage last left.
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
                // Forwards to ApiCallback2 with retry forced to true, then shows the error state
                // on the UI thread.
                super.onError(statusCode, message, true);
                Activity host = TableListTemplateFragment.this.getActivity();
                // A detached fragment has no activity, so a late reply is ignored.
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stateLayout.showError();
                    }
                });
            }

            @Override
            public void onSuccess(final List<Tab> tabsread) {
                // Same detach check as onError; the rows are applied on the UI thread because the
                // adapter and views are changed there.
                Activity host = TableListTemplateFragment.this.getActivity();
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // totalCount is updated before appendPage so the load-more check uses the
                        // new total. The list is the tab's first area.
                        totalCount = tabsread.get(tabPosition).areas.get(0).count;
                        appendPage(tabsread.get(tabPosition).areas.get(0).fields);
                    }
                });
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
     * Single-layout adapter: each position binds the field list at that index by looking up fields
     * named Header1 to Header3, Icon, Content1, Content2, ContentLabel1 and ContentLabel2.
     */
    class TableListAdapter extends UltimateViewAdapter<TableListTemplateFragment.TableListAdapter.ItemViewHolder> {
        private final List<List<Field>> items;

        TableListAdapter(List<List<Field>> items) {
            this.items = items;
        }

        /**
         * The image URL is the server address followed by the field's control text, loaded at the
         * tab icon width and height with a placeholder drawable. When the row has no field of that
         * name, nothing is loaded and the view keeps what it showed before.
         */
        private void loadIcon(List<Field> page, ImageView imageView, String s) {
            Field iconField = AppHelper.getInstance(activity).findField(page, s);
            if (iconField != null) {
                String imageUrl = AppSessionManager.getInstance(activity).getServerAddress() + iconField.control.text;
                // 2131230897: placeholder drawable resource
                AppHelper.getInstance(TableListTemplateFragment.this.activity)
                        .loadResizedImage(imageUrl, imageView, ContextCompat.getDrawable(activity, 2131230897),
                                R.dimen.tab_icon_width, R.dimen.tab_icon_height);
            }
        }

        /**
         * The view is set to VISIBLE before the attribute is checked because holders are reused: a
         * view hidden for an earlier row would otherwise stay gone. Color.parseColor throws
         * IllegalArgumentException for a color string it cannot parse.
         */
        private void bindText(List<Field> page, TextView textView, String controlName) {
            Field fieldObject = AppHelper.getInstance(activity).findField(page, controlName);
            if (fieldObject != null) {
                textView.setText(fieldObject.control.text);
                textView.setVisibility(View.VISIBLE);
                if (fieldObject.attribute != null) {
                    if (!fieldObject.attribute.visibility) {
                        textView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(fieldObject.attribute.textColor)) {
                        textView.setTextColor(Color.parseColor(fieldObject.attribute.textColor));
                    }
                }
            }
        }

        /**
         * Colors come from the named field's control attribute, not from the field's own attribute
         * that bindText uses. Both colors are applied alike to all three header panels and texts,
         * and only Header1 is passed in.
         */
        private void applyColors(List<Field> page, String controlName, ItemViewHolder holder) {
            Field field = AppHelper.getInstance(activity).findField(page, controlName);
            if (field != null) {
                if (field.control != null && field.control.attribute != null) {
                    if (!TextUtils.isEmpty(field.control.attribute.backgroundColor)) {
                        holder.header1Panel.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                        holder.header2Panel.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                        holder.header3Panel.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                    }
                    if (!TextUtils.isEmpty(field.control.attribute.textColor)) {
                        holder.header1Text.setTextColor(Color.parseColor(field.control.attribute.textColor));
                        holder.header2Text.setTextColor(Color.parseColor(field.control.attribute.textColor));
                        holder.header3Text.setTextColor(Color.parseColor(field.control.attribute.textColor));
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Binds only positions inside the rows. Without a custom header and with 3 items,
            // positions 0 to 2 pass; with a header, 0 to 3 pass, but position 0 is the header and
            // returns below.
            if (position < getItemCount() && (customHeaderView != null ? position <= items.size() : position < items.size())) {
                if (customHeaderView != null && position <= 0) {
                    return;
                }
                final List<Field> page = items.get(holder.getAdapterPosition());
                // Runs before the header texts are bound, so a Header field's own textColor,
                // applied in bindText, wins over this panel-wide text color.
                applyColors(page, "Header1", holder);
                bindText(page, holder.header1Text, "Header1");
                bindText(page, holder.header2Text, "Header2");
                bindText(page, holder.header3Text, "Header3");
                loadIcon(page, holder.typeIcon, "Icon");
                bindText(page, holder.content1Text, "Content1");
                bindText(page, holder.content2Text, "Content2");
                bindText(page, holder.contentLabel1, "ContentLabel1");
                bindText(page, holder.contentLabel2, "ContentLabel2");
            }
        }

        @Override
        public TableListTemplateFragment.TableListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.table_list_template_3_item, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public long generateHeaderId(int position) {
            // -1 for every position, so no row has a sticky header id.
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public TableListTemplateFragment.TableListAdapter.ItemViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public TableListTemplateFragment.TableListAdapter.ItemViewHolder newHeaderHolder(View view) {
            return null;
        }

        /**
         * Looks up every row view once, when the holder is created, so each bind only reuses these
         * references. findViewById returns null for an id missing from the row layout.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            final TextView header1Text;
            final TextView header2Text;
            final TextView header3Text;
            final TextView content1Text;
            final TextView content2Text;
            final TextView contentLabel1;
            final TextView contentLabel2;
            final RelativeLayout header1Panel;
            final RelativeLayout header2Panel;
            final RelativeLayout header3Panel;
            final ImageView typeIcon;

            public ItemViewHolder(View view) {
                super(view);
                rootView = view;

                header1Text = (TextView) view.findViewById(R.id.txtHeader1);
                header2Text = (TextView) view.findViewById(R.id.txtHeader2);
                header3Text = (TextView) view.findViewById(R.id.txtHeader3);
                content1Text = (TextView) view.findViewById(R.id.txtContent1);
                content2Text = (TextView) view.findViewById(R.id.txtContent2);
                contentLabel1 = (TextView) view.findViewById(R.id.txtContentLabel1);
                contentLabel2 = (TextView) view.findViewById(R.id.txtContentLabel2);
                header1Panel = (RelativeLayout) view.findViewById(R.id.PnlHeader1);
                header2Panel = (RelativeLayout) view.findViewById(R.id.PnlHeader2);
                header3Panel = (RelativeLayout) view.findViewById(R.id.PnlHeader3);
                typeIcon = (ImageView) view.findViewById(R.id.ImgTypeIcon);
            }
        }
    }
}
