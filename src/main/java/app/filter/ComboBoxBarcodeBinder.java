/*
 * Binds one filter row that picks a value from a service list, from a barcode, or clears it, and
 * lets the user change the row's criteria operator. bindViewHolder fills the row from a Field's
 * control and attaches the click handlers. The other methods run from those clicks. They change
 * the shared Field objects in place and report their results on the default EventBus as
 * ComboBoxBarcodeEvent, BarcodeEvent or CriteriaOperatorChangeEvent, and do not hand them back
 * directly. Value picking goes through DynamicActivity, which receives the tab and row positions
 * and the broadcast id as intent extras. Barcodes come from a typed-input dialog or from the
 * LoginQRCodeActivity camera screen.
 */
package app.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.BarcodeEvent;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.events.CriteriaOperatorChangeEvent;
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
import app.enums.RequestCode;
import app.enums.RunCondition;
import app.ui.AppHelper;
import app.zenratro.service.AppSessionManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The host is only checked for being a FilterTemplate1Fragment, so that it can launch the camera
 * screen for a result. Any other host type gets a toast instead.
 */
public class ComboBoxBarcodeBinder<T> extends DataBinder<ComboBoxBarcodeBinder.ComboBoxBarcodeViewHolder> {
    /**
     * This list is shared with the adapter and mutated in place by clearValue and changeOperator,
     * so the adapter sees those edits without a copy.
     */
    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;
    Integer tabPosition;
    /**
     * Starting at 0 lets the first click pass as soon as elapsedRealtime exceeds one second.
     */
    private long lastClickTime = 0;
    /**
     * Reset to empty before each input dialog and filled only when the user confirms.
     */
    String barcodeText = "";
    Activity activity;

    @SuppressLint("StaticFieldLeak")
    private final T host;
    /**
     * Passed unchanged to DynamicActivity as the LocalBroadcastId extra.
     */
    String broadcastId;

    public ComboBoxBarcodeBinder(Activity activity, T host, UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Integer tabPosition,String broadcastId) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        this.tabPosition = tabPosition;
        this.broadcastId=broadcastId;
        this.host = host;
        this.activity = activity;
    }

    @Override
    public ComboBoxBarcodeViewHolder newViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_template_1_combo_box_with_barcode, parent, false);
        return new ComboBoxBarcodeViewHolder(view);
    }

    @Override
    public void bindViewHolder(ComboBoxBarcodeViewHolder holder, int position) {
        // The field is picked by the holder's adapter position, not the position parameter, so a
        // row's place in the adapter must equal its index in fields.
        final Field field = fields.get(holder.getAdapterPosition());
        holder.headerText.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);
        holder.descriptionText.setText(field.control.text);

        // The later non-read-only branch sets dropdown visibility again, so a barcode-only row
        // with empty text ends up showing the dropdown.
        if (field.control.attribute != null && field.control.attribute.onlyUseBarcodeReader) {
            holder.comboBoxPanel.setEnabled(false);
            holder.dropdownButton.setVisibility(View.GONE);
        }

        boolean isReadOnly = false;
        Attribute attribute = field.control.attribute;
        if (attribute != null) {
            bindAttribute(attribute, holder);
            // isReadonly is a boxed Boolean, and comparing with Boolean.TRUE treats null as not
            // read-only.
            isReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }

        // Read-only rows get no click listeners at all, so they show the value but cannot change
        // it.
        if (!isReadOnly) {
            holder.comboBoxPanel.setOnClickListener((view) -> this.openDynamicService(field,holder,view));
            holder.barcodeButton.setOnClickListener(view -> onBarcodeClick(field,holder,view));
            List<Operator> operators = field.control.operators;
            if(operators!=null) {
                // Names follow the operators' order, but a pick is resolved back by name in
                // changeOperator, so with duplicate names the first match wins.
                String[] operatorNames = new String[operators.size()];
                int selectedOperator = -1;
                for (int i = 0; i < field.control.operators.size(); i++) {
                    Operator operator = field.control.operators.get(i);
                    operatorNames[i] = operator.name;
                    // The first criteria's operator decides the preselected item; with no
                    // criteria nothing is preselected.
                    if (!field.control.criterias.isEmpty() && operator.id == field.control.criterias.get(0).operator) {
                        selectedOperator = i;
                    }
                }
                // Copied into an effectively final local so the lambda can capture it. A value of
                // -1 means no item is preselected.
                int finalSelectedOperator = selectedOperator;
                holder.operatorsPanel.setOnClickListener(view -> showOperatorDialog(operatorNames, finalSelectedOperator, field, position, view));
            }

            // The shown text decides which button appears: a set value offers clear, and an empty
            // one offers the dropdown.
            if (!TextUtils.isEmpty(holder.descriptionText.getText())) {
                holder.dropdownButton.setVisibility(View.GONE);
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.clearButton.setOnClickListener(view -> clearValue(field, holder, view));
            } else {
                holder.dropdownButton.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.GONE);
            }
        }
        // A non-recyclable holder is not reused for another row, so the listeners and visibility
        // set here stay with this row.
        holder.setIsRecyclable(false);
    }

    // Ignores clicks that follow the previous accepted one within a second.
    protected boolean shouldProcessClick() {
        // Rejected clicks leave lastClickTime unchanged. For example, a click at 5000 ms is
        // accepted, one at 5800 ms is dropped, and one at 6001 ms is accepted. Only the combo box
        // click uses this check.
        if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    private void openDynamicService(Field field, ComboBoxBarcodeViewHolder holder, View view){
        if (shouldProcessClick()) {
            // Shows a toast and stops before any attribute field is read when the row has no
            // attribute data.
            if (field == null || field.control == null || field.control.attribute == null){
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.register_info_not_found), Toast.LENGTH_LONG).show();
                return;
            }
            // When isServiceUsed is false, the click does nothing and shows no message.
            if (field.control.attribute.isServiceUsed) {
                Intent intent = new Intent(view.getContext(), DynamicActivity.class);
                if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
                    // The attribute and the whole field are passed as Gson JSON strings because
                    // the intent carries them as extras.
                    String attributeString = new Gson().toJson(field.control.attribute);
                    String fieldString = new Gson().toJson(field);
                    intent.putExtra("ServicePath", field.control.attribute.serviceMethodUrl);
                    intent.putExtra("PageHeader", field.control.attribute.placeholder);
                    intent.putExtra("ComeToTabPosition", tabPosition);
                    intent.putExtra("ComeToRowPosition", holder.getAdapterPosition());
                    intent.putExtra("ComeToAttribute", attributeString);
                    intent.putExtra("ComeToField", fieldString);
                    intent.putExtra("LocalBroadcastId", broadcastId);
                    // The host activity's fragment manager reaches DynamicActivity through a
                    // static field, so it is assigned before startActivity.
                    DynamicActivity.fragmentManager = activity.getFragmentManager();
                    view.getContext().startActivity(intent);
                } else {
                    Toast.makeText(view.getContext(), view.getContext().getString(R.string.service_path_not_found), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void onBarcodeClick(Field field ,ComboBoxBarcodeViewHolder holder,View view){
        // The attribute is read without a null check here, so this handler expects the row's
        // attribute to be present.
        if (field.control.attribute.isServiceUsed) {
            if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrlForBarcode)) {
                // This event is posted before any reader opens, so subscribers learn the row, tab
                // and control id ahead of the barcode itself.
                EventBus.getDefault().post(new ComboBoxBarcodeEvent(holder.getAdapterPosition(), tabPosition, field.control.id));
                // The session setting chooses between typing the code in a dialog and reading it
                // with the camera activity.
                if (AppSessionManager.getInstance(view.getContext()).isBuiltInBarcodeReader()) {
                    barcodeText = "";
                    // With autoDismiss off the dialog stays open until a handler dismisses it.
                    // This lets an empty confirm show a toast without closing the dialog. The
                    // negative button switches to the camera.
                    new MaterialDialog.Builder(view.getContext())
                            .title(R.string.barcode)
                            .titleColor(Color.WHITE)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .contentColor(Color.WHITE)
                            .input("", barcodeText.subSequence(0, barcodeText.length()), ComboBoxBarcodeBinder::onBarcodeTextChanged)
                            .backgroundColor(ContextCompat.getColor(view.getContext(), R.color.form_header_bg))
                            .positiveText(R.string.tamam)
                            .positiveColor(Color.WHITE)
                            .onPositive((dialog, action) -> onBarcodeInputConfirmed(holder,view,dialog,action))
                            .negativeText(R.string.read_camera)
                            .negativeColor(Color.WHITE)
                            .onNegative((dialog, action) -> startBarcodeLogin(view,dialog,action))
                            .autoDismiss(false)
                            .show();
                } else {
                    Intent intent = new Intent(view.getContext(), LoginQRCodeActivity.class);
                    // The result for BARCODE_REQUEST_CODE goes to the fragment's own result
                    // callback, not to this binder.
                    if (host instanceof FilterTemplate1Fragment) {
                        ((FilterTemplate1Fragment) host).startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
                    } else {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.barcode_not_open), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.service_path_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This handler does nothing; the text is read only on confirm, in onBarcodeInputConfirmed.
     */
    private static void onBarcodeTextChanged(MaterialDialog dialog, CharSequence input) {
    }

    private void onBarcodeInputConfirmed(ComboBoxBarcodeViewHolder holder,View view, MaterialDialog dialog, DialogAction which){
        barcodeText = dialog.getInputEditText().getText().toString();
        if (!TextUtils.isEmpty(barcodeText)) {
            // The event carries the text, the row position and UserRunEvent, but no tab position,
            // unlike ComboBoxBarcodeEvent.
            EventBus.getDefault().post(new BarcodeEvent(barcodeText, holder.getAdapterPosition(), RunCondition.UserRunEvent));
            dialog.dismiss();
        } else {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.barcode_area), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the input dialog, then follows the same camera path as the non-built-in branch of
     * onBarcodeClick.
     */
    private void startBarcodeLogin(View view, MaterialDialog dialog, DialogAction which){
        dialog.dismiss();
        Intent intent = new Intent(view.getContext(), LoginQRCodeActivity.class);
        if (host instanceof FilterTemplate1Fragment) {
            ((FilterTemplate1Fragment) host).startActivityForResult(intent, RequestCode.BARCODE_REQUEST_CODE.getValue());
        } else {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.barcode_not_open), Toast.LENGTH_LONG).show();
        }
    }

    private void clearValue(Field field, ComboBoxBarcodeViewHolder holder, View view) {
        // Text, value and every non-empty criteria startValue are reset to the R.string.empty
        // resource.
        field.control.text = holder.getContext().getString(R.string.empty);
        field.control.value = holder.getContext().getString(R.string.empty);
        List<Criteria> criterias = field.control.criterias;
        if (criterias != null && criterias.size() > 0) {
            for (Criteria criteria : field.control.criterias) {
                String startValue = criteria.startValue;
                if (startValue != null && !TextUtils.isEmpty(startValue)) {
                    criteria.startValue = holder.getContext().getString(R.string.empty);
                }
            }
        }
        // Subscribers are told of the cleared criteria first. The item is then rebound with the
        // field as payload, and the empty text brings the dropdown back.
        EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, holder.getAdapterPosition()));
        adapter.notifyItemChanged(holder.getAdapterPosition(), field);
    }

    private void showOperatorDialog(String[] operatorNames, int selectedOperatorIndex, Field field, int position, View view) {
        // The dialog is built on the stored activity, not on the clicked view's context.
        new MaterialDialog.Builder(activity)
                .title(R.string.select_operator)
                .titleColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                .items(operatorNames)
                .itemsCallbackSingleChoice(selectedOperatorIndex, (dialog, itemView, which, text) -> onOperatorSelected(field, position, dialog, itemView, which, text))
                .positiveText(R.string.tamam)
                .choiceWidgetColor(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)))
                .positiveColor(ContextCompat.getColor(activity, R.color.colorSecondaryDark))
                .show();
    }

    /**
     * Returning true lets the single-choice selection be accepted. The item text is the operator
     * name, so it is cast to String.
     */
    private boolean onOperatorSelected(Field field, int position, MaterialDialog dialog, View itemView, int which, CharSequence text) {
        changeOperator(field, (String) text, position);
        return true;
    }

    /**
     * The first operator whose name equals the chosen text is used, and its id is written to every
     * criteria of the field. If no name matches, nothing changes and no event is posted. The
     * position is the one captured at bind time.
     */
    private void changeOperator(Field field, String operatorName, int position) {
        final Operator selectedOperator = Linq.stream(field.control.operators)
                .where(o -> matchesOperatorName(operatorName, o))
                .select(T -> T)
                .firstOrNull();

        if (selectedOperator != null) {
            for (Criteria criteria : field.control.criterias) {
                criteria.operator = selectedOperator.id;
            }
            EventBus.getDefault().post(new CriteriaOperatorChangeEvent(field, position));
        }
    }

    private static boolean matchesOperatorName(String name, Operator operator) {
        // An exact, case-sensitive comparison of the operator's name against the chosen text.
        return operator.name.equals(name);
    }

    /**
     * A hidden row is collapsed to height 0 instead of removed, so it keeps its slot and adapter
     * position.
     */
    private void bindAttribute(Attribute attribute, ComboBoxBarcodeViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }
        // Disables the text view only when isReadonly is exactly TRUE; null counts as editable.
        holder.descriptionText.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        if (attribute.isRequired) {
            // Required rows are marked red. High text contrast gets a red background with padding;
            // otherwise the text itself is red.
            if (AppHelper.getInstance(activity).isHighTextContrast()) {
                holder.headerText.setBackgroundColor(Color.RED);
                holder.headerText.setPadding(12, 10, 12, 10);
            } else {
                holder.headerText.setTextColor(Color.RED);
            }
        }
    }

    @Override
    public int getItemCount() {
        // This binder contributes exactly one item to the multi-view-type adapter.
        return 1;
    }

    /**
     * Holds the views of the filter_template_1_combo_box_with_barcode layout, found once by id
     * when the holder is created.
     */
    static class ComboBoxBarcodeViewHolder extends UltimateRecyclerviewViewHolder {
        View itemView;
        TextView descriptionText;
        TextView headerText;
        ImageView barcodeButton;
        LinearLayout comboBoxPanel;
        LinearLayout operatorsPanel;
        ImageView clearButton;
        ImageView dropdownButton;

        public ComboBoxBarcodeViewHolder(View viewItem) {
            super(viewItem);
            itemView = viewItem;
            descriptionText = itemView.findViewById(R.id.TxtDescription);
            headerText = itemView.findViewById(R.id.TxtHeader);
            comboBoxPanel = itemView.findViewById(R.id.PnlComboBoxWithBarcodeItem);
            operatorsPanel = itemView.findViewById(R.id.PnlOperators);
            barcodeButton = itemView.findViewById(R.id.ImgBarcodeReader);
            clearButton = itemView.findViewById(R.id.ImgSpinnerClear);
            dropdownButton = itemView.findViewById(R.id.ImgSpinnerRight);
        }

    }
}
