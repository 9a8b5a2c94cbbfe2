/*
 * Gson deserializer that builds a QBTagsQuery by re-serializing a JSON object and parsing it with
 * a new default Gson; any input that is not an object yields null.
 */
package com.quickblox.messages.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.messages.model.QBTagsQuery;

import java.lang.reflect.Type;

public class e implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return a(je, type, jdc);
    }

    public QBTagsQuery a(JsonElement je, Type type, JsonDeserializationContext jdc) {
        QBTagsQuery result = null;
        if (je.isJsonObject()) {
            // A fresh Gson is used, so adapters registered on the outer Gson instance do not apply
            // to this nested parse.
            Gson gson = new Gson();
            result = gson.fromJson(je.toString(), QBTagsQuery.class);
        }
        return result;
    }
}
