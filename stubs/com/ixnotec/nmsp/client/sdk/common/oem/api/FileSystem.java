// Stand-in for the NMSP client library's common OEM FileSystem API.
package com.ixnotec.nmsp.client.sdk.common.oem.api;

/**
 * One file of the platform's file system, opened by name; implemented by the platform plug-in.
 */
public interface FileSystem {

    public enum FileMode {
        READ,
        WRITE,
        APPEND
    }

    public boolean open(String filename, FileMode fileMode);

    public void close();

    /**
     * Returns the number of bytes read, or -1 at the end of the file or on error.
     */
    public int read(byte[] buf, int offset, int len);

    /**
     * Returns the number of bytes written, or -1 on error.
     */
    public int write(byte[] buf, int offset, int len);

    public long skip(long count);

    public long size();

    public boolean exist();

    public boolean rename(String newPath);

    public boolean remove();
}
