/*
 * Stand-in for libsqliteX.so, the native library of the SQLite Android Bindings (sqlite.org/android),
 * which no package registry serves. It is empty on purpose: database/DatabaseHelper loads it with
 * System.loadLibrary("sqliteX"), and the Java stand-in in stubs/java/org/sqlite/database/sqlite
 * hands the work to android.database.sqlite.
 */
#include <jni.h>
