/*
 * Gson deserializer that maps a JSON string to the QBEventType with an equal caption; deserialize
 * delegates to the typed method a.
 */
package com.quickblox.messages.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.messages.model.QBEventType;

import java.lang.reflect.Type;

public class b implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
        return a(je, type, jdc);
    }

    public QBEventType a(JsonElement je, Type type, JsonDeserializationContext jdc) {
        QBEventType[] types = QBEventType.values();
        // ONE_SHOT is the default result. The loop overwrites it only on an exact, case-sensitive
        // caption match and stops at the first one, so an unknown string yields ONE_SHOT.
        QBEventType resultType = QBEventType.ONE_SHOT;
        for (QBEventType pn : types) {
            if (pn.getCaption().equals(je.getAsString())) {
                resultType = pn;
                break;
            }
        }
        return resultType;
    }
}
