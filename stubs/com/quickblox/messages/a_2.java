// Stand-in for the QuickBlox SDK's messages constants class com.quickblox.messages.a (named a_2 beside the package a): device keys and the push answers' Gson.
package com.quickblox.messages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEventType;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBPlatform;
import com.quickblox.messages.model.QBTagsQuery;

public final class a_2 {
    public static final String f = "push_token[environment]";
    public static final String g = "push_token[registration_id]";
    public static final String h = "device[platform]";
    public static final String i = "device[udid]";

    private a_2() {
    }

    /** Gson with the deserializers of com.quickblox.messages.a for the push answers. */
    public static Gson a() {
        return new GsonBuilder()
                .registerTypeAdapter(QBEnvironment.class, new com.quickblox.messages.a.a())
                .registerTypeAdapter(QBEventType.class, new com.quickblox.messages.a.b())
                .registerTypeAdapter(QBNotificationChannel.class, new com.quickblox.messages.a.c())
                .registerTypeAdapter(QBPlatform.class, new com.quickblox.messages.a.d())
                .registerTypeAdapter(QBTagsQuery.class, new com.quickblox.messages.a.e())
                .create();
    }
}
