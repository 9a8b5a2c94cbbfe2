/*
 * Immutable public pair of a VoconLanguage and a size in kilobytes; toString prints, for example,
 * "English, 512Kb".
 */
package com.ixnotec.dragon.toolkit.vocon;

public final class VoconModelInfo {
    VoconModelInfo(VoconLanguage language, int sizeKb) {
        this.language = language;
        this.sizeKb = sizeKb;
    }

    public final VoconLanguage language;

    /**
     * Size of the model, in Kb
     */
    public final int sizeKb;

    public String toString() {
        return language.toString() + ", " + sizeKb + "Kb";
    }
}
