/*
 * Connects two TerminalConnections through a pair of LoopbackConnections, so text sent on one link
 * is handed straight to its peer's onMessageAvailable. An AdderService on each side records what
 * it receives and answers messages that carry "a". The test routes a question across the link and
 * back, then checks that a service on a local neighbour is reached without using the link. Each
 * link and terminal must be added to the other in both directions, and both peers must be set
 * before anything is sent.
 */
package com.ixnotec.dragon.toolkit.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {

    /** One end of a text channel; what it sends arrives at its peer. */
    private static class LoopbackConnection extends RemoteConnection {
        /**
         * Must be set on both ends before the first send, because sendMessage uses it without a
         * null check.
         */
        LoopbackConnection peer;
        /**
         * Records each message this end puts on the channel, so the test can count crossings.
         */
        final List<String> sent = new ArrayList<String>();

        LoopbackConnection(String name) {
            super(name);
        }

        /**
         * There is no transport to open or close, so start and stop do nothing.
         */
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        protected void sendMessage(String message) {
            // Delivery to the peer happens synchronously, inside the call to send.
            sent.add(message);
            peer.onMessageAvailable(message);
        }
    }

    /** Answers every message with the sum of its numbers. */
    private static class AdderService extends Service {
        final List<String> received = new ArrayList<String>();

        AdderService(String name, Connection connection) {
            super(name, connection);
        }

        @Override
        public void handleMessage(String from, String id, JSONObject msg) {
            received.add(from + "/" + id + "/" + msg);
            // Only messages with "a" get an answer; the reply carries only "sum", so the client
            // does not answer back and the exchange ends.
            if (msg.has("a")) {
                JSONObject sum = new JSONObject();
                sum.tryPut("sum", msg.optInt("a") + msg.optInt("b"));
                sendMessage(from, id, sum);
            }
        }
    }

    @Test
    public void messagesCrossTheChannelToServices() throws Exception {
        TerminalConnection phone = new TerminalConnection("phone");
        TerminalConnection car = new TerminalConnection("car");
        LoopbackConnection phoneSide = new LoopbackConnection("phone-link");
        LoopbackConnection carSide = new LoopbackConnection("car-link");
        phoneSide.peer = carSide;
        carSide.peer = phoneSide;
        // Each link is registered both ways, terminal to link and link to terminal, so routing
        // works in both directions.
        phone.addConnection(phoneSide);
        phoneSide.addConnection(phone);
        car.addConnection(carSide);
        carSide.addConnection(car);

        AdderService client = new AdderService("client", phone);
        AdderService adder = new AdderService("adder", car);
        phone.addService(client);
        car.addService(adder);

        JSONObject question = new JSONObject();
        question.tryPut("a", 17);
        question.tryPut("b", 25);
        // The arguments are the target service, the sending service and the message id; the reply
        // reuses the id "q1".
        assertTrue(phone.sendMessage("adder", "client", "q1", question));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the question crossed from the phone's side; the reply crossed from the car's side.
        assertEquals(1, phoneSide.sent.size());
        assertEquals("client/q1/{\"a\":17,\"b\":25}", adder.received.get(0));
        // 17 + 25 = 42, sent back to "client" under the same id.
        assertEquals("adder/q1/{\"sum\":42}", client.received.get(0));

        // a service of a local neighbour is reached there, though the channel comes first among the neighbours
        TerminalConnection dashboard = new TerminalConnection("dashboard");
        // The dashboard is added after the link, so the link comes first among the phone's
        // neighbours.
        phone.addConnection(dashboard);
        dashboard.addConnection(phone);
        AdderService clock = new AdderService("clock", dashboard);
        dashboard.addService(clock);
        JSONObject tick = new JSONObject();
        tick.tryPut("t", 1);
        assertTrue(phone.sendMessage("clock", "client", "t1", tick));
        // Still 1: the tick went straight to the dashboard, and it arrived without idling the
        // looper.
        assertEquals(1, phoneSide.sent.size());
        // The clock records the tick but does not answer, because the message has no "a".
        assertEquals("client/t1/{\"t\":1}", clock.received.get(0));
    }
}
