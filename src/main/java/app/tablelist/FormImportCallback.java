/*
 * Reports the result of importing one form-template row of the offline list by writing status into
 * that row's Field objects and redrawing the row. Failure is handed to FormImportErrorTask on the
 * UI thread; success sets the header's status text and the ServicePath attribute's flags and color
 * directly. onFinish clears the session's offline-error flag that onItemClick set before the
 * fetch.
 */
package app.tablelist;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

import app.zenratro.service.AppSessionManager;
import app.callbacks.ResultCallback;

/**
 * Handles result of importing a FormTemplate item.
 * Marks success/error on the item.
 */
class FormImportCallback implements ResultCallback {

    final OfflineListFragment.OfflineAdapter adapter;
    final Field header;
    final Field servicePath;
    final int position;
    final List list;

    FormImportCallback(OfflineListFragment.OfflineAdapter adapter, Field header, Field servicePath, int position, List list) {
        this.adapter = adapter;
        this.header = header;
        this.servicePath = servicePath;
        this.position = position;
        this.list = list;
    }

    @Override
    public void onError(Object result) {
        // Mark error state on the item
        adapter.fragment.dynamicActivity.runOnUiThread(new FormImportErrorTask(this));
    }

    @Override
    public void onSuccess(Object result) {
        if (header != null) {
            header.control.text2 = adapter.fragment.getString(R.string.import_success);
        }
        servicePath.control.attribute.isSuccess = true;
        servicePath.control.attribute.isError = false;
        servicePath.control.attribute.backgroundColor = "#008000";
        // position and list go back unchanged to notifyItemChanged as the row index and the change
        // payload, so only this row is rebound.
        adapter.notifyItemChanged(position, list);
    }

    @Override
    public void onFinish() {
        AppSessionManager.getInstance(adapter.fragment.getActivity()).setOfflineError(false);
    }
}
