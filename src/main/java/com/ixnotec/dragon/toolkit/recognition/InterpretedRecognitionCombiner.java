package com.ixnotec.dragon.toolkit.recognition;

/**
 * Used to combine two {@link InterpretedRecognition}s into one.
 */

public interface InterpretedRecognitionCombiner
{
    /**
     * Combine two {@link InterpretedRecognition}s.
     * 
     * @param first
     *            the first {@link InterpretedRecognition}
     * @param second
     *            the second {@link InterpretedRecognition}
     */
    InterpretedRecognition combine(InterpretedRecognition first, InterpretedRecognition second) throws InterpretException;
}
