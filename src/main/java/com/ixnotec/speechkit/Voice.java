/*
 * Wraps a voice string that toString returns unchanged when building request parameters.
 */
package com.ixnotec.speechkit;

public class Voice {

	protected String voiceString;

	public Voice(String voice) {
		voiceString = voice;
	}

	@Override
	public String toString() {
		return voiceString;
	}

}
