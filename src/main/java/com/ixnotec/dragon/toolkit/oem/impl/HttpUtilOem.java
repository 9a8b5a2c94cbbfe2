/*
 * Sends HTTP GET and POST requests through a Volley queue and reports results through a
 * ResponseCallback. The constructor stores the certificate settings, builds an SSL socket factory
 * from them and creates the queue on a HurlStack that uses it. Each request is wrapped in
 * VolleyRequest, which supplies the body, content type and merged headers and decodes the reply
 * with the charset from its headers. Volley then calls either okCallback or errorCallback, and
 * release stops the queue.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.ixnotec.dragon.toolkit.oem.api.HttpUtil;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.nmsp.client.sdk.oem.socket.ssl.NmspSSLSocketFactory;
import com.ixnotec.nmsp.client.sdk.oem.socket.ssl.SSLSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpUtilOem implements HttpUtil {

    private RequestQueue _reqQueue;
    private SSLSettings _ssl = new SSLSettings();

    public HttpUtilOem(boolean enableSelfSignedCert, String certSummary, String certData, NMTContext context) {
        Context nativeContext = (Context) context.getNativeContext();

        _ssl.enableSelfSignedCert = enableSelfSignedCert;
        _ssl.certSummary = certSummary;
        _ssl.certData = certData;

        // Copied into a final local so the anonymous HurlStack can read it each time a connection
        // is created.
        final boolean selfSigned = _ssl.enableSelfSignedCert;

        // Volley.newRequestQueue starts the dispatcher threads, so requests can be added as soon
        // as the constructor returns.
        _reqQueue = Volley.newRequestQueue(nativeContext,
                                    new HurlStack(null, NmspSSLSocketFactory.getSocketFactory(_ssl)) {
                                        @Override
                                        protected HttpURLConnection createConnection(URL url) throws IOException {
                                            HttpURLConnection connection = super.createConnection(url);
                                            if (selfSigned && (connection instanceof HttpsURLConnection)) {
                                                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                                                    public boolean verify(String hostname, SSLSession session) {
                                                        return true;
                                                    }
                                                });
                                            }
                                            return connection;
                                        }
                                    });
    }

    public void request(int requestType, String url, String requestBodyContentType, String requestBody,
            ResponseCallback responseCallback) {
        request(requestType, url, requestBodyContentType, requestBody, responseCallback, null);
    }

    /**
     * requestType 0 means GET and any other value means POST. Volley runs the callbacks on its
     * delivery thread, which for a queue built by Volley.newRequestQueue is the main thread.
     */
    public void request(int requestType, String url, String requestBodyContentType, String requestBody,
            final ResponseCallback responseCallback, final Map<String, String> extraHeaders) {
        Response.Listener<String> okListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                responseCallback.okCallback(response);
            }
        };

        Request<String> request;
        request = new VolleyRequest(requestType == 0
                ? Request.Method.GET : Request.Method.POST,
                url, requestBodyContentType, requestBody,
                extraHeaders, okListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Only timeouts and missing connections are reported as
                            // HTTP_CONNECTION_ERROR. Any other failure, such as a 404 reply, keeps
                            // HTTP_CONNECTION_OK and passes the HTTP status with the body decoded
                            // as UTF-8. Without a network response the code is 0 and the text is
                            // the error's message.
                            HttpConnectionStatus status = HttpConnectionStatus.HTTP_CONNECTION_OK;
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                status = HttpConnectionStatus.HTTP_CONNECTION_ERROR;
                            }
                            responseCallback.errorCallback(status,
                                    error.networkResponse != null ? error.networkResponse.statusCode : 0,
                                    error.networkResponse != null && error.networkResponse.data != null
                                            ? new String(error.networkResponse.data, "utf-8") : error.getMessage());
                        }
                        catch (UnsupportedEncodingException e) {
                            Logger.error(HttpUtilOem.this, "Unsupported Encoding while trying to get the String of "
                                    + error.networkResponse.data + " using utf-8");
                        }
                    }
                });

        // The request runs on Volley's threads, so this call returns at once.
        _reqQueue.add(request);

    }

    public void release() {
        _reqQueue.stop();
    }

    /**
     * A string request whose body and content type come from the caller rather than from Volley's
     * form-parameter defaults.
     */
    private static class VolleyRequest extends Request<String> {

        private final Response.Listener<String> mListener;
        private final String mRequestBody;
        private final String _requestBodyContentType;
        private final Map<String, String> _extraHeaders;

        public VolleyRequest(int method, String url, String requestBodyContentType, String requestBody, Map<String, String> extraHeaders,
                Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mRequestBody = requestBody;
            _requestBodyContentType = requestBodyContentType;
            _extraHeaders = extraHeaders;
        }

        @Override
        protected void deliverResponse(String response) {
            mListener.onResponse(response);
        }

        @Override
        public String getBodyContentType() {
            return _requestBodyContentType;
        }

        @Override
        public byte[] getBody() {
            try {
                // A null body sends no payload. Otherwise the text is encoded as UTF-8 whatever
                // charset the content type names.
                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
            }
            catch (UnsupportedEncodingException e) {
                Logger.error(this, "Unsupported Encoding while trying to get the bytes of "
                                   + mRequestBody + " using utf-8");
                return null;
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // parseCharset falls back to ISO-8859-1 when Content-Type names no charset. The
                // parsed cache headers travel with the result so Volley can cache it.
                String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Copies the base headers into a new map before adding the extra ones. A caller header
         * with the same name therefore overrides the base value, and the base map is left
         * unchanged.
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            if (_extraHeaders == null) {
                return super.getHeaders();
            }
            Map<String, String> headers = super.getHeaders();
            Map<String, String> userHeaders = new HashMap<String, String>();
            userHeaders.putAll(headers);
            userHeaders.putAll(_extraHeaders);
            return userHeaders;
        }
    }

}
