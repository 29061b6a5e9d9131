/*
 * Binds one filter row that holds a time of day and offers a time picker, an operator chooser and
 * a clear button. bindViewHolder reads the Field at the holder's adapter position from the shared
 * list, stripes and labels the row, and attaches handlers only when the field is not read-only. A
 * picked time is written as HH:mm into control.value and into the start value of every criteria; a
 * DateTimeChangedEvent is then posted on the default EventBus and the whole adapter is refreshed.
 * Choosing an operator rewrites every criteria's operator id and posts a
 * CriteriaOperatorChangeEvent instead. The constructor's context must be an Activity, because
 * showTimePicker casts it to one.
 */
package app.filter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.zbra.androidlinq.Linq;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.CriteriaOperatorChangeEvent;
import com.solrabex.zenratro.events.DateTimeChangedEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Operator;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.zenratro.service.StyleManager;
import app.enums.RunCondition;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TimeFilterBinder extends DataBinder<TimeFilterBinder.TimeViewHolder> {

    /**
     * Shared list indexed by adapter position; each row's Field is read from it in bindViewHolder.
     */
    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;
    /**
     * Elapsed-realtime millis of the last accepted click; only isClickAllowed updates it.
     */
    private long lastClickTime = 0;
    /**
     * Cast to Activity in showTimePicker, so callers must pass an Activity. It is also the context
     * for dialogs, strings and StyleManager.
     */
    private Context appContext;

    public TimeFilterBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Context context) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        appContext = context;
    }

    @Override
    public TimeViewHolder newViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_time_picker, parent, false);
        TimeViewHolder holder = new TimeViewHolder(v);
        return holder;
    }

    /**
     * Writes one value into the start value of every criteria and leaves end values as they are.
     * Iterating criterias directly means the list must be non-null.
     */
    private void setCriteriaStartValue(Field field, String value) {
        for (Criteria cri : field.control.criterias) {
            cri.startValue = value;
        }
    }

    /**
     * Matches the chosen label against operator names, takes the first hit and copies its id into
     * every criteria. If no name matches, nothing changes and no event is posted.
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
     * Zero-pads both parts into HH:mm, e.g. 9 and 5 become "09:05" and 14 and 30 become "14:30";
     * seconds are ignored. notifyDataSetChanged rebinds every row, so this row shows the new value
     * and its clear button.
     */
    private void onTimeSet(Field field, TimePickerDialog view, int hourOfDay, int minute, int second) {
        String hour = (hourOfDay < 10 ? "0" : "") + hourOfDay;
        String min = (minute < 10 ? "0" : "") + minute;
        String eventDate = hour + ":" + min;
        field.control.value = eventDate;
        setCriteriaStartValue(field, eventDate);
        EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
        adapter.notifyDataSetChanged();
    }

    private void showTimePicker(TimeViewHolder holder, final Field field, View v) {
        if (isClickAllowed()) {
            // The picker opens at the time already shown. If the text does not parse as HH:mm, for
            // example when it is empty, the exception is printed and the calendar keeps the
            // current time.
            String textDate = holder.descriptionText.getText().toString();
            DateFormat dateFormat = new SimpleDateFormat("HH:mm");
            Date date = null;
            final Calendar calendar = Calendar.getInstance();
            try {
                date = dateFormat.parse(textDate);
                calendar.setTime(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // No callback is passed here; the listener set below receives the result. The final
            // true selects 24-hour mode.
            TimePickerDialog tpd = TimePickerDialog.newInstance(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            tpd.setThemeDark(false);
            tpd.vibrate(true);
            tpd.dismissOnPause(true);
            tpd.enableSeconds(false);
            tpd.setAccentColor(StyleManager.getInstance(appContext).getColorPrimary());
            tpd.setTitle(field.control.attribute.placeholder);
            tpd.setCancelText(appContext.getString(R.string.iptal));
            tpd.setOkText(appContext.getString(R.string.tamam));
            // Seconds are disabled above, so only the hour and minute steps of 1 affect what the
            // user can pick.
            tpd.setTimeInterval(1, 1, 10);

            tpd.setOnTimeSetListener((view, hourOfDay, minute, second) -> onTimeSet(field, view, hourOfDay, minute, second));

            // Needs appContext to be an Activity for the fragment manager; the placeholder also
            // serves as the fragment tag.
            tpd.show(((Activity) appContext).getFragmentManager(), field.control.attribute.placeholder);

        }
    }

    /**
     * Passes the chosen label on to changeOperator; returning true lets the dialog keep the
     * selection.
     */
    private boolean onOperatorSelected(Field field, int position, MaterialDialog dialog, View itemView, int which, CharSequence text) {
        changeOperator(field, (String) text, position);
        return true;
    }

    /**
     * Single-choice list of operator names with selectedIndex pre-checked; -1 checks nothing.
     */
    private void showOperatorDialog(String[] operatorItems, int selectedIndex, Field field, int position, View v) {
        new MaterialDialog.Builder(appContext)
                .title(R.string.select_operator)
                .titleColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark))
                .items(operatorItems)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> onOperatorSelected(field, position, dialog, itemView, which, text))
                .positiveText(R.string.tamam)
                .choiceWidgetColor(ColorStateList.valueOf(ContextCompat.getColor(appContext, R.color.colorPrimary)))
                .positiveColor(ContextCompat.getColor(appContext, R.color.colorSecondaryDark))
                .show();
    }


    /**
     * Sets text and value to the string resource named empty and, when criteria exist, sets each
     * criteria's start value to it; end values and operators stay. It posts a
     * DateTimeChangedEvent, not an operator event, then rebinds this row with the field as
     * payload.
     */
    private void clearValue(Field field, TimeViewHolder holder, View v) {
        field.control.text = holder.getContext().getString(R.string.empty);
        field.control.value = holder.getContext().getString(R.string.empty);
        if (field.control.criterias != null && field.control.criterias.size() > 0) {
            setCriteriaStartValue(field, holder.getContext().getString(R.string.empty));
        }
        EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
        adapter.notifyItemChanged(holder.getAdapterPosition(), field);
    }

    @Override
    public void bindViewHolder(TimeViewHolder holder, int position) {
        // The Field comes from the holder's adapter position; the position argument is only
        // captured for the operator event.
        Field field = fields.get(holder.getAdapterPosition());

        // Even positions get form_row_bg_0 and odd ones form_row_bg_1, e.g. position 2 gives the
        // first colour.
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.timePickerPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.timePickerPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        holder.setIsRecyclable(false);
        holder.headerText.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        // Shows control.value, the HH:mm string that onTimeSet writes, not control.text.
        holder.descriptionText.setText(field.control.value);

        boolean isReadonly = false;

        if (field.control.attribute != null) {
            applyVisibility(field.control.attribute, holder);
            // A null isReadonly counts as editable, because Boolean.TRUE.equals(null) is false.
            isReadonly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }

        // Read-only rows get no listeners, so tapping does not open the picker, the operator
        // dialog or the clear action.
        if (!isReadonly) {
            holder.timePickerPanel.setOnClickListener(v1 -> showTimePicker(holder, field, v1));

            if (field.control.operators != null) {
                String[] operatorItems = new String[field.control.operators.size()];
                // Stays -1 when no operator id equals the first criteria's operator, so nothing is
                // pre-checked; if several match, the last one wins.
                int selectedIndex = -1;

                for (int i = 0; i < field.control.operators.size(); i++) {
                    Operator operator = field.control.operators.get(i);
                    operatorItems[i] = operator.name;
                    // İlk kriterin operatör id değeri hangi operatörle uyuşuyorsa onun indisini alıyoruz.
                    if (field.control.criterias != null && !field.control.criterias.isEmpty()
                            && operator.id == field.control.criterias.get(0).operator)
                        selectedIndex = i;
                }
                // Effectively final copy, because the lambda cannot capture the reassigned
                // selectedIndex.
                int checkedIndex = selectedIndex;
                holder.operatorsPanel.setOnClickListener(v12 -> showOperatorDialog(operatorItems, checkedIndex, field, position, v12));
            }

            // A non-empty time shows the clear button in place of the arrow; an empty one shows
            // the arrow only.
            if (!TextUtils.isEmpty(holder.descriptionText.getText())) {
                holder.rightArrow.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.clearButton.setOnClickListener(v1 -> clearValue(field, holder, v1));
            } else {
                holder.rightArrow.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.GONE);
            }
        }
        // Keeps this holder, with its row-specific listeners, out of RecyclerView's recycled pool.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // One item in the multi-type adapter; the Field it shows is chosen by adapter position.
        return 1;
    }

    /**
     * Looks up the row's views by id once, when the holder is created.
     */
    static class TimeViewHolder extends UltimateRecyclerviewViewHolder {
        TextView headerText;
        TextView descriptionText;
        LinearLayout timePickerPanel;
        LinearLayout operatorsPanel;
        ImageView clearButton;
        ImageView rightArrow;

        public TimeViewHolder(View itemView) {
            super(itemView);
            descriptionText = (TextView) itemView.findViewById(R.id.TxtDescription);
            headerText = (TextView) itemView.findViewById(R.id.TxtHeader);
            timePickerPanel = (LinearLayout) itemView.findViewById(R.id.PnlTimePickerItem);
            operatorsPanel = (LinearLayout) itemView.findViewById(R.id.PnlOperators);
            clearButton = (ImageView) itemView.findViewById(R.id.ImgSpinnerClear);
            rightArrow = (ImageView) itemView.findViewById(R.id.ImgSpinnerRight);
        }
    }

    /**
     * Accepts a click only if more than 1000 ms of elapsedRealtime have passed since the last
     * accepted one: accepted at 2000, a click at 2900 is refused and one at 3001 passes. Here it
     * only gates opening the time picker.
     */
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    /**
     * A hidden attribute collapses the row to height 0 through its layout params. The description
     * text is enabled unless isReadonly is TRUE.
     */
    private void applyVisibility(Attribute attr, TimeViewHolder holder) {
        if (!attr.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        holder.descriptionText.setEnabled(Boolean.TRUE.equals(attr.isReadonly) ? false : true);
    }
}
