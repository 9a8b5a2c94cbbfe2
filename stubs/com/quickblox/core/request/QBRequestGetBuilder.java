// Stand-in for the QuickBlox SDK's query builder of custom objects: filters, sort order and output fields as request parameters.
package com.quickblox.core.request;

import android.text.TextUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class QBRequestGetBuilder {
    private final Map<String, Object> rules = new LinkedHashMap<String, Object>();

    /** Objects whose field equals the value (a null value matches objects without the field). */
    public QBRequestGetBuilder eq(String field, Object value) {
        rules.put(field, value);
        return this;
    }

    /** Objects whose field is one of the values. */
    public QBRequestGetBuilder in(String field, Object... values) {
        rules.put(field + "[in]", TextUtils.join(",", values));
        return this;
    }

    /** Objects whose field contains the text, ignoring case. */
    public QBRequestGetBuilder ctn(String field, Object text) {
        rules.put(field + "[ctn]", text);
        return this;
    }

    public QBRequestGetBuilder sortAsc(String field) {
        rules.put("sort_asc", field);
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        rules.put("sort_desc", field);
        return this;
    }

    public QBRequestGetBuilder outputInclude(Collection<String> fields) {
        rules.put("output[include]", TextUtils.join(",", fields));
        return this;
    }

    public void fillParameters(Map<String, Object> parameters) {
        parameters.putAll(rules);
    }
}
