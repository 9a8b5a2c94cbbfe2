/*
 * Concrete recognizer built on a NativeVoconImpl for the given file manager, with all callbacks
 * run on one worker thread that is shared by every instance through static fields. The thread is
 * created and started lazily in getWorkerThreadHandler, which also counts each handout, and
 * release decrements that count, stopping and clearing the thread when it reaches zero.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

final class VoconRecognizerImpl extends VoconRecognizerBase {
    private static WorkerThread _workerThread;
    private static int _workerThreadCount;

    private final boolean _hasWorkerThread;
    private boolean _released;

    public VoconRecognizerImpl(FileManager fileMgr) {
        this(fileMgr, null);
    }

    public VoconRecognizerImpl(FileManager fileMgr, NMTHandler wakeUpHandler) {
        super(new NativeVoconImpl(fileMgr), wakeUpHandler);
        Checker.checkArgForNull("fileManager", fileMgr);
        // True only when no handler was supplied, so only such instances decrement the shared
        // thread count on release.
        _hasWorkerThread = wakeUpHandler == null;
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        if (_workerThread == null) {
            _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.vocon.VoconRecognizerImpl");
            _workerThread.start();
        }

        // One count per handout; for example, two instances give a count of 2, and the thread
        // stops on the second release.
        _workerThreadCount++;
        return _workerThread.getHandler();
    }

    @Override
    public void release(ReleaseListener listener) {
        // Repeated release calls do nothing, so the count drops at most once per instance.
        if (!_released) {
            _released = true;

            super.release(listener);

            if (_hasWorkerThread) {
                _workerThreadCount--;
                if (_workerThreadCount == 0) {
                    _workerThread.stop();
                    _workerThread = null;
                    Logger.debug(this, "VoCon worker thread stops and nulls out");
                }
            }
        }
    }
}
