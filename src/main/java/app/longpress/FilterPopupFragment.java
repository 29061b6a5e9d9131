/*
 * Shows a dialog listing filter menu entries fetched through MenuCache for the module named in its
 * arguments, and sends the chosen entry's url to the target fragment and the hosting
 * DynamicActivity. onCreate reads the header and module name; onActivityCreated then calls
 * initViews, which binds the views, builds the recycler over the shared menuItems list and starts
 * loadItems 100 ms later. Fetch results are moved to the UI thread, where addItems fills menuItems
 * and sizes the popup panel. Each bound row then adds its measured height to the recycler, and the
 * retry listener resets that state and fetches again.
 */
package app.longpress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.marshalchen.ultimaterecyclerview.ItemTouchListenerAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import app.tablelist.TableListFragment;
import app.tablelist.TableListFragment2;
import app.tablelist.TableListFragment3;
import app.tablelist.TableListFragment4;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Objects;

import loading.RecyclerLoadingHelper;

import app.enums.ScreenMode;

import app.ui.AppHelper;

import app.zenratro.service.MenuCache;

import app.zenratro.callback.ApiCallback2;

@SuppressLint("ValidFragment")
public class FilterPopupFragment<T> extends DialogFragment {
    /**
     * Shows the loading, error and empty states. It is created in setupRecycler, so loadItems must
     * not run before initViews.
     */
    private RecyclerLoadingHelper filterHelper;
    private RelativeLayout popupPanel;
    /**
     * Set by casting the host activity in initViews, so the host must be a DynamicActivity or the
     * cast throws.
     */
    private DynamicActivity dynamicActivity;
    private String popupHeader;
    private String moduleName;
    private UltimateRecyclerView recyclerView;
    private MenuAdapter adapter;
    /**
     * The adapter is built over this same list instance, so inserting into or clearing it changes
     * what the recycler shows.
     */
    private List<GetMenuResultItem> menuItems = new ArrayList<>();
    /**
     * Starts at 1, rises by one after each addItems call and goes back to 1 on refresh.
     */
    private Integer pageNumber = 1;
    /**
     * Running sum, in pixels, of the measured row heights, which is used as the recycler's height.
     */
    private Integer listHeight = 0;
    /**
     * Row positions whose height is already in listHeight, so a row bound again (for example after
     * scrolling) is not counted twice.
     */
    private final Set<Integer> measuredRows = new HashSet<>();

    /**
     * Reads rows straight from the list it is given. Its header and footer hooks return null or do
     * nothing, so it only produces plain item rows.
     */
    public class MenuAdapter extends UltimateViewAdapter<MenuAdapter.ItemViewHolder> {
        private List<GetMenuResultItem> items;


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final TextView typeText;

            public ItemViewHolder(final View itemView) {
                super(itemView);
                rootView = itemView;
                typeText = (TextView) itemView.findViewById(R.id.TxtGetListFilterPopupType);
            }
        }


        MenuAdapter(List<GetMenuResultItem> items) {
            this.items = items;
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        /**
         * Takes away one position when a custom header is set, so adapter position 3 reads list
         * index 2. It returns null when the index is past the end of the list.
         */
        public GetMenuResultItem getItem(int position) {
            GetMenuResultItem getMenuResultItem = null;
            if (this.customHeaderView != null) {
                --position;
            }
            if (position < this.items.size()) {
                getMenuResultItem = this.items.get(position);
            }
            return getMenuResultItem;
        }

        @Override
        public long generateHeaderId(int position) {
            // Gives the same id, -1, for every position.
            return -1L;
        }

        @Override
        public ItemViewHolder newFooterHolder(View view) {
            return null;
        }

        @Override
        public ItemViewHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent) {
            // Inflated with attachToRoot false, so the view takes its layout params from the
            // parent and the recycler attaches it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_list_filter_popup_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {

            // Ignores positions past the adapter count or past the list. With a custom header,
            // position 0 is the header and returns without binding.
            if (position < getItemCount() && (this.customHeaderView != null ? position <= this.items.size() : position < this.items.size())) {
                if (customHeaderView != null && (position == 0)) {
                    return;
                }

                GetMenuResultItem item = this.items.get(position);
                holder.typeText.setText(item.header);
                // grow the list by each row's measured height once it is laid out
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the row is laid out, so getHeight() returns the row's
                        // measured size rather than 0; each row position adds to listHeight once,
                        // until refresh resets it.
                        if (!measuredRows.add(position)) {
                            return;
                        }
                        // For example, three rows of 120 px bound one after another make
                        // listHeight 360, and the recycler is then 360 px tall.
                        listHeight = listHeight + holder.itemView.getHeight();
                        ViewGroup.LayoutParams rl = FilterPopupFragment.this.recyclerView.getLayoutParams();
                        rl.height = listHeight;
                        FilterPopupFragment.this.recyclerView.setLayoutParams(rl);
                    }
                });
            }
        }
    }

    /**
     * Puts the header and module name under the same keys that onCreate reads back.
     */
    public static FilterPopupFragment newInstance(String popupHeader, String whichModule) {
        FilterPopupFragment frag = new FilterPopupFragment();
        Bundle args = new Bundle();
        args.putString("PopupHeader", popupHeader);
        args.putString("WhichModule", whichModule);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Needs the fragment's view, which is why it runs from onActivityCreated, after onCreateView
     * has inflated the layout.
     */
    private void initViews() {
        dynamicActivity = (DynamicActivity) getActivity();
        View filterPanel = getView();
        Objects.requireNonNull(filterPanel);
        popupPanel = (RelativeLayout) filterPanel.findViewById(R.id.PnlGetListFilterPopup);
        setupRecycler(getView());
        // Puts off the first fetch by 100 ms. The Handler uses the looper of the calling thread,
        // so loadItems runs on that thread.
        new Handler().postDelayed(() -> {
            FilterPopupFragment.this.loadItems();
        }, 100);
        TextView filterHeaderText = (TextView) getView().findViewById(R.id.TxtGetListFilterPopupTypeHeader);
        filterHeaderText.setText(popupHeader);
        // The cancel button only closes the dialog; the selection is left as it was.
        Button iptalButton = (Button) getView().findViewById(R.id.BtnIptal);
        iptalButton.setOnClickListener(view -> FilterPopupFragment.this.onCancelClicked(view));
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Shows the loading state and asks MenuCache for the ModalFilterMenu screen mode of
     * moduleName. Each callback returns at once if the fragment has no activity, and otherwise
     * moves its work to the UI thread.
     */
    private void loadItems() {
        filterHelper.showLoading();
        ((ImageView) getView().findViewById(R.id.imageViewLoading)).startAnimation(RecyclerLoadingHelper.getLoadingAnimation());
        MenuCache menuCache = MenuCache.getInstance(getActivity());
        menuCache.fetchMenu(ScreenMode.ModalFilterMenu.getValue(), moduleName, new ApiCallback2<List<GetMenuResultItem>>(getActivity()) {
            @Override
            public void onComplete() {
                Activity activity = FilterPopupFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the loading view 500 ms after the fetch completes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                filterHelper.getLoadingView().setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                });
            }

            @Override
            public void onError(Integer errorCode, String errorMessage, boolean isBasic) {
                // The base callback handles the error first; the retry view shown next is linked
                // to refreshListener.
                super.onError(errorCode, errorMessage, isBasic);
                Activity activity = FilterPopupFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filterHelper.showError();
                    }
                });
            }

            @Override
            public void onSuccess(List<GetMenuResultItem> items) {
                Activity activity = FilterPopupFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because it changes the adapter and the layout
                        // params.
                        addItems(items);
                        AppHelper.getInstance(activity).dismissProgressOnUi();
                    }
                });
            }
        });
    }

    private void addItems(List<GetMenuResultItem> moreItems) {
        if (pageNumber == 1) {
            recyclerView.disableLoadmore();
        }
        adapter.insertInternal(moreItems, menuItems);
        if (menuItems.size() >= 0) { //API TOTAL SAYISI DA BUNA EŞİTLENDİRİLMELİ ****************************************
            recyclerView.disableLoadmore();
        } else {
            recyclerView.reenableLoadmore();
        }
        // An empty result shows the empty state. One to four rows set the popup panel to
        // WRAP_CONTENT, and more rows leave the panel at its height from the layout.
        if (adapter.getItemCount() == 0) {
            filterHelper.showEmpty();
        } else if (adapter.getItemCount() <= 4) {
            setListHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Incremented after every batch, so the pageNumber == 1 check above holds only for the
        // first batch after creation or a refresh.
        pageNumber++;
    }

    /**
     * Retry handler. It resets the page, the height sum and the measured positions before clearing
     * the list, so the rows of the new load are measured from zero.
     */
    private View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pageNumber = 1;
            listHeight = 0;
            measuredRows.clear();
            adapter.clearInternal(menuItems);
            loadItems();
        }
    };

    private void setupRecycler(View view) {
        recyclerView = (UltimateRecyclerView) view.findViewById(R.id.GetListFilterPopupRecycler);

        // Not a fixed size, because the recycler's height grows as rows are measured.
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new MenuAdapter(menuItems);
        recyclerView.setAdapter(adapter);
        recyclerView.hideEmptyView();
        recyclerView.mRecyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(recyclerView.mRecyclerView,
                new ItemTouchListenerAdapter.RecyclerViewOnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, View view, int position) {
                        // The touch listener gives an adapter position, and getItem allows for the
                        // header offset.
                        GetMenuResultItem item = adapter.getItem(position);
                        Fragment targetFragment = getTargetFragment();
                        boolean hasTargetFragment = targetFragment != null;

                        // Tries the types in this order and calls only the first one that matches;
                        // a target of any other type is not updated.
                        if (hasTargetFragment) {
                            if (targetFragment instanceof TableListFragment3)
                                ((TableListFragment3) targetFragment).updateServicePath(item.url, true, true);
                            else if (targetFragment instanceof TableListFragment2)
                                ((TableListFragment2) targetFragment).configure(item.url, true, true);
                            else if (targetFragment instanceof TableListFragment)
                                ((TableListFragment) targetFragment).updateServicePath(item.url, true, true);
                            else if (targetFragment instanceof TableListFragment4)
                                ((TableListFragment4) targetFragment).setServicePathAndReload(item.url, true, true);
                        }


                        // The two flags are the opposite of hasTargetFragment, so they are true
                        // only when there is no target fragment.
                        dynamicActivity.setServicePath(item.url, !hasTargetFragment, !hasTargetFragment);
                        dynamicActivity.setTitle(item.header);
                        dismiss();
                    }

                    @Override
                    public void onItemLongClick(RecyclerView parent, View view, int position) {
                    }
                }));
        // Created after the adapter is set, and its retry button is linked to refreshListener.
        filterHelper = new RecyclerLoadingHelper(getContext(), recyclerView);
        filterHelper.setOnRetryClickListener(refreshListener);
    }

    /**
     * Changes the height of the whole popup panel, not of the recycler.
     */
    private void setListHeight(int height) {
        ViewGroup.LayoutParams params = popupPanel.getLayoutParams();
        params.height = height;
        popupPanel.setLayoutParams(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the dialog fragment places the returned view itself.
        return inflater.inflate(R.layout.get_list_filter_popup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Without arguments, popupHeader and moduleName stay null, and that null module name is what
     * the fetch is given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            popupHeader = bundle.getString("PopupHeader");
            moduleName = bundle.getString("WhichModule");
        }
    }
}
