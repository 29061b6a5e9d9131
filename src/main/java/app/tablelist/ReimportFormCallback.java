/*
 * Reports the result of a form-template re-import started from a row's refresh button, by writing
 * status into that row's Field objects and redrawing the row. Failure is handed to
 * ReimportErrorTask on the UI thread; success sets the header's status text and the ServicePath
 * attribute's success flags and color. onFinish clears the session's offline-error flag set when
 * the refresh began.
 */
package app.tablelist;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

import app.zenratro.service.AppSessionManager;
import app.callbacks.ResultCallback;

/**
 * Handles result of reimporting a FormTemplate.
 */
class ReimportFormCallback implements ResultCallback {

    final OfflineListFragment.OfflineAdapter adapter;
    final Field header;
    final Field servicePath;
    final int position;
    final List list;

    ReimportFormCallback(OfflineListFragment.OfflineAdapter adapter, Field header, Field servicePath, int position, List list) {
        this.adapter = adapter;
        this.header = header;
        this.servicePath = servicePath;
        this.position = position;
        this.list = list;
    }

    @Override
    public void onError(Object result) {
        adapter.fragment.dynamicActivity.runOnUiThread(new ReimportErrorTask(this));
    }

    @Override
    public void onSuccess(Object result) {
        if (header != null) {
            header.control.text2 = adapter.fragment.getString(R.string.import_success);
        }
        // Both flags are set together, matching how bindItem picks between the success and error
        // looks.
        servicePath.control.attribute.isSuccess = true;
        servicePath.control.attribute.isError = false;
        servicePath.control.attribute.backgroundColor = "#008000";
        adapter.notifyItemChanged(position, list);
    }

    @Override
    public void onFinish() {
        AppSessionManager.getInstance(adapter.fragment.getActivity()).setOfflineError(false);
    }
}
