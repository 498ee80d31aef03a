package com.activeandroid.query;

import com.activeandroid.Model;

/** Part of the ActiveAndroid stand-in: UPDATE a model's table. */
public final class Update {

    final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Set set(String set, Object... args) {
        return new Set(this, set, args);
    }
}
