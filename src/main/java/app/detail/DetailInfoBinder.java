/*
 * Fills one detail-screen row with text and colors taken from the first field list of the Area at
 * the holder's adapter position. bindViewHolder first makes the parents of header1 and the eight
 * content lines visible again. It then colors the four header panels and texts from the "Header1"
 * field and copies text into each named TextView through setFieldText, which hides the TextView's
 * parent LinearLayout when no field has a matching control id. Last, the area's attribute decides
 * whether the whole row collapses to zero height. The holder looks up all views once when it is
 * created, so each bind only changes their state.
 */
package app.detail;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

/**
 * Always supplies exactly one row. The areas list is indexed by the holder's adapter position, so
 * that position must be a valid index into it.
 */
public class DetailInfoBinder extends DataBinder<DetailInfoBinder.InfoViewHolder> {

    UltimateDifferentViewTypeAdapter adapter;
    /**
     * Each Area carries a list of field lists; only the first inner list is read for this row.
     */
    List<Area> areas;
    Integer position;

    public DetailInfoBinder(UltimateDifferentViewTypeAdapter adapter, List<Area> areas, Integer position) {
        super(adapter);
        this.areas = areas;
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Finds the first field whose control id equals fieldID and shows its control text. The
     * field's own attribute may then hide just this TextView or recolor it. A non-empty textColor
     * goes through Color.parseColor, which throws IllegalArgumentException for strings it cannot
     * parse. With no matching field, the parent is cast to LinearLayout and hidden, so the
     * TextView must sit directly inside a LinearLayout.
     */
    private void setFieldText(List<Field> fields, TextView uiControl, String fieldID){
        Field field = Linq.stream(fields)
                .where(f -> DetailInfoBinder.isControlId(fieldID, f))
                .select(f -> f)
                .firstOrNull();

        if (field != null) {
            uiControl.setText(field.control.text);
            // VISIBLE is set before the attribute is checked, so a recycled holder whose view was
            // hidden on an earlier bind shows it again.
            uiControl.setVisibility(View.VISIBLE);
            if (field.attribute != null) {

                if(!field.attribute.visibility){
                    uiControl.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(field.attribute.textColor)){
                    uiControl.setTextColor(Color.parseColor(field.attribute.textColor));
                }
            }
        }
        else{
            LinearLayout parent = (LinearLayout) uiControl.getParent();
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * String.equals makes the match exact and case-sensitive; for example "content1" does not
     * match "Content1".
     */
    private static boolean isControlId(String fieldID, Field field) {
        return field.control.id.equals(fieldID);
    }

    /**
     * Uses the same exact comparison as isControlId and serves the header color lookup.
     */
    private static boolean hasControlId(String fieldID, Field field) {
        return field.control.id.equals(fieldID);
    }

    /**
     * Sets the item height to 0 instead of using GONE, so the row keeps its adapter slot but takes
     * no space. A visible attribute restores the wrap_content height.
     */
    private void hideIfHidden(Attribute attribute, InfoViewHolder holder) {
        // Both branches write the height back through setLayoutParams so a new layout pass
        // happens. The else branch undoes a zero height left on a recycled holder by an earlier
        // bind.
        if(!attribute.visibility){
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = 0;
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads colors from the attribute on the control, not the field's own attribute used by
     * setFieldText. One backgroundColor is applied to all four header panels and one textColor to
     * all four header texts. When the field is missing or a color string is empty, the current
     * colors stay as they are.
     */
    private void applyHeaderColors(List<Field> fields, String fieldID, InfoViewHolder holder){
        Field field = Linq.stream(fields)
                .where(f -> DetailInfoBinder.hasControlId(fieldID, f))
                .select(f -> f)
                .firstOrNull();

        if (field != null) {
            if(field.control != null && field.control.attribute != null) {
                if(!TextUtils.isEmpty(field.control.attribute.backgroundColor)){
                    holder.headerPanel1.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                    holder.headerPanel2.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                    holder.headerPanel3.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                    holder.headerPanel4.setBackgroundColor(Color.parseColor(field.control.attribute.backgroundColor));
                }

                if(!TextUtils.isEmpty(field.control.attribute.textColor)){
                    holder.header1.setTextColor(Color.parseColor(field.control.attribute.textColor));
                    holder.header2.setTextColor(Color.parseColor(field.control.attribute.textColor));
                    holder.header3.setTextColor(Color.parseColor(field.control.attribute.textColor));
                    holder.header4.setTextColor(Color.parseColor(field.control.attribute.textColor));
                }
            }
        }
    }

    @Override
    public void bindViewHolder(InfoViewHolder holder, int position) {
        // Uses holder.getAdapterPosition() rather than the position argument. An area with no
        // inner field lists makes get(0) throw IndexOutOfBoundsException.
        List<Field> fields = areas.get(holder.getAdapterPosition()).fields.get(0);
        // A recycled holder may keep lines hidden by an earlier bind, so all are shown first.
        for (TextView text : new TextView[]{holder.header1, holder.content1, holder.content2, holder.content3,
                holder.content4, holder.content5, holder.content6, holder.content7, holder.content8}) {
            ((View) text.getParent()).setVisibility(View.VISIBLE);
        }
        applyHeaderColors(fields, "Header1", holder);
        // Only header1 receives text; header2 to header4 get colors alone.
        setFieldText(fields, holder.header1,"Header1");
        setFieldText(fields, holder.content1,"Content1");
        setFieldText(fields, holder.content2,"Content2");
        setFieldText(fields, holder.content3,"Content3");
        setFieldText(fields, holder.content4,"Content4");
        setFieldText(fields, holder.content5,"Content5");
        setFieldText(fields, holder.content6,"Content6");
        setFieldText(fields, holder.content7,"Content7");
        setFieldText(fields, holder.content8,"Content8");
        // Label lines use the same lookup, but the reset loop above does not make their parents
        // visible again.
        setFieldText(fields, holder.contentLabel1,"ContentLabel1");
        setFieldText(fields, holder.contentLabel2,"ContentLabel2");
        setFieldText(fields, holder.contentLabel3,"ContentLabel3");
        setFieldText(fields, holder.contentLabel4,"ContentLabel4");
        setFieldText(fields, holder.contentLabel5,"ContentLabel5");
        setFieldText(fields, holder.contentLabel6,"ContentLabel6");
        setFieldText(fields, holder.contentLabel7,"ContentLabel7");
        setFieldText(fields, holder.contentLabel8,"ContentLabel8");
        // Row visibility comes from the area-level attribute, which hideIfHidden reads without a
        // null check, so every area needs one.
        hideIfHidden(areas.get(holder.getAdapterPosition()).attribute, holder);
    }

    @Override
    public InfoViewHolder newViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's root parameters resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_template_1_info, parent, false);
        return new InfoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // One row per binder; which area it shows depends on the adapter position, not on an item
        // index.
        return 1;
    }

    /**
     * Caches every header, content, label and header panel view of detail_template_1_info once, so
     * binds do no view lookups. An id missing from the layout leaves its field null.
     */
    static class InfoViewHolder extends UltimateRecyclerviewViewHolder {

        View rootView;
        TextView header1;
        TextView header2;
        TextView header3;
        TextView header4;
        TextView content1;
        TextView content2;
        TextView content3;
        TextView content4;
        TextView content5;
        TextView content6;
        TextView content7;
        TextView content8;
        TextView contentLabel1;
        TextView contentLabel2;
        TextView contentLabel3;
        TextView contentLabel4;
        TextView contentLabel5;
        TextView contentLabel6;
        TextView contentLabel7;
        TextView contentLabel8;
        RelativeLayout headerPanel1;
        RelativeLayout headerPanel2;
        RelativeLayout headerPanel3;
        RelativeLayout headerPanel4;

        public InfoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            header1 =  itemView.findViewById(R.id.txtHeader1);
            header2 =  itemView.findViewById(R.id.txtHeader2);
            header3 =  itemView.findViewById(R.id.txtHeader3);
            header4 =  itemView.findViewById(R.id.txtHeader4);
            content1 =  itemView.findViewById(R.id.txtContent1);
            content2 =  itemView.findViewById(R.id.txtContent2);
            content3 =  itemView.findViewById(R.id.txtContent3);
            content4 =  itemView.findViewById(R.id.txtContent4);
            content5 =  itemView.findViewById(R.id.txtContent5);
            content6 =  itemView.findViewById(R.id.txtContent6);
            content7 =  itemView.findViewById(R.id.txtContent7);
            content8 =  itemView.findViewById(R.id.txtContent8);
            contentLabel1 =  itemView.findViewById(R.id.txtContentLabel1);
            contentLabel2 =  itemView.findViewById(R.id.txtContentLabel2);
            contentLabel3 =  itemView.findViewById(R.id.txtContentLabel3);
            contentLabel4 =  itemView.findViewById(R.id.txtContentLabel4);
            contentLabel5 =  itemView.findViewById(R.id.txtContentLabel5);
            contentLabel6 =  itemView.findViewById(R.id.txtContentLabel6);
            contentLabel7 =  itemView.findViewById(R.id.txtContentLabel7);
            contentLabel8 =  itemView.findViewById(R.id.txtContentLabel8);
            headerPanel1 =  itemView.findViewById(R.id.PnlHeader1);
            headerPanel2 =  itemView.findViewById(R.id.PnlHeader2);
            headerPanel3 =  itemView.findViewById(R.id.PnlHeader3);
            headerPanel4 =  itemView.findViewById(R.id.PnlHeader4);
        }

    }
}
