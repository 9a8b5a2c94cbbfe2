/*
 * Sends a WordList's pending changes to a cloud service as one or more transactions, and can also
 * ask the service to delete all uploaded data. Each call to uploadData or deleteAll first cancels
 * the running operation and records a new Upload in _upload; every callback compares its own
 * Upload with _upload and drops work for an operation that has been replaced. An upload
 * transaction is queued before its data is ready. A background task picks the iterator and then
 * enables the transaction, or cancels it when there is nothing to send. When the transaction
 * starts, data blocks are added one at a time, followed by an upload-done dictionary that carries
 * the old and new checksums. When items remain after a successful result, another transaction
 * continues with the same iterator, and the list's changes are accepted only once the iterator is
 * exhausted.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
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
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * <p>Uploads data, such as personalization data, to Dragon NCS.
 */
public class CloudDataUploader {

	/**
	 * Per-operation state shared by the transaction listener and the posted tasks; a new instance
	 * is made for each transaction, including each continuation transaction of one upload.
	 */
	private static class Upload {

		/**
		 * Iterator over the items still to send; null until the selection task finishes, and
		 * passed on to the next transaction when items remain.
		 */
		private WordList.WordIterator iterator;
		/**
		 * Checksum the server is told the data had before this transaction's changes.
		 */
		private int currentChecksum;
		/**
		 * Count of data blocks already added to the transaction; it drives the size limit and
		 * becomes num_data_blocks in the done dictionary.
		 */
		private int numDataBlocks;
		/**
		 * True while a multi-block sequence has been started and not yet ended.
		 */
		private boolean continueUpload;
		/**
		 * True when the iterator walks the full list, which makes the first block start with a
		 * clear_all action.
		 */
		private boolean isFullIterator;
		private Transaction transaction;
		/**
		 * Set when there are no changes; onTransactionError then reports success instead of an
		 * error.
		 */
		private boolean nothingToUpload;
	}

	/**
	 * The listener interface for receiving the result of upload operations.
	 */
	public interface UploadListener {

		/**
		 * Called when the upload operation succeeds.
		 * @param uploader This CloudDataUploader.
		 * @param result The result of the upload operation.
		 * @param grammarId The grammar ID of the uploaded data.
		 * @param nothingToUpload TRUE if there was nothing to upload.
		 */
		void onSuccess(CloudDataUploader uploader, TransactionResult result, String grammarId, boolean nothingToUpload);

		/**
		 * Called when the upload operation fails.
		 * @param uploader This CloudDataUploader.
		 * @param error The TransactionError that occurred.
		 * @param grammarId The grammar ID of the uploaded data.
		 */
		void onError(CloudDataUploader uploader, TransactionError error, String grammarId);
	}

	public interface DeleteListener {

		/**
		 * Called when the deletion succeeds.
		 * @param uploader This CloudDataUploader.
		 * @param result The result of the delete operation.
		 */
		void onSuccess(CloudDataUploader uploader, TransactionResult result);

		/**
		 * Called when the deletion fails.
		 * @param uploader This CloudDataUploader.
		 * @param error The TransactionError that occurred.
		 */
		void onError(CloudDataUploader uploader, TransactionError error);
	}

	/**
	 * Parameter names under which data blocks and the closing upload-done dictionary are added to
	 * a transaction.
	 */
	private static final String DATA_PARAM_NAME = "DATA_BLOCK";
	private static final String DONE_PARAM_NAME = "UPLOAD_DONE";

	private final CloudServices _cloud;
	private final CloudDataUploaderConfig _config;
	/**
	 * Runs the run() part of each posted task and hands its return value to the task's onPostRun.
	 */
	private final AsyncTaskHandler _taskHandler;
	/**
	 * The operation in progress, or null; replaced or cleared to make callbacks of older
	 * operations return early.
	 */
	private Upload _upload;

	/**
	 * Creates a new CloudDataUploader.
	 * @param cloudServices The CloudServices instance to use.
	 */
	public CloudDataUploader(CloudServices cloudServices) {
		this(cloudServices, new CloudDataUploaderConfig());
	}

	/**
	 * Creates a new CloudDataUploader.
	 * @param cloudServices The CloudServices instance to use.
	 * @param config The CloudDataUploaderConfig to use.
	 */
	public CloudDataUploader(CloudServices cloudServices, CloudDataUploaderConfig config) {
		Checker.checkArgForNull("cloudServices", cloudServices);
		Checker.checkArgForNull("config", config);
		_cloud = cloudServices;
		_config = config;
		_taskHandler = new AsyncTaskHandler();
	}

	/**
	 * <p>Uploads data, such as personalization data, to Dragon NCS.<br/>
	 * <p>The upload sends the changes of the list together with the current and new checksums.
	 * @param grammarId  The grammar ID of the data.
	 * @param dataType The type of data.
	 * @param category The common category for all the data headers. This parameter may be null.
	 * @param list The data to be uploaded.
	 * @param listener The listener that's notified of the result of the upload.
	 */
	public void uploadData(String grammarId, String dataType, String category, WordList list, UploadListener listener) {
		uploadData(grammarId, dataType, category, list, false, listener);
	}

	/**
	 * <p>Uploads data, such as personalization data, to Dragon NCS.<br/>
	 * <p>The upload sends the changes of the list together with the current and new checksums.
	 * @param grammarId  The grammar ID of the data.
	 * @param dataType The type of data.
	 * @param category The common category for all the data headers. This parameter may be null.
	 * @param list The data to be uploaded.
	 * @param forceFullUpload TRUE to force a full upload.
	 * @param listener The listener that's notified of the result of the upload.
	 */
	public void uploadData(String grammarId, String dataType, String category, WordList list, boolean forceFullUpload, UploadListener listener) {
		Checker.checkStringArgForNullOrEmpty("grammarId", grammarId);
		Checker.checkStringArgForNullOrEmpty("type", dataType);
		Checker.checkArgForNull("list", list);
		Checker.checkArgForNull("listener", listener);
		// Priority 10 is used for the first transaction; continuation transactions use 1 and
		// deleteAll uses 0.
		uploadData(null, grammarId, dataType, category, list, forceFullUpload, 10, listener);
	}

	/**
	 * Shared by the public entry point (iterator null) and by continuations that pass on the
	 * iterator from the previous transaction.
	 */
	private void uploadData(final WordList.WordIterator iterator, final String grammarId, final String type, final String category, final WordList list, final boolean forceFullUpload, int priority, final UploadListener listener) {
		// Cancelling first means callbacks of an earlier operation see a different _upload and do
		// nothing.
		cancel();
		final Upload upload = new Upload();
		_upload = upload;
		final Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {

			@Override
			public void onTransactionStarted(final Transaction transaction) {
				// Also protects the assertion below, because only the current upload is known to
				// have set its iterator before enable().
				if (upload != _upload) {
					// Old transaction
					return;
				}

				// Local copies of the upload state used by the tasks below
				final WordList.WordIterator it = upload.iterator;
				// Copied here so that later continuation transactions, which get their own Upload
				// with isFullIterator false, never send clear_all again.
				final boolean clear = upload.isFullIterator;
				Assert.assertNotNull(it);

				// Posted once, after the last data block. By then numDataBlocks is final, and the
				// iterator's checksum covers every item consumed so far.
				final AsyncTaskHandler.TaskRunnable<DictionaryParam> uploadDoneTask = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {

					@Override
					public DictionaryParam run() {
						if (_upload == upload) {
							return new DictionaryParam(DONE_PARAM_NAME, constructUploadDone(it, grammarId, type, category, list, upload.numDataBlocks, upload.currentChecksum));
						} else {
							return null;
						}
					}

					@Override
					public void onPostRun(DictionaryParam result) {
						if (_upload == upload) {
							// The done dictionary is added last and only then is the transaction
							// finished, so the server receives all blocks first.
							transaction.addParam(result);
							transaction.finish();
						}
					}

				};

				// Builds one block of at most commandChunkSize items per run and reposts itself
				// until the sequence ends.
				final AsyncTaskHandler.TaskRunnable<DictionaryParam> dataBlockTask = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {

					@Override
					public DictionaryParam run() {
						DictionaryParam param = null;
						if (_upload == upload) {
							Logger.debug(this, "Entering dataBlockTask, grammarId = " + grammarId + ", clear = " + (clear && !upload.continueUpload));
							// clear_all goes only into the first block of a transaction; after a
							// SeqStart, continueUpload is true, so later chunks omit it.
							Data.Dictionary dataBlock = constructDataBlock(grammarId, type, category, constructActionsSequence(it, clear && !upload.continueUpload, type, _config.commandChunkSize));
							boolean hasNext = (upload.iterator != null) ? upload.iterator.hasNext() : false;
							// With the defaults (chunk 50, total 200), blocks start at
							// numDataBlocks 0, 1 and 2 because 50, 100 and 150 are below 200. At
							// 3, 200 < 200 fails, so the fourth block is a SeqEnd and at most 200
							// items go in one transaction.
							boolean hasRoom = (_config.commandChunkSize * (upload.numDataBlocks + 1)) < _config.commandTotalSize;
							// A lone block is sent as a plain DictionaryParam; several blocks are
							// sent as SeqStart, zero or more SeqChunk, then SeqEnd.
							if (upload.continueUpload) {
								if (hasNext && hasRoom) {
									param = new SeqChunkParam(DATA_PARAM_NAME, dataBlock);
								} else {
									param = new SeqEndParam(DATA_PARAM_NAME, dataBlock);
									upload.continueUpload = false;
								}
							} else {
								if (hasNext && hasRoom) {
									param = new SeqStartParam(DATA_PARAM_NAME, dataBlock);
									upload.continueUpload = true;
								} else {
									param = new DictionaryParam(DATA_PARAM_NAME, dataBlock);
								}
							}
							Logger.debug(this, "Exiting dataBlockTask, grammarId = " + grammarId);
						}
						return param;
					}

					@Override
					public void onPostRun(DictionaryParam result) {
						if (_upload == upload) {
							// Counted here, after run(), so the next run's room check includes
							// this block.
							upload.numDataBlocks++;
							transaction.addParam(result);
							if (upload.continueUpload) {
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
			public void onTransactionResult(Transaction transaction, final TransactionResult result, boolean success) {
				if (upload != _upload) {
					// Old transaction
					return;
				}

				boolean resultOK = false;

				try {
					// Success needs result_list[0].status to equal "success"; any missing key or
					// null in that path throws, is caught, and leaves resultOK false.
					resultOK = result.getContents().getSequence("result_list").getDictionary(0).getString("status").value.equals("success");
					if (!resultOK) {
						Logger.error(this, "onTransactionResult(): key \"status \" != \"success \"");
					}
				} catch (Exception e) {
					Logger.error(this, "Error parsing the transaction result when uploading grammar = " + grammarId, e);
				}

				final boolean succ = resultOK;
				final AsyncTaskHandler.TaskRunnable<Boolean> resultTask = new AsyncTaskHandler.TaskRunnable<Boolean>() {

					@Override
					public Boolean run() {
						if (_upload == upload) {
							if (succ) {
								boolean sendNext = false;
								// On success, changes are accepted only when the iterator is
								// exhausted; if items remain, they stay pending for the next
								// transaction.
								if (upload.iterator != null) {
									if (upload.iterator.hasNext()) {
										sendNext = true;
									} else {
										upload.iterator.acceptChanges();
									}
								}
								return sendNext;
							} else {
								if (upload.iterator != null) {
									// On a failed status, all pending changes of the iterator are
									// dropped, including those of earlier transactions in the
									// chain.
									upload.iterator.discardChanges();
								}
							}
						}
						return false;
					}

					@Override
					public void onPostRun(Boolean sendNext) {
						if (_upload == upload) {
							// Cleared before the continuation call, so the cancel() inside
							// uploadData finds nothing and does not cancel this completed
							// transaction.
							_upload = null;
							if (succ) {
								if (sendNext) {
									Logger.debug(this, "More items, sending next command for grammarId = " + grammarId);
									// Continues with the same iterator, no forced full upload and
									// priority 1; the listener is told only when the whole chain
									// ends.
									uploadData(upload.iterator, grammarId, type, category, list, false, 1, listener);
								} else {
									listener.onSuccess(CloudDataUploader.this, result, grammarId, false);
								}
							} else {
								Logger.error(this, "Server error while uploading grammar = " + grammarId);
								// A status other than success is reported with a null
								// TransactionError.
								listener.onError(CloudDataUploader.this, null, grammarId);
							}
						}
					}
				};
				_taskHandler.post(resultTask);
			}

			@Override
			public void onTransactionError(Transaction transaction, TransactionError error) {
				// Reached after the selection task cancels a transaction that has nothing to send;
				// success is reported with a null result and nothingToUpload true.
				if (upload.nothingToUpload) {
					_upload = null;
					listener.onSuccess(CloudDataUploader.this, null, grammarId, true);
				} else {
					Logger.error(this, "onTransactionError(): error code: " + ((error != null) ? error.getErrorCode() : "unknown"));
					if (upload.iterator != null) {
						upload.iterator.discardChanges();
					}
					// The iterator's changes are discarded even for a replaced upload, but _upload
					// is cleared only when it still refers to this one.
					if (upload == _upload) {
						_upload = null;
					}
					listener.onError(CloudDataUploader.this, error, grammarId);
				}
			}

			@Override
			public void onTransactionProcessingStarted(Transaction transaction) {
			}

			@Override
			public void onTransactionIdGenerated(String transactionId) {
			}
		}, _config.commandTimeoutMs, false);
		// Stored so that cancel() can cancel this transaction while it is still queued.
		upload.transaction = t;

		// Queued before its iterator is known; it is enabled below once the data is ready.
		_cloud.addTransaction(t, priority);

		_taskHandler.post(new AsyncTaskHandler.TaskRunnable<Pair<WordList.WordIterator, Boolean>>() {

			@Override
			public Pair<WordList.WordIterator, Boolean> run() {
				// A clear (full) upload is only chosen for the first transaction of a chain, when
				// forced or when the list says a full update is required.
				boolean clear = (iterator == null && (forceFullUpload || list.fullUpdateRequired()));
				WordList.WordIterator it;
				if (iterator != null) {
					it = iterator;
					upload.currentChecksum = iterator.getChecksum();
				} else {
					it = clear ? list.getFullIterator() : list.getModifiedIterator();
					// A fresh upload starts from the list's accepted checksum; a continuation
					// starts from the iterator's checksum at the point where the last transaction
					// ended.
					upload.currentChecksum = list.getAcceptedChecksum();
				}
				// A full upload goes ahead even when the list is empty, so the server still
				// receives clear_all.
				if (clear || it.hasNext()) {
					return new Pair<WordList.WordIterator, Boolean>(it, clear);
				} else {
					// With no changes, the iterator's pending changes are dropped before reporting
					// that there is nothing to upload.
					it.discardChanges();
					return null;
				}
			}

			@Override
			public void onPostRun(Pair<WordList.WordIterator, Boolean> result) {
				if (upload != _upload) {
					// Old transaction
					return;
				}
				if (result == null) {
					_upload.nothingToUpload = true;
					// Cancelling ends the transaction through the listener, where the
					// nothingToUpload flag is checked.
					t.cancel();
				} else {
					_upload.iterator = result.first;
					_upload.isFullIterator = result.second;
					// enable() comes after the iterator is stored, which onTransactionStarted
					// asserts.
					_upload.transaction.enable();
				}
			}
		});
	}

	/**
	 * Deletes all uploaded data from the backend.
	 * @param listener The listener that's notified of the result of the deletion.
	 */
	public void deleteAll(final DeleteListener listener) {
		// Unlike uploads, the delete transaction is fully built and finished at once, because its
		// parameters do not depend on list data.
		cancel();
		Upload upload = new Upload();
		_upload = upload;
		Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {

			@Override
			public void onTransactionResult(Transaction transaction, TransactionResult result, boolean success) {
				if (upload != _upload) {
					// Old transaction
					return;
				}
				_upload = null;
				listener.onSuccess(CloudDataUploader.this, result);
			}

			@Override
			public void onTransactionError(Transaction transaction, TransactionError error) {
				if (upload != _upload) {
					// Old transaction
					return;
				}
				_upload = null;
				listener.onError(CloudDataUploader.this, error);
			}

			@Override
			public void onTransactionStarted(Transaction transaction) {
			}

			@Override
			public void onTransactionProcessingStarted(Transaction transaction) {
			}

			@Override
			public void onTransactionIdGenerated(String transactionId) {
			}
		}, _config.commandTimeoutMs);
		upload.transaction = t;
		t.addParam(new DictionaryParam(DATA_PARAM_NAME, constructDeleteAllDataBlock()));
		t.addParam(new DictionaryParam(DONE_PARAM_NAME, constructDeleteAllUploadDone()));
		t.finish();
		_cloud.addTransaction(t, 0);
	}

	/**
	 * Cancels the ongoing upload or delete operation.
	 */
	public void cancel() {
		// Clearing _upload makes any late callbacks of the cancelled operation return early.
		if (_upload != null) {
			if (_upload.transaction != null) {
				_upload.transaction.cancel();
			}
			_upload = null;
		}
	}

	/**
	 * Consumes up to commandChunkSize items from the iterator and turns them into action
	 * dictionaries. When clearAll is true, a clear_all action comes first.
	 */
	private static Data.Sequence constructActionsSequence(WordList.WordIterator iterator, boolean clearAll, String type, int commandChunkSize) {
		Data.Sequence seq = new Data.Sequence();
		if (clearAll) {
			Data.Dictionary dict = new Data.Dictionary();
			dict.put("action", "clear_all");
			seq.add(dict);
		}

		if (type.equals("structured_content")) {
			Map<Integer, WordAction> contentMap = new HashMap<Integer, WordAction>();

			// hasNext() is tested first, so the counter only drops for items actually taken. Items
			// skipped below still count toward the chunk.
			while (iterator.hasNext() && commandChunkSize-- > 0) {
				WordAction action = iterator.next();
				Word word = action.getWord();
				int wordId = word.getUserId();
				// Items with a negative user ID are consumed but not sent.
				if (wordId >= 0) {
					if (contentMap.containsKey(wordId)) {
						// Two actions on one ID inside a chunk merge into an update (3). Add then
						// remove keeps the earlier word; remove then add keeps the new one. For
						// example, remove(7) then add(7) sends ID 7 once as an update with the
						// added word.
						WordAction prevAction = contentMap.get(wordId);
						// Action 1 is add, 2 is remove, 3 is an update (add and remove of the same id)
						if (prevAction.getAction() == 1
								&& action.getAction() == 2) {
							WordAction removedWordAction = new WordAction(prevAction.getWord(),
									(byte) 3);
							contentMap.put(wordId, removedWordAction);
						} else if (prevAction.getAction() == 2
								&& action.getAction() == 1) {
							WordAction removedWordAction = new WordAction(word,
									(byte) 3);
							contentMap.put(wordId, removedWordAction);
						} else {
							// Any other pairing, such as two adds or an action on an entry already
							// merged to update, keeps the stored action unchanged.
							Logger.error(CloudDataUploader.class,
									"Incorrect state. This situation should not be possible");
						}
					} else {
						contentMap.put(wordId, action);
					}
				}
			}

			Data.Sequence addSequence = new Data.Sequence();
			Data.Sequence removeSequence = new Data.Sequence();
			Data.Sequence updateSequence = new Data.Sequence();

			// Items of the same kind are listed in HashMap order, not iterator order.
			for (Map.Entry<Integer, WordAction> entry : contentMap.entrySet()) {
				Data.Dictionary dict = new Data.Dictionary();
				WordAction action = entry.getValue();
				Word word = action.getWord();
				dict.put("content_id", word.getUserId());
				dict.put("content", word.getCustomForm());
				switch (action.getAction()) {
					case 1:
						addSequence.add(dict);
						break;
					case 2:
						removeSequence.add(dict);
						break;
					case 3:
						updateSequence.add(dict);
						break;
				}
			}

			// Kinds are emitted as add, then update, then remove, and empty kinds are left out.
			if (addSequence.size() > 0) {
				Data.Dictionary addActionDict = constructActionDictionary(addSequence, "add");
				seq.add(addActionDict);
			}

			if (updateSequence.size() > 0) {
				Data.Dictionary updateActionDict = constructActionDictionary(updateSequence, "update");
				seq.add(updateActionDict);
			}

			if (removeSequence.size() > 0) {
				Data.Dictionary removeActionDict = constructActionDictionary(removeSequence, "remove");
				seq.add(removeActionDict);
			}

		} else {

			// Consecutive items with the same added flag are grouped into one action. For example,
			// add A, add B, remove C, add D gives add[A,B], remove[C], add[D].
			boolean lastAdded = true;
			Data.Sequence actionSeq = new Data.Sequence();
			while (iterator.hasNext() && commandChunkSize-- > 0) {
				WordAction action = iterator.next();
				// The size check keeps an empty add action from being emitted when the first item
				// is a removal.
				if ((lastAdded != action.isAdded()) && actionSeq.size() > 0) {
					Data.Dictionary actionDict = constructActionDictionary(actionSeq, lastAdded ? "add"
							: "remove");
					seq.add(actionDict);
					actionSeq = new Data.Sequence();
				}
				Word word = action.getWord();
				lastAdded = action.isAdded();

				if (type.equals("contacts")) {
					// Contacts are sent as their custom dictionary; without one, a dictionary
					// holding only full_name from the surface form is used.
					Data.Dictionary customForm = word.getCustomForm();
					if (customForm == null) {
						customForm = new Data.Dictionary();
						customForm.put("full_name", word.getSurfaceForm());
					}
					actionSeq.add(customForm);
				} else {
					actionSeq.add(word.getSurfaceForm());
				}
			}
			// Flushes the last run, which the loop only emits when the flag changes.
			if (actionSeq.size() > 0) {
				Data.Dictionary actionDict = constructActionDictionary(actionSeq, lastAdded ? "add"
						: "remove");
				seq.add(actionDict);
			}
		}

		return seq;
	}

	/**
	 * Wraps items as {action: actionType, content: {list: items}}.
	 */
	private static Data.Dictionary constructActionDictionary(Data.Sequence actionSeq, String actionType) {
		Data.Dictionary contentDict = new Data.Dictionary();
		contentDict.put("list", actionSeq);
		Data.Dictionary actionDict = new Data.Dictionary();
		actionDict.put("content", contentDict);
		actionDict.put("action", actionType);
		return actionDict;
	}

	/**
	 * Produces {data_list: [{id, type, optional structured_content_category, actions}]}, always
	 * with a single entry.
	 */
	private static Data.Dictionary constructDataBlock(String grammarId, String type, String category, Data.Sequence actions) {
		Data.Dictionary datablockDict = new Data.Dictionary();

		Data.Sequence dataSeq = new Data.Sequence();
		Data.Dictionary dataDict = new Data.Dictionary();
		dataDict.put("id", grammarId);
		dataDict.put("type", type);
		if (category != null) {
			dataDict.put("structured_content_category", category);
		}
		dataDict.put("actions", actions);
		dataSeq.add(dataDict);
		datablockDict.put("data_list", dataSeq);

		return datablockDict;
	}

	/**
	 * Called after all blocks are built, so the iterator's checksum is the new checksum after this
	 * transaction's items.
	 */
	private static Data.Dictionary constructUploadDone(WordList.WordIterator iterator, String grammarId, String type, String category, WordList list, int numDataBlocks, int currentChecksum) {
		Data.Dictionary doneDict = new Data.Dictionary();
		doneDict.put("num_data_blocks", numDataBlocks);
		Data.Sequence checksumsSeq = new Data.Sequence();
		Data.Dictionary checksumsDict = new Data.Dictionary();
		checksumsDict.put("id", grammarId);
		checksumsDict.put("type", type);
		if (category != null) {
			checksumsDict.put("structured_content_category", category);
		}
		// Both checksums are sent as decimal strings of the int values.
		checksumsDict.put("current_checksum", Integer.toString(currentChecksum));
		checksumsDict.put("new_checksum", Integer.toString(iterator.getChecksum()));
		checksumsDict.put("algorithm_id", "MD5");
		checksumsSeq.add(checksumsDict);
		doneDict.put("checksums", checksumsSeq);
		return doneDict;
	}

	/**
	 * A delete request has no data entries, only the delete_all marker.
	 */
	private static Data.Dictionary constructDeleteAllDataBlock() {
		Data.Dictionary datablockDict = new Data.Dictionary();
		datablockDict.put("delete_all", 1);
		datablockDict.put("data_list", new Data.Sequence());
		return datablockDict;
	}

	private static Data.Dictionary constructDeleteAllUploadDone() {
		Data.Dictionary doneDict = new Data.Dictionary();
		// Reports one block, matching the single data block added by deleteAll.
		doneDict.put("num_data_blocks", 1);
		doneDict.put("checksums", new Data.Sequence());
		return doneDict;
	}
}
