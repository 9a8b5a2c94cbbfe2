// Stand-in for the QuickBlox SDK's push event: whom it addresses, its message and its schedule.
package com.quickblox.messages.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.quickblox.core.helper.StringifyArrayList;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class QBEvent {
    private Integer id;
    private Boolean active;
    private String name;
    @SerializedName("event_type")
    private QBEventType type;
    private QBEnvironment environment;
    @SerializedName("notification_type")
    private QBNotificationType notificationType;
    @SerializedName("push_type")
    private QBPushType pushType;
    private String message;
    private Long date;
    @SerializedName("end_date")
    private Long endDate;
    private Integer period;
    @SerializedName("user_ids")
    private StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
    @SerializedName("tags")
    private QBTagsQuery tagsQuery = new QBTagsQuery();

    public Integer getId() {
        return id;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public QBEventType getType() {
        return type;
    }

    public QBEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public QBNotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(QBNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public QBPushType getPushType() {
        return pushType;
    }

    public void setPushType(QBPushType pushType) {
        this.pushType = pushType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getDate() {
        return date;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Integer getPeriod() {
        return period;
    }

    public StringifyArrayList<Integer> getUserIds() {
        return userIds;
    }

    public StringifyArrayList<String> getUserTagsAll() {
        return tagsQuery.all;
    }

    public StringifyArrayList<String> getUserTagsAny() {
        return tagsQuery.any;
    }

    public StringifyArrayList<String> getUserTagsExclude() {
        return tagsQuery.exclude;
    }

    /** The message as Base64 of its UTF-8 text. */
    public String getMessageEncoded() {
        return encode(message);
    }

    /** The message in the GCM payload {"data":{"message":...}}, Base64-encoded. */
    public String getGSMMessage() {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        JsonObject payload = new JsonObject();
        payload.add("data", data);
        return encode(payload.toString());
    }

    /** The message in the APNS payload {"aps":{"alert":...}}, Base64-encoded. */
    public String getAPNSMessage() {
        JsonObject aps = new JsonObject();
        aps.addProperty("alert", message);
        JsonObject payload = new JsonObject();
        payload.add("aps", aps);
        return encode(payload.toString());
    }

    private static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
