/*
 * Stand-in for SQLCipher's SQLiteException (SQLCipher's native libraries cannot load here).
 * Thrown by this package in place of Android's SQLite exceptions, which it carries as the cause.
 */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {

    public SQLiteException(String message) {
        super(message);
    }
}
