package com.ixnotec.dragon.toolkit.recognition;

/**
 * Exception thrown if an error occurs while interpreting a recognition result.
 */
public class InterpretException extends Exception {
    /**
     * Fixed so serialized instances stay compatible while the class is unchanged.
     */
    private static final long serialVersionUID = -1017469788112542365L;

    /**
     * Creates an interpretation exception with the specified detail message.
     * 
     * @param detailMsg the detail message providing more specific information about the error.
     */
    public InterpretException(String detailMsg) {
        // Only a message is carried; no cause is chained.
        super(detailMsg);
    }
}
