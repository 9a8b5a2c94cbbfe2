/*
 * Builds a POST request to the events path. It adds bracketed event[...] keys, read from the
 * inherited field a, to the parameters the superclass's setParams puts in. The message value sent
 * depends on the push type.
 */
package com.quickblox.messages.c;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBPushType;

import java.util.Map;

public class b extends a {
    
    public b(QBEvent event) {
        super(event);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        // Runs the superclass's setParams first, then adds the event keys below to the same
        // parameter map.
        super.setParams(restRequest);
        Map<String, Object> parameters = restRequest.getParameters();

        putValue(parameters, "event[notification_type]", a.getNotificationType());
        putValue(parameters, "event[environment]", a.getEnvironment());
        // The user ids and the three tag filters are sent as getItemsAsStringOrNull strings. Each
        // getter's result is dereferenced, so getUserIds and the three tag getters must return
        // non-null objects.
        putValue(parameters, "event[user][ids]", a.getUserIds().getItemsAsStringOrNull());
        putValue(parameters, "event[user][tags][all]", a.getUserTagsAll().getItemsAsStringOrNull());
        putValue(parameters, "event[user][tags][any]", a.getUserTagsAny().getItemsAsStringOrNull());
        putValue(parameters, "event[user][tags][exclude]", a.getUserTagsExclude().getItemsAsStringOrNull());

        putValue(parameters, "event[push_type]", a.getPushType());
        // event[message] is put exactly once: getGSMMessage for GCM, getAPNSMessage for APNS, and
        // getMessageEncoded for any other push type, including null, since GCM.equals(null) is
        // false.
        if (QBPushType.GCM.equals(a.getPushType())) {
            putValue(parameters, "event[message]", a.getGSMMessage());
        } else if (QBPushType.APNS.equals(a.getPushType())) {
            putValue(parameters, "event[message]", a.getAPNSMessage());
        } else {
            putValue(parameters, "event[message]", a.getMessageEncoded());
        }

        putValue(parameters, "event[active]", a.isActive());
        putValue(parameters, "event[date]", a.getDate());
        putValue(parameters, "event[end_date]", a.getEndDate());
        putValue(parameters, "event[period]", a.getPeriod());
        putValue(parameters, "event[name]", a.getName());
        putValue(parameters, "event[event_type]", a.getType());
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("events");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }
}
