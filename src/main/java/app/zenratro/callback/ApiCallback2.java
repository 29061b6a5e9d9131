package app.zenratro.callback;

import android.content.Context;

import com.solrabex.beam.R;

import app.enums.DialogResponse;
import app.ui.AppHelper;

/**
 * What a caller of the services gets back. Every request ends with one completion, onComplete,
 * which also reaches onFinish and onCompleted; an error comes to onError(code, message,
 * showDialog), which shows the message when showDialog is set and goes on to onFailure(...),
 * onFailure() and onError().
 */
public abstract class ApiCallback2<T> {

    protected final Context context;

    public ApiCallback2(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(T result);

    public void onError(Integer code, String message, boolean showDialog) {
        if (showDialog && context != null) {
            AppHelper.getInstance(context).showDialogOnUi(context.getString(R.string.hata), message,
                    DialogResponse.Default.getValue());
        }
        onFailure(code, message, showDialog);
    }

    public void onFailure(Integer code, String message, boolean showDialog) {
        onFailure();
        onError();
    }

    public void onFailure() {
    }

    public void onError() {
    }

    public void onStart() {
    }

    public void onComplete() {
        onFinish();
        onCompleted();
    }

    public void onFinish() {
    }

    public void onCompleted() {
    }
}
