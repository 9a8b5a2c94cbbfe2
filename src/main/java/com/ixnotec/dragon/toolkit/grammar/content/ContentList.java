/*
 * Keeps a full list of word actions, the subset a consumer has accepted, and the change list that
 * turns one into the other. At initialization it restores the accepted list from disk, but only
 * when the stored full-list id matches. Callers get an iterator over either the whole list or the
 * changes. Walking that iterator builds a new persistent accepted list. Accepting it publishes the
 * list as pending under the shared lock, then a worker task commits it, recomputes the change list
 * and writes the file. Initialization state uses a separate lock so that readers block until
 * initialize has run.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.pcollections.TreePVector;

/*package*/ class ContentList extends WordList {
    /**
     * Applies a change list to a copy of an accepted list. Each action returned by next adds or
     * removes one word and keeps a running checksum. Nothing is committed until acceptChanges or
     * discardChanges, and only one of them may be called per iterator.
     */
    private class WordIteratorBase implements WordIterator {
        private final List<WordAction> _changeList;
        private final TreePVector<WordAction> _oldAccepted;
        private TreePVector<WordAction> _newAccepted;
        private int _numAccepted;
        private final Iterator<WordAction> _it;
        private boolean _finished;
        private final int _count;
        private int _checksum;

        /**
         * The change list's size is fixed into the count here. The checksum starts at zero unless
         * the caller sets it afterwards.
         */
        WordIteratorBase(TreePVector<WordAction> acceptedList, List<WordAction> changeList) {
            Assert.assertNotNull(changeList);
            Assert.assertNotNull(acceptedList);
            _changeList = changeList;
            _oldAccepted = acceptedList;
            _newAccepted = acceptedList;
            _numAccepted = 0;
            _it = _changeList.iterator();
            _count = _changeList.size();
        }

        /**
         * A second call fails the state check. A null list tells accept that there is nothing to
         * store, but it still retires this iterator.
         */
        private void finish(boolean accepted) {
            Checker.checkState(this, !_finished);
            _finished = true;
            accept(this, _fullList, accepted ? _newAccepted : null, getChecksum());
        }

        @Override
        public void acceptChanges() {
            // If next was never called the result is treated like a discard, so an empty walk
            // never overwrites the accepted list.
            finish(_numAccepted > 0);
        }

        @Override
        public void discardChanges() {
            finish(false);
        }

        @Override
        public boolean hasNext() {
            return _it.hasNext();
        }

        @Override
        public WordAction next() {
            WordAction action = _it.next();
            _numAccepted++;

            // action codes 1 and 3 add the word to the accepted list, all others remove it
            if (action.getAction() == 1 || action.getAction() == 3) {
                // Additions store the word as a true-flagged entry and add its hash to the
                // checksum. For example, adding "a" (hash 97) and then "b" (hash 98) gives 195,
                // and a later removal of "a" leaves 98. Sums wrap on int overflow.
                WordAction removeAction = new WordAction(action.getWord(), true);
                _checksum += action.getWord().hashCode();
                _newAccepted = _newAccepted.plus(removeAction);
            } else {
                WordAction removeAction = new WordAction(action.getWord(), true);
                // A removal must match a true-flagged entry already present, or the assertion
                // fails. The checksum only changes when an entry is actually removed.
                if (_newAccepted.contains(removeAction)) {
                    _newAccepted = _newAccepted.minus(removeAction);
                    _checksum -= action.getWord().hashCode();
                } else {
                    Assert.assertTrue(false);
                }
            }

            return action;
        }

        @Override
        public int getCount() {
            return _count;
        }

        @Override
        public int getChecksum() {
            return _checksum;
        }

        @Override
        public void remove() {
        }
    }

    /**
     * Identifies the version of the full list the accepted list was built against. It is written
     * with the file and compared on load.
     */
    private String _fullListId;
    private List<WordAction> _changeList;

    // Accessed from WordIteratorBase and writer thread
    private boolean _accepting;
    /**
     * Pending accepted and change lists, set while _accepting is true. They let iterators see the
     * accepted result before the worker task commits it.
     */
    private List<WordAction> _changeList4It;
    private TreePVector<WordAction> _acceptedList;
    private TreePVector<WordAction> _acceptedList4It;
    private int _acceptedChecksum;
    private List<WordAction> _fullList;
    /**
     * The only iterator whose accept is honoured. Each getIterator call replaces it.
     */
    private WordIteratorBase _curIt;

    private final String _fileName;
    private final FileManager _fileManager;
    private final AsyncTaskHandler _workerThreadHandler;
    private final boolean _startFromScratch;

    /***
     * sync object for access from caller threads and from writer thread
     */
    private final Object _syncObj;

    /***
     * sync object for initializing state
     */
    private final Object _initSync = new Object();

    /**
     * Initialization state. Touch this state only under _initSync lock
     */
    private boolean _initializeComplete;
    /**
     * Initialization state. Touch this state only under _initSync lock
     */
    private boolean _initializing;

    /**
     * Written first in the file. A file with any other value is ignored on load.
     */
    private static int FILE_VERSION = 1;

    /**
     * Marking initialization as in progress here makes any early reader block until initialize
     * finishes, rather than fall through unguarded.
     */
    ContentList(ContentManager contentManager, FileManager fileManager, String listFileName, boolean startFromScratch,
            Object contentSync) {
        _fileManager = fileManager;
        _fileName = listFileName;
        _startFromScratch = startFromScratch;
        _workerThreadHandler = new AsyncTaskHandler();
        _syncObj = contentSync;
        synchronized (_initSync) {
            _initializing = true;
        }
    }

    /**
     * Loads and diffs outside the shared lock, then publishes all four fields together under it,
     * and only then releases waiting readers.
     */
    void initialize(List<WordAction> fullList, String fullListId, boolean ignoreDisk) {
        Assert.assertNotNull(fullListId);
        _fullListId = fullListId;

        AcceptedState state;

        // The accepted list stored on disk is only used if it belongs to the same version of the full list.
        TreePVector<WordAction> acceptedList = null;
        int acceptedChecksum = 0;

        // The stored list is dropped if the disk is skipped, the file is missing or has another
        // version, or the full-list id differs.
        if (!ignoreDisk && !_startFromScratch) {
            state = loadFile();
            if (state != null) {
                if (fullListId.equals(state.fullListId)) {
                    acceptedList = state.acceptedList;
                    acceptedChecksum = state.acceptedChecksum;
                }
            }
        }

        List<WordAction> changeList;
        // Without a usable stored list, every full-list entry becomes a change and the stale file
        // is deleted.
        if (acceptedList == null) {
            acceptedList = TreePVector.empty();
            changeList = fullList;
            _fileManager.delete(_fileName);
        } else {
            changeList = findChangeList(fullList, acceptedList);
        }

        synchronized (_syncObj) {
            _acceptedChecksum = acceptedChecksum;
            _acceptedList = acceptedList;
            _fullList = fullList;
            _changeList = changeList;
        }
        completeInitialization();
    }

    /***
     * Can be called from any thread
     * @param fullList new full list
     * @param manager reference to manager
     */
    void updateFullList(final List<WordAction> fullList, final ContentManager manager) {
        // The diff is computed on the worker thread under the shared lock. The manager is notified
        // while the lock is still held.
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (_syncObj) {
                    _fullList = fullList;
                    _changeList = findChangeList(fullList, _acceptedList);
                    Logger.debug(this, "Word list sync real done");
                    manager.onSyncDone();
                }
            }
        });
    }

    @Override
    public boolean fullUpdateRequired() {
        waitForInitialization();
        synchronized (_syncObj) {
            if (_accepting) {
                Logger.debug(this, "Full update NOT required, the list is currently being accepted.");
                return false;
            }

            // test if the accepted list is empty and we have words in the full list
            if (_acceptedList.isEmpty() && !_fullList.isEmpty()) {
                Logger.debug(this, "Full update required, the accepted list is empty.");
                return true;
            }

            // test if the changelist is bigger than the full list
            if (_changeList.size() > _fullList.size()) {
                Logger.debug(this, "Full update required, the change list is bigger than the full list.");
                return true;
            }
        }

        Logger.debug(this, "Full update NOT required.");
        return false;
    }

    @Override
    public int getAcceptedChecksum() {
        waitForInitialization();
        synchronized (_syncObj) {
            return _acceptedChecksum;
        }
    }

    @Override
    public WordIterator getFullIterator() {
        return getIterator(true);
    }

    @Override
    public WordIterator getModifiedIterator() {
        return getIterator(false);
    }

    /**
     * A full iterator starts from an empty accepted list and a zero checksum. If the full list is
     * empty, the request falls through to the modified cases.
     */
    private WordIterator getIterator(boolean full) {
        waitForInitialization();
        synchronized (_syncObj) {
            if (full && !_fullList.isEmpty()) {
                TreePVector<WordAction> empty = TreePVector.empty();
                _curIt = new WordIteratorBase(empty, _fullList);
            } else if (_accepting) {
                _curIt = new WordIteratorBase(_acceptedList4It, _changeList4It);
                _curIt._checksum = _acceptedChecksum;
            } else {
                _curIt = new WordIteratorBase(_acceptedList, _changeList);
                _curIt._checksum = _acceptedChecksum;
            }
            return _curIt;
        }
    }

    /**
     * Returns without waiting, after logging, if initialization is neither complete nor in
     * progress. Interrupts are swallowed and the wait resumes.
     */
    private void waitForInitialization() {
        synchronized (_initSync) {
            while (!_initializeComplete) {
                Logger.debug(this, "Waiting for initialization to complete...");
                if (_initializing) {
                    try {
                        _initSync.wait();
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                } else {
                    Logger.error(this, "Not initialized or initializing!");
                    break;
                }
            }
        }
    }

    /**
     * Runs once. Later calls leave the flags alone.
     */
    private void completeInitialization() {
        synchronized (_initSync) {
            if (!_initializeComplete) {
                _initializing = false;
                _initializeComplete = true;
                _initSync.notifyAll();
            }
        }
    }

    /**
     * An iterator that is no longer _curIt is rejected, so only the latest iterator can commit.
     * The pending state and checksum are published at once, and the worker task then makes them
     * final.
     */
    private void accept(WordIterator iterator, final List<WordAction> fullList, final TreePVector<WordAction> acceptedList,
            final int checksum) {
        synchronized (_syncObj) {
            if (iterator != _curIt) {
                Logger.error(this, "Can't accept changes on old iterator");
                return;
            }
            _curIt = null;
            if (acceptedList != null) {
                Logger.debug(this, "Storing temporary list while accept finishes");
                _accepting = true;
                _acceptedList4It = acceptedList;
                _changeList4It = findChangeList(fullList, acceptedList);
                _acceptedChecksum = checksum;

                // The commit re-checks _accepting and diffs against the current _fullList, which
                // updateFullList may have replaced since the accept. Saving happens after the lock
                // is released, and saveFile takes it again.
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_syncObj) {
                            if (!_accepting) {
                                Logger.error(ContentList.this, "Accepting unexpectedly interrupted");
                                return;
                            }
                            _acceptedChecksum = checksum;
                            _acceptedList = acceptedList;
                            _changeList = findChangeList(_fullList, acceptedList);
                            _acceptedList4It = null;
                            _changeList4It = null;
                            _accepting = false;
                            Logger.debug(this, "Updated accepted list");
                        }

                        saveFile(new AcceptedState(acceptedList, checksum, _fullListId));
                    }
                });
            }
        }
    }

    /**
     * Matches entries by equality, as a multiset. Full-list entries with no accepted match are
     * kept as they are, and accepted entries left unmatched become false-flagged removals. For
     * example, full A, B, C against accepted B, D gives A, C, then a removal for D. An empty
     * accepted list returns the full list object itself.
     */
    private List<WordAction> findChangeList(List<WordAction> fullList, List<WordAction> acceptedList) {
        if (acceptedList.isEmpty()) {
            return fullList;
        }
        List<WordAction> changeList = new ArrayList<WordAction>();
        List<WordAction> leftOvers = new ArrayList<WordAction>(acceptedList);
        for (WordAction action : fullList) {
            if (!leftOvers.contains(action)) {
                changeList.add(action);
            } else {
                leftOvers.remove(action);
            }
        }
        for (WordAction action : leftOvers) {
            changeList.add(new WordAction(action.getWord(), false));
        }
        return changeList;
    }

    /**
     * The file layout is the version, the full-list id, the checksum, then the accepted list, and
     * loadFile reads these fields in the same order. Returns false if the stream could not be
     * created or a write failed.
     */
    private boolean saveFile(AcceptedState accepted) {
        boolean ok = false;

        synchronized (_syncObj) {
            Logger.debug(this, "Writing to file " + _fileName);
            ObjectOutputStream out = ContentManager.createWriteStream(_fileManager, _fileName);
            if (out != null) {
                try {
                    out.writeInt(FILE_VERSION);
                    out.writeUTF(accepted.fullListId);
                    out.writeInt(accepted.acceptedChecksum);
                    WordAction.writeListTo(accepted.acceptedList, out);
                    Logger.debug(this, "Saved " + accepted.acceptedList.size() + " items");
                    ok = true;
                } catch (IOException e) {
                    Logger.error(this, "Error reading to file " + _fileName, e);
                }
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            Logger.debug(this, "Done writing to file");
            return ok;
        }
    }

    /**
     * Returns null when the file cannot be opened, has another version, or fails while reading.
     * The id and checksum are only used together with a successfully read list.
     */
    private AcceptedState loadFile() {
        synchronized (_syncObj) {
            Logger.debug(this, "Reading from file " + _fileName);

            AcceptedState result = null;

            ObjectInputStream in = ContentManager.createReadStream(_fileManager, _fileName);
            String fullListId = null;
            int acceptedChecksum = 0;
            TreePVector<WordAction> list = null;
            if (in != null) {
                try {
                    int ver = in.readInt();
                    if (ver == FILE_VERSION) {
                        fullListId = in.readUTF();
                        acceptedChecksum = in.readInt();
                        list = WordAction.readPersistentListFrom(in);
                        Logger.debug(this, "Loaded " + list.size() + " items");
                    }
                } catch (IOException e) {
                    Logger.error(this, "Error reading from file " + _fileName, e);
                }
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            Logger.debug(this, "Done reading from file");

            if (list != null) {
                result = new AcceptedState(list, acceptedChecksum, fullListId);
            }
            return result;
        }
    }

    /**
     * An immutable snapshot of what the file stores.
     */
    private static class AcceptedState {
        final TreePVector<WordAction> acceptedList;
        final int acceptedChecksum;
        final String fullListId;

        AcceptedState(TreePVector<WordAction> acceptedList, int acceptedChecksum, String fullListId) {
            this.acceptedList = acceptedList;
            this.acceptedChecksum = acceptedChecksum;
            this.fullListId = fullListId;
        }
    }
}
