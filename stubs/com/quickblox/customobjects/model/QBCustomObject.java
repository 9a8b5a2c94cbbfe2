// Stand-in for the QuickBlox SDK's custom object: a record of a class with named fields.
package com.quickblox.customobjects.model;

import java.util.HashMap;

public class QBCustomObject {
    private HashMap<String, Object> fields = new HashMap<String, Object>();

    public HashMap<String, Object> getFields() {
        return fields;
    }

    /** The field as text, null when the object has no such field. */
    public String getString(String field) {
        Object value = fields.get(field);
        if (value instanceof Number) {
            return number((Number) value);
        }
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String field) {
        Object value = fields.get(field);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(value.toString());
    }

    public Boolean getBoolean(String field) {
        Object value = fields.get(field);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    // JSON numbers arrive as doubles: whole numbers are written without ".0".
    private static String number(Number value) {
        double d = value.doubleValue();
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
