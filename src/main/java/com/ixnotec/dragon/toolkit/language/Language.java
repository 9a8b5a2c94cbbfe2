package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisLanguage;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerLanguage;
import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

import java.util.Locale;

/**
 * Provides methods for manipulating language identifiers.
 */
public class Language {

    /**
     * Returns the Elvis name for this language.
     * @return The Elvis name for this language.
     */
    public ElvisLanguage getElvisLanguage() {
        return this._elvisLanguage;
    }

    /**
     * May be null; equals and hashCode treat a null engine language as a valid value.
     */
    private final ElvisLanguage _elvisLanguage;

    /**
     * Returns the Vocalizer name for this language.
     * @return The Vocalizer name for this language.
     */
    public VocalizerLanguage getVocalizerLanguage() {
        return this._vocalizerLanguage;
    }

    private final VocalizerLanguage _vocalizerLanguage;

    /**
     * Returns the Vocon name for this language.
     * @return The Vocon name for this language.
     */
    public VoconLanguage getVoconLanguage() {
        return this._voconLanguage;
    }

    private final VoconLanguage _voconLanguage;

    /**
     * Backs both getCloudLanguage and getGrammarLanguage, so the two always agree. It must be
     * non-null because equals and hashCode dereference it.
     */
    private final String _grammarLanguage;

    /**
     * Used only by toString and ignored by equals and hashCode.
     */
    private final String _desc;

    /**
     * Returns the Cloud name for this language.
     * @return The Cloud name for this language.
     */
    public String getCloudLanguage() {
        return this._grammarLanguage;
    }

    /**
     * Returns the grammar language name for this language.
     * @return The grammar language name for this language.
     */
    public String getGrammarLanguage() {
        return this._grammarLanguage;
    }

    /**
     * Package-private, so instances come only from code in this package.
     */
    Language(ElvisLanguage elvisLang, VocalizerLanguage vocLang, VoconLanguage vocon, String grammarLanguage,
             String desc) {
        this._elvisLanguage = elvisLang;
        this._vocalizerLanguage = vocLang;
        this._voconLanguage = vocon;
        this._grammarLanguage = grammarLanguage;
        this._desc = desc;
    }

    /**
     * Converts a locale to a grammar language ID.
     * 
     * @param locale the locale to be converted
     * @return the grammar language ID (such as fra-FRA), or null if the locale is not supported
     */
    public static String getGrammarLanguage(Locale locale) {
        return GrammarLanguage.getGrammarLanguage(locale);
    }

    /**
     * Returns the string representation of this language.
     * @return The string representation of this language.
     */
    @Override
    public String toString() {
        return this._desc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (that == null) {
            return false;
        } else if (that instanceof Language) {
            Language tl = (Language) that;
            // The grammar language is compared with a plain equals call, so it must not be null.
            // The engine languages go through a comparison that accepts nulls.
            return (this._grammarLanguage.equals(tl._grammarLanguage)) &&
                    (ObjectUtils.compareObjects(this._elvisLanguage, tl._elvisLanguage)) &&
                    (ObjectUtils.compareObjects(this._vocalizerLanguage, tl._vocalizerLanguage)) &&
                    (ObjectUtils.compareObjects(this._voconLanguage, tl._voconLanguage));
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Summing the parts keeps this consistent with equals, and each null engine language
        // contributes 0.
        return this._grammarLanguage.hashCode() + (this._elvisLanguage != null ? this._elvisLanguage.hashCode() : 0) +
                (this._vocalizerLanguage != null ? this._vocalizerLanguage.hashCode() : 0) +
                (this._voconLanguage != null ? this._voconLanguage.hashCode() : 0);
    }
}
