// Stand-in for the QuickBlox SDK's platform of a subscribed device.
package com.quickblox.messages.model;

public enum QBPlatform {
    ANDROID("android"),
    IOS("ios");

    private final String caption;

    QBPlatform(String caption) {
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
