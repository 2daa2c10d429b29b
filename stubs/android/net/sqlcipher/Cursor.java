/*
 * Stand-in for SQLCipher's cursor (SQLCipher's Android native library cannot load on a JVM): an
 * android.database.Cursor, as the real one is.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
