/*
 * Picks the native engine from Engine: Expressive for VOCALIZER_EXPRESSIVE, Automotive for
 * anything else. When no worker handler is passed, it starts its own WorkerThread whose handler
 * serves as the worker. Both release overrides stop that thread after the base class has posted
 * the native destroy.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

final class VocalizerImpl extends VocalizerBase
{
    private WorkerThread _workerThread;

    public VocalizerImpl(Vocalizer.Engine engine, FileManager fileManager) {
        this(engine, fileManager, (NMTHandler)null);
    }
    
    public VocalizerImpl(Vocalizer.Engine engine, FileManager fileManager, NMTHandler workerThreadHandler) {
        super ((engine == Vocalizer.Engine.VOCALIZER_EXPRESSIVE) 
                ? (new NativeVocalizerExpressiveImpl(fileManager)) 
                : (new NativeVocalizerAutomotiveImpl(fileManager)), workerThreadHandler);
        // The null check runs only after the native engine has been built with fileManager,
        // because super must come first.
        Checker.checkArgForNull("fileManager", fileManager);
    }

    /**
     * @see {@link Vocalizer#release()}
     */
    @Override
    public void release() {
        // super.release() calls release(null), which dispatches to the override below and stops
        // the thread. The check that follows then finds the field already null.
        super.release();
        // The field is set only when this instance created its own thread. A caller-supplied
        // handler is left running.
        if(_workerThread != null) {
            _workerThread.stop();
            _workerThread = null;
        }
    }

    /**
     * @see {@link Vocalizer#release(ReleaseListener)}
     */
    @Override
    public void release(ReleaseListener listener) {
        super.release(listener);
        if(_workerThread != null) {
            _workerThread.stop();
            _workerThread = null;
        }
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        // Called from the base constructor. _workerThread has no initializer, so the value
        // assigned here survives the rest of construction.
        _workerThread = Factory.createWorkerThread(getClass().getName());
        _workerThread.start();
        return _workerThread.getHandler();
    }
}
