/*
 * Client-side gateway for form records, tabs, files, printing, record locks and validation. Most
 * methods enqueue a call from getApiService and unwrap the GenericResultModel in handleResponse. A
 * body without error goes to onSuccess, and one with hasError goes to onError with the server's
 * code and message. onComplete follows in both cases, and also when the body is null. saveRecord
 * and getTabs first ask AppSessionManager for offline mode and then work synchronously on an
 * OfflineDataStore instead of the network. A few methods read and write strings in the
 * "ZenratroPrefs" secure preferences, and getInstance stores the caller's context in a static
 * field that every call uses.
 */
package app.zenratro.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solrabex.zenratro.restApi.models.FileUrl;
import com.solrabex.zenratro.restApi.models.GenericResultModel;
import com.solrabex.zenratro.restApi.models.GetFileResult;
import com.solrabex.zenratro.restApi.models.GetFileUrlResult;
import com.solrabex.zenratro.restApi.models.PrintServiceParameters;
import com.solrabex.zenratro.restApi.models.PrintServiceResult;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;
import com.solrabex.zenratro.restApi.models.results.OfflineDetailForm;
import com.solrabex.zenratro.restApi.parameters.RecordLockStatusParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.zenratro.callback.ApiCallback;
import app.zenratro.callback.ApiCallback2;

import app.offline.OfflineDataStore;

import app.models.AddTemplate;
import app.models.EmptyTemplate;
import app.models.LocalModuleTabs;
import app.models.LocalServiceTabs;
import app.models.LocalTabs;

import retrofit2.Response;

import app.ui.SecurePrefs;

public class ZenratroService extends ApiProvider {

    /**
     * Created once when the class loads; getInstance always returns this object.
     */
    @SuppressLint("StaticFieldLeak")
    private static final ZenratroService instance = new ZenratroService();
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * The offline store of the last offline saveRecord or getTabs; each of them opens a new one.
     */
    @SuppressLint("StaticFieldLeak")
    private static OfflineDataStore offlineStore;

    private ZenratroService() {
    }

    public static ZenratroService getInstance(Context mContext) {
        // Replaces the shared context on every call; requests, session lookups and the offline
        // store all use the latest one.
        context = mContext;
        return instance;
    }

    /**
     * Offline, a record with an id updates the stored service entry as changed (1), and one without
     * an id updates the stored module named by token. Online, the record goes to
     * addOrUpdateRecord. Both branches end with onComplete.
     */
    public void saveRecord(String token, BoysController dataObject, ApiCallback2<AddOrUpdateResultModel> callback) {
        // The offline branch runs synchronously on the calling thread, so the callback has fired
        // by the time saveRecord returns.
        if (AppSessionManager.getInstance(context).isOfflineMode()) {
            AddOrUpdateResultModel newRecord = new AddOrUpdateResultModel();
            // A new store replaces the shared field, and its database is opened here before either
            // update call uses it.
            offlineStore = new OfflineDataStore(context);
            offlineStore.openDatabase();
            if (dataObject.id != null) {
                LocalServiceTabs localServiceTabs = new LocalServiceTabs();
                localServiceTabs.url = token;
                localServiceTabs.serviceId = dataObject.id;
                localServiceTabs.data = dataObject.tabs;
                localServiceTabs.changed = 1;
                localServiceTabs.reference = dataObject.pageHeader;
                localServiceTabs.whichModule = dataObject.whichModule;
                // The store's result replaces the empty model created above, and that result is
                // what the callback receives.
                newRecord = offlineStore.updateService(localServiceTabs);
            } else {
                LocalModuleTabs localModuleTabs = new LocalModuleTabs();
                localModuleTabs.moduleName = token;
                localModuleTabs.data = dataObject.tabs;
                newRecord = offlineStore.updateModule(localModuleTabs);
            }
            // A new service (-1) still has saveMasterService running on this store.
            if (dataObject.id == null || dataObject.id != -1)
                offlineStore.close();

            // status chooses the callback; on success the store's result is handed back whole.
            if (newRecord.status) {
                callback.onSuccess(newRecord);
            } else {
                // referanceNumber has to hold an integer string here; otherwise parseInt throws
                // NumberFormatException before onError or onComplete runs.
                callback.onError(Integer.parseInt(newRecord.referanceNumber), newRecord.message, true);
            }
            callback.onComplete();
        } else {
            getApiService(context).addOrUpdateRecord(token, dataObject)
                    .enqueue(new ApiCallback<GenericResultModel<AddOrUpdateResultModel>>(context, callback, true) {
                        @Override
                        public void handleResponse(Response<GenericResultModel<AddOrUpdateResultModel>> response) {
                            GenericResultModel<AddOrUpdateResultModel> model = response.body();

                            if (model != null) {
                                AddOrUpdateResultModel result = model.result;

                                if (!model.hasError) {
                                    callback.onSuccess(result);
                                } else {
                                    callback.onError(model.errorCode, model.errorMessage, true);
                                }
                            }

                            callback.onComplete();
                        }
                    });
        }
    }

    /**
     * Same request and unwrapping as saveRecord's online branch, with no offline check, so it
     * reaches the network even in offline mode.
     */
    public void updateRecord(String token, BoysController dataObject, ApiCallback2<AddOrUpdateResultModel> callback) {
        getApiService(context).addOrUpdateRecord(token, dataObject)
                .enqueue(new ApiCallback<GenericResultModel<AddOrUpdateResultModel>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<AddOrUpdateResultModel>> response) {
                        GenericResultModel<AddOrUpdateResultModel> model = response.body();

                        if (model != null) {
                            AddOrUpdateResultModel result = model.result;

                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }

    public void getFile(String filebase64, ApiCallback2<GetFileResult> callback) {
        // The argument becomes the document path, sent together with the session's instance name
        // and token.
        FileUrl request = new FileUrl();
        request.instanceName = AppSessionManager.getInstance(context).getInstanceName();
        request.documentPath = filebase64;
        request.token = AppSessionManager.getInstance(context).getToken();
        getApiService(context).getFile(request)
                .enqueue(new ApiCallback<GenericResultModel<GetFileResult>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<GetFileResult>> response) {
                        GenericResultModel<GetFileResult> model = response.body();

                        if (model != null) {
                            final GetFileResult result = model.result;

                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });


    }

    public void getTabs(String restMethod, BoysController controller, ApiCallback2<List<Tab>> callback) {
        // The offline lookup picks its source from controller.offlineType. A null type leaves
        // finalTabs null, which ends in the -1000 error.
        if (AppSessionManager.getInstance(context).isOfflineMode()) {
            offlineStore = new OfflineDataStore(context);
            offlineStore.openDatabase();
            List<Tab> finalTabs = null;
            if (controller.offlineType != null) {
                switch (controller.offlineType) {
                    case Service:
                        // Without a module name, the first path segment of restMethod is used and
                        // written back onto the controller; 'orders/list' gives 'orders'.
                        if (TextUtils.isEmpty(controller.whichModule))
                            controller.whichModule = restMethod.split("/")[0];
                        LocalServiceTabs localService = offlineStore.getService(controller.id, controller.whichModule);
                        if (localService != null)
                            finalTabs = localService.data;
                        break;
                    case Module:
                        // Modules are found by the full restMethod string.
                        LocalModuleTabs module = offlineStore.getModule(restMethod);
                        if (module != null) {
                            finalTabs = module.data;
                        }
                        // The second stored tab is removed from the module's list, so tabs A, B, C
                        // come back as A, C; a single tab is left alone.
                        if (finalTabs != null && finalTabs.size() > 1) {
                            finalTabs.remove(1);
                        }
                        break;
                    case Master:
                        if (TextUtils.isEmpty(controller.whichModule))
                            controller.whichModule = restMethod.split("/")[0];
                        // A master record combines the module's empty template with the stored
                        // master service looked up by restMethod.
                        EmptyTemplate emptyTemplate = offlineStore.getEmptyTemplate(controller.whichModule);
                        List<Tab> templateTabs = null;
                        if (emptyTemplate != null) {
                            templateTabs = emptyTemplate.data;
                        }
                        // Looked up even when a template exists, because it supplies the fields
                        // merged into the template.
                        LocalTabs localMasterService = offlineStore.getMasterService(restMethod);
                        // Without a template, the stored tabs are returned and the first area's
                        // count is set to its field count, so 7 fields give a count of 7.
                        if (templateTabs == null) {
                            if (localMasterService != null) {
                                finalTabs = localMasterService.data;
                            }
                            if (finalTabs != null && !finalTabs.isEmpty() && !finalTabs.get(0).areas.isEmpty()) {
                                finalTabs.get(0).areas.get(0).count = finalTabs.get(0).areas.get(0).fields.size();
                            }
                        } else {
                            // The stored record's fields are appended to the module's empty template.
                            if (localMasterService != null && !templateTabs.isEmpty() && !templateTabs.get(0).areas.isEmpty()
                                    && !localMasterService.data.isEmpty() && !localMasterService.data.get(0).areas.isEmpty()) {
                                templateTabs.get(0).areas.get(0).fields.addAll(localMasterService.data.get(0).areas.get(0).fields);
                                // The count is one less than the merged field total: a template
                                // area with 4 fields plus 6 stored fields gives 10 fields and a
                                // count of 9. When either side lacks a first tab or area, the
                                // template is returned unmerged.
                                templateTabs.get(0).areas.get(0).count = templateTabs.get(0).areas.get(0).fields.size() - 1;
                            }
                            finalTabs = templateTabs;
                        }
                        break;
                    case Popup:
                        // Popup always asks for work order type -1; the returned templates are
                        // copied into the result list as they are.
                        List<AddTemplate> addTemplates = offlineStore.getAddTemplates(restMethod, -1, controller.whichModule);

                        finalTabs = new ArrayList(addTemplates);
                        break;
                    case PopupDetail:
                        // Templates are looked up for the controller's own workOrderTypeId and
                        // module.
                        List<AddTemplate> addTemplate = offlineStore.getAddTemplates(restMethod, controller.workOrderTypeId, controller.whichModule);

                        // Only the first template's tabs are used; an empty template list leaves
                        // finalTabs null.
                        if (!addTemplate.isEmpty())
                            finalTabs = new ArrayList<>(addTemplate.get(0).data);
                        break;

                }
            }
            // The store is closed before any callback runs, whatever the offline type.
            offlineStore.close();
            // A null or empty tab list becomes error -1000 with an empty message, so callers see a
            // missing offline record as an error rather than an empty success.
            if (finalTabs != null && finalTabs.size() > 0) {
                callback.onSuccess(finalTabs);
            } else
                callback.onError(-1000, "", true);
            callback.onComplete();
        } else {
            getApiService(context).getTabs(restMethod, controller)
                    .enqueue(new ApiCallback<GenericResultModel<List<Tab>>>(context, callback, true) {
                        @Override
                        public void handleResponse(Response<GenericResultModel<List<Tab>>> response) {
                            GenericResultModel<List<Tab>> model = response.body();

                            if (model != null) {
                                List<Tab> result = model.result;

                                if (!model.hasError) {
                                    callback.onSuccess(result);
                                } else {
                                    callback.onError(model.errorCode, model.errorMessage, true);
                                }
                            }

                            callback.onComplete();
                        }
                    });
        }
    }

    /**
     * Same unwrapping as the online branch of getTabs, with the map passed along to the API call
     * and no offline branch.
     */
    public void getTabsWithParams(String restMethod, BoysController controller, Map<String, String> map, ApiCallback2<List<Tab>> callback) {
        getApiService(context).getTabsWithParams(restMethod, controller, map)
                .enqueue(new ApiCallback<GenericResultModel<List<Tab>>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<List<Tab>>> response) {
                        GenericResultModel<List<Tab>> model = response.body();

                        if (model != null) {
                            List<Tab> result = model.result;

                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }

    public void getFileUrl(String serviceGuid, String fileUUID, ApiCallback2<GetFileUrlResult> callback) {
        // Same request shape as getFile, with the file id as document path; serviceGuid goes to
        // the API call separately.
        FileUrl request = new FileUrl();
        request.instanceName = AppSessionManager.getInstance(context).getInstanceName();
        request.documentPath = fileUUID;
        request.token = AppSessionManager.getInstance(context).getToken();
        getApiService(context).getFileUrl(serviceGuid, request)
                .enqueue(new ApiCallback<GenericResultModel<GetFileUrlResult>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<GetFileUrlResult>> response) {
                        GenericResultModel<GetFileUrlResult> model = response.body();

                        if (model != null) {
                            final GetFileUrlResult result = model.result;

                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });


    }

    /**
     * Read from the "ZenratroPrefs" secure preferences; returns an empty string when nothing is
     * stored.
     */
    public String getGeneralInformationData() {
        // Each read and write asks SecurePrefs for the same "ZenratroPrefs" store, so this getter
        // sees what setGeneralInformationData stored.
        SharedPreferences sp = SecurePrefs.getInstance(context, "ZenratroPrefs").getPreferences();

        return sp.getString("GeneralInformationData", "");
    }

    public void setGeneralInformationData(String generalInformationData) {
        SharedPreferences.Editor spe = SecurePrefs.getInstance(context, "ZenratroPrefs").getEditor();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get returns the new value without waiting.
        spe.putString("GeneralInformationData", generalInformationData).apply();
    }

    public void getOfflineDetail(String userToken, BoysController controller, ApiCallback2<OfflineDetailForm> callback) {
        // The user token is passed in by the caller here rather than taken from AppSessionManager.
        getApiService(context).getOfflineDetail(userToken, controller)
                .enqueue(new ApiCallback<GenericResultModel<OfflineDetailForm>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<OfflineDetailForm>> response) {
                        GenericResultModel<OfflineDetailForm> model = response.body();

                        if (model != null) {
                            OfflineDetailForm result = model.result;

                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }

    public void getTabList(String restMethod, BoysController controller, ApiCallback2<List<Tab>> callback) {
        getApiService(context).getTabList(restMethod, controller)
                .enqueue(new ApiCallback<GenericResultModel<List<Tab>>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<List<Tab>>> response) {
                        GenericResultModel<List<Tab>> model = response.body();

                        if (model != null) {
                            if (!model.hasError) {
                                List<Tab> result = model.result;

                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }

    /**
     * Read from "ZenratroPrefs" under "SubTemplate1ListData"; returns an empty string when nothing
     * is stored.
     */
    public String getSubTemplate1ListData() {
        SharedPreferences sp = SecurePrefs.getInstance(context, "ZenratroPrefs").getPreferences();

        return sp.getString("SubTemplate1ListData", "");
    }

    public void printService(String id, PrintServiceParameters param, ApiCallback2<PrintServiceResult> callback) {
        // The record id and print parameters go to the API call; the printed result arrives
        // through onSuccess under the usual unwrapping.
        getApiService(context).printService(id, param)
                .enqueue(new ApiCallback<GenericResultModel<PrintServiceResult>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<PrintServiceResult>> response) {
                        GenericResultModel<PrintServiceResult> model = response.body();
                        if (model != null) {
                            PrintServiceResult result = model.result;
                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });

    }

    public void getRecordLockStatus(RecordLockStatusParameters param, ApiCallback2<Boolean> callback) {
        getApiService(context).getRecordLockStatus(param)
                .enqueue(new ApiCallback<GenericResultModel<Boolean>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<Boolean>> response) {
                        GenericResultModel<Boolean> model = response.body();
                        // The unlock on leaving a record passes no callback.
                        if (callback == null)
                            return;

                        if (model != null) {
                            if (!model.hasError) {
                                Boolean result = model.result;
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }

    /**
     * Stored under the same key that getSubTemplate1ListData reads, and also written with apply.
     */
    public void setSubTemplate1ListData(String subTemplate1ListData) {
        SharedPreferences.Editor spe = SecurePrefs.getInstance(context, "ZenratroPrefs").getEditor();
        spe.putString("SubTemplate1ListData", subTemplate1ListData).apply();
    }

    /**
     * Sends the whole controller to validateRecord; the Boolean from the body reaches onSuccess
     * only when hasError is false.
     */
    public void validateRecord(BoysController boysController, ApiCallback2<Boolean> callback) {
        getApiService(context).validateRecord(boysController)
                .enqueue(new ApiCallback<GenericResultModel<Boolean>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<Boolean>> response) {
                        GenericResultModel<Boolean> model = response.body();

                        if (model != null) {
                            if (!model.hasError) {
                                Boolean result = model.result;

                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }

    public void updateRecordById(String restMethod, BoysController dataObject, ApiCallback2<AddOrUpdateResultModel> callback) {
        // Unlike updateRecord, which always goes to addOrUpdateRecord, this sends the record to
        // updateRecordById with restMethod as its target.
        getApiService(context).updateRecordById(restMethod, dataObject)
                .enqueue(new ApiCallback<GenericResultModel<AddOrUpdateResultModel>>(context, callback, true) {
                    @Override
                    public void handleResponse(Response<GenericResultModel<AddOrUpdateResultModel>> response) {
                        GenericResultModel<AddOrUpdateResultModel> model = response.body();

                        if (model != null) {
                            AddOrUpdateResultModel result = model.result;

                            if (!model.hasError) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(model.errorCode, model.errorMessage, true);
                            }
                        }

                        callback.onComplete();
                    }
                });
    }
}
