/*
 * Holds the phrases of one recognition in a list that the parsers fill directly. getText returns
 * the first phrase's text, so the list must hold at least one phrase.
 */
package com.ixnotec.speechkit;

import java.util.ArrayList;
import java.util.List;

class RecognitionImpl implements Recognition {
	
	List< RecognizedPhrase> details;

	
	public RecognitionImpl() {		
		details =  new ArrayList< RecognizedPhrase>();	
	};

	@Override
	public String getText() {
		return details.get(0).getText();			
	}

	
	@Override
	public List< RecognizedPhrase> getDetails() {
		return details;
	}
}
