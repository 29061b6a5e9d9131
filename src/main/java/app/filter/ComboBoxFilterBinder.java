/*
 * Binds one filter row that shows a field's chosen value and offers three actions: open
 * DynamicActivity for the field, pick a comparison operator, or clear the value. bindViewHolder
 * takes the Field at the holder's adapter position in the shared fields list, stripes and labels
 * the row, and wires click listeners only when the field is not read-only. The operator dialog and
 * the clear button change the Field in place, then post a CriteriaOperatorChangeEvent on the
 * default EventBus. Launching DynamicActivity passes the field and its attribute as JSON extras,
 * together with the tab position, row position and broadcast id.
 */
package app.filter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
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

import br.com.zbra.androidlinq.Linq;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.CriteriaOperatorChangeEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Operator;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ComboBoxFilterBinder extends DataBinder<ComboBoxFilterBinder.ComboViewHolder> {

    /**
     * Shared list indexed by adapter position; bindViewHolder reads each row's Field from it, so
     * its order must match the adapter's positions.
     */
    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;
    /**
     * Elapsed-realtime millis of the last accepted click; starts at 0 and only isClickAllowed
     * moves it.
     */
    private long lastClickTime = 0;
    /**
     * Used only as extras: openService copies it and tabPosition into LocalBroadcastId and
     * ComeToTabPosition.
     */
    String broadcastId;
    Integer tabPosition;
    /**
     * Gives the operator dialog its context and gives DynamicActivity its framework fragment
     * manager.
     */
    private Activity activity;

    public ComboBoxFilterBinder(Activity activity, UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Integer tabPosition, String broadcastId) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        this.tabPosition = tabPosition;
        this.broadcastId = broadcastId;
        this.activity=activity;
    }

    @Override
    public ComboViewHolder newViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_combo_box, parent, false);
        ComboViewHolder holder = new ComboViewHolder(v);
        return holder;
    }

    /**
     * Finds the first operator whose display name equals the chosen label and copies its id into
     * every criteria, so all criteria of the field end up with one operator. If no name matches,
     * nothing changes and no event is posted. The posted position is the one captured when
     * bindViewHolder wired the listener.
     */
    private void changeOperator(Field currentField, String operatorName, int position) {
        Operator operator = Linq.stream(currentField.control.operators)
                .where(op -> op.name.equals(operatorName))
                .select(op -> op).firstOrNull();

        if (operator != null) {
            for (Criteria cri : currentField.control.criterias) {
                cri.operator = operator.id;
            }
            EventBus.getDefault().post(new CriteriaOperatorChangeEvent(currentField, position));
        }
    }

    /**
     * The one-second click gate runs first, so a click on a field with isServiceUsed false still
     * uses up the window. With a non-empty serviceMethodUrl it starts DynamicActivity; otherwise
     * it shows a long toast and starts nothing.
     */
    private void openService(Field field, ComboViewHolder holder, View v) {
        if (isClickAllowed()) {
            if (!field.control.attribute.isServiceUsed)
                return;

            Intent intent = new Intent(v.getContext(), DynamicActivity.class);
            if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
                // Intent extras carry strings, so the launched screen gets JSON snapshots of the
                // attribute and field, not references to these objects.
                String attrJson = new Gson().toJson(field.control.attribute);
                String fieldJson = new Gson().toJson(field);

                intent.putExtra("ServicePath", field.control.attribute.serviceMethodUrl);
                intent.putExtra("PageHeader", field.control.attribute.placeholder);
                intent.putExtra("ComeToTabPosition", tabPosition);
                // Row position is read at click time, so it reflects where the holder sits when
                // the user taps.
                intent.putExtra("ComeToRowPosition", holder.getAdapterPosition());
                intent.putExtra("ComeToAttribute", attrJson);
                intent.putExtra("ComeToField", fieldJson);
                intent.putExtra("LocalBroadcastId", broadcastId);

                // This static field is assigned before startActivity, so it already holds this
                // activity's fragment manager when the launch is issued.
                DynamicActivity.fragmentManager = activity.getFragmentManager();

                v.getContext().startActivity(intent);
            }
            else {
                Toast.makeText(v.getContext(), "Servis Path alınamadı!\n Tekrar deneyin.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Bridges the single-choice dialog callback to changeOperator; only the chosen label text is
     * passed on, and it is matched by name.
     */
    private boolean onOperatorSelected(Field field, int position, MaterialDialog dialog, View itemView, int which, CharSequence text) {
        changeOperator(field, (String) text, position);
        return true; // allow selection
    }

    /**
     * Shows a single-choice list of operator names with selectedIndex pre-checked; -1 leaves
     * nothing checked. The chosen label reaches changeOperator through onOperatorSelected.
     */
    private void showOperatorDialog(String[] operatorItems, int selectedIndex, Field field, int position, View v) {
        new MaterialDialog.Builder(activity)
                .title(R.string.select_operator)
                .titleColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                .items(operatorItems)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> onOperatorSelected(field, position, dialog, itemView, which, text))
                .positiveText(R.string.tamam)
                .choiceWidgetColor(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)))
                .positiveColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                .show();
    }

    /**
     * Sets text and value to the string resource named empty, and overwrites start and end values
     * only in criteria where they are non-empty; operator ids stay. The event carries the row's
     * current adapter position, and notifyItemChanged with the field as payload makes this row
     * rebind so the clear button and arrow are chosen again.
     */
    private void clearValue(Field field, ComboViewHolder holder, View v) {
        field.control.text = holder.getContext().getString(R.string.empty);
        field.control.value = holder.getContext().getString(R.string.empty);
        if (field.control.criterias != null && field.control.criterias.size() > 0) {
            for (Criteria cri : field.control.criterias) {
                if (cri.startValue != null && !TextUtils.isEmpty(cri.startValue))
                    cri.startValue = holder.getContext().getString(R.string.empty);
                if (cri.endValue != null && !TextUtils.isEmpty(cri.endValue))
                    cri.endValue = holder.getContext().getString(R.string.empty);
            }
        }
        EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, holder.getAdapterPosition()));
        adapter.notifyItemChanged(holder.getAdapterPosition(), field);
    }

    @Override
    public void bindViewHolder(ComboViewHolder holder, int position) {
        // The Field comes from the holder's adapter position; the position argument is only
        // captured for the operator event.
        Field field = fields.get(holder.getAdapterPosition());

        // Alternating stripes: even positions get form_row_bg_0 and odd ones form_row_bg_1, e.g.
        // position 3 gives 3 % 2 == 1 and the second colour.
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.comboBoxPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.comboBoxPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        // The header gets the attribute placeholder, or null when there is no attribute; the value
        // line shows control.text, not control.value.
        holder.headerText.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.valueText.setText(field.control.text);

        boolean isReadonly = false;

        if (field.control.attribute != null) {
            applyVisibility(field.control.attribute, holder);
            // A null isReadonly counts as editable, because Boolean.TRUE.equals(null) is false.
            isReadonly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }

        // Read-only rows get no listeners from this bind, and their clear button and arrow keep
        // whatever visibility they already have.
        if (!isReadonly) {
            holder.comboBoxPanel.setOnClickListener(v1 -> openService(field, holder, v1));

            if (field.control.operators != null) {
                String[] operatorItems = new String[field.control.operators.size()];
                // -1 means no operator matches the first criteria, so the dialog opens with
                // nothing checked; if several operators share that id, the loop keeps the last
                // one.
                int selectedIndex = -1;

                for (int i = 0; i < field.control.operators.size(); i++) {
                    Operator operator = field.control.operators.get(i);
                    operatorItems[i] = operator.name;
                    // İlk kriterin operatör id değeri hangi operatörle uyuşuyorsa onun indisini alıyoruz.
                    if (!field.control.criterias.isEmpty() && operator.id == field.control.criterias.get(0).operator)
                        selectedIndex = i;
                }

                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned selectedIndex.
                int checkedIndex = selectedIndex;
                holder.operatorsPanel.setOnClickListener(v12 -> showOperatorDialog(operatorItems, checkedIndex, field, position, v12));
            }

            // A non-empty value swaps the arrow for the clear button; an empty one shows the arrow
            // and hides the clear button.
            if (!TextUtils.isEmpty(holder.valueText.getText())) {
                holder.rightArrow.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.clearButton.setOnClickListener(v1 -> clearValue(field, holder, v1));
            } else {
                holder.rightArrow.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.GONE);
            }
        }
        // Keeps RecyclerView from putting this holder, with its row-specific listeners, into the
        // recycled pool.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // The binder adds one item to the multi-type adapter; bindViewHolder picks which Field
        // that item shows by adapter position.
        return 1;
    }

    /**
     * Looks up the row's views by id once, when the holder is created; rootView is the same object
     * as itemView.
     */
    static class ComboViewHolder extends UltimateRecyclerviewViewHolder {
        View rootView;
        TextView headerText;
        TextView valueText;
        LinearLayout comboBoxPanel;
        LinearLayout operatorsPanel;
        ImageView clearButton;
        ImageView rightArrow;

        public ComboViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            valueText = (TextView) itemView.findViewById(R.id.TxtDescription);
            headerText = (TextView) itemView.findViewById(R.id.TxtHeader);
            comboBoxPanel = (LinearLayout) itemView.findViewById(R.id.PnlComboBoxItem);
            operatorsPanel = (LinearLayout) itemView.findViewById(R.id.PnlOperators);
            clearButton = (ImageView) itemView.findViewById(R.id.ImgSpinnerClear);
            rightArrow = (ImageView) itemView.findViewById(R.id.ImgSpinnerRight);

        }
    }

    /**
     * One-second debounce on elapsedRealtime: a click passes only if more than 1000 ms have gone
     * by since the last accepted click, and only accepted clicks update lastClickTime. Example:
     * accepted at 5000, a click at 5800 gives 800 and is refused, and one at 6001 gives 1001 and
     * passes. The window is shared by every row this binder serves.
     */
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    /**
     * A hidden attribute collapses the row by setting its layout height to 0, not by changing its
     * visibility. The value text is enabled unless isReadonly is TRUE.
     */
    private void applyVisibility(Attribute attr, ComboViewHolder holder) {
        if (!attr.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        holder.valueText.setEnabled(Boolean.TRUE.equals(attr.isReadonly) ? false : true);
    }

}
