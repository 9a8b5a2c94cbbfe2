package com.ixnotec.dragon.toolkit.oem.api;

import java.io.File;

/**
 * The platform context seen by the toolkit: files, assets and raw resources.
 */
public interface NMTContext {

    /**
     * Opens a raw resource by id; returns null if it cannot be opened.
     */
    public NMTAssetFileDescriptor openRawResourceFd(int resId);

    /**
     * Opens an asset; returns null if it cannot be opened.
     */
    public NMTAssetFileDescriptor openFd(String filename);

    public File getFilesDir();

    /**
     * Device-wide storage, not tied to this context.
     */
    public File getExternalStorageDirectory();

    /**
     * Lists the asset names under path; never null.
     */
    public String[] listAssets(String path);

    /**
     * The application-wide context; this one itself when it already is that context.
     */
    public NMTContext getAppContext();

    /**
     * Returns the platform context behind this one; platform code casts it.
     */
    public Object getNativeContext();
}
