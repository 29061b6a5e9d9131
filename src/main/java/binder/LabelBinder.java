package binder;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.MultipleSelectedListEvent;
import com.solrabex.zenratro.events.SelectableListSelectEvent;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.ui.AppHelper;

/**
 * Binds one row of a selectable list: the "Content" text (or "ContentText" when there is no
 * Content field) with the "SubContent" text under it. In single selection a tap posts
 * SelectableListSelectEvent. In multiple selection the row's check box shows the Content field's
 * isEnabled flag, and a tap toggles it and posts MultipleSelectedListEvent.
 */
public class LabelBinder extends DataBinder<LabelBinder.LabelViewHolder> {

    private final Context context;
    private final List<List<Field>> rows;
    private final boolean multiSelect;
    private final Integer maxCount;
    private long lastClickTime = 0;

    public LabelBinder(UltimateDifferentViewTypeAdapter adapter, Context context, List<List<Field>> rows, boolean multiSelect, Integer maxCount) {
        super(adapter);
        this.context = context;
        this.rows = rows;
        this.multiSelect = multiSelect;
        this.maxCount = maxCount;
    }

    @Override
    public void bindViewHolder(LabelViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        final List<Field> row = rows.get(holder.getAdapterPosition());
        AppHelper helper = AppHelper.getInstance(context);
        final Field content = helper.findField(row, "Content");

        Field shown = content != null ? content : helper.findField(row, "ContentText");
        holder.label.setText(shown != null ? shown.control.text : null);
        Field subContent = helper.findField(row, "SubContent");
        if (subContent != null && !TextUtils.isEmpty(subContent.control.text)) {
            holder.description.setText(subContent.control.text);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Multiple selection keys on the Content field; a row without one can't be selected there.
        if (multiSelect && (content == null || content.control.attribute == null)) {
            holder.checkBox.setVisibility(View.GONE);
            return;
        }
        if (multiSelect) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The row takes the tap, so the box only shows the state.
            holder.checkBox.setClickable(false);
            holder.checkBox.setChecked(Boolean.TRUE.equals(content.control.attribute.isEnabled));
            holder.panel.setOnClickListener(view -> toggle(row, content, holder));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.panel.setOnClickListener(view -> {
                if (isClickAllowed()) {
                    EventBus.getDefault().post(new SelectableListSelectEvent(row, true));
                }
            });
        }
    }

    /**
     * A selected row is removed (event flag true). An unselected one is added (flag false) unless
     * maxCount rows of the list are already selected; a maxCount of 0 or less sets no cap here.
     */
    private void toggle(List<Field> row, Field content, LabelViewHolder holder) {
        int cap = maxCount == null ? 0 : maxCount;
        if (Boolean.TRUE.equals(content.control.attribute.isEnabled)) {
            content.control.attribute.isEnabled = false;
            EventBus.getDefault().post(new MultipleSelectedListEvent(row, cap, true));
        } else {
            if (cap > 0 && selectedCount() >= cap) {
                Toast.makeText(context, R.string.more_not_selection, Toast.LENGTH_SHORT).show();
                return;
            }
            content.control.attribute.isEnabled = true;
            EventBus.getDefault().post(new MultipleSelectedListEvent(row, cap, false));
        }
        holder.checkBox.setChecked(content.control.attribute.isEnabled);
    }

    private int selectedCount() {
        int count = 0;
        for (List<Field> row : rows) {
            Field content = AppHelper.getInstance(context).findField(row, "Content");
            if (content != null && content.control.attribute != null && Boolean.TRUE.equals(content.control.attribute.isEnabled)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Debounce: a tap counts only if more than 1000 ms have passed since the last accepted one.
     */
    private boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    @Override
    public LabelViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selectable_list_template_1_label_item, parent, false);
        return new LabelViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class LabelViewHolder extends UltimateRecyclerviewViewHolder {
        LinearLayout panel;
        TextView label;
        TextView description;
        CheckBox checkBox;

        public LabelViewHolder(View view) {
            super(view);
            panel = view.findViewById(R.id.PnlLabelItem);
            label = view.findViewById(R.id.TxtLabel);
            description = view.findViewById(R.id.TxtDescription);
            checkBox = view.findViewById(R.id.ChkBxItemSelected);
        }
    }
}
