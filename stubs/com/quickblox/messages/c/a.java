// Stand-in for the QuickBlox SDK's base of the event queries: holds the event and parses answers with the push deserializers.
package com.quickblox.messages.c;

import com.google.gson.Gson;
import com.quickblox.core.query.JsonQuery;
import com.quickblox.messages.a_2;
import com.quickblox.messages.model.QBEvent;

public abstract class a extends JsonQuery<QBEvent> {
    protected QBEvent a;

    public a(QBEvent event) {
        this.a = event;
    }

    @Override
    protected Gson getGson() {
        return a_2.a();
    }
}
