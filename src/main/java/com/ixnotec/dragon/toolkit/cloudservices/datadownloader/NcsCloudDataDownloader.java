package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;

/**
 * Downloads data from the cloud services. Only one download runs at a time; starting a new download cancels the
 * current one.
 */
public class NcsCloudDataDownloader {

    // CHECKSTYLE:OFF
    private static final String QUERY_PARAM_NAME = "REQUEST_INFO";
    // CHECKSTYLE:ON

    private final NcsCloudDataDownloaderConfig _config;

    /**
     * Identifies the active download. Callbacks compare their own Download against this field, and
     * any mismatch means they are stale. The field is only read or written on the main thread or
     * in task onPostRun callbacks.
     */
    private Download _download;
    private final CloudServices _cloud;
    private final AsyncTaskHandler _taskHandler;
    private final NMTHandler _mainThreadHandler;

    /**
     * Creates a new {@code NcsCloudDataDownloader} instance to be used in the context of the specified
     * cloudServices. The default downloader config is used.
     * 
     * <pre class="prettyprint">
     * {@code 
     * CloudServices cloudServices = new NMSP... ; // or NDSP...
     * NcsCloudDataDownloader cloudDataDownloader = new NcsCloudDataDownloader(
     *     cloudServices);
     * }
     * </pre>
     * 
     * @param cloudServices
     *            The CloudServices client used to run the download transactions.
     */
    public NcsCloudDataDownloader(CloudServices cloudServices) {
        // The default config uses command "NCS_DOWNLOAD_DATA_CMD" with no settings and a 40000 ms
        // timeout.
        this(cloudServices, new NcsCloudDataDownloaderConfig());
    }

    /**
     * Creates a new {@code NcsCloudDataDownloader} instance to be used in the context of the specified
     * cloudServices.
     * 
     * <pre class="prettyprint">
     * {@code 
     * CloudServices cloudServices = new NMSP... ; // or NDSP... 
     * NcsCloudDataDownloader cloudDataDownloader = new NcsCloudDataDownloader(
     *     cloudServices, downloaderConfig);
     * }
     * </pre>
     * 
     * @param cloudServices
     *            The CloudServices client used to run the download transactions.
     * @param downloaderConfig
     *            Some configuration parameters used by this object only.
     */
    public NcsCloudDataDownloader(CloudServices cloudServices, NcsCloudDataDownloaderConfig downloaderConfig) {
        // Both arguments are checked before any field is set, so a rejected call never leaves a
        // partly built downloader.
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("config", downloaderConfig);

        _cloud = cloudServices;
        _config = downloaderConfig;
        _taskHandler = new AsyncTaskHandler();
        // All download and cancel work is posted to this handler, so _download is changed from one
        // thread only.
        _mainThreadHandler = _cloud.getMainThreadHandler();
    }

    /**
     * Holds one download attempt. Its identity is the cancellation token. The transaction is set
     * after the Transaction is constructed, so it can be null while the instance is already
     * current.
     */
    private static class Download {
        private Transaction transaction;
    }

    /**
     * Downloads data from the cloudservices.
     * 
     * @param request
     *            The request used to download data.
     * @param downloadListener
     *            The listener for download result.
     */
    public void download(final NcsDownloadRequest request, final DownloadListener downloadListener) {

        // A fresh download starts with both versions at -1 and an offset of 0, and the total is
        // marked unknown by Integer.MAX_VALUE.
        Checker.checkArgForNull("request", request);
        Checker.checkArgForNull("downloadListener", downloadListener);

        /* build a resume point, start at 0, total number of items unknown. */
        ResumePoint rp = new ResumePoint(request, -1, -1, 0,
                Integer.MAX_VALUE);

        /* download */
        downloadInternal(rp, 1, downloadListener);
    }

    /**
     * Downloads data from the cloudservices using an existing resume point.
     * 
     * @param rp
     *            The resume point used to download data.
     * @param listener
     *            The listener for download result.
     */
    public void download(ResumePoint rp, final DownloadListener listener) {

        // The resume point is usually the nextRp passed to onSuccess, or one restored through
        // ResumePoint.createFromJSON.
        Checker.checkArgForNull("previousResult", rp);
        Checker.checkArgForNull("listener", listener);

        /* download */
        downloadInternal(rp, 1, listener);
    }

    /**
     * Runs asynchronously, so the work happens on the main looper and never on the caller's
     * thread. Every download started here first cancels the previous one.
     */
    protected void downloadInternal(final ResumePoint rp, final int transactionPriority,
                                    final DownloadListener downloadListener) {

        /* Create the cloud transaction in main thread. */
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "downloadInternal(" + rp + ", " + transactionPriority + ")");

                /* cancel the current download, if any */
                cancel();

                /*
                 * create a Download instance and keep it in a variable before creating the transaction to have a
                 * protection against race condition when checking whether the download has been cancelled or not when
                 * the transaction-related callbacks are called back
                 */
                final Download download = new Download();
                // The new Download is published before the Transaction exists, so callbacks fired
                // during construction or queuing already have a token to compare against.
                _download = download;

                /* Create the transaction and wire up the callbacks */
                final Transaction transaction = new Transaction(_config.commandName, _config.commandSettings,
                        new Transaction.Listener() {
                            @Override
                            public void onTransactionIdGenerated(String trId) {}

                            @Override
                            public void onTransactionStarted(final Transaction transaction) {
                                /* return right away, if the download has been cancelled */
                                if (download != _download) {
                                    // A stale transaction whose download was replaced or cancelled
                                    // sends nothing and finishes nothing.
                                    return;
                                }

                                /* Build the request parameter on the task handler */
                                AsyncTaskHandler.TaskRunnable task = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {
                                    @Override
                                    public DictionaryParam run() {
                                        // Checked again off the main thread, because a cancel can
                                        // happen between onTransactionStarted and the moment this
                                        // task runs.
                                        if (_download == download) {
                                            // Example: if 1000 items were already received,
                                            // current_num_items is 1000. max_num_items is the
                                            // request chunk size, with a default of 1000. Null
                                            // target ids are left out of the dictionary.
                                            return new DictionaryParam(QUERY_PARAM_NAME, constructRequestInfo(rp.request.id, rp.request.type, rp.request.chunkSize, rp.currentNumItems, rp.currentVersion, rp.expectedVersion, rp.request.targetInfo.userId, rp.request.targetInfo.deviceId, rp.request.targetInfo.applicationId));
                                        } else {
                                            // A null result means this download is stale, and
                                            // onPostRun discards it.
                                            return null;
                                        }
                                    }

                                    @Override
                                    public void onPostRun(DictionaryParam param) {
                                        // Checked a third time before the transaction is touched,
                                        // because a null param from a stale run must never be
                                        // added.
                                        if (_download == download) {
                                            transaction.addParam(param);
                                            // finish() is called only after the REQUEST_INFO param
                                            // has been added. The transaction is sent with that
                                            // single parameter.
                                            transaction.finish();
                                        }
                                    }
                                };
                                // The request dictionary is built on the task handler rather than
                                // on the main thread. The transaction is finished back in
                                // onPostRun.
                                _taskHandler.post(task);
                            }

                            @Override
                            public void onTransactionProcessingStarted(Transaction transaction) {
                                // Ignore: no need to know when the transaction processing starts.
                            }

                            @Override
                            public void onTransactionResult(Transaction tr, final TransactionResult result,
                                                            final boolean persistError) {

                                Logger.debug(this, "onTransactionResult(" + result + ", " + persistError + ")");
                                /* return right away, if the download has been cancelled */
                                if (download != _download) {
                                    // Results from a replaced or cancelled download are dropped
                                    // without notifying the listener.
                                    return;
                                }

                                /* Parse the result on the task handler */
                                AsyncTaskHandler.TaskRunnable task = new AsyncTaskHandler.TaskRunnable<NcsCloudDataDownloader.ResumePoint>() {
                                    @Override
                                    public ResumePoint run() {
                                        if (_download == download) {
                                            ResumePoint newRp = null;
                                            try {
                                                int nbrItems;
                                                // Any missing key or wrong type throws inside this
                                                // try block. newRp then stays null, and the listener
                                                // gets a null nextRp instead of an exception.
                                                Data.Dictionary workspace = result.getContents();
                                                int newVersion = workspace.getInt("latest_version").value;
                                                Data.Sequence actions = workspace.getSequence("actions");
                                                Data.Sequence data = workspace.getSequence("data");
                                                int currentVersion = rp.currentVersion;
                                                for (int i = 0; i < actions.size(); i++) {
                                                    // currentVersion moves to latest_version only when
                                                    // some action is "complete". Otherwise it keeps the
                                                    // old version, so the next request continues the
                                                    // same version range.
                                                    if (actions.getString(i).value.equals("complete")) {
                                                        Logger.debug(this, "onTransactionResult() \"complete\" recevied");
                                                        currentVersion = newVersion;
                                                    }
                                                }

                                                // Example: 1000 items held before plus 250 in "data"
                                                // gives an offset of 1250 for the next chunk.
                                                nbrItems = rp.currentNumItems + data.size();
                                                // The total stays Integer.MAX_VALUE because the
                                                // response never carries a total count.
                                                newRp = new ResumePoint(rp.request, currentVersion, newVersion, nbrItems, Integer.MAX_VALUE);
                                            } catch (Exception e) {
                                                Logger.error(this, "Error parsing the transaction result when downloading data", e);
                                            }
                                            return newRp;
                                        }
                                        // A stale download yields null, which onPostRun ignores
                                        // because the token no longer matches.
                                        return null;
                                    }

                                    @Override
                                    public void onPostRun(ResumePoint newRp) {
                                        Logger.debug(this, "onTransactionResult() rp:" + newRp);
                                        if (_download == download) {
                                            // _download is cleared before the listener runs, so a
                                            // download started from inside the callback is not
                                            // cancelled by this cleanup.
                                            _download = null;
                                            if (result == null) {
                                                // A null result reports an error at the resume
                                                // point the download started from.
                                                downloadListener.onError(NcsCloudDataDownloader.this, new TransactionError(TransactionError.TYPE_UNKNOWN, 0, "No result", null), rp);
                                            } else {
                                                downloadListener.onSuccess(NcsCloudDataDownloader.this, result, newRp);
                                            }
                                        }
                                    }
                                };
                                _taskHandler.post(task);
                            }

                            @Override
                            public void onTransactionError(Transaction tr, TransactionError error) {
                                // The error may be null, which is why the log line falls back to
                                // "unknown".
                                Logger.error(this, "onTransactionError(): error code: "
                                        + (error != null ? error.getErrorCode() : "unknown"));
                                /* transaction failed, reset the download object */
                                if (download == _download) {
                                    // The token is cleared only if this download is still current,
                                    // so a newer download is not cleared by an old failure.
                                    _download = null;
                                }

                                /* notify listener of the download error */
                                downloadListener.onError(NcsCloudDataDownloader.this, error, rp);
                            }
                        }, _config.commandTimeoutMs, true);

                /* save the created transaction for later cancellation */
                _download.transaction = transaction;

                /* queue the transaction */
                _cloud.addTransaction(transaction, transactionPriority);
            }
        });
    }

    /**
     * Stops the current download.
     */
    public void cancel() {
        /* post in main thread */
        _mainThreadHandler.postToLooper(new Runnable() {
            // Cancellation runs on the main looper, in order with downloadInternal work, so
            // _download is never changed concurrently.
            public void run() {
                if (_download != null) {
                    // The transaction may still be null if cancel runs while a Download is
                    // registered but before its transaction has been stored.
                    if (_download.transaction != null) {
                        _download.transaction.cancel();
                    }

                    // Clearing the token makes every pending callback of this download see a
                    // mismatch and stop.
                    _download = null;
                }
            }
        });
    }

    /**
     * Callback interface for {@link NcsCloudDataDownloader#download(ResumePoint, DownloadListener)}
     */
    public interface DownloadListener {
        /**
         * Called by the downloader when the process ended successfully.
         * 
         * @param sender
         *            The sender of this event
         * @param result
         *            The transaction result
         * @param nextRp
         *            The next resume point that can be used to download other data, or null if the result could not
         *            be parsed.
         */
        void onSuccess(NcsCloudDataDownloader sender, TransactionResult result, ResumePoint nextRp);

        /**
         * Called by the downloader when the process failed.
         * 
         * @param sender
         *            The sender of this event
         * @param errorInfo
         *            Provides details about the error which occurred.
         * @param resumePoint
         *            The value of the resume point at the start of download
         */
        void onError(NcsCloudDataDownloader sender, TransactionError errorInfo, ResumePoint resumePoint);
    }

    /**
     * A resume point used by {@link NcsCloudDataDownloader}
     */
    public static class ResumePoint implements JSONCompliant {

        /**
         * These keys are the persisted format. Changing one breaks createFromJSON for resume
         * points that were already saved.
         */
        private static final String KEY_TOTAL_NUM_ITEMS = "rp_tot_num_items";
        private static final String KEY_CURRENT_NUM_ITEMS = "rp_cur_num_items";
        private static final String KEY_EXPECTED_VERSION = "rp_exp_version";
        private static final String KEY_CURRENT_VERSION = "rp_cur_version";
        private static final String KEY_REQUEST = "rp_request";

        final NcsDownloadRequest request;
        /**
         * -1 means no version has been received yet, which is the initial value set by
         * download(NcsDownloadRequest, ...).
         */
        final int currentVersion;
        final int expectedVersion;
        /**
         * The number of items already received, sent as the offset of the next chunk.
         */
        final int currentNumItems;
        /**
         * Integer.MAX_VALUE stands for an unknown total. The downloader never sets any other
         * value.
         */
        final int totalNumItems;

        /**
         * Package-private so that only the downloader and createFromJSON create resume points.
         */
        ResumePoint(NcsDownloadRequest request, int currentVersion, int expectedVersion, int currentNumItems,
                int totalNumItems) {
            this.request = request;
            this.currentVersion = currentVersion;
            this.expectedVersion = expectedVersion;
            this.currentNumItems = currentNumItems;
            this.totalNumItems = totalNumItems;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return ("[" + "request:" + request + ", " + "currentVersion:" + currentVersion + ", " + "expectedVersion:" + expectedVersion + ", " + "currentNumItems:" + currentNumItems + ", " + "totalNumItems:" + totalNumItems + "]");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public org.json.JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            // The request is stored as a nested JSON object, which createFromJSON reads back
            // through NcsDownloadRequest.createFromJSON.
            obj.tryPut(KEY_REQUEST, request);
            obj.tryPut(KEY_CURRENT_VERSION, currentVersion);
            obj.tryPut(KEY_EXPECTED_VERSION, expectedVersion);
            obj.tryPut(KEY_CURRENT_NUM_ITEMS, currentNumItems);
            obj.tryPut(KEY_TOTAL_NUM_ITEMS, totalNumItems);
            return obj;
        }

        /**
         * Creates a Resume Point object from JSONObject
         * 
         * @param json
         *            The JSONObject representing a resume point
         * @return The resume point
         * @throws JSONException
         */
        public static ResumePoint createFromJSON(org.json.JSONObject json) throws JSONException {
            // All five keys are required. A missing key or a wrong type throws JSONException
            // instead of falling back to a default.
            NcsDownloadRequest request = NcsDownloadRequest.createFromJSON(json.getJSONObject(KEY_REQUEST));
            int currentVersion = json.getInt(KEY_CURRENT_VERSION);
            int expectedVersion = json.getInt(KEY_EXPECTED_VERSION);
            int currentNumItems = json.getInt(KEY_CURRENT_NUM_ITEMS);
            int totalNumItems = json.getInt(KEY_TOTAL_NUM_ITEMS);
            return new ResumePoint(request, currentVersion, expectedVersion, currentNumItems, totalNumItems);
        }

    }

    // Helper to build the request info dictionary.
    private static Data.Dictionary constructRequestInfo(String clientContextId, String clientContextType,
                                                        int numOfDataItems, int dataItemOffset, int fromVersion, int toVersion,
                                                        String UID, String DID, String AID) {

        // These key names are the request format of the cloud command. Renaming one changes what
        // the service receives.
        Data.Dictionary requestInfo = new Data.Dictionary();
        requestInfo.put("id", clientContextId);
        requestInfo.put("type", clientContextType);
        requestInfo.put("max_num_items", numOfDataItems);
        requestInfo.put("current_num_items", dataItemOffset);
        requestInfo.put("current_version", fromVersion);
        requestInfo.put("expected_version", toVersion);

        /* target info entries are only added when set */
        Data.Dictionary targetInfo = new Data.Dictionary();
        // Null ids are left out rather than sent as empty values. When no application id is set,
        // target_info holds only the user and device ids.
        if (UID != null) {
            targetInfo.put("user_id", UID);
        }

        if (DID != null) {
            targetInfo.put("device_id", DID);
        }

        if (AID != null) {
            targetInfo.put("application_id", AID);
        }

        requestInfo.put("target_info", targetInfo);
        return requestInfo;
    }
}
