/*
 * Tests three OEM plugins in one method: MiscSystemOEM's HMAC-SHA1 and UUID helpers, LogFactory
 * writing to the Android log, and FileSystemOEM storing a file in the data directory. The file
 * steps run in order on one FileSystemOEM, closing after each write: a file absent at first is
 * created by WRITE, extended by APPEND, read back and removed.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixnotec.nmsp.client.sdk.common.oem.api.FileSystem;
import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OemPluginsTest {

    /**
     * Each byte becomes two lowercase hex digits; %02x zero-pads values below 16, and for a
     * negative byte the formatter adds 256, so every byte gives exactly two characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void pluginsSignLogAndStoreFiles() throws Exception {
        // Signing: RFC 2202 test case 2, whole message and from an offset.
        MiscSystemOEM misc = new MiscSystemOEM();
        byte[] key = "Jefe".getBytes("UTF-8");
        byte[] message = "what do ya want for nothing?".getBytes("UTF-8");
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex(misc.HMAC_SHA1_impl(key, message)));
        byte[] prefixed = ("XYZ" + new String(message, "UTF-8")).getBytes("UTF-8");
        // The three-argument form signs from the given offset, so skipping the 3-byte "XYZ" prefix
        // must give the same MAC as the bare message.
        assertArrayEquals(misc.HMAC_SHA1_impl(key, message), misc.HMAC_SHA1_impl(key, prefixed, 3));
        // A null key yields an empty array rather than an exception.
        assertEquals(0, misc.HMAC_SHA1_impl(null, message).length);
        // 36 characters is the textual UUID form: 32 hex digits and four hyphens.
        assertEquals(36, misc.newUUID_impl().length());

        // Logging goes to the Android log under the class's name.
        LogFactory.getLog(OemPluginsTest.class).error("endpointer lost");
        // The entry is logged under tag "NMSP" with the class's simple name and a colon before the
        // message; the last entry is read because earlier ones may share the tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NMSP");
        assertEquals("OemPluginsTest: endpointer lost", logs.get(logs.size() - 1).msg);

        // Files live in the data directory (the build makes it and points ANDROID_DATA at it).
        File dataDir = Environment.getDataDirectory();
        String name = "nmsp-test.bin";
        FileSystemOEM file = new FileSystemOEM();
        // READ fails on a file that does not exist yet, so the test starts without a leftover
        // file.
        assertFalse(file.open(name, FileSystem.FileMode.READ));
        assertTrue(file.open(name, FileSystem.FileMode.WRITE));
        assertEquals(5, file.write("Hallo".getBytes("UTF-8"), 0, 5));
        file.close();
        // APPEND keeps the 5 bytes already written, so the size becomes 5 + 6 = 11.
        assertTrue(file.open(name, FileSystem.FileMode.APPEND));
        assertEquals(6, file.write(" Welt!".getBytes("UTF-8"), 0, 6));
        file.close();
        assertTrue(file.open(name, FileSystem.FileMode.READ));
        assertEquals(11, file.size());
        byte[] buf = new byte[32];
        // read returns the 11 bytes available even though the buffer offers 32.
        assertEquals(11, file.read(buf, 0, buf.length));
        assertEquals("Hallo Welt!", new String(buf, 0, 11, "UTF-8"));
        assertTrue(file.remove());
        assertFalse(new File(dataDir, name).exists());
    }
}
