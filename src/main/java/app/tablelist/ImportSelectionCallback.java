/*
 * Reports the result of re-fetching one DefaultSelectionList row's module, which bindItem starts
 * from the row's refresh button. Failure goes to ImportSelectionErrorTask on the UI thread.
 * Success sets the header's status text, records the path in the fragment's importedPaths and
 * marks the ServicePath attribute as succeeded before redrawing the row. onFinish clears the
 * session's offline-error flag that the refresh button set.
 */
package app.tablelist;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

import app.zenratro.service.AppSessionManager;
import app.callbacks.ResultCallback;

/**
 * Callback invoked after attempting to re-import a selection list.
 */
class ImportSelectionCallback implements ResultCallback {

    final OfflineListFragment.OfflineAdapter adapter;
    final Field header;
    final String serverPath;
    final Field servicePath;
    final int position;
    final List list;

    /**
     * The String argument named servicePath is stored as serverPath, and the Field argument is
     * stored as servicePath.
     */
    ImportSelectionCallback(OfflineListFragment.OfflineAdapter adapter, Field header, String servicePath, Field servicePathField, int position, List list) {
        this.adapter = adapter;
        this.header = header;
        this.serverPath = servicePath;
        this.servicePath = servicePathField;
        this.position = position;
        this.list = list;
    }

    @Override
    public void onError(Object result) {
        // Delegate error handling to a runnable
        adapter.fragment.dynamicActivity.runOnUiThread(new ImportSelectionErrorTask(this));
    }

    @Override
    public void onSuccess(Object result) {
        if (header != null) {
            header.control.text2 = adapter.fragment.getString(R.string.import_success);
        }
        // The contains check keeps importedPaths free of duplicates; importFrom later skips any
        // DefaultSelectionList row whose path is found there.
        if (!adapter.fragment.importedPaths.contains(serverPath)) {
            adapter.fragment.importedPaths.add(serverPath);
        }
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
