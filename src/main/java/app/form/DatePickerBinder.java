/*
 * Binds one date form row that shows the field's stored value. When editing is allowed, a tap
 * opens a date picker preset to the shown date. The chosen date is formatted with the app's
 * dateFormat resource. Only a date that differs from the stored one is written to the control's
 * value and text, announced as a DateTimeChangedEvent and redrawn through a full adapter refresh.
 * The constructor's context is cast to DynamicActivity to show the dialog, so it must be that
 * activity.
 */
package app.form;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.DateTimeChangedEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import androidx.core.content.ContextCompat;

import app.enums.RunCondition;
import app.zenratro.service.StyleManager;
import app.ui.AppHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DatePickerBinder extends DataBinder<DatePickerBinder.DatePickerViewHolder> {

    private final List<Field> fields;
    private final UltimateDifferentViewTypeAdapter adapter;
    private final boolean readOnly;
    /**
     * Supplies the date format string and the high-contrast check, and after a cast to
     * DynamicActivity it also supplies the fragment manager.
     */
    private Context context;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap; taps within one second of it are
     * ignored.
     */
    private long lastClickTime = 0;

    public DatePickerBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Context con, boolean readOnly) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        this.readOnly = readOnly;
        context = con;
    }

    /**
     * The picked day is formatted and parsed back, so both sides are compared at the precision of
     * the format. With a day-only format, for instance, picking the day already stored gives equal
     * dates and nothing changes. The month is zero-based as in Calendar, matching how the picker
     * was seeded.
     */
    private void onDateSet(Field field, DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {

        Calendar currentCalendar = Calendar.getInstance();
        // Hour and minute are zeroed, but seconds and milliseconds keep the current clock; the
        // format round trip drops them if the format has no such fields.
        currentCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);
        DateFormat df = new SimpleDateFormat(context.getString(R.string.dateFormat));
        String currentDateString = null;
        Date currentDate = null;

        try {
            currentDateString = df.format(currentCalendar.getTime());
            currentDate = df.parse(currentDateString);
            Date myDate = df.parse(field.control.value);

            if ((myDate.compareTo(currentDate)) != 0) {
                field.control.value = currentDateString;
                field.control.text = currentDateString;

                EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
                // A full refresh rebinds the row, which then shows the new value.
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // an unreadable stored value is compared as the current moment
            Date myDate = new Date();
            if ((myDate.compareTo(currentDate)) != 0) {
                field.control.value = currentDateString;
                field.control.text = currentDateString;

                EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    private void showDatePicker(DatePickerViewHolder holder, Field field, View view) {
        if (isClickAllowed()) {
            // The picker starts on the date currently displayed; text that does not parse leaves
            // it on today.
            String dateString = holder.description.getText().toString();
            String format = context.getString(R.string.dateFormat);
            SimpleDateFormat sdf = new SimpleDateFormat(format);


            Calendar now = Calendar.getInstance();
            try {
                now.setTime(sdf.parse(dateString));
            } catch (ParseException ignored) {

            }

            DatePickerDialog dpd = DatePickerDialog.newInstance((dialog, year, monthOfYear, dayOfMonth) -> onDateSet(field, dialog, year, monthOfYear, dayOfMonth), now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

            dpd.setThemeDark(false);

            dpd.vibrate(true);
            dpd.dismissOnPause(true);
            dpd.showYearPickerFirst(false);


            int color = StyleManager.getInstance(view.getContext()).getColorPrimary();

            dpd.setAccentColor(color);

            dpd.setTitle(field.control.attribute.placeholder);
            dpd.setCancelText(view.getContext().getString(R.string.iptal));
            dpd.setOkText(view.getContext().getString(R.string.tamam));
            dpd.setYearRange(1950, 2500);

            // Highlights today's weekday in each of 13 weeks, from six weeks back to six weeks
            // ahead: i = -6 fills days[0], i = 0 fills days[6] with today, and i = 6 fills
            // days[12].
            Calendar[] days = new Calendar[13];

            int count = 0;
            for (int i = -6; i <= 6; i++) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.WEEK_OF_YEAR, i);
                days[count] = calendar;
                count++;
            }
            dpd.setHighlightedDays(days);

            // Throws ClassCastException, outside the try below, if the context is not a
            // DynamicActivity.
            FragmentManager fm = ((DynamicActivity) context).getFragmentManager();
            try {
                // The placeholder is used as the fragment tag, or the select_date text when it is
                // empty. Any exception from show is swallowed, so the tap simply has no effect.
                if (!TextUtils.isEmpty(field.control.attribute.placeholder)) {

                    dpd.show(fm, field.control.attribute.placeholder);

                } else {
                    dpd.show(fm, context.getString(R.string.select_date));
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Same styling rules as the combo-box row: hidden rows get height 0, a null isReadonly counts
     * as editable, and required headers turn red. The binder's readOnly flag wins by being applied
     * last.
     */
    private void applyAttribute(Attribute attribute, DatePickerViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = 0;
            holder.itemView.setLayoutParams(layoutParams);
        }

        holder.description.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));

        if(attribute.isRequired) {
            if (AppHelper.getInstance(context).isHighTextContrast()){
                holder.header.setBackgroundColor(Color.RED);
                holder.header.setPadding(12, 10, 12, 10);
            } else {
                holder.header.setTextColor(Color.RED);
            }
        }


        if (readOnly) {
            holder.description.setEnabled(false);
        }
    }

    @Override
    public void bindViewHolder(DatePickerViewHolder holder, int position) {
        // Turned off first because the styling below is never undone, and a reused holder would
        // carry it to another field.
        holder.setIsRecyclable(false);

        // Indexed by adapter position, so fields must line up with the adapter's rows.
        final Field field = fields.get(holder.getAdapterPosition());

        if (holder.getAdapterPosition() % 2 == 0) {
            holder.panel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.panel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        holder.header.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);

        // Shows the stored value, which onDateSet keeps equal to the text.
        holder.description.setText(field.control.value);

        boolean isAttributeReadOnly = false;
        if (field.control.attribute != null) {
            applyAttribute(field.control.attribute, holder);
            isAttributeReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }

        // Only editable rows get a tap listener.
        if (!readOnly && !isAttributeReadOnly) {
            holder.panel.setOnClickListener(view -> showDatePicker(holder, field, view));
        }
    }

    /**
     * Same one-second debounce as the combo-box binder: after an accepted tap at 5000 ms, taps up
     * to and including 6000 ms are refused.
     */
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;

        } else {
            return false;
        }
    }

    @Override
    public DatePickerViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_date_picker, parent, false);
        return new DatePickerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class DatePickerViewHolder extends UltimateRecyclerviewViewHolder {
        TextView description;
        TextView header;
        LinearLayout panel;
        ImageView clearButton;
        ImageView arrowButton;

        public DatePickerViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.TxtDescription);
            header = (TextView) view.findViewById(R.id.TxtHeader);
            panel = (LinearLayout) view.findViewById(R.id.PnlDatePickerItem);
            clearButton = (ImageView) view.findViewById(R.id.ImgSpinnerClear);
            arrowButton = (ImageView) view.findViewById(R.id.ImgSpinnerRight);
        }
    }
}
