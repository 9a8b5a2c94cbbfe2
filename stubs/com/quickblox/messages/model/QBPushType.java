// Stand-in for the QuickBlox SDK's push service an event's message is formatted for.
package com.quickblox.messages.model;

import com.google.gson.annotations.SerializedName;

public enum QBPushType {
    @SerializedName("gcm")
    GCM("gcm"),
    @SerializedName("apns")
    APNS("apns");

    private final String caption;

    QBPushType(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
