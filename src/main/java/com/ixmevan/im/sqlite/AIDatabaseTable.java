/*
 * Builds a SQLite `CREATE TABLE IF NOT EXISTS` statement from a flat varargs list of column
 * descriptors, and records the column names and optional per-column aliases. With `autoIncrement`
 * true, each column takes three entries (column name, alias, type code); otherwise it takes two
 * (column name, type code). `switchFieldType` maps each integer type code to a SQL type. A column
 * is added to the statement and to `fields` only when its name is a String and its code maps to a
 * known type.
 */
package com.ixmevan.im.sqlite;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * 数据库表结构配置类。
 * <p>实现可拓展的表结构配置。
 */
public class AIDatabaseTable {

    /**
     * Type codes are bit flags. `switchFieldType` tests 200 for exact equality before any bit
     * test, because 200 = 128 + 64 + 8 would otherwise match the FLOAT_NULL bit (200 & 64 = 64)
     * and become "FLOAT NULL".
     */
    public static final int FIELD_TYPE_INTEGER_AUTOINCREMENT = 200;// primary key (自增)
    public static final int FIELD_TYPE_INTEGER = 2;
    public static final int FIELD_TYPE_INTEGER_NULL = 32;
    public static final int FIELD_TYPE_FLOAT = 4;
    public static final int FIELD_TYPE_FLOAT_NULL = 64;
    public static final int FIELD_TYPE_STRING = 8;
    public static final int FIELD_TYPE_STRING_NULL = 128;
    public static final int FIELD_TYPE_BLOB = 16;
    public static final int FIELD_TYPE_BLOB_NULL = 256;

    protected String name;
    protected ArrayList<String> fields;
    protected ContentValues asNameFields;
    protected String createSql;

    /**
     * The argument count must be a multiple of 3 when `autoIncrement` is true and even otherwise.
     * For example, ("id", "", 200, "title", "t", 8) with `true` builds "CREATE TABLE IF NOT EXISTS
     * x(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)" and stores the alias "t" for "title".
     */
    public AIDatabaseTable(String name, boolean autoIncrement, Object... fields) {
        if (name == null)
            throw new IllegalArgumentException("[String name] param value can't be null.");
        // Rejects an empty varargs array, since a table needs at least one column.
        if(fields.length <= 0)
            throw new IllegalArgumentException("[Object... fields] param value can't be null.");
        if (autoIncrement) {
            if (fields.length % 3 != 0)
                throw new IllegalArgumentException("[Object... fields] should be is (fields.length % 3)");
        } else {
            if (fields.length % 2 != 0)
                throw new IllegalArgumentException("[Object... fields] The number of parameters should be even. (fields.length % 2)");
        }

        this.name = name;
        this.fields = new ArrayList<String>();
        this.asNameFields = new ContentValues();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS ");
        sqlBuilder.append(name);
        sqlBuilder.append("(");
        // The loop body advances `i` itself, so one pass consumes a whole descriptor group and `i`
        // ends on that group's type entry.
        for (int i = 0; i < fields.length; i++) {
            Object asName = null;

            Object name4db = fields[i];
            if (autoIncrement) {
                i++;
                asName = fields[i];
            }
            i++;
            Object type = fields[i];

            if (name4db instanceof String && type instanceof Integer) {
                String name_db = (String) name4db;
                String type_db = switchFieldType((Integer) type);
                if (type_db != null) {
                    sqlBuilder.append(name_db);
                    sqlBuilder.append(" ");
                    sqlBuilder.append(type_db);
                    // `i` now indexes the current type entry, so only the last group (type at
                    // index length-1) gets no trailing separator.
                    if (i < fields.length - 1) {
                        sqlBuilder.append(", ");
                    }
                    this.fields.add(name_db);
                }
                // An alias is stored, keyed by the database column name, only when it is a
                // non-empty String. Empty aliases and pair-mode columns (`asName` still null)
                // store nothing.
                if (asName instanceof String) {
                    String name_obj = (String) asName;
                    if (name_obj.length() > 0) {
                        asNameFields.put(name_db, name_obj);
                    }
                }
            }
        }
        this.createSql = sqlBuilder.append(")").toString();
    }

    /**
     * The first matching check wins, so a combined code resolves to its lowest tested flag. For
     * example, 2 | 8 = 10 returns "INTEGER", not "TEXT".
     */
    private String switchFieldType(int type) {
        if (type == FIELD_TYPE_INTEGER_AUTOINCREMENT) {
            return "INTEGER PRIMARY KEY AUTOINCREMENT";
        } else if ((type & FIELD_TYPE_INTEGER) > 0) {
            return "INTEGER";
        }  else if ((type & FIELD_TYPE_INTEGER_NULL) > 0) {
            return "INTEGER NULL";
        } else if ((type & FIELD_TYPE_FLOAT) > 0) {
            return "FLOAT";
        } else if ((type & FIELD_TYPE_FLOAT_NULL) > 0) {
            return "FLOAT NULL";
        } else if ((type & FIELD_TYPE_STRING) > 0) {
            return "TEXT";
        } else if ((type & FIELD_TYPE_STRING_NULL) > 0) {
            return "TEXT NULL";
        } else if ((type & FIELD_TYPE_BLOB) > 0) {
            return "BLOB";
        } else if ((type & FIELD_TYPE_BLOB_NULL) > 0) {
            return "BLOB NULL";
        }
        // Codes with none of the listed bits return null, and the constructor then leaves that
        // column out of the statement and of `fields`.
        return null;
    }
}
