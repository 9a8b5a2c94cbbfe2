// Stand-in for the QuickBlox SDK's REST request: method, URL and form parameters.
package com.quickblox.core.rest;

import com.quickblox.core.RestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestRequest {
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    private RestMethod method = RestMethod.GET;
    private String url;

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public RestMethod getMethod() {
        return method;
    }

    public void setMethod(RestMethod method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
