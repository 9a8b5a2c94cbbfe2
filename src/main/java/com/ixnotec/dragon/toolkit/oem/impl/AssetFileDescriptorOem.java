/*
 * Wraps an Android AssetFileDescriptor so the toolkit can open, measure and close an asset slice
 * through NMTAssetFileDescriptor. IOException from opening or closing is logged, then turned into
 * a null stream or a plain return.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * NMTAssetFileDescriptor over an Android AssetFileDescriptor.
 */
public class AssetFileDescriptorOem implements NMTAssetFileDescriptor {

    private final AssetFileDescriptor _afd;

    public AssetFileDescriptorOem(AssetFileDescriptor afd) {
        // Null is refused here, so the other methods use the wrapped descriptor without checking
        // it.
        _afd = Checker.checkArgForNull("afd", afd);
    }

    @Override
    public FileInputStream createInputStream() {
        try {
            // The stream comes from Android's descriptor, which starts it at the slice's start
            // offset rather than at the start of the file.
            return _afd.createInputStream();
        } catch (IOException e) {
            Logger.error(this, "Unable to open input stream", e);
            return null;
        }
    }

    @Override
    public long getDeclaredLength() {
        return _afd.getDeclaredLength();
    }

    @Override
    public void close() {
        try {
            _afd.close();
        } catch (IOException e) {
            Logger.error(this, "Unable to close file descriptor", e);
        }
    }

    @Override
    public Object getNativeDescriptor() {
        // The same Android object is handed out, so closing it also closes the descriptor behind
        // this wrapper.
        return _afd;
    }
}
