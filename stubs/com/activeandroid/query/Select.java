package com.activeandroid.query;

import com.activeandroid.Model;

/** Part of the ActiveAndroid stand-in: SELECT * FROM a model's table. */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
