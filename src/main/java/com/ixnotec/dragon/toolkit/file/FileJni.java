package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * <p>Container for passing files to ASR engine through JNI</p>
 */
public final class FileJni {
    /** {@link AssetFileDescriptor} object wrapped by this object */
    private AssetFileDescriptor _fd;

    /** {@link File} object wrapped by this object */
    private final File _file;

    /**
     * <p>Constructor</p>
     */
    public FileJni(File file) {
        // Only the path-based getters return real values for this wrapper; getFD returns null,
        // offset 0 and length -1.
        this._fd = null;
        this._file = file;
    }

    /**
     * <p>Constructor</p>
     */
    public FileJni(AssetFileDescriptor fd) {
        // The descriptor is owned here until close() releases it; getFileName returns null for
        // this wrapper.
        this._fd = fd;
        this._file = null;
    }

    /**
     * <p>Called from JNI code</p>
     * <p>Retrieves {@link FileDescriptor} from wrapped {@link AssetFileDescriptor}</p>
     * @return FileDescriptor
     * @see AssetFileDescriptor#getFileDescriptor()
     */
    public FileDescriptor getFD() {
        return _fd != null ? _fd.getFileDescriptor() : null;
    }

    /**
     * <p>Called from JNI code</p>
     * <p>Retrieves absolute path of wrapped {@link File}</p>
     * @return String
     * @see File#getAbsolutePath()
     */
    public String getFileName() {
        return _file != null ? _file.getAbsolutePath() : null;
    }

    /**
     * <p>Called from JNI code</p>
     * <p>Retrieves starting offset from wrapped {@link AssetFileDescriptor}</p>
     * @return int for the offset in bytes from the start of the file where the input resource begins
     * @see AssetFileDescriptor#getStartOffset()
     */
    public int getStartOffset() {
        // The long offset is narrowed to int, so offsets past Integer.MAX_VALUE wrap to a wrong
        // value.
        return _fd != null ? (int) _fd.getStartOffset() : 0;
    }

    /**
     * <p>Called from JNI code</p>
     * <p>Retrieves length of wrapped {@link AssetFileDescriptor}</p>
     * @return int for declared length the length of the input resource declared by the creator, -1 if to the end of the file
     * @see AssetFileDescriptor#getDeclaredLength()
     */
    public int getLength() {
        // Narrowed to int like the offset; -1 from the descriptor still means the resource runs to
        // the end of the file.
        return _fd != null ? (int) _fd.getDeclaredLength() : -1;
    }

    /**
     * <p>Called from JNI code</p>
     * <p>Closes the wrapped {@link AssetFileDescriptor} and removes reference to it</p>
     */
    public void close() {
        if (this._fd != null) {
            try {
                this._fd.close();
            } catch (IOException e) {
                Logger.error(this, "Error closing file", e);
            }
            // Clearing the reference makes a second close a no-op and turns the getters back into
            // their defaults.
            this._fd = null;
        }
    }
}
