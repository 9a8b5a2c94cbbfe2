/*
 * Serves the two OAuth endpoints over HTTPS on a free local port, so login tests run without a
 * network. register checks the app password and nmaid, stores a fresh secret per client id and
 * returns both. token accepts only a client id with its current secret and then returns tokens and
 * a user id. Ids come from hash, so tests can compute them, while secrets and access tokens mix in
 * System.nanoTime; client secrets are the only state the handlers share.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * A local HTTPS stand-in of the OAuth registration server, with a self-signed certificate made by
 * the JDK's keytool. POST /oauth/client registers a device (Basic nmaid:password) and answers a
 * client id and secret derived from it; POST /oauth/token (Basic clientId:clientSecret) answers a
 * session whose user id is derived from the login.
 */
public final class LocalAuthServer {

    private final HttpsServer _server;
    private final String _password;
    private final Map<String, String> _secrets = new HashMap<String, String>();

    public LocalAuthServer(String password) throws Exception {
        _password = password;
        File ks = File.createTempFile("auth", ".p12");
        // createTempFile leaves an empty file, which keytool would try to load as an existing
        // keystore; deleting it lets keytool create the PKCS12 store at that path.
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "auth",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit",
                "-keypass", "changeit").redirectErrorStream(true).start();
        // Stderr is merged into stdout, and a non-zero exit stops construction before any server
        // exists.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(ks);
        store.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which port() reads back for the client config.
        _server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _server.createContext("/oauth/client", this::register);
        _server.createContext("/oauth/token", this::token);
        _server.start();
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    static String hash(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Only the first 8 digest bytes are kept, giving 16 lowercase hex digits; a byte of 10,
        // for example, becomes 0a.
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x", d[i] & 0xff));
        }
        return sb.toString();
    }

    private static String[] basic(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // A missing or non-Basic header yields two empty strings, which fail the checks in
        // register and token unless the password itself is empty.
        if (auth == null || !auth.startsWith("Basic ")) {
            return new String[] { "", "" };
        }
        // The split stops at the first colon, so a password may contain colons; with no colon at
        // all, the password is empty.
        String[] parts = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), "UTF-8").split(":", 2);
        return parts.length == 2 ? parts : new String[] { parts[0], "" };
    }

    private static String body(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The exact body length is sent in the headers before the body is written, and closing the
        // stream ends the exchange.
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    private void register(HttpExchange ex) throws java.io.IOException {
        try {
            String[] cred = basic(ex);
            JSONObject req = new JSONObject(body(ex));
            // The password and the nmaid in the JSON body both have to match the Basic
            // credentials, or the answer is 401.
            if (!cred[1].equals(_password) || !cred[0].equals(req.getString("nmaid"))) {
                answer(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String clientId = "client-" + hash(req.getString("nmaid") + "/" + req.getString("deviceId"));
            // Registering the same device again gives the same client id but a new secret, which
            // replaces the old one in _secrets.
            String secret = "secret-" + hash(clientId + "/" + System.nanoTime());
            synchronized (_secrets) {
                _secrets.put(clientId, secret);
            }
            answer(ex, 200, new JSONObject().put("clientId", clientId).put("clientSecret", secret).toString());
        } catch (Exception e) {
            // Any failure, such as a body that is not JSON or lacks a field, is answered with 400
            // and the exception text.
            answer(ex, 400, "{\"error\":\"" + e + "\"}");
        }
    }

    private void token(HttpExchange ex) throws java.io.IOException {
        try {
            String[] cred = basic(ex);
            String secret;
            synchronized (_secrets) {
                secret = _secrets.get(cred[0]);
            }
            if (secret == null || !secret.equals(cred[1])) {
                answer(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            Map<String, String> form = new HashMap<String, String>();
            for (String kv : body(ex).split("&")) {
                String[] p = kv.split("=", 2);
                form.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            // A password grant names the user by provider_id and username joined with a colon; any
            // other grant uses the client id.
            String who = "password".equals(form.get("grant_type")) ? (form.get("provider_id") + ":" + form.get("username"))
                    : cred[0];
            // The access token changes with every call, while the refresh token and user id depend
            // only on who.
            answer(ex, 200, new JSONObject().put("access_token", "at-" + hash(who + System.nanoTime()))
                    .put("refresh_token", "rt-" + hash(who)).put("expires_in", 3600)
                    .put("user_id", "user-" + hash(who)).toString());
        } catch (Exception e) {
            answer(ex, 400, "{\"error\":\"" + e + "\"}");
        }
    }
}
