/*
 * Adapts an Android Context to NMTContext. Assets and raw resources come back wrapped in
 * AssetFileDescriptorOem, and lookup or I/O failures are logged and turned into null or an empty
 * array rather than thrown. The wrapped Context is kept for the object's life and is handed out by
 * getNativeContext.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.IOException;

/**
 * NMTContext over an Android Context.
 */
public class ContextOem implements NMTContext {

    private final Context _context;

    public ContextOem(Object context) {
        // The parameter is Object so the API package needs no Android types; anything that is not
        // a Context, null included, fails here before the cast.
        Checker.checkArgForCondition("context", "an android.content.Context", context instanceof Context);
        _context = (Context) context;
    }

    @Override
    public NMTAssetFileDescriptor openRawResourceFd(int resId) {
        try {
            AssetFileDescriptor afd = _context.getResources().openRawResourceFd(resId);
            // A null descriptor gives null rather than a wrapper, because AssetFileDescriptorOem
            // rejects null.
            return afd != null ? new AssetFileDescriptorOem(afd) : null;
        } catch (Resources.NotFoundException e) {
            Logger.error(this, "Unable to open raw resource " + resId, e);
            return null;
        }
    }

    @Override
    public NMTAssetFileDescriptor openFd(String filename) {
        try {
            // A missing asset shows up as IOException and gives null, so callers must check the
            // result.
            return new AssetFileDescriptorOem(_context.getAssets().openFd(filename));
        } catch (IOException e) {
            Logger.error(this, "Unable to open asset " + filename, e);
            return null;
        }
    }

    @Override
    public File getFilesDir() {
        return _context.getFilesDir();
    }

    @Override
    public File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public String[] listAssets(String path) {
        try {
            String[] list = _context.getAssets().list(path);
            // Keeps listAssets' never-null promise: a null listing and a failed listing both give
            // an empty array.
            return list != null ? list : new String[0];
        } catch (IOException e) {
            Logger.error(this, "Unable to list assets in " + path, e);
            return new String[0];
        }
    }

    @Override
    public NMTContext getAppContext() {
        Context appContext = _context.getApplicationContext();
        // Returns this when the application context is absent or is this same Context, so no
        // second wrapper is made for it.
        return (appContext == null || appContext == _context) ? this : new ContextOem(appContext);
    }

    @Override
    public Object getNativeContext() {
        return _context;
    }
}
