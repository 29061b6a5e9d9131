/*
 * Binds one combo-box form row whose value can come from a service lookup, a barcode or a map.
 * bindViewHolder takes the Field at the row's adapter position and styles the row from its
 * Attribute. Unless the form or the attribute is read-only, it also wires three taps. The panel
 * opens DynamicActivity with the field serialized as JSON. The barcode button posts a
 * ComboBoxBarcodeEvent and then either shows a typed-entry dialog or starts the camera scanner,
 * and the map button posts the same event and opens a map web page. Scanner and map launches go
 * through the host fragment, so host must be a FormTemplate1Fragment or FormTemplateFragment for
 * them to open.
 */
package app.form;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.events.BarcodeEvent;
import com.solrabex.zenratro.events.ComboBoxBarcodeEvent;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.solrabex.zenratro.ui.webView.WebViewActivity;
import com.google.gson.Gson;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import androidx.core.content.ContextCompat;

import app.tablelist.FormTemplate1Fragment;
import app.tablelist.FormTemplateFragment;

import app.zenratro.service.AppSessionManager;
import app.enums.RequestCode;
import app.enums.RunCondition;
import app.ui.AppHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ComboBoxBinder2<T> extends DataBinder<ComboBoxBinder2.ComboBoxViewHolder> {
    List<Field> fields;
    UltimateDifferentViewTypeAdapter adapter;
    /**
     * Tab index of the form page holding this row; it is passed unchanged into the DynamicActivity
     * extras and into each ComboBoxBarcodeEvent.
     */
    Integer tabPosition;
    /**
     * Form-wide read-only flag: when true, no click listeners are attached and the description is
     * disabled whatever the attribute says.
     */
    boolean readOnly;
    @SuppressLint("StaticFieldLeak")
    Activity activity;
    /**
     * Handed to DynamicActivity as the LocalBroadcastId extra.
     */
    String broadcastId;
    /**
     * Elapsed-realtime milliseconds of the last accepted panel tap, shared by every row this
     * binder binds.
     */
    private long lastClickTime = 0;
    /**
     * Text last read from the barcode dialog; it is reset to empty before each dialog is built, so
     * the input field starts blank.
     */
    String input = "";
    /**
     * Fragment that owns the form. It is only tested with instanceof, and any type other than the
     * two form fragments makes scanner and map launches show a toast instead.
     */
    private final T host;

    public ComboBoxBinder2(Activity activity, T host, UltimateDifferentViewTypeAdapter adapter, List<Field> fields, Integer tabPosition, String broadcastId, boolean readOnly) {
        super(adapter);
        this.fields = fields;
        this.adapter = adapter;
        this.tabPosition = tabPosition;
        this.broadcastId = broadcastId;
        this.readOnly = readOnly;
        this.host = host;
        this.activity = activity;
    }

    /**
     * Runs only for taps that pass the one-second debounce. A field without a control or attribute
     * shows a not-found toast, and an attribute with isServiceUsed false does nothing. Otherwise
     * the service URL must be non-empty, and the placeholder, tab, row position, broadcast id, and
     * the field and attribute as Gson JSON all go to DynamicActivity as extras.
     */
    private void openService (Field field, ComboBoxViewHolder holder, View view){
        if (isClickAllowed()) {
            if (field == null || field.control == null || field.control.attribute == null) {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.register_info_not_found), Toast.LENGTH_LONG).show();
                return;
            }
            if (field.control.attribute.isServiceUsed) {

                Intent i = new Intent(view.getContext(), DynamicActivity.class);
                if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrl)) {
                    String attribute = new Gson().toJson(field.control.attribute);
                    String myField = new Gson().toJson(field);
                    i.putExtra("ServicePath", field.control.attribute.serviceMethodUrl);
                    i.putExtra("PageHeader", field.control.attribute.placeholder);
                    i.putExtra("ComeToTabPosition", tabPosition);
                    // Read at tap time, so it reflects the row's position after any inserts or
                    // moves since binding.
                    i.putExtra("ComeToRowPosition", holder.getAdapterPosition());
                    i.putExtra("ComeToAttribute", attribute);
                    i.putExtra("ComeToField", myField);
                    i.putExtra("LocalBroadcastId", broadcastId);
                    view.getContext().startActivity(i);

                } else {
                    Toast.makeText(view.getContext(), view.getContext().getString(R.string.service_path_not_found), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * No-op input callback that the dialog builder takes; the typed text is read from the edit
     * field in submitBarcode instead, when the positive button is pressed.
     */
    private static void ignoreInput(MaterialDialog dialog, CharSequence input) {

    }

    /**
     * Empty input leaves the dialog open with a toast, which works because the dialog is built
     * with autoDismiss false. Non-empty input is posted as a BarcodeEvent for this row, marked as
     * a user action, and only then is the dialog dismissed.
     */
    private void submitBarcode(ComboBoxViewHolder holder, View view, MaterialDialog dialog, DialogAction action){
        input = dialog.getInputEditText().getText().toString();
        if(!TextUtils.isEmpty(input)) {
            EventBus.getDefault().post(new BarcodeEvent(input,holder.getAdapterPosition(), RunCondition.UserRunEvent));
            dialog.dismiss();
        }
        else {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.barcode_area), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Negative button of the typed-entry dialog: it closes the dialog and falls back to the camera
     * scanner, started through the host fragment with BARCODE_REQUEST_CODE so that the result
     * returns to that fragment.
     */
    private void openBarcodeScanner(View view, MaterialDialog dialog, DialogAction action){
        dialog.dismiss();
        Intent i = new Intent(view.getContext(), LoginQRCodeActivity.class);
        if (host instanceof FormTemplate1Fragment) {
            ((FormTemplate1Fragment) host).startActivityForResult(i, RequestCode.BARCODE_REQUEST_CODE.getValue());
        } else if (host instanceof FormTemplateFragment) {
            ((FormTemplateFragment) host).startActivityForResult(i, RequestCode.BARCODE_REQUEST_CODE.getValue());
        }
        else {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.barcode_not_open), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless the attribute uses a service, and shows a toast when it has no barcode
     * service URL. The ComboBoxBarcodeEvent carrying row, tab and control id is posted before
     * either entry path starts, so it always precedes any BarcodeEvent from the dialog.
     */
    private void scanBarcode(Field field, ComboBoxViewHolder holder, View view) {
        if (field.control.attribute.isServiceUsed) {

            if (!TextUtils.isEmpty(field.control.attribute.serviceMethodUrlForBarcode)) {
                EventBus.getDefault().post(new ComboBoxBarcodeEvent(holder.getAdapterPosition(), tabPosition, field.control.id));

                // With the built-in reader setting on, the value is entered in a text dialog whose
                // negative button can still switch to the camera; otherwise the camera scanner
                // starts directly.
                if(AppSessionManager.getInstance(view.getContext()).isBuiltInBarcodeReader()) {
                    input = "";

                    new MaterialDialog.Builder(view.getContext())
                            .title(R.string.barcode)
                            .titleColor(Color.WHITE)
                            .inputType(android.text.InputType.TYPE_CLASS_TEXT)
                            .contentColor(Color.WHITE)
                            .input("", input.subSequence(0, input.length()), (dialog, input) ->  ignoreInput(dialog, input))
                            .backgroundColor(ContextCompat.getColor(view.getContext(), R.color.form_header_bg))
                            .positiveText(R.string.tamam)
                            .positiveColor(Color.WHITE)
                            .onPositive((dialog,action) -> submitBarcode(holder, view, dialog,action))
                            .negativeText(R.string.read_camera)
                            .negativeColor(Color.WHITE)
                            .onNegative((dialog,action) -> openBarcodeScanner(view, dialog,action))
                            .autoDismiss(false)
                            .show();
                }
                else {
                    Intent i = new Intent(view.getContext(), LoginQRCodeActivity.class);
                    if (host instanceof FormTemplate1Fragment) {
                        ((FormTemplate1Fragment) host).startActivityForResult(i, RequestCode.BARCODE_REQUEST_CODE.getValue());
                    } else if (host instanceof FormTemplateFragment) {
                        ((FormTemplateFragment) host).startActivityForResult(i, RequestCode.BARCODE_REQUEST_CODE.getValue());
                    }
                    else {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.barcode_not_open), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.service_path_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the row's ComboBoxBarcodeEvent, then opens the attribute's map URL in WebViewActivity
     * in map mode, requesting the result under WEB_VIEW_FOR_ASSET_SELECTED through the host
     * fragment.
     */
    private void openMap(ComboBoxViewHolder holder, Field field, View view) {

        EventBus.getDefault().post(new ComboBoxBarcodeEvent(holder.getAdapterPosition(), tabPosition, field.control.id));

        Intent i = new Intent(view.getContext(), WebViewActivity.class);
        i.putExtra("url", field.control.attribute.urlForMap);
        i.putExtra("isMap", true);

        if (host instanceof FormTemplate1Fragment) {
            ((FormTemplate1Fragment) host).startActivityForResult(i, RequestCode.WEB_VIEW_FOR_ASSET_SELECTED.getValue());
        } else if (host instanceof FormTemplateFragment) {
            ((FormTemplateFragment) host).startActivityForResult(i, RequestCode.WEB_VIEW_FOR_ASSET_SELECTED.getValue());
        }
        else {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.maps_not_openning), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Changes here only go one way: a hidden row gets height 0 and is never restored, and a
     * required row turns its header red. Because isReadonly is a Boolean, null counts as editable,
     * and the binder's readOnly flag then overrides it. High-contrast mode uses a red header
     * background with pixel padding instead of red text.
     */
    private void applyAttribute(Attribute attribute, ComboBoxViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = 0;
            holder.itemView.setLayoutParams(layoutParams);
        }
        holder.description.setEnabled(!Boolean.TRUE.equals(attribute.isReadonly));
        if (readOnly) {
            holder.description.setEnabled(false);
        }
        if(attribute.isRequired) {
            if (AppHelper.getInstance(activity).isHighTextContrast()){
                holder.header.setBackgroundColor(Color.RED);
                holder.header.setPadding(12, 10, 12, 10);
            } else {
                holder.header.setTextColor(Color.RED);
            }
        }
    }

    @Override
    public void bindViewHolder(final ComboBoxViewHolder holder, int position) {
        // Looks the field up by the holder's adapter position rather than the position argument,
        // so fields must be indexed the same way as the adapter's rows.
        final Field field = fields.get(holder.getAdapterPosition());

        // Alternating stripes: even positions such as 0 or 2 get form_row_bg_0, and odd ones such
        // as 3 get form_row_bg_1.
        if (holder.getAdapterPosition() % 2 == 0) {
            holder.panel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_0));
        } else {
            holder.panel.setBackgroundColor(ContextCompat.getColor(holder.getContext(), R.color.form_row_bg_1));
        }

        // A barcode-only field disables the panel so taps on it do not open the service screen,
        // and it hides the arrow.
        if (field.control.attribute != null && field.control.attribute.onlyUseBarcodeReader) {
            holder.panel.setEnabled(false);
            holder.arrowButton.setVisibility(View.GONE);
        }

        holder.header.setText(field.control.attribute != null ? field.control.attribute.placeholder : null);

        // Shows the control's display text, not its stored value.
        holder.description.setText(field.control.text);

        boolean isAttributeReadOnly = false;
        if (field.control.attribute != null) {


            Attribute attr = field.control.attribute;
            applyAttribute(attr, holder);

            isAttributeReadOnly = Boolean.TRUE.equals(field.control.attribute.isReadonly);
        }

        // Listeners are attached only when both the form and the attribute allow editing;
        // otherwise every tap on the row does nothing.
        if (!readOnly && !isAttributeReadOnly) {
            holder.panel.setOnClickListener(view -> openService(field, holder, view));

            // Offline mode hides the barcode button.
            if (AppSessionManager.getInstance(activity).isOfflineMode()) {
                holder.barcodeButton.setVisibility(View.GONE);
            }
            holder.barcodeButton.setOnClickListener(view -> scanBarcode(field, holder, view));

            // The map button appears only when the attribute has a non-empty map URL.
            if (field.control.attribute != null && !TextUtils.isEmpty(field.control.attribute.urlForMap)) {
                holder.mapButton.setVisibility(View.VISIBLE);
                holder.mapButton.setOnClickListener(view -> openMap(holder, field, view));
            } else {
                holder.mapButton.setVisibility(View.GONE);
            }
        }
        // Holders keep per-row changes that bindViewHolder never resets, such as zero height, red
        // headers and hidden buttons. Turning recycling off keeps them from showing up on another
        // field's row.
        holder.setIsRecyclable(false);
    }

    /**
     * One-second debounce. A tap at 5000 ms elapsed time sets lastClickTime to 5000; a tap at 5800
     * is refused because 800 is not over 1000, and one at 6001 passes. The initial 0 lets the
     * first tap through once the device has been up for more than a second.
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
    public ComboBoxViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_template_1_combo_box_with_barcode, parent, false);
        return new ComboBoxViewHolder(view);
    }

    /**
     * This binder accounts for a single row of the multi-type adapter.
     */
    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Caches the views of the combo-box-with-barcode layout once, so binding does not search the
     * layout again.
     */
    static class ComboBoxViewHolder extends UltimateRecyclerviewViewHolder {

        View root;
        TextView description;
        TextView header;
        LinearLayout panel;
        ImageView clearButton;
        ImageView barcodeButton;
        ImageView mapButton;
        ImageView arrowButton;

        public ComboBoxViewHolder(View view) {
            super(view);
            root = view;
            description = (TextView) view.findViewById(R.id.TxtDescription);
            header = (TextView) view.findViewById(R.id.TxtHeader);
            panel = (LinearLayout) view.findViewById(R.id.PnlComboBoxWithBarcodeItem);
            barcodeButton = (ImageView) view.findViewById(R.id.ImgBarcodeReader);
            mapButton = (ImageView) view.findViewById(R.id.ImgMap);
            clearButton = (ImageView) view.findViewById(R.id.ImgSpinnerClear);
            arrowButton = (ImageView) view.findViewById(R.id.ImgSpinnerRight);
        }
    }

}
