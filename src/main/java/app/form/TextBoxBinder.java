/*
 * Binds one editable text row of a form and keeps the Field's control value in step with what the
 * user types. bindViewHolder takes the Field at the holder's adapter position, fills the header
 * and value, and calls applyAttribute to set visibility, required styling, input type by mask and
 * a phone-call icon when the text contains phone numbers. For editable rows it adds a TextWatcher
 * with a delay: the typed text is written into field.control and posted as a TextBoxEvent on
 * EventBus only after typing pauses. The clear, dropdown and barcode icons lead to clearField,
 * openService and scanBarcode. scanBarcode depends on host being one of the two form fragment
 * types.
 */
package app.form;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.events.TextBoxEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import app.tablelist.FormTemplateFragment;
import app.tablelist.FormTemplate1Fragment;

import app.dialog.SelectionSheet;
import app.dialog.SheetItem;

import app.enums.InputType;
import app.enums.RequestCode;
import app.enums.RunCondition;

import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class TextBoxBinder<T> extends DataBinder<TextBoxBinder.TextBoxViewHolder> {
    private UltimateDifferentViewTypeAdapter adapter;
    private List<Field> fields;
    private Integer tabPosition;
    private String broadcastId;
    private boolean readOnly;
    /**
     * The host receives the barcode scanner's result. scanBarcode only works when it is a
     * FormTemplate1Fragment or a FormTemplateFragment.
     */
    @SuppressLint("StaticFieldLeak")
    private final T host;
    private final DynamicActivity dynamicActivity;
    private long lastClickTime = 0;
    /**
     * Delay in milliseconds before typed text is published. It is stored on the binder, not per
     * row, so once a bind raises it to 500 every later row of this binder also waits 500 ms.
     */
    private long textChangeDelay = 100;

    public TextBoxBinder(T host, UltimateDifferentViewTypeAdapter data, List<Field> fields, Integer tabPosition,
                         boolean readOnly, String broadcastId, DynamicActivity dynamicActivity) {
        super(data);
        this.fields = fields;
        this.adapter = data;
        this.tabPosition = tabPosition;
        this.readOnly = readOnly;
        this.broadcastId = broadcastId;
        this.host = host;
        this.dynamicActivity = dynamicActivity;
    }

    /**
     * Runs for the keyboard's done, search and next actions, and returns false so the editor still
     * performs its default handling of the action, such as moving focus on next.
     */
    private static boolean onEditorDone(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            new Handler(Looper.getMainLooper()).postDelayed(TextBoxBinder::doNothing, 500);
        }
        return false;
    }

    private static void doNothing() {
        // Intentionally left empty.
    }

    /**
     * Empties the control's text and value, rebinds through notifyDataSetChanged so the view shows
     * the cleared field, then posts an empty TextBoxEvent for the bound position and control id.
     */
    private void clearField(Field field, TextBoxViewHolder holder, int position, View v) {
        field.control.text = holder.getContext().getString(R.string.empty);
        field.control.value = holder.getContext().getString(R.string.empty);
        notifyDataSetChanged();
        EventBus.getDefault().post(new TextBoxEvent(""
                , position, field.control.id, RunCondition.UserRunEvent));
    }

    /**
     * Opens DynamicActivity for the field's service page. It stops early if taps come too fast, if
     * the attribute does not use a service, or if the service path is empty, in which case it
     * shows the service_path_not_found toast. Otherwise it sends the field and its attribute as
     * JSON with the tab, row and broadcast id.
     */
    private void openService(Field field, TextBoxViewHolder holder, View v) {
        if (!isClickAllowed()) return;
        if (!field.control.attribute.isServiceUsed) return;
        Intent intent;
        intent = new Intent(v.getContext(), DynamicActivity.class);
        if (TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.service_path_not_found), Toast.LENGTH_LONG).show();
            return;
        }
        String attribute = (new Gson()).toJson(field.control.attribute);
        String comeToField = (new Gson()).toJson(field);
        intent.putExtra("ServicePath", field.control.attribute.serviceMethodUrl);
        intent.putExtra("PageHeader", field.control.attribute.placeholder);
        intent.putExtra("ComeToTabPosition", tabPosition);
        intent.putExtra("ComeToRowPosition", holder.getAdapterPosition());
        intent.putExtra("ComeToAttribute", attribute);
        intent.putExtra("ComeToField", comeToField);
        intent.putExtra("LocalBroadcastId", broadcastId);
        v.getContext().startActivity(intent);
    }

    /**
     * The event is posted before the scanner starts, so its subscribers learn which row, tab and
     * control id the coming scan belongs to.
     */
    private void scanBarcode(TextBoxViewHolder holder, Field field, View v) {
        if (!isClickAllowed()) return;
        EventBus.getDefault().post(new ComboBoxBarcodeEvent(holder.getAdapterPosition(), tabPosition, field.control.id));
        Intent intent = new Intent(v.getContext(), LoginQRCodeActivity.class);
        // Starting the scanner through the fragment's startActivityForResult sends the result back
        // to that fragment's onActivityResult under BARCODE_REQUEST_CODE_FOR_TEXT_BINDER. Any
        // other host type only gets a toast, but the event above has already been posted.
        if (host instanceof FormTemplate1Fragment) {
            ((FormTemplate1Fragment) host).startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE_FOR_TEXT_BINDER.getValue());
        } else if (host instanceof FormTemplateFragment) {
            ((FormTemplateFragment) host).startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE_FOR_TEXT_BINDER.getValue());
        } else {
            Toast.makeText(v.getContext(), v.getContext().getString(R.string.barcode_not_open), Toast.LENGTH_LONG).show();
        }
    }

    private void showPhoneDialog(List<String> numbers, View view) {
        callPhoneNumbers(numbers);
    }

    /**
     * Sheet item handler. ACTION_DIAL opens the dialer with the tapped number filled in, without
     * placing the call, and returning true marks the click as handled.
     */
    private boolean dialPhoneNumber(SelectionSheet sheet, View view, SheetItem sheetItem) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + sheetItem.title));
        dynamicActivity.startActivity(intent);
        return true;
    }

    /**
     * Collapses hidden rows to zero height, enables the value unless isReadonly is an explicit
     * TRUE, and, when asked, scans the current value for phone numbers. bindViewHolder sets the
     * text before calling this, so the phone scan sees the field's value.
     */
    private void applyAttribute(Attribute attribute, TextBoxViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        holder.valueView.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        if (attribute.checkForPhoneNumber) {
            List<String> phones = findPhoneNumbers(holder.valueView);
            // The call icon appears only when at least one number matched, so callPhoneNumbers is
            // always given a list that is not empty from here.
            if (phones.size() > 0) {
                holder.callView.setVisibility(View.VISIBLE);
                holder.callView.setOnClickListener(view -> showPhoneDialog(phones, view));
            } else {
                holder.callView.setVisibility(View.GONE);
            }
        }
        // Placed after the attribute check so a read-only binder disables the value even when the
        // attribute allows editing.
        if (this.readOnly) {
            holder.valueView.setEnabled(false);
        }
        if (attribute.isRequired) {
            if (AppHelper.getInstance(dynamicActivity).isHighTextContrast()) {
                holder.headerView.setBackgroundColor(Color.RED);
                holder.headerView.setPadding(12, 10, 12, 10);
            } else {
                holder.headerView.setTextColor(Color.RED);
            }
        }
        // A null mask leaves the input type as inflated. A mask value that none of these cases
        // matches does the same.
        if (attribute.mask != null) {
            switch (InputType.parse(attribute.mask)) {
                case None: {
                    holder.valueView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // A maxLength of 0 means no length limit; any other value replaces the view's
                    // filters with a single length filter.
                    if (attribute.maxLength != 0) {
                        holder.valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(attribute.maxLength)});
                    }
                }
                break;
                case NumericInteger: {
                    holder.valueView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                }
                break;
                case NumericDouble: {
                    // The signed flag is added only when negatives are allowed, so the keyboard
                    // allows a minus sign just in that case.
                    if (attribute.allowNegativeValueInput) {
                        holder.valueView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } else {
                        holder.valueView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                }
                break;
                case Email: {
                    holder.valueView.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | android.text.InputType.TYPE_CLASS_TEXT);
                }
                break;
                case Phone: {
                    holder.valueView.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                    // The phone filter replaces the view's filters and caps input at 14
                    // characters.
                    holder.valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                }
                break;
                case DateTime: {
                    holder.valueView.setInputType(android.text.InputType.TYPE_CLASS_DATETIME);
                }
                break;
            }
        }
    }

    @Override
    public void bindViewHolder(TextBoxViewHolder holder, int position) {
        // The adapter position indexes fields, so the list order must match the adapter's rows.
        // Rows alternate between form_row_bg_0 for even and form_row_bg_1 for odd positions.
        Field field = fields.get(holder.getAdapterPosition());
        Attribute attribute;
        boolean enabled = false;
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.rowView.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.rowView.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }
        holder.setIsRecyclable(false);
        holder.valueView.setText(field.control.value);
        if (field.control.attribute != null) {
            holder.headerView.setText(field.control.attribute.placeholder);
            attribute = field.control.attribute;
            applyAttribute(attribute, holder);
            // Here enabled becomes true when the attribute is explicitly read-only, or in the next
            // line when the whole binder is read-only; a true value skips the editing listeners
            // below.
            enabled = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }
        if (this.readOnly) enabled = true;
        if (field.control.attribute != null && field.control.attribute.useBarcodeReader)
            holder.barcodeView.setVisibility(View.VISIBLE);
        if (field.control.attribute != null && field.control.attribute.useButtonForTextBox)
            holder.dropdownView.setVisibility(View.VISIBLE);
        // Editable rows get the debounced watcher and the icon listeners. Read-only rows only hide
        // the clear icon.
        if (!enabled) {
            // A field with a callback service URL and callback use, outside offline mode, waits
            // 500 ms instead of 100 ms before each publish.
            if (field.control.attribute != null &&
                    !TextUtils.isEmpty(field.control.attribute.callBackServiceMethodUrl) && field.control.attribute.isCallBackUsed &&
                    !AppSessionManager.getInstance(holder.getContext()).isOfflineMode()) {
                textChangeDelay = 500;
            }
            TextWatcher textWatcher = new TextWatcher() {
                private Timer timer;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                // Each keystroke cancels the pending timer and starts a new one. If a, b and c are
                // typed less than textChangeDelay apart, only the text present after the last
                // pause is published.
                @Override
                public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    // Restart the delay so the value is only published once typing pauses.
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    // The task keeps its own timer in current, so it stops that timer's thread
                    // even after the timer field points to a newer Timer.
                    Timer current = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            current.cancel();
                            // The task runs on the Timer's background thread, so the update is
                            // moved to the main looper because it changes views.
                            new Handler(Looper.getMainLooper()).post(
                                    () -> notifyText(text));
                        }

                        private void notifyText(CharSequence text) {
                            updateValue(text.toString());
                        }
                    }, textChangeDelay);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                // Stores the text as both value and text, posts a TextBoxEvent with the position
                // captured at bind time, and shows the clear icon only while the text is not
                // empty.
                private void updateValue(String text) {
                    field.control.value = text;
                    field.control.text = text;
                    EventBus.getDefault().post(new TextBoxEvent(text
                            , position, field.control.id, RunCondition.UserRunEvent));
                    if (!TextUtils.isEmpty(text)) {
                        holder.clearView.setVisibility(View.VISIBLE);
                        holder.clearView.setOnClickListener(view -> clearField(field, holder, position, view));
                    } else {
                        holder.clearView.setVisibility(View.GONE);
                    }

                }

                // Same steps as the binder's clearField: empty both control fields, rebind through
                // notifyDataSetChanged, then post an empty TextBoxEvent.
                private void clearField(Field field, TextBoxViewHolder holder, int position, View v) {
                    field.control.text = holder.getContext().getString(R.string.empty);
                    field.control.value = holder.getContext().getString(R.string.empty);
                    notifyDataSetChanged();
                    EventBus.getDefault().post(new TextBoxEvent(""
                            , position, field.control.id, RunCondition.UserRunEvent));
                }
            };
            holder.valueView.addTextChangedListener(textWatcher);
            holder.valueView.setOnEditorActionListener((v, actionId, event) -> onEditorDone(v, actionId, event));
            // Sets the clear icon from the text already shown, so a prefilled value can be cleared
            // before anything is typed.
            if (!TextUtils.isEmpty(holder.valueView.getText())) {
                holder.clearView.setVisibility(View.VISIBLE);
                holder.clearView.setOnClickListener(view -> clearField(field, holder, position, view));
            } else {
                holder.clearView.setVisibility(View.GONE);
            }
            holder.dropdownView.setOnClickListener(view -> openService(field, holder, view));
            holder.barcodeView.setOnClickListener(view -> scanBarcode(holder, field, view));
        } else {
            holder.clearView.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts a tap only when more than 1000 ms have passed since the last accepted one. A refused
     * tap does not move the mark: with the last tap at 2000, a tap at 2500 is refused and one at
     * 3001 is accepted.
     */
    protected boolean isClickAllowed() {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime > 1000) { // Eğer 1 saniyeden fazla geçtiyse aksiyona izin veriyoruz.
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    @Override
    public TextBoxViewHolder newViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.form_template_1_text_box, viewGroup, false);
        return new TextBoxViewHolder(v);
    }

    /**
     * Joins every pattern in the regexPhoneNumber array with "|" into one alternation and collects
     * each match found left to right in the view's current text. Matches do not overlap.
     */
    public List<String> findPhoneNumbers(TextView view) {
        List<String> result = new ArrayList<>();
        Pattern pattern = Pattern.compile(TextUtils.join("|", dynamicActivity.getResources().getStringArray(R.array.regexPhoneNumber)));
        Matcher matcher = pattern.matcher(view.getText().toString());
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    /**
     * One number opens the dialer straight away. Otherwise the numbers go into a selection sheet
     * that stays open after a pick, so several numbers can be dialled in turn through
     * dialPhoneNumber.
     */
    public void callPhoneNumbers(List<String> phoneNumbers) {
        if (phoneNumbers.size() == 1) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumbers.get(0)));
            dynamicActivity.startActivity(intent);
        } else {
            List<SheetItem> items = new ArrayList<>();
            for (String number : phoneNumbers) {
                SheetItem item = new SheetItem();
                item.title = number;
                item.iconName = "ic_baseline_phone_24";
                items.add(item);
            }
            SelectionSheet selectionSheet = new SelectionSheet();
            selectionSheet.setItems(items)
                    .setHeaderText(dynamicActivity.getString(R.string.phone_numbers))
                    .setDismissOnSelect(Boolean.FALSE)
                    .setShowClose(true)
                    .setExpanded()
                    .setOnItemClickListener(0, (sheet, view, item) -> dialPhoneNumber(sheet, view, item))
                    .show(dynamicActivity.getSupportFragmentManager(), selectionSheet.getTag());
        }
    }

    @Override
    public int getItemCount() {
        // Reports a single item to the adapter.
        return 1;
    }

    static class TextBoxViewHolder extends UltimateRecyclerviewViewHolder {
        TextView valueView;
        TextView headerView;
        LinearLayout rowView;
        ImageView barcodeView;
        ImageView clearView;
        ImageView dropdownView;
        ImageView callView;

        public TextBoxViewHolder(View itemView) {
            super(itemView);
            valueView = itemView.findViewById(R.id.TxtEditable);
            headerView = itemView.findViewById(R.id.TxtHeader);
            rowView = itemView.findViewById(R.id.PnlTextboxItem);
            barcodeView = itemView.findViewById(R.id.ImgBarcodeReader);
            clearView = itemView.findViewById(R.id.ImgSpinnerClear);
            dropdownView = itemView.findViewById(R.id.ImgSpinner);
            callView = itemView.findViewById(R.id.ImgCallPhone);
        }
    }
}
