package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsCloudDataDownloader.ResumePoint;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Offers a persistent way of downloading content from the server.
 */
public class NcsPersistentDownloader {

    private final static String FILE_NAME = "rps.save";

    /**
     * Represents the status of a request.
     */
    public enum Status {
        /**
         * The request completed successfully.
         */
        COMPLETED,

        /**
         * In progress of downloading data from Cloud.
         */
        DOWNLOAD_IN_PROGRESS,

        /**
         * Soft error. If we resend the request, it could succeed.
         */
        SOFT_ERROR,

        /**
         * Hard error.
         */
        HARD_ERROR
    }

    /**
     * 
     * A Downloadable object represents a part of the data downloaded.
     * 
     * If the download is split into various parts, each of them will be represented by a Downloadable object.
     */
    public static class Downloadable {
        /**
         * The request ID of the request responsible for this download.
         */
        public final String id;

        /**
         * The ID of the chunk. This is a hash of the current version, the current number of items and the chunk data.
         */
        public final int chunkId;

        /**
         * Boolean that says whether we need to process this as a new version (do not append to this data, since the
         * first chunk will override the old data).
         */
        public final boolean newVersion;

        /**
         * This object contains the data downloaded.
         */
        public final Sequence chunk;

        final ResumePoint resumePoint;

        /**
         * Only built inside this class, so every Downloadable carries the resume point returned by
         * the downloader for that chunk.
         */
        private Downloadable(String id, int chunkId, boolean newVersion, Sequence chunk, ResumePoint resumePoint) {
            this.id = id;
            this.chunkId = chunkId;
            this.newVersion = newVersion;
            this.chunk = chunk;
            this.resumePoint = resumePoint;
        }
    }

    /**
     * The progress and results related to a download request are reported asynchronously through this interface.
     */
    public interface PersistentDownloadListener {

        /**
         * Called whenever there is a "result" to report. Note that the result may be a successful download, or an
         * error, but both cases have the same format.
         * 
         * @see Status
         * 
         * @param persistentDownloader
         *            The NcsPersistentDownloader that initiated the request (and the one the results are associated
         *            with).
         * 
         * @param downloadable
         *            The downloadable object returned from the request. If this downloadable if of type newVersion
         *            (downloadable.newVersion == true), purge all previous data before proceeding.
         * 
         *            If this is null, the reason why the request failed will be captured in status.
         * 
         * @param progress
         *            A value in the range 0-1. This value represents the portion of all the content that has been
         *            downloaded. This is approximate, but can be used for the purposes of showing a progress bar.
         * 
         *            This can be -1 if there is an error and if progress can not be assessed at the moment.
         * @param status
         *            A Status object giving information of the status of the download.
         */
        public void onDone(NcsPersistentDownloader persistentDownloader, Downloadable downloadable, float progress,
                Status status);
    }

    /**
     * Resume points keyed by request, written to disk as a JSON array of resume points; on load
     * each entry is keyed again by the request stored inside it.
     */
    private static class ResumePoints extends Hashtable<NcsDownloadRequest, ResumePoint> implements JSONCompliant {
        private static final String KEY_ARRAY = "rps_array";

        @Override
        public org.json.JSONObject toJSON() {
            JSONArray array = new JSONArray();
            for (ResumePoint resumePoint : this.values()) {
                array.put(resumePoint.toJSON());
            }
            JSONObject o = new JSONObject();
            o.tryPut(KEY_ARRAY, array);
            return o;
        }

        public static ResumePoints createFromJSON(JSONObject o) throws JSONException {
            Checker.checkJsonForNull("o", o);
            ResumePoints resumePoints = new ResumePoints();

            final JSONArray array = o.getJSONArray(KEY_ARRAY);
            for (int i = 0; i < array.length(); i++) {
                ResumePoint resumePoint = ResumePoint.createFromJSON(array.getJSONObject(i));
                // If two saved entries carry equal requests, the later one replaces the earlier.
                resumePoints.put(resumePoint.request, resumePoint);
            }
            return resumePoints;
        }
    }

    private final NcsCloudDataDownloader _downloader;
    private FileManager _fileMgr;
    private ResumePoints _resumePoints = null;

    /**
     * Creates a persistent downloader for the specified {@link CloudServices} object.
     * 
     * @param cloudServices
     *            The cloud services object associated with the downloader.
     */
    public NcsPersistentDownloader(CloudServices cloudServices) {
        // Resume points are loaded right away, so a download started just after construction can
        // resume from an earlier session.
        _downloader = new NcsCloudDataDownloader(cloudServices);
        loadResumePoints(cloudServices.getContext().getAppContext());
    }

    /**
     * Same as the other constructor, but passes the config on to the underlying downloader.
     */
    public NcsPersistentDownloader(CloudServices cloudServices, NcsCloudDataDownloaderConfig config) {
        _downloader = new NcsCloudDataDownloader(cloudServices, config);
        loadResumePoints(cloudServices.getContext().getAppContext());
    }

    /**
     * Reads the saved resume points. A missing, unreadable or malformed file leaves an empty
     * table, so every request starts from scratch.
     */
    private void loadResumePoints(NMTContext ctxt) {
        _fileMgr = new FileManagerOem(ctxt, "persistent_downloader");

        if (_fileMgr.exists(FILE_NAME)) {
            int fileSize = _fileMgr.getSize(FILE_NAME);
            FileInputStream in = _fileMgr.openFileForReading(FILE_NAME);
            byte[] jsonBytes = new byte[fileSize];
            try {
                // A single read is relied on to fill the whole buffer; if it returns fewer bytes,
                // the remaining zero bytes go into the JSON text and parsing fails, which falls
                // back to an empty table.
                in.read(jsonBytes);
                final JSONObject jsonObject = new JSONObject(new String(jsonBytes, "UTF-8"));
                _resumePoints = ResumePoints.createFromJSON(jsonObject);
            }
            catch (Exception e) {
                Logger.warn(this, "Exception thrown while accessing saved resume points:" + e);
            }

            // The stream is closed outside the first try so it is closed whether or not parsing
            // succeeded.
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }

        // Never left null, so download, commit and clear can use the table without checks.
        if (_resumePoints == null) {
            _resumePoints = new ResumePoints();
        }

        Logger.debug(this, "loadResumePoints() _resumePoints:" + _resumePoints);
    }

    /**
     * Rewrites the whole file from the current table on every change, so the file always mirrors
     * the table after a successful write.
     */
    private void saveResumePoints() {
        FileOutputStream out = _fileMgr.openFileForWriting(FILE_NAME);

        try {
            // Bytes are written with the platform default charset but read back as UTF-8.
            out.write(_resumePoints.toJSON().toString().getBytes());
            out.close();
        }
        catch (IOException e) {
            // If saving resume points fails, delete the saved file so that
            // no partially written data is kept.
            try {
                out.close();
            }
            catch (IOException ioe) {
            }
            _fileMgr.delete(FILE_NAME);
            // The warning only fires when the delete left the file behind, because a partial file
            // would be parsed on the next load.
            if (_fileMgr.exists(FILE_NAME)) {
                Logger.warn(this, "saveResumePoints(): cleaning up unsuccessful saved resume points failed!!! ("
                        + FILE_NAME + ")");
            }
        }
    }

    /**
     * Downloads a specified {@link NcsDownloadRequest} and notifies the {@link PersistentDownloadListener} with the
     * result when finished.
     * 
     * @param request
     *            The type of request we want to make from the server.
     * @param downloadListener
     *            The object that receives the result.
     */
    public void download(NcsDownloadRequest request, final PersistentDownloadListener downloadListener) {
        Checker.checkArgForNull("request", request);
        Checker.checkArgForNull("downloadListener", downloadListener);

        final NcsDownloadRequest theRequest = request;

        NcsCloudDataDownloader.DownloadListener listener = new NcsCloudDataDownloader.DownloadListener() {
            @Override
            public void onSuccess(NcsCloudDataDownloader downloader, TransactionResult result,
                    ResumePoint newResumePoint) {
                Status status = Status.HARD_ERROR;
                Downloadable downloadable = null;
                float progress = -1f;

                // A negative expected version skips parsing, so the listener gets HARD_ERROR, a
                // null downloadable and progress -1.
                if (newResumePoint.expectedVersion >= 0) {
                    try {
                        Dictionary dict = result.getContents();
                        Sequence actions = dict.getSequence("actions");
                        Sequence data = dict.getSequence("data");

                        // Parse actions
                        boolean newVersion = false;
                        // Actions are applied in order, so when both "request_more" and "complete"
                        // appear, the later one decides the status. With no recognised status
                        // action, status stays HARD_ERROR even though a downloadable is still
                        // returned.
                        for (int i = 0; i < actions.size(); i++) {
                            String item = actions.getString(i).value;
                            if (item.equals("purge_all")) {
                                newVersion = true;
                            }
                            else if (item.equals("request_more")) {
                                status = Status.DOWNLOAD_IN_PROGRESS;
                            }
                            else if (item.equals("complete")) {
                                status = Status.COMPLETED;
                            }
                        }

                        // Progress is the share of items received so far, e.g. 30 of 120 items
                        // gives 0.25. If totalNumItems is 0, float division yields NaN or Infinity
                        // rather than throwing.
                        progress = (float) newResumePoint.currentNumItems / (float) newResumePoint.totalNumItems;

                        // NOTE: Even if the status was complete, we still return a
                        // downloadable so it can be cached.

                        downloadable = new Downloadable(theRequest.id, Arrays.hashCode(new Object[] {
                                newResumePoint.currentVersion, newResumePoint.currentNumItems, data }), newVersion,
                                data, newResumePoint);

                    }
                    catch (Exception e) {
                        // A missing "actions" or "data" entry lands here; progress may already be
                        // set, but downloadable stays null.
                        Logger.error(this, "Error parsing the transaction result when downloading data", e);
                        // If parsing fails, set the status to HARD ERROR
                        status = Status.HARD_ERROR;
                    }

                }

                downloadListener.onDone(NcsPersistentDownloader.this, downloadable, progress, status);
            }

            @Override
            public void onError(NcsCloudDataDownloader downloader, TransactionError error, ResumePoint newResumePoint) {
                Status status;
                // Only error types 1 and 2 are reported as retryable; every other type is reported
                // as a hard error.
                switch (error.getType()) {
                // Soft errors
                    case TransactionError.TYPE_CONNECTION:
                    case TransactionError.TYPE_RETRY:
                        status = Status.SOFT_ERROR;
                        break;
                    // Hard errors (do not retry)
                    default:
                        status = Status.HARD_ERROR;
                }
                // Progress is still reported on error from the resume point passed back, so a
                // retry can show where it will resume.
                float progress = (float) newResumePoint.currentNumItems / (float) newResumePoint.totalNumItems;

                downloadListener.onDone(NcsPersistentDownloader.this, null, progress, status);
            }

        };

        // Requests are matched by NcsDownloadRequest equality and hash code as the map key, so a
        // request equal to an earlier one resumes from its committed point.
        final ResumePoint resumePoint = _resumePoints.get(request);
        // Request had no saved resume point. Starting a new download.
        if (resumePoint == null) {
            _downloader.download(request, listener);
        }
        else {
            _downloader.download(resumePoint, listener);
        }
    }

    /**
     * You must call this method after processing the downloadable, so that its resume point is saved.
     * 
     * @param downloadable
     *            This is the downloadable that is retrieved from the listener when receiving the Success.
     */
    public void commit(Downloadable downloadable) {
        // The resume point is only stored and written to disk here, so a downloadable that is
        // never committed is downloaded again on the next call for the same request.
        _resumePoints.put(downloadable.resumePoint.request, downloadable.resumePoint);
        saveResumePoints();
    }

    /**
     * Cancels the current download.
     */
    public void cancel() {
        _downloader.cancel();
    }

    /**
     * Clears the data associated with the specified request.
     * 
     * @param request
     *            The {@link NcsDownloadRequest} for which we want to clear the data.
     */
    public void clear(NcsDownloadRequest request) {
        // Drops the saved position, so the next download of this request starts a new download
        // instead of resuming.
        _resumePoints.remove(request);
        saveResumePoints();
    }

    /**
     * Clears the data associated with all requests.
     */
    public void clearAll() {
        // Removes every saved position and writes an empty array, so a later load also yields an
        // empty table.
        _resumePoints.clear();
        saveResumePoints();
    }

}
