/*
 * Immutable record of one available model's language, quality label and sample rate.
 */
package com.ixnotec.dragon.toolkit.elvis;

class NativeModelInfo {

	final String language;
	final String quality;
	final int rateKhz;     // sample rate in kHz
		
	NativeModelInfo(String lang, String qual, int rate) {
		this.language = lang;
		this.quality = qual;
		this.rateKhz = rate;
	}
}
