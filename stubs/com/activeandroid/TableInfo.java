package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Part of the ActiveAndroid stand-in: the table and columns that a model class declares. */
public final class TableInfo {

    public final String name;

    final List<Field> columns = new ArrayList<>();

    private TableInfo(Class<?> type) {
        // A model class without @Table makes this line throw NullPointerException in this stub,
        // unlike ActiveAndroid, which then names the table after the class's simple name.
        name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
    }

    public static TableInfo of(Class<?> type) {
        return new TableInfo(type);
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns) {
            Class<?> t = field.getType();
            // Every field type but String and byte[] gets an INTEGER column in this stub, and
            // toValues stores each Number as a long, unlike ActiveAndroid, which gives float and
            // double fields REAL columns.
            String type = t == String.class ? "TEXT" : t == byte[].class ? "BLOB" : "INTEGER";
            sql.append(", ").append(columnName(field)).append(' ').append(type);
        }
        return sql.append(')').toString();
    }

    List<String> indexSql() {
        List<String> sql = new ArrayList<>();
        for (Field field : columns) {
            if (field.getAnnotation(Column.class).index()) {
                String column = columnName(field);
                sql.add("CREATE INDEX IF NOT EXISTS index_" + name + "_" + column + " ON " + name + " (" + column + ")");
            }
        }
        return sql;
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns) {
                String column = columnName(field);
                Object value = field.get(model);
                if (value == null) values.putNull(column);
                else if (value instanceof byte[]) values.put(column, (byte[]) value);
                else if (value instanceof Number) values.put(column, ((Number) value).longValue());
                else values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    public void load(Model model, Cursor cursor) {
        try {
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            for (Field field : columns) {
                int i = cursor.getColumnIndex(columnName(field));
                if (i < 0) continue;
                // the models store String, byte[], int and long fields
                Class<?> t = field.getType();
                if (t == String.class) field.set(model, cursor.getString(i));
                else if (t == byte[].class) field.set(model, cursor.getBlob(i));
                else if (t == int.class) field.setInt(model, cursor.getInt(i));
                else field.setLong(model, cursor.getLong(i));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
