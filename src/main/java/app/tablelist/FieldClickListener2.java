package app.tablelist;

import android.view.View;

import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

// Forwards a row click to the adapter together with the captured row state
public final class FieldClickListener2 implements View.OnClickListener {
    /**
     * Row state is captured when the listener is built, so a click acts on those fields rather
     * than on what the holder shows later.
     */
    public final SubTemplateFragment.RowAdapter adapter;
    public final List fields;
    public final Field firstField;
    public final Field secondField;
    public final Field thirdField;
    public final SubTemplateFragment.RowAdapter.ItemViewHolder holder;
    public final boolean flag;
    public final Field fourthField;

    public FieldClickListener2(SubTemplateFragment.RowAdapter adapter, List fields, Field firstField, Field secondField, Field thirdField, SubTemplateFragment.RowAdapter.ItemViewHolder holder, boolean flag, Field fourthField) {
        this.adapter = adapter;
        this.fields = fields;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.holder = holder;
        this.flag = flag;
        this.fourthField = fourthField;
    }

    @Override
    public final void onClick(View view) {
        // Arguments are passed in constructor order, with the clicked view last. This order must
        // match the adapter's applyRejectedRow.
        adapter.applyRejectedRow(fields, firstField, secondField, thirdField, holder, flag, fourthField, view);
    }
}
