package app.offline;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The offline database that OfflineDataStore reads and writes. Every row except users is scoped
 * by user_name, the offline user code; the data columns hold Gson JSON (List<Tab>, or List<Field>
 * for module_fields).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zenratro_offline.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {"users", "modules", "module_fields", "services",
            "master_services", "master_empty_templates", "add_temlates"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        SQLiteDatabase.loadLibs(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (user_name TEXT, password TEXT, token TEXT, user_code TEXT, "
                + "login_user_name TEXT, version TEXT)");
        db.execSQL("CREATE TABLE modules (id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, "
                + "module_name TEXT, data TEXT)");
        db.execSQL("CREATE TABLE module_fields (user_name TEXT, module_name TEXT, field TEXT)");
        // Records created offline get flag = service_id, counting down from -1.
        db.execSQL("CREATE TABLE services (user_name TEXT, service_id INTEGER, service_url TEXT, data TEXT, "
                + "is_changed INTEGER, which_module TEXT, flag INTEGER)");
        // master_service_id holds the listed record ids, comma-joined.
        db.execSQL("CREATE TABLE master_services (user_name TEXT, master_service_id TEXT, "
                + "master_service_url TEXT, data TEXT)");
        db.execSQL("CREATE TABLE master_empty_templates (user_name TEXT, which_module TEXT, data TEXT)");
        db.execSQL("CREATE TABLE add_temlates (user_name TEXT, which_module TEXT, type_id INTEGER, "
                + "service_path TEXT, type_code TEXT, type_description TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
