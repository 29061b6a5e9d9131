/*
 * Binds one read-only form row that shows a field's placeholder as the header and its value as the
 * label text. The field is taken from the shared list by the holder's adapter position, rows
 * alternate between two background colors, and the field's attributes can hide the row or change
 * the label's enabled state. No click handling is attached, so the row only displays data.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

public class LabelBinder extends DataBinder<LabelBinder.LabelViewHolder> {

    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;

    public LabelBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
    }

    static class LabelViewHolder extends UltimateRecyclerviewViewHolder {
        TextView label;
        TextView header;
        LinearLayout container;// LinearLayout PnlLabelItem

        public LabelViewHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView.findViewById(R.id.TxtLabel);
            header = (TextView) itemView.findViewById(R.id.TxtHeader);
            // PnlLabelItem LinearLayout
            container = (LinearLayout) itemView.findViewById(R.id.PnlLabelItem);
        }
    }

    @Override
    public void bindViewHolder(final LabelViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        // The list index must match the row's adapter position; even positions use form_row_bg_0
        // and odd positions use form_row_bg_1.
        Field field = fields.get(holder.getAdapterPosition());
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.container.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }
        holder.setIsRecyclable(false);
        holder.header.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.label.setText(field.control.value);
        if (field.control.attribute != null) {
            applyAttribute(field.control.attribute, holder);
        }
    }

    private void applyAttribute(Attribute attribute, LabelBinder.LabelViewHolder holder) {
        // A hidden field keeps its adapter slot but gets a height of 0.
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }

        // A null isReadonly leaves the label's enabled state as it is; only an explicit value
        // changes it, and true disables the label.
        if (attribute.isReadonly != null) {
            holder.label.setEnabled(!attribute.isReadonly);
        }
    }

    @Override
    public LabelViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_template_1_label, parent, false);
        return new LabelViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Counts as one item while still looking up its field by adapter position.
        return 1;
    }
}
