/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (net.zetetic:android-database-sqlcipher is
 * served, but only with native libraries for Android devices, which cannot load here).
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}
