package app.zenratro.service;

import com.solrabex.zenratro.restApi.models.FileUrl;
import com.solrabex.zenratro.restApi.models.GenericResultModel;
import com.solrabex.zenratro.restApi.models.GetFileResult;
import com.solrabex.zenratro.restApi.models.GetFileUrlResult;
import com.solrabex.zenratro.restApi.models.PrintServiceParameters;
import com.solrabex.zenratro.restApi.models.PrintServiceResult;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.login.InstanceName;
import com.solrabex.zenratro.restApi.models.login.TextValue;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;
import com.solrabex.zenratro.restApi.models.results.ChangeWorkOrderStateResult;
import com.solrabex.zenratro.restApi.models.results.ForgotMyPasswordResult;
import com.solrabex.zenratro.restApi.models.results.GetApplicationStyleResult;
import com.solrabex.zenratro.restApi.models.results.LicanceServerResult;
import com.solrabex.zenratro.restApi.models.results.OfflineDetailForm;
import com.solrabex.zenratro.restApi.parameters.AddOrUpdateUserDeviceParameters;
import com.solrabex.zenratro.restApi.parameters.ChangeWorkOrderStatuParameters;
import com.solrabex.zenratro.restApi.parameters.ForgotMyPasswordParameters;
import com.solrabex.zenratro.restApi.parameters.GetMenuParameters;
import com.solrabex.zenratro.restApi.parameters.GetUserDeviceStatusParameters;
import com.solrabex.zenratro.restApi.parameters.LicanceServerParameters;
import com.solrabex.zenratro.restApi.parameters.RecordLockStatusParameters;
import com.solrabex.zenratro.restApi.parameters.UserLoginParameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The REST backend, relative to the saved server address (which ends in "/"). Every call is a POST
 * with a JSON body. Fixed endpoints live under "api/"; the screen-defined ones take the service path
 * the server handed out ("WorkOrder/GetList", "WorkOrder/GetDetailForm", or just the module, e.g.
 * "Asset", for a save), and that path is used as it is, slashes included.
 */
public interface ApiService {

    // Login screen: languages, application style and companies of an instance.

    @POST("api/Login/GetStringMap")
    Call<GenericResultModel<HashMap<String, String>>> getStringMap(@Body InstanceName parameters);

    @POST("api/Login/GetApplicationStyle")
    Call<GenericResultModel<GetApplicationStyleResult>> getApplicationStyle(@Body InstanceName parameters);

    @POST("api/Login/GetCompanies")
    Call<GenericResultModel<List<TextValue>>> getTextValues(@Body InstanceName parameters);

    @POST("api/Login/UserLogin")
    Call<GenericResultModel<UserLoginResult>> userLogin(@Body UserLoginParameters parameters);

    @POST("api/Login/ForgotMyPassword")
    Call<GenericResultModel<ForgotMyPasswordResult>> forgotMyPassword(@Body ForgotMyPasswordParameters parameters);

    /** Answers a bare LicanceServerResult, without the GenericResultModel envelope. */
    @POST("api/Licance/GetLicanceServer")
    Call<LicanceServerResult> getLicanceServer(@Body LicanceServerParameters parameters);

    /** Logs in as another user through a delegation row; path is the row's ServicePath. */
    @POST("{path}")
    Call<GenericResultModel<UserLoginResult>> controllerLogin(@Path(value = "path", encoded = true) String path, @Body BoysController controller);

    // Push device registration of the logged-in user.

    @POST("api/UserDevice/AddOrUpdateUserDevice")
    Call<GenericResultModel<String>> addOrUpdateUserDevice(@Body AddOrUpdateUserDeviceParameters parameters);

    @POST("api/UserDevice/GetUserDeviceStatus")
    Call<GenericResultModel<Boolean>> getUserDeviceStatus(@Body GetUserDeviceStatusParameters parameters);

    /** Menu items of one screen mode (Type) and module. */
    @POST("api/Menu/GetMenu")
    Call<GenericResultModel<List<GetMenuResultItem>>> getMenu(@Body GetMenuParameters parameters);

    // Server-defined screens: tabs, records, saves.

    @POST("{path}")
    Call<GenericResultModel<List<Tab>>> getTabs(@Path(value = "path", encoded = true) String path, @Body BoysController controller);

    @POST("{path}")
    Call<GenericResultModel<List<Tab>>> getTabsWithParams(@Path(value = "path", encoded = true) String path, @Body BoysController controller,
                                                          @QueryMap Map<String, String> query);

    @POST("{path}")
    Call<GenericResultModel<List<Tab>>> getTabList(@Path(value = "path", encoded = true) String path, @Body BoysController controller);

    @POST("{path}")
    Call<GenericResultModel<OfflineDetailForm>> getOfflineDetail(@Path(value = "path", encoded = true) String path, @Body BoysController controller);

    @POST("{path}")
    Call<GenericResultModel<AddOrUpdateResultModel>> addOrUpdateRecord(@Path(value = "path", encoded = true) String path, @Body BoysController controller);

    @POST("{path}")
    Call<GenericResultModel<AddOrUpdateResultModel>> updateRecordById(@Path(value = "path", encoded = true) String path, @Body BoysController controller);

    @POST("{path}")
    Call<GenericResultModel<ChangeWorkOrderStateResult>> changeWorkOrderState(@Path(value = "path", encoded = true) String path,
                                                                            @Body ChangeWorkOrderStatuParameters parameters);

    @POST("{path}")
    Call<GenericResultModel<PrintServiceResult>> printService(@Path(value = "path", encoded = true) String path, @Body PrintServiceParameters parameters);

    @POST("api/Record/GetRecordLockStatus")
    Call<GenericResultModel<Boolean>> getRecordLockStatus(@Body RecordLockStatusParameters parameters);

    @POST("api/Record/ValidateRecord")
    Call<GenericResultModel<Boolean>> validateRecord(@Body BoysController controller);

    // Attachments: the document itself (Base64), or a viewer address on the server.

    @POST("api/File/GetFile")
    Call<GenericResultModel<GetFileResult>> getFile(@Body FileUrl parameters);

    /** serviceGuid is the file field's CallBackFileUrl, a service path such as "Document/GetFileUrl". */
    @POST("{serviceGuid}")
    Call<GenericResultModel<GetFileUrlResult>> getFileUrl(@Path(value = "serviceGuid", encoded = true) String serviceGuid, @Body FileUrl parameters);
}
