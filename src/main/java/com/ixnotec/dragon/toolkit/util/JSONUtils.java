package com.ixnotec.dragon.toolkit.util;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements utility methods for working with JSONObjects in java.
 */
public class JSONUtils {
    /**
     * Save a JSONObject to a File. This method will open an OutputStream for writing to the file
     * and close it when done.
     * 
     * @see #saveToStream(JSONObject, OutputStream)
     * 
     * @param json
     *            The JSONObject to save.
     * @param file
     *            The file to save the JSONObject to.
     * @throws IOException
     *             If there are problems saving the JSONObject to the file.
     * @throws JSONException
     *             If there are problems converting the JSONObject to a string.
     */
    public static void saveToFile(JSONObject json, File file) throws IOException, JSONException {
        Checker.checkArgForNull("file", file);
        // create the stream and send it on its way
        FileOutputStream fos = new FileOutputStream(file);
        // saveToStream takes ownership of fos and closes it, even when writing throws.
        saveToStream(json, fos);
    }
    
    /**
     * Save a JSONObject to an OutputStream. The stream is closed when the method returns. The
     * JSONObject is converted to a string before writing it to the stream.
     * 
     * @see JSONObject#toString()
     * @see OutputStreamWriter
     * 
     * @param json
     *            The JSONObject to save.
     * @param os
     *            The stream to save the JSONObject to.
     * @throws IOException
     *             If there are problems saving the JSONObject to the stream.
     * @throws JSONException
     *             If there are problems converting the JSONObject to a string.
     */
    public static void saveToStream(JSONObject json, OutputStream os) throws IOException, JSONException {
        // These checks run before the try, so a null argument throws without closing os.
        Checker.checkArgForNull("json", json);
        Checker.checkArgForNull("os", os);
        OutputStreamWriter osw = null;
        try {
            // create the string writer
            osw = new OutputStreamWriter(os);
            // write the JSONObject to the stream
            osw.write(json.toString());
        } finally {
            // Closing the writer flushes its buffered characters and closes os as well. Closing os
            // alone could lose text still held in the writer. The else branch only runs if the
            // writer was never created.
            if (osw != null) {
                osw.close();
            } else if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Create a JSONObject from a File. This method will open an InputStream for the file reading and
     * close it when done.
     * 
     * @see #readFromStream(InputStream)
     * 
     * @param file
     *            The file to read from.
     * @return JSONObject read from the file.
     * @throws IOException
     *             If there are problems reading the file.
     * @throws JSONException
     *             If there are problems creating the JSONObject from the file.
     */
    public static JSONObject readFromFile(File file) throws IOException, JSONException {
        Checker.checkArgForNull("file", file);
        // readFromStream closes the FileInputStream in every case.
        return readFromStream(new FileInputStream(file));
    }
    
    /**
     * Create a JSONObject from an InputStream. The stream is always closed when the method returns.
     * 
     * @param is
     *            The stream to read.
     * @return JSONObject read from the stream.
     * @throws IOException
     *             If there are problems reading the stream.
     * @throws JSONException
     *             If there are problems creating the JSONObject from the stream.
     */
    public static JSONObject readFromStream(InputStream is) throws IOException, JSONException {
        // Checked before the try, so a null stream throws before any read or close.
        Checker.checkArgForNull("is", is);
        // buffer to start collecting the data from the stream
        StringBuffer strBuf = new StringBuffer();
        InputStreamReader inputStreamReader = null;
        try {
            // Uses the platform default charset, matching saveToStream.
            inputStreamReader = new InputStreamReader(is);
            // buffer to use while receiving
            char[] buf = new char[1024];
            int count = 0;
            // read until everything is received
            while ((count = inputStreamReader.read(buf)) > 0) {
                // append to the collected data
                strBuf.append(buf, 0, count);
            }
            // The finally block closes the reader again; a second close of a closed reader has no
            // effect.
            inputStreamReader.close();
        } finally {
            if (inputStreamReader != null) {
                inputStreamReader.close();
            } else if (is != null) {
                is.close();
            }
        }
        // Parsing happens after the stream is closed, so a JSONException never leaves it open. An
        // empty stream gives an empty string, which JSONObject rejects with JSONException.
        return new JSONObject(strBuf.toString());
    }
}
