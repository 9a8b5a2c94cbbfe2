package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.SeqChunkParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqEndParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqStartParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.Assert;

/**
 * Provides functionality for uploading personal data to the cloud via commands.
 * 
 */
public class NcsCloudDataUploader {
    /**
     * Defines status of the completed upload or delete operation. 
     */
    public enum Status {
        /** Upload successful followed by a successful grammar generation. */
        SUCCESS,
        /** Upload successful when nothing was done due to no new or updated data. */
        SUCCESS_NOTHING_TO_UPLOAD,
        /** Data storage failure. */
        ERROR_STORAGE, 
        /** Grammar generation failure. */
        ERROR_GRAMMAR,
        /** Server in high load or no available resourced. */
        ERROR_SERVER_BUSY,
        /** Client-side or network failure. */
        ERROR_NETWORK}
    
    /**
     * Provides upload progress events.
     *
     */
    public interface UploadListener {
        /**
         * Notifies of the end of upload of the data identified by <b>grammarId</b>.
         * 
         * @param cloudDataUploader CloudDataUploader object that reported this event.
         * @param status The status of the upload operation.
         * @param grammarId The ID of the grammar generated based on the uploaded data.
         * @param timeToUploadMs Time in milliseconds for the client to wait before next upload if <code>ERROR_SERVER_BUSY</code> is set to <b>status</b>. 
         */
        void onDone(NcsCloudDataUploader cloudDataUploader, Status status, String grammarId, long timeToUploadMs);

        /**
         * Notifies of a transport error returned by SpeechKit for the upload command identified by <b>grammarId</b>.
         * 
         * @param cloudDataUploader CloudDataUploader object that reported this event.
         * @param grammarId ID of the grammar to which the transaction from the upload command refers.
         * @param error Transport error object.
         */
        void onServerError(NcsCloudDataUploader cloudDataUploader, String grammarId, TransactionError error);

        /**
         * Sends the upload transaction result.
         * 
         * @param cloudDataUploader CloudDataUploader object that reported this event.
         * @param grammarId ID of the grammar that was uploaded.
         * @param result Transaction result object.
         */
        void onServerResult(NcsCloudDataUploader cloudDataUploader, String grammarId, TransactionResult result);
    }
    
    /**
     * Provides delete progress events.
     *
     */
    public interface DeleteListener {
        /**
         * Notifies of the end of the delete operation for all data associated with this application.
         * 
         * @param cloudDataUploader CloudDataUploader object that reported this event.
         * @param status Status of the delete operation.
         */
        void onDone(NcsCloudDataUploader cloudDataUploader, Status status);

        /**
         * Notifies of a transport error returned by SpeechKit for the delete command.
         * 
         * @param cloudDataUploader CloudDataUploader object that reported this event.
         * @param error Transport error object.
         */
        void onServerError(NcsCloudDataUploader cloudDataUploader, TransactionError error);

        /**
         * Sends the delete transaction result.
         * 
         * @param cloudDataUploader CloudDataUploader object that reported this event.
         * @param result Transport result object.
         */
        void onServerResult(NcsCloudDataUploader cloudDataUploader, TransactionResult result);
    }
    
    /** Name of the command for uploading data. */
    private static final String UPLOAD_CMD_NAME = "NCS_UPLOAD_DATA_CMD";
    
    /** Name of the command for getting the current version of the data on the server. */
    private static final String VERSION_CMD_NAME = "NCS_GET_DATA_VERSION_CMD";

    /** Name of the command for deleting previously uploaded data. */
    private static final String DELETE_CMD_NAME = "NCS_DELETE_DATA_CMD";

    /** Name of the parameter for uploading grammar information. */
    private static final String HEADER_PARAM_NAME = "REQUEST_INFO";

    /** Name of the parameter for uploading data. */
    private static final String DATA_PARAM_NAME = "DATA_BLOCK";

    /** Name of the parameter for indicating the end of upload. */
    private static final String DONE_PARAM_NAME = "UPLOAD_INFO";
    
    /** The name of the file in which the client persists information regarding retry times after a server-busy error. */
    private static final String STATUS_FILENAME = "upload.stat";
    
    /** The version of the status file that this plugin writes. */
    private static final int STATUS_FILENAME_VERSION = 1;
    
    /** Possible modes that upload operation can operate in. */
    private static enum UploadMode {
        /** Nothing to upload. */
        NONE,
        
        /** Incremental upload. */
        INCREMENTAL,
        
        /** Full upload. */
        FULL,
        
        /** Upload in suspended mode since the server asked to wait before next upload. */
        BUSY};
    
    /** A private object used to synchronize access to the shared status file. */
    private static final Object _fileSyncObj = new Object();
    
    /** Represents a single upload operation. */
    private static class Upload {
        /** Current state of the upload operation. */
        private UploadMode mode;

        /** Current command transaction to the server. */
        private Transaction transaction;
        
        /** Word iterator used to get data items for upload. */
        private WordList.WordIterator iterator;
        
        /** Tells whether the next <code>DataBlock</code> parameter to upload should be sent with the <code>SeqChunkParam</code> or <code>SeqEndParam</code> parameter type. */
        private boolean continueUpload;
        
        /** Number of data blocks uploaded so far. */
        private int numDataBlocks;

        /** Current version of the data. */
        private int currentVersion;

        /** Hints the server whether full upload is required. */
        private boolean hintFullUpload;

        /** Amount of pause before the next retry to upload data if the server responds with the <b>busy</b> message. */
        private long currentRetryTimeMs;
    }

    /** Cloud service used to communicate to SpeechKit. */
    private final CloudServices _cloud;
    
    /** The cloud data uploader's config. */
    private final NcsCloudDataUploaderConfig _config;
    
    /** The handler used to run repetitive tasks on another thread. */
    private final AsyncTaskHandler _taskHandler;

    /** The handler used to interact with the main looper thread. */
    private final NMTHandler _mainThreadHandler;
    
    /** The current upload instance. */
    private Upload _upload;
    
    /** The file manager that the cloud data uploader can use to read and write files. */
    private final FileManager _fileManager;
    
    /**
     * Constructor.
     * 
     * @param cloudServices A <code>CloudServices</code> object used to process commands.
     */
    public NcsCloudDataUploader(CloudServices cloudServices) {
        this(cloudServices, new NcsCloudDataUploaderConfig(), null);
    }

    /**
     * Constructor.
     * 
     * @param cloudServices A <code>CloudServices</code> object used to process commands.
     * @param config The NcsCloudDataUploader's config.
     * @param fileManager The file manager used for the status file, may be null.
     */
    public NcsCloudDataUploader(CloudServices cloudServices, NcsCloudDataUploaderConfig config, FileManager fileManager) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("config", config);
        
        _cloud = cloudServices;
        _config = config;
        _fileManager = fileManager;
        _taskHandler = new AsyncTaskHandler();
        _mainThreadHandler = _cloud.getMainThreadHandler();
    }
    
    /**
     * Starts the process of uploading the personal data identified by <b>grammarId</b>. This might be a long-running operation.
     * The function call returns immediately, and the final status is sent to the client via UploadListener.
     * 
     * @param grammarId The grammar ID of the personal data used to generate decoding grammar based on the uploaded data.
     * @param type A type of the data being uploaded.
     * @param language A language of the data being uploaded.
     * @param list List containing data items for upload.
     * @param forceFullUpload Force full upload of the personal data.
     * @param listener A <code>UploadListener</code> object to which the upload status is sent.
     */
    public void uploadData(String grammarId, String type, String language, WordList list, boolean forceFullUpload, UploadListener listener) {
        Checker.checkStringArgForNullOrEmpty("grammarId", grammarId);
        Checker.checkStringArgForNullOrEmpty("type", type);
        Checker.checkStringArgForNullOrEmpty("language", language);
        Checker.checkArgForNull("list", list);
        Checker.checkArgForNull("listener", listener);
        
        uploadData(null, 0, grammarId, type, language, list, forceFullUpload, true, listener);
    }
    
    /**
     * A worker method performing a single upload operation. The upload operation might take some time to
     * complete. The method uses thread switching to offload much of the lengthy processing to the background thread. 
     * 
     * @param currentIterator The word iterator that was previously obtained and is to be reused to continue upload. 
     * @param currentVersion Current data version.
     * @param grammarId The grammar ID of the personal data used to generate decoding grammar based on the uploaded data.
     * @param type A type of the data being uploaded.
     * @param language A language of the data being uploaded.
     * @param list An instance of the list containing data items for upload.
     * @param forceFullUpload Force full upload of the personal data.
     * @param initialUpload <code>true</code> if this is the initial request. <code>false</code> if it came from the server
     * as a result of the previous transaction.
     * @param listener A <code>UploadListener</code> object to which the upload status is sent.
     */
    private void uploadData(final WordList.WordIterator currentIterator, final int currentVersion, final String grammarId, final String type,
            final String language, final WordList list, final boolean forceFullUpload, final boolean initialUpload, final UploadListener listener) {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                // Any upload or delete already running is cancelled first, so at most one
                // operation owns _upload at a time.
                cancel();
                
                final Upload upload = new Upload();
                
                // Depending on the parameter, create a transaction to fetch data version and initialize
                // data upload logic, or create a transaction to upload data.
                final int timeout;
                if (currentIterator != null) {
                    upload.transaction = getDataTransaction(upload, grammarId, type, language, list, listener);
                    // A continuation transaction uploads data straight away, so it is added with a
                    // shorter timeout than the version query.
                    timeout = 1;
                } else {
                    upload.transaction = getVersionTransaction(upload, grammarId, type, language, list, listener);
                    timeout = 10;
                }
                
                _cloud.addTransaction(upload.transaction, timeout);
                
                // Set before the background task is posted, so the identity checks in its
                // callbacks match this upload.
                _upload = upload;
                _taskHandler.post(new AsyncTaskHandler.TaskRunnable<Pair<WordList.WordIterator, UploadMode>>() {
                    @Override
                    public Pair<WordList.WordIterator, UploadMode> run() {
                        // A full upload is only chosen on an initial request; continuation
                        // requests always keep the iterator they were given.
                        final boolean fullUpload = initialUpload && (forceFullUpload || list.fullUpdateRequired());
                        WordList.WordIterator iterator = currentIterator;
                        if (iterator != null) {
                            upload.currentVersion = currentVersion;
                        } else {
                            if (fullUpload) {
                                iterator = list.getFullIterator();
                            } else {
                                iterator = list.getModifiedIterator();
                            }
                            
                            // The accepted checksum serves as the client's data version; the
                            // version transaction compares it with the version on the server.
                            upload.currentVersion = list.getAcceptedChecksum();
                        }

                        upload.hintFullUpload = fullUpload;

                        // Make sure we really need to upload something.
                        if (fullUpload || iterator.hasNext()) {
                            upload.currentRetryTimeMs = 0;
                            
                            // Positive only while a retry time written after a server-busy reply
                            // is still in the future; with no file manager, no file or an
                            // unreadable file the read returns the current time, so the difference
                            // is about zero and the upload goes ahead.
                            long retryTimeMs = readStatusFile() - System.currentTimeMillis();
                            if (retryTimeMs > 0) {
                                upload.currentRetryTimeMs = retryTimeMs;
                                
                                // Discard any changes.
                                iterator.discardChanges();
                                
                                // The pending transaction is cancelled in onPostRun, and the BUSY
                                // mode lets its error callback report ERROR_SERVER_BUSY with the
                                // remaining wait instead of a network error.
                                return new Pair<WordList.WordIterator, UploadMode>(null, UploadMode.BUSY);
                            }
                            return new Pair<WordList.WordIterator, UploadMode>(iterator, fullUpload ? UploadMode.FULL : UploadMode.INCREMENTAL);
                        }
                        
                        iterator.discardChanges();
                        // No changes and no full upload: the transaction is cancelled, and its
                        // error callback turns the NONE mode into SUCCESS_NOTHING_TO_UPLOAD.
                        return new Pair<WordList.WordIterator, UploadMode>(null, UploadMode.NONE);
                    }
                    
                    @Override
                    public void onPostRun(Pair<WordList.WordIterator, UploadMode> result) {
                        // A newer upload, delete or cancel may have replaced _upload while the
                        // background task ran; results for a stale upload are dropped.
                        if (upload == _upload) {
                            final WordList.WordIterator iterator = result.first;
                            final UploadMode mode = result.second;
                            // Finish transaction depending on the state.
                            if (mode == UploadMode.NONE || mode == UploadMode.BUSY) {
                                _upload.mode = mode;
                                _upload.transaction.cancel();
                            } else {
                                _upload.iterator = iterator;
                                // The transaction was added before the iterator was ready; its
                                // started callback, which reads upload.iterator, runs only once
                                // the transaction is enabled.
                                _upload.transaction.enable();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the operation of deleting all of the application's personal data. This is a potentially
     * long-running operation. The function call returns immediately, and the final status is sent to the client via DeleteListener.
     * 
     * @param listener A <code>DeleteListener</code> object this information is sent to.
     */
    public void deleteAll(final DeleteListener listener) {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                cancel();
                
                final Upload upload = new Upload();
                _upload = upload;
                
                // Create a transaction that deletes the user data.
                final Transaction transaction = new Transaction(DELETE_CMD_NAME, null, new Transaction.Listener() {                   
                    @Override
                    public void onTransactionStarted(Transaction transaction) {
                    }
                    
                    @Override
                    public void onTransactionProcessingStarted(Transaction transaction) {
                    }
                    
                    @Override
                    public void onTransactionIdGenerated(String transactionId) {
                    }
                    
                    @Override
                    public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isSuccess) {
                        // Check that the upload hasn't been cancelled since.
                        if (upload != _upload) {
                            return;
                        }
                        
                        _upload = null;
                        // Any delete result, whatever isSuccess says, is reported as SUCCESS.
                        listener.onDone(NcsCloudDataUploader.this, Status.SUCCESS);
                    }
                    
                    @Override
                    public void onTransactionError(Transaction transaction, TransactionError error) {
                        // Check that the upload hasn't been cancelled since.
                        if (upload != _upload) {
                            return;
                        }

                        _upload = null;
                        listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK);
                    }
                }, _config.commandTimeoutMs);
                upload.transaction = transaction;
                transaction.addParam(new DictionaryParam(HEADER_PARAM_NAME, new Data.Dictionary()));
                // Delete carries only an empty header dictionary and is finished at once, before
                // it is queued.
                transaction.finish();
                
                _cloud.addTransaction(transaction, 0);
            }
        });
    }
    
    /**
     * Cancels all current operations.
     *
     */
    public void cancel() {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper, so it is ordered with the other posted work; callbacks of
                // the cancelled upload then fail their identity check.
                if (_upload != null) {
                    if (_upload.transaction != null) {
                        _upload.transaction.cancel();
                    }

                    _upload = null;
                }
            }
        });
    }
    
    /**
     * Constructs a new transaction that obtains the current data version stored on the server.
     * 
     * @param upload The current upload object used to ignore notifications from the previous transactions. 
     * @param grammarId The grammar ID of the personal data included in the upload.
     * @param type A type of the data being uploaded.
     * @param language A language of the data being uploaded.
     * @param list List containing data items for upload.
     * @param listener A <code>UploadListener</code> object to which the upload status is sent.
     * @return A newly constructed transaction.
     */
    private Transaction getVersionTransaction(final Upload upload, final String grammarId, final String type, final String language, 
            final WordList list, final UploadListener listener) {
        return new Transaction(VERSION_CMD_NAME, _config.commandSettings, new Transaction.Listener() {
            
            @Override
            public void onTransactionStarted(Transaction transaction) {
                // Check that the upload hasn't been cancelled since.
                if (_upload != upload) {
                    return;
                }
                
                transaction.addParam(getGrammarInfo(grammarId, type));
                transaction.finish();
            }
            
            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }
            
            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }
            
            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isSuccess) {
                // Check that the upload hasn't been cancelled since.
                if (_upload != upload) {
                    return;
                }
                
                listener.onServerResult(NcsCloudDataUploader.this, grammarId, result);
                long timeToUploadMs = 0;
                int serverVersion = 0;
                boolean present = false;
                if (result != null && result.getContents() != null) {
                    Data.Dictionary contents = result.getContents();
                    if (contents.getInt("version") != null) {
                        present = true;
                        serverVersion = contents.getInt("version").value;
                    }
                    // The server gives upload_in in minutes; a missing value gives 0, meaning no
                    // wait.
                    timeToUploadMs = getRetryTimeMs(contents.getInt("upload_in"));
                }
                
                final boolean finalPresent = present;
                final int finalServerVersion = serverVersion;
                final long finalTimeToUploadMs = timeToUploadMs;
                
                _taskHandler.post(new AsyncTaskHandler.TaskRunnable<Boolean>() {
                    @Override
                    public Boolean run() {
                        // Write retry time to a status file.
                        writeStatusFile(finalTimeToUploadMs);
                        
                        return Boolean.valueOf(true);
                    }
                    
                    @Override
                    public void onPostRun(Boolean result) {
                        // Check that the upload hasn't been cancelled since.
                        if (_upload != upload) {
                            return;
                        }
                        
                        if (result.booleanValue()) {
                            if (finalTimeToUploadMs > 0) {
                                listener.onDone(NcsCloudDataUploader.this, Status.ERROR_SERVER_BUSY, grammarId, finalTimeToUploadMs);
                            } else {
                                // Use the full upload if the server returns a different version.
                                boolean forceFullUpload = finalPresent && (upload.currentVersion == finalServerVersion) ? upload.hintFullUpload : true;
                                
                                // upload.iterator is still null here, since the version
                                // transaction never sets it, so this call starts afresh and
                                // fetches a data transaction through the normal initial path.
                                uploadData(upload.iterator, upload.currentVersion, grammarId, type, language, list, forceFullUpload, true, listener);
                            }
                        } else {
                            listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK, grammarId, 0);
                        }
                    }
                });
            }
            
            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                // Check that the upload hasn't been cancelled since.
                if (_upload != upload) {
                    return;
                }

                // If the upload is suspended, we need to get an error here.
                listener.onServerError(NcsCloudDataUploader.this, grammarId, error);
                
                // Check current mode and report back.
                if (_upload.mode == UploadMode.NONE) {
                    listener.onDone(NcsCloudDataUploader.this, Status.SUCCESS_NOTHING_TO_UPLOAD, grammarId, 0);
                } else if (_upload.mode == UploadMode.BUSY) {
                    listener.onDone(NcsCloudDataUploader.this, Status.ERROR_SERVER_BUSY, grammarId, _upload.currentRetryTimeMs);
                } else {
                    listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK, grammarId, 0);
                }
            }
        }, _config.commandTimeoutMs, false);
    }

    /**
     * Constructs a new transaction that uploads personal data to the server.
     * 
     * @param upload The current upload object used to ignore notifications from the previous transactions. 
     * @param grammarId The grammar ID of the personal data included in the upload.
     * @param type A type of the data being uploaded.
     * @param language A language of the data being uploaded.
     * @param list List containing data items for upload.
     * @param listener A <code>UploadListener</code> object to which the upload status is sent.
     * @return A newly constructed transaction.
     */
    private Transaction getDataTransaction(final Upload upload, final String grammarId, final String type, final String language,
            final WordList list, final UploadListener listener) {
        // When a settings dictionary is configured, that same object is given the language and
        // type keys, so they stay in the config for later transactions.
        Data.Dictionary commandSettings = _config.commandSettings;
        if (commandSettings == null) {
            commandSettings = new Data.Dictionary();
        }
        
        // add in some settings that are required for generating grammars:
        commandSettings.put("dictation_language", language);
        commandSettings.put("dictation_type", "websearch");
        
        return new Transaction(UPLOAD_CMD_NAME, commandSettings, new Transaction.Listener() {            
            @Override
            public void onTransactionStarted(final Transaction transaction) {
                // Check that the upload hasn't been cancelled since.
                if (_upload != upload) {
                    return;
                }

                final WordList.WordIterator iterator = upload.iterator;
                Assert.assertNotNull(iterator);
                
                final AsyncTaskHandler.TaskRunnable<DictionaryParam> uploadDoneTask = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {
                    @Override
                    public DictionaryParam run() {
                        if (_upload == upload) {
                            // The final flag asks the server to generate the grammar only when no
                            // items remain after this command; clear_all follows the full-upload
                            // hint.
                            return new DictionaryParam(DONE_PARAM_NAME, constructUploadInfo(grammarId, type, list, upload.currentVersion, iterator.getChecksum(), upload.hintFullUpload, upload.iterator == null || !upload.iterator.hasNext()));
                        } else {
                            // Upload has been canceled, just return null;
                            return null;
                        }
                    }

                    @Override
                    public void onPostRun(DictionaryParam result) {
                        if (_upload == upload) {
                            // Add the param and finish the transaction.
                            transaction.addParam(result);
                            transaction.finish();
                        }
                    }
                };
                
                final AsyncTaskHandler.TaskRunnable<DictionaryParam> dataBlockTask = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {
                    @Override
                    public DictionaryParam run() {
                        if (_upload == upload) {
                            Logger.debug(this, "Entering dataBlockTask, grammarId = " + grammarId);
                            
                            // Construct the next data block.
                            Data.Dictionary block = constructDataBlock(iterator, _config.commandChunkSize);
                            
                            // Check if this is the last data block.
                            final boolean hasMoreInIterator;
                            if (upload.iterator != null) {
                                hasMoreInIterator = upload.iterator.hasNext();
                            } else {
                                hasMoreInIterator = false;
                            }
                                                        
                            // Caps a single command at commandTotalSize items. For example, with a
                            // chunk size of 100 and a total of 500, blocks 1 to 4 leave room and
                            // the fifth block ends the sequence.
                            final boolean hasMoreInTotal = (upload.numDataBlocks + 1) * _config.commandChunkSize < _config.commandTotalSize;
                                                        
                            // Check the next param type during continuous upload.
                            DictionaryParam param;
                            // A single block goes out as a plain parameter; several blocks go out
                            // as a start, any number of chunks, then an end, and continueUpload
                            // tracks the place in that sequence.
                            if (upload.continueUpload) {
                                if (hasMoreInIterator && hasMoreInTotal) {
                                    // Request the next data block.
                                    param = new SeqChunkParam(DATA_PARAM_NAME, block);
                                } else {
                                    // This is the last data block, end the sequence.
                                    param = new SeqEndParam(DATA_PARAM_NAME, block);
                                    upload.continueUpload = false;
                                }
                            } else {
                                if (hasMoreInIterator && hasMoreInTotal) {
                                    // Request next data block.
                                    param = new SeqStartParam(DATA_PARAM_NAME, block);
                                    upload.continueUpload = true;                                        
                                } else {
                                    // Everything is fine, the server can process this data block.
                                    // Only one block is ever needed.
                                    param = new DictionaryParam(DATA_PARAM_NAME, block);
                                }
                            }
                            
                            Logger.debug(this, "Exiting dataBlockTask, grammarId = " + grammarId);
                            
                            return param;
                        } else {
                            // Upload has been canceled, just return null;
                            return null;
                        }
                    }

                    @Override
                    public void onPostRun(DictionaryParam result) {
                        if (_upload == upload) {
                            upload.numDataBlocks++;

                            // Add the param, and decide what to do next.
                            transaction.addParam(result);
                            // The data task reposts itself until the sequence ends, then the
                            // upload-info task adds the last parameter and finishes the
                            // transaction.
                            if (upload.continueUpload) {
                                // Reiterate the same loop.
                                _taskHandler.post(this);
                            } else {
                                _taskHandler.post(uploadDoneTask);
                            }
                        }
                    }
                };
                
                _taskHandler.post(dataBlockTask);
            }
            
            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }
            
            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }
            
            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isSuccess) {
                // Check that the upload hasn't been cancelled since.
                if (_upload != upload) {
                    return;
                }
                
                // Parse the result to extract the reason for success/failure.
                listener.onServerResult(NcsCloudDataUploader.this, grammarId, result);
                long timeToUploadMs = 0;
                Status status;
                
                try {
                    // Any missing dictionary or entry throws here and is reported as ERROR_NETWORK
                    // by the catch below.
                    Data.Integer timeToUploadInteger = result.getContents().getDictionary("data_storage_result").getInt("upload_in");
                    String storeStatusResult = result.getContents().getDictionary("data_storage_result").getString("status").value;
                    String grammarUpdateResult = result.getContents().getDictionary("grammar_generation_result").getString("status").value;
                    if (storeStatusResult.equals("success") && (grammarUpdateResult.equals("success") || grammarUpdateResult.equals("not_applicable"))) {
                        status = Status.SUCCESS;
                    } else if (storeStatusResult.equals("success") && !grammarUpdateResult.equals("success") && !grammarUpdateResult.equals("not_applicable")) {
                        status = Status.ERROR_GRAMMAR;
                    } else if (timeToUploadInteger != null) {
                        status = Status.ERROR_SERVER_BUSY;
                        timeToUploadMs = getRetryTimeMs(timeToUploadInteger);
                    } else {
                        status = Status.ERROR_STORAGE;
                    }
                } catch (Exception e) {
                    Logger.error(this, "Error parsing the transaction result when uploading grammar = " + grammarId, e);
                    
                    status = Status.ERROR_NETWORK;
                }
                
                final long finalTimeToUploadMs = timeToUploadMs;
                final Status status1 = status;
                
                AsyncTaskHandler.TaskRunnable<Pair<Boolean, Integer>> resultTask = new AsyncTaskHandler.TaskRunnable<Pair<Boolean, Integer>> () {
                    @Override
                    public Pair<Boolean, Integer> run() {
                        // Process the status and decide whether it needs to be retried.
                        if (_upload == upload) {
                            if (status1 == Status.SUCCESS) {
                                boolean moreItems = false;
                                if (upload.iterator != null) {
                                    moreItems = upload.iterator.hasNext();
                                    
                                    // If there are no more data items to upload, accept the changes.
                                    if (!moreItems) {
                                        // Changes are only accepted once the whole iterator is
                                        // consumed, so a partial multi-command upload can still be
                                        // discarded on a later failure.
                                        upload.iterator.acceptChanges();
                                    }
                                }
                                // The checksum becomes the current version of the next
                                // continuation command.
                                return new Pair<Boolean, Integer>(Boolean.valueOf(moreItems), Integer.valueOf(upload.iterator.getChecksum()));
                            } else {
                                if (upload.iterator != null) {
                                    upload.iterator.discardChanges();
                                }
                            }
                        }
                        
                        // Reached on failure or after a cancel; a successful result returns
                        // earlier and never touches the status file.
                        writeStatusFile(finalTimeToUploadMs);
                        return new Pair<Boolean, Integer>(Boolean.valueOf(false), Integer.valueOf(0));
                    }
                    
                    @Override
                    public void onPostRun(Pair<Boolean, Integer> result) {
                        // Check that the upload hasn't been cancelled since.
                        if (_upload == upload) {
                            // Cleared before calling out, so a new upload started from the
                            // listener is not treated as this one.
                            _upload = null;
                            if (status1 == Status.SUCCESS) {
                                if (result.first.booleanValue()) {
                                    // If all items of the search space don't fit into a single payload, upload another payload.
                                    Logger.debug(this, "More items, sending next command for grammarId = " + grammarId);
                                    // Continues with the same iterator, which makes the next call
                                    // send a data transaction with no version query and no forced
                                    // full upload.
                                    uploadData(upload.iterator, result.second.intValue(), grammarId, type, language, list, false, false, listener);
                                } else {
                                    listener.onDone(NcsCloudDataUploader.this, status1, grammarId, 0);
                                }
                            } else {
                                Logger.error(this, "Server error while uploading grammar = " + grammarId);
                                
                                // An error. Report it to the listener.
                                listener.onDone(NcsCloudDataUploader.this, status1, grammarId, finalTimeToUploadMs);
                            }
                        }
                    }
                };
                
                _taskHandler.post(resultTask);
            }
            
            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (_upload != upload) {
                    return;
                }
                
                Logger.error(this, "onTransactionError(): error code: " + (error != null ? error.getErrorCode() : "unknown"));
                
                // Discard changes and report back.
                listener.onServerError(NcsCloudDataUploader.this, grammarId, error);
                if (upload.iterator != null) {
                    upload.iterator.discardChanges();
                }
                // Always true at this point because of the check at the top of the method.
                if (upload == _upload) {
                    _upload = null;
                }
                listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK, grammarId, 0);
            }
        }, _config.commandTimeoutMs, false);
    }
    
    /**
     * Creates <code>grammarInfo</code> for the data being uploaded.
     *
     * @param grammarId The grammar ID of the personal data.
     * @param type A type of the data being uploaded.
     * @return The <code>grammarInfo</code> object created.
     */
    private static Param getGrammarInfo(String grammarId, String type) {
        Data.Dictionary data = new Data.Dictionary();
        data.put("id", grammarId);
        data.put("type", type);
        
        return new DictionaryParam(HEADER_PARAM_NAME, data);
    }
    
    /**
     * Constructs a single data block with no more than commandChunkSize actions.
     * 
     * @param iterator The word iterator.
     * @param commandChunkSize The maximum number of actions to include into the data block.
     * @return The constructed data block represented by <code>Data.Dictionary</code>.
     */
    private static Data.Dictionary constructDataBlock(WordList.WordIterator iterator, int commandChunkSize) {
        final Data.Sequence addData = new Data.Sequence();
        final Data.Sequence removeData = new Data.Sequence();
        
        int remainingChunkSize = commandChunkSize;
        // Stops after commandChunkSize actions, or earlier when the iterator runs out; an empty
        // iterator yields a block with two empty sequences.
        while (iterator.hasNext() && remainingChunkSize > 0) {
            final WordAction action = iterator.next();
            final Word word = action.getWord();
            
            // Skip items without a custom form; skipped items still count towards the chunk size.
            final Data.Dictionary customFormDictionary = word.getCustomForm();
            // Items with no custom form are skipped unless the action is a removal, which only
            // needs the id; skipped items still use up the chunk budget.
            if (customFormDictionary == null || customFormDictionary.getEntries().isEmpty()) {
                // Only allow removing items (when there is no custom form, but this is a delete action)
                if (action.getAction() != 2) {
                    --remainingChunkSize;
                    continue;
                }
            }
            
            String id = String.valueOf(word.getUserId());
            switch (action.getAction()) {
                case 1:
                {
                    // Add a word.
                    Data.Dictionary dataDictionary = new Data.Dictionary();
                    dataDictionary.put("id", id);
                    dataDictionary.put("content", customFormDictionary);
                    addData.add(dataDictionary);
                    break;
                }
                    
                case 2:
                {
                    // Remove a word.
                    removeData.add(id);
                    break;
                }
                    
                case 3:
                {
                    // Modify a word (remove the old one and add the new one).
                    removeData.add(id);

                    Data.Dictionary dataDictionary = new Data.Dictionary();
                    dataDictionary.put("id", id);
                    dataDictionary.put("content", customFormDictionary);
                    addData.add(dataDictionary);
                    break;
                }
            }
            
            --remainingChunkSize;
        }

        // Construct the actual block.
        final Data.Dictionary data = new Data.Dictionary();
        data.put("items_to_add", addData);
        data.put("items_to_remove", removeData);
        
        return data;
    }
    
    /**
     * Creates <code>UploadInfo</code> object for the data being uploaded.
     * 
     * @param grammarId The grammar ID of the personal data.
     * @param type A type of the data being uploaded.
     * @param list The word list being uploaded.
     * @param currentVersion Current data version.
     * @param newVersion The new data version.
     * @param clearAll A flag indicating whether all the existing data should be deleted.
     * @param generateGrammar A flag indicating whether a new grammar should be generated for the grammar ID data provided in the messages.
     * @return The <code>Data.Dictionary</code> object for the information associated with the data being uploaded.
     */
    private static Data.Dictionary constructUploadInfo(String grammarId, String type, final WordList list,
            int currentVersion, int newVersion, boolean clearAll, boolean generateGrammar) {
        Data.Dictionary data = new Data.Dictionary();
        data.put("id", grammarId);
        data.put("type", type);
        data.put("version_current", currentVersion);
        data.put("version_new", newVersion);
        if (clearAll) {
            data.put("clear_all", 1);
        } else {
            data.put("clear_all", 0);
        }
        if (generateGrammar) {
            data.put("generate_grammar", 1);
        } else {
            data.put("generate_grammar", 0);
        }
        return data;
    }

    /**
     * Converts <code>Data.Integer</code> object received from the server representing the number of minutes to wait before the next
     * upload when the server is in a busy state.
     *
     * @param timeMinutesInteger The wait time in minutes.
     * @return The wait time in milliseconds.
     */
    private static long getRetryTimeMs(final Data.Integer timeMinutesInteger) {
        if (timeMinutesInteger != null) {
            final int SECOND = 1000;
            final int MINUTE = SECOND * 60;
            
            int timeMinutes = timeMinutesInteger.value;
            
            // Minutes are multiplied by 60000 in int arithmetic, for example 5 becomes 300000 ms;
            // values over about 35791 minutes overflow before being widened to long.
            return timeMinutes * MINUTE;
        } else {
            return 0;
        }
    }
    
    /**
     * Writes a UploadStatusFile to a Shared Storage.  The file persists the upload state information so that if dragon toolkit
     * encounters a server-busy error, then during the next dragon toolkit invocation for this app, the client won't try to upload
     * data until the retry time passes.
     * 
     * @param delayMs The amount of delay before the next retry should be attempted.
     */
    private void writeStatusFile(long delayMs) {
        // Reads and writes share one static lock, because every uploader instance uses the same
        // status file name.
        synchronized (_fileSyncObj) {
            ObjectOutputStream stream = null;
            FileOutputStream os = null;
            try {
                if (_fileManager != null) {
                    os = _fileManager.openFileForWriting(STATUS_FILENAME); 
                    stream = new ObjectOutputStream(os);
                    
                    stream.writeInt(STATUS_FILENAME_VERSION);
                    // Stores the absolute time at which uploads may resume, as a decimal string
                    // after the format version.
                    stream.writeUTF(String.valueOf(System.currentTimeMillis() + delayMs));
                }
            } catch (Exception e) {
                Logger.error(this, "Unable to write status file", e);
            } finally {
                // Close any streams and files
                if (stream != null) {
                    try{ stream.close(); } catch(IOException ex) { }
                }
                
                if (os != null) {
                    try { os.close(); } catch(IOException ex) { }
                }
            }
        }
    }

    /**
     * Reads a UploadStatusFile from a Shared Storage.
     * 
     * @return The time in milliseconds after which the next upload may be attempted, or the current time if none is stored.
     */
    private long readStatusFile() {
        synchronized (_fileSyncObj) {
            ObjectInputStream stream = null;
            FileInputStream in = null;

            long readTime = System.currentTimeMillis();
            
            try {
                if ( _fileManager != null)
                {
                    // Open status file.
                    in = _fileManager.openFileForReading(STATUS_FILENAME);
                    
                    if (in != null) {
                        stream = new ObjectInputStream(in);
                        // A file of another version is ignored, leaving the current time, so no
                        // wait is applied.
                        if (STATUS_FILENAME_VERSION == stream.readInt()) {
                            readTime = Long.valueOf(stream.readUTF());
                        }
                    }
                }
            } catch(Exception e) {
                Logger.error(this, "Unable to read status file", e);
            } finally {
                // Close any streams and files
                if (stream != null) {
                    try { stream.close(); } catch(IOException ex) { }
                }
                
                if (in != null) {
                    try { in.close(); } catch(IOException ex) { }
                }
            }

            return readTime;
        }
    }
}
