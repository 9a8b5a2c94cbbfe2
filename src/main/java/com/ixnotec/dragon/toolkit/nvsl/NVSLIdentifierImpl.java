package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Implements {@link NVSLIdentifier}. Do not instantiate a NVSLIdentifier from this class directly within the application; use
 * {@link NVSLIdentifier#createNVSLIdentifier(FileManager)} or {@link NVSLIdentifier#createNVSLIdentifier(FileManager, NMTHandler)}
 * to construct a NVSLIdentifier instead. An NVSLIdentifier instance should be released with
 * {@link #release()} or {@link #release(com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier.ReleaseListener)} when the
 * application ends.
 * 
 */
final class NVSLIdentifierImpl extends NVSLIdentifierBase
{
    // Worker thread shared by all instances created without a handler
    private static WorkerThread _workerThread;
    /**
     * Counts identifiers using the shared thread; the thread is stopped when this falls back to
     * zero. Neither static field is synchronized.
     */
    private static int _workerThreadCount;
    
    /**
     * Makes release idempotent, so a second call does not lower the shared count again.
     */
    private boolean _released;
    /**
     * Only instances made without a handler hold a share of the worker thread and give it back on
     * release.
     */
    private final boolean _hasWorkerThread;


    /**
     * Constructs an NVSLIdentifierImpl instance with a {@link FileManager}. The {@link NVSLIdentifier} will run on
     * a shared worker thread.
     * <p>
     * This is equivalent to calling {@code NVSLIdentifierImpl(filemanager, null)}
     * .
     * 
     * @param filemanager
     *            A {@link FileManager} instance.
     */
    public NVSLIdentifierImpl(FileManager filemanager)
    {
        this(filemanager, null);
    }


    /**
     * Constructs an NVSLIdentifierImpl instance with a {@link FileManager} and an
     * {@link NMTHandler}.
     * <p>
     * When the application ends, the {@code NVSLIdentifierImpl} should be {@code release}d.
     * 
     * @param filemanager
     *            A {@link FileManager} instance. Must not be <b>null</b>
     * @param handler
     *            An {@link NMTHandler} instance where all methods should be called. If <b>null</b>, the NVSLIdentifier will
     *            run on a shared worker thread.
     */
    public NVSLIdentifierImpl(FileManager filemanager, NMTHandler handler)
    {
        // The base constructor runs before the null check on filemanager.
        super(filemanager, handler);
        Checker.checkArgForNull("fileManager", filemanager);
        _hasWorkerThread = (handler == null);
    }

    /**
     * Starts the shared thread on first use and counts one more user on every call.
     */
    @Override
    protected NMTHandler getWorkerThreadHandler()
    {
        if (_workerThread == null) 
        {
            _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifierImpl");
            _workerThread.start();
        }
        // Counted on every call, while release lowers the count at most once per instance; more
        // than one call per instance keeps the thread alive.
        _workerThreadCount++;
        return _workerThread.getHandler();
    }


    @Override
    public void release()
    {
        // Only the first release does anything; later calls return at once.
        if (!_released){
            _released = true;
            // Base release runs before the shared thread may be stopped.
            super.release();
            
            if (_hasWorkerThread){
                _workerThreadCount--;            
                // The last user stops the thread and clears it, so the next getWorkerThreadHandler
                // call creates a new one.
                if (_workerThreadCount == 0) {
                    _workerThread.stop();
                    _workerThread = null;
                }
            }
        }
    }
}
