// Stand-in for the QuickBlox REST backend: answers requests in-process from stubs/quickblox-data.json (custom objects, users, push).
package com.quickblox.core.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.quickblox.core.RestMethod;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.messages.a_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class QBLocalServer {
    private static QBLocalServer instance;

    private final JsonObject data;

    private QBLocalServer(JsonObject data) {
        this.data = data;
    }

    /** The backend, loaded on first use from the file named by the system property quickblox.data
     * (default stubs/quickblox-data.json, from the project directory). */
    public static synchronized QBLocalServer getInstance() {
        if (instance == null) {
            try (InputStream in = new FileInputStream(System.getProperty("quickblox.data", "stubs/quickblox-data.json"))) {
                instance = new QBLocalServer(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("QuickBlox data file not readable", e);
            }
        }
        return instance;
    }

    /** Answers the request with JSON (null for an empty answer), or fails like the service. */
    public synchronized String handle(RestRequest request) throws QBResponseException {
        // "/events/5.json" -> [events, 5]
        String path = request.getUrl().replaceFirst("^/", "").replaceFirst("\\.json$", "");
        // The request is answered without checking any session token, unlike the QuickBlox REST
        // API, which refuses most requests that carry no valid session token.
        String[] parts = path.split("/");
        Map<String, Object> params = request.getParameters();
        RestMethod method = request.getMethod();
        String resource = parts[0];
        if (resource.equals("data") && parts.length == 2 && method == RestMethod.GET) {
            return getObjects(parts[1], params).toString();
        }
        // Reading a whole list of users, events or subscriptions (a GET without an id) ends in a
        // 404 here, although the QuickBlox service answers such requests with a list.
        JsonArray records = data.getAsJsonArray(resource);
        if (records == null || parts.length > 2) {
            throw new QBResponseException("404 Not Found: " + request.getUrl());
        }
        JsonObject record = parts.length == 2 ? find(records, parts[1]) : null;
        if (resource.equals("users")) {
            if (method == RestMethod.POST && parts.length == 1) {
                return signUp(records, params).toString();
            } else if (method == RestMethod.PUT && record != null) {
                return updateUser(records, record, params).toString();
            } else if (method == RestMethod.GET && record != null) {
                return record.toString();
            }
        } else if (resource.equals("events")) {
            if (method == RestMethod.POST && parts.length == 1) {
                return createEvent(records, params).toString();
            } else if (method == RestMethod.PUT && record != null) {
                return updateEvent(record, params).toString();
            }
        } else if (resource.equals("subscriptions")) {
            if (method == RestMethod.POST && parts.length == 1) {
                return createSubscriptions(records, params).toString();
            } else if (method == RestMethod.DELETE && record != null) {
                // The subscription is removed only from the data held in memory. The data file
                // read in getInstance is never written back, so changes are lost when the process
                // ends, unlike the QuickBlox service, which keeps them.
                records.remove(record);
                return null;
            }
        }
        throw new QBResponseException("404 Not Found: " + method + " " + request.getUrl());
    }

    private JsonArray getObjects(String className, Map<String, Object> params) throws QBResponseException {
        JsonObject classes = data.getAsJsonObject("customObjects");
        if (!classes.has(className)) {
            throw new QBResponseException("404 Not Found: no class " + className);
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement object : classes.getAsJsonArray(className)) {
            if (matches(object.getAsJsonObject(), params)) {
                found.add(object.getAsJsonObject());
            }
        }
        if (params.containsKey("sort_asc")) {
            found.sort(byField(String.valueOf(params.get("sort_asc"))));
        } else if (params.containsKey("sort_desc")) {
            found.sort(byField(String.valueOf(params.get("sort_desc"))).reversed());
        }
        List<String> include = params.containsKey("output[include]")
                ? Arrays.asList(String.valueOf(params.get("output[include]")).split(",")) : null;
        JsonArray answer = new JsonArray();
        for (JsonObject object : found) {
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                if (include == null || include.contains(field.getKey())) {
                    fields.add(field.getKey(), field.getValue());
                }
            }
            JsonObject customObject = new JsonObject();
            customObject.add("fields", fields);
            answer.add(customObject);
        }
        return answer;
    }

    // Filters are "Field" (equals; null matches a missing field), "Field[in]" (one of a comma list)
    // and "Field[ctn]" (contains, ignoring case).
    private static boolean matches(JsonObject object, Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String key = param.getKey();
            if (key.startsWith("sort_") || key.startsWith("output[")) {
                continue;
            }
            String field = key.replaceFirst("\\[\\w+\\]$", "");
            String operator = key.equals(field) ? "eq" : key.substring(field.length() + 1, key.length() - 1);
            String value = text(object.get(field));
            Object wanted = param.getValue();
            boolean match;
            if (operator.equals("in")) {
                match = value != null && Arrays.asList(String.valueOf(wanted).split(",")).contains(value);
            } else if (operator.equals("ctn")) {
                match = value != null && value.toLowerCase().contains(String.valueOf(wanted).toLowerCase());
            } else {
                match = wanted == null ? value == null : String.valueOf(wanted).equals(value);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    // Numbers compare as numbers, everything else as text; a missing field comes first.
    private static Comparator<JsonObject> byField(final String field) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject o1, JsonObject o2) {
                JsonElement v1 = o1.get(field);
                JsonElement v2 = o2.get(field);
                if (text(v1) == null || text(v2) == null) {
                    return (text(v1) == null ? 0 : 1) - (text(v2) == null ? 0 : 1);
                }
                if (v1.getAsJsonPrimitive().isNumber() && v2.getAsJsonPrimitive().isNumber()) {
                    return Double.compare(v1.getAsDouble(), v2.getAsDouble());
                }
                return text(v1).compareTo(text(v2));
            }
        };
    }

    private static String text(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber() && primitive.getAsDouble() == Math.rint(primitive.getAsDouble())) {
            return Long.toString(primitive.getAsLong());
        }
        return primitive.getAsString();
    }

    private static JsonObject find(JsonArray records, String id) {
        for (JsonElement record : records) {
            if (id.equals(text(record.getAsJsonObject().get("id")))) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    private static int nextId(JsonArray records) {
        int max = 0;
        for (JsonElement record : records) {
            max = Math.max(max, record.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static String param(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static JsonArray list(String joined, boolean numbers) {
        JsonArray list = new JsonArray();
        if (joined != null && joined.length() > 0) {
            for (String item : joined.split(",")) {
                if (numbers) {
                    list.add(Integer.parseInt(item.trim()));
                } else {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private static JsonObject signUp(JsonArray users, Map<String, Object> params) throws QBResponseException {
        String login = param(params, "user[login]");
        // The password is only checked for being present and is never stored with the new user, so
        // nothing here can later check it at sign-in as the QuickBlox service does.
        String password = param(params, "user[password]");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            throw new QBResponseException("422 login and password are required");
        }
        for (JsonElement user : users) {
            if (login.equals(user.getAsJsonObject().get("login").getAsString())) {
                throw new QBResponseException("422 login has already been taken");
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId(users));
        user.addProperty("login", login);
        user.add("tags", list(param(params, "user[tag_list]"), false));
        users.add(user);
        return user;
    }

    private static JsonObject updateUser(JsonArray users, JsonObject user, Map<String, Object> params)
            throws QBResponseException {
        String login = param(params, "user[login]");
        if (login != null) {
            for (JsonElement other : users) {
                if (other != user && login.equals(other.getAsJsonObject().get("login").getAsString())) {
                    throw new QBResponseException("422 login has already been taken");
                }
            }
            user.addProperty("login", login);
        }
        if (params.containsKey("user[tag_list]")) {
            user.add("tags", list(param(params, "user[tag_list]"), false));
        }
        return user;
    }

    private static JsonObject createEvent(JsonArray events, Map<String, Object> params) throws QBResponseException {
        if (param(params, "event[notification_type]") == null || param(params, "event[message]") == null) {
            throw new QBResponseException("422 notification_type and message are required");
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", nextId(events));
        event.addProperty("active", !"false".equals(param(params, "event[active]")));
        event.addProperty("event_type", param(params, "event[event_type]") != null
                ? param(params, "event[event_type]") : "one_shot");
        event.addProperty("environment", param(params, "event[environment]") != null
                ? param(params, "event[environment]") : "development");
        event.addProperty("notification_type", param(params, "event[notification_type]"));
        event.addProperty("push_type", param(params, "event[push_type]"));
        event.add("user_ids", list(param(params, "event[user][ids]"), true));
        JsonObject tags = new JsonObject();
        tags.add("all", list(param(params, "event[user][tags][all]"), false));
        tags.add("any", list(param(params, "event[user][tags][any]"), false));
        tags.add("exclude", list(param(params, "event[user][tags][exclude]"), false));
        event.add("tags", tags);
        // The event is only recorded in memory and no push notification goes to any subscribed
        // device, unlike the QuickBlox service, which delivers it.
        events.add(event);
        return updateEvent(event, params);
    }

    private static JsonObject updateEvent(JsonObject event, Map<String, Object> params) throws QBResponseException {
        if (params.containsKey("event[active]")) {
            event.addProperty("active", Boolean.parseBoolean(param(params, "event[active]")));
        }
        if (params.containsKey("event[message]")) {
            event.addProperty("message", decodeMessage(param(params, "event[message]")));
        }
        if (params.containsKey("event[name]")) {
            event.addProperty("name", param(params, "event[name]"));
        }
        for (String key : new String[] {"date", "end_date", "period"}) {
            if (params.containsKey("event[" + key + "]")) {
                event.addProperty(key, Long.parseLong(param(params, "event[" + key + "]")));
            }
        }
        return event;
    }

    // The message comes Base64-encoded: the GCM {"data":{"message"}} or APNS {"aps":{"alert"}}
    // payload, or else plain text.
    private static String decodeMessage(String encoded) throws QBResponseException {
        String text;
        try {
            text = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new QBResponseException("422 message is not Base64");
        }
        try {
            JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
            if (payload.has("data")) {
                return payload.getAsJsonObject("data").get("message").getAsString();
            } else if (payload.has("aps")) {
                return payload.getAsJsonObject("aps").get("alert").getAsString();
            }
        } catch (RuntimeException notAPayload) {
            // plain text
        }
        return text;
    }

    // One subscription per channel; a device subscribing again on a channel keeps its subscription.
    private static JsonArray createSubscriptions(JsonArray subscriptions, Map<String, Object> params)
            throws QBResponseException {
        String channels = param(params, "notification_channels");
        if (channels == null || channels.isEmpty()) {
            throw new QBResponseException("422 notification_channels is required");
        }
        JsonArray answer = new JsonArray();
        for (String channel : channels.split(",")) {
            JsonObject subscription = null;
            String udid = param(params, a_2.i);
            for (JsonElement existing : subscriptions) {
                JsonObject candidate = existing.getAsJsonObject();
                if (udid != null && udid.equals(text(candidate.get("udid")))
                        && channel.equals(candidate.getAsJsonObject("notification_channel").get("name").getAsString())) {
                    subscription = candidate;
                }
            }
            if (subscription == null) {
                subscription = new JsonObject();
                subscription.addProperty("id", nextId(subscriptions));
                JsonObject channelObject = new JsonObject();
                channelObject.addProperty("name", channel);
                subscription.add("notification_channel", channelObject);
                subscriptions.add(subscription);
            }
            if (udid != null) {
                subscription.addProperty("udid", udid);
                JsonObject platform = new JsonObject();
                platform.addProperty("name", param(params, a_2.h));
                subscription.add("platform", platform);
                subscription.addProperty("environment", param(params, a_2.f));
                subscription.addProperty("registration_id", param(params, a_2.g));
            }
            answer.add(subscription);
        }
        return answer;
    }
}
