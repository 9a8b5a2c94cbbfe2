package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Read-only view of a zip file, such as an expansion file, read from its central directory.
 * Entries stored without compression can be opened in place as AssetFileDescriptors.
 */
public class FileZip {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int EOCD_SIZE = 22;
    private static final int MAX_COMMENT = 0xffff;

    /**
     * One entry of the zip.
     */
    public static final class ZipEntryRO {
        /** Name of the entry inside the zip, with '/' separators. */
        public final String mFileName;
        /** 0 when stored without compression. */
        final int mMethod;
        final long mUncompressedLength;
        /** Offset of the entry's data in the zip file. */
        final long mOffset;

        ZipEntryRO(String fileName, int method, long uncompressedLength, long offset) {
            mFileName = fileName;
            mMethod = method;
            mUncompressedLength = uncompressedLength;
            mOffset = offset;
        }
    }

    private final File _file;
    private final LinkedHashMap<String, ZipEntryRO> _entries = new LinkedHashMap<String, ZipEntryRO>();

    /**
     * Reads the directory of the zip.
     *
     * @throws IOException if the file cannot be read or is not a zip file
     */
    public FileZip(String zipFileName) throws IOException {
        _file = new File(zipFileName);
        // Each descriptor opened later reopens the file, so this handle is closed even when the
        // directory is corrupt.
        RandomAccessFile raf = new RandomAccessFile(_file, "r");
        try {
            readDirectory(raf);
        } finally {
            raf.close();
        }
    }

    /**
     * The entries whose name starts with path (all entries for ""), or null if there are none.
     * Directory entries are left out.
     */
    public ZipEntryRO[] getEntriesAt(String path) {
        ArrayList<ZipEntryRO> list = new ArrayList<ZipEntryRO>();
        for (ZipEntryRO entry : _entries.values()) {
            if (entry.mFileName.startsWith(path) && !entry.mFileName.endsWith("/")) {
                list.add(entry);
            }
        }
        // Null, not an empty array, when nothing matches, so callers must check before iterating.
        return list.isEmpty() ? null : list.toArray(new ZipEntryRO[list.size()]);
    }

    /**
     * Opens the named entry in place; null if it is missing or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = _entries.get(assetPath);
        if (entry == null) {
            return null;
        }
        // Only a stored entry is one contiguous byte range of the file.
        if (entry.mMethod != 0) {
            Logger.warn(this, "Zip entry " + assetPath + " is compressed and cannot be opened in place");
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(_file, ParcelFileDescriptor.MODE_READ_ONLY);
            // For a stored entry the data length equals the uncompressed length, so the descriptor
            // spans exactly the entry's bytes.
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mUncompressedLength);
        } catch (FileNotFoundException e) {
            Logger.error(this, "Unable to open " + _file, e);
            return null;
        }
    }

    private void readDirectory(RandomAccessFile raf) throws IOException {
        final long length = raf.length();
        if (length < EOCD_SIZE) {
            throw new IOException("Not a zip file: " + _file);
        }
        // The end record sits at the end, followed only by an optional comment.
        final int scanLength = (int) Math.min(length, EOCD_SIZE + MAX_COMMENT);
        final byte[] tail = new byte[scanLength];
        raf.seek(length - scanLength);
        raf.readFully(tail);
        int eocd = -1;
        // Starts at the last offset where a whole record fits and moves back, so the record
        // nearest the end wins.
        for (int i = scanLength - EOCD_SIZE; i >= 0; i--) {
            if (readInt(tail, i) == EOCD_SIGNATURE) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("No zip directory in " + _file);
        }
        // Offsets 10, 12 and 16 of the end record hold the entry count, directory size and
        // directory offset; the mask reads the 32-bit fields as unsigned.
        final int entryCount = readShort(tail, eocd + 10);
        final long dirSize = readInt(tail, eocd + 12) & 0xffffffffL;
        final long dirOffset = readInt(tail, eocd + 16) & 0xffffffffL;
        if (dirOffset + dirSize > length) {
            throw new IOException("Corrupt zip directory in " + _file);
        }

        final byte[] dir = new byte[(int) dirSize];
        raf.seek(dirOffset);
        raf.readFully(dir);

        final byte[] local = new byte[30];
        int pos = 0;
        for (int i = 0; i < entryCount; i++) {
            // 46 is the fixed size of a directory header before its name.
            if (pos + 46 > dir.length || readInt(dir, pos) != CENTRAL_SIGNATURE) {
                throw new IOException("Corrupt zip entry " + i + " in " + _file);
            }
            final int method = readShort(dir, pos + 10);
            final long uncompressed = readInt(dir, pos + 24) & 0xffffffffL;
            final int nameLength = readShort(dir, pos + 28);
            final int extraLength = readShort(dir, pos + 30);
            final int commentLength = readShort(dir, pos + 32);
            final long localOffset = readInt(dir, pos + 42) & 0xffffffffL;
            final String name = new String(dir, pos + 46, nameLength, Charset.forName("UTF-8"));

            // The data follows the local header, whose name and extra field lengths may differ
            // from the directory's.
            raf.seek(localOffset);
            raf.readFully(local);
            if (readInt(local, 0) != LOCAL_SIGNATURE) {
                throw new IOException("Corrupt local header of " + name + " in " + _file);
            }
            // 30 is the fixed local header size, and offsets 26 and 28 hold its own name and extra
            // lengths. Example: a header at 1000 with a 12-byte name and no extra puts the data at
            // 1042.
            final long dataOffset = localOffset + 30 + readShort(local, 26) + readShort(local, 28);

            // A repeated name replaces the earlier entry but keeps its first position in iteration
            // order.
            _entries.put(name, new ZipEntryRO(name, method, uncompressed, dataOffset));
            pos += 46 + nameLength + extraLength + commentLength;
        }
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] b, int off) {
        // Little-endian 32 bits; values from 2^31 up come out negative, so callers mask them to
        // long.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }
}
