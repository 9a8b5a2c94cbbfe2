// Stand-in for the QuickBlox SDK's push subscription of a device on a notification channel.
package com.quickblox.messages.model;

import com.google.gson.annotations.SerializedName;

public class QBSubscription {
    private Integer id;
    @SerializedName("notification_channel")
    private QBNotificationChannel notificationChannel;
    private QBPlatform platform;
    private QBEnvironment environment;
    @SerializedName("udid")
    private String deviceUdid;
    private transient String registrationID;

    public QBSubscription(QBNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public QBNotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    public QBPlatform getPlatform() {
        return platform;
    }

    public QBEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }
}
