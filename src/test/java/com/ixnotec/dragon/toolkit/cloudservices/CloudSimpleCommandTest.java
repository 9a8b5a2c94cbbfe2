/*
 * Checks that a profile reset deletes what an upload put in the same device's store, and that an
 * unknown command name comes back as a query error. One list collects every listener call, so each
 * waitFor on its size marks the end of one step, and indexes 0, 1 and 2 belong to the upload, the
 * reset and the unknown command in that order.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.reset.CloudProfileReset;
import com.ixnotec.dragon.toolkit.core.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSimpleCommandTest {

    /**
     * Records successes and errors alike, so the test casts each entry to the type it expects.
     */
    private static CloudSimpleCommand.Listener recorder(final List<Object> out) {
        return new CloudSimpleCommand.Listener() {
            public void onSuccess(TransactionResult result) { out.add(result); }
            public void onError(TransactionError error) { out.add(error); }
        };
    }

    @Test
    public void profileResetDeletesTheUploadedWordsAndAnUnknownCommandIsAQueryError() {
        CloudServices cloud = CloudTestSupport.cloud("reset-user", false);
        CloudTestSupport.SimpleWordList list = new CloudTestSupport.SimpleWordList();
        for (String w : new String[] { "Anna", "Ben", "Cleo" }) {
            list.add(new Word(w, w));
        }
        final List<Object> out = new ArrayList<Object>();
        new CloudDataUploader(cloud).uploadData("names", "custom_words", null, list, new CloudDataUploader.UploadListener() {
            public void onSuccess(CloudDataUploader u, TransactionResult r, String id, boolean nothing) { out.add(r); }
            public void onError(CloudDataUploader u, TransactionError e, String id) { out.add(e); }
        });
        waitFor(() -> out.size() == 1);

        new CloudProfileReset(cloud).send(recorder(out));
        waitFor(() -> out.size() == 2);
        // The three uploaded words are exactly what the reset reports deleted, and the device id
        // reset-user is used only by this test.
        assertEquals(3, ((TransactionResult) out.get(1)).getContents().getInt("num_items_deleted").value);

        new CloudSimpleCommand(cloud, "NO_SUCH_CMD", null).send(recorder(out));
        waitFor(() -> out.size() == 3);
        TransactionError error = (TransactionError) out.get(2);
        assertEquals(TransactionError.TYPE_QUERY, error.getType());
        // The error text has to name the refused command.
        assertTrue(error.getErrorText().contains("NO_SUCH_CMD"));
        cloud.release();
    }
}
