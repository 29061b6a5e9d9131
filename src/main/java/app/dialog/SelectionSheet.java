/*
 * Shows a list of SheetItem entries in a bottom sheet and handles clicks by a mode chosen from
 * whichever listener was registered: a position listener gives SINGLE, a multi-select validator
 * gives MULTI, and otherwise REGULAR. Setters store configuration before the view exists;
 * onCreateView inflates the layout, applies header and close button, then setupAdapter builds the
 * SheetItemAdapter and setupRecyclerView attaches it. The adapter reads the public fields items,
 * mode, selectedPosition and selectedPositions directly and sends each row click back to
 * onItemClick, which dismisses, moves check marks and calls back according to the mode.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/**
 * A component based on {@link BottomSheetDialogFragment} with an items list.
 */
public class SelectionSheet extends BottomSheetDialogFragment
        implements SheetItemAdapter.ItemClickListener, View.OnClickListener {

    /**
     * Null until setupAdapter runs with a bound RecyclerView; setupRecyclerView wires the click
     * listener only once it is set.
     */
    public SheetMode mode;

    /**
     * Read directly by the adapter for row count and binding, so it must be set before the list is
     * shown.
     */
    public List<SheetItem> items;
    /**
     * -1 means nothing selected; notifyPositionSelected passes a null item for any index outside
     * items.
     */
    public int selectedPosition = -1;

    /**
     * Created by setupAdapter only when a multi-select validator exists, and sorted in place by
     * validateSelections.
     */
    public List<Integer> selectedPositions;

    private boolean showClose = false;
    private String headerText = null;
    private String footerText = null;

    private SheetMarker adapterListener;
    private PositionClickCallback positionListener;
    private ItemClickCallback itemCallback;
    private MultiSelectValidator multiValidator;

    /**
     * Item values to pre-check in MULTI mode, matched against SheetItem.value and cleared after
     * one use.
     */
    private String[] preselected = null;

    private boolean dismissOnSelect = true;
    private boolean validateSelections = false;

    /**
     * In SINGLE mode with dismissOnSelect off, lets the position listener's return value decide
     * whether a click commits.
     */
    private boolean toggleOnSingle = false;
    private boolean expanded = false;

    //VIEW INITIALIZATION:
    private FrameLayout contentFrame;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Built once; later setupAdapter calls keep the existing adapter and its mode.
     */
    private RecyclerView.Adapter<?> adapter;

    public interface MultiSelectValidator   {
        boolean onMultiSelect(SelectionSheet dialog, Integer[] which, SheetItem[] items);
       }

    public interface SheetMarker  {}

    public interface PositionClickCallback  {
        /**
         * The result matters only in the toggle path of SINGLE mode, where true commits the
         * clicked position.
         */
        boolean onPositionClick(SelectionSheet sheet, View v, int position, SheetItem item);
    }

    public interface ItemClickCallback  {
        /**
         * onItemClick ignores the returned value.
         */
        boolean onItemSelected(SelectionSheet dialog, View itemView, SheetItem item);
    }


    public SelectionSheet setOnPositionClickListener(final int preselectedPosition,
                                                     PositionClickCallback listener) {
        // Clears the other listeners so setupAdapter picks SINGLE, with preselectedPosition as the
        // initially checked row. Must be called before the view is created, since the mode is
        // fixed when the adapter is built.
        this.selectedPosition = preselectedPosition;
        this.adapterListener = null;
        this.positionListener = listener;
        this.multiValidator = null;

        return this;
    }

    public SelectionSheet setOnItemClickListener(final int preselectedPosition,
                                                 ItemClickCallback callback) {
        // Clears the position listener and validator so setupAdapter falls through to REGULAR.
        this.selectedPosition = preselectedPosition;
        this.adapterListener = null;
        this.positionListener = null;
        this.multiValidator = null;
        this.itemCallback = callback;

        return this;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view for the framework to attach.
        final View layout = inflater.inflate(R.layout._view_bottom_sheet_fragment, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.contentRecyclerView);
        contentFrame = (FrameLayout) layout.findViewById(R.id.contentListViewFrame);

        final SelectionSheet sheet = this;

        //SET THE HEADER TEXT VALUE:
        final TextView txtHeader = layout.findViewById(R.id.txtHeaderText);

        //SET THE CLOSE BUTTON:
        if (showClose) {
            layout.findViewById(R.id.pnlClose).setVisibility(View.VISIBLE);
            // The close button appears only when setShowClose(true) ran before the view was
            // created.
            layout.findViewById(R.id.closeIcon).setOnClickListener(v -> sheet.dismissFromView(v));
        }
        if (headerText != null) {
            layout.findViewById(R.id.pnlHeader).setVisibility(View.VISIBLE);
            txtHeader.setText(headerText);
        }

        // setupAdapter must run first, because setupRecyclerView installs the adapter it creates.
        setupAdapter();
        setupRecyclerView();

        return layout;
    }


    /**
     * @param dismissOnSelect Set to {@code false} if the sheet is not to be dismissed immediately upon clicking an
     * item. By default this is set to true.
     * @return This instance.
     */
    public SelectionSheet setDismissOnSelect(Boolean dismissOnSelect) {
        // Unboxed into the primitive field, so a null argument throws NullPointerException.
        this.dismissOnSelect = dismissOnSelect;
        return this;
    }

    /**
     * Sets the sheet footer label.
     *
     * @param text The footer text.
     * @return This instance.
     */
    public SelectionSheet setFooterText(String text) {
        this.footerText = text;
        return this;
    }

    /**
     * Sets the text for the sheet header.
     *
     * @param headerText The header text.
     * @return This instance.
     */
    public SelectionSheet setHeaderText(String headerText) {
        this.headerText = headerText;
        return this;
    }

    /**
     * Sets the items list for this sheet.
     *
     * @param items The sheet items list.
     * @return This instance.
     */
    public SelectionSheet setItems(List<SheetItem> items) {
        // Copies the list, so later changes to the caller's list do not reach the sheet; a null
        // list throws from addAll.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        return this;
    }

    /**
     * @param showClose The value whether to show the close button inside the Header.
     * @return This Instance.
     */
    public SelectionSheet setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }


    private static boolean hasValue(String value, SheetItem item)   {
        // item.value is the receiver, so an item with a null value throws here.
        return item.value.equals(value);
    }

    /**
     * Method to validate selections in multi list.
     */
    private boolean validateSelections() {
        // Returns false without a validator, which makes onItemClick undo the click. Otherwise
        // positions are sorted ascending in place and paired with their items: selectedPositions
        // [3, 1] becomes [1, 3], and the validator gets items 1 and 3 in that order.
        if (multiValidator == null) {
            return false;
        } else {
            Collections.sort(selectedPositions);
            List<SheetItem> selected = new ArrayList<>();
            for (Integer position : selectedPositions) {
                selected.add(items.get(position));
            }
            return multiValidator.onMultiSelect(this, selectedPositions.toArray(new Integer[selectedPositions.size()]),
                    selected.toArray(new SheetItem[selected.size()]));
        }
    }


    /**
     * The clicked view is ignored.
     */
    private void dismissFromView(View view)   {
        dismiss();
    }



    /**
     * Handle {@code positionListener} if it has been set and {@code items} if they have
     * been set.
     *
     * @param view The view to pass to the listener.
     */
    private boolean notifyPositionSelected(View view) {
        if (positionListener == null) {
            return false;
        }
        // With selectedPosition -1 or past the end, the listener still gets the raw position but a
        // null item.
        SheetItem item = selectedPosition >= 0 && selectedPosition < items.size() ?
                items.get(selectedPosition) : null;
        return positionListener.onPositionClick(this, view, selectedPosition, item);
    }

    private void setupAdapter() {
        // Replaced on every call, so a recreated view loses earlier multi selections; preselected
        // values are applied only the first time the adapter is built.
        if (multiValidator != null) {
            selectedPositions = new ArrayList<>();
        }

        // Skipped when the view is not bound or an adapter already exists, so mode and
        // preselection are fixed at the first build.
        if (recyclerView != null && adapter == null) {
            if (positionListener != null) {
                mode = SheetMode.SINGLE;
            } else if (multiValidator != null) {
                mode = SheetMode.MULTI;
                if (preselected != null) {
                    for (String preselectedKey : preselected) {
                        // Each key picks the first item with that value; indexOf then returns that
                        // item's first position, and a key listed twice adds its position twice.
                        SheetItem item = Linq.stream(items).where(i -> hasValue(preselectedKey, i)).firstOrNull();
                        if (item != null) {
                            selectedPositions.add(items.indexOf(item));
                        }
                    }
                    preselected = null;
                }
            } else {
                mode = SheetMode.REGULAR;
            }
            adapter = new SheetItemAdapter(this, SheetMode.getLayoutForType(mode));
        }
    }


    @Override
    public boolean onItemClick(SelectionSheet dialog, View itemView, int position, SheetItem item, boolean fromSingle) {
        // Disabled rows are ignored and the click reports unhandled.
        if (!itemView.isEnabled()) {
            return false;
        }
        if (mode == null || mode == SheetMode.REGULAR) {

            // Dismissal happens before the callback, so the callback runs while the sheet is
            // closing.
            if (dismissOnSelect)    {
                dismiss();
            }

            // The adapter always passes fromSingle false, so row clicks reach the callback
            // whenever one is set.
            if (!fromSingle && itemCallback != null) {
                itemCallback.onItemSelected(this, itemView, items.get(position));
            }
        } else if (mode == SheetMode.MULTI) {
            ImageView checkView = (ImageView) itemView.findViewById(R.id.bottom_sheet_control);
            if (!selectedPositions.contains(position)) {
                // The position is added before validation so the validator sees the proposed set;
                // on rejection it is removed again and the check mark stays hidden.
                selectedPositions.add(position);
                if (validateSelections) {
                    // Validate selected items first, then if valid select accordingly
                    if (validateSelections()) {
                        checkView.setVisibility(View.VISIBLE);
                    } else {
                        selectedPositions.remove(Integer.valueOf(position));
                    }
                } else {
                    // No validation of selected items, automatically select
                    checkView.setVisibility(View.VISIBLE);
                }
            } else {
                // Deselecting mirrors selecting: remove first, validate, then restore the position
                // if the validator rejects.
                selectedPositions.remove(Integer.valueOf(position));
                if (validateSelections) {
                    // Validate selected items first, then if valid deselect accordingly
                    if (validateSelections()) {
                        checkView.setVisibility(View.INVISIBLE);
                    } else {
                        selectedPositions.add(position);
                    }
                } else {
                    checkView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (mode == SheetMode.SINGLE) {


            ImageView checkView = (ImageView) itemView.findViewById(R.id.bottom_sheet_control);
            // Clicking the row that already shows a check returns false and notifies no one.
            if (checkView.getVisibility() == View.VISIBLE) {
                return false;
            }
            boolean reselected = false;
            int previous = selectedPosition;
            if (dismissOnSelect) {
                // The sheet closes, so reselected stays false and the check marks are not
                // refreshed.
                dismiss();
                selectedPosition = position;
                notifyPositionSelected(itemView);
            } else if (toggleOnSingle) {
                // The new position is set only while the listener runs so it sees the clicked
                // item, then restored; with previous 2 and a click on 5, false leaves 2 selected
                // and true commits 5 below.
                selectedPosition = position;
                reselected = notifyPositionSelected(itemView);
                selectedPosition = previous;
            } else {
                // Without either flag, the click is committed and the listener is notified; its
                // result is ignored.
                selectedPosition = position;
                notifyPositionSelected(itemView);
                reselected = true;
            }
            if (reselected) {
                selectedPosition = position;
                checkView.setVisibility(View.VISIBLE);
                // Rebinding the previous row lets the adapter hide its old check mark, since
                // binding derives visibility from selectedPosition.
                adapter.notifyItemChanged(previous);
                adapter.notifyItemChanged(position);
            }
        }

        return true;

    }

    /**
     * Marks the sheet as expanded.
     *
     * @return This instance.
     */
    public SelectionSheet setExpanded() {
        this.expanded = true;
        return this;
    }

    /**
     * Returns early without a RecyclerView, or when there are no items and no adapter; a layout
     * manager already set on the RecyclerView is kept.
     */
    final void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if ((items == null || items.size() == 0) && adapter == null) {
            return;
        }

        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(getContext());
        }

        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.setAdapter(adapter);

        // The click listener is attached only once a mode was chosen, so rows stay inert until
        // setupAdapter has run.
        if (mode != null) {
            ((SheetItemAdapter) adapter).setItemClickListener(this);
        }
    }


    /*****************************
     * Click Action on Fragment
     * handlers.
     ************************************/
    @Override
    public void onClick(View v) {
    }


    /**
     * Valid list types.
     */
    enum SheetMode {
        REGULAR, SINGLE, MULTI;

        /**
         * Only REGULAR and SINGLE map to a layout; any other mode, MULTI included, throws
         * IllegalArgumentException.
         */
        public static int getLayoutForType(SheetMode type) {
            switch (type) {
                case REGULAR:
                    return R.layout._bottom_sheet_listitem;
                case SINGLE:
                    return R.layout._bottom_sheet_singlechoice;
                default:
                    throw new IllegalArgumentException("Not a valid list type");
            }
        }
    }
}
