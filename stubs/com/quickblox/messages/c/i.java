// Stand-in for the QuickBlox SDK's base of the subscription queries: parses the answered subscriptions, copies the id into the query's subscription.
package com.quickblox.messages.c;

import com.google.gson.Gson;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.query.JsonQuery;
import com.quickblox.messages.a_2;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public abstract class i extends JsonQuery<ArrayList<QBSubscription>> {
    private QBSubscription originalObject;

    protected void setOriginalObject(QBSubscription subscription) {
        this.originalObject = subscription;
    }

    @Override
    protected Gson getGson() {
        return a_2.a();
    }

    @Override
    public ArrayList<QBSubscription> perform() throws QBResponseException {
        ArrayList<QBSubscription> subscriptions = super.perform();
        if (originalObject != null && !subscriptions.isEmpty()) {
            originalObject.setId(subscriptions.get(0).getId());
        }
        return subscriptions;
    }
}
