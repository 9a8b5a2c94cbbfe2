/*
 * Checks that a CalllogManager activated on a cloud session passes each committed event to its
 * data listener. Each event arrives as UTF-8 JSON text: an array whose first object holds the
 * event name, its values and its refs. Once a builder is committed it takes no more values. A
 * child event built from a committed parent carries the parent's id under refs.parent.
 */
package com.ixnotec.dragon.toolkit.core.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalllogManagerTest {

    @Test
    public void loggedEventsAndTheirChildrenReachTheDataListenerAsTheyAreCommitted() throws Exception {
        CloudServices cloud = CloudTestSupport.cloud("calllog-user", true);
        CalllogManager manager = new CalllogManager();
        cloud.activateCalllogManager(manager);
        final List<String> data = new ArrayList<String>();
        manager.registerCalllogDataListener(new CalllogManager.CalllogDataListener() {
            public void onCalllogDataGenerated(byte[] bytes) {
                // Each callback delivers one byte array of JSON text; decoding it as UTF-8 gives
                // the string parsed below.
                data.add(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
            }
        });

        SessionEventBuilder builder = manager.logAppEvent("ArticleRead", "article-42");
        // putString and putInteger return the builder, so calls chain up to commit, which returns
        // the finished event.
        SessionEvent read = builder.putString("title", "Hello").putInteger("words", 120).commit();
        // After commit the builder answers a further put with null, so the late value never
        // reaches the event.
        assertNull(builder.putString("late", "x"));
        read.createChildEventBuilder("Speak").putBoolean("finished", true).commit();

        // No wait is used, so both commits must have reached the listener by the time commit
        // returns: one delivery each.
        assertEquals(2, data.size());
        JSONObject first = new JSONArray(data.get(0)).getJSONObject(0);
        assertEquals("ArticleRead", first.getString("name"));
        assertEquals("Hello", first.getJSONObject("values").getString("title"));
        assertEquals(120, first.getJSONObject("values").getInt("words"));
        // The second argument of logAppEvent comes back as refs.ref.
        assertEquals("article-42", first.getJSONObject("refs").getString("ref"));
        JSONObject child = new JSONArray(data.get(1)).getJSONObject(0);
        assertEquals("Speak", child.getString("name"));
        // The child's parent ref equals the id of the event it was created from.
        assertEquals(read.getId(), child.getJSONObject("refs").getString("parent"));
        cloud.release();
    }
}
