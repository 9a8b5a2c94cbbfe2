// Stand-in for the QuickBlox SDK's kind of notification an event sends.
package com.quickblox.messages.model;

import com.google.gson.annotations.SerializedName;

public enum QBNotificationType {
    @SerializedName("push")
    PUSH("push"),
    @SerializedName("email")
    EMAIL("email");

    private final String caption;

    QBNotificationType(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
