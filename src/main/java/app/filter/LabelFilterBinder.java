/*
 * Binds one label row in a multi-type recycler list. It shows the field's placeholder as the
 * header and its control value as the text, alternates row colours by position, and applies the
 * attribute's visibility and read-only flags. It wires no listeners and posts no events.
 */
package app.filter;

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

public class LabelFilterBinder extends DataBinder<LabelFilterBinder.LabelViewHolder> {
	/**
	 * Looked up by the holder's adapter position, so it must match every row of the adapter, not
	 * just this binder's one item.
	 */
	List<Field> fields;
	UltimateDifferentViewTypeAdapter adapter;

	public LabelFilterBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields) {
		super(adapter);
		this.fields = fields;
		this.adapter = adapter;
	}

	@Override public int getItemCount() {
		return 1;
	}

	@Override public LabelViewHolder newViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext ()).inflate(R.layout.filter_template_1_label,  parent, false);
		LabelViewHolder vh = new LabelViewHolder(view) ;
		return vh;
	}

	@Override public void bindViewHolder(final LabelViewHolder holder, final int position) {
		Field field = fields.get(holder.getAdapterPosition());

		// Even positions take form_row_bg_0 and odd ones take form_row_bg_1; for example, position
		// 3 gets form_row_bg_1.
		if (holder.getAdapterPosition() % 2 == 0) {
			holder.row.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
		} else {
			holder.row.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
		}
		holder.setIsRecyclable(false);

		holder.header.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
		holder.label.setText(field.control.value);

		// Without an attribute, the header is cleared and the label keeps its visibility and
		// enabled state.
		if (field.control.attribute != null) {
			applyAttributes(field.control.attribute, holder);
		}
	}

	static class LabelViewHolder extends UltimateRecyclerviewViewHolder {
		LinearLayout row;
		TextView label;
		TextView header;

		public LabelViewHolder(View itemView) {
			super(itemView);
			label = (TextView) itemView.findViewById(R.id.TxtLabel);
			header = (TextView) itemView.findViewById(R.id.TxtHeader);
			row = (LinearLayout) itemView.findViewById(R.id.PnlLabelItem);
		}
	}

	private void applyAttributes(Attribute attribute, LabelViewHolder holder) {
		// Hidden rows collapse to zero height but stay in the adapter.
		if (!attribute.visibility) {
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			layoutParams.height = 0;
			holder.itemView.setLayoutParams(layoutParams);
		}

		// Unlike the date-time row, a null isReadonly leaves the label's enabled state as it was.
		if (attribute.isReadonly != null) {
			holder.label.setEnabled(!attribute.isReadonly);
		}
	}
}
