/*
 * Stand-in for SQLCipher's SQLiteOpenHelper (SQLCipher's native libraries cannot load here).
 * Backed by an android.database.sqlite.SQLiteOpenHelper whose onCreate and onUpgrade call this
 * class's with the database wrapped. The password is accepted and NOT used: the file is plain,
 * unencrypted SQLite. Cursor factories are not supported (pass null).
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        if (factory != null) {
            throw new IllegalArgumentException("cursor factories are not supported by this stand-in");
        }
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return SQLiteDatabase.guard(() -> wrap(helper.getReadableDatabase()));
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return SQLiteDatabase.guard(() -> wrap(helper.getWritableDatabase()));
    }

    public synchronized void close() {
        helper.close();
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || !wrapped.wraps(db)) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }
}
