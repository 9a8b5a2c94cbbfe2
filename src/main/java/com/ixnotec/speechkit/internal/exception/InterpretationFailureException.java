/*
 * Checked exception that carries only a message string, with no cause or extra fields.
 */
package com.ixnotec.speechkit.internal.exception;

public class InterpretationFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public InterpretationFailureException(String message) {
		super(message);
	}
	
}
