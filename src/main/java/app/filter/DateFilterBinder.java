/*
 * Renders a date filter field as a row that opens a date picker, offers an operator chooser and a
 * clear action, and keeps the field's value and its criteria in step with what the user picks. A
 * tap on the row passes a one-second debounce, parses the shown text back into a calendar and
 * opens a DatePickerDialog. The picked date is formatted and written both to control.value and to
 * every criterion's startValue. Choosing an operator rewrites every criterion's operator id, and
 * clearing empties the value and the start values. Date changes post DateTimeChangedEvent and
 * refresh the row through the shared adapter, while operator changes post only
 * CriteriaOperatorChangeEvent.
 */
package app.filter;

import android.app.FragmentManager;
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
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import app.zenratro.service.StyleManager;
import app.enums.RunCondition;

public class DateFilterBinder extends DataBinder<DateFilterBinder.DateViewHolder>{
    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;
    /**
     * Elapsed-realtime timestamp, in milliseconds, of the last accepted picker tap. Only
     * isClickAllowed reads or updates it.
     */
    private long mLastClickTime = 0;
    /**
     * The activity passed to this binder.
     */
    private DynamicActivity activity;

    public DateFilterBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields, DynamicActivity activity) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        this.activity = activity;
    }

    /**
     * Unlike a plain null check, the description's enabled state is always set here, and a null
     * isReadonly counts as editable.
     */
    private void applyAttributeState(Attribute attribute, DateViewHolder holder) {
        if (!attribute.visibility){//görünürlük falsesa
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        holder.descriptionView.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
    }


    /**
     * Rejects a tap that comes within 1000 ms, inclusive, of the last accepted one, and a rejected
     * tap does not reset the timer. For example, after an accepted tap at 5000, a tap at 5800 or
     * 6000 is refused and a tap at 6001 is accepted.
     */
    protected boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - mLastClickTime <= 1000) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Exact, case-sensitive match against the operator's display name.
     */
    private static boolean matchesOperatorName(String operatorName, Operator operator) {
        if(operator.name.equals(operatorName)) {
            return true;
        }
        return false;
    }

    /**
     * Identity projection, used as the select step so the stream stays typed as Operator.
     */
    private static Operator asOperator(Operator o){
        return o;
    }

    /**
     * Writes the same startValue into every criterion. criterias is iterated without a null check,
     * so callers must ensure the list exists.
     */
    private void setCriteriaStartValue(final Field field, String value){

        Iterator<Criteria> iterator = field.control.criterias.iterator();
        while (iterator.hasNext()){
            Criteria item = iterator.next();
            item.startValue = value;
        }
    }

    /**
     * monthOfYear is zero-based, as the picker supplies it. Hour and minute are forced to 0, while
     * seconds and milliseconds keep the current time's values. The output pattern comes from the
     * dateFormat string resource.
     */
    private void onDateSelected(Field field, int adapterPosition, DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year,monthOfYear,dayOfMonth,0,0);
        DateFormat format = new SimpleDateFormat(view.getString(R.string.dateFormat));
        String selectedDateText = null;
        try{
            selectedDateText = format.format(calendar.getTime());
        }catch (Exception ex){ex.printStackTrace();}

        String lang = Locale.getDefault().getLanguage();
        // Chinese and Portuguese locales use dots instead of slashes, so "a/b/c" becomes "a.b.c";
        // the replacement "\\." is an escaped literal dot. openDatePicker makes the same swap in
        // its pattern so it can parse this text back.
        if (lang.equals("zh") || lang.equals("pt")){
            selectedDateText = selectedDateText.replaceAll("/","\\.");
        }

        field.control.value  = selectedDateText;
        setCriteriaStartValue(field,selectedDateText);

        EventBus.getDefault().post(new DateTimeChangedEvent(field, RunCondition.UserRunEvent));
        // Passing the field as payload rebinds this row, which then shows the new value and swaps
        // the arrow for the clear icon.
        adapter.notifyItemChanged(adapterPosition, field);

    }

    /**
     * The item text is cast to String, since the dialog items are built from operator names.
     * Returning true lets the dialog accept the choice.
     */
    private boolean onOperatorSelected(Field field, int adapterPosition, MaterialDialog dialog, View view, int which, CharSequence text) {

        String selectedName = (String) text;
        applyOperator(field, selectedName, adapterPosition);
        return true;
    }

    private void applyOperator(Field field, String selectedName, int adapterPosition) {

        Operator selectedOperator = null;
        // Picks the first operator whose name matches, so when names repeat the earliest one wins.
        selectedOperator = Linq.stream(field.control.operators).where(s -> matchesOperatorName(selectedName, s)).select(s -> asOperator(s)).firstOrNull();

        // A name that matches no operator leaves the criteria unchanged and posts nothing.
        if(selectedOperator == null) {
            return;
        }

        Iterator<Criteria> iterator = field.control.criterias.iterator();
        while (iterator.hasNext()){
            Criteria item = iterator.next();
            item.operator = selectedOperator.id;
        }

        // This path does not call notifyItemChanged itself, unlike the date-change and clear
        // paths.
        EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, adapterPosition));
    }

    private void openDatePicker(DateViewHolder holder, Field field, int adapterPosition, View view) {

        // Dropping a debounced tap prevents a second dialog from opening over the first.
        if(!isClickAllowed()){
            return;
        }

        String dateText = holder.descriptionView.getText().toString();
        String dateFormat  = activity.getString(R.string.dateFormat);
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("zh") || lang.equals("pt")){
            dateFormat = dateFormat.replace("/", ".");
        }
        DateFormat format = new SimpleDateFormat(dateFormat);
        Calendar dateObj = Calendar.getInstance();
        // If parsing fails, for example on empty text after a clear, the calendar keeps the
        // current time and the picker opens on today.
        try{
            dateObj.setTime(format.parse(dateText));
        }catch (ParseException ex){
            ex.printStackTrace();
        }

        // The dialog is created with no listener and gets one on the next line, so the picked date
        // goes through onDateSelected with this row's field and position.
        DatePickerDialog dpd = DatePickerDialog.newInstance(null,dateObj.get(Calendar.YEAR), dateObj.get(Calendar.MONTH), dateObj.get(Calendar.DAY_OF_MONTH));
        dpd.setOnDateSetListener((view1, year, monthOfYear, dayOfMonth) -> onDateSelected(field, adapterPosition, view1,year,monthOfYear,dayOfMonth));

        dpd.setThemeDark(false);
        dpd.vibrate(true);
        dpd.dismissOnPause(true);
        dpd.showYearPickerFirst(false);
        dpd.setAccentColor(StyleManager.getInstance(activity).getColorPrimary());
        dpd.setTitle(field.control.attribute.placeholder);
        dpd.setCancelText(view.getContext().getString(R.string.iptal));
        dpd.setOkText(view.getContext().getString(R.string.tamam));

        // Limits the selectable years to 1950 through 2500.
        int startYear = 1950;
        int endYear = 2500;
        dpd.setYearRange(startYear,endYear);

        // Thirteen highlighted days: today moved by -6 to +6 weeks and stored at index i+6. For
        // example, i = -6 goes to index 0 and i = 6 to index 12, so today's weekday is marked for
        // six weeks on either side.
        Calendar[] highlightedArray = new Calendar[13];

        for(int i=-6; i<=6 ; i++) {

            Calendar day = Calendar.getInstance();
            day.add(Calendar.WEEK_OF_YEAR, i);
            highlightedArray[i+6] = day;
        }

        dpd.setHighlightedDays(highlightedArray);

        // Prefers the activity's static fragment manager and falls back to the instance's own
        // manager when the static one is null or already destroyed.
        FragmentManager fragmentManager = DynamicActivity.fragmentManager;

        if(fragmentManager == null) {
            fragmentManager = activity.getFragmentManager();
        } else if(fragmentManager.isDestroyed()) {
            fragmentManager = activity.getFragmentManager();
        }


        // The placeholder serves as the fragment tag, with a fixed text when it is empty.
        // Exceptions thrown by show are printed and then dropped.
        try {
            if(!TextUtils.isEmpty(field.control.attribute.placeholder)) {
                dpd.show(fragmentManager, field.control.attribute.placeholder);
            }else{
                dpd.show(fragmentManager, "Tarih Seçin");
            }
        }catch (Exception o){
            o.printStackTrace();
            o.toString();
        }
    }

    /**
     * selectedIndex of -1, meaning no criterion matched, opens the list with nothing preselected.
     */
    private void showOperatorDialog(String[] dialogItems, int selectedIndex, Field field, int adapterPosition, View view) {
        new MaterialDialog.Builder(view.getContext())
                .title(R.string.select_operator)
                .titleColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimaryDark))
                .items((CharSequence[]) dialogItems)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, view1, which, text) -> onOperatorSelected(field, adapterPosition, dialog, view1, which, text))
                .positiveText(R.string.tamam)
                .choiceWidgetColor(ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), R.color.colorPrimary)))
                .positiveColor(ContextCompat.getColor(view.getContext(), R.color.colorSecondaryDark))
                .show();
    }

    /**
     * Sets both the display text and the value to the empty string resource. Criterion start
     * values are cleared only when the list is non-null and non-empty. The refresh uses the
     * holder's current adapter position, not the position captured at bind time.
     */
    private void clearDate(final Field item, final DateViewHolder holder, View view) {

        item.control.text = holder.getContext().getString(R.string.empty);
        item.control.value = holder.getContext().getString(R.string.empty);
        List<Criteria> criterias = item.control.criterias;

        if( criterias != null && criterias.size() > 0){
            setCriteriaStartValue(item,holder.getContext().getString(R.string.empty));
        }

        EventBus.getDefault().post(new DateTimeChangedEvent(item, RunCondition.UserRunEvent));
        adapter.notifyItemChanged(holder.getAdapterPosition(), item);
    }

    @Override
    public int getItemCount() {
        // Each binder adds exactly one row to the adapter.
        return 1;
    }

    @Override
    public DateFilterBinder.DateViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_date_picker, parent, false);
        DateFilterBinder.DateViewHolder vh = new DateFilterBinder.DateViewHolder(view);
        return vh;
    }

    @Override
    public void bindViewHolder(DateViewHolder holder, int position) {

        // Looks up the field by the holder's adapter position, so fields must line up with the
        // adapter's rows.
        final Field field = fields.get(holder.getAdapterPosition());

        // Rows alternate colours by parity, the same way as the other filter rows: even positions
        // get form_row_bg_0 and odd ones form_row_bg_1.
        if(holder.getAdapterPosition()%2 == 0){
            holder.datePickerPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        }else{
            holder.datePickerPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        holder.setIsRecyclable(false);
        holder.headerView.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        // Shows the stored value as-is. openDatePicker later parses this same text to seed the
        // picker.
        holder.descriptionView.setText(field.control.value);

        boolean isReadonly = false;
        Attribute attribute = field.control.attribute;

        if (attribute!=null){applyAttributeState(attribute, holder);isReadonly = Boolean.TRUE.equals(field.control.attribute.isReadonly);}


        // Read-only rows get no picker, operator or clear handlers, and their arrow and clear
        // icons keep the visibility they were inflated with.
        if (!isReadonly){
            holder.datePickerPanel.setOnClickListener((view) -> {openDatePicker(holder, field, position, view);});
            List<Operator> operators = field.control.operators;

            // A null operator list leaves the operator panel untouched.
            if(operators != null) {

                int selectedOperatorIndex = -1;
                String[] dialogItems = new String[operators.size()];

                for(int i=0; i<field.control.operators.size(); i++){

                    Operator op = field.control.operators.get(i);
                    dialogItems[i] = op.name;

                    // The preselected operator is the one whose id equals the first criterion's
                    // operator; with no criteria nothing is preselected. If
                    // several match, the last one wins.
                    if(!field.control.criterias.isEmpty() && op.id == field.control.criterias.get(0).operator){
                        selectedOperatorIndex = i;
                    }
                }

                // An empty operator list hides the panel with INVISIBLE, which keeps its space in
                // the layout.
                if(dialogItems.length > 0 ){
                    // A final copy is needed so the lambda can capture the index computed in the
                    // loop.
                    final int selectedIndex = selectedOperatorIndex;
                    holder.operatorsPanel.setOnClickListener((view) -> {showOperatorDialog(dialogItems, selectedIndex, field, position, view);});
                }else{
                    holder.operatorsPanel.setVisibility(View.INVISIBLE);
                }
            }

            // When a date is shown, the clear icon replaces the arrow, and the clear handler is
            // bound only in this case.
            if(!TextUtils.isEmpty(holder.descriptionView.getText())){
                holder.arrowImage.setVisibility(View.GONE);
                holder.clearImage.setVisibility(View.VISIBLE);
                holder.clearImage.setOnClickListener((view) -> {clearDate(field,holder,view);});
            }else{
                holder.arrowImage.setVisibility(View.VISIBLE);
                holder.clearImage.setVisibility(View.GONE);
            }

        }
        holder.setIsRecyclable(false);
    }



    /**
     * Caches the row's text, panel and icon views, looked up by id once when the holder is
     * created.
     */
    static class DateViewHolder extends UltimateRecyclerviewViewHolder {

        TextView descriptionView, headerView;
        LinearLayout datePickerPanel;
        LinearLayout operatorsPanel;
        ImageView clearImage;
        ImageView arrowImage;
        public DateViewHolder(View v) {
            super(v);
            descriptionView = v.findViewById(R.id.TxtDescription);
            headerView = v.findViewById(R.id.TxtHeader);
            datePickerPanel = v.findViewById(R.id.PnlDatePickerItem);
            operatorsPanel = v.findViewById(R.id.PnlOperators);
            clearImage = v.findViewById(R.id.ImgSpinnerClear);
            arrowImage = v.findViewById(R.id.ImgSpinnerRight);
        }
    }

}
