/*
 * Exercises two cloud data uploaders against a cloud session from CloudTestSupport. Every listener
 * callback is appended to one shared list, and the test waits on that list's size because the
 * callbacks arrive asynchronously. The first test runs CloudDataUploader through three steps: an
 * upload, a repeat upload that finds nothing new, and a delete of everything. The second test runs
 * NcsCloudDataUploader through a version query plus an upload, and then a repeat that reports
 * nothing to upload. Each test releases its CloudServices when it finishes.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUploadTest {

    @Test
    public void cloudDataUploaderSendsTheWordsInBlocksThenHasNothingLeftAndDeletesAll() {
        CloudServices cloud = CloudTestSupport.cloud("nvc-upload-user", false);
        CloudTestSupport.SimpleWordList list = new CloudTestSupport.SimpleWordList();
        for (String w : new String[] { "Anna", "Ben", "Cleo" }) {
            list.add(new Word(w, w));
        }
        // Two words per block: the three words go as a sequence of two blocks.
        CloudDataUploader uploader = new CloudDataUploader(cloud,
                new CloudDataUploaderConfig("NVC_DATA_UPLOAD_CMD", null, 5000, 2, 200));
        // Results, "nothing" markers and errors all land here in arrival order. The index of each
        // entry therefore matches the order of the calls, and the size waited for counts the
        // completed calls.
        final List<Object> out = new ArrayList<Object>();
        CloudDataUploader.UploadListener listener = new CloudDataUploader.UploadListener() {
            public void onSuccess(CloudDataUploader u, TransactionResult r, String id, boolean nothing) {
                // When the uploader has nothing left to send, the string "nothing" is stored
                // instead of the result, so the second call can be checked by equality.
                out.add(nothing ? "nothing" : r);
            }
            public void onError(CloudDataUploader u, TransactionError e, String id) { out.add(e); }
        };
        uploader.uploadData("names", "custom_words", null, list, listener);
        waitFor(() -> out.size() == 1);
        // The first dictionary of result_list carries the status of the whole upload. Its
        // num_items is 3, the count of all words in the list, not the two-word block size.
        Data.Dictionary status = ((TransactionResult) out.get(0)).getContents().getSequence("result_list").getDictionary(0);
        assertEquals("success", status.getString("status").value);
        assertEquals(3, status.getInt("num_items").value);

        // The same unchanged list is uploaded again; with no new words, the listener's nothing
        // flag is set and no result is stored.
        uploader.uploadData("names", "custom_words", null, list, listener);
        waitFor(() -> out.size() == 2);
        assertEquals("nothing", out.get(1));

        // deleteAll takes its own listener type, whose callbacks carry neither an id nor a nothing
        // flag; its answer lands at index 2.
        uploader.deleteAll(new CloudDataUploader.DeleteListener() {
            public void onSuccess(CloudDataUploader u, TransactionResult r) { out.add(r); }
            public void onError(CloudDataUploader u, TransactionError e) { out.add(e); }
        });
        waitFor(() -> out.size() == 3);
        assertEquals("success", ((TransactionResult) out.get(2)).getContents().getSequence("result_list")
                .getDictionary(0).getString("status").value);
        // Releasing the session ends the test so a later test starts from a fresh cloud.
        cloud.release();
    }

    @Test
    public void ncsUploaderAsksTheVersionUploadsTheCustomFormsAndThenFindsNothingNew() {
        CloudServices cloud = CloudTestSupport.cloud("ncs-upload-user", false);
        CloudTestSupport.SimpleWordList list = new CloudTestSupport.SimpleWordList();
        // Three words with integer ids 0 to 2, each carrying a dictionary whose full_name is the
        // custom form to upload.
        for (int i = 0; i < 3; i++) {
            Data.Dictionary form = new Data.Dictionary();
            form.put("full_name", "Contact " + i);
            list.add(new Word(i, form));
        }
        NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloud);
        final List<Object> done = new ArrayList<Object>();
        final List<TransactionResult> results = new ArrayList<TransactionResult>();
        NcsCloudDataUploader.UploadListener listener = new NcsCloudDataUploader.UploadListener() {
            // Only onDone moves the test on; each server answer, whether the version query or the
            // upload, is gathered separately through onServerResult.
            public void onDone(NcsCloudDataUploader u, NcsCloudDataUploader.Status status, String id, long wait) { done.add(status); }
            public void onServerError(NcsCloudDataUploader u, String id, TransactionError error) { }
            public void onServerResult(NcsCloudDataUploader u, String id, TransactionResult result) { results.add(result); }
        };
        uploader.uploadData("contacts", "contacts", "eng-USA", list, false, listener);
        waitFor(() -> done.size() == 1);
        // SUCCESS is reported only after both server answers, since results is checked right after
        // this wait.
        assertEquals(NcsCloudDataUploader.Status.SUCCESS, done.get(0));
        // the version query, then the upload, whose storage result counts the stored items
        assertEquals(2, results.size());
        // Index 1 is the upload answer because index 0 is the version query; its
        // data_storage_result counts all three forms.
        assertEquals(3, results.get(1).getContents().getDictionary("data_storage_result").getInt("num_items").value);

        // A second call with the unchanged list ends in SUCCESS_NOTHING_TO_UPLOAD, so done then
        // holds both statuses in call order.
        uploader.uploadData("contacts", "contacts", "eng-USA", list, false, listener);
        waitFor(() -> done.size() == 2);
        assertEquals(Arrays.asList(NcsCloudDataUploader.Status.SUCCESS, NcsCloudDataUploader.Status.SUCCESS_NOTHING_TO_UPLOAD), done);
        cloud.release();
    }
}
