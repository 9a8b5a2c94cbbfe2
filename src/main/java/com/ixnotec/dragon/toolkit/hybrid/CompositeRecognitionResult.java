package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.List;

/**
 * Allows access to intermediate results in a hybrid fashion, for example in the case of concurrent recognition.   
 */
public class CompositeRecognitionResult extends HybridRecognitionResult {

    private final LocalRecognitionResult _rawLocalResult;
    private final List<CloudRecognitionResult> _rawRemoteResults;
    private final CloudRecognitionError _eventualRemoteError;

    CompositeRecognitionResult(LocalRecognitionResult rawLocalResult, List<CloudRecognitionResult> rawRemoteResults, CloudRecognitionError eventualRemoteError, List<String> slotsToUpdate) throws InterpretException {
        // The superclass receives null interpreted results and a null combiner; this type only
        // carries the raw local result, the raw remote results and any remote error handed in
        // here, which callers read through the overridden getters below.
        super(null, null, null, slotsToUpdate);
        _rawLocalResult = rawLocalResult;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getRawRemoteResults.
        _rawRemoteResults = rawRemoteResults;
        _eventualRemoteError = eventualRemoteError;
    }

    /**
     * Extracts the raw local recognition result that was returned by the local recognizer.
     * 
     * @return The raw local recognition result.
     */
    @Override
    public LocalRecognitionResult getRawLocalResult() {
        return _rawLocalResult;
    }

    /**
     * Extracts the list of raw remote recognition results that were returned by the remote recognizer.
     * 
     * @return The list of raw remote recognition results.
     */
    @Override
    public List<CloudRecognitionResult> getRawRemoteResults() {
        return _rawRemoteResults;
    }

    /**
     * Extracts the eventual remote recognition error that was returned by the remote recognizer.
     * 
     * @return The eventual remote recognition error.
     */
    @Override
    public CloudRecognitionError getEventualRemoteError() {
        return _eventualRemoteError;
    }

}
