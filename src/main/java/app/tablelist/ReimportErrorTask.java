/*
 * Applies the failed-import look for a ReimportFormCallback row: error status text on the header,
 * error color and flags on the ServicePath attribute, then a redraw of that row. It is run through
 * runOnUiThread.
 */
package app.tablelist;

import com.solrabex.beam.R;

/**
 * Runnable that updates UI to show an import error state for reimport.
 */
class ReimportErrorTask implements Runnable {
    final ReimportFormCallback callback;

    ReimportErrorTask(ReimportFormCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.header != null) {
            callback.header.control.text2 = callback.adapter.fragment.getString(R.string.import_error);
        }
        callback.servicePath.control.attribute.backgroundColor = "#FF0000";
        callback.servicePath.control.attribute.isError = true;
        callback.servicePath.control.attribute.isSuccess = false;
        callback.adapter.notifyItemChanged(callback.position, callback.list);
    }
}
