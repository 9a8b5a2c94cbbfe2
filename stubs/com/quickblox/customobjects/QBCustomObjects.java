// Stand-in for the QuickBlox SDK's custom objects API: reads the objects of a class.
package com.quickblox.customobjects;

import com.quickblox.core.RestMethod;
import com.quickblox.core.query.JsonQuery;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

public final class QBCustomObjects {

    private QBCustomObjects() {
    }

    /** The objects of the class that match the builder's filters, in its sort order. */
    public static JsonQuery<ArrayList<QBCustomObject>> getObjects(String className, QBRequestGetBuilder builder) {
        return new GetObjectsQuery(className, builder);
    }

    private static class GetObjectsQuery extends JsonQuery<ArrayList<QBCustomObject>> {
        private final String className;
        private final QBRequestGetBuilder builder;

        GetObjectsQuery(String className, QBRequestGetBuilder builder) {
            this.className = className;
            this.builder = builder;
        }

        @Override
        public String getUrl() {
            return buildQueryUrl("data", className);
        }

        @Override
        protected void setMethod(RestRequest restRequest) {
            restRequest.setMethod(RestMethod.GET);
        }

        @Override
        protected void setParams(RestRequest restRequest) {
            builder.fillParameters(restRequest.getParameters());
        }
    }
}
