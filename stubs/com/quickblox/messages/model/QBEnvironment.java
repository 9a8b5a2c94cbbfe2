// Stand-in for the QuickBlox SDK's push environment of a device or event (caption as sent and answered).
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT("development"),
    PRODUCTION("production");

    private final String caption;

    QBEnvironment(String caption) {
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
