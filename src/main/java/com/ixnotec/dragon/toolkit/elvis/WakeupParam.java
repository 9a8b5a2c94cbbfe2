package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;

/**
 * Parameter class that represents Wakeup parameters
 */
public class WakeupParam {
	
	/** Default penalty to apply to wakeup hypothesis score. */
    public static final int DEFAULT_PENALTY = 0;

    /** Default minimum necessary duration before command is examined for correct start. */
    public static final int DEFAULT_COMMAND_START_BAILOUT_MS = -1;
    
    /** Default maximum allowed duration before successful command match. */
    public static final int DEFAULT_COMMAND_END_BAILOUT_MS = 900;
    
    /** Default minimum necessary duration of a (done) command match. */
    public static final int DEFAULT_COMMAND_MIN_SPEECH_MS = 200;
    
    /**
     * All fields are final and set only from a Builder. The phrase list is the same reference the
     * caller gave the builder, so later changes to that list show through getPhrases, equals and
     * hashCode.
     */
    private final List<String> _phrases;
    private final WakeupMode _mode;
    private final int _penalty;
    private final int _commandStartBailoutMs;
    private final int _commandEndBailoutMs;
    private final int _commandMinSpeechMs;
    private final boolean _isAutoAdapt;

    /**
     * Creates a new instance with the values of the given builder.
     *  
     * @param builder the builder holding the parameter values
     */
    private WakeupParam(Builder builder) {
        _phrases = builder._phrases;
    	_mode = builder._mode;
    	_penalty = builder._penalty;
        _commandStartBailoutMs = builder._commandStartBailoutMs;
        _commandEndBailoutMs = builder._commandEndBailoutMs;
        _commandMinSpeechMs = builder._commandMinSpeechMs;
        _isAutoAdapt = builder._isAutoAdapt;
    }
        
    List<String> getPhrases() {
    	return _phrases;
    }
    
    WakeupMode getMode() {
    	return _mode;
    }
   
    int getPenalty() {
    	return _penalty;
    }
    
    int getCommandStartBailoutMs() {
    	return _commandStartBailoutMs;
    }
    
    int getCommandEndBailoutMs() {
        return _commandEndBailoutMs;
    }
    
    int getCommandMinSpeechMs() {
        return _commandMinSpeechMs;
    }
    
    boolean isAutoAdapt() {
    	return _isAutoAdapt;
    }

    /**
     * Wakeup mode options.
     */
	public enum WakeupMode {
		WAKEUP_LONG,
		WAKEUP_SHORT,
		WAKEUP_COMMAND,
		WAKEUP_SNAP
	}
 
    /**
     * Builder class to create WakeupParam object.
     * Default values are set in the constructor and can be overridden using the setter methods.
     */
   public static class Builder {
    	private List<String> _phrases;
    	private WakeupMode _mode;
    	private int _penalty;
    	private int _commandStartBailoutMs;
    	private int _commandEndBailoutMs;
    	private int _commandMinSpeechMs;
    	private boolean _isAutoAdapt;
    	
    	/**
    	 * Create a new builder. Default values are set for class members.
    	 * @param phrases The carrier phrases to use in the vocabulary.
    	 */
    	public Builder (List<String> phrases) {
    		_phrases = phrases;
    		// Defaults: LONG mode, penalty 0, start bailout -1, end bailout 900 ms, min speech 200
    		// ms, auto adapt off. The -1 default is the lowest value build accepts.
    		_mode = WakeupMode.WAKEUP_LONG;
    		_penalty = DEFAULT_PENALTY;
    		_commandStartBailoutMs = DEFAULT_COMMAND_START_BAILOUT_MS;
    		_commandEndBailoutMs = DEFAULT_COMMAND_END_BAILOUT_MS;
    		_commandMinSpeechMs = DEFAULT_COMMAND_MIN_SPEECH_MS;
    		_isAutoAdapt = false;
    	}
    	
    	/**
    	 * @param mode See {@link WakeupMode} for options.
    	 */
    	public Builder setMode(WakeupMode mode) {
    		// mode is not checked here or in build, so a null mode passes through to the built
    		// object.
    		_mode = mode;
    		return this;
    	}
    	
    	/**
    	 * @param penalty Value to subtract from acoustic score of a wakeup hypothesis.
    	 */
    	public Builder setPenalty(int penalty) {
    		_penalty = penalty;
    		return this;
    	}
    	
    	/**
    	 * @param commandStartBailoutMs duration minimum before command is examined for correct start
    	 */
    	public Builder setCommandStartBailoutDuration(int commandStartBailoutMs) {
    		_commandStartBailoutMs = commandStartBailoutMs;
    		return this;
    	}
    	
    	/**
    	 * @param commandEndBailoutMs duration maximum allowed before successful command match
    	 */
    	public Builder setCommandEndBailoutDuration(int commandEndBailoutMs) {
    		_commandEndBailoutMs = commandEndBailoutMs;
    		return this;
    	}
    	
    	/**
    	 * @param commandMinSpeechMs minimum necessary duration of a command match
    	 */
    	public Builder setCommandMinSpeechDuration(int commandMinSpeechMs) {
    	    _commandMinSpeechMs = commandMinSpeechMs;
    	    return this;
    	}
    	
    	/**
    	 * Enable auto wakeup adaptation.
    	 */
    	public Builder setAutoAdapt() {
    	    // There is no setter that turns auto adapt off again once it is set on a builder.
    	    _isAutoAdapt = true;
            return this;
        }
    	
    	/**
    	 * Build the WakeupParam. Only necessary parameters will be validated (non-null etc). 
    	 */
    	public WakeupParam build() {
    		// Only phrases is checked for null; an empty phrase list and a null mode both pass.
    		// Start bailout may be -1, its default, while the other two durations must be 0 or
    		// more.
    		Checker.checkArgForNull("phrases", _phrases);
    		Checker.checkArgForCondition("commandStartBailoutMs", ">= -1", _commandStartBailoutMs >= -1);
            Checker.checkArgForCondition("commandEndBailoutMs", ">= 0", _commandEndBailoutMs >= 0);
            Checker.checkArgForCondition("commandMinSpeechMs", ">= 0", _commandMinSpeechMs >= 0);
            return new WakeupParam(this);
    	}
    }
    
	@Override
	public String toString() {
		return "WakeupParam [_phrases=" + _phrases + ", _mode" + _mode
				+ ", _penalty=" + _penalty + ", _commandStartBailoutMs="
				+ _commandStartBailoutMs + ", _commandEndBailoutMs="
				+ _commandEndBailoutMs + ", _commandMinSpeechMs="
				+ _commandMinSpeechMs + ", _isAutoAdapt="
				+ _isAutoAdapt + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same fields that equals compares, so equal params hash equal; 1231 and 1237
		// are the values Boolean.hashCode uses.
		result = prime * result + _commandEndBailoutMs;
		result = prime * result + _commandMinSpeechMs;
		result = prime * result + _commandStartBailoutMs;
		result = prime * result + (_isAutoAdapt ? 1231 : 1237);
		result = prime * result + _penalty;
		result = prime * result + ((_mode == null) ? 0 : _mode.hashCode());
		result = prime * result + ((_phrases != null) ? _phrases.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WakeupParam other = (WakeupParam) obj;
		if (_commandEndBailoutMs != other._commandEndBailoutMs)
			return false;
		if (_commandMinSpeechMs != other._commandMinSpeechMs)
			return false;
		if (_commandStartBailoutMs != other._commandStartBailoutMs)
			return false;
		if (_isAutoAdapt != other._isAutoAdapt)
            return false;
		if (_penalty != other._penalty)
			return false;
		// Enum constants are singletons, so != compares modes correctly, null included.
		if (_mode != other._mode)
			return false;
		if (_phrases == null) {
			if (other._phrases != null)
				return false;
		} else if (!_phrases.equals(other._phrases))
			return false;
		return true;
	}

}
