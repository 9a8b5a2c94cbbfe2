/*
 * Holds the supported VoconLanguage constants and the file-name patterns for acmod and clc data
 * files. The *_REGEX patterns match any such name, and the getMatched* helpers read fields from a
 * Matcher built on them. The get*FileNameRegEx helpers fill the ~token~ placeholders of the
 * *_FORMAT templates to give a pattern narrowed to one language and size or domain. Every helper
 * returns a String or reads a Matcher; none compiles a Pattern itself.
 */
package com.ixnotec.dragon.toolkit.vocon;

import java.util.regex.Matcher;

/**
 * <p>LangSpecs class, provides access to list of supported languages</p>
*/
class LangSpecs {
    /**
     * Groups: 1 leading digits, 2 the size-in-KB digits, 3 a three-letter lowercase language, 4
     * and 5 lowercase words, 6 the digits after 'f', 7 any suffix before '.dat'.
     */
    final static String ACMODFILE_REGEX = "acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat";
    /**
     * Same shape as ACMODFILE_REGEX with the size and language groups turned into literal tokens,
     * so a filled pattern has only five groups and the getMatched* indexes do not apply to it.
     */
    private final static String ACMODFILE_FORMAT = "acmod(\\d+)_~size_kb~_~language~_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat";
    
    /**
     * Groups: 1 three-letter language, 2 lowercase-alphanumeric domain, 3 any suffix; for example
     * clc_ged_abc1_x.dat gives ged, abc1 and _x.
     */
    final static String CLCFILE_REGEX = "clc_([a-z]{3})_([a-z0-9]+)(.*)\\.dat";
    /**
     * Once filled, language and domain are literals, leaving the suffix as the only group.
     */
    private final static String CLCFILE_FORMAT = "clc_~language~_~domain~(.*)\\.dat";
    
    // Supported Languages
    /**
     * VoconLanguage representing French
     */
    public static final VoconLanguage EUROPEAN_FRENCH = new VoconLanguage("frf", "European French");
    
    /**
     * VoconLanguage representing Canadian French
     */
    public static final VoconLanguage CANADIAN_FRENCH = new VoconLanguage("frc", "Canadian French");
    
    /**
     * Finnish
     */
    public static final VoconLanguage FINNISH = new VoconLanguage("fif", "Finnish");
    /**
     * VoconLanguage representing British English
     */
    public static final VoconLanguage BRITISH_ENGLISH = new VoconLanguage("eng", "British English");
    /**
     * VoconLanguage representing Australian English
     */
    public static final VoconLanguage AUSTRALIAN_ENGLISH = new VoconLanguage("ena", "Australian English");
    /**
     * VoconLanguage representing United States English
     */
    public static final VoconLanguage UNITED_STATES_ENGLISH = new VoconLanguage("enu", "United States English");
    /**
     * VoconLanguage representing Japanese
     */
    public static final VoconLanguage JAPANESE = new VoconLanguage("jpj", "Japanese");
    /**
     * VoconLanguage representing Korean
     */
    public static final VoconLanguage KOREAN = new VoconLanguage("kok", "Korean");
    /**
     * VoconLanguage representing European Spanish
     */
    public static final VoconLanguage EUROPEAN_SPANISH = new VoconLanguage("spe", "European Spanish");
    /**
     * VoconLanguage representing Mexican Spanish
     */
    public static final VoconLanguage MEXICAN_SPANISH = new VoconLanguage("spm", "Spanish Mexico");

    /**
     * VoconLanguage representing the US Spanish language
     */
    public static final VoconLanguage US_SPANISH = new VoconLanguage("spu", "US Spanish");
    
    /**
     * VoconLanguage representing Swedish
     */
    public static final VoconLanguage SWEDISH = new VoconLanguage("sws", "Swedish");
    /**
     * VoconLanguage representing Russian
     */
    public static final VoconLanguage RUSSIAN = new VoconLanguage("rur", "Russian");
    /**
     * VoconLanguage representing European Portuguese
     */
    public static final VoconLanguage EUROPEAN_PORTUGUESE = new VoconLanguage("ptp", "European Portuguese");

    /**
     * VoconLanguage representing the Brazilian Portuguese language
     */
    public static final VoconLanguage BRAZILIAN_PORTUGUESE = new VoconLanguage("ptb", "Brazilian Portuguese");

    /**
     * VoconLanguage representing Polish
     */
    public static final VoconLanguage POLISH = new VoconLanguage("plp", "Polish");
    /**
     * VoconLanguage representing German
     */
    public static final VoconLanguage GERMAN = new VoconLanguage("ged", "German");
    /**
     * VoconLanguage representing Dutch
     */
    public static final VoconLanguage DUTCH = new VoconLanguage("dun", "Dutch");
    /**
     * VoconLanguage representing Cantonese Simplified
     */
    public static final VoconLanguage CANTONESE_SIMPLIFIED = new VoconLanguage("cac", "Cantonese Simplified");
    /**
     * VoconLanguage representing Cantonese Traditional
     */
    public static final VoconLanguage CANTONESE_TRADITIONAL = new VoconLanguage("cah", "Cantonese Traditional");
    /**
     * VoconLanguage representing Mandarin Traditional
     */
    public static final VoconLanguage MANDARIN_TRADITIONAL = new VoconLanguage("mnt", "Mandarin Traditional");
    /**
     * VoconLanguage representing Mandarin Simplified
     */
    public static final VoconLanguage MANDARIN_SIMPLIFIED = new VoconLanguage("mnc", "Mandarin Simplified");
    /**
     * VoconLanguage representing Ukrainian
     */
    public static final VoconLanguage UKRAINIAN = new VoconLanguage("uku", "Ukrainian");
    
    /**
     * VoconLanguage representing Danish
     */
    public static final VoconLanguage DANISH = new VoconLanguage("dad", "Danish");
    
    /**
     * VoconLanguage representing Norwegian
     */
    public static final VoconLanguage NORWEGIAN = new VoconLanguage("non", "Norwegian");
    
    /**
     * VoconLanguage representing Italian
     */
    public static final VoconLanguage ITALIAN = new VoconLanguage("iti", "Italian");

    /**
     * VoconLanguage representing Greek
     */
    public static final VoconLanguage GREEK = new VoconLanguage("grg", "Greek");
    
    /**
     * VoconLanguage representing Turkish
     */
    public static final VoconLanguage TURKISH = new VoconLanguage("trt", "Turkish");

    /**
     * Placeholder VoconLanguage for an unspecified language.
     * @hide
     */
    public static final VoconLanguage UNSPECIFIED = new VoconLanguage("xxx", "Unspecified");
    
    /**
     * List of all supported languages
     */
    public static final VoconLanguage[] ALL_LANGUAGES =
        {   CANTONESE_TRADITIONAL,
            EUROPEAN_FRENCH,
            FINNISH,
            BRITISH_ENGLISH,
            AUSTRALIAN_ENGLISH,
            JAPANESE,
            SWEDISH,
            RUSSIAN,
            EUROPEAN_PORTUGUESE,
            POLISH,
            GERMAN,
            DUTCH,
            MANDARIN_TRADITIONAL,
            CANADIAN_FRENCH,
            US_SPANISH,
            UNITED_STATES_ENGLISH,
            EUROPEAN_SPANISH,
            MEXICAN_SPANISH,
            BRAZILIAN_PORTUGUESE,
            UKRAINIAN,
            CANTONESE_SIMPLIFIED,
            DANISH,
            NORWEGIAN,
            ITALIAN,
            MANDARIN_SIMPLIFIED,
            GREEK,
            KOREAN,
            TURKISH,
            UNSPECIFIED 
        };

    static String getAcmodFileNameRegEx(String langId, int sizeKb)
    {
        // For example, langId "enu" and sizeKb 200 give
        // acmod(\d+)_200_enu_([a-z]+)_([a-z]+)_f(\d+)(.*)\.dat. Values are inserted verbatim, so
        // regex characters in them become pattern syntax.
        return ACMODFILE_FORMAT.replace("~language~", langId).replace("~size_kb~", String.valueOf(sizeKb));
    }

    static String getMatchedAcmodFileLanguage(Matcher matcher)
    {
        // Group 3 of ACMODFILE_REGEX; the matcher must have matched already, or Matcher.group
        // throws IllegalStateException.
        return matcher.group(3);
    }

    static String getMatchedAcmodFileSizeKb(Matcher matcher)
    {
        // Returns the digit string of group 2 without parsing it to an int.
        return matcher.group(2);
    }

    static String getClcFileNameRegEx(String langId, String domain)
    {
        // For example, ("ged", "abc1") gives clc_ged_abc1(.*)\.dat, which accepts both
        // clc_ged_abc1.dat and clc_ged_abc1_x.dat.
        return CLCFILE_FORMAT.replace("~language~", langId).replace("~domain~", domain);
    }

    static String getMatchedClcFileLanguage(Matcher matcher)
    {
        // Group 1 of CLCFILE_REGEX, read from a Matcher built on the full pattern after a
        // successful match.
        return matcher.group(1);
    }

    static String getMatchedClcFileDomain(Matcher matcher)
    {
        // Group 2 cannot contain '_', so clc_ged_abc_v2.dat yields abc here, with _v2 left in
        // group 3.
        return matcher.group(2);
    }
}
