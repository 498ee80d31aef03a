package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Part of the ActiveAndroid stand-in: the where, order and limit of a select or a delete. */
public final class From {

    private final Class<? extends Model> type;

    private final boolean delete;

    private String where;

    private String orderBy;

    private String limit;

    private final List<Object> arguments = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = where == null ? clause : where + " AND " + clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(delete ? "DELETE" : "SELECT *");
        sql.append(" FROM ").append(TableInfo.of(type).name);
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        return sql.toString();
    }

    /** Arguments are bound as strings; SQLite's column affinity compares them as numbers where the column is one. */
    public String[] getArguments() {
        String[] args = new String[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            // Each argument is bound as String.valueOf of it in this stub, so a Boolean binds as
            // the text true or false, unlike ActiveAndroid, which binds it as 1 or 0.
            args[i] = String.valueOf(arguments.get(i));
        }
        return args;
    }

    /** The matching rows, or an empty list; a delete returns an empty list. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        List<T> rows = new ArrayList<>();
        if (delete) {
            db.execSQL(toSql(), getArguments());
            // A delete returns an empty list in this stub, where ActiveAndroid's execute returns
            // null.
            return rows;
        }
        TableInfo info = TableInfo.of(type);
        try (Cursor cursor = db.rawQuery(toSql(), getArguments())) {
            while (cursor.moveToNext()) {
                T row = (T) type.getDeclaredConstructor().newInstance();
                info.load(row, cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
