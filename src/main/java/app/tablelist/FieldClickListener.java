/*
 * Click listener that stores an OfflineAdapter, three Fields, a position, a raw sections list, a
 * field and an item holder when created, and hands them all with the clicked view to the adapter's
 * onItemClick. Its fields are final, so a click delivers the values captured at construction; the
 * sections list is kept by reference, so changes made to that list after construction are what
 * onItemClick receives.
 */
package app.tablelist;

import android.view.View;

import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

public final class FieldClickListener implements View.OnClickListener {
    public final OfflineListFragment.OfflineAdapter adapter;
    public final Field first;
    public final Field second;
    public final Field third;
    public final int position;
    public final List sections;
    public final Field field;
    public final OfflineListFragment.OfflineAdapter.ItemHolder holder;

    public FieldClickListener(OfflineListFragment.OfflineAdapter adapter, Field first, Field second,
                               Field third, int position, List sections, Field field, OfflineListFragment.OfflineAdapter.ItemHolder holder) {
        this.adapter = adapter;
        this.first = first;
        this.second = second;
        this.third = third;
        this.position = position;
        this.sections = sections;
        this.field = field;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Passes every captured value, plus the clicked view, to the adapter's onItemClick in
        // constructor order.
        this.adapter.onItemClick(
            this.first,
            this.second,
            this.third,
            this.position,
            this.sections,
            this.field,
            this.holder,
            view);
    }
}
