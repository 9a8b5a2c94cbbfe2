package com.ixnotec.dragon.toolkit.elvis;

/**
 * This object contains the recognition model characteristics.
 */
public final class ElvisModelInfo {
	/**
	 * The language of the model.
	 */
    public final ElvisLanguage language;
    /**
     * The quality of the model.
     */
    public final String quality;
    /**
     * The sampling rate of the model (in Hz).
     */
    public final int frequencyHz;

    /* package */ ElvisModelInfo(ElvisLanguage language, String quality, int frequencyHz) {
        // No null checks are made here; toString calls language.toString(), so a null language
        // would throw there.
        this.language = language;
        this.quality = quality;
        this.frequencyHz = frequencyHz;
    }
    
    /**
     * Textual representation of this object
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Uses the language description, not its unique name. The output looks like
        // "<description>, <quality>, 16000Hz".
        builder.append(language.toString());
        builder.append(", ");
        builder.append(quality);
        builder.append(", ");
        builder.append(frequencyHz);
        builder.append("Hz");
        return builder.toString();
    }
}
