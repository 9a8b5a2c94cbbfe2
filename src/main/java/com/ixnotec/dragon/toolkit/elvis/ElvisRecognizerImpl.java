package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Private implementation of ElvisRecognizer interface.
 * Internal use only.
 */
final class ElvisRecognizerImpl extends ElvisRecognizerBase {
    /**
     * One worker thread is shared by every instance that has no external handler, and it is
     * counted by how many such instances requested its handler.
     */
    private static WorkerThread _workerThread = null;
    private static int _workerThreadCount = 0;
    private final boolean _hasWorkerThread;

    private boolean _released;

    /**
     * Creates an instance that uses the internal worker thread.
     *
     * @param fileManager required. Method arguments will be checked for null.
     */
    public ElvisRecognizerImpl(FileManager fileManager) {
        this(fileManager, null);
    }

    /**
     * @param fileManager required. Method arguments will be checked for null.
     * @param externalHandler if specified, that will be internally used as an event handler. Otherwise, it uses the internal worker handler.
     */
    public ElvisRecognizerImpl(FileManager fileManager, NMTHandler externalHandler) {
        super(new NativeElvisImpl(fileManager), externalHandler);
        Checker.checkArgForNull("fileManager", fileManager);
        // Only instances built without an external handler take a share of the shared thread, so
        // only they give one back in release().
        _hasWorkerThread = externalHandler == null;
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        // The thread is created lazily and recreated after the last user releases it. Every call
        // adds one user, so each call must be matched by one release().
        if (_workerThread == null) {
            _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.elvis.ElvisRecognizerImpl");
            _workerThread.start();
        }
        _workerThreadCount++;
        return _workerThread.getHandler();
    }

    @Override
    public void release(ReleaseListener listener) {
        // The flag makes release idempotent: repeated calls release the base once and decrement
        // the shared count at most once per instance.
        if (!_released) {
            _released = true;
            super.release(listener);

            if (_hasWorkerThread) {
                _workerThreadCount--;
                // The last user stops the thread and clears it, so the next request starts a fresh
                // one instead of reusing a stopped thread.
                if (_workerThreadCount == 0) {
                    _workerThread.stop();
                    _workerThread = null;
                }
            }
        }
    }

}
