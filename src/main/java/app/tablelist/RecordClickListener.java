package app.tablelist;

import android.view.View;

import com.solrabex.zenratro.restApi.models.boysController.Field;

/**
 * Keeps the three fields and the position captured at construction, and passes them to the
 * adapter's handleItemClick on every click.
 */
public final class RecordClickListener implements View.OnClickListener {

    public final TableListFragment3.TableListAdapter adapter;
    public final Field field1;
    public final Field field2;
    public final Field field3;
    public final int position;

    public RecordClickListener(TableListFragment3.TableListAdapter adapter, Field field1, Field field2, Field field3, int position) {
        this.adapter = adapter;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.handleItemClick(this.field1, this.field2, this.field3, this.position, view);
    }
}
