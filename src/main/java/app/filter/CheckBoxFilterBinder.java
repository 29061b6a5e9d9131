/*
 * Renders one boolean filter field as a checkbox row inside a multi-view-type recycler adapter,
 * and reports user changes through the global EventBus. The binder keeps the shared field list and
 * finds its field by the holder's adapter position, so the list must be indexed by overall adapter
 * position. Binding first restores the checked state from the field's string value and applies the
 * visibility and read-only rules from its attribute. Only then does it attach listeners, so a tap
 * on the row or on the box posts a CheckBoxEvent with the bind-time position and the control id.
 */
package app.filter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class CheckBoxFilterBinder extends DataBinder<CheckBoxFilterBinder.CheckBoxViewHolder> {

    /**
     * Shared list of all filter fields; bindViewHolder indexes it by adapter position, so its
     * order must match the adapter's rows.
     */
    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;

    public CheckBoxFilterBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
    }

    /**
     * Setting the row height to zero hides the row but keeps it in the adapter, so later positions
     * do not shift. The label's enabled state changes only when isReadonly is non-null; a null
     * flag leaves the label as inflated.
     */
    private void applyAttributeState(Attribute attribute, CheckBoxViewHolder holder) {

        if (!attribute.visibility){ //def visibility false
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }

        if (attribute.isReadonly != null)
            holder.labelView.setEnabled(!attribute.isReadonly);
    }

    /**
     * Flips the box in code. setChecked fires the change listener, so a tap on the row posts the
     * same event as a tap on the box itself.
     */
    private static void toggleCheckBox(CheckBoxViewHolder holder, View view) {
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }

    /**
     * The posted state is the new checked value, passed in the parameter named password;
     * compoundButton is not read.
     */
    private static void onCheckChanged(int pos, Field field, CompoundButton compoundButton, boolean password) {
        CheckBoxEvent event = new CheckBoxEvent(password, pos, field.control.id, RunCondition.UserRunEvent);
        EventBus.getDefault().post(event);
    }

    @Override
    public int getItemCount() {
        // Each binder adds exactly one row to the adapter.
        return 1;
    }

    @Override
    public CheckBoxFilterBinder.CheckBoxViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_check_box, parent, false);
        CheckBoxFilterBinder.CheckBoxViewHolder vh = new CheckBoxFilterBinder.CheckBoxViewHolder(view);
        return vh;
    }

    @Override
    public void bindViewHolder(CheckBoxViewHolder holder, int position) {

        final Field field = fields.get(holder.getAdapterPosition());

        // Rows alternate colours by position parity: position 4 gets form_row_bg_0 and position 5
        // gets form_row_bg_1.
        if(holder.getAdapterPosition()%2 == 0){
            holder.checkboxPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        }else{
            holder.checkboxPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        holder.setIsRecyclable(false);
        holder.labelView.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);

        // Boolean.valueOf counts only "true", in any case, as checked, so any other text unchecks
        // the box. A null or empty value leaves the box as inflated.
        if(!TextUtils.isEmpty(field.control.value)) {
            holder.checkBox.setChecked(Boolean.valueOf(field.control.value));
        }

        boolean isReadonly = false;
        Attribute attribute = field.control.attribute;

        // The row is read-only only when isReadonly is exactly Boolean.TRUE; a null flag counts as
        // editable.
        if (attribute!=null){applyAttributeState(attribute, holder);isReadonly = Boolean.TRUE.equals(field.control.attribute.isReadonly);}

        // Listeners are attached after setChecked above, so restoring the stored value posts no
        // event. Read-only rows get no listeners at all.
        if (!isReadonly){
            // The event carries the position captured at bind time, not the holder's current
            // adapter position.
            holder.checkBox.setOnCheckedChangeListener( (compoundButton, password) -> { onCheckChanged(position, field, compoundButton, password); });
            holder.rootView.setOnClickListener((view) -> {toggleCheckBox(holder,view); });
        }
        holder.setIsRecyclable(false);
    }

    /**
     * Caches the row's root, label, checkbox and panel views, looked up once by id when the holder
     * is created.
     */
    static class CheckBoxViewHolder extends UltimateRecyclerviewViewHolder {

        View rootView;
        TextView labelView;
        CheckBox checkBox;
        LinearLayout checkboxPanel;

        public CheckBoxViewHolder(View view) {
            super(view);
            this.rootView = view;
            labelView = view.findViewById(R.id.TxtLabel);
            checkBox = view.findViewById(R.id.ChkBxItemSelected);
            checkboxPanel = view.findViewById(R.id.PnlCheckboxItem);
        }
    }
}
