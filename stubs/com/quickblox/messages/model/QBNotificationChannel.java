// Stand-in for the QuickBlox SDK's channel a subscription receives notifications on.
package com.quickblox.messages.model;

/**
 * Unlike the SDK's enum, this stub has no APNS channel.
 */
public enum QBNotificationChannel {
    GCM("gcm"),
    EMAIL("email"),
    PULL("pull");

    private final String caption;

    QBNotificationChannel(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
