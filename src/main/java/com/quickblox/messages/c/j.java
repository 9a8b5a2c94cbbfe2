/*
 * Builds a PUT request for one event id on the events path. Over the superclass parameters, it
 * sends the active flag, date, period and name from the inherited field a, plus a message only
 * when one is set.
 */
package com.quickblox.messages.c;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.messages.model.QBEvent;

import java.util.Map;

public class j extends a {

    public j(QBEvent event) {
        super(event);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        super.setParams(restRequest);
        Map<String, Object> parameters = restRequest.getParameters();

        putValue(parameters, "event[active]", a.isActive());

        // The key is added only when getMessage() is non-null, but the value sent is
        // getMessageEncoded().
        if (a.getMessage() != null) { 
            putValue(parameters, "event[message]", a.getMessageEncoded());
        }

        putValue(parameters, "event[date]", a.getDate());
        putValue(parameters, "event[period]", a.getPeriod());
        putValue(parameters, "event[name]", a.getName());
    }

    @Override
    public String getUrl() {
        // Unlike the POST request, which uses the bare events path, this URL ends with a.getId().
        return buildQueryUrl("events", a.getId());
    }

    @Override
    protected void setMethod(RestRequest restRequest) { 
        restRequest.setMethod(RestMethod.PUT); 
    }
}
