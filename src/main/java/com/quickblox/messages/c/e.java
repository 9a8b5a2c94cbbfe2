/*
 * Builds a DELETE request for one subscription, with its id appended to the subscriptions path and
 * Void as the query's result type.
 */
package com.quickblox.messages.c;

import com.quickblox.core.RestMethod;
import com.quickblox.core.query.JsonQuery;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.messages.model.QBSubscription;

public class e extends JsonQuery<Void> {
    QBSubscription a;

    @Override
    public String getUrl() {
        // The stored subscription must be non-null, because getId() is read only when the URL is
        // built.
        return buildQueryUrl("subscriptions", a.getId());
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }

    public e(QBSubscription subscription) {
        this.a = subscription;
    }
}
