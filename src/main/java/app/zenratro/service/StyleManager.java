/*
 * Supplies per-installation branding values and sends work order state changes through the shared
 * API service. changeWorkOrderState fills a parameter object from the session token and instance
 * name, enqueues the request, and routes the wrapped result to the caller's callback.
 * saveApplicationStyle stores the style JSON in SecurePrefs and getApplicationStyle parses it
 * back. The color and name getters read it on every call and fall back to bundled resources when a
 * value is absent or unparsable. Every method uses the static context set by the most recent
 * getInstance call.
 */
package app.zenratro.service;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.GenericResultModel;
import com.solrabex.zenratro.restApi.models.results.ChangeWorkOrderStateResult;
import com.solrabex.zenratro.restApi.models.results.GetApplicationStyleResult;
import com.solrabex.zenratro.restApi.parameters.ChangeWorkOrderStatuParameters;
import com.google.gson.Gson;

import retrofit2.Response;

import app.ui.SecurePrefs;

import app.zenratro.callback.ApiCallback2;

public class StyleManager extends ApiProvider {
    /**
     * Created eagerly; the context beside it is static and overwritten by each getInstance call,
     * so all callers share whichever context was passed last.
     */
    private static StyleManager instance = new StyleManager();
    private static Context context;

    private StyleManager() {
        super();
    }

    public static StyleManager getInstance(Context context) {
        StyleManager.context = context;
        return instance;
    }

    public void changeWorkOrderState(String url, int workOrderId, int statu, Object location, ApiCallback2<ChangeWorkOrderStateResult> callback) {
        ChangeWorkOrderStatuParameters parameters = new ChangeWorkOrderStatuParameters();

        parameters.token = AppSessionManager.getInstance(context).getToken();
        parameters.instanceName = AppSessionManager.getInstance(context).getInstanceName();
        parameters.workOrderId = workOrderId;
        parameters.statu = statu;
        parameters.location = location;

        // handleResponse picks onSuccess or onError from the body's hasError flag, and onComplete
        // runs after either branch.
        getApiService(context).changeWorkOrderState(url, parameters).enqueue(new app.zenratro.callback.ApiCallback<GenericResultModel<ChangeWorkOrderStateResult>>(context, callback, true) {
            @Override
            public void handleResponse(Response<GenericResultModel<ChangeWorkOrderStateResult>> response) {
                GenericResultModel<ChangeWorkOrderStateResult> resultModel = response.body();

                // A null body triggers neither onSuccess nor onError; only onComplete runs.
                if (resultModel != null) {
                    // This may be null even when hasError is false, and is then passed to
                    // onSuccess as null.
                    ChangeWorkOrderStateResult result = resultModel.result;

                    if (!resultModel.hasError) {
                        callback.onSuccess(result);
                    } else {
                        // The error code and message come from the response body itself, not from
                        // the HTTP status.
                        callback.onError(resultModel.errorCode, resultModel.errorMessage, true);
                    }
                }

                callback.onComplete();
            }
        });
    }

    /**
     * The string is stored as given under "ApplicationStyle"; nothing is parsed here, so malformed
     * content only shows up when getApplicationStyle reads it.
     */
    public void saveApplicationStyle(String json) {
        SecurePrefs prefs = SecurePrefs.getInstance(context, "ZenratroPrefs");
        prefs.getEditor().putString("ApplicationStyle", json).apply();
    }

    public GetApplicationStyleResult getApplicationStyle() {
        SecurePrefs prefs = SecurePrefs.getInstance(context, "ZenratroPrefs");
        String json = prefs.getPreferences().getString("ApplicationStyle", "");

        // The empty default means nothing was saved; returning null makes every getter use its
        // bundled resource.
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            GetApplicationStyleResult result = gson.fromJson(json, GetApplicationStyleResult.class);
            return result;
        }

        return null;
    }

    public int getColorPrimary() {
        int color;

        // The stored JSON is read and parsed again on each call; no parsed style is kept in
        // memory.
        GetApplicationStyleResult result = getInstance(context).getApplicationStyle();

        // Color.parseColor accepts strings such as "#FF0000", which gives 0xFFFF0000; a string it
        // rejects, such as "red2", throws, and the catch falls back to R.color.colorPrimary.
        if (result != null && !TextUtils.isEmpty(result.colorPrimary)) {
            try {
                color = Color.parseColor(result.colorPrimary);
            } catch (Exception ex) {
                color = ContextCompat.getColor(context, R.color.colorPrimary);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.colorPrimary);
        }

        return color;
    }

    public int getColorPrimaryDark() {
        int color;

        GetApplicationStyleResult result = getInstance(context).getApplicationStyle();

        // Same fallback rule as getColorPrimary, using the colorPrimaryDark field and resource.
        if (result != null && !TextUtils.isEmpty(result.colorPrimaryDark)) {
            try {
                color = Color.parseColor(result.colorPrimaryDark);
            } catch (Exception ex) {
                color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        }

        return color;
    }

    public String getApplicationName() {
        GetApplicationStyleResult result = getInstance(context).getApplicationStyle();

        // Offline mode overrides any stored name; online, a missing or empty applicationName falls
        // back to R.string.app_name.
        if (!AppSessionManager.getInstance(context).isOfflineMode()) {
            if (result != null && !TextUtils.isEmpty(result.applicationName)) {
                return result.applicationName;
            } else {
                return context.getResources().getString(R.string.app_name);
            }
        } else {
            return getOfflineAppName();
        }
    }

    public String getOfflineAppName() {
        return context.getString(R.string.app_name_offline);
    }

    public int getOfflineModeBackgroundColor() {
        int color;

        GetApplicationStyleResult result = getInstance(context).getApplicationStyle();

        // An empty or unparsable offlineModeBackgroundColor falls back to
        // R.color.offlineColorPrimary.
        if (result != null && !TextUtils.isEmpty(result.offlineModeBackgroundColor)) {
            try {
                color = Color.parseColor(result.offlineModeBackgroundColor);
            } catch (Exception ex) {
                color = ContextCompat.getColor(context, R.color.offlineColorPrimary);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.offlineColorPrimary);
        }

        return color;
    }
}
