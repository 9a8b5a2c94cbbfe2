/*
 * Parses an in-memory XML byte buffer into a dictation result and an interpretation result with a
 * SAX reader. The constructor stores the buffer, and parse() must run before the getters return
 * anything but null. A SAX failure is recorded as a message instead of being thrown. Subclasses
 * can supply another handler through getResultHandler.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses XML results with a SAX parser.
 */
public class XMLSaxParser implements XMLParser {

	private DictationResultImpl dictationResult;

	private InterpretationResult _interpResult;

	private byte[] buffer;

	private String errorMsg = "";

	/**
	 * Initializes the SaxParser
	 * 
	 * @param data Data to be parsed into a result
	 */
	public XMLSaxParser(byte[] data) {
		if (data == null) {
			// Null is rejected here so that parse never wraps a null array in a stream.
			throw new IllegalArgumentException("Buffer cannot be null");
		}
		this.buffer = data;
	}
	
	protected ResultsHandler getResultHandler() {
		return new XMLResultsHandler();
	}

	/**
	 * Parse using SaxParser
	 */
	public final void parse() throws IOException {
		
		try {
			// This sets a JVM-wide system property, so XMLReaderFactory uses this driver for every
			// later createXMLReader call in the process.
			System.setProperty("org.xml.sax.driver",
					"org.xmlpull.v1.sax2.Driver");

			InputSource inputstream = new InputSource(new ByteArrayInputStream(
					buffer));
			XMLReader parser = XMLReaderFactory
					.createXMLReader();
			
			ResultsHandler resultsHandler = getResultHandler();
			
			parser.setContentHandler(resultsHandler);
			parser.parse(inputstream);

			// Results are copied from the handler only after parse returns normally.
			this.dictationResult = resultsHandler.getDictationResult();
			this._interpResult = resultsHandler.getInterpretationResult();
		} catch (SAXException me) {
			// On a SAX failure the result fields keep their earlier values, which are null if no
			// parse has succeeded.
			errorMsg = me.getMessage();
		}
	}

	public final DictationResult getDictationResult() {
		return this.dictationResult;
	}

	public final InterpretationResult getInterpretationResult() {
		return this._interpResult;
	}

	public final String getErrorMsg() {
		return errorMsg;
	}

	public final boolean resultIsValid() {
		// An existing but empty dictation result counts as invalid.
		return dictationResult != null && dictationResult.size() > 0;
	}
	
	public static interface ResultsHandler extends ContentHandler {
		public DictationResultImpl getDictationResult();
		
		public InterpretationResult getInterpretationResult();
	}
}
