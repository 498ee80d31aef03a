package com.activeandroid.query;

import com.activeandroid.Model;

/** Part of the ActiveAndroid stand-in: DELETE FROM a model's table. */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
