/*
 * Wraps one SQLCipher database whose tables are described by the AIDatabaseTable objects given at
 * construction. The constructor opens the file and creates every table for a new database, or only
 * the tables missing from sqlite_master for an existing one. Reads go through query, which applies
 * a single-placeholder WHERE clause only for a recognised column comparison. Rows are then copied
 * into ContentValues or mapped by reflection: each aliased column name selects a field found by
 * getDeclaredField, filled from readValue. Writes take name/value pairs or positional values, keep
 * only types putValue supports, and return -1 when nothing reaches SQLite.
 */
package com.ixmevan.im.sqlite;

import android.content.ContentValues;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public final class AIDatabase {
    private SQLiteDatabase database;
    /**
     * Registered table descriptions in constructor order; only tables listed here can be read or
     * written through this class.
     */
    private ArrayList<AIDatabaseTable> tables;
    /**
     * Set by onCreate, which SQLiteOpenHelper calls only while creating a new database file; if it
     * stays false, the constructor checks for missing tables instead.
     */
    private boolean isCreate = false;

    public AIDatabase(Context context, String name, AIDatabaseTable... tables) {
        if (name == null)
            throw new IllegalArgumentException("[String name] param value can't be null.");
        // At least one table is required, since every table-based operation looks its table up in
        // this list.
        if (tables.length == 0)
            throw new IllegalArgumentException("[AIDatabaseTable... tables] param value can't be null.");

        this.tables = new ArrayList<>();

        int index = 0;
        for (AIDatabaseTable table : tables)
            this.tables.add(index++, table);

        // SQLCipher's native libraries must be loaded before a database is opened.
        SQLiteDatabase.loadLibs(context);
        // Opened at version 1 with the key from password(); getWritableDatabase runs onCreate
        // synchronously, so isCreate is already settled when the check below runs.
        this.database = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                for (AIDatabaseTable table : AIDatabase.this.tables)
                    sqLiteDatabase.execSQL(table.createSql);
                isCreate = true;
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase(password());

        // For an existing file, listed tables not yet in sqlite_master are created now; tables
        // that already exist are left as they are, so a changed createSql for them is not applied.
        if (!isCreate) {
            ArrayList<String> savedTables = selectTables();
            for (AIDatabaseTable neededTable : this.tables) {
                if (!savedTables.contains(neededTable.name))
                    database.execSQL(neededTable.createSql);
            }
        }
    }

    /**
     * Supplies the SQLCipher key that the constructor passes to getWritableDatabase.
     */
    protected String password() {
        return null;
    }


    private boolean hasTable(String tableName) {
        if (tableName != null) {
            for (AIDatabaseTable table : tables) {
                if (table.name.equals(tableName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Linear search for the first registered table with exactly this name; a null or unknown name
     * gives null, which each table-based public method turns into a null result, -1 or an early
     * return.
     */
    private AIDatabaseTable findTable(String tableName) {
        if (tableName != null) {
            for (AIDatabaseTable table : tables) {
                if (table.name.equals(tableName))
                    return table;
            }
        }
        return null;
    }

    public <T> ArrayList<T> selectValues(String tableName, Class clazz) {
        return selectValues(tableName, clazz, null, null, null);
    }

    public <T> ArrayList<T> selectValues(String tableName, Class clazz, String limit) {
        return selectValues(tableName, clazz, null, null, limit);
    }

    /**
     * Maps each row to a new clazz instance made by its no-argument constructor. Rows whose
     * instance can't be created are dropped, and SQL NULL leaves a field untouched. A column with
     * no matching field, or with an incompatible value type, is skipped silently. Returns null for
     * a null class, an unknown table or a null cursor; otherwise it returns a list, empty when no
     * rows match.
     */
    public <T> ArrayList<T> selectValues(String tableName, Class clazz, String where, String whereValue, String limit) {
        if (clazz == null)
            return null;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return null;

        Cursor cursor = query(table, where, whereValue, limit);
        if (cursor != null) {
            ArrayList<T> results = new ArrayList<>();
            while (cursor.moveToNext()) {
                T object = null;
                try {
                    object = (T) clazz.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                }
                if (object != null) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String field = cursor.getColumnName(i);
                        // The table's alias entries map a column name to a different field name;
                        // without an entry, the column name itself is used as the field name.
                        String fieldFilter = table.asNameFields.getAsString(field);
                        if (fieldFilter != null)
                            field = fieldFilter;

                        Object value = readValue(cursor, cursor.getType(i), i);
                        if (value != null) {
                            try {
                                Field f = getDeclaredField(object, field);
                                if (f != null) {
                                    f.setAccessible(true);
                                    f.set(object, value);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    results.add(object);
                }
            }
            cursor.close();
            return results;
        }
        return null;
    }

    public ArrayList<ArrayList<ContentValues>> selectValues(String tableName) {
        return selectValues(tableName, null, null, null);
    }

    public ArrayList<ArrayList<ContentValues>> selectValues(String tableName, String limit) {
        return selectValues(tableName, null, null, limit);
    }

    /**
     * Returns one list per row, holding one single-entry ContentValues per column keyed by the
     * aliased name. Unlike readValue, SQL NULL is stored here as an empty string, so every column
     * of the row yields an entry.
     */
    public ArrayList<ArrayList<ContentValues>> selectValues(String tableName, String where, String whereValue, String limit) {
        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return null;

        Cursor cursor = query(table, where, whereValue, limit);
        if (cursor != null) {
            ArrayList<ArrayList<ContentValues>> results = new ArrayList<>();
            while (cursor.moveToNext()) {
                ArrayList<ContentValues> items = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String field = cursor.getColumnName(i);
                    String fieldFilter = table.asNameFields.getAsString(field);
                    if (fieldFilter != null)
                        field = fieldFilter;

                    int type = cursor.getType(i);
                    ContentValues item = new ContentValues();
                    switch (type) {
                        case Cursor.FIELD_TYPE_NULL:
                            item.put(field, "");
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            item.put(field, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            item.put(field, cursor.getFloat(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            item.put(field, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            item.put(field, cursor.getBlob(i));
                            break;
                    }
                    if (item.size() > 0)
                        items.add(item);
                }
                results.add(items);
            }
            cursor.close();
            return results;
        }
        return null;
    }

    public void selectValuesInArray(String tableName, ArrayList array, Class clazz) {
        selectValuesInArray(tableName, array, clazz, null, null, null);
    }

    public void selectValuesInArray(String tableName, ArrayList array, Class clazz, String limit) {
        selectValuesInArray(tableName, array, clazz, null, null, limit);
    }

    /**
     * Maps rows exactly as the class-based selectValues does, but appends them to the caller's
     * list, which keeps its earlier contents; nothing is added for a null list or class or an
     * unknown table.
     */
    public void selectValuesInArray(String tableName, ArrayList array, Class clazz, String where, String whereValue, String limit) {
        if (array == null || clazz == null)
            return;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return;

        Cursor cursor = query(table, where, whereValue, limit);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Object object = null;
                try {
                    object = clazz.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                }
                if (object != null) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String field = cursor.getColumnName(i);
                        String fieldFilter = table.asNameFields.getAsString(field);
                        if (fieldFilter != null)
                            field = fieldFilter;

                        Object value = readValue(cursor, cursor.getType(i), i);
                        if (value != null) {
                            try {
                                Field f = getDeclaredField(object, field);
                                if (f != null) {
                                    f.setAccessible(true);
                                    f.set(object, value);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    array.add(object);
                }
            }
            cursor.close();
        }
    }

    /**
     * One pair of discriminator value and class, parsed from the Object... filters of
     * selectValuesInArray.
     */
    private class AIFieldGrouped {
        private String value;
        private Class cls;

        private AIFieldGrouped(String value, Class cls) {
            this.value = value;
            this.cls = cls;
        }
    }

    /**
     * Builds objects of differing classes from one table: the text of column field in each row
     * picks the class whose paired value equals it, and rows matching no pair are skipped. filters
     * alternates String values and Class objects, for example "1", A.class, "2", B.class. An odd
     * count, an empty array or any pair of the wrong types adds nothing. field must be a declared
     * column and is read by its raw name, not its alias.
     */
    public void selectValuesInArray(String tableName, ArrayList array, String where, String whereValue, String limit, String field, Object... filters) {
        int filterCount = filters.length;
        if (array == null || field == null || filterCount == 0 || filterCount % 2 != 0)
            return;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return;
        if (!table.fields.contains(field))
            return;

        ArrayList<AIFieldGrouped> groups = new ArrayList<>();
        // The i++ in the body plus the loop's i++ step through filters two at a time: with four
        // filters the pairs are read at 0,1 and 2,3.
        for (int i = 0; i < filterCount; i++) {
            Object v = filters[i++];
            Object c = filters[i];
            if (v instanceof String && c instanceof Class)
                groups.add(new AIFieldGrouped((String) v, (Class) c));
            else
                return;
        }

        Cursor cursor = query(table, where, whereValue, limit);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndex(field));

                Object object = null;
                // The first pair whose value matches wins; if its class can't be instantiated, the
                // row is skipped and later pairs are not tried.
                for (AIFieldGrouped group : groups) {
                    if (group.value.equals(value)) {
                        try {
                            object = group.cls.getDeclaredConstructor().newInstance();
                        } catch (Exception e) {
                        }
                        break;
                    }
                }

                if (object != null) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String field0 = cursor.getColumnName(i);
                        String fieldFilter = table.asNameFields.getAsString(field0);
                        if (fieldFilter != null)
                            field0 = fieldFilter;

                        Object value0 = readValue(cursor, cursor.getType(i), i);
                        if (value0 != null) {
                            try {
                                Field f = getDeclaredField(object, field0);
                                if (f != null) {
                                    f.setAccessible(true);
                                    f.set(object, value0);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    array.add(object);
                }
            }
            cursor.close();
        }
    }

    public void selectValuesInArray(String tableName, ArrayList array, String where, String whereValue, String limit, String field, AIDatabaseQuery... filters) {
        selectValuesInArray(tableName, array, null, where, whereValue, limit, null, field, filters);
    }

    public void selectValuesInArray(String tableName, ArrayList array, String where, String whereValue, String limit, String orderBy, String field, AIDatabaseQuery... filters) {
        selectValuesInArray(tableName, array, null, where, whereValue, limit, orderBy, field, filters);
    }

    /**
     * Works like the paired overload, but each AIDatabaseQuery carries its own value, target class
     * and field aliases. Queries lacking a value or class are ignored, and nothing is read if none
     * remain. A given delegate decides the insertion position, may rewrite or drop each column
     * value, and is told the row count at the end.
     */
    public void selectValuesInArray(String tableName, ArrayList array, AIDatabaseDelegate delegate, String where, String whereValue, String limit, String orderBy, String field, AIDatabaseQuery... filters) {
        int filterCount = filters.length;
        if (array == null || field == null || filterCount == 0)
            return;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return;

        ArrayList<AIDatabaseQuery> groups = new ArrayList<>();
        for (AIDatabaseQuery query : filters) {
            if (query.isValid())
                groups.add(query);
        }
        if (groups.size() == 0)
            return;

        // When true, new objects go to the front of array in the order built, ahead of what it
        // already held; otherwise they are appended.
        boolean isFirst = false;
        if (delegate != null)
            isFirst = delegate.onQueryResultAtFirst();

        Cursor cursor = query(table, where, whereValue, limit, orderBy);
        if (cursor != null) {
            // Rows are walked from the last cursor position to the first, so results come out in
            // reverse of orderBy: with cursor rows R1,R2,R3 the objects are built R3,R2,R1. For an
            // empty cursor count is -1, and moveToPosition(-1) returns false, so the loop doesn't
            // run.
            int count = cursor.getCount() - 1;
            int index = 0;
            while (cursor.moveToPosition(count--)) {
                String value = cursor.getString(cursor.getColumnIndex(field));

                AIDatabaseQuery filter = null;
                Object object = null;
                for (AIDatabaseQuery query : groups) {
                    if (query.value.equals(value)) {
                        try {
                            object = query.toCls.getDeclaredConstructor().newInstance();
                            filter = query;
                        } catch (Exception e) {
                        }
                        break;
                    }
                }

                if (object != null) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        String field0 = columnName;
                        // The matching query's own aliases take precedence over the table's;
                        // filter is non-null here because it is set together with object.
                        String fieldFilter = filter.fields.getAsString(field0);
                        if (fieldFilter != null)
                            field0 = fieldFilter;
                        else {
                            fieldFilter = table.asNameFields.getAsString(field0);
                            if (fieldFilter != null)
                                field0 = fieldFilter;
                        }

                        Object value0 = readValue(cursor, cursor.getType(i), i);
                        // The delegate sees the raw column name, not the alias; if it returns
                        // null, that field is not assigned.
                        if (delegate != null)
                            value0 = delegate.onFilterValue(object, columnName, value0);

                        if (value0 != null) {
                            try {
                                Field f = getDeclaredField(object, field0);
                                if( f != null ){
                                    f.setAccessible(true);
                                    f.set(object, value0);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // index counts only objects added in this call, so with existing contents [X]
                    // and rows built R3,R2,R1 the list becomes [R3,R2,R1,X].
                    if (isFirst)
                        array.add(index++, object);
                    else
                        array.add(object);
                }
            }

            // The reported count is every row the cursor returned, including rows skipped for
            // having no matching query.
            if (delegate != null)
                delegate.onQueryFinish(cursor.getCount());
            cursor.close();
        }
    }

    /**
     * Takes alternating column names and values, for example insert("t", "a", 1, "b", "x"). A pair
     * is dropped when its key is not a String naming a declared column or when putValue can't
     * store its value. Returns -1 for an empty or odd argument list, an unknown table or no
     * storable pair. Otherwise it returns the result of SQLiteDatabase.insert, which is the new
     * row id, or -1 on error.
     */
    public long insert(String tableName, Object... values) {
        int length = values.length;
        if (length == 0)
            return -1;
        if (length % 2 != 0)
            return -1;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return -1;

        ContentValues cv = new ContentValues();
        for (int i = 0; i < length; i++) {
            Object field = values[i++];
            Object value = values[i];
            if (field instanceof String && table.fields.contains(field))
                putValue(cv, (String) field, value);
        }
        if (cv.size() > 0)
            return database.insert(tableName, null, cv);
        return -1;
    }

    /**
     * Positional insert with exactly one value per declared column, value i going to column i; a
     * null or unsupported value leaves that column out of the insert.
     */
    public long insertValues(String tableName, Object... values) {
        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return -1;

        int length = values.length;
        if (table.fields.size() != length)
            return -1;

        ContentValues cv = new ContentValues();
        for (int i = 0; i < length; i++) {
            putValue(cv, table.fields.get(i), values[i]);
        }
        if (cv.size() > 0)
            return database.insert(tableName, null, cv);
        return -1;
    }

    /**
     * Sets columns on the rows where one column equals value. field is either a declared column
     * name or an index into the declared columns, for example 0 for the first. values alternates
     * column names and new values as in insert, but its String keys are not checked against the
     * table. Returns -1 for any rejected argument or when nothing was storable, otherwise the
     * number of rows updated.
     */
    public int update(String tableName, Object field, String value, Object... values) {
        int length = values.length;
        if (length == 0)
            return -1;
        if (length % 2 != 0)
            return -1;
        if (field == null)
            return -1;
        if (value == null)
            return -1;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return -1;

        String newField = null;
        if (field instanceof String) {
            if (table.fields.contains(field))
                newField = (String) field;
        } else if (field instanceof Integer) {
            int current = (int) field;
            int count = table.fields.size();
            if (current >= 0 && current < count)
                newField = table.fields.get(current);
        }
        if (newField == null)
            return -1;

        ContentValues cv = new ContentValues();
        for (int i = 0; i < length; i++) {
            Object f = values[i++];
            Object v = values[i];
            if (f instanceof String)
                putValue(cv, (String) f, v);
        }
        if (cv.size() > 0) {
            // value is bound as the ? argument, so it is compared as a string parameter rather
            // than spliced into the SQL.
            String[] whereArgs = new String[]{value};
            return database.update(tableName, cv, newField + "=?", whereArgs);
        }
        return -1;
    }

    /**
     * Deletes the rows where the chosen column equals value, with the column picked by name or
     * index as in update; returns -1 for rejected input, otherwise the number of rows deleted.
     */
    public int delete(String tableName, Object field, String value) {
        if (field == null)
            return -1;
        if (value == null)
            return -1;

        AIDatabaseTable table = findTable(tableName);
        if (table == null)
            return -1;

        String newField = null;
        if (field instanceof String) {
            if (table.fields.contains(field))
                newField = (String) field;
        } else if (field instanceof Integer) {
            int current = (int) field;
            int count = table.fields.size();
            if (current >= 0 && current < count)
                newField = table.fields.get(current);
        }
        if (newField == null)
            return -1;

        String[] whereArgs = new String[]{value};
        return database.delete(tableName, newField + "=?", whereArgs);
    }

    /**
     * Lists every table name recorded in sqlite_master, sorted by name; the constructor uses it to
     * find registered tables not yet created.
     */
    public ArrayList<String> selectTables() {
        ArrayList<String> tables = new ArrayList<>();
        Cursor cursor = database.rawQuery("select name from sqlite_master where type='table' order by name", null);
        if (cursor != null) {
            while (cursor.moveToNext())
                tables.add(cursor.getString(0));
            cursor.close();
        }
        return tables;
    }

    public int getVersion() {
        if (database != null)
            return database.getVersion();
        return -1;
    }

    public void close() {
        if (database != null)
            database.close();
    }

    /**
     * Searches the object's class and then each superclass for a declared field of that name,
     * stopping before Object, so inherited private fields can be set too; returns null when no
     * class declares it.
     */
    private Field getDeclaredField(Object object, String field) {
        Class clazz = object.getClass();
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredField(field);
            } catch (Exception e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * A null key or value adds nothing, so a caller that checks cv.size() returns -1 when every
     * value was skipped.
     */
    private void putValue(ContentValues cv, String key, Object value) {
        if (cv == null || value == null || key == null)
            return;

        // Other types, such as Double or byte[], are silently not stored.
        if (value instanceof String)
            cv.put(key, (String) value);
        else if (value instanceof Integer)
            cv.put(key, (Integer) value);
        else if (value instanceof Long)
            cv.put(key, (Long) value);
        else if (value instanceof Float)
            cv.put(key, (Float) value);
        else if (value instanceof Byte)
            cv.put(key, (Byte) value);
    }

    /**
     * SQL NULL yields null, which the mapping methods treat as leaving the field unchanged.
     */
    private Object readValue(Cursor cursor, int type, int index) {
        Object object = null;
        if (cursor == null || type == Cursor.FIELD_TYPE_NULL)
            return object;
        switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
                // INTEGER comes back as an Integer when it fits in 32 bits, else as a Long, such
                // as a millisecond time.
                long number = cursor.getLong(index);
                // For example, 42 survives the cast and is boxed as Integer 42, while 4294967296
                // casts to 0, fails the equality and stays a Long.
                if (number == (int) number)
                    object = (int) number;
                else
                    object = number;
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                // REAL columns are read with getFloat, giving a Float.
                object = cursor.getFloat(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
                object = cursor.getString(index);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                object = cursor.getBlob(index);
                break;
        }
        return object;
    }

    private Cursor query(AIDatabaseTable table, String where, String whereValue, String limit) {
        return query(table, where, whereValue, limit, null);
    }

    /**
     * where must be a whole comparison that begins with a declared column, such as "uid = ?". With
     * columns id and idx, "idx = ?" first fails for id because the rest "x = ?" is not a
     * comparison, then matches idx. Any other shape, or a null whereValue, drops the filter and
     * returns every row.
     */
    private Cursor query(AIDatabaseTable table, String where, String whereValue, String limit, String orderBy) {
        // the where clause is only used when it compares a known column with the argument
        String field = null;
        for (String f : table.fields) {
            if (where != null && where.startsWith(f) && isComparison(where.substring(f.length()))) {
                field = where;
                break;
            }
        }

        if (field == null || whereValue == null) {
            return database.query(table.name, null, null, null, null, null, orderBy, limit);
        } else {
            String[] whereArgs = new String[]{whereValue};
            return database.query(table.name, null, field, whereArgs, null, null, orderBy, limit);
        }
    }

    /**
     * The trimmed remainder must be exactly one operator, then optional spaces and a single ?. The
     * operators are =, ==, !=, <>, <, <=, >, >=, LIKE, GLOB, their NOT forms, IS and IS NOT,
     * matched case-insensitively. For example, "<= ?" passes but "= ? or 1" fails.
     */
    private boolean isComparison(String rest) {
        return rest.trim().matches("(?i)(==?|!=|<>|<=?|>=?|(not\\s+)?(like|glob)|is(\\s+not)?)\\s*\\?");
    }

    public interface AIDatabaseDelegate {
        boolean onQueryResultAtFirst();

        Object onFilterValue(Object object, String toField, Object value);

        void onQueryFinish(int count);
    }
}
