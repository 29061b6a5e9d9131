package app.dialog;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;

/**
 * An adapter class for the items list of {@link SelectionSheet}.
 */
public class SheetItemAdapter extends RecyclerView.Adapter<SheetItemAdapter.SheetItemHolder> {

    private final SelectionSheet sheet;
    private final int layoutResId;

    private ItemClickListener itemListener;

    /**
     * layoutResId must contain the three ids SheetItemHolder looks up; the sheet supplies mode,
     * items and selections at bind time.
     */
    public SheetItemAdapter(SelectionSheet sheet, int layoutResId) {
        this.sheet = sheet;
        this.layoutResId = layoutResId;
    }

    @Override
    public SheetItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new SheetItemHolder(view, this);
    }


    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(SheetItemHolder holder, int position) {
        View itemView = holder.itemView;

        boolean isSelected;

        // Only SINGLE and MULTI rows show a check mark; REGULAR rows leave the check view alone.
        switch (sheet.mode) {
            case SINGLE:
                isSelected = sheet.selectedPosition == position;
                ImageView checkImageView = holder.checkView;
                if (isSelected) {
                    checkImageView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE, so the check keeps its space in the row.
                    checkImageView.setVisibility(View.INVISIBLE);
                }
                break;
            case MULTI:
                isSelected = sheet.selectedPositions.contains(position);
                ImageView checkBox = holder.checkView;
                if (isSelected) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                break;
        }

        holder.titleView.setText(sheet.items.get(position).title);

        // Resolved by name as a drawable in the app's package; an unknown name yields id 0.
        if (!TextUtils.isEmpty(sheet.items.get(position).iconName) ) {

            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(
                    sheet.getContext().getResources().getIdentifier(
                            (sheet.items.get(position).iconName),
                            "drawable",
                            sheet.getContext().getPackageName()));

        } else {
            holder.iconView.setImageDrawable(null);
            holder.iconView.setVisibility(View.GONE);
        }

        //CLEAR THE BACKGROUND OF THE IMAGE CHILD:
        ViewGroup viewGroup = (ViewGroup) itemView;
        // Only rows with exactly two children; the first of them that is an ImageView loses its
        // background.
        if (viewGroup.getChildCount() == 2) {
            if (viewGroup.getChildAt(0) instanceof ImageView) {
                viewGroup.getChildAt(0).setBackground(null);
            } else if (viewGroup.getChildAt(1) instanceof ImageView) {
                viewGroup.getChildAt(1).setBackground(null);
            }
        }


    }



    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return sheet.items != null ? sheet.items.size() : 0;
    }

    void setItemClickListener(ItemClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when an item in the positions list
     * is clicked.
     */
    interface ItemClickListener {

        /**
         * Called when an item in the positions list is clicked.
         *
         * @param sheet      The dialog in which the click happened.
         * @param itemView   The item view that was clicked within the positions list.
         * @param position   The position of that item view in the adapter.
         * @param item       The data behind the clicked item, or {@code null} if there is none at that position.
         * @param fromSingle If true, the item callback of a regular sheet is not invoked.
         * @return {@code true} if the click was handled.
         */
        boolean onItemClick(SelectionSheet sheet, View itemView, int position, SheetItem item,
                            boolean fromSingle);

    }

    static class SheetItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView iconView;
        final ImageView checkView;
        final TextView titleView;
        final SheetItemAdapter owner;

        SheetItemHolder(View itemView, SheetItemAdapter owner) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.bottom_sheet_icon);
            this.checkView = (ImageView) itemView.findViewById(R.id.bottom_sheet_control);
            this.titleView = (TextView) itemView.findViewById(R.id.bottom_sheet_title);
            this.owner = owner;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped when no listener is set, or at position -1 (NO_POSITION), when
            // the holder is no longer bound to a row.
            if (owner.itemListener == null || getAdapterPosition() == -1) {
                return;
            }
            // The bounds check keeps a shrunk list from throwing; item is null then.
            SheetItem item = owner.sheet.items != null && getAdapterPosition() < owner.sheet.items.size() ?
                    owner.sheet.items.get(getAdapterPosition()) : null;

            // A row click always passes fromSingle false; the listener's result is ignored.
            owner.itemListener.onItemClick(owner.sheet, view, getAdapterPosition(), item, false);
        }

    }
}
