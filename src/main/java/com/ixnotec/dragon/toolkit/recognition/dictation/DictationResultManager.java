package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationEditBufferImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.Util;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.DnsBinV1ResultParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.NLSMLSaxParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.ResultParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.XmlResultParser;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

/**
 * A utility class used to create objects of type DictationResult, EditBuffer and InterpretationResult.
 * 
 */
public class DictationResultManager {
    /**
     * A version of createDictationEditBuffer(byte[] data, long sessionId) where
     * the DictationResult data is provided by a DictationResult object instead of by raw byte
     * stream.
     * 
     * @param result
     * @param sessionId
     * @return a DictationEditBuffer instance.
     */
    public static DictationEditBuffer createDictationEditBuffer(DictationResult result, long sessionId) {
        // The cast assumes every DictationResult was made by this toolkit; any other subclass
        // passed in fails here with a ClassCastException before a buffer is built.
        return new DictationEditBufferImpl(Long.MAX_VALUE, (DictationResultImpl) result);
    }

    /**
     * Creates a DictationEditBuffer from a byte array containing dictation results composed by an
     * implementation of ResultParser. <br/>
     * DictationEditBuffers enable editing and repair workflows by providing your application with
     * additional information about the recognition results. The SpeechKit API currently supports
     * editing workflows in two different ways:
     * <ol>
     * <li>Enabling the app to change or confirm and individual word within a recognition result</li>
     * <li>Displaying a list of alternate phrases to be chosen within from the entire recognition
     * result.</li>
     * </ol>
     * 
     * <br/>
     * E.g. you can create a DictationEditBuffer from XML based data, EARS HTTP Dictation Results
     * binary data or data from any other source composed in a format that can be parsed by XmlResultParser or DnsBinV1ResultParser.
     * 
     * @param data
     *            Raw dictation results data, which must contain XML or binary data of your
     *            utterance
     * @param sessionID
     * @return A new instance of DictationEditBuffer, composed from provided data
     * @throws IllegalArgumentException
     *             When input data is detected to have unsupported format
     */
    public static DictationEditBuffer createDictationEditBuffer(byte[] data, long sessionID) throws IllegalArgumentException {
        // The cast cannot fail, because both parsers return results created by this package; a bad
        // buffer has already turned into IllegalArgumentException inside
        // createDictationResultImpl.
        DictationResultImpl result = (DictationResultImpl) createDictationResultImpl(data);
        return new DictationEditBufferImpl(Long.MAX_VALUE, result);
    }

    /**
     * Creates a DictationResult from a byte array containing dictation results composed by an
     * implementation of ResultParser. <br/>
     * DictationResult is a representation of recognition results and can be used for manipulation
     * and display of the full set of results with all possible alternatives.
     * <p>
     * Many applications wish to provide a user "editing" experience which involve changing words,
     * correcting phrases, etc. Creating a <code>DictationResult</code> <em>and </em> a
     * <code>DictationEditBuffer</code> will provide an application with all possible ASR
     * alternatives for user/developer choice.
     * 
     * @param data
     * @return A new instance of DictationResult, composed from provided data
     * @throws IllegalArgumentException
     */
    public static DictationResult createDictationResult(byte[] data) throws IllegalArgumentException {
        return createDictationResultImpl(data);
    }

    /**
     * Creates an InterpretationResult from a byte array containing interpretation results. This
     * representation of interpretation is useful only in instances where you have separately
     * recorded data and sent it to the server through an out of band process that returns
     * interpretation results.
     * <p>
     * This result would include only interpretation information (used to know what the user said
     * and its underlying meaning in terms of application).
     * 
     * @param data
     * @return
     * @throws IllegalArgumentException
     */
    public static InterpretationResult createInterpretationResult(byte[] data) throws IllegalArgumentException {
        // The length is worked out separately so the debug line can be logged even when data is
        // null, before the size check below rejects it.
        final int len = data == null ? 0 : data.length;
        Logger.debug(DictationResultManager.class, "createInterpretationResult(buffer [size: " + len + "] )");
        // Four bytes is the smallest buffer taken as possibly holding results; null and shorter
        // buffers are turned away before any parser is created.
        if (data == null || data.length < 4) {
            Logger.error(DictationResultManager.class, "Cannot parse interpretation results: "
                                                       + "The buffer length is too small to be containing any results.");
            throw new IllegalArgumentException("Cannot parse interpretation results: "
                                               + "The buffer length is too small to be containing any results.");
        }

        InterpretationResult result = null;
        NLSMLSaxParser parser;
        // Any parser failure, checked or unchecked, becomes IllegalArgumentException, so callers
        // only ever need to handle the exception this method declares.
        try {
            parser = new NLSMLSaxParser(data);
            parser.parse();
            result = parser.getInterpretationResult();
        } catch (Exception e) {
            Logger.error(DictationResultManager.class, "Error parsing interpretation result", e);
            throw new IllegalArgumentException("Cannot parse interpretation results: illegal format buffer.");
        }
        return result;
    }

    /**
     * Private implementation of creating a bare bones DictationResult implementation. Shared amongst
     * several public API implementations.
     * 
     * @param data
     * @return
     * @throws IllegalArgumentException
     */
    private static DictationResult createDictationResultImpl(byte[] data) throws IllegalArgumentException {
        final int len = data == null ? 0 : data.length;
        Logger.debug(DictationResultManager.class, "DictationResultImpl(buffer [size: " + len + "] )");
        // This is the same four-byte minimum as for interpretation results, so the header check
        // below can always read the first bytes without a further null or length test.
        if (data == null || data.length < 4) {
            Logger.error(DictationResultManager.class, "Cannot parse dictation results: "
                                                       + "The buffer length is too small to be containing any results.");
            throw new IllegalArgumentException("Cannot parse dictation results: "
                                               + "The buffer length is too small to be containing any results.");
        }

        ResultParser parser = null;
        // Both choosing the parser and parsing are inside the try block, so any failure, including
        // a parser that throws at runtime, comes out as IllegalArgumentException. The cause is not
        // kept, so the original exception is lost to the caller.
        try {
            parser = getParserBasedOnHeader(data);
            return parser.parse();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse dictation results: illegal format buffer.");
        }

    }

    private static ResultParser getParserBasedOnHeader(byte[] data) {
        ResultParser parser;

        // We need to figure out which type of results we are dealing with.
        // Currently we support XML and DNS binary. If the header of the byte String
        // starts with '<?xml' then we can expect and XML encoded string.

        if (data.length > 20) {
            // Only the first 20 bytes are decoded. ISO-8859-1 turns each byte into exactly one
            // char, so any binary data can be inspected this way without a decoding error.
            String beginTag = Util.constructByteEncodedString(data, 0, 20, "ISO-8859-1");
            // A buffer that merely contains "<?" and "xml" somewhere in its first 20 characters is
            // also treated as XML, which lets a leading byte-order mark or whitespace through.
            if (beginTag.startsWith("<?xml") || (beginTag.indexOf("<?") > -1 && beginTag.indexOf("xml") > -1)) {
                Logger.debug(DictationResultManager.class, "Detected xml results. Using xml parser.");
                parser = new XmlResultParser(data);
                return parser;
            }
        }
        // Buffers of 20 bytes or fewer never reach the XML check, so a short XML document is given
        // to the binary parser and fails there as an illegal format.
        Logger.debug(DictationResultManager.class, "Detected binary results. Using binary parser.");
        parser = new DnsBinV1ResultParser(data);
        return parser;
    }
}
