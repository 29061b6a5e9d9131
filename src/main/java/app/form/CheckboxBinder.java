package app.form;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.CheckBoxEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.enums.RunCondition;
import app.ui.AppHelper;

/**
 * Binds a form checkbox row: the placeholder as label and a box checked when control.value is
 * "true" (any letter case). A change posts CheckBoxEvent; the form writes the value and text from it.
 */
public class CheckboxBinder extends DataBinder<CheckboxBinder.CheckboxViewHolder> {

    private final List<Field> fields;
    private final boolean readOnly;

    public CheckboxBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields, boolean readOnly) {
        super(adapter);
        this.fields = fields;
        this.readOnly = readOnly;
    }

    /**
     * A hidden row is collapsed to zero height. A required row gets a red label, or a red label
     * background in high-contrast mode.
     */
    private void applyAttribute(Attribute attribute, CheckboxViewHolder holder) {
        if (Boolean.FALSE.equals(attribute.visibility)) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }

        if (Boolean.TRUE.equals(attribute.isRequired)) {
            if (AppHelper.getInstance(holder.getContext()).isHighTextContrast()) {
                holder.label.setBackgroundColor(Color.RED);
                holder.label.setPadding(12, 10, 12, 10);
            } else {
                holder.label.setTextColor(Color.RED);
            }
        }
    }

    @Override
    public void bindViewHolder(CheckboxViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        final Field field = fields.get(holder.getAdapterPosition());

        if (holder.getAdapterPosition() % 2 == 0) {
            holder.panel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.panel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        // The old listener goes first, so setting the stored state on a rebind posts nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(Boolean.parseBoolean(field.control.value));

        Attribute attribute = field.control.attribute;
        boolean attributeReadOnly = false;
        if (attribute != null) {
            holder.label.setText(attribute.placeholder);
            applyAttribute(attribute, holder);
            attributeReadOnly = Boolean.TRUE.equals(attribute.isReadonly);
        }

        // Read-only rows (screen-wide or by attribute) get a disabled box and no listeners.
        if (readOnly || attributeReadOnly) {
            holder.checkBox.setEnabled(false);
            return;
        }
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> EventBus.getDefault().post(
                new CheckBoxEvent(checked, holder.getAdapterPosition(), field.control.id, RunCondition.UserRunEvent)));
        // Tapping the row toggles the box, which posts through the listener above.
        holder.panel.setOnClickListener(view -> holder.checkBox.toggle());
    }

    @Override
    public CheckboxViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_check_box, parent, false);
        return new CheckboxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class CheckboxViewHolder extends UltimateRecyclerviewViewHolder {
        TextView label;
        CheckBox checkBox;
        LinearLayout panel;

        public CheckboxViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.TxtLabel);
            checkBox = view.findViewById(R.id.ChkBxItemSelected);
            panel = view.findViewById(R.id.PnlCheckboxItem);
        }
    }
}
