/*
 * Describes one branch for the query-based selectValuesInArray: rows whose discriminator text
 * equals value become toCls objects, with column-to-field aliases held in fields.
 */
package com.ixmevan.im.sqlite;

import android.content.ContentValues;

public class AIDatabaseQuery {
    protected String value;
    protected Class toCls;
    protected ContentValues fields = new ContentValues();

    public AIDatabaseQuery() {

    }

    public AIDatabaseQuery(String value, Class to, String... fields) {
        setFilter(value, to, fields);
    }

    /**
     * fields alternates column and field names; an odd count adds none of them, and a repeated
     * column keeps its last alias.
     */
    public void setFilter(String value, Class to, String... fields) {
        this.value = value;
        this.toCls = to;
        if (fields.length % 2 == 0) {
            for (int i = 0; i < fields.length; i++) {
                String key = fields[i++];
                String value0 = fields[i];
                this.fields.put(key, value0);
            }
        }
    }

    protected boolean isValid() {
        return value != null && toCls != null;
    }
}
