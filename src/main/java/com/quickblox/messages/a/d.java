/*
 * Gson deserializer that reads the "name" member of a JSON object and returns the QBPlatform whose
 * caption equals it, or ANDROID when none matches.
 */
package com.quickblox.messages.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.messages.model.QBPlatform;

import java.lang.reflect.Type;

public class d implements JsonDeserializer {
    
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return a(je, type, jdc);
    }

    public QBPlatform a(JsonElement json, Type type, JsonDeserializationContext jdc) {
        QBPlatform[] pns = QBPlatform.values();
        // The input must be a JSON object carrying "name". A plain string fails at
        // getAsJsonObject, and a missing member fails at getAsString.
        String pnString = json.getAsJsonObject().get("name").getAsString();
        QBPlatform result = QBPlatform.ANDROID;
        for (QBPlatform pn : pns) {
            if (pn.getCaption().equals(pnString)) {
                result = pn;
                break;
            }
        }
        return result;
    }
}
