/*
 * Binds one filter-form row made of a header and an editable text box inside a multi-view-type
 * recycler adapter. At bind time it fills the text from the field's control and applies the
 * control's attribute, which sets input type, read-only state, hidden rows and optional phone,
 * barcode and service buttons. Edits are written straight back into the shared Field objects and
 * announced on the EventBus. Operator choices, clearing and barcode launches are also reported by
 * events so other parts of the screen can update. The click debounce state is one field shared by
 * the barcode and service buttons of every row this binder binds.
 */
package app.filter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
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

import br.com.zbra.androidlinq.Linq;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.events.CriteriaOperatorChangeEvent;
import com.solrabex.zenratro.events.TextBoxEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Criteria;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Operator;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import app.tablelist.FilterTemplate1Fragment;
import app.dialog.SelectionSheet;
import app.dialog.SheetItem;
import app.enums.InputType;
import app.enums.RequestCode;
import app.enums.RunCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class TextBoxBinder extends DataBinder<TextBoxBinder.TextBoxViewHolder> {

    /**
     * Fields indexed by adapter position in bindViewHolder; the Field objects are edited in place,
     * so changes are visible to whoever else holds this list.
     */
    private List<Field> myList;
    private UltimateDifferentViewTypeAdapter myParent;
    /**
     * Tab index sent with the barcode event and the service intent, together with the row
     * position.
     */
    private Integer positionInViewPager;
    /**
     * Receives the barcode scan result through startActivityForResult; when null, the barcode
     * button only shows a toast.
     */
    @SuppressLint("StaticFieldLeak")
    private final FilterTemplate1Fragment fragment;
    /**
     * Passed unchanged to the DynamicActivity opened by the service button.
     */
    private String broadcastId;
    /**
     * Used for resources, the phone dialer, the operator dialog and the selection sheet's fragment
     * manager.
     */
    private final DynamicActivity activity;

    public TextBoxBinder(
            FilterTemplate1Fragment fragment,
            UltimateDifferentViewTypeAdapter myParent,
            List<Field> list,
            Integer positionInViewPager,
            String broadcastId,
            DynamicActivity activity
    ) {
        super(myParent);
        this.myList = list;
        this.myParent = myParent;
        this.positionInViewPager = positionInViewPager;
        this.fragment = fragment;
        this.broadcastId = broadcastId;
        this.activity = activity;
    }

    /**
     * Hidden rows stay in the adapter with their height set to zero, so positions and alternating
     * colours are unchanged.
     */
    private void applyAttribute(Attribute attribute, TextBoxViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        // A null isReadonly counts as editable, because only Boolean.TRUE disables the box.
        holder.editableText.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        // TelefonNumarasına benzer bir text bulunduğunda telefon a arama yapabilecek yapıyı kuruyoruz.
        if (attribute.checkForPhoneNumber) {
            // Numbers are searched once, in the text present at bind time; the click handler keeps
            // this list, so later typing does not change it until the row is bound again.
            List<String> matches = findPhoneNumbers(holder.editableText);
            if (matches.size() > 0) {
                holder.phoneButton.setVisibility(View.VISIBLE);
                holder.phoneButton.setOnClickListener(v -> onPhoneButtonClick(matches, v));
            } else {
                holder.phoneButton.setVisibility(View.GONE);
            }
        }
        // Masks that InputType.parse maps to none of these cases leave the input type the layout
        // already set.
        if (attribute.mask != null) {
            switch (InputType.parse(attribute.mask)) {
                case None:
                    holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                    break;
                case NumericInteger:
                    holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    break;
                case NumericDouble:
                    if (attribute.allowNegativeValueInput)
                        holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    else
                        holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case Email:
                    holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case Phone:
                    holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                    break;
                case DateTime:
                    holder.editableText.setInputType(android.text.InputType.TYPE_CLASS_DATETIME);
                    break;
            }
        }
    }

    @Override
    public TextBoxViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.filter_template_1_text_box, parent, false);
        return new TextBoxBinder.TextBoxViewHolder(view);
    }

    @Override
    public void bindViewHolder(TextBoxViewHolder holder, int position) {
        // The list is read by the holder's adapter position, while the text event below reports
        // the position argument given to this call.
        Field field = myList.get(holder.getAdapterPosition());
        // Rows alternate colours by parity: for example position 4 uses form_row_bg_0 and position
        // 5 uses form_row_bg_1.
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.rowPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.rowPanel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }
        holder.setIsRecyclable(false);
        holder.headerText.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.editableText.setText(field.control.value);
        boolean isReadOnly = false;
        Attribute attribute = field.control.attribute;
        // With no attribute the row stays editable, and the barcode and service buttons keep their
        // visibility from the layout.
        if (attribute != null) {
            applyAttribute(attribute, holder);
            isReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
            if (field.control.attribute.useBarcodeReader && !isReadOnly) {
                holder.barcodeButton.setVisibility(View.VISIBLE);
                holder.barcodeButton.setOnClickListener(v -> onBarcodeClick(holder, field, v));
            } else {
                holder.barcodeButton.setVisibility(View.GONE);
            }
            if (field.control.attribute.useButtonForTextBox && !isReadOnly) {
                holder.operatorButton.setVisibility(View.VISIBLE);
                holder.operatorButton.setOnClickListener(v -> onServiceClick(field, holder, v));
            } else {
                holder.operatorButton.setVisibility(View.GONE);
            }
        }
        // Read-only rows get no text watcher, no clear button handling and no operator dialog.
        if (!isReadOnly) {
            // addTextChangedListener adds a watcher instead of replacing one, so every bind of the
            // same holder adds another.
            holder.editableText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke updates the model first and then posts a TextBoxEvent marked
                    // as a user edit, so subscribers read the new value.
                    field.control.value = s.toString();
                    EventBus.getDefault().post(new TextBoxEvent(s.toString(), position, field.control.id, RunCondition.UserRunEvent));
                    if (!TextUtils.isEmpty(s)) {
                        holder.clearButton.setVisibility(View.VISIBLE);
                        holder.clearButton.setOnClickListener(val -> clearEditText(field, holder, val));
                    } else {
                        holder.clearButton.setVisibility(View.GONE);
                    }
                }

                // Setting the text to empty calls onTextChanged again, which posts a TextBoxEvent
                // with empty text and hides the clear button. Unlike clearField, this leaves
                // criteria start values alone and posts no operator event.
                private void clearEditText(Field field, TextBoxViewHolder holder, View v) {
                    field.control.text = holder.getContext().getString(R.string.empty);
                    field.control.value = holder.getContext().getString(R.string.empty);
                    holder.editableText.setText("");
                    notifyDataSetChanged();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The listener returns false, so the keyboard action is not consumed and default
            // handling still runs.
            holder.editableText.setOnEditorActionListener((textView, i, keyEvent) -> onEditorAction(textView, i, keyEvent));
            // Sets the clear button for text that already exists at bind time, before any typing;
            // the watcher takes over afterwards.
            if (!TextUtils.isEmpty(holder.editableText.getText())) {
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.clearButton.setOnClickListener(v -> clearField(field, holder, v));
            } else {
                holder.clearButton.setVisibility(View.GONE);
            }
            List<Operator> items = field.control.operators;
            if (items != null) {
                // Operator names are shown in list order, so a dialog index is the same as an
                // operators index.
                String[] arr = new String[items.size()];
                int selectedIndex = -1;
                for (int i = 0; i < field.control.operators.size(); i++) {
                    Operator operator = field.control.operators.get(i);
                    arr[i] = operator.name;
                    // Only criterias.get(0) decides which operator is preselected; with no
                    // criteria nothing is preselected.
                    if (!field.control.criterias.isEmpty() && operator.id == (field.control.criterias.get(0).operator)) {
                        selectedIndex = i;
                    }
                }
                // Copied to a final local so the click lambda can capture it; -1 opens the dialog
                // with nothing checked.
                final int itemFinal = selectedIndex;
                holder.operatorsPanel.setOnClickListener(v -> showOperatorDialog(arr, itemFinal, field, position, v));
            }
        }
        holder.setIsRecyclable(false);
    }

    /**
     * The sheet is built with dismiss-on-select off, so it stays open after the dialer starts and
     * the user closes it with its close button.
     */
    private boolean onPhoneNumberChosen(SelectionSheet selectionSheet, View button, SheetItem item) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + item.title));
        activity.startActivity(intent);
        return true;
    }

    private void onPhoneButtonClick(List<String> phoneNumbers, View v) {
        dialPhoneNumbers(phoneNumbers);
    }

    /**
     * All configured patterns are joined with "|" into one alternation, so each find returns the
     * leftmost match of any pattern. Matches do not overlap and come back in text order. If two
     * separate numbers match, the list has two entries and dialPhoneNumbers shows the sheet.
     */
    public List<String> findPhoneNumbers(TextView editableText) {
        List<String> allMatches = new ArrayList<>();
        String[] phoneNumbersRegExp = activity.getResources().getStringArray(R.array.regexPhoneNumber);
        Matcher m = Pattern.compile(TextUtils.join("|", phoneNumbersRegExp)).matcher(editableText.getText().toString());
        String number;
        while (m.find()) {
            number = m.group();
            allMatches.add(number);
        }
        return allMatches;
    }


    public void dialPhoneNumbers(List<String> matchedNumbers) {
        // Exactly one match dials at once. Any other size, including an empty list, goes to the
        // sheet; an empty list gives an empty sheet.
        if (matchedNumbers.size() == 1) {
            // Direct call
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + matchedNumbers.get(0)));
            activity.startActivity(intent);
        } else {
            // Several numbers: let the user pick one from a sheet
            List<SheetItem> items = new ArrayList<>();
            for (String number : matchedNumbers) {
                SheetItem item = new SheetItem();
                item.title = number;
                item.iconName = "ic_baseline_phone_24";
                items.add(item);
            }
            SelectionSheet selectionSheet = new SelectionSheet();

            selectionSheet
                    .setItems(items)
                    .setHeaderText(activity.getString(R.string.phone_numbers))
                    .setDismissOnSelect(Boolean.FALSE)
                    .setShowClose(true)
                    .setExpanded()
                    .setOnItemClickListener(0, this::onPhoneNumberChosen)
                    .show(
                            activity.getSupportFragmentManager(),
                            selectionSheet.getTag()
                    );
        }
    }

    /**
     * The dialog passes back the chosen item's text, not its index, so the operator is looked up
     * by name again.
     */
    private void showOperatorDialog(String[] arr, int selectedIndex, Field field, int adapterPosition, View v) {
        new MaterialDialog.Builder(activity)
                .title(R.string.select_operator)
                .titleColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                .items(arr)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemV, which, text) -> {
                            selectOperatorByName(field, text.toString(), adapterPosition);
                            // Returning true accepts the clicked choice in the single-choice list.
                            return true;
                        }
                )
                .positiveText(R.string.tamam)
                .choiceWidgetColor(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)))
                .positiveColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                .show();
    }


    /**
     * Operataörler arasından değişirken
     */
    private void selectOperatorByName(Field field, String s, int position) {
        // When two operators share a name, the first one in the list is used.
        Operator operator = Linq.stream(field.control.operators)
                .where(item -> item.name.equals(s))
                .select(item -> item)
                .firstOrNull();
        if (operator != null) {
            // The same operator id is written into every criterion, not only the first one that
            // drives preselection during bind.
            for (Criteria criteria : field.control.criterias) {
                criteria.operator = operator.id;
            }
            // Operator da değişim yapıldı bunu listede güncellemek için kullanıyoruz.
            EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, position));
        }
    }


    /**
     * Handles the clear button for text that existed at bind time. Text and value are set from the
     * empty string resource, and criteria start values that are not blank are reset from it too.
     * The event tells listeners the criteria changed, and notifyDataSetChanged rebinds the row so
     * the box shows the cleared value.
     */
    private void clearField(Field field, TextBoxViewHolder holder, View v) {
        field.control.text = holder.getContext().getString(R.string.empty);
        field.control.value = holder.getContext().getString(R.string.empty);
        List<Criteria> criteriaList = field.control.criterias;
        // A null or empty criteria list skips the reset, and the event is still posted.
        if (criteriaList != null && criteriaList.size() > 0) {
            for (Criteria item : field.control.criterias) {
                if (item.startValue != null && !TextUtils.isEmpty(item.startValue)) {
                    item.startValue = holder.getContext().getString(R.string.empty);
                }
            }
        }
        EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, holder.getAdapterPosition()));
        notifyDataSetChanged();
        holder.clearButton.setVisibility(View.GONE);
    }

    /**
     * Elapsed-realtime millis of the last accepted click; starts at 0 and is shared by all rows of
     * this binder.
     */
    private long lastClickTime = 0;

    protected boolean isClickAllowed() {
        // Accepts a click only when more than 1000 ms have passed since the last accepted one. For
        // example, clicks at 5000 and 5800 ms give true and then false, since 800 is not above
        // 1000. A click at 6001 ms gives true because 1001 is above 1000. Rejected clicks do not
        // move the timestamp.
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        } else {
            return false;
        }
    }

    private void onServiceClick(Field field, TextBoxViewHolder holder, View v) {
        if (isClickAllowed()) {
            // When isServiceUsed is false the click is used up by the debounce and nothing else
            // happens.
            if (field.control.attribute.isServiceUsed) {
                Intent intent = new Intent(v.getContext(), DynamicActivity.class);
                if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
                    // The attribute and the whole field are sent as Gson JSON strings, along with
                    // the tab and row positions and the broadcast id.
                    String attrJson = new Gson().toJson(field.control.attribute);
                    String fieldJson = new Gson().toJson(field);
                    intent.putExtra("ServicePath", field.control.attribute.serviceMethodUrl);
                    intent.putExtra("PageHeader", field.control.attribute.placeholder);
                    intent.putExtra("ComeToTabPosition", positionInViewPager);
                    intent.putExtra("ComeToRowPosition", holder.getAdapterPosition());
                    intent.putExtra("ComeToAttribute", attrJson);
                    intent.putExtra("ComeToField", fieldJson);
                    intent.putExtra("LocalBroadcastId", broadcastId);
                    v.getContext().startActivity(intent);
                } else {
                    Toast.makeText(v.getContext(), R.string.service_path_not_found, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Barkod okuma butonuna tıklandıktan sonra çalıştırılır.
     */
    private void onBarcodeClick(TextBoxViewHolder holder, Field field, View v) {
        if (isClickAllowed()) {
            // The event is posted before the scanner opens, so it goes out even when the fragment
            // is null and no scan starts.
            EventBus.getDefault().post(new ComboBoxBarcodeEvent(holder.getAdapterPosition(), positionInViewPager, field.control.id));
            Intent barcodeIntent = new Intent(v.getContext(), LoginQRCodeActivity.class);
            if (fragment != null) {
                // The scan result goes to the fragment's onActivityResult under this request code.
                fragment.startActivityForResult(barcodeIntent, RequestCode.BARCODE_REQUEST_CODE_FOR_TEXT_BINDER.getValue());
            } else {
                Toast.makeText(v.getContext(), R.string.barcode_not_open, Toast.LENGTH_LONG).show();
            }
        }
    }


    private static boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_SEARCH ||
                i == EditorInfo.IME_ACTION_DONE ||
                i == EditorInfo.IME_ACTION_NEXT) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(TextBoxBinder::noOp, 500);
        }
        return false;
    }

    private static void noOp() {
    }

    /**
     * This binder gives the multi-view-type adapter a single row.
     */
    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Holds the row's views, looked up once by id when the view is inflated.
     */
    static class TextBoxViewHolder extends UltimateRecyclerviewViewHolder {
        TextView editableText;
        TextView headerText;
        LinearLayout operatorsPanel;
        LinearLayout rowPanel;
        ImageView barcodeButton;
        ImageView clearButton;
        ImageView operatorButton;
        ImageView phoneButton;


        public TextBoxViewHolder(View itemView) {
            super(itemView);
            editableText = itemView.findViewById(R.id.TxtEditable);
            headerText = itemView.findViewById(R.id.TxtHeader);
            operatorsPanel = itemView.findViewById(R.id.PnlOperators);
            rowPanel = itemView.findViewById(R.id.PnlTextboxItem);
            barcodeButton = itemView.findViewById(R.id.ImgBarcodeReader);
            // The clear button uses the ImgSpinnerClear view and the service button uses
            // ImgSpinner.
            clearButton = itemView.findViewById(R.id.ImgSpinnerClear);
            operatorButton = itemView.findViewById(R.id.ImgSpinner);
            phoneButton = itemView.findViewById(R.id.ImgCallPhone);
        }
    }
}
