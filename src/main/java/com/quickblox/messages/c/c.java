/*
 * Builds a POST request to the subscriptions path from the given subscription. It sends the
 * subscription's notification channel and, when a registration ID is present, device fields plus
 * the fixed platform value "android".
 */
package com.quickblox.messages.c;

import android.text.TextUtils;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.messages.a_2;
import com.quickblox.messages.model.QBNotificationChannels;
import com.quickblox.messages.model.QBSubscription;

import java.util.Map;

public class c extends i {
    private QBSubscription b;
    private QBNotificationChannels a;

    public c(QBSubscription subscription) {
        this.b = subscription;
        setOriginalObject(subscription);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("subscriptions");
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        // notification_channels is always put, and it stays an empty string when neither branch
        // below sets it.
        String channelValue = "";
        Map<String, Object> parameters = restRequest.getParameters();

        if (b != null) {
            // With a subscription, getNotificationChannel() must be non-null, and its toString()
            // is the value sent.
            channelValue = b.getNotificationChannel().toString();
        } else if (a != null) {
            channelValue = TextUtils.join(",", a);
        }

        putValue(parameters, "notification_channels", channelValue);
        
        // Device fields are added only when the registration ID is non-null. In that case
        // getEnvironment() must also be non-null, since its toString() is called.
        if (b != null && b.getRegistrationID() != null) { 
            putValue(parameters, a_2.g, b.getRegistrationID());
            putValue(parameters, a_2.i, b.getDeviceUdid());
            putValue(parameters, a_2.h, "android");
            putValue(parameters, a_2.f, b.getEnvironment().toString());
        }
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }
}
