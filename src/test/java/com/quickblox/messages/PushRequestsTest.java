/*
 * Runs QBEvent and QBSubscription objects through b, j, c and e, each by calling perform(), and
 * checks the results. The first test chains them on shared objects: the event returned from b is
 * changed and handed to j, and the subscription handed to c then goes to e twice. The second call
 * to e must throw a QBResponseException whose message starts with 404. The second test hands null
 * to c and expects a message starting with 422.
 */
package com.quickblox.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.c.b;
import com.quickblox.messages.c.c;
import com.quickblox.messages.c.e;
import com.quickblox.messages.c.j;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBEventType;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.messages.model.QBPlatform;
import com.quickblox.messages.model.QBPushType;
import com.quickblox.messages.model.QBSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushRequestsTest {

    @Test
    public void eventAndSubscriptionRequestsAreAnsweredAndParsed() throws Exception {
        QBEvent event = new QBEvent();
        event.setNotificationType(QBNotificationType.PUSH);
        event.setEnvironment(QBEnvironment.PRODUCTION);
        event.setPushType(QBPushType.GCM);
        event.setMessage("Neuer Artikel: Jugendtag");
        // Two user tags; the returned event gives them back as one comma-joined string in the
        // order they were added.
        event.getUserTagsAny().add("push-de1");
        event.getUserTagsAny().add("push-de140");
        // The returned event must carry an id, the same message and environment, and type ONE_SHOT
        // although no type was set here.
        QBEvent created = new b(event).perform();
        assertNotNull(created.getId());
        assertEquals("Neuer Artikel: Jugendtag", created.getMessage());
        assertEquals(QBEnvironment.PRODUCTION, created.getEnvironment());
        assertEquals(QBEventType.ONE_SHOT, created.getType());
        assertEquals("push-de1,push-de140", created.getUserTagsAny().getItemsAsString());

        // The returned event itself is changed and passed on, so its id is the one the next
        // request works with.
        created.setMessage("Geändert");
        created.setActive(false);
        // The result keeps the id and shows the new message and the inactive flag.
        QBEvent updated = new j(created).perform();
        assertEquals(created.getId(), updated.getId());
        assertEquals("Geändert", updated.getMessage());
        assertFalse(updated.isActive());

        // Channel, registration id, device id and environment are set; no platform is set here,
        // yet the result reports ANDROID.
        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
        subscription.setRegistrationID("token-4711");
        subscription.setDeviceUdid("device-1");
        subscription.setEnvironment(QBEnvironment.PRODUCTION);
        // perform() on c returns a list, and exactly one entry is expected.
        ArrayList<QBSubscription> subscriptions = new c(subscription).perform();
        assertEquals(1, subscriptions.size());
        assertEquals(QBNotificationChannel.GCM, subscriptions.get(0).getNotificationChannel());
        assertEquals(QBPlatform.ANDROID, subscriptions.get(0).getPlatform());
        assertEquals(QBEnvironment.PRODUCTION, subscriptions.get(0).getEnvironment());
        // The id read from the passed-in subscription must match the returned one before that same
        // object is handed to e.
        assertEquals(subscriptions.get(0).getId(), subscription.getId());

        // The first call must succeed; only the repeat below is expected to fail.
        new e(subscription).perform();
        try {
            new e(subscription).perform();
            fail("a deleted subscription was deleted again");
        } catch (QBResponseException expected) {
            // The message starts with the status code, 404 here.
            assertTrue(expected.getMessage().startsWith("404"));
        }
    }

    @Test
    public void subscriptionWithoutSubscriptionObjectIsRefusedByTheServer() {
        try {
            // A null argument must end in a QBResponseException whose message starts with 422; any
            // other exception fails the test.
            new c(null).perform();
            fail("a subscription without channel was accepted");
        } catch (QBResponseException expected) {
            assertTrue(expected.getMessage().startsWith("422"));
        }
    }
}
