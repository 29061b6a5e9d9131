/*
 * Binds a single list row showing two text fields and an image taken from one Area's control-id
 * fields. bindViewHolder takes the first field group of the Area at the holder's adapter position.
 * It fills the Content1 and Content2 texts, loads the image named by the ImagePath field, and then
 * collapses or restores the row from the Area's visibility flag.
 */
package app.detail;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;

public class ImageDataBinder extends DataBinder<ImageDataBinder.ImageViewHolder> {
    List<Area> areas;
    UltimateDifferentViewTypeAdapter adapter;
    Integer sectionId;

    public ImageDataBinder(UltimateDifferentViewTypeAdapter adapter, List<Area> areas, Integer sectionId) {
        super(adapter);
        this.areas = areas;
        this.adapter = adapter;
        this.sectionId = sectionId;
    }

    /**
     * Caches the text, panel and image views found in detail_template_1_image.
     */
    static class ImageViewHolder extends UltimateRecyclerviewViewHolder {
        View view;
        TextView content1Text;
        TextView content2Text;
        LinearLayout imagePanel;
        ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            content1Text = itemView.findViewById(R.id.txtContent1);
            content2Text = itemView.findViewById(R.id.txtContent2);
            imagePanel = itemView.findViewById(R.id.PnlImage);
            image = itemView.findViewById(R.id.ImgDetailImage);
        }
    }

    @Override
    public ImageViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.detail_template_1_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void bindViewHolder(ImageViewHolder holder, int position) {
        // The row is located through the holder's adapter position, and only the Area's first
        // field group is read; every field needs a non-null control for the id matching.
        List<Field> fields = areas.get(holder.getAdapterPosition()).fields.get(0);
        // The same helper fills both text views; when a Content id has no field, that view keeps
        // its previous text and visibility.
        bindTextField(fields, holder.content1Text,"Content1");
        bindTextField(fields, holder.content2Text,"Content2");
        // extracting data and binding image
        Field imagePathField = Linq.stream(fields)
                .where(f -> isImagePathField(f))
                .select(f -> asImagePathField(f))
                .firstOrNull();
        // Without an ImagePath field no load is started, and the ImageView keeps whatever it
        // showed before.
        if (imagePathField != null) {
            // The image address is the saved server address joined directly to the ImagePath text,
            // with nothing added in between. One of the two must therefore supply the separating
            // slash.
            AppHelper.getInstance(holder.getContext()).loadImage(AppSessionManager.getInstance(holder.getContext()).getServerAddress() + imagePathField.control.text, holder.image, ContextCompat.getDrawable(holder.getContext(), R.drawable.icon_user_profile));
        }

        // Sets the height to 0 or WRAP_CONTENT from the Area's attribute, which must be non-null.
        hideIfInvisible(areas.get(holder.getAdapterPosition()).attribute, holder);
    }

    @Override
    public int getItemCount(){return 1;}

    private static boolean matchesControlId(String controlId, Field f) {
        return f.control.id.equals(controlId);
    }

    /**
     * The content1Text parameter receives whichever TextView is passed, including Content2's. The
     * text colour must parse with Color.parseColor, and an empty colour keeps the current one.
     */
    private void bindTextField(List<Field> fields, TextView content1Text, String controlId) {
        Field textField = Linq.stream(fields)
                .where(f -> matchesControlId(controlId, f))
                .select(f -> asContentField(f))
                .firstOrNull();
        if (textField != null) {
            content1Text.setText(textField.control.text);
            content1Text.setVisibility(View.VISIBLE);

            Attribute attr = textField.attribute;
            if (attr != null) {
                if (!attr.visibility) content1Text.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(textField.attribute.textColor))
                    content1Text.setTextColor(Color.parseColor(textField.attribute.textColor));
            }
        }
    }

    private static boolean isImagePathField(Field f) { return f.control.id.equals("ImagePath"); }

    /**
     * Both branches write the height so a reused holder does not stay collapsed from an earlier
     * bind.
     */
    private void hideIfInvisible(Attribute attribute,ImageViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(params);
        }
    }

    private static Field asContentField(Field field){
        return field;
    }

    private static Field asImagePathField(Field field){
        return field;
    }
}
