package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisLanguage;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerLanguage;
import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

/**
 * Defines specifications for a language.
 */
public class Languages extends LangSpecs {
    /**
     * Gets the language specifications for a specific Elvis language.
     * @param elvisLang The Elvis language.
     * @return The language specifications.
     */
    public static Language lookupFromElvisLanguage(ElvisLanguage elvisLang) {
        // Returns the first match in ALL_LANGUAGES order, or null if none matches. An entry with a
        // null Elvis language would throw here.
        for (Language l : Languages.ALL_LANGUAGES) {
            if (l.getElvisLanguage().equals(elvisLang)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Gets the language specifications for a specific Vocalizer language.
     * @param vocLang The Vocalizer language.
     * @return The language specifications.
     */
    public static Language lookupFromVocalizerLanguage(VocalizerLanguage vocLang) {
        // Same scan as the Elvis lookup; an entry with a null Vocalizer language would throw.
        for (Language l : Languages.ALL_LANGUAGES) {
            if (l.getVocalizerLanguage().equals(vocLang)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Gets the language specifications for a specific Vocon language.
     * @param vocon language
     * @return The language specifications.
     */
    public static Language lookupFromVoconLanguage(VoconLanguage vocon) {
        // Same scan; an entry with a null Vocon language would throw.
        for (Language l : Languages.ALL_LANGUAGES) {
            if (l.getVoconLanguage().equals(vocon)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Gets the language specifications for a specific Cloud language.
     * @param cloudLanguage The Cloud language.
     * @return The language specifications.
     */
    public static Language lookupFromCloudLanguage(String cloudLanguage) {
        // Reads the same field as lookupFromGrammarLanguage, so both methods return the same entry
        // for the same string.
        for (Language language : Languages.ALL_LANGUAGES) {
            if (language.getCloudLanguage().equals(cloudLanguage)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, for example "fra-FRA" and not "fra-fra".
     */
    public static Language lookupFromGrammarLanguage(String grammarLang) {
            for ( Language l : Languages.ALL_LANGUAGES ) {
                if (l.getGrammarLanguage().equals(grammarLang) ) {
                    return l;
                }
            }
            return null;
    }
}
