/*
 * Keeps the app's login session settings in SecurePrefs files and wraps the REST calls made around
 * login. Callers share one instance through getInstance, which replaces the static Context on each
 * call, so every later read, write and request uses the context passed most recently. The server
 * list and user info are stored as Gson JSON strings and rebuilt on each read, so edits to a
 * returned list persist only through saveServerList. Each network method builds a parameter object
 * from its arguments and stored values, enqueues a Retrofit call, and turns the GenericResultModel
 * body into onSuccess or onError, followed by onComplete on the ApiCallback2. logout clears the
 * stored credentials and, when the app is not in offline mode, signs out of Google Sign-In.
 */
package app.zenratro.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.LoginServerItem;
import com.solrabex.zenratro.restApi.models.GenericResultModel;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.login.InstanceName;
import com.solrabex.zenratro.restApi.models.login.TextValue;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.restApi.models.results.ForgotMyPasswordResult;
import com.solrabex.zenratro.restApi.models.results.GetApplicationStyleResult;
import com.solrabex.zenratro.restApi.models.results.LicanceServerResult;
import com.solrabex.zenratro.restApi.parameters.AddOrUpdateUserDeviceParameters;
import com.solrabex.zenratro.restApi.parameters.ForgotMyPasswordParameters;
import com.solrabex.zenratro.restApi.parameters.GetUserDeviceStatusParameters;
import com.solrabex.zenratro.restApi.parameters.LicanceServerParameters;
import com.solrabex.zenratro.restApi.parameters.UserLoginParameters;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

import app.ui.SecurePrefs;
import app.ui.AppHelper;

import app.zenratro.callback.ApiCallback2;
import app.zenratro.callback.ApiCallback;

/**
 * Process-wide singleton holding session settings and server calls. Most values live in the
 * SecurePrefs file "ZenratroPrefs", but several use their own files ("OfflineMode", "OfflineError",
 * "offline_autho", "record_id", "service_path", "is_publickey"), so a getter must read the same
 * file its setter wrote.
 */
public class AppSessionManager extends ApiProvider {

    /**
     * Built eagerly when the class loads. The constructor is private, so getInstance only hands
     * out this object, and every caller shares one Gson and the one static context.
     */
    @SuppressLint("StaticFieldLeak")
    private static final AppSessionManager INSTANCE = new AppSessionManager();

    /**
     * Overwritten by every getInstance call and kept until the next one. logout casts it to
     * Activity. If it holds any other Context, that cast throws, the catch there absorbs it, and
     * the Google sign-out is skipped.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * One Gson serves every JSON read and write in this class: user info, the server list and the
     * barcode flag map.
     */
    private Gson gson;

    /**
     * Static and outside the prefs files, so it lasts only as long as the process. logout sets it
     * to false. PushRegistrationManager.isDeviceRegistered accepts it in place of the stored
     * logged-in flag.
     */
    public static boolean sessionActive = false;

    private AppSessionManager() {
        gson = new Gson();
    }

    /**
     * Returns the shared instance after storing the given context for all later calls, including
     * calls made through other references to the instance.
     */
    public static AppSessionManager getInstance(Context context) {
        appContext = context;
        return INSTANCE;
    }

    /**
     * The whole model is serialized under "User_Info", and getUserInfo deserializes it. A later
     * save replaces the earlier one entirely.
     */
    public void saveUserInfo(UserLoginResult model) {
        String json = gson.toJson(model);
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().
                putString("User_Info", json).apply();
    }

    public void setOfflineUsername(String username) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("username_offline", username).apply();
    }

    /**
     * Never returns null for an unset key. An empty stored string yields a new, blank
     * UserLoginResult, so callers must check its fields rather than null.
     */
    public UserLoginResult getUserInfo() {
        String loadedJson = SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getString("User_Info", "");

        if (TextUtils.isEmpty(loadedJson)) {
            return new UserLoginResult();
        } else {
            return gson.fromJson(loadedJson, UserLoginResult.class);
        }
    }

    /**
     * Stored in its own "OfflineError" file, so isOfflineError, which reads that same file, is the
     * only matching getter.
     */
    public void setOfflineError(boolean isError) {
        SecurePrefs.getInstance(appContext, "OfflineError").getEditor().putBoolean("OfflineError",isError).apply();
    }

    public void setOfflineMode(boolean offlineMode) {
        SecurePrefs.getInstance(appContext, "OfflineMode").getEditor().putBoolean("OfflineMode", offlineMode).apply();
    }

    /**
     * The parameter is unboxed for putInt, so it must not be null. getCompanyValue returns -1 when
     * nothing has been stored.
     */
    public void setCompanyValue(Integer companyValue) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putInt("company_value", companyValue).apply();
    }

    public Integer getCompanyValue() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getInt("company_value", -1);
    }
    /**
     * The username itself is the key in the "offline_autho" file, which gives one flag per user.
     * isOfflineAuthorized(userCode) must be given the same string to read the flag back.
     */
    public void setOfflineAuthorized(String username, boolean isOfflineMode) {
        SecurePrefs.getInstance(appContext, "offline_autho").getEditor().putBoolean(username, isOfflineMode).apply();
    }

    public void setLoginLanguage(String language) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("loginLanguage", language).apply();
    }

    /**
     * Stores the argument under "version". getVersion returns it, or an empty string if it was
     * never set.
     */
    public void setVersion(String language) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("version", language).apply();
    }

    /**
     * When nothing is stored, falls back to the display name of the JVM default locale. For
     * example, default en_US gives "English", and setLanguage then picks Locale.ENGLISH.
     * setLanguage saves the value only when a server exists, so with an empty server list this
     * fallback is recomputed and reapplied on every call.
     */
    public String getLoginLanguage() {
        String language = SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getString("loginLanguage", "");

        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getDisplayLanguage();

            setLanguage(language);
        }

        return language;
    }

    public String getVersion() {
        String language = SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getString("version", "");

        return language;
    }

    public void setLoginUserName(String userName) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("loginUserName", userName).apply();
    }

    public String getLoginUserName() {
        String loginUserName = SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getString("loginUserName", "");
        return loginUserName;
    }

    /**
     * Maps display names and codes, in both underscore and hyphen forms, to a Locale. For example,
     * "pt-PT" gives new Locale("pt"), "zh-TW" gives Locale.TAIWAN and "zh-CHT" gives
     * Locale.CHINESE. Any unmatched string falls to new Locale("en"). A null argument throws,
     * because switch on a null String does. The locale becomes the JVM default and is pushed into
     * the context's resources.
     */
    public void setLanguage(String language) {
        Locale locale = null;
        switch (language) {
            case "T\u00fcrk\u00e7e":
            case "tr_TR":
            case "tr-TR":
            case "tr":
                locale = new Locale("tr");
                Locale.setDefault(locale);
                break;
            case "English":
            case "en_US":
            case "en-US":
            case "en":
                locale = Locale.ENGLISH;
                Locale.setDefault(locale);
                break;
            case "Chinese":
            case "zh_CHT":
            case "zh-CHT":
            case "zh":
                locale = Locale.CHINESE;
                Locale.setDefault(locale);
                break;
            case "zh_TW":
            case "zh-TW":
                locale = Locale.TAIWAN;
                Locale.setDefault(locale);
                break;
            case "Portuguese":
            case "portugu\u00eas":
            case "pt_PT":
            case "pt-PT":
                locale = new Locale("pt");
                Locale.setDefault(locale);
                break;
            default:
                locale = new Locale("en");
                Locale.setDefault(locale);
                break;
        }
        // The raw input string, not the resolved locale, is saved, and only once at least one
        // server is stored. getLoginLanguage later returns exactly this string.
        List<LoginServerItem> list = getServerList();
        if (!list.isEmpty()) {
            setLoginLanguage(language);
        }
        // Works on a copy of the current configuration so that the original object is not changed.
        // The chosen locale is then applied to the context's Resources, so later getString calls
        // resolve in that language.
        Resources resources = appContext.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;

        // The temporary Resources only serves to provide the configuration and display metrics
        // that updateConfiguration receives on the next line.
        Resources resources2 = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
        appContext.getResources().updateConfiguration(resources2.getConfiguration(), resources2.getDisplayMetrics());

    }

    public void setInstanceName(String instanceName) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("instanceName", instanceName).apply();
    }


    public void setCompanyId(String companyId) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("companyId", companyId).apply();
    }

    /**
     * Kept in a separate "record_id" file, apart from the main settings.
     */
    public void setRecordId(int recordId) {
        SecurePrefs.getInstance(appContext, "record_id").getEditor().putInt("record_id", recordId).apply();
    }

    public void setToken(String token) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("token", token).apply();
    }

    public void setBuiltInBarcodeReader(boolean isBuiltInBarcodeReader) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean("BuiltInBarcodeReader", isBuiltInBarcodeReader).apply();
    }

    public void setUsername(String username) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("username", username).apply();
    }

    public void setServerAddress(String serverAddress) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("serverAddress", serverAddress).apply();
    }

    /**
     * The "service_path" file also holds the negative-barcode-ready JSON map, so clearing this
     * file would drop both.
     */
    public void setServicePath(String servicePath) {
        SecurePrefs.getInstance(appContext, "service_path").getEditor().putString("service_path", servicePath).apply();
    }

    public void setSslPublicKey(String sslPublicKey) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("boys_ssl_public_key", sslPublicKey).apply();
    }

    public void setSslPinging(boolean sslPinging) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean("boys_ssl_pinging", sslPinging).apply();
    }

    /**
     * Writes a fresh map with one entry over the stored JSON, so entries for any other addresses
     * are dropped. For example, setting "a" to true and then "b" to false leaves only {"b":false},
     * and isNegativeBarcodeReady then reports false for "a".
     */
    public void setBarcodeReadyFlag(String serverAddress, boolean flag) {
        HashMap<String, Boolean> map = new HashMap<>();
        map.put(serverAddress, flag);

        String json = gson.toJson(map);
        SecurePrefs.getInstance(appContext, "service_path").getEditor().putString("notification_negative_barcode_ready", json).apply();
    }

    /**
     * Reads the address map from "service_path", removes the entry, and writes the map back
     * through the same preferences' own editor. When nothing is stored, it does nothing.
     * removeServer calls it before dropping a server.
     */
    @SuppressLint("CommitPrefEdits")
    private void removeNotificationFlag(String address) {
        SharedPreferences prefs = SecurePrefs.getInstance(appContext, "service_path").getPreferences();
        String savedJson = prefs.getString("notification_negative_barcode_ready", "");
        if (!TextUtils.isEmpty(savedJson)) {
            Type type = new TypeToken<HashMap<String, Boolean>>() {
            }.getType();
            HashMap<String, Boolean> map = gson.fromJson(savedJson, type);
            map.remove(address);
            prefs.edit().putString("notification_negative_barcode_ready", gson.toJson(map)).apply();
        }
    }

    public void setPublicKeyFlag(boolean isNew) {
        SecurePrefs.getInstance(appContext, "is_publickey").getEditor().putBoolean("is_publickey", isNew).apply();
    }

    /**
     * Defaults to an empty string. URLUtil.isValidUrl rejects that, so the fetch methods make no
     * request until an address has been set.
     */
    public String getServerAddress() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("serverAddress", "");
    }

    /**
     * Returns a new list on every call, and an empty ArrayList when nothing is stored. Callers
     * change the list and pass it to saveServerList to persist the change.
     */
    public List<LoginServerItem> getServerList() {
        String savedJson = SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("ZenraTroServerList", "");
        List<LoginServerItem> list = new ArrayList<>();
        if (!TextUtils.isEmpty(savedJson)) {
            Type type = new TypeToken<ArrayList<LoginServerItem>>() {
            }.getType();
            list = gson.fromJson(savedJson, type);
        }
        return list;
    }

    public String getServerListJson() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("ZenraTroServerList", "");
    }

    /**
     * Returns null only when the list is empty. Otherwise selectedItem goes straight to list.get,
     * so a negative or too-large index throws IndexOutOfBoundsException. For example, with two
     * servers, index 1 returns the second one.
     */
    public LoginServerItem getServerItem(int selectedItem) {
        List<LoginServerItem> list = getServerList();
        if (list.size() > 0) {
            return list.get(selectedItem);
        }
        return null;
    }

    /**
     * A negative index removes nothing but still rewrites the unchanged list. A valid index first
     * clears that server's barcode flag, then removes the server and saves the list. An index past
     * the end throws before anything is saved.
     */
    public void removeServer(int selectedItem) {
        List<LoginServerItem> list = getServerList();
        if (selectedItem >= 0) {
            if (list.size() > 0) {
                LoginServerItem item = list.get(selectedItem);
                removeNotificationFlag(item.ServerAddress);
                list.remove(selectedItem);
            }
        }
        saveServerList(list);
    }

    /**
     * A negative selectedItem appends the item, so three servers become four. An index of zero or
     * more replaces that position. On an empty list, a non-negative index adds nothing, and the
     * empty list is saved again.
     */
    public void saveServer(LoginServerItem item, int selectedItem) {

        List<LoginServerItem> list = getServerList();

        if (selectedItem >= 0) {
            if (list.size() > 0) {
                list.set(selectedItem, item);
            }
        } else {
            list.add(item);
        }

        saveServerList(list);
    }

    /**
     * Replaces the whole stored JSON list. getServerList and getServerListJson both read this key.
     */
    public void saveServerList(List<LoginServerItem> list) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("ZenraTroServerList", gson.toJson(list)).apply();
    }

    public void setPassword(String password) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("password", password).apply();
    }

    /**
     * The key is the result of AppHelper.encodeBase64 applied to "Remember_me", not the literal
     * text, so getRememberMe must build the key the same way to find the value.
     */
    public void setRememberMe(Boolean isRemember) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean(AppHelper.getInstance(appContext).encodeBase64("Remember_me"), isRemember).apply();
    }

    public Boolean getRememberMe() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean(AppHelper.getInstance(appContext).encodeBase64("Remember_me"), false);
    }

    /** A user chose "remember me" and a login with its user name and password succeeded. */
    public boolean hasSavedCredentials() {
        // getUsername defaults to "BOYS" when nothing is stored, so its emptiness check passes on
        // a fresh store. An explicit empty username, as logout writes, makes this check fail.
        return getRememberMe() && isLoggedIn() && !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword());
    }

    /** An online login was kept for offline use. */
    public boolean hasOfflineData() {
        // Reads the raw key with an empty default. getOfflineUsername defaults to "BOYS" instead,
        // so checking that getter for emptiness would report data even when none exists.
        return !TextUtils.isEmpty(SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("username_offline", ""));
    }

    public boolean isSslPinging() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean("boys_ssl_pinging", false);
    }

    public boolean isBuiltInBarcodeReader() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean("BuiltInBarcodeReader", false);
    }

    public boolean isNegativeBarcodeReady() {
        SharedPreferences prefs = SecurePrefs.getInstance(appContext, "service_path").getPreferences();
        String savedJson = prefs.getString("notification_negative_barcode_ready", "");
        if (!TextUtils.isEmpty(savedJson)) {
            Type type = new TypeToken<HashMap<String, Boolean>>() {
            }.getType();
            HashMap<String, Boolean> map = gson.fromJson(savedJson, type);
            Boolean flag = map.get(getServerAddress());
            if (flag != null) {
                return flag.booleanValue();
            }
        }
        return false;
    }

    public boolean isPublicKeyFlag() {
        return SecurePrefs.getInstance(appContext, "is_publickey").getPreferences().getBoolean("is_publickey", false);
    }

    public String getSslPublicKey() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("boys_ssl_public_key", "");
    }

    public String getInstanceName() {
        // Defaults to "ZENRATRO" when unset. PushRegistrationManager reads the same key with the
        // same default, so the two must stay in step.
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("instanceName", "ZENRATRO");
    }

    public String getCompanyId() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("companyId", "");
    }

    /**
     * The default "BOYS" is returned when no offline username was saved. hasOfflineData relies on
     * the raw key instead of this getter.
     */
    public String getOfflineUsername() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("username_offline", "BOYS");
    }

    public String getUsername() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("username", "BOYS");
    }

    public String getToken() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("token", "");
    }

    public String getPassword() {
        String password = SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getString("password", "");
        return password;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean("is_logged_in", isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean("is_logged_in", false);
    }

    /**
     * Reads the per-user flag that setOfflineAuthorized stored under the same string. An unknown
     * user gives false.
     */
    public boolean isOfflineAuthorized(String userCode) {
        return SecurePrefs.getInstance(appContext, "offline_autho").getPreferences().getBoolean(userCode, false);
    }

    public boolean isOfflineError() {
        return SecurePrefs.getInstance(appContext, "OfflineError").getPreferences().getBoolean("OfflineError", false);
    }

    public boolean isOfflineMode() {
        return SecurePrefs.getInstance(appContext, "OfflineMode").getPreferences().getBoolean("OfflineMode", false);
    }

    /**
     * getUsername is read when this runs. After logout has emptied the username, the former user's
     * offline authorization is no longer reached, so this must run before logout for that flag to
     * be cleared.
     */
    public void clearOfflineState() {
        setOfflineMode(false);
        setOfflineError(false);
        setOfflineAuthorized(getUsername(),false);
    }

    /**
     * Creates the key once and returns the stored value on every later call. If none is stored, it
     * polls for the push registration id, which can block the calling thread for up to about three
     * seconds. If no id turns up, it falls back to a random UUID. The chosen value is saved, so
     * the key stays the same on later calls.
     */
    public String getCryptoKey() {
        String cryptoId = SecurePrefs.getInstance(appContext, "ZenratroPrefs")
                .getPreferences().getString("boys_crypto_key", "");
        if (TextUtils.isEmpty(cryptoId)) {
            // The holder gives the lambda a value it can write, which is then read after the
            // lambda returns.
            AtomicReference<String> regId = new AtomicReference<>("");
            Thread t = new Thread(() -> waitForRegId(regId));
            // run() executes on the calling thread, so the registration id is awaited here
            t.run();

            cryptoId =  regId.get();

            // Reached when waitForRegId found no id in any of its three reads.
            if (TextUtils.isEmpty(cryptoId)) {
                cryptoId = UUID.randomUUID().toString();
            }
            SecurePrefs.getInstance(appContext,"ZenratroPrefs")
                    .getEditor().putString("boys_crypto_key", cryptoId).apply();
        }
        return cryptoId;
    }

    /**
     * With an invalid server address, the callback is never invoked, not even onComplete. The same
     * holds for the other fetch methods below.
     */
    public void fetchStringMap(String instaceName, final ApiCallback2<HashMap<String, String>> callback) {
        // Unlike the fetch methods below, this one checks only isValidUrl and not the length,
        // which gives the same result for an empty address.
        if (URLUtil.isValidUrl(getServerAddress())) {
            InstanceName param = new InstanceName();
            param.instanceName = instaceName;
            // handleResponse is overridden for this call only. The flag passed to ApiCallback is
            // the same one that onError receives below.
            getApiService(appContext).getStringMap(param).enqueue(new ApiCallback<GenericResultModel<HashMap<String, String>>>(appContext, callback, false) {
                @Override
                public void handleResponse(Response<GenericResultModel<HashMap<String, String>>> response) {
                    GenericResultModel<HashMap<String, String>> responseModel = response.body();
                    // A null body calls neither onSuccess nor onError. Only onComplete runs, in this
                    // and every response handler below.
                    if (responseModel != null) {
                        if (!responseModel.hasError) {
                            callback.onSuccess(responseModel.result);
                        } else {
                            callback.onError(responseModel.errorCode, responseModel.errorMessage, false);
                        }
                    }
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * Requests the application style for the given instance name. Success and error go to the
     * callback in the same way as in fetchStringMap.
     */
    public void fetchApplicationStyle(String instanceName, final ApiCallback2<GetApplicationStyleResult> callback) {
        String serverAddress = getServerAddress();
        if (serverAddress.length() > 0 && URLUtil.isValidUrl(serverAddress)) {
            InstanceName param = new InstanceName();
            param.instanceName = instanceName;
            getApiService(appContext).getApplicationStyle(param).enqueue(new ApiCallback<GenericResultModel<GetApplicationStyleResult>>(appContext, callback, false) {
                @Override
                public void handleResponse(Response<GenericResultModel<GetApplicationStyleResult>> response) {
                    GenericResultModel<GetApplicationStyleResult> responseModel = response.body();
                    if (responseModel != null) {
                        if (!responseModel.hasError) {
                            callback.onSuccess(responseModel.result);
                        } else {
                            callback.onError(responseModel.errorCode, responseModel.errorMessage, false);
                        }
                    }
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * Requests the text values for the instance. This call passes true to both ApiCallback and
     * onError.
     */
    public void fetchTextValues(String instanceName, final ApiCallback2<List<TextValue>> callback) {
        String serverAddress = getServerAddress();
        if (serverAddress.length() > 0 && URLUtil.isValidUrl(serverAddress)) {
            InstanceName param = new InstanceName();
            param.instanceName = instanceName;
            getApiService(appContext).getTextValues(param).enqueue(new ApiCallback<GenericResultModel<List<TextValue>>>(appContext, callback, true) {
                @Override
                public void handleResponse(Response<GenericResultModel<List<TextValue>>> response) {
                    GenericResultModel<List<TextValue>> responseModel = response.body();
                    if (responseModel != null) {
                        if (!responseModel.hasError) {
                            callback.onSuccess(responseModel.result);
                        } else {
                            callback.onError(responseModel.errorCode, responseModel.errorMessage, true);
                        }
                    }
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * Sends the request without checking the server address. The instance name and token come from
     * stored prefs, so before a login it sends the "ZENRATRO" default and an empty token.
     */
    public void updateUserDevice(String nativeDeviceId, int status, final ApiCallback2<String> callback) {

        AddOrUpdateUserDeviceParameters param = new AddOrUpdateUserDeviceParameters();
        param.instanceName = getInstanceName();
        param.token = getToken();
        param.deviceId = nativeDeviceId;
        param.deviceType = 1;
        param.status = status;

        getApiService(appContext).addOrUpdateUserDevice(param).enqueue(new ApiCallback<GenericResultModel<String>>(appContext, callback, true) {
            @Override
            public void handleResponse(Response<GenericResultModel<String>> response) {
                GenericResultModel<String> responseModel = response.body();
                if (responseModel != null) {
                    if (!responseModel.hasError) {
                        callback.onSuccess(responseModel.result);
                    } else {
                        callback.onError(responseModel.errorCode, responseModel.errorMessage, true);
                    }
                }
                callback.onComplete();
            }
        });
    }

    /**
     * Sends the same instance name, token and device id as updateUserDevice, but only when the
     * stored server address is valid.
     */
    public void fetchDeviceStatus(String nativeDeviceId, final ApiCallback2<Boolean> callback) {

        String serverAddress = getServerAddress();
        if (serverAddress.length() > 0 && URLUtil.isValidUrl(serverAddress)) {
            GetUserDeviceStatusParameters param = new GetUserDeviceStatusParameters();
            param.instanceName = getInstanceName();
            param.token = getToken();
            param.deviceId = nativeDeviceId;

            getApiService(appContext).getUserDeviceStatus(param).enqueue(new ApiCallback<GenericResultModel<Boolean>>(appContext, callback, true) {
                @Override
                public void handleResponse(Response<GenericResultModel<Boolean>> response) {
                    GenericResultModel<Boolean> responseModel = response.body();
                    if (responseModel != null) {
                        if (!responseModel.hasError) {
                            callback.onSuccess(responseModel.result);
                        } else {
                            callback.onError(responseModel.errorCode, responseModel.errorMessage, true);
                        }
                    }
                    callback.onComplete();
                }
            });
        }
    }

    /**
     * Reads the id at most three times and sleeps one second after each empty read. For example,
     * empty, empty, then a value means two sleeps, about two seconds. An interrupt is printed and
     * the loop goes on.
     */
    private static void waitForRegId(AtomicReference<String> regId) {
        int cnt = 0;
        while (cnt < 3) {
            regId.set(PushRegistrationManager.getInstance(appContext).getRegId());
            if (TextUtils.isEmpty(regId.get())) {
                cnt++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }

    /**
     * The public-key flag is set to true before the request, whatever its outcome. The body is the
     * result itself, not a GenericResultModel, so onError is never called from here, and a null
     * body leads only to onComplete.
     */
    public void checkLicense(LicanceServerParameters param, final ApiCallback2<LicanceServerResult> callback) {
        setPublicKeyFlag(true);
        getApiService(appContext).getLicanceServer(param).enqueue(new ApiCallback<LicanceServerResult>(appContext, callback, true) {
            @Override
            public void handleResponse(Response<LicanceServerResult> response) {
                LicanceServerResult result = response.body();
                if (result != null) {
                    callback.onSuccess(result);
                }
                callback.onComplete();
            }
        });
    }

    /**
     * The culture comes from getLoginLanguage, which may also apply a default locale as a side
     * effect when none is stored.
     */
    public void forgotPassword(String instanceName, String userCode, int sendingType, int companyId, final ApiCallback2<ForgotMyPasswordResult> callback) {
        ForgotMyPasswordParameters parameters = new ForgotMyPasswordParameters();
        parameters.instanceName = instanceName;
        parameters.userCode = userCode;
        parameters.sendingType = sendingType;
        parameters.companyId = companyId;
        parameters.culture = getLoginLanguage();

        getApiService(appContext).forgotMyPassword(parameters).enqueue(new ApiCallback<GenericResultModel<ForgotMyPasswordResult>>(appContext, callback, true) {
            @Override
            public void handleResponse(Response<GenericResultModel<ForgotMyPasswordResult>> response) {
                GenericResultModel<ForgotMyPasswordResult> responseModel = response.body();
                if (responseModel != null) {
                    if (!responseModel.hasError) {
                        callback.onSuccess(responseModel.result);
                    } else {
                        callback.onError(responseModel.errorCode, responseModel.errorMessage, true);
                    }
                }
                callback.onComplete();
            }
        });
    }

    /**
     * Stores the server address before sending, so getServerAddress returns the new value even if
     * this login fails. Nothing from the result is stored here.
     */
    public void login(String serverAddress, String userId, String password, String instanceName, int companyId, String token, int tokenType, final ApiCallback2<UserLoginResult> apiCallback) {
        setServerAddress(serverAddress);
        UserLoginParameters parameters = new UserLoginParameters();
        parameters.companyId = companyId;
        parameters.culture = getLoginLanguage();
        parameters.instanceName = instanceName;
        parameters.userId = userId;
        parameters.password = password;
        parameters.authenticationType = tokenType;
        parameters.deviceToken = token;

        getApiService(appContext).userLogin(parameters).enqueue(new ApiCallback<GenericResultModel<UserLoginResult>>(appContext, apiCallback, true) {
            @Override
            public void handleResponse(Response<GenericResultModel<UserLoginResult>> response) {
                GenericResultModel<UserLoginResult> responseModel = response.body();
                if (responseModel != null) {
                    UserLoginResult result = responseModel.result;
                    if (!responseModel.hasError) {
                        apiCallback.onSuccess(result);
                    } else {
                        apiCallback.onError(responseModel.errorCode, responseModel.errorMessage, true);
                    }
                }
                apiCallback.onComplete();
            }
        });
    }

    /**
     * On a server error, the server's errorCode and errorMessage are replaced with code 1 and the
     * R.string.hata text.
     */
    public void loginWithController(String username, BoysController controller, final ApiCallback2<UserLoginResult> apiCallback) {
        getApiService(appContext).controllerLogin(username, controller).enqueue(new ApiCallback<GenericResultModel<UserLoginResult>>(appContext, apiCallback, true) {
            @Override
            public void handleResponse(Response<GenericResultModel<UserLoginResult>> response) {
                GenericResultModel<UserLoginResult> responseModel = response.body();
                if (responseModel != null) {
                    UserLoginResult result = responseModel.result;
                    if (!responseModel.hasError) {
                        apiCallback.onSuccess(result);
                    } else {
                        apiCallback.onError(1, appContext.getString(R.string.hata), true);
                    }
                }
                apiCallback.onComplete();
            }
        });
    }

    /**
     * The token survives only when fullLogout is false. The logged-in flag, username, password and
     * login username are always cleared. In offline mode, the Google sign-out is skipped.
     */
    public void logout(boolean fullLogout) {
        sessionActive = false;
        setLoggedIn(false);
        if (fullLogout) {
            setToken("");
        }
        setUsername("");
        setPassword("");
        setLoginUserName("");

        if (!isOfflineMode()) {
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.
                        Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                        requestIdToken(appContext.getString(R.string.server_client_id)).
                        requestEmail().
                        build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(appContext, gso);
                // The listener is bound to the context cast to Activity. Any exception on this
                // path, including from the cast, is caught and ignored.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener((Activity) appContext, AppSessionManager::onSignOutComplete);
            } catch (Exception e) {
            }
        }
    }

    private static void onSignOutComplete(Task<Void> task) {

    }
}
