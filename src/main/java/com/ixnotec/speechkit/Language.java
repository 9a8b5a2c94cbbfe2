package com.ixnotec.speechkit;

/**
 * Defines a language, which is used when specifying the recognition
 * language for a transaction.
 */
public class Language {

	private String languageString;
	
	
	/**
	 * Creates a new Language object with the specified identifier
	 */
	public Language(final String languageString) {
		// Stored without checks; toString returns it verbatim, and it is sent as the
		// dictation_language argument.
		this.languageString = languageString;
	}
	
	@Override
	public String toString() {
		return languageString;
	}	
}
