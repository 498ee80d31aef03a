/*
 * Builds one UPDATE; a repeated where replaces the clause but appends its arguments, whereas
 * ActiveAndroid replaces them.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Part of the ActiveAndroid stand-in: the SET and WHERE of an update. */
public final class Set {

    private final Update update;

    private final String set;

    private String where;

    private final List<Object> arguments = new ArrayList<>();

    Set(Update update, String set, Object... args) {
        this.update = update;
        this.set = set;
        arguments.addAll(Arrays.asList(args));
    }

    public Set where(String clause, Object... args) {
        where = clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public String toSql() {
        String sql = "UPDATE " + TableInfo.of(update.type).name + " SET " + set;
        return where == null ? sql : sql + " WHERE " + where;
    }

    public Object[] getArguments() {
        return arguments.toArray();
    }

    public void execute() {
        ActiveAndroid.getDatabase(update.type).execSQL(toSql(), getArguments());
    }
}
