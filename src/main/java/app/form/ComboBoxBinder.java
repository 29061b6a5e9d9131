/*
 * Binds one form row that shows a field's placeholder as its header and the control's text as its
 * description, and that can open a service page when tapped. bindViewHolder takes the Field at the
 * holder's adapter position, colours the row by even or odd position, and passes the attribute to
 * applyAttribute for visibility, required styling and read-only state. Editable rows get a tap
 * listener that goes through openService into DynamicActivity. The tap throttle in isClickAllowed
 * keeps one timestamp on the binder, so it limits taps across every row this binder binds.
 */
package app.form;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

import app.ui.AppHelper;

public class ComboBoxBinder extends DataBinder<ComboBoxBinder.ComboBoxViewHolder> {
    UltimateDifferentViewTypeAdapter adapter;
    List<Field> fields;
    Integer tabPosition;
    String broadcastId;
    boolean readOnly;
    /**
     * Uptime in milliseconds of the last tap that isClickAllowed accepted; any row of this binder
     * that is tapped updates it.
     */
    private long lastClickTime = 0;
    private boolean clickLocked = false;

    public ComboBoxBinder(UltimateDifferentViewTypeAdapter data, List<Field> fields, Integer tabPosition, String broadcastId, boolean readOnly) {
        super(data);
        this.fields = fields;
        this.adapter = data;
        this.tabPosition = tabPosition;
        this.broadcastId = broadcastId;
        this.readOnly = readOnly;
    }

    /**
     * Opens DynamicActivity for the field's service page. It stops early if taps come too fast, if
     * the attribute does not use a service, or if the service path is empty (a long toast is shown
     * instead). Otherwise it sends the field and its attribute as JSON, together with the tab, the
     * row and the broadcast id.
     */
    private void openService(Field field, ComboBoxViewHolder holder, View v) {
        // The throttle runs before the service check, so a tap on a row that uses no service still
        // blocks any tap in the next second.
        if (!isClickAllowed()) return;
        if (!field.control.attribute.isServiceUsed) return;
        Intent intent;
        intent = new Intent(v.getContext(), DynamicActivity.class);
        if (TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
            Toast.makeText(v.getContext(), "Servis Path alınamadı!\n Tekrar deneyin.", Toast.LENGTH_LONG).show();
            return;
        }
        // Gson turns the attribute and the whole field into JSON strings so they can travel as
        // plain string extras in the Intent.
        String attribute = (new Gson()).toJson(field.control.attribute);
        String comeToField = (new Gson()).toJson(field);
        intent.putExtra("ServicePath", field.control.attribute.serviceMethodUrl);
        intent.putExtra("PageHeader", field.control.attribute.placeholder);
        intent.putExtra("ComeToTabPosition", tabPosition);
        // The adapter position is read when the tap happens, not when the row was bound.
        intent.putExtra("ComeToRowPosition", holder.getAdapterPosition());
        intent.putExtra("ComeToAttribute", attribute);
        intent.putExtra("ComeToField", comeToField);
        intent.putExtra("LocalBroadcastId", broadcastId);
        v.getContext().startActivity(intent);
    }

    /**
     * Collapses hidden rows to zero height while keeping them in the list, so the positions of the
     * other rows do not shift.
     */
    private void applyAttribute(Attribute attribute, ComboBoxViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        // Only an explicit TRUE disables the description, so a null isReadonly leaves it enabled.
        holder.descriptionView.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        if (attribute.isRequired) {
            // In high text contrast mode a required header gets a red background with 12 and 10
            // pixel padding; otherwise only its text turns red.
            if (AppHelper.getInstance(holder.getContext()).isHighTextContrast()) {
                holder.headerView.setBackgroundColor(Color.RED);
                holder.headerView.setPadding(12, 10, 12, 10);
            } else {
                holder.headerView.setTextColor(Color.RED);
            }
        }

        // This runs after the attribute's own read-only check, so a read-only binder disables the
        // description even when the attribute allows editing.
        if (this.readOnly) {
            holder.descriptionView.setEnabled(false);
        }
    }

    @Override
    public void bindViewHolder(ComboBoxViewHolder holder, int position) {
        // The adapter position is used as an index into fields, so the list must hold rows in the
        // same order as the adapter shows them.
        Field field = fields.get(holder.getAdapterPosition());
        Attribute attribute;
        boolean isReadOnly = false;

        // Rows alternate colours: position 0 uses form_row_bg_0, position 1 uses form_row_bg_1,
        // position 2 uses form_row_bg_0 again.
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.panelView.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.panelView.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }
        holder.headerView.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.descriptionView.setText(field.control.text);
        if (field.control.attribute != null) {
            attribute = field.control.attribute;
            applyAttribute(attribute, holder);
            isReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }
        // Either the binder-wide flag or the attribute can make the row read-only; in that case no
        // tap listener is attached.
        if (this.readOnly) isReadOnly = true;
        if (!isReadOnly) {
            holder.panelView.setOnClickListener(v -> openService(field, holder, v));
        }
        // Turning off recycling keeps this holder, and the listener bound to its field, from being
        // reused for a different row.
        holder.setIsRecyclable(false);
    }

    /**
     * Accepts a tap only when more than 1000 ms have passed since the last accepted one. For
     * example, with the last tap at 5000 ms, a tap at 5800 ms is refused and a tap at 6001 ms is
     * accepted and becomes the new mark.
     */
    protected boolean isClickAllowed() {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime > 1000) { // Allow the action if more than 1 second has passed.
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    @Override
    public ComboBoxViewHolder newViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.form_template_1_combo_box, viewGroup, false);
        return new ComboBoxViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Reports a single item to the adapter.
        return 1;
    }

    static class ComboBoxViewHolder extends UltimateRecyclerviewViewHolder {
        TextView descriptionView;
        TextView headerView;
        LinearLayout panelView;
        ImageView clearView;
        ImageView rightArrowView;
        View rowView;

        public ComboBoxViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            descriptionView = itemView.findViewById(R.id.TxtDescription);
            headerView = itemView.findViewById(R.id.TxtHeader);
            panelView = itemView.findViewById(R.id.PnlComboBoxItem);
            clearView = itemView.findViewById(R.id.ImgSpinnerClear);
            rightArrowView = itemView.findViewById(R.id.ImgSpinnerRight);
        }

    }
}
