/*
 * Binds one row of a multi-view-type adapter: newViewHolder inflates the attachment layout, and
 * bindViewHolder takes the Field for the holder's adapter position from the shared fields list,
 * collapses the row when it is hidden, and hands a non-empty control value to the image view.
 */
package app.form;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ZoomableImageView;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

/**
 * Binds a form attachment row: the attached picture, whose Base64 content is the control value,
 * in a zoomable image view. The row takes no input; DynamicActivity.uploadAttachments sends and
 * restores these values.
 */
public class AttachmentBinder extends DataBinder<AttachmentBinder.AttachmentViewHolder> {

    private final List<Field> fields;

    public AttachmentBinder(UltimateDifferentViewTypeAdapter adapter, List<Field> fields) {
        super(adapter);
        this.fields = fields;
    }

    @Override
    public void bindViewHolder(AttachmentViewHolder holder, int position) {
        // The holder is never recycled, so a zero height or bitmap set here cannot carry over to
        // another field's row.
        holder.setIsRecyclable(false);
        // The shared list is indexed by the holder's position in the whole adapter, so its order
        // must match the adapter's rows.
        final Field field = fields.get(holder.getAdapterPosition());

        Attribute attribute = field.control.attribute;
        // Only an explicit false hides the row; a null visibility or a missing attribute leaves it
        // shown.
        if (attribute != null && Boolean.FALSE.equals(attribute.visibility)) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        }

        if (!TextUtils.isEmpty(field.control.value)) {
            try {
                holder.image.setBitmap(field.control.value);
            } catch (IllegalArgumentException notBase64) {
                // A value that is not Base64 leaves the image empty.
            }
        }
    }

    @Override
    public AttachmentViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_template_1_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // This binder counts as a single row in the adapter.
        return 1;
    }

    static class AttachmentViewHolder extends UltimateRecyclerviewViewHolder {
        ZoomableImageView image;

        public AttachmentViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ImgAttachment);
        }
    }
}
