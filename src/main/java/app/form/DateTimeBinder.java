/*
 * Binds one form row that shows a date-time field and, on tap, lets the user edit it through a
 * date dialog followed by a time dialog. bindViewHolder fills the row from the field at the
 * holder's adapter position and attaches the click handler unless the field or the whole form is
 * read only. onDateFieldClicked parses the shown text to seed the date dialog, and that dialog's
 * callback, updateDate, writes the new date into field.control and opens the time dialog. The time
 * dialog's callback, updateTime, writes the final value and refreshes the adapter. Each change is
 * written into field.control.value and text in place and announced with a DateTimeChangedEvent on
 * the default EventBus.
 */
package app.form;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.enums.RunCondition;
import app.ui.AppHelper;
import app.zenratro.service.StyleManager;

public class DateTimeBinder extends DataBinder<DateTimeBinder.DateTimeViewHolder> {

    /**
     * The whole form's field list, indexed by adapter position; the dialog callbacks modify these
     * Field objects directly rather than copies.
     */
    List<Field> fields;
    /**
     * Kept so updateTime can refresh every row after the final value is written.
     */
    UltimateDifferentViewTypeAdapter adapter;

    // read only form
    boolean readOnly;

    /**
     * The context given to this binder. It must be an Activity because the dialogs are shown
     * through its fragment manager.
     */
    private Context context;

    public DateTimeBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Context context, boolean readOnly) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        this.readOnly = readOnly;
        this.context = context;
    }

    static class DateTimeViewHolder extends UltimateRecyclerviewViewHolder {
        TextView description;
        TextView header;
        ImageView clearIcon;
        ImageView rightIcon;
        LinearLayout container;// LinearLayout PnlDateTimePickerItem

        public DateTimeViewHolder(View itemView) {
            super(itemView);

            description = (TextView) itemView.findViewById(R.id.TxtDescription);
            header = (TextView) itemView.findViewById(R.id.TxtHeader);
            // PnlDateTimePickerItem LinearLayout
            container = (LinearLayout) itemView.findViewById(R.id.PnlDateTimePickerItem);
            clearIcon = (ImageView) itemView.findViewById(R.id.ImgSpinnerClear);
            rightIcon = (ImageView) itemView.findViewById(R.id.ImgSpinnerRight);
        }
    }

    @Override
    public void bindViewHolder(final DateTimeViewHolder holder, int position) {
        // The field is looked up by getAdapterPosition, not by the position argument, so the list
        // index must match the row's place in the adapter.
        Field field = fields.get(holder.getAdapterPosition());
        // Rows alternate background by adapter position: even rows get form_row_bg_0 and odd rows
        // get form_row_bg_1, so position 3 is striped with bg_1.
        if (holder.getAdapterPosition() % 2 == 0) {
           holder.container.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }
        // This local combines two sources: the attribute's isReadonly, where null counts as
        // editable through Boolean.TRUE.equals, and the binder-wide readOnly field, which
        // overrides it to true.
        boolean readOnly = false;
        holder.setIsRecyclable(false);
        holder.header.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.description.setText(field.control.value);
        if (field.control.attribute != null) {
            applyAttribute(field.control.attribute, holder);
            readOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }
        if (this.readOnly) {
            readOnly = true;
        }

        // A read-only row gets no click listener at all, so no dialog can open from it.
        if (!readOnly) {
            holder.container.setOnClickListener(v -> onDateFieldClicked(holder, field, v));
        }
    }

    private void applyAttribute(Attribute attribute, DateTimeBinder.DateTimeViewHolder holder) {
        // A hidden field stays in the adapter but gets a height of 0, so it takes no space while
        // the positions of later rows stay unchanged.
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }

        holder.description.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        if (this.readOnly) {
            holder.description.setEnabled(false);
        }

        // Required fields are marked in red: with high text contrast the header gets a red
        // background plus padding in pixels, otherwise only its text turns red.
        if (attribute.isRequired) {
            if (AppHelper.getInstance(context).isHighTextContrast()) {
                holder.header.setBackgroundColor(Color.RED);
                holder.header.setPadding(12, 10, 12, 10);
            } else {
                holder.header.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Shared by every row of this binder, so a tap on one row also blocks taps on other rows for
     * the next second.
     */
    private long lastClickTime = 0L;
    /**
     * Accepts a click only if more than 1000 ms have passed since the last accepted one; with an
     * accepted click at 5000 ms, a click at 5800 is refused and one at 6100 is accepted and
     * becomes the new reference.
     */
    protected boolean canHandleClick() {
        if (android.os.SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = android.os.SystemClock.elapsedRealtime();
            return true;
        } else {
            return false;
        }
    }

    private void onDateFieldClicked(DateTimeViewHolder holder, final Field field, final View view) {
        if (canHandleClick()) {
            // The shown text seeds both dialogs; when it does not match the dateTimeFormat
            // pattern, for example when it is empty, calendar keeps the current date and time.
            final String pickerText = holder.description.getText().toString();
            String dateTimeFormat = context.getString(R.string.dateTimeFormat);
            SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(pickerText));
            } catch (ParseException e) {
                // falls back to the current date
            }

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // calendar keeps the time shown at click time; the time dialog opens there.
            datePickerDialog.setOnDateSetListener((dialog, year, monthOfYear, dayOfMonth) -> updateDate(pickerText, field, calendar, dialog, year, monthOfYear, dayOfMonth));
            datePickerDialog.setThemeDark(false);
            datePickerDialog.vibrate(true);
            datePickerDialog.dismissOnPause(true);
            datePickerDialog.showYearPickerFirst(false);
            datePickerDialog.setAccentColor(StyleManager.getInstance(context).getColorPrimary());
            datePickerDialog.setTitle(field.control.attribute.placeholder);
            datePickerDialog.setCancelText(view.getContext().getString(R.string.iptal));
            datePickerDialog.setOkText(view.getContext().getString(R.string.tamam));
            // Years from 1950 to 2500 are the only ones the dialog offers.
            datePickerDialog.setYearRange(1950, 2500);
            // Highlight the same weekday for six weeks before and after today.
            Calendar calendars[] = new Calendar[13];
            int i = 0;
            // index runs from -6 to 6 while i runs from 0 to 12, filling all 13 slots; index 0 is
            // today and index -6 lands six weeks earlier in slot 0.
            for (int index = -6; index <= 6; index++, i++) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.WEEK_OF_YEAR, index);
                calendars[i] = day;
            }
            // Set the calendar days to highlight in the picker
            datePickerDialog.setHighlightedDays(calendars);
            // The placeholder serves both as the dialog title and as the fragment tag.
            datePickerDialog.show(((Activity) context).getFragmentManager(), field.control.attribute.placeholder);
        }
    }

    /**
     * Stores the chosen date at the time of the previous text (or the current time), so a cancelled
     * time dialog keeps that time, and posts an event only if the value changed. It then opens
     * the time dialog, which starts at that same time.
     */
    private void updateDate(String pickerText, Field field, Calendar calendar, DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedDate = Calendar.getInstance();
        // The picker's monthOfYear is zero-based, which matches what Calendar.set expects, so it
        // is passed through unchanged; seconds and milliseconds stay at the current time's values.
        selectedDate.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        SimpleDateFormat sdf = new SimpleDateFormat(dialog.getString(R.string.dateTimeFormat));
        String formatedDate = null;
        try {
            formatedDate = sdf.format(selectedDate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The chosen date with the previous time; updateTime replaces the time part.
        String[] strDateTime = formatedDate.split(" ");

        // Null values become empty strings, so the equals checks here and in updateTime can run
        // and any first choice counts as a change.
        if (field.control.value == null) {
            field.control.value = "";
        }

        if (field.control.text == null) {
            field.control.text = "";
        }

        // Only the event is posted here; the adapter refresh happens in updateTime.
        if (!field.control.value.equals(formatedDate)) {
            field.control.value = formatedDate;
            field.control.text = formatedDate;
            EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
        }

        // The time dialog opens at the hour and minute taken from the earlier text, in 24-hour
        // mode.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setThemeDark(false);
        timePickerDialog.vibrate(true);
        timePickerDialog.dismissOnPause(true);
        timePickerDialog.enableSeconds(false);
        timePickerDialog.setAccentColor(StyleManager.getInstance(context).getColorPrimary());
        timePickerDialog.setTitle(field.control.attribute.placeholder);
        timePickerDialog.setCancelText(context.getString(R.string.iptal));
        timePickerDialog.setOkText(context.getString(R.string.tamam));
        // Hours move in steps of 1 and minutes in steps of 5; seconds are switched off just above.
        timePickerDialog.setTimeInterval(1, 5, 10);
        // The same strDateTime array is handed to updateTime, which fills in its time slot.
        timePickerDialog.setOnTimeSetListener((dialog1, hourOfDay, minute, second) -> updateTime(strDateTime, field, dialog1, hourOfDay, minute, second));
        timePickerDialog.show(((Activity) context).getFragmentManager(), field.control.attribute.placeholder);
    }

    /**
     * The date part is the date just chosen, and the hour and minute are zero-padded. For example,
     * "01.02.2024 00:00" with 9 and 5 gives "01.02.2024 09:05".
     */
    private void updateTime(String[] strDateTime, Field field, TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        // For example, 14 and 0 give "14:00", while 7 and 30 give "07:30".
        strDateTime[1] = (hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay) + ":" + (minute < 10 ? "0" + minute : "" + minute);
        // The value and the text are both updated here. The event and the refresh happen only when
        // the value changed.
        if (!field.control.value.equals(strDateTime[0] + " " + strDateTime[1])) {
            field.control.value = strDateTime[0] + " " + strDateTime[1];
            field.control.text = field.control.value;
            EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
            // Rebinding every row makes the description show the new value and re-applies the
            // stripes and attributes.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public DateTimeViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_template_1_date_time_picker, parent, false);
        return new DateTimeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // This binder counts as one item, but each bound row still takes its field from the shared
        // list by adapter position.
        return 1;
    }
}
