/*
 * Stand-in for SQLCipher's SQLiteDatabase (SQLCipher's native libraries cannot load here).
 * Wraps an android.database.sqlite.SQLiteDatabase, which Robolectric runs, so the database is NOT
 * encrypted. Android's SQL errors from these calls, and from moving the cursors rawQuery returns,
 * surface as net.sqlcipher.database.SQLiteException, as with SQLCipher. Only the calls the app
 * makes.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.function.Supplier;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: Android's own SQLite is used. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return guard(() -> new GuardedCursor(db.rawQuery(sql, selectionArgs)));
    }

    /** The new row id, or -1 on error (the error is not thrown), as with SQLCipher. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return guard(() -> db.insert(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return guard(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return guard(() -> db.delete(table, whereClause, whereArgs));
    }

    public void execSQL(String sql) {
        guard(() -> {
            db.execSQL(sql);
            return null;
        });
    }

    public void close() {
        db.close();
    }

    boolean wraps(android.database.sqlite.SQLiteDatabase other) {
        return db == other;
    }

    /** Runs the call, turning Android's SQL errors into SQLCipher's. */
    static <T> T guard(Supplier<T> call) {
        try {
            return call.get();
        } catch (android.database.SQLException e) {
            SQLiteException translated = new SQLiteException(e.getMessage());
            translated.initCause(e);
            throw translated;
        }
    }

    /** Android runs a query when its cursor first moves or counts, so those calls are guarded too. */
    private static final class GuardedCursor extends CursorWrapper {

        GuardedCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getCount() {
            return guard(super::getCount);
        }

        @Override
        public boolean move(int offset) {
            return guard(() -> super.move(offset));
        }

        @Override
        public boolean moveToPosition(int position) {
            return guard(() -> super.moveToPosition(position));
        }

        @Override
        public boolean moveToFirst() {
            return guard(super::moveToFirst);
        }

        @Override
        public boolean moveToLast() {
            return guard(super::moveToLast);
        }

        @Override
        public boolean moveToNext() {
            return guard(super::moveToNext);
        }

        @Override
        public boolean moveToPrevious() {
            return guard(super::moveToPrevious);
        }
    }
}
