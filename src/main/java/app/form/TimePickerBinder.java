/*
 * Binds one form row that shows a time value and lets the user change it with a Material time
 * picker dialog. bindViewHolder takes the Field at the holder's adapter position, fills header and
 * value, styles the row through applyAttribute, and for editable rows makes a tap call
 * showTimePicker. The picker starts at the time shown in the row, or the current time if that text
 * does not parse. onTimeSet stores the chosen time as zero-padded HH:mm, posts a
 * DateTimeChangedEvent and refreshes the adapter, but only when the value really changed.
 */
package app.form;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.DateTimeChangedEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Control;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.ui.AppHelper;

import app.zenratro.service.StyleManager;

import app.enums.RunCondition;

public class TimePickerBinder extends DataBinder<TimePickerBinder.TimePickerViewHolder> {
    /**
     * Held per instance, so each binder keeps its own. It must be an
     * Activity, because the picker is shown through a cast to Activity.
     */
    private Context context;
    /**
     * Used by onTimeSet to rebind every row after a time changes.
     */
    UltimateDifferentViewTypeAdapter adapter;
    List<Field> fields;
    boolean readOnly;
    private long lastClickTime = 0;

    public TimePickerBinder(UltimateDifferentViewTypeAdapter data, List<Field> fields, Context context, boolean readOnly) {
        super(data);
        this.fields = fields;
        this.adapter = data;
        this.readOnly = readOnly;
        this.context = context;
    }

    /**
     * Pads each part to two digits, so hour 9 and minute 5 give "09:05" and hour 14 and minute 30
     * give "14:30". Nulls are turned into empty strings before the comparison so it cannot fail on
     * them, and the event and refresh happen only when the new value differs.
     */
    private void onTimeSet(Field field, TimePickerDialog view, int hourOfDay, int minute, int second) {
        String hoursStr = (hourOfDay < 10) ? "0" + hourOfDay : "" + hourOfDay;
        String minutesStr = (minute < 10) ? "0" + minute : "" + minute;
        String value = hoursStr + ":" + minutesStr;
        Control control = field.control;
        if (control.value == null) control.value = "";
        if (control.text == null) control.text = "";
        if (!control.value.equals(value)) {
            field.control.value = value;
            field.control.text = value;
            EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the shown text as HH:mm to seed the dialog. For "09:30" the calendar gives hour 9 and
     * minute 30. Empty or unparsable text throws ParseException, which is ignored, so the dialog
     * opens at the current time.
     */
    private void showTimePicker(TimePickerViewHolder holder, Field field, View view) {
        if (!isClickAllowed()) return;
        String timeStr = holder.valueView.getText().toString();
        DateFormat format = new SimpleDateFormat("HH:mm");
        Calendar now = Calendar.getInstance();
        try {
            Date date = format.parse(timeStr);
            now.setTime(date);
        } catch (ParseException ignore) {
        }
        // The listener is null here and set further down. The last argument opens the dialog in
        // 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(null, now.get(Calendar.HOUR_OF_DAY)
                , now.get(Calendar.MINUTE), true);
        tpd.setThemeDark(false);
        tpd.vibrate(true);
        tpd.dismissOnPause(true);
        tpd.enableSeconds(false);
        tpd.setAccentColor(StyleManager.getInstance(context).getColorPrimary());
        tpd.setTitle(field.control.attribute.placeholder);
        tpd.setCancelText(context.getString(R.string.iptal));
        tpd.setOkText(context.getString(R.string.tamam));
        // Steps of 1 hour, 1 minute and 10 seconds. Seconds are hidden anyway by
        // enableSeconds(false).
        tpd.setTimeInterval(1, 1, 10);
        tpd.setOnTimeSetListener((view1, hourOfDay, minute, second) -> onTimeSet(field, view1, hourOfDay, minute, second));
        // The cast requires context to be an Activity; the placeholder also serves as the fragment
        // tag.
        tpd.show(((Activity) context).getFragmentManager(), field.control.attribute.placeholder);
    }

    /**
     * Collapses hidden rows to zero height, enables the value unless isReadonly is an explicit
     * TRUE, and marks required headers red: as a padded red background in high text contrast mode,
     * or as red text otherwise.
     */
    private void applyAttribute(Attribute attribute, TimePickerViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        holder.valueView.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        if (attribute.isRequired) {
            if (AppHelper.getInstance(context).isHighTextContrast()) {
                holder.headerView.setBackgroundColor(Color.RED);
                holder.headerView.setPadding(12, 10, 12, 10);
            } else {
                holder.headerView.setTextColor(Color.RED);
            }
        }
    }

    @Override
    public void bindViewHolder(TimePickerViewHolder holder, int position) {
        // The adapter position indexes fields, so the list must follow the adapter's row order.
        // Even rows get form_row_bg_0 and odd rows form_row_bg_1.
        int positionInList = holder.getAdapterPosition();
        Field field = fields.get(positionInList);
        Attribute attribute;
        boolean isReadOnly = false;

        if (holder.getAdapterPosition() % 2 == 0) {
            holder.rowView.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.rowView.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }
        holder.headerView.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.valueView.setText(field.control.value);
        if (field.control.attribute != null) {
            attribute = field.control.attribute;
            applyAttribute(attribute, holder);
            isReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }
        // A read-only binder or an explicitly read-only attribute leaves the row without a tap
        // listener, so the picker cannot open.
        if (this.readOnly) isReadOnly = true;
        if (!isReadOnly) {
            holder.rowView.setOnClickListener(view -> showTimePicker(holder, field, view));
        }
        // Recycling is turned off so this holder, with its listener bound to one field, is not
        // reused for another row.
        holder.setIsRecyclable(false);
    }

    /**
     * Accepts a tap only when more than 1000 ms have passed since the last accepted one. For
     * example, after a tap at 4000 ms, a tap at 4900 ms is ignored and one at 5001 ms opens the
     * picker.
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
    public TimePickerViewHolder newViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.form_template_1_time_picker, viewGroup, false);
        return new TimePickerViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Reports a single item to the adapter.
        return 1;
    }

    static class TimePickerViewHolder extends UltimateRecyclerviewViewHolder {
        TextView valueView;
        TextView headerView;
        LinearLayout rowView;
        ImageView clearView;
        ImageView arrowView;

        public TimePickerViewHolder(View itemView) {
            super(itemView);
            valueView = itemView.findViewById(R.id.TxtDescription);
            headerView = itemView.findViewById(R.id.TxtHeader);
            rowView = itemView.findViewById(R.id.PnlTimePickerItem);
            clearView = itemView.findViewById(R.id.ImgSpinnerClear);
            arrowView = itemView.findViewById(R.id.ImgSpinnerRight);
        }
    }
}
