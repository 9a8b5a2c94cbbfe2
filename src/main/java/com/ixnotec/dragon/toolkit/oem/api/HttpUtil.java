package com.ixnotec.dragon.toolkit.oem.api;

import java.util.Map;

/**
 * Asynchronous HTTP requests; answers come back through a ResponseCallback.
 */
public interface HttpUtil {

    /**
     * Both content types declare UTF-8, so a body sent with either must be encoded to match.
     */
    public static final String PROTOCOL_CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    public static final String PROTOCOL_CONTENT_TYPE_OAUTH = "application/x-www-form-urlencoded; charset=utf-8";

    /**
     * How a failed request ended: the server answered with an error, the server could not be
     * reached, or the secure connection could not be set up.
     */
    public enum HttpConnectionStatus {
        HTTP_CONNECTION_OK,
        HTTP_CONNECTION_ERROR,
        HTTP_CONNECTION_ERROR_SECURITY
    }

    public interface ResponseCallback {
        public void okCallback(String response);

        public void errorCallback(HttpConnectionStatus status, int responseCode, String response);
    }

    /**
     * @param requestType 0 for GET, any other value for POST
     */
    public void request(int requestType, String url, String requestBodyContentType, String requestBody,
            ResponseCallback responseCallback);

    /**
     * Same as the five-argument request, with the extra headers added to it.
     */
    public void request(int requestType, String url, String requestBodyContentType, String requestBody,
            ResponseCallback responseCallback, Map<String, String> extraHeaders);

    public void release();
}
