package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;

import java.util.List;

/**
 * Turns a raw recognition result of type T (local or cloud) into an {@link InterpretedRecognition}.
 *
 * @param <T> the raw result type the interpreter reads
 */
public interface RecognitionInterpreter<T> {

    /**
     * Interprets a raw result.
     *
     * @param result the raw result
     * @return the interpreted recognition
     * @throws InterpretException if the result cannot be interpreted
     */
    InterpretedRecognition getInterpretedResult(T result) throws InterpretException;

    /**
     * Tells whether the result needs a cloud recognition as well.
     *
     * @param result the raw result
     * @param thirdPartyParamsOut receives any params the cloud request should carry
     * @return true if the cloud portion is required
     */
    boolean processForCloud(T result, List<DataParam> thirdPartyParamsOut);

    /**
     * Lists the ids of the data (slots, word lists) that the result says must be uploaded again.
     *
     * @param result the raw result
     * @return the ids, never null
     */
    List<String> getUpdateRequiredList(T result);
}
