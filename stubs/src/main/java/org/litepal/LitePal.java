package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LitePal library (org.litepal), which no registry serves: only the calls this
 * app makes. Each model class is a table named after the class; its public instance fields of
 * type int, long, double, boolean and String are the columns; rows come back in the order they
 * were saved. Values always go to SQLite as parameters.
 */
public class LitePal {

    private static SQLiteDatabase database;

    public static void initialize(Context context) {
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = db(modelClass).query(table(modelClass), null, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                T row = modelClass.newInstance();
                for (Field field : columns(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(row, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(row, cursor.getLong(index));
                    } else if (type == double.class) {
                        field.setDouble(row, cursor.getDouble(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(row, cursor.getInt(index) != 0);
                    } else {
                        field.set(row, cursor.getString(index));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public static int deleteAll(Class<?> modelClass) {
        return db(modelClass).delete(table(modelClass), null, null);
    }

    public static boolean save(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value != null) {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return db(model.getClass()).insert(table(model.getClass()), null, values) != -1;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) && (type.isPrimitive() || type == String.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The database, with the model's table made on first use.
     */
    private static SQLiteDatabase db(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass)).append(" (");
        List<Field> fields = columns(modelClass);
        for (int i = 0; i < fields.size(); i++) {
            Class<?> type = fields.get(i).getType();
            sql.append(i == 0 ? "" : ", ").append(fields.get(i).getName())
                    .append(type == String.class ? " TEXT" : type == double.class ? " REAL" : " INTEGER");
        }
        database.execSQL(sql.append(")").toString());
        return database;
    }
}
