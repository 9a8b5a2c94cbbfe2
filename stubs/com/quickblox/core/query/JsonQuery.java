// Stand-in for the QuickBlox SDK's JSON query: sends its REST request to QBLocalServer and parses the JSON answer with Gson.
package com.quickblox.core.query;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.core.server.QBLocalServer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public abstract class JsonQuery<T> {

    public abstract String getUrl();

    protected abstract void setMethod(RestRequest restRequest);

    protected void setParams(RestRequest restRequest) {
    }

    protected Gson getGson() {
        return new Gson();
    }

    protected String buildQueryUrl(Object... parts) {
        StringBuilder url = new StringBuilder();
        for (Object part : parts) {
            url.append('/').append(part);
        }
        return url.append(".json").toString();
    }

    protected void putValue(Map<String, Object> parameters, String key, Object value) {
        if (value != null) {
            parameters.put(key, value);
        }
    }

    /** Runs the query at once and returns the parsed answer. */
    public T perform() throws QBResponseException {
        RestRequest restRequest = new RestRequest();
        setMethod(restRequest);
        setParams(restRequest);
        restRequest.setUrl(getUrl());
        String answer = QBLocalServer.getInstance().handle(restRequest);
        Type resultType = getResultType();
        if (resultType == Void.class || answer == null) {
            return null;
        }
        return getGson().fromJson(answer, resultType);
    }

    /** Runs the query and hands the answer to the callback on the main thread. */
    public void performAsync(final QBEntityCallback<T> callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Unlike the QuickBlox SDK, which sends the request on a background thread, this stub
        // blocks the calling thread and only posts the callback.
        try {
            final T result = perform();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result, new Bundle());
                }
            });
        } catch (final QBResponseException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }

    // T as the subclass declared it, e.g. QBEvent for "extends JsonQuery<QBEvent>".
    private Type getResultType() {
        Class<?> type = getClass();
        while (type.getSuperclass() != JsonQuery.class) {
            type = type.getSuperclass();
        }
        return ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
