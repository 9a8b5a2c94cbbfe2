package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.BlockingIteratorList;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import junit.framework.Assert;

/**
 * The base class for content managers. A {@code ContentManager} provides {@link ContentList}s (via
 * {@link #createWordList(FileManager, String, boolean) createWordList(FileManager, String, boolean)}) and keeps them
 * in sync with an underlying data source.
 * <p>
 * A {@code ContentManager} must be initialized when created, via {@link #initialize(boolean)}, at which point it can
 * start providing {@link ContentList}s and syncing with the underlying data source.
 * <p>
 * Syncing may take some time to complete. The {@code ContentManager} will notify a {@link SyncListener} when the
 * sync-process has completed.
 * <p>
 * {@link #release()} must be called when the {@code ContentManager} is no longer needed. This stops the syncing and
 * saves the internal cache data to the {@link FileManager}.
 */
public abstract class ContentManager {
	/**
	 * The listener interface that is used to noify about synchronization events (such as when a
	 * {@link ContentManager} has finished its initializing or updating synchronization operations).
	 */
	public interface SyncListener {
		/**
		 * Called when the {@link ContentManager} has finished synchronizing.
		 * 
		 * @param contentManager The relevant {@code ContentManager}.
		 */
		void onDone(ContentManager contentManager);
	}

	/**
	 * Iterator over the source's items with a size hint. The hint sizes the rebuild lists, and
	 * platformFullUpdate treats a negative hint as 0.
	 */
	protected interface PlatformFullIterator extends Iterator<WordAction> {
		int getSize();
	}

	/**
	 * Written first in the cache file. A file with any other value is ignored on read, and the
	 * content is rebuilt from the source.
	 */
	private static final int FILE_VERSION = 12346;
	/**
	 * Debounce for onContentUpdate. A full update runs after a 10 s window with no further change.
	 * Example: changes at 0 s and 5 s fire the update at 20 s, because the tick at 10 s sees the
	 * reset and waits one more window.
	 */
	private static final int SYNC_UP_DELAY = 10000; // 10 seconds
	/**
	 * Cap on that debounce. If changes arrive more often than every 10 s, the update still runs
	 * once 360 windows (one hour) have built up.
	 */
	private static final int MAX_SYNC_UP_DELAY = 60 * 60 * 1000; // 1 hour

	/**
	 * Guards _fullList, _fullListUuid and the cache file, and is also handed to every ContentList.
	 */
	private final Object _syncObj;
	private final FileManager _fileManager;
	private final String _fileName;
	protected final Context _context;
	/**
	 * Weak references, so ContentLists the caller drops can be collected. Cleared entries are
	 * pruned whenever the lists are walked. Only touched from tasks on _workerThreadHandler.
	 */
	private final List<WeakReference<ContentList>> _contentLists;
	/**
	 * Handler() binds to the looper of the thread running the constructor. Sync-done callbacks and
	 * _ready run on that thread.
	 */
	private final Handler _mainThreadHandler;
	/**
	 * Source reads run here, off the worker thread. Their results are posted back to the worker.
	 */
	private final AsyncTaskHandler _rebuildThreadHandler;
	private final AsyncTaskHandler _workerThreadHandler;

	/**
	 * Read on the rebuild thread each time source items are copied, so a change affects only later
	 * loads.
	 */
	private int _limit;
	/**
	 * Set to null by release. Pending rebuild and update results check for that and drop
	 * themselves.
	 */
	private List<WordAction> _fullList;
	private boolean _initialized;
	private boolean _manualPlatformFullUpdate;
	private boolean _initializeComplete;
	private boolean _ready;
	private String _fullListUuid;
	private SyncListener _initListener;
	private SyncListener _updateListener;
	private PendingFullUpdate _pendingFullUpdate;

	/**
	 * Creates a new {@link ContentManager}.
	 * 
	 * @param fileName The name of the file that will be used to store the internal cache of the {@code ContentManager}.
	 *            This contains the full list of all {@link WordAction}s that are provided by this {@code ContentManager}.
	 *            <p>
	 *            The {@code fileName} must always be different from any {@code fileName}s passed into
	 *            {@link #createWordList(FileManager, String, boolean) createWordList(FileManager, String, boolean)}.
	 * @param fileManager The {@link FileManager} to use to retrieve and store the cache-file data.
	 * @param manualPlatformFullUpdate {@code true} if the {@code ContentManager} should not automatically re-sync its
	 *            content with the underlying data source. The {@code ContentManager} can then be updated by calling
	 *            {@link #forceRefresh()}.
	 * @param context A {@link Context} that is used to access the underlying data source.
	 */
	public ContentManager(String fileName, FileManager fileManager, boolean manualPlatformFullUpdate, Context context) {
		Checker.checkStringArgForNullOrEmpty("fileName", fileName);
		Checker.checkArgForNull("fileManager", fileManager);
		Checker.checkArgForNull("context", context);
		_syncObj = new Object();
		_fileName = fileName;
		_fileManager = fileManager;
		_manualPlatformFullUpdate = manualPlatformFullUpdate;
		// Keeps the application context rather than the caller's context, which may be
		// shorter-lived.
		_context = context.getApplicationContext();
		_contentLists = new ArrayList<WeakReference<ContentList>>();
		_mainThreadHandler = new Handler();
		_rebuildThreadHandler = new AsyncTaskHandler();
		_workerThreadHandler = new AsyncTaskHandler();
		_fullList = new ArrayList<WordAction>(0);
		_limit = 10000;
	}

	/**
	 * Initializes this {@code ContentManager}. This method should be called at the end of the constructor of every
	 * {@code ContentManager}. It is after {@code initialize} is called that the data in cache file specified by this
	 * {@code ContentManager} is read. It is also at this point that the sync-operation starts.
	 * <p>
	 * A {@code ContentManager} that is not initialized will not provide any {@link ContentList}, and {@link
	 * #createWordList(FileManager, String, boolean) createWordList(FileManager, String, boolean)} will fail its state
	 * check.
	 * 
	 * @param resetFile {@code true} if the {@code ContentManager} should delete the cache file. {@code false} to load
	 *            the cache file normally.
	 */
	protected void initialize(boolean resetFile) {
		// Throws if called a second time while initialized.
		Checker.checkState(this, !_initialized, "Already initialized");
		_initialized = true;

		// Watching starts before the load is queued, so a change reported during the load requests
		// a further update.
		watchForContentUpdates(_context);

		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				initialLoad(resetFile);
			}
		});
	}

	/**
	 * Sets the "init" listener ({@link SyncListener}) for this {@code ContentManager}.
	 * 
	 * @param category The category of the caller. The listener is only set for the "GrammarDepot" category.
	 * @param listener The {@code SyncListener} to notify when initializing is complete.
	 */
	public void setInitListener(String category, SyncListener listener) {
		// A null or any other category is ignored without effect.
		if (category != null && category.equals("GrammarDepot")) {
			// Once the first sync has finished, the listener is called at once instead of stored.
			// _ready is only set on the main handler thread.
			if (_ready) {
				if (listener != null) {
					listener.onDone(this);
				}
			} else {
				_initListener = listener;
			}
		}
	}
	
	/**
	 * Sets the maximum number of items that this {@code ContentManager} will load from the underlying data source.
	 * <p>
	 * The default limit is 10,000.
	 * 
	 * @param limit The maximum number of items to load.
	 */
	public final void setLimit(int limit) {
		// No range check. Takes effect for the next read from the source.
		_limit = limit;
	}

	/**
	 * Sets the "update" listener ({@link SyncListener}) for this {@code ContentManager}.
	 * 
	 * @param listener The {@code SyncListener} to notify when synchronization is complete.
	 */
	public void setUpdateListener(SyncListener listener) {
		_updateListener = listener;
	}

	/**
	 * Releases this {@code ContentManager}. This stops syncing with the underlying data source, and the internal cache
	 * data will be written to the {@code ContentManager}'s {@link #_fileManager}.
	 */ 
	public void release() {
		Checker.checkState(this, _initialized, "Not initialized");
		_initialized = false;

		stopWatchingForContentUpdates(_context);

		// Cancelled on the calling thread, so no debounced update is queued after release.
		if (_pendingFullUpdate != null) {
			_pendingFullUpdate.cancel();
			_pendingFullUpdate = null;
		}

		// Cleanup runs on the worker thread after tasks already queued there. Nulling _fullList
		// makes in-flight rebuild and update results discard themselves.
		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				_contentLists.clear();
				// The cache is written before _fullList is dropped.
				writeToFile(_fullList, _fullListUuid);
				_fullList = null;
				_rebuildThreadHandler.cancelAll();
				_workerThreadHandler.cancelAll();
			}
		});
	}

	/**
	 * Adds a new {@link ContentList} to this {@code ContentManager}. This can be called any time after {@link #initialize(boolean)}
	 * has been called.
	 * 
	 * @param fileManager The {@code fileManager} that will be used by the {@code ContentList}.
	 * @param fileName The filename that will be associated with the {@code ContentList}.
	 * @param startFromScratch Passed on to the {@code ContentList}.
	 * @return A {@code ContentList} that will continue to be updated when the underlying data changes.
	 */
	public WordList createWordList(FileManager fileManager, String fileName, boolean startFromScratch) {
		Checker.checkState(this, _initialized, "Not initialized");
		Checker.checkArgForNull("fileManager", fileManager);
		Checker.checkStringArgForNullOrEmpty("fileName", fileName);
		Checker.checkArgForCondition(fileName, "different from the ContentManager's file name",
				!fileName.equals(_fileName));

		// Created on the caller's thread but registered on the worker thread, so registration is
		// ordered after initialLoad.
		final ContentList list = new ContentList(this, fileManager, fileName, startFromScratch, _syncObj);
		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				_contentLists.add(new WeakReference<ContentList>(list));
				// If the initial load hasn't completed yet, completeInitialization initializes
				// this list along with the rest.
				if (_initializeComplete) {
					list.initialize(_fullList, _fullListUuid, false);
				}
			}
		});
		return list;
	}

	/**
	 * Refreshes the {@link ContentList}s provided by this {@code ContentManager}.
	 * <p>
	 * Calling {@code forceRefresh()} will cause the {@code ContentManager} to synchronize its internal cache with the
	 * underlying data source. The {@code ContentLists} provided by this {@code ContentManager} will automatically be
	 * updated with the new data.
	 */
	public void forceRefresh() {
		Checker.checkState(this, _initialized, "Not initialized");

		goPlatformFullUpdate();
	}

	/**
	 * Runs on the worker thread. Cached content is published first so lists can start from it at
	 * once. Then, unless in manual mode, a rebuild from the source replaces it.
	 */
	private void initialLoad(boolean resetFile) {
		List<WordAction> fullContent = null;
		String fullContentUuid = null;

		if (resetFile) {
			_fileManager.delete(_fileName);
		} else {
			Pair<List<WordAction>, String> pair = readFromFile();
			if (pair != null) {
				fullContent = pair.first;
				fullContentUuid = pair.second;
			}
		}

		boolean completeInitialization = false;

		if (fullContent != null) {
			synchronized (_syncObj) {
				_fullList = fullContent;
				_fullListUuid = fullContentUuid;
			}

			completeInitialization(fullContent, fullContentUuid, false);
			completeInitialization = true;
		}

		// A new UUID is made only when no cache supplied one. The same UUID is kept through the
		// rebuild and written back with it.
		if (fullContentUuid == null) {
			fullContentUuid = UUID.randomUUID().toString();
		}

		// Manual mode without a cache: lists are initialized with null content and flagged
		// pending. Nothing is read from the source here in manual mode, so content arrives only
		// via forceRefresh.
		if (_manualPlatformFullUpdate && fullContent == null) {
			synchronized (_syncObj) {
				_fullList = new ArrayList<WordAction>(0);
				_fullListUuid = fullContentUuid;
			}

			completeInitialization(fullContent, fullContentUuid, true);
			completeInitialization = true;
		}

		if (_manualPlatformFullUpdate) {
			return;
		}

		PlatformFullIterator newFullList = getPlatformFullIterator();
		// The do-while below calls next() before any check, so a null or empty source takes the
		// else branch instead.
		if (newFullList != null && newFullList.hasNext()) {
			// With no cache, lists are handed this list directly and see items as the rebuild
			// thread adds them.
			BlockingIteratorList<WordAction> rebuildingList = new BlockingIteratorList<WordAction>(
					newFullList.getSize());

			if (fullContent == null) {
				synchronized (_syncObj) {
					_fullList = rebuildingList;
					_fullListUuid = fullContentUuid;
				}
			}

			if (!completeInitialization) {
				completeInitialization(rebuildingList, fullContentUuid, true);
			}

			// Identity is captured now. If release or a platform update replaces _fullList before
			// the rebuild ends, the result is dropped.
			final List<WordAction> fullList = _fullList;
			_rebuildThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					final List<WordAction> fastList = new ArrayList<WordAction>();

					int i = 0;
					boolean hasNext;
					do {
						WordAction action = newFullList.next();
						// Stops when the source runs out or the count reaches _limit. The second
						// argument to add is true only for the final item.
						hasNext = newFullList.hasNext() && i < _limit;
						rebuildingList.add(action, !hasNext);
						fastList.add(action);
						i++;
					} while (hasNext);

					_workerThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if (_fullList != fullList) {
								Logger.warn(ContentManager.this, "Rebuild finished, but appears to have been aborted");
								return;
							}

							String uuid;
							synchronized (_syncObj) {
								uuid = _fullListUuid;
								// Lists already holding rebuildingList have these items, so they
								// are updated only when they started from the cache.
								if (rebuildingList != _fullList) {
									updateContentListsFullLists(fastList, uuid);
								}
								_fullList = fastList;
							}

							writeToFile(fastList, uuid);
						}
					});
				}
			});
		} else {
			// Null or empty source: cached content stays if there was any. Otherwise lists start
			// from an empty list.
			synchronized (_syncObj) {
				_fullListUuid = fullContentUuid;
			}
			if (!completeInitialization) {
				completeInitialization(new ArrayList<WordAction>(0), fullContentUuid, false);
			}
		}
	}

	/**
	 * Runs on the worker thread. Lists registered later go through createWordList's
	 * _initializeComplete path instead.
	 */
	private void completeInitialization(List<WordAction> fullContent, String fullContentUuid, boolean fullListPending) {
		synchronized (_syncObj) {
			_initializeComplete = true;

			// Index walk with i-- after a removal, so the entry shifted into slot i isn't skipped.
			for (int i = 0; i < _contentLists.size(); i++) {
				ContentList list = _contentLists.get(i).get();
				if (list != null) {
					list.initialize(fullContent, fullContentUuid, fullListPending);
				} else {
					_contentLists.remove(i);
					i--;
				}
			}
		}

		onSyncDone();
	}

	/**
	 * reset only marks the existing timer, so repeated changes never start a second one. A new
	 * PendingFullUpdate binds to the looper of the calling thread.
	 */
	private void requestPlatformFullUpdate() {
		if (_pendingFullUpdate != null) {
			_pendingFullUpdate.reset();
		} else {
			_pendingFullUpdate = new PendingFullUpdate(SYNC_UP_DELAY, MAX_SYNC_UP_DELAY,
					new PendingFullUpdate.FullUpdater() {
						@Override
						public void update(PendingFullUpdate full) {
							// The callback must belong to the update still recorded as pending.
							Assert.assertEquals(_pendingFullUpdate, full);
							_pendingFullUpdate = null;
							goPlatformFullUpdate();
						}
					});
		}
	}

	private void goPlatformFullUpdate() {
		Logger.debug(this, "goPlatformFullUpdate() called");

		_workerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				platformFullUpdate();
			}
		});
	}

	private void platformFullUpdate() {
		final PlatformFullIterator newFullList = getPlatformFullIterator();
		if (newFullList == null) {
			onSyncDone();
			return;
		}

		_rebuildThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				int count = newFullList.getSize();
				// ArrayList(int) throws on a negative capacity, so a negative size hint becomes 0.
				if (count < 0) {
					count = 0;
				}

				final List<WordAction> fastList = new ArrayList<WordAction>(count);

				for (int i = 0; newFullList.hasNext() && i < _limit; i++) {
					WordAction action = newFullList.next();
					fastList.add(action);
				}

				_workerThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						String uuid;
						synchronized (_syncObj) {
							// Null means release has run. The new list is neither applied nor
							// written.
							if (_fullList == null) {
								return;
							}

							_fullList = fastList;

							uuid = _fullListUuid;
							updateContentListsFullLists(fastList, uuid);
						}
						writeToFile(fastList, uuid);
						// Each list reports onSyncDone once it has taken the new list; with no
						// list, nothing else would report it.
						if (_contentLists.isEmpty()) {
							onSyncDone();
						}
					}
				});
			}
		});
	}

	/**
	 * _ready and both listeners are touched only on _mainThreadHandler. The init listener fires
	 * once and is cleared. The update listener fires each time this runs.
	 */
	void onSyncDone() {
		_mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				_ready = true;
				if (_initListener != null) {
					_initListener.onDone(ContentManager.this);
					_initListener = null;
				}
				if (_updateListener != null) {
					_updateListener.onDone(ContentManager.this);
				}
			}
		});
	}

	private void updateContentListsFullLists(List<WordAction> fullContent, String fullContentUuid) {
		for (int i = 0; i < _contentLists.size(); i++) {
			ContentList list = _contentLists.get(i).get();
			if (list != null) {
				list.updateFullList(fullContent, this);
			} else {
				_contentLists.remove(i);
				i--;
			}
		}
	}

	/**
	 * Returns null when the file is missing, unopenable, or has another FILE_VERSION. An
	 * IOException mid-read discards both the UUID and the list.
	 */
	private Pair<List<WordAction>, String> readFromFile() {
		synchronized (_syncObj) {
			Logger.debug(this, "Reading from file " + _fileName);

			List<WordAction> list = null;
			String uuid = null;

			ObjectInputStream in = createReadStream(_fileManager, _fileName);
			if (in != null) {
				try {
					int version = in.readInt();
					if (version == FILE_VERSION) {
						uuid = in.readUTF();
						list = WordAction.readListFrom(in);
						Logger.debug(this, "Loaded " + list.size() + " items");
					}
				} catch (IOException e) {
					list = null;
					uuid = null;
					Logger.error(this, "Error reading from file " + _fileName, e);
				}

				try {
					in.close();
				} catch (IOException ioe) {
					Logger.error(this, "Error closing file " + _fileName, ioe);
				}
			}

			Logger.debug(this, "Done reading from file");

			return list != null ? new Pair<List<WordAction>, String>(list, uuid) : null;
		}
	}

	/**
	 * Layout: FILE_VERSION as an int, the UUID as modified UTF-8, then the WordAction list, all
	 * gzip-compressed. Write errors are only logged.
	 */
	private void writeToFile(List<WordAction> fullList, String fullListUuid) {
		synchronized (_syncObj) {
			Logger.debug(this, "Writing to file " + _fileName);

			ObjectOutputStream out = createWriteStream(_fileManager, _fileName);
			if (out != null) {
				try {
					out.writeInt(FILE_VERSION);
					out.writeUTF(fullListUuid);
					WordAction.writeListTo(fullList, out);
					Logger.debug(this, "Saved " + fullList.size() + " items");
				} catch (IOException e) {
					Logger.error(this, "Error writing to file " + _fileName, e);
				}

				try {
					out.close();
				} catch (IOException ioe) {
					Logger.error(this, "Error saving file " + _fileName, ioe);
				}
			}

			Logger.debug(this, "Done writing to file");
		}
	}

	/**
	 * Both constructors read a header: GZIPInputStream reads the gzip header, and
	 * ObjectInputStream reads the stream header. An empty or non-gzip file fails here and yields
	 * null after closing what was opened.
	 */
	static ObjectInputStream createReadStream(FileManager fileManager, String fileName) {
		InputStream in = fileManager.openFileForReading(fileName);
		if (in == null) {
			Logger.warn(ContentManager.class, "Fail to open read-stream for file " + fileName);
			return null;
		}
		GZIPInputStream gin = null;
		try {
			gin = new GZIPInputStream(in);
			return new ObjectInputStream(gin);
		} catch (Exception e) {
			Logger.error(ContentManager.class, "Error creating read-stream for file " + fileName, e);
			// gin is null when the GZIP constructor threw, so the raw stream is closed separately
			// below.
			if (gin != null) {
				try {
					gin.close();
				} catch (IOException ignore) {
					;
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
					;
				}
			}
			return null;
		}
	}

	/**
	 * The ObjectOutputStream constructor writes its stream header at once, so failure can occur
	 * before any data is written.
	 */
	static ObjectOutputStream createWriteStream(FileManager filemanager, String fileName) {
		OutputStream out = filemanager.openFileForWriting(fileName);
		if (out == null) {
			Logger.warn(ContentManager.class, "Fail to open write-stream for file " + fileName);
			return null;
		}
		GZIPOutputStream gout = null;
		try {
			gout = new GZIPOutputStream(out);
			return new ObjectOutputStream(gout);
		} catch (Exception e) {
			Logger.error(ContentManager.class, "Error creating write-stream for file " + fileName, e);
			if (gout != null) {
				try {
					gout.close();
				} catch (IOException ignore) {
					;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
					;
				}
			}
			return null;
		}
	}

	/**
	 * Called when the content of the underlying data source changes. This is a no-op if
	 * {@code manualPlatformFullUpdate} was set to {@code true} in the constructor. If it was set to {@code false}, this
	 * results in {@link #requestPlatformFullUpdate()} being called.
	 * <p>
	 * This should be called by subclasses when changes are made to the underlying data.
	 */
	protected void onContentUpdate() {
		if (!_manualPlatformFullUpdate) {
			requestPlatformFullUpdate();
		}
	}

	/**
	 * Returns a {@link PlatformFullIterator} through all of the {@link WordAction}s in the underlying data source.
	 * <p>
	 * This is used during initialization and when a full update is performed.
	 * 
	 * @return a {@link PlatformFullIterator} over the {@link WordAction}s in the underlying data source.
	 */
	protected abstract PlatformFullIterator getPlatformFullIterator();

	/**
	 * Called when the {@link ContentManager} is initialized, before the initial load is started.
	 * <p>
	 * If the subclass wants to monitor the underlying data source for changes, it should start doing so here. When it
	 * is notified of changes, it should call {@link #onContentUpdate()}.
	 * 
	 * @param context The {@link Context} that was given in the {@code ContentManager} constructor.
	 */
	protected abstract void watchForContentUpdates(Context context);

	/**
	 * Called when the {@link ContentManager} is released.
	 * <p>
	 * If the subclass started monitoring the underlying data source in
	 * {@link #watchForContentUpdates(Context) watchForContentUpdates(Context)}, it should stop doing so here.
	 * 
	 * @param context The {@link Context} that was given in the {@code ContentManager} constructor.
	 */
	protected abstract void stopWatchingForContentUpdates(Context context);

	/**
	 * Debounce timer on a Handler bound to the creating thread's looper. Each tick adds waitTime.
	 * It fires when no reset came since the previous tick, or when the total wait reaches
	 * maxWaitTime.
	 */
	private static class PendingFullUpdate {
		interface FullUpdater {
			void update(PendingFullUpdate update);
		}

		private final Handler _handler = new Handler();

		private boolean _reset;
		private boolean _canceled;

		private final Runnable _runnable;

		PendingFullUpdate(final int waitTime, final int maxWaitTime, final FullUpdater complete) {
			_runnable = new Runnable() {
				private int _waited;

				@Override
				public void run() {
					if (_canceled) {
						return;
					}

					_waited += waitTime;
					// _reset is cleared on every tick, so only a change within the last window
					// delays the update.
					if (!_reset || _waited >= maxWaitTime) {
						// Set before calling out, so a later tick or cancel does nothing.
						_canceled = true;
						complete.update(PendingFullUpdate.this);
						return;
					}

					_reset = false;
					_handler.postDelayed(_runnable, waitTime);
				}
			};

			_handler.postDelayed(_runnable, waitTime);
		}

		void reset() {
			_reset = true;
		}

		/**
		 * removeCallbacks drops a queued tick. _canceled makes any tick that still runs return
		 * without updating.
		 */
		void cancel() {
			_canceled = true;
			_handler.removeCallbacks(_runnable);
		}
	}
}
