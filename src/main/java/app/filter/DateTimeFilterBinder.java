/*
 * Binds one date-and-time filter row in a multi-type recycler list. It shows the field's
 * placeholder and current value. Unless the attribute marks the field read-only, it also wires
 * taps to a date picker followed by a time picker, an operator dialog and a clear button. Each
 * edit writes the new value into the field's control and into every criterion's start value, then
 * posts an event on the default EventBus and asks the adapter to redraw. The date is picked before
 * the time, and a picked value is announced only once the time is set.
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
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.enums.RunCondition;
import app.zenratro.service.StyleManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DateTimeFilterBinder extends DataBinder<DateTimeFilterBinder.DateTimeViewHolder> {
	/**
	 * The context this binder was built with. It is cast
	 * to Activity to show the pickers, so it must be an Activity.
	 */
	private Context context;
	/**
	 * Looked up by the holder's adapter position, so this list must line up with every row of the
	 * adapter, not just with this binder's single item.
	 */
	List<Field> fields;
	UltimateDifferentViewTypeAdapter adapter;

	public DateTimeFilterBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Context context) {
		super(adapter);
		this.fields = fields;
		this.adapter = adapter;
		this.context = context;

	}

	/**
	 * This binder contributes one row; which field it shows depends on the adapter position at
	 * bind time.
	 */
	@Override public int getItemCount() {
		return 1;
	}

	@Override public DateTimeViewHolder newViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_date_time_picker, parent, false);
		DateTimeViewHolder vh = new DateTimeViewHolder(view);
		return vh;
	}

	@Override public void bindViewHolder(final DateTimeViewHolder holder, final int position) {
		Field field = fields.get(holder.getAdapterPosition());

		// Rows alternate colours by position: even positions such as 0 and 2 take form_row_bg_0,
		// and odd ones take form_row_bg_1.
		if (holder.getAdapterPosition() % 2 == 0) {
			holder.row.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
		} else {
			holder.row.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
		}
		// A holder that is not recyclable is not handed to another position, so the listeners set
		// below stay tied to this field.
		holder.setIsRecyclable(false);

		// With no attribute, the header is cleared and the row counts as editable.
		holder.header.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
		holder.description.setText(field.control.value);
		boolean isReadOnly = false;

		if (field.control.attribute != null) {
			applyAttributeVisibility(field.control.attribute, holder);

			// A null isReadonly counts as editable.
			isReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
		}

		// Read-only rows get no click, operator or clear listeners here.
		if (!isReadOnly) {

			holder.row.setOnClickListener((view) -> {
				showDatePicker(holder, field, view);
			});

			if (field.control.operators != null) {
				// Operator names feed the dialog in list order. For example, operators A (id 1)
				// and B (id 2), with the first criterion's operator set to 2, give items [A, B]
				// and selectedIndex 1.
				String[] items = new String[field.control.operators.size()];
				int selectedIndex = -1;
				for (int i = 0; i < field.control.operators.size(); i++) {
					Operator operator = field.control.operators.get(i);
					items[i] = operator.name;
					// The current operator is read from the first criterion only; with no
					// criteria nothing is preselected.
					if (!field.control.criterias.isEmpty() && operator.id == field.control.criterias.get(0).operator)
						selectedIndex = i;
				}

				// Copied to an effectively final local so the click lambda can capture it.
				int finalSelected = selectedIndex;
				holder.operatorsPanel.setOnClickListener((view) -> { showOperatorDialog(items, finalSelected, field, position, view); });

			}

			// A non-empty value swaps the arrow for a clear button; an empty value shows the arrow
			// and hides the clear button.
			if (!TextUtils.isEmpty(holder.description.getText())) {
				holder.arrowIcon.setVisibility(View.GONE);
				holder.clearButton.setVisibility(View.VISIBLE);
				holder.clearButton.setOnClickListener((view) -> {
					clearField(field, holder, view);
				});
			}
			else {
				holder.arrowIcon.setVisibility(View.VISIBLE);
				holder.clearButton.setVisibility(View.GONE);
			}
		}

		holder.setIsRecyclable(false);
	}


	/**
	 * Time of the last accepted click, in elapsedRealtime milliseconds. It is shared by every row
	 * this binder binds, so a tap on one row also blocks taps on other rows for a second.
	 */
	private long lastClickTime = 0;

	// Ignores clicks that come within one second of the last accepted one.
	protected boolean isClickAllowed() {
		// elapsedRealtime counts from boot and does not jump when the wall clock changes, so the
		// one-second window stays accurate.
		if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
			lastClickTime = SystemClock.elapsedRealtime();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Sets text and value to the R.string.empty resource and copies that to the criteria when
	 * there are any. It then announces the change as a user run and redraws this row with the
	 * field as payload.
	 */
	private void clearField(Field field, DateTimeViewHolder holder, View view) {

		field.control.text = holder.getContext().getString(R.string.empty);
		field.control.value = holder.getContext().getString(R.string.empty);

		// Guarded so that a null or empty criteria list is skipped before applyStartValue iterates
		// it.
		if (field.control.criterias != null && field.control.criterias.size() > 0) {
			applyStartValue(field, holder.getContext().getString(R.string.empty));
		}


		EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));

		adapter.notifyItemChanged(holder.getAdapterPosition(), field);
	}

	/**
	 * Single-choice dialog over the operator names. index is the adapter position from bind time
	 * and is passed through to the operator change event.
	 */
	private void showOperatorDialog(String[] items, int selected, Field field, int index, View view) {
		new MaterialDialog.Builder(context)
			.title(R.string.select_operator)
			.titleColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
			.items(items)
			.itemsCallbackSingleChoice(selected,
				(dialog, itemView, which, text) -> onOperatorSelected(field, index, dialog, itemView, which, text))
			.positiveText(R.string.tamam)
			.choiceWidgetColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)))
			.positiveColor(ContextCompat.getColor(context, R.color.colorSecondaryDark))
			.show();
	}

	/**
	 * Returning true accepts the tapped choice, which is matched back to an operator by its
	 * displayed name.
	 */
	private boolean onOperatorSelected(Field field, int index, MaterialDialog dialog, View view, int which, CharSequence text) {
		applyOperator(field, (String) text, index);
		return true;
	}

	private void showDatePicker(final DateTimeViewHolder holder, final Field field, final View view) {
		if (isClickAllowed()) {
			// The picker opens at the shown value. If that value does not parse with the
			// dateTimeFormat pattern, including when it is empty, the exception is logged and now
			// keeps the current date and time.
			String date = holder.description.getText().toString();
			String stringFormat = context.getString(R.string.dateTimeFormat);
			SimpleDateFormat sdf = new SimpleDateFormat(stringFormat);
			Calendar now = Calendar.getInstance();
			try {
				now.setTime(sdf.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			final Calendar finalNow = now;
			DatePickerDialog dpd = DatePickerDialog.newInstance(
				null,
				finalNow.get(Calendar.YEAR),
				finalNow.get(Calendar.MONTH),
				finalNow.get(Calendar.DAY_OF_MONTH)
			);

			// After a date is chosen, a time picker follows to complete the value.
			dpd.setOnDateSetListener((dialog, year, month, day) -> {
				Calendar cal = Calendar.getInstance();
				cal.set(year, month, day, 0, 0);
				String d = null;
				SimpleDateFormat sdf1 = new SimpleDateFormat(dialog.getString(R.string.dateTimeFormat));
				try {
					d = sdf1.format(cal.getTime());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The date-only value is stored and copied to the criteria straight away, but no
				// event is posted and the adapter is not told; both wait for onTimeSet.
				field.control.value = d;
				// dt holds the chosen date and its midnight time; onTimeSet replaces the time part.
				String[] dt = d.split(" ");

				applyStartValue(field, d);

				// The time picker opens in 24-hour mode at the hour and minute of the previously
				// shown value, or at the current time when that value did not parse.
				TimePickerDialog tpd = TimePickerDialog.newInstance(
					null,
					finalNow.get(Calendar.HOUR_OF_DAY),
					finalNow.get(Calendar.MINUTE),
					true
				);

				tpd.setThemeDark(false);
				tpd.vibrate(true);
				tpd.dismissOnPause(true);
				tpd.enableSeconds(false);
				tpd.setAccentColor(StyleManager.getInstance(context).getColorPrimary());
				tpd.setTitle(field.control.attribute.placeholder);
				tpd.setCancelText(context.getString(R.string.iptal));
				tpd.setOkText(context.getString(R.string.tamam));

				tpd.setTimeInterval(1, 5, 10);
				tpd.setOnTimeSetListener((TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) -> {
					onTimeSet(dt, field, timePickerDialog, hourOfDay, minute, second);
				});

				// The placeholder doubles as the fragment tag.
				tpd.show(((Activity) context).getFragmentManager(), field.control.attribute.placeholder);
			});

			dpd.setThemeDark(false);
			dpd.vibrate(true);
			dpd.dismissOnPause(true);
			dpd.showYearPickerFirst(false);
			dpd.setAccentColor(StyleManager.getInstance(context).getColorPrimary());
			dpd.setTitle(field.control.attribute.placeholder);
			dpd.setCancelText(view.getContext().getString(R.string.iptal));
			dpd.setOkText(view.getContext().getString(R.string.tamam));

			// Years outside 1950 to 2500 cannot be picked.
			dpd.setYearRange(1950, 2500);

			// Highlight today's weekday in the six weeks before and after the current one.
			Calendar[] days = new Calendar[13];
			// i runs from -6 to 6, so days[0] is six weeks back and days[12] is six weeks ahead of
			// today.
			for (int i = -6; i <= 6; i++) {
				Calendar day = Calendar.getInstance();
				day.add(Calendar.WEEK_OF_YEAR, i);
				days[i + 6] = day;
			}
			dpd.setHighlightedDays(days);
			dpd.show(((Activity) context).getFragmentManager(), field.control.attribute.placeholder);
		}
	}

	/**
	 * Zero-pads both parts to two digits: 7 and 5 become "07:05", while 14 and 30 stay "14:30".
	 * The second argument is ignored.
	 */
	private void onTimeSet(String[] dt, Field field, TimePickerDialog tpd, int hourOfDay, int minute, int second) {
		String hours = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
		String minutes = minute < 10 ? "0" + minute : "" + minute;
		String time = hours + ":" + minutes;

		dt[1] = time;

		// The value is rebuilt from the chosen date plus the new time.
		field.control.value = dt[0] + " " + dt[1];

		applyStartValue(field, field.control.value);

		EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));

		// Redraws every row, not just this one, after the value and criteria are updated.
		adapter.notifyDataSetChanged();
	}

	private void applyOperator(Field field, String text, int index) {
		// Takes the first operator whose name equals the chosen text, so with duplicate names the
		// earliest one wins. No match leaves the criteria unchanged and posts no event.
		Operator operator = Linq.stream(field.control.operators).where(x -> x.name.equals(text)).select(x -> x).firstOrNull();
		if (operator != null) {
			// Every criterion gets the same operator id.
			for (Criteria criteria : field.control.criterias) {
				criteria.operator = operator.id;
			}

			EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, index));
		}
	}

	private void applyStartValue(Field field, String value) {
		// Overwrites the start value of every criterion; an empty list changes nothing.
		for (Criteria criteria : field.control.criterias) {
			criteria.startValue = value;
		}
	}

	/**
	 * Holds the row's views, looked up once by id from the filter_template_1_date_time_picker
	 * layout.
	 */
	static class DateTimeViewHolder extends UltimateRecyclerviewViewHolder {
		TextView description;
		TextView header;
		LinearLayout row;
		LinearLayout operatorsPanel;
		ImageView clearButton;
		ImageView arrowIcon;

		public DateTimeViewHolder(View itemView) {
			super(itemView);

			description = (TextView) itemView.findViewById(R.id.TxtDescription);
			header = (TextView) itemView.findViewById(R.id.TxtHeader);
			row = (LinearLayout) itemView.findViewById(R.id.PnlDateTimePickerItem);
			operatorsPanel = (LinearLayout) itemView.findViewById(R.id.PnlOperators);
			clearButton = (ImageView) itemView.findViewById(R.id.ImgSpinnerClear);
			arrowIcon = (ImageView) itemView.findViewById(R.id.ImgSpinnerRight);
		}

	}

	private void applyAttributeVisibility(Attribute attribute, DateTimeViewHolder holder) {
		// Hidden fields are collapsed to zero height rather than removed, so the row keeps its
		// place in the adapter.
		if (!attribute.visibility) {
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			layoutParams.height = 0;
			holder.itemView.setLayoutParams(layoutParams);
		}

		// A null isReadonly enables the text, the same as false.
		holder.description.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
	}
}
