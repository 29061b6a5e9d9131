package app.tablelist;

import com.solrabex.beam.R;

/**
 * Runnable that updates UI to show an import error state.
 */
class ImportSelectionErrorTask implements Runnable {
    final ImportSelectionCallback callback;

    ImportSelectionErrorTask(ImportSelectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The header is optional. The service path field and its attribute must exist.
        if (callback.header != null) {
            callback.header.control.text2 = callback.adapter.fragment.getString(R.string.import_error);
        }
        // Mark error state on the service path field
        callback.servicePath.control.attribute.backgroundColor = "#FF0000";
        callback.servicePath.control.attribute.isError = true;
        callback.servicePath.control.attribute.isSuccess = false;
        // Rebinds only the failed row, with the section list as the payload.
        callback.adapter.notifyItemChanged(callback.position, callback.list);
    }
}
