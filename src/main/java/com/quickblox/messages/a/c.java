/*
 * Gson deserializer that reads the "name" member of a JSON object and returns the
 * QBNotificationChannel whose caption equals it, or PULL when none does.
 */
package com.quickblox.messages.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.messages.model.QBNotificationChannel;

import java.lang.reflect.Type;

public class c implements JsonDeserializer {
    
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return a(je, type, jdc);
    }

    public QBNotificationChannel a(JsonElement je, Type type, JsonDeserializationContext jdc) {
        QBNotificationChannel[] pns = QBNotificationChannel.values();
        // The input must be a JSON object with a "name" member. A bare JSON string, or an object
        // missing that member, fails here before any matching.
        String pnString = je.getAsJsonObject().get("name").getAsString();
        QBNotificationChannel result = QBNotificationChannel.PULL;
        for (QBNotificationChannel pn : pns) {
            if (pn.getCaption().equals(pnString)) {
                result = pn;
                break;
            }
        }
        return result;
    }
}
