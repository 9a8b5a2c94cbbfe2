/*
 * Starts an HTTP server on the loopback address and sends it a GET, a POST and a request for a
 * missing page through the HttpUtil made by Factory, collecting each callback as a line of text.
 * The server's answer echoes the method, query, upper-cased body and request Content-Type, so each
 * assertion can check what HttpUtil sent. Requests are sent one at a time, and each is waited for
 * before the next, so the collected lines keep request order. Between requests, waitFor runs the
 * Robolectric main looper so that work posted to it can run.
 */
package com.ixnotec.dragon.toolkit.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.HttpUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilOemTest {

    /** Answers with the method, the query and the body upper-cased; /missing gives 404. */
    private static HttpServer startServer() throws Exception {
        // Port 0 makes the system pick a free port, which the test reads back from getAddress(); a
        // backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                // The loop ends when read returns -1 at the end of the body; a GET with no body
                // ends it at once and leaves the body empty.
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                // When the URI has no query, getQuery() returns null and the concatenation writes
                // "null", which is why the POST result expects "POST null".
                boolean missing = exchange.getRequestURI().getPath().equals("/missing");
                String answer = missing ? "no such page"
                        : exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                                + body.toString("UTF-8").toUpperCase() + " "
                                + exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                // The exact byte count is sent as the length, and the 404 answer still carries the
                // "no such page" body so the error callback can report it.
                exchange.sendResponseHeaders(missing ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static void waitFor(List<String> results, int count) throws Exception {
        // The deadline is 10 seconds; on timeout this returns quietly and the size assertion after
        // the requests reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            // Idling the main looper runs any work posted to it, and the short sleep gives the
            // server thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void getAndPostReachTheLocalServer() throws Exception {
        HttpServer server = startServer();
        String base = "http://localhost:" + server.getAddress().getPort();
        HttpUtil http = Factory.createHttpUtil(false, null, null,
                Factory.createNMTContext(RuntimeEnvironment.getApplication()));
        // The list is synchronized because the callbacks and this polling thread may touch it from
        // different threads.
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        HttpUtil.ResponseCallback callback = new HttpUtil.ResponseCallback() {
            @Override
            public void okCallback(String response) {
                results.add("ok " + response);
            }

            @Override
            public void errorCallback(HttpUtil.HttpConnectionStatus status, int responseCode, String response) {
                results.add("error " + status + " " + responseCode + " " + response);
            }
        };
        try {
            // The first argument picks the method, as the assertions show: 0 gives GET and 1 gives
            // POST.
            http.request(0, base + "/news?lang=de", HttpUtil.PROTOCOL_CONTENT_TYPE_JSON, null, callback);
            waitFor(results, 1);
            http.request(1, base + "/oauth/client", HttpUtil.PROTOCOL_CONTENT_TYPE_JSON, "{\"nmaid\":\"app\"}", callback);
            waitFor(results, 2);
            http.request(0, base + "/missing", HttpUtil.PROTOCOL_CONTENT_TYPE_JSON, null, callback);
            waitFor(results, 3);
        } finally {
            http.release();
            server.stop(0);
        }
        assertEquals(3, results.size());
        // Only the prefix is fixed, because the Content-Type that HttpUtil sends with a GET ends
        // the line and is not asserted here.
        assertTrue(results.get(0), results.get(0).startsWith("ok GET lang=de "));
        // Traced: method "POST", query null written as "null", body upper-cased to
        // {"NMAID":"APP"}, then the echoed Content-Type header, which must equal the JSON type
        // passed in.
        assertEquals("ok POST null {\"NMAID\":\"APP\"} " + HttpUtil.PROTOCOL_CONTENT_TYPE_JSON, results.get(1));
        // A 404 reaches errorCallback with status HTTP_CONNECTION_OK, together with the code and
        // the body the server sent.
        assertEquals("error HTTP_CONNECTION_OK 404 no such page", results.get(2));
    }
}
