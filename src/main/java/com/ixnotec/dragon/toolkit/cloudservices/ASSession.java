package com.ixnotec.dragon.toolkit.cloudservices;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session with the authentication server: the tokens a command is sent with, and the user they
 * belong to.
 */
class ASSession {

    interface SessionListener {
        void onGetSessionSucceeded(ASSession session);

        void onGetSessionFailed(ASError error);
    }

    final String AccessToken;
    final String RefreshToken;
    final String NuanceUserId;
    private final long _expiresAt;
    ThirdPartyLogin _login;

    ASSession(String accessToken, String refreshToken, String nuanceUserId, long expiresAt) {
        AccessToken = accessToken;
        RefreshToken = refreshToken;
        NuanceUserId = nuanceUserId;
        _expiresAt = expiresAt;
    }

    boolean isExpired() {
        // The session counts as expired from its expiry millisecond on, so one made with
        // Long.MAX_VALUE never expires.
        return System.currentTimeMillis() >= _expiresAt;
    }

    /**
     * The form body of a token request: a renewal when a refresh token is given, else the
     * third-party login when there is one, else the client's own credentials.
     */
    static String constructSessionRequest(String refreshToken, ThirdPartyLogin login, String nuanceUserId) {
        StringBuilder sb = new StringBuilder();
        // A refresh token wins: whenever one is given, the login is ignored.
        if (refreshToken != null) {
            field(sb, "grant_type", "refresh_token");
            field(sb, "refresh_token", refreshToken);
        } else if (login != null) {
            field(sb, "grant_type", "password");
            field(sb, "provider_id", login.ProviderId);
            field(sb, "username", login.UserId);
            field(sb, "password", login.Token);
        } else {
            field(sb, "grant_type", "client_credentials");
        }
        // The user id is added after the grant fields, whichever grant was chosen.
        if (nuanceUserId != null) {
            field(sb, "user_id", nuanceUserId);
        }
        return sb.toString();
    }

    private static void field(StringBuilder sb, String key, String value) {
        // A null value leaves out the whole field, key and separator, so a login without a
        // provider id sends no provider_id.
        if (value == null) {
            return;
        }
        // '&' goes only between fields, as in grant_type=refresh_token&refresh_token=abc.
        if (sb.length() > 0) {
            sb.append('&');
        }
        try {
            // Only the value is URL-encoded, because the keys are fixed ASCII names. Every Java
            // platform must support UTF-8, so the catch is not expected to run.
            sb.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a token response: access_token, expires_in (seconds) and user_id are required,
     * refresh_token is optional.
     */
    static ASSession fromJSON(JSONObject json) throws JSONException {
        String access = json.getString("access_token");
        String refresh = json.has("refresh_token") ? json.getString("refresh_token") : null;
        String user = json.getString("user_id");
        long expiresIn = json.getLong("expires_in");
        // expires_in counts seconds from now: 3600 sets the expiry 3,600,000 ms after this call.
        return new ASSession(access, refresh, user, System.currentTimeMillis() + expiresIn * 1000L);
    }

    @Override
    public String toString() {
        return "ASSession [user=" + NuanceUserId + ", expired=" + isExpired() + "]";
    }
}
