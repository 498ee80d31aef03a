package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/** Part of the ActiveAndroid stand-in: a row of the table named by the subclass's @Table. */
public abstract class Model {

    Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it once it has an id; returns the id. */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        if (id == null) {
            id = db.insertOrThrow(info.name, null, info.toValues(this));
        } else {
            db.update(info.name, info.toValues(this), "id=?", new String[]{String.valueOf(id)});
        }
        return id;
    }
}
