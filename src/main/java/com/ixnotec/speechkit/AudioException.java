package com.ixnotec.speechkit;

/**
 * Represents a recorder or player audio exception.
 * 
 */
public class AudioException extends TransactionException {

	/**
	 * Serialization version for this exception type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param mesg Message to be used with the exception.
	 */
	public AudioException(String mesg) {
		super(mesg);
	}

}
