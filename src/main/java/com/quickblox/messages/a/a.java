/*
 * Gson deserializer that returns the QBEnvironment whose caption equals the JSON string value, or
 * DEVELOPMENT when no caption matches; deserialize delegates to the typed method a.
 */
package com.quickblox.messages.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.messages.model.QBEnvironment;

import java.lang.reflect.Type;

public class a implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return a(je, type, jdc);
    }

    public QBEnvironment a(JsonElement je, Type type, JsonDeserializationContext jdc) {
        // Constants are checked in declaration order, and the first exact, case-sensitive caption
        // match is returned.
        for (QBEnvironment env : QBEnvironment.values()) {
            if (env.getCaption().equals(je.getAsString())) {
                return env;
            }
        }
        return QBEnvironment.DEVELOPMENT;
    }
}
