/*
 * Fetches menu items for a screen mode and module from the server, and stores and reads one menu
 * JSON string in secure preferences. Every method uses the context most recently passed to
 * getInstance, so getInstance must be called first. Each call to getInstance replaces that context
 * for the one shared instance. fetchMenu returns at once, and its results reach the caller's
 * ApiCallback2 when the response arrives.
 */
package app.zenratro.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrabex.zenratro.restApi.models.GenericResultModel;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.restApi.parameters.GetMenuParameters;

import java.util.List;

import app.ui.SecurePrefs;
import app.zenratro.callback.ApiCallback;
import app.zenratro.callback.ApiCallback2;
import retrofit2.Response;

/**
 * Menus from the server by screen mode (app.enums.ScreenMode) and module, and the menu JSON kept
 * for offline use.
 */
public class MenuCache extends ApiProvider {

    @SuppressLint("StaticFieldLeak")
    private static final MenuCache instance = new MenuCache();
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private MenuCache() {
    }

    public static MenuCache getInstance(Context mContext) {
        context = mContext;
        return instance;
    }

    /**
     * The request carries the current session's token and instance name along with the given type
     * and module. It is queued, not run on the calling thread.
     */
    public void fetchMenu(int type, String module, final ApiCallback2<List<GetMenuResultItem>> callback) {
        AppSessionManager session = AppSessionManager.getInstance(context);
        GetMenuParameters parameters = new GetMenuParameters();
        parameters.token = session.getToken();
        parameters.instanceName = session.getInstanceName();
        parameters.module = module;
        parameters.type = type;
        getApiService(context).getMenu(parameters).enqueue(new ApiCallback<GenericResultModel<List<GetMenuResultItem>>>(context, callback, true) {
            @Override
            public void handleResponse(Response<GenericResultModel<List<GetMenuResultItem>>> response) {
                GenericResultModel<List<GetMenuResultItem>> responseModel = response.body();
                // A response with no body calls neither onSuccess nor onError. Only onComplete
                // runs for it.
                if (responseModel != null) {
                    if (!responseModel.hasError) {
                        callback.onSuccess(responseModel.result);
                    } else {
                        callback.onError(responseModel.errorCode, responseModel.errorMessage, true);
                    }
                }
                // Runs after success, after a server-reported error, and for an empty body, so the
                // caller can always end its loading state here.
                callback.onComplete();
            }
        });
    }

    public void saveMenu(String json) {
        // apply writes in the background under the same file and key that readCachedMenu reads,
        // and replaces any menu saved earlier.
        SecurePrefs.getInstance(context, "ZenratroPrefs").getEditor().putString("OfflineMenu", json).apply();
    }

    public String readCachedMenu() {
        // Returns an empty string, not null, when no menu has been saved.
        return SecurePrefs.getInstance(context, "ZenratroPrefs").getPreferences().getString("OfflineMenu", "");
    }
}
