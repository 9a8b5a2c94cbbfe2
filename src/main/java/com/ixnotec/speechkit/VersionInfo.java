/*
 * Holds constant version strings; VERSION_BUILD is added to the parameters of every text-to-speech
 * request.
 */
package com.ixnotec.speechkit;

class VersionInfo {
	public static final String VERSION_BUILD = "SpeechKit 2.2.1";
	public static final String VERSION = "2.2.1";
}
