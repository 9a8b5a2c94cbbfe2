/*
 * A plain holder for a language code and a sample rate, which start as null and -1.
 */
package com.ixnotec.dragon.toolkit.elvis;

class BinFileParametersJni {
	public String _languageCode;
	public int _sampleRate;

	BinFileParametersJni() {
		this._languageCode = null;
		this._sampleRate = -1;
	}
}
