/*
 * Keeps per-user offline copies of modules, module field rows, services, master services, empty
 * templates, add templates and login records in an SQLCipher database. Every row is keyed by the
 * offline user name from AppSessionManager, and tab structures are stored as Gson JSON of
 * ArrayList<Tab>. openDatabase must run first, because it creates the helper that the other
 * methods open the database through, using the session crypto key. Save methods look for an
 * existing row and then either insert or call the matching update method; four of them do this on
 * an AsyncTask and report through a ResultCallback. updateService also keeps the module's master
 * service row in step with the services it changes or creates.
 */
package app.offline;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import app.models.AddTemplate;
import app.models.EmptyTemplate;
import app.models.LocalModuleTabs;
import app.models.LocalServiceTabs;
import app.models.LocalTabs;
import app.callbacks.ResultCallback;

import app.enums.ViewAction;

import app.zenratro.service.AppSessionManager;

/**
 * One helper and one database handle are shared by all methods, and background save tasks reassign
 * the same database field that foreground calls use.
 */
public class OfflineDataStore {

    /**
     * Used for every session lookup of the offline user name and for the localized success and
     * error strings.
     */
    private final Context context;


    /**
     * Stays null until openDatabase runs; every method except close dereferences it whenever it
     * opens a handle.
     */
    private DatabaseHelper dbHelper;
    /**
     * Holds the handle opened by the last method that ran; saveUserLogin and deleteUser reuse it
     * when it is non-null instead of reopening.
     */
    private SQLiteDatabase database;
    /**
     * Gson target type for the data column of every table except module_fields, so stored JSON
     * must be an array of Tab objects.
     */
    private final Type templateType = new TypeToken<ArrayList<Tab>>() {
    }.getType();
    private final Gson gson = new Gson();

    /**
     * Read once in the constructor, so a crypto key changed in the session later is not seen by
     * this instance.
     */
    private String dbPassword = "";


    /**
     * Only captures the context and key; the helper does not exist until openDatabase is called.
     */
    public OfflineDataStore(Context context) {

        this.context = context;

        dbPassword = AppSessionManager.getInstance(context).getCryptoKey();
    }


    /**
     * Each module_fields row holds one JSON array of Field, which is one row of fields, and the
     * rows are returned in query order. For example, two rows saved by saveModule give a list of
     * two lists. No rows gives an empty list, and an SQLException gives null.
     */
    private List<List<Field>> loadModuleFields(String whichModule) {

        try {

            database = dbHelper.getReadableDatabase(dbPassword);
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();

            Cursor cursor = database.rawQuery("SELECT field FROM module_fields WHERE user_name = ? AND module_name = ?", new String[]{userName, whichModule});

            List<List<Field>> result = new ArrayList<>();

            Type fieldsListType = new TypeToken<ArrayList<Field>>() {
            }.getType();

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    List<Field> fields = new ArrayList<>();

                    Gson gson = new Gson();
                    // The empty list created just above is replaced by the Gson result, so a NULL
                    // column adds a null element.
                    fields = gson.fromJson(cursor.getString(0), fieldsListType);

                    result.add(fields);
                }
                cursor.close();
            }
            return result;
        } catch (net.sqlcipher.SQLException ex) {
            return null;
        }
    }

    /**
     * Mutates masterModel in place and reads values from newModel; when masterModel is null
     * nothing happens. First it stamps the id and header fields of every row in the first area of
     * the first tab. Then it copies each field value of the service's index-0 tab into the
     * same-named field of the master rows.
     */
    private void fillTemplateHeaders(LocalServiceTabs newModel, EmptyTemplate masterModel) {

        if (masterModel != null) {

            //Burada id , pageHeader ve header2 değerleri dolduruluyor.

            List<Tab> tabs = masterModel.data;
            List<Area> areas;

            Field idField;
            Field pageHeaderField;
            Field header2Field;

            int masterTabIndex = 0;

            // Requires at least one tab and one area. Example: serviceId -4 sets Id text to "-4"
            // and both PageHeader and Header2 text to "OFF-4".
            areas = tabs.get(masterTabIndex).areas;
            for (List<Field> alan : areas.get(0).fields) {

                // equals is called on control.id, so every field in the row needs a control with a
                // non-null id; a row without an Id field is just skipped.
                idField = Linq.stream(alan).where(field -> field.control.id.equals("Id"))
                        .select(field -> field).firstOrNull();

                pageHeaderField = Linq.stream(alan).where(field -> field.control.id.equals("PageHeader"))
                        .select(field -> field).firstOrNull();

                header2Field = Linq.stream(alan).where(field -> field.control.id.equals("Header2"))
                        .select(field -> field).firstOrNull();

                if (idField != null)
                    idField.control.text = String.valueOf(newModel.serviceId);

                if (pageHeaderField != null)
                    pageHeaderField.control.text = "OFF" + newModel.serviceId;

                if (header2Field != null)
                    header2Field.control.text = "OFF" + newModel.serviceId;

            }


            //ekleme yapan bölümdeki tüm column ları master model ın birinci ekranındaki tüm colum larla karşılaştırıp
            //uyuşan yeri buluyoruz. yine aynısını data ya da basılı değerde de yapıyoruz. Böylece ikinci ekranda send to service yapıncaya kadar
            //edit datasına master template doluyoruz.

            int serviceTabIndex = 0;
            // Picks the last tab whose index is 0, falling back to position 0 when no tab has
            // index 0.
            for (int i = 0; i < newModel.data.size(); i++) {
                if (newModel.data.get(i).index == 0) {
                    serviceTabIndex = i;
                }
            }

            List<List<Field>> newModelFields = new ArrayList<>();
            List<List<Field>> editedModelFields = new ArrayList<>();

            areas = newModel.data.get(serviceTabIndex).areas;

            for (Area alan : areas) {
                newModelFields.addAll(alan.fields);
            }


            for (Tab alan : masterModel.data) {
                for (Area area : alan.areas) {
                    editedModelFields.addAll(area.fields);
                }
            }


            // For each service field, the master rows are searched in order; only the first row
            // holding a field with the same control name is updated, because the break leaves the
            // row loop.
            for (List<Field> satirAlanlari : newModelFields) {
                for (Field templateField : satirAlanlari) {

                    for (List<Field> fieldSatirAlanlari : editedModelFields) {

                        Field editedField = Linq.stream(fieldSatirAlanlari).where(field -> field.control.name.equals(templateField.control.name))
                                .select(field -> field).firstOrNull();

                        if (editedField != null) {

                            // Text falls back to the value when empty. Example: text "" and value
                            // "42" give the master field text "42" and value "42".
                            editedField.control.text = TextUtils.isEmpty(templateField.control.text) ? templateField.control.value
                                    : templateField.control.text;
                            editedField.control.value = templateField.control.value;

                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Removes every field row of the module for the current user; deleteModule calls it so field
     * rows do not outlive their module row.
     */
    private void deleteModuleFields(String whichModule) {

        database = dbHelper.getWritableDatabase(dbPassword);

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();

        database.delete("module_fields", "user_name = ? AND module_name = ? ", new String[]{userName, whichModule});

    }

    /**
     * A type of -1 returns templates of every type for the path and module; any other value
     * filters on type_id as well. servicePath and whichModule on each result come from the
     * arguments, not the row. No match gives an empty list, and any exception closes the cursor
     * and is rethrown.
     */
    public List<AddTemplate> getAddTemplates(String servicePath, Integer type, String whichModule) {

        Cursor cursor = null;
        try {

            database = dbHelper.getReadableDatabase(dbPassword);

            String userName = AppSessionManager.getInstance(context).getOfflineUsername();

            if (type == -1) {
                cursor = database.rawQuery("SELECT type_id, type_code, type_description, data FROM add_temlates WHERE user_name = ? AND service_path = ? AND which_module = ? ", new String[]{userName, servicePath, whichModule});
            } else {
                cursor = database.rawQuery("SELECT type_id, type_code, type_description, data FROM add_temlates WHERE user_name = ? AND service_path = ? AND type_id = ? AND which_module = ? ", new String[]{userName, servicePath, String.valueOf(type), whichModule});
            }

            List<AddTemplate> result = new ArrayList<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    AddTemplate template = new AddTemplate();

                    template.servicePath = servicePath;
                    template.whichModule = whichModule;
                    template.typeId = cursor.getInt(0);
                    template.typeCode = cursor.getString(1);
                    template.typeDescription = cursor.getString(2);
                    // data is read with the shared templateType, so the stored JSON must be a Tab
                    // array.
                    template.data = gson.fromJson(cursor.getString(3), this.templateType);
                    result.add(template);

                }
                cursor.close();
            }
            return result;

        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            throw e;
        }
    }

    /**
     * Only the first matching row is read; when there is none the result is null. Exceptions
     * propagate to the caller.
     */
    public EmptyTemplate getEmptyTemplate(String whichModule) {

        EmptyTemplate result = null;
        try {

            database = dbHelper.getReadableDatabase(dbPassword);
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            Cursor cursor = database.rawQuery("SELECT data FROM master_empty_templates WHERE user_name = ? AND which_module = ? ", new String[]{userName, whichModule});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new EmptyTemplate();
                    result.whichModule = whichModule;
                    result.data = gson.fromJson(cursor.getString(0), templateType);
                }
                cursor.close();
            }

        } catch (Exception e) {
            throw e;
        }


        return result;
    }

    /**
     * Lookup is by the reference up to its first '/', e.g. "Orders/12" looks up "Orders";
     * updateService passes a plain module name, which matches the url that it stores. Returns null
     * when no row matches.
     */
    public LocalTabs getMasterService(String reference) {

        LocalTabs result = null;

        try {

            String masterUrl = reference.split("/")[0];

            database = dbHelper.getReadableDatabase(dbPassword);
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            Cursor cursor = database.rawQuery("SELECT master_service_id, master_service_url, data FROM master_services WHERE user_name = ? AND master_service_url = ?", new String[]{userName, masterUrl});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new LocalTabs();
                    result.id = cursor.getString(0);
                    result.url = cursor.getString(1);
                    result.data = gson.fromJson(cursor.getString(2), templateType);
                }
                cursor.close();
            }

        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * Loads the module row and then its field rows from module_fields. It replaces the fields of
     * every Select-type area in the first tab with those rows. Returns null when no row exists or
     * on SQLException.
     */
    public LocalModuleTabs getModule(String whichModule) {

        LocalModuleTabs localTab = null;

        try {

            database = dbHelper.getReadableDatabase(dbPassword);
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            Cursor cursor = database.rawQuery("SELECT id, module_name, data FROM modules WHERE user_name = ? AND module_name = ?", new String[]{userName, whichModule});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    localTab = new LocalModuleTabs();
                    localTab.id = cursor.getInt(0);
                    localTab.moduleName = cursor.getString(1);
                    localTab.data = gson.fromJson(cursor.getString(2), templateType);

                }

                cursor.close();
            }

            if (localTab != null) {
                // The field rows are attached both to localTab.fields and to the Select areas
                // below, so both refer to the same lists.
                localTab.fields = loadModuleFields(localTab.moduleName);

                // Requires the stored data to have at least one tab.
                for (Area area : localTab.data.get(0).areas) {
                    if (area.type == ViewAction.Select.getValue()) {
                        area.fields = localTab.fields;
                    }
                }
            }
        } catch (net.sqlcipher.SQLException ex) {

            return null;
        }

        return localTab;
    }

    /**
     * Matches on id and module together and returns null when absent; there is no catch, so
     * database errors reach the caller.
     */
    public LocalServiceTabs getService(int id, String whichModule) {

        database = dbHelper.getReadableDatabase(dbPassword);

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();
        Cursor cursor = database.rawQuery("SELECT service_id, service_url, data, is_changed FROM services WHERE user_name = ? AND service_id = ? AND which_module = ? ", new String[]{userName, Integer.toString(id), whichModule});

        LocalServiceTabs localTabs = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                localTabs = new LocalServiceTabs();
                localTabs.serviceId = cursor.getInt(0);
                localTabs.url = cursor.getString(1);
                localTabs.data = gson.fromJson(cursor.getString(2), templateType);
                localTabs.changed = cursor.getInt(3);
                localTabs.whichModule = whichModule;
            }
            cursor.close();
        }
        return localTabs;
    }

    /**
     * Matches on user name and password in SQL, and only builds a result when the stored password
     * also equals the argument in Java. Only the first matching row is used. Returns null for no
     * match or on SQLException; loginUserName comes from the stored column, not the argument.
     */
    public UserLoginResult findUserLogin(String userName, String password) {

        database = dbHelper.getReadableDatabase(dbPassword);

        UserLoginResult userLogin = null;

        try {

            Cursor cursor = database.rawQuery("SELECT * FROM users WHERE user_name = ? AND password = ?", new String[]{userName, password});

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    if (cursor.getString(cursor.getColumnIndex("password")).equals(password)) {

                        userLogin = new UserLoginResult();

                        userLogin.token = cursor.getString(cursor.getColumnIndex("token"));
                        userLogin.loginUserName = cursor.getString(cursor.getColumnIndex("login_user_name"));
                        userLogin.loginUserCode = cursor.getString(cursor.getColumnIndex("user_code"));
                        userLogin.version = cursor.getString(cursor.getColumnIndex("version"));

                    }
                }

                cursor.close();
            }

            return userLogin;

        } catch (net.sqlcipher.SQLException ex) {
            return userLogin;
        }
    }

    /**
     * Only constructs the helper; the database itself is opened lazily by the get*Database calls
     * that pass dbPassword.
     */
    public void openDatabase() {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * The writable handle is opened on the calling thread before the task starts. The background
     * step inserts a new row or updates an existing one for the same path, type and module. Any
     * exception's message becomes the result; the result "Success" leads to onSuccess and anything
     * else to onError, and onFinish follows either. A null listener gets no callbacks.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveAddTemplate(final AddTemplate template, final ResultCallback listener) {

        database = dbHelper.getWritableDatabase(dbPassword);

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {

                    ContentValues values = new ContentValues();
                    values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
                    values.put("which_module", template.whichModule);
                    values.put("type_id", template.typeId);
                    values.put("service_path", template.servicePath);
                    values.put("type_code", template.typeCode);
                    values.put("type_description", template.typeDescription);
                    values.put("data", gson.toJson(template.data));

                    // Passing typeId limits the check to that type; a typeId of -1 would match
                    // rows of every type.
                    List<AddTemplate> result = getAddTemplates(template.servicePath, template.typeId, template.whichModule);
                    if (result == null || result.size() == 0) {

                        database.insert("add_temlates", null, values);
                    } else {

                        updateAddTemplate(template);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    // String.valueOf turns a null message into "null", which does not start with
                    // "Success" and so goes to onError.
                    return String.valueOf(e.getMessage());
                }

                return "Success";
            }

            @Override
            protected void onPostExecute(String result) {

                if (listener != null) {
                    if (result.startsWith("Success"))
                        listener.onSuccess(result);
                    else
                        listener.onError(result);
                    listener.onFinish();
                }

            }
        };

        asyncTask.execute();

    }

    /**
     * Stores the master row under the url up to its first '/', inserting it or updating an
     * existing one. Only SQLException is turned into an error message. updateService calls this
     * with a null listener, so no callbacks are made then.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveMasterService(final LocalTabs servicesToSave, final ResultCallback listener) {

        database = dbHelper.getWritableDatabase(dbPassword);

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {

                    // Example: url "Orders/7" is stored as master_service_url "Orders".
                    String masterUrl = servicesToSave.url.split("/")[0];

                    ContentValues values = new ContentValues();
                    values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
                    values.put("master_service_id", servicesToSave.id);
                    values.put("master_service_url", masterUrl);
                    values.put("data", gson.toJson(servicesToSave.data));

                    // getMasterService splits again, which leaves an already cut url unchanged.
                    LocalTabs result = getMasterService(masterUrl);

                    if (result == null)
                        database.insert("master_services", null, values);
                    else
                        updateMasterService(servicesToSave);
                } catch (SQLException e) {
                    e.getStackTrace();
                    return String.valueOf(e.getMessage());
                }

                return "Success";
            }

            @Override
            protected void onPostExecute(String result) {

                if (listener != null) {
                    if (result.startsWith("Success"))
                        listener.onSuccess(result);
                    else
                        listener.onError(result);
                    listener.onFinish();
                }

            }
        };

        asyncTask.execute();
    }

    /**
     * Runs synchronously and marks the first tab as an empty template on the caller's object
     * before it is serialized. It then inserts or updates the row for the module. Exceptions are
     * swallowed, so callers cannot tell that a save failed.
     */
    public void saveEmptyTemplate(EmptyTemplate emptyTemplate) {

        database = dbHelper.getWritableDatabase(dbPassword);

        try {

            emptyTemplate.data.get(0).isEmptyTemplate = true;

            ContentValues values = new ContentValues();
            values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
            values.put("which_module", emptyTemplate.whichModule);
            values.put("data", gson.toJson(emptyTemplate.data));

            EmptyTemplate result = getEmptyTemplate(emptyTemplate.whichModule);
            if (result == null) {
                database.insert("master_empty_templates", null, values);
            } else {
                updateEmptyTemplate(emptyTemplate);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * Replaces the module completely: the old module row and all its field rows are deleted, then
     * the module row and one module_fields row per field row are inserted. listener is called
     * without a null check, so callers must pass one.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveModule(final LocalModuleTabs module, final ResultCallback listener) {

        database = dbHelper.getWritableDatabase(dbPassword);


        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                try {

                    ContentValues values = new ContentValues();
                    values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
                    values.put("module_name", module.moduleName);
                    values.put("data", gson.toJson(module.data));

                    // Used only as an existence check, although it also loads the field rows.
                    LocalModuleTabs result = getModule(module.moduleName);

                    // Delete-then-insert is used instead of update, so field rows from the
                    // previous save are removed; otherwise the inserts below would add a duplicate
                    // set each time.
                    if (result != null) {
                        deleteModule(module.moduleName);
                    }

                    database.insert("modules", null, values);

                    // module.fields must be non-null; each inner list becomes one JSON row in the
                    // order given.
                    for (List<Field> alan : module.fields) {
                        values = new ContentValues();
                        values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
                        values.put("module_name", module.moduleName);
                        values.put("field", gson.toJson(alan));
                        database.insert("module_fields", null, values);
                    }

                } catch (SQLException e) {
                    e.getStackTrace();
                    return context.getString(R.string.import_error) + " : " + module.moduleName;
                } catch (Exception ex) {
                    // Non-SQL failures return "Error", which does not start with the success text
                    // and so reaches onError.
                    return "Error";
                }

                return context.getString(R.string.success) + " : " + module.moduleName;
            }

            @Override
            protected void onPostExecute(String result) {

                // Success is detected by the localized success prefix that doInBackground puts
                // before the module name.
                if (result.startsWith(context.getString(R.string.success)))
                    listener.onSuccess(result);
                else
                    listener.onError(result);

                listener.onFinish();
            }

        };

        task.execute();
    }

    /**
     * Inserts the service when no row has the same id and module, otherwise delegates to
     * updateService. Both outcomes are reported with the service reference. Only onSuccess or
     * onError is called here, never onFinish, and a null listener gets nothing.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveService(final LocalServiceTabs serviceToSave, final ResultCallback listener) {

        database = dbHelper.getWritableDatabase(dbPassword);

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {

                    ContentValues values = new ContentValues();
                    values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
                    values.put("service_id", serviceToSave.serviceId);
                    values.put("service_url", serviceToSave.url);
                    values.put("data", new Gson().toJson(serviceToSave.data));
                    values.put("is_changed", serviceToSave.changed);
                    values.put("which_module", serviceToSave.whichModule);
                    // The flag column is written only for -1; updateService later takes MIN(flag)
                    // to number new offline services.
                    if (serviceToSave.flag == -1) {
                        values.put("flag", -1);
                    }
                    LocalServiceTabs localTabs = getService(serviceToSave.serviceId, serviceToSave.whichModule);

                    // updateService may rewrite serviceToSave.serviceId from its reference and
                    // also updates the module's master service.
                    if (localTabs == null)
                        database.insert("services", null, values);
                    else if (!updateService(serviceToSave).status)
                        return context.getString(R.string.import_error) + " : " + serviceToSave.reference;

                } catch (SQLException e) {
                    return context.getString(R.string.import_error) + " : " + serviceToSave.reference;
                }

                return context.getString(R.string.success) + " : " + serviceToSave.reference;
            }

            @Override
            protected void onPostExecute(String result) {

                if (listener != null) {

                    if (result.startsWith(context.getString(R.string.success)))
                        listener.onSuccess(result);
                    else
                        listener.onError(result);

                }

            }
        };

        asyncTask.execute();
    }

    /**
     * Deleting by user name before the insert leaves a single row for that name from this method.
     * An already open handle is reused, so this works even after other calls.
     */
    public void saveUserLogin(UserLoginResult loginResult, String userName, String password) {

        if (database == null)
            database = dbHelper.getWritableDatabase(dbPassword);

        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("password", password);
        values.put("token", loginResult.token);
        values.put("user_code", loginResult.loginUserCode);
        values.put("login_user_name", loginResult.loginUserName);
        values.put("version", loginResult.version);

        deleteUser(userName);

        database.insert("users", null, values);

    }

    /**
     * Updates code, description and data of the row matched by user, type, path and module. The
     * updated row count is ignored, so status is true even when nothing matched, and
     * referanceNumber is "-1" in both outcomes.
     */
    public AddOrUpdateResultModel updateAddTemplate(AddTemplate addTemplate) {

        AddOrUpdateResultModel result = new AddOrUpdateResultModel();

        try {

            ContentValues values = new ContentValues();
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            values.put("type_code", addTemplate.typeCode);
            values.put("type_description", addTemplate.typeDescription);
            values.put("data", gson.toJson(addTemplate.data));

            database = dbHelper.getWritableDatabase(dbPassword);
            database.update("add_temlates", values, "user_name = ? AND type_id = ? AND service_path = ? AND which_module = ? ",
                    new String[]{userName, String.valueOf(addTemplate.typeId), addTemplate.servicePath, addTemplate.whichModule});
            result.message = context.getString(R.string.success);
            result.referanceNumber = String.valueOf(-1);
            result.status = true;

        } catch (SQLiteException e) {

            result.message = e.getMessage();
            result.referanceNumber = String.valueOf(-1);
            result.status = false;

        }

        return result;
    }

    /**
     * Matches on the url up to its first '/' and also overwrites master_service_id, which holds
     * the comma-separated id list built by updateService.
     */
    public AddOrUpdateResultModel updateMasterService(LocalTabs servicesToSave) {

        AddOrUpdateResultModel result = new AddOrUpdateResultModel();

        try {

            ContentValues values = new ContentValues();
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            String masterUrl = servicesToSave.url.split("/")[0];
            values.put("master_service_id", servicesToSave.id);
            values.put("data", gson.toJson(servicesToSave.data));

            database = dbHelper.getWritableDatabase(dbPassword);
            database.update("master_services", values, "user_name = ? AND master_service_url = ?", new String[]{userName, masterUrl});
            result.message = context.getString(R.string.success);
            result.referanceNumber = String.valueOf(-1);
            result.status = true;

        } catch (SQLiteException e) {

            result.message = e.getMessage();
            result.referanceNumber = String.valueOf(-1);
            result.status = false;

        }

        return result;
    }

    /**
     * Replaces only the data column of the module's empty template row; an SQLiteException gives
     * status false with its message.
     */
    public AddOrUpdateResultModel updateEmptyTemplate(EmptyTemplate emptyTemplate) {

        AddOrUpdateResultModel result = new AddOrUpdateResultModel();

        try {

            ContentValues values = new ContentValues();
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            values.put("data", gson.toJson(emptyTemplate.data));

            database = dbHelper.getWritableDatabase(dbPassword);
            database.update("master_empty_templates", values, "user_name = ? AND which_module = ? ",
                    new String[]{userName, emptyTemplate.whichModule});
            result.message = context.getString(R.string.success);
            result.referanceNumber = String.valueOf(-1);
            result.status = true;

        } catch (SQLiteException e) {

            result.message = e.getMessage();
            result.referanceNumber = String.valueOf(-1);
            result.status = false;

        }

        return result;
    }

    /**
     * referanceNumber reports the number of updated rows: "1" for one row, "0" when no row
     * matched, and "-1" when the exception came before the update.
     */
    public AddOrUpdateResultModel updateModule(LocalModuleTabs module) {

        int referanceNumber = -1;
        AddOrUpdateResultModel result = new AddOrUpdateResultModel();


        try {

            database = dbHelper.getWritableDatabase(dbPassword);

            ContentValues values = new ContentValues();
            values.put("module_name", module.moduleName);
            values.put("data", gson.toJson(module.data));

            String userName = AppSessionManager.getInstance(context).getOfflineUsername();

            referanceNumber = database.update("modules", values, "user_name = ? AND module_name = ? ", new String[]{userName, module.moduleName});

            result.status = true;
            result.referanceNumber = String.valueOf(referanceNumber);
            result.message = context.getString(R.string.success);

        } catch (SQLiteException e) {

            result.status = false;
            result.referanceNumber = String.valueOf(referanceNumber);
            result.message = e.getMessage();

        }

        return result;
    }

    /**
     * An id other than -1 updates the existing row and copies its values into the matching master
     * record. An id of -1 creates a new offline service with a negative id, inserts it and adds a
     * filled empty-template record to the master service. Only SQLiteException is caught.
     */
    public AddOrUpdateResultModel updateService(LocalServiceTabs service) {

        database = dbHelper.getWritableDatabase(dbPassword);
        AddOrUpdateResultModel result = new AddOrUpdateResultModel();

        int referanceNumber = -1;

        try {

            ContentValues values;

            String userName = AppSessionManager.getInstance(context).getOfflineUsername();

            if (service.serviceId != -1) {

                values = new ContentValues();
                values.put("service_url", service.url);
                values.put("data", new Gson().toJson(service.data));
                values.put("is_changed", service.changed);

                // An offline reference carries its id. For example, "OFF12" splits to ["", "12"]
                // and gives id 12, and "OFF-4" gives -4. A non-numeric suffix throws
                // NumberFormatException, which is not caught here.
                if (!TextUtils.isEmpty(service.reference) && service.reference.startsWith("OFF"))
                    service.serviceId = Integer.parseInt(service.reference.split("OFF")[1]);

                referanceNumber = database.update("services", values, "user_name = ? AND service_id = ? AND which_module = ? ",
                        new String[]{userName, Integer.toString(service.serviceId), service.whichModule});

                result.message = context.getString(R.string.updated_success);
                // In this branch the reference string is returned, not the update count.
                result.referanceNumber = String.valueOf(service.reference);
                result.status = true;

                // Master rows are looked up by module name, which is the url this method gives a
                // newly created master service.
                LocalTabs masterModel = getMasterService(service.whichModule);
                if (masterModel == null)
                    return result;

                //ekleme yapan bölümdeki tüm column ları master model ın birinci ekranındaki tüm colum larla karşılaştırıp
                //uyuşan yeri buluyoruz. yine aynısını data ya da basılı değerde de yapıyoruz. Böylece ikinci ekranda send to service yapıncaya kadar
                //edit datasına master template doluyoruz.

                int serviceTabIndex = 0;

                // Picks the last tab with index 0, or position 0 if none; the same position is
                // then read from the master data, so it must have at least that many tabs.
                for (int i = 0; i < service.data.size(); i++) {
                    if (service.data.get(i).index == 0) {
                        serviceTabIndex = i;
                    }
                }

                List<List<Field>> newModelFields = new ArrayList<>();

                for (Area alan : service.data.get(serviceTabIndex).areas) {
                    newModelFields.addAll(alan.fields);
                }

                List<List<Field>> masterModelFields = new ArrayList<>();

                for (Area alan : masterModel.data.get(serviceTabIndex).areas) {
                    masterModelFields.addAll(alan.fields);
                }


                Field serviceIdField;

                // Each master row is one record, and the row whose Id field text equals the
                // service id is this service's record.
                for (List<Field> masterModelFieldSatirı : masterModelFields) {

                    serviceIdField = Linq.stream(masterModelFieldSatirı).where(columnField -> columnField.control.id.equals("Id"))
                            .select(columnField -> columnField).firstOrNull();

                    if (serviceIdField != null && serviceIdField.control.text.equals(String.valueOf(service.serviceId))) {

                        for (List<Field> newModelFieldSatırı : newModelFields) {
                            for (Field newModelField : newModelFieldSatırı) {

                                // For each service field, the same-named field in that record gets
                                // the text, falling back to the value when the text is empty, and
                                // also gets the value.
                                Field editedField = Linq.stream(masterModelFieldSatirı).where(field -> field.control.name.equals(newModelField.control.name))
                                        .select(field -> field).firstOrNull();

                                if (editedField != null) {

                                    editedField.control.text = TextUtils.isEmpty(newModelField.control.text) ? newModelField.control.value
                                            : newModelField.control.text;

                                    editedField.control.value = newModelField.control.value;
                                }
                            }
                        }

                    }
                }


                // Persists the edited master; its own status is not merged into the returned
                // result.
                updateMasterService(masterModel);

            } else {


                //önce flag değerinin min değerini alıyoruz
                database = dbHelper.getReadableDatabase(dbPassword);
                // New offline services store their negative id in flag, so MIN(flag) minus one
                // gives a fresh id. Example: existing flags -1 and -3 give -4.
                Cursor c = database.rawQuery("SELECT MIN(flag) FROM services WHERE user_name = ? AND which_module = ? ", new String[]{userName, service.whichModule});

                if (c != null && c.moveToFirst()) {
                    service.serviceId = c.getInt(0) - 1;
                }
                if (c != null)
                    c.close();

                values = new ContentValues();
                values.put("user_name", AppSessionManager.getInstance(context).getOfflineUsername());
                values.put("service_id", service.serviceId);
                values.put("service_url", service.url);
                values.put("data", new Gson().toJson(service.data));
                values.put("is_changed", service.changed);
                values.put("which_module", service.whichModule);
                values.put("flag", service.serviceId);


                // An empty template for the module is needed to build the master record, so
                // without one the method fails before anything is inserted.
                final EmptyTemplate emptyTemplate = getEmptyTemplate(service.whichModule);
                if (emptyTemplate == null) {
                    result.message = context.getString(R.string.import_error);
                    result.referanceNumber = String.valueOf(referanceNumber);
                    result.status = false;
                    return result;
                }

                database.insert("services", null, values);


                LocalTabs masterModel = getMasterService(service.whichModule);

                // Writes the id and OFF headers into the empty template's first-area rows and
                // copies this service's values into matching fields.
                fillTemplateHeaders(service, emptyTemplate);

                if (masterModel != null) {

                    // Example: id "12" becomes "12,-4" after adding service -4.
                    masterModel.id = masterModel.id + "," + String.valueOf(service.serviceId);

                    // The filled template rows are appended to the first area of the master's
                    // first tab, so the master gains one record per new service.
                    masterModel.data.get(0).areas.get(0).fields.addAll(emptyTemplate.data.get(0).areas.get(0).fields);

                } else {

                    // With no master yet, the empty template becomes the master, and its url is
                    // the module name so later lookups by module find it.
                    masterModel = new LocalTabs();
                    masterModel.id = String.valueOf(service.serviceId);
                    masterModel.data = emptyTemplate.data;
                    masterModel.url = service.whichModule;
                }

                // Saved on an AsyncTask with no listener, so this method returns before the master
                // row is written and a failure there is not reported.
                saveMasterService(masterModel, null);


                result.message = context.getString(R.string.updated_success);
                // The id is sign-flipped for the caller, e.g. -4 gives "4".
                result.referanceNumber = String.valueOf(service.serviceId * -1);
                result.status = true;

            }

        } catch (SQLiteException e) {

            result.message = e.getMessage();
            result.referanceNumber = String.valueOf(referanceNumber);
            result.status = false;
        }

        return result;
    }

    /**
     * Closes the helper if openDatabase has run; later calls reopen through the same helper.
     */
    public void close() {
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Deletes by the exact stored url, which saveMasterService has already cut at the first '/'.
     */
    public void deleteMasterService(String masterServiceUrl) {

        database = dbHelper.getWritableDatabase(dbPassword);

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();

        database.delete("master_services", "user_name = ? AND master_service_url = ? ", new String[]{userName, masterServiceUrl});
    }

    /**
     * Deletes the module row and then its field rows, so no field rows remain for that module
     * name.
     */
    public void deleteModule(String whichModule) {

        database = dbHelper.getWritableDatabase(dbPassword);

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();

        database.delete("modules", "user_name = ? AND module_name = ? ", new String[]{userName, whichModule});

        deleteModuleFields(whichModule);

    }

    public void deleteService(int serviceId, String whichModule) {

        database = dbHelper.getWritableDatabase(dbPassword);

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();

        database.delete("services", "user_name = ? AND service_id = ? AND which_module = ? ", new String[]{userName, Integer.toString(serviceId), whichModule});
    }

    /**
     * Reuses the current handle when set, which lets saveUserLogin call it before the insert on
     * the same handle.
     */
    public void deleteUser(String userName) {

        if (database == null)
            database = dbHelper.getWritableDatabase(dbPassword);

        database.delete("users", "user_name = ? ", new String[]{userName});
    }

    /**
     * Returns every module of the current user without loading field rows, so fields stays unset.
     * With an empty cursor, moveToNext fails and isAfterLast is true, so the loop body never runs.
     */
    public List<LocalModuleTabs> getAllModules() {

        database = dbHelper.getReadableDatabase(dbPassword);

        List<LocalModuleTabs> modules = new ArrayList<>();

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();

        Cursor cursor = database.rawQuery("SELECT id, module_name, data FROM modules WHERE user_name = ?", new String[]{userName});

        if (cursor != null) {

            cursor.moveToNext();

            while (!cursor.isAfterLast()) {

                LocalModuleTabs module = new LocalModuleTabs();

                module.id = cursor.getInt(0);
                module.moduleName = cursor.getString(1);
                module.data = gson.fromJson(cursor.getString(2), templateType);

                modules.add(module);

                cursor.moveToNext();

            }

            cursor.close();
        }

        return modules;
    }

    /**
     * Returns 0 on SQLException.
     */
    public int countServices(String whichModule) {

        database = dbHelper.getReadableDatabase(dbPassword);

        int recordCount = 0;
        Cursor cursor;


        try {

            String userName = AppSessionManager.getInstance(context).getOfflineUsername();

            cursor = database.rawQuery("SELECT COUNT(*) FROM services WHERE user_name = ? AND which_module = ? ", new String[]{userName, whichModule});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    recordCount = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (net.sqlcipher.SQLException ignored) {

        } finally {
            // Closes the shared handle in every case; most other methods fetch a handle from the
            // helper before use.
            database.close();
        }

        return recordCount;
    }

    /**
     * Returns services from every module of the user; whichModule is not set on these models.
     */
    public List<LocalServiceTabs> getAllServices() {

        database = dbHelper.getReadableDatabase(dbPassword);

        List<LocalServiceTabs> services = new ArrayList<>();

        String userName = AppSessionManager.getInstance(context).getOfflineUsername();

        Cursor cursor = database.rawQuery("SELECT service_id, service_url, data, is_changed FROM services WHERE user_name = ?", new String[]{userName});

        LocalServiceTabs model;

        if (cursor != null) {

            while (cursor.moveToNext()) {

                model = new LocalServiceTabs();
                model.serviceId = cursor.getInt(0);
                model.url = cursor.getString(1);
                model.data = new Gson().fromJson(cursor.getString(2), templateType);
                model.changed = cursor.getInt(3);

                services.add(model);
            }

            cursor.close();
        }

        return services;

    }

    /**
     * Reads servicePath and whichModule from each row, unlike getAddTemplates. Returns an empty
     * list when nothing matches and null on any exception.
     */
    public List<AddTemplate> getAllAddTemplates() {

        try {

            database = dbHelper.getReadableDatabase(dbPassword);
            String userName = AppSessionManager.getInstance(context).getOfflineUsername();
            Cursor cursor = database.rawQuery("SELECT type_id, type_code, type_description, data, service_path, which_module FROM add_temlates WHERE user_name = ?  ", new String[]{userName});

            List<AddTemplate> result = new ArrayList<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    AddTemplate template = new AddTemplate();
                    template.typeId = cursor.getInt(0);
                    template.typeCode = cursor.getString(1);
                    template.typeDescription = cursor.getString(2);
                    template.data = gson.fromJson(cursor.getString(3), this.templateType);
                    template.servicePath = cursor.getString(4);
                    template.whichModule = cursor.getString(5);
                    result.add(template);
                }
                cursor.close();
            }
            return result;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts services of the module whose is_changed is 1, bound as the string "1"; an
     * SQLException leaves the count at 0.
     */
    public int countChangedServices(String whichModule) {

        Cursor cursor;
        int recordCount = 0;

        try {

            database = dbHelper.getReadableDatabase(dbPassword);

            String userName = AppSessionManager.getInstance(context).getOfflineUsername();

            cursor = database.rawQuery("SELECT COUNT(*) FROM services WHERE user_name = ? AND is_changed = ? AND which_module = ? ", new String[]{userName, "1", whichModule});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    recordCount = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (net.sqlcipher.SQLException ignored) {

        }

        return recordCount;
    }

}
