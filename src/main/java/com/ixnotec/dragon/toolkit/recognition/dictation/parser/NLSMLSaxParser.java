/*
 * Parses NLSML XML bytes by supplying an NLSMLResultsHandler to the generic XMLSaxParser.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

public class NLSMLSaxParser extends XMLSaxParser {

    public NLSMLSaxParser(byte[] xml) {
        super(xml);
    }

    @Override
    protected ResultsHandler getResultHandler() {
        // Returns a new handler on each call, because the handler keeps its parse state in fields.
        return new NLSMLResultsHandler();
    }

}
