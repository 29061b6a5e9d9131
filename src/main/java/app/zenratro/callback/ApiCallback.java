package app.zenratro.callback;

import android.content.Context;

import com.google.gson.Gson;
import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.results.ErrorResultModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit's callback for one request: a successful HTTP answer goes to handleResponse, which
 * passes the envelope on to the client callback. An HTTP error (with the server's ErrorMessage when
 * its body has one) or a failed connection goes to the client callback's onError (showing the
 * message when showError is set), then to its completion.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    private final Context context;
    private final ApiCallback2<?> callback;
    private final boolean showError;

    public ApiCallback(Context context, ApiCallback2<?> callback, boolean showError) {
        this.context = context;
        this.callback = callback;
        this.showError = showError;
        if (callback != null) {
            callback.onStart();
        }
    }

    public abstract void handleResponse(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            handleResponse(response);
        } else {
            ErrorResultModel error = readError(response);
            if (error != null && error.errorMessage != null) {
                fail(error.errorCode != null ? error.errorCode : response.code(), error.errorMessage);
            } else {
                fail(response.code(), response.message());
            }
        }
    }

    /** The server's error answer (ErrorCode, ErrorMessage), or null when the body is not one. */
    private static ErrorResultModel readError(Response<?> response) {
        try (ResponseBody body = response.errorBody()) {
            return body == null ? null : new Gson().fromJson(body.charStream(), ErrorResultModel.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        fail(0, context.getString(R.string.web_servis_hatasi));
    }

    private void fail(int code, String message) {
        if (callback != null) {
            callback.onError(code, message, showError);
            callback.onComplete();
        }
    }
}
