package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ActiveAndroid ORM (not served by any registry): one SQLite database for the app,
 * with each model's table created on its first use.
 */
public final class ActiveAndroid {

    private static SQLiteDatabase database;

    private static final Set<Class<?>> createdTables = new HashSet<>();

    /**
     * Opens the app's database, unless it is open already.
     */
    public static synchronized void initialize(Context context) {
        String path = context.getDatabasePath("Application.db").getPath();
        if (database == null || !database.isOpen() || !database.getPath().equals(path)) {
            database = context.getApplicationContext().openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
            createdTables.clear();
        }
    }

    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        if (createdTables.add(type)) {
            TableInfo info = TableInfo.of(type);
            database.execSQL(info.createSql());
            for (String index : info.indexSql()) {
                database.execSQL(index);
            }
        }
        return database;
    }
}
