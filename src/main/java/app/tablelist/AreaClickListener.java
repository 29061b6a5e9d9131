/*
 * Click listener that captures an adapter, three Field values and a row position when built, then
 * forwards them with the clicked view to TableListAdapter.performRowClick, so each instance
 * carries one row's data.
 */
package app.tablelist;

import android.view.View;

import com.solrabex.zenratro.restApi.models.boysController.Field;

public final class AreaClickListener implements View.OnClickListener {
    public final Field first;
    public final Field second;
    public final Field third;
    /**
     * Row index fixed at construction; it is not read again from the view when clicked.
     */
    public final int position;
    public final TableListFragment4.TableListAdapter adapter;

    public AreaClickListener(
            final TableListFragment4.TableListAdapter adapter,
            final Field first,
            final Field second,
            final Field third,
            final int position) {
        this.adapter = adapter;
        this.first = first;
        this.second = second;
        this.third = third;
        this.position = position;
    }

    @Override
    public final void onClick(final View view) {
        // Passes the captured values and the clicked view to the adapter's static performRowClick.
        TableListFragment4.TableListAdapter.performRowClick(
                adapter, this.first, this.second, this.third, this.position, view);
    }
}
