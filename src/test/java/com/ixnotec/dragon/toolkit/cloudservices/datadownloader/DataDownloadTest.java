/*
 * Checks the NCS data downloaders against three contacts uploaded under the grammar id contacts.
 * The plain downloader hands back a resume point with each result, and the caller passes it to
 * download to fetch the next slice. The persistent one keeps its own position, which moves only
 * when a chunk is committed and is forgotten on clear. The test on the impersonator uploads
 * nothing and expects an error at its starting point.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {

    /** Uploads three contacts under the grammar id "contacts". */
    private static void upload(CloudServices cloud) {
        CloudTestSupport.SimpleWordList list = new CloudTestSupport.SimpleWordList();
        for (int i = 0; i < 3; i++) {
            Data.Dictionary form = new Data.Dictionary();
            form.put("full_name", "Contact " + i);
            // Each contact is a word with id i and a form whose full_name is Contact i, so names
            // can tell the items apart.
            list.add(new Word(i, form));
        }
        final List<Object> done = new ArrayList<Object>();
        new NcsCloudDataUploader(cloud).uploadData("contacts", "contacts", "eng-USA", list, true,
                new NcsCloudDataUploader.UploadListener() {
                    public void onDone(NcsCloudDataUploader u, NcsCloudDataUploader.Status s, String id, long w) { done.add(s); }
                    public void onServerError(NcsCloudDataUploader u, String id, TransactionError e) { }
                    public void onServerResult(NcsCloudDataUploader u, String id, TransactionResult r) { }
                });
        // The upload has to finish with SUCCESS before any download starts; otherwise a download
        // would run against an empty store.
        waitFor(() -> done.size() == 1);
        assertEquals(NcsCloudDataUploader.Status.SUCCESS, done.get(0));
    }

    /**
     * Joins the full_name of each item's content, each followed by a semicolon; two items, for
     * example, give "Contact 0;Contact 1;".
     */
    private static String names(Data.Sequence data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            sb.append(data.getDictionary(i).getDictionary("content").getString("full_name").value).append(';');
        }
        return sb.toString();
    }

    @Test
    public void downloaderSlicesTheUploadedItemsAndResumesWhereTheLastChunkEnded() {
        CloudServices cloud = CloudTestSupport.cloud("download-user", false);
        upload(cloud);
        NcsCloudDataDownloader downloader = new NcsCloudDataDownloader(cloud);
        final List<Object[]> out = new ArrayList<Object[]>();
        NcsCloudDataDownloader.DownloadListener listener = new NcsCloudDataDownloader.DownloadListener() {
            public void onSuccess(NcsCloudDataDownloader d, TransactionResult r, NcsCloudDataDownloader.ResumePoint rp) {
                out.add(new Object[] { r, rp });
            }
            public void onError(NcsCloudDataDownloader d, TransactionError e, NcsCloudDataDownloader.ResumePoint rp) {
                out.add(new Object[] { e, rp });
            }
        };
        // A chunk size of 2 over three items gives two slices: items 0 and 1, then item 2 alone.
        downloader.download(new NcsDownloadRequest.Builder("contacts", "contacts").setChunkSize(2).build(), listener);
        waitFor(() -> out.size() == 1);
        Data.Dictionary first = ((TransactionResult) out.get(0)[0]).getContents();
        assertEquals("Contact 0;Contact 1;", names(first.getSequence("data")));
        // The first slice's actions list has request_more at index 1, since an item remains.
        assertEquals("request_more", first.getSequence("actions").getString(1).value);

        // Passing the resume point from the first success continues after item 1 instead of
        // starting over.
        downloader.download((NcsCloudDataDownloader.ResumePoint) out.get(0)[1], listener);
        waitFor(() -> out.size() == 2);
        Data.Dictionary second = ((TransactionResult) out.get(1)[0]).getContents();
        assertEquals("Contact 2;", names(second.getSequence("data")));
        // The last slice is marked complete in its first action.
        assertEquals("complete", second.getSequence("actions").getString(0).value);
        cloud.release();
    }

    @Test
    public void persistentDownloaderResumesFromTheCommittedChunkAndStartsOverAfterClear() {
        CloudServices cloud = CloudTestSupport.cloud("persistent-user", false);
        upload(cloud);
        NcsPersistentDownloader downloader = new NcsPersistentDownloader(cloud);
        NcsDownloadRequest request = new NcsDownloadRequest.Builder("contacts", "contacts").setChunkSize(2).build();
        final List<Object[]> out = new ArrayList<Object[]>();
        NcsPersistentDownloader.PersistentDownloadListener listener = new NcsPersistentDownloader.PersistentDownloadListener() {
            public void onDone(NcsPersistentDownloader d, NcsPersistentDownloader.Downloadable dl, float progress,
                    NcsPersistentDownloader.Status status) {
                out.add(new Object[] { dl, status });
            }
        };
        downloader.download(request, listener);
        waitFor(() -> out.size() == 1);
        NcsPersistentDownloader.Downloadable chunk = (NcsPersistentDownloader.Downloadable) out.get(0)[0];
        assertEquals(NcsPersistentDownloader.Status.DOWNLOAD_IN_PROGRESS, out.get(0)[1]);
        // The first download of this request reports a new version and DOWNLOAD_IN_PROGRESS, since
        // one item is still left.
        assertTrue(chunk.newVersion);
        assertEquals("Contact 0;Contact 1;", names(chunk.chunk));
        // Committing the chunk moves the stored position, so the next call with the same request
        // fetches item 2 and reports COMPLETED.
        downloader.commit(chunk);

        downloader.download(request, listener);
        waitFor(() -> out.size() == 2);
        assertEquals(NcsPersistentDownloader.Status.COMPLETED, out.get(1)[1]);
        assertEquals("Contact 2;", names(((NcsPersistentDownloader.Downloadable) out.get(1)[0]).chunk));

        // clear drops the stored position for this request, so the third download returns the
        // first slice again.
        downloader.clear(request);
        downloader.download(request, listener);
        waitFor(() -> out.size() == 3);
        assertEquals("Contact 0;Contact 1;", names(((NcsPersistentDownloader.Downloadable) out.get(2)[0]).chunk));
        cloud.release();
    }

    @Test
    public void downloadThatGetsNoResultFailsAtTheResumePointItStartedFrom() {
        // The impersonator ends transactions without a result, so the download has nothing to
        // return.
        CloudServices cloud = CloudServices.createCloudImpersonator();
        final List<Object[]> out = new ArrayList<Object[]>();
        new NcsCloudDataDownloader(cloud).download(new NcsDownloadRequest.Builder("contacts", "contacts").build(),
                new NcsCloudDataDownloader.DownloadListener() {
                    public void onSuccess(NcsCloudDataDownloader d, TransactionResult r, NcsCloudDataDownloader.ResumePoint rp) {
                        out.add(new Object[] { r, rp });
                    }
                    public void onError(NcsCloudDataDownloader d, TransactionError e, NcsCloudDataDownloader.ResumePoint rp) {
                        out.add(new Object[] { e, rp });
                    }
                });
        waitFor(() -> out.size() == 1);
        assertTrue(out.get(0)[0] instanceof TransactionError);
        NcsCloudDataDownloader.ResumePoint rp = (NcsCloudDataDownloader.ResumePoint) out.get(0)[1];
        assertEquals("contacts", rp.request.id);
        // The resume point given with the error is the one the download started from: the same
        // request id and no items fetched yet, so a caller can retry from there.
        assertEquals(0, rp.currentNumItems);
        cloud.release();
    }
}
