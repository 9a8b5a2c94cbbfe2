/*
 * Declares a fixed table of languages as Language constants and lists them all in ALL_LANGUAGES.
 * Each row passes the Elvis, Vocalizer and Vocon language, then a grammar code and a display name.
 * The fields are all public static final and are created once when the class initialises.
 * ALL_LANGUAGES holds all 27 constants in declaration order. The class is package-private, so only
 * code in this package can reach the table.
 */
package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

/**
 * The languages the toolkit knows, each tying the Elvis, Vocalizer and Vocon language to its grammar
 * code (as GrammarLanguage builds it from a locale). An engine without the language gets its
 * UNSPECIFIED language, so no engine language is null.
 */
class LangSpecs {

    /**
     * Arguments keep one order in every row: Elvis, Vocalizer and Vocon language first, then the
     * grammar code, then the display name. The grammar code joins a lowercase three-letter
     * language part and an uppercase three-letter region part with a hyphen, as in deu-DEU.
     */
    public static final Language GERMAN = new Language(ElvisRecognizer.Languages.GERMAN,
            Vocalizer.Languages.GERMAN, VoconRecognizer.Languages.GERMAN, "deu-DEU", "German");

    /**
     * The three English rows share the language part eng and differ only in the region part (USA,
     * GBR, AUS), so the region alone tells them apart.
     */
    public static final Language UNITED_STATES_ENGLISH = new Language(ElvisRecognizer.Languages.UNITED_STATES_ENGLISH,
            Vocalizer.Languages.UNITED_STATES_ENGLISH, VoconRecognizer.Languages.UNITED_STATES_ENGLISH, "eng-USA", "United States English");

    public static final Language BRITISH_ENGLISH = new Language(ElvisRecognizer.Languages.BRITISH_ENGLISH,
            Vocalizer.Languages.BRITISH_ENGLISH, VoconRecognizer.Languages.BRITISH_ENGLISH, "eng-GBR", "British English");

    public static final Language AUSTRALIAN_ENGLISH = new Language(ElvisRecognizer.Languages.AUSTRALIAN_ENGLISH,
            Vocalizer.Languages.AUSTRALIAN_ENGLISH, VoconRecognizer.Languages.AUSTRALIAN_ENGLISH, "eng-AUS", "Australian English");

    public static final Language EUROPEAN_SPANISH = new Language(ElvisRecognizer.Languages.EUROPEAN_SPANISH,
            Vocalizer.Languages.EUROPEAN_SPANISH, VoconRecognizer.Languages.EUROPEAN_SPANISH, "spa-ESP", "European Spanish");

    /**
     * Vocon gets MEXICAN_SPANISH here rather than a Latin American constant, so picking this
     * language runs Vocon with Mexican Spanish while the grammar code stays spa-XLA.
     */
    public static final Language LATIN_AMERICAN_SPANISH = new Language(ElvisRecognizer.Languages.LATIN_AMERICAN_SPANISH,
            Vocalizer.Languages.LATIN_AMERICAN_SPANISH, VoconRecognizer.Languages.MEXICAN_SPANISH, "spa-XLA", "Latin American Spanish");

    public static final Language EUROPEAN_FRENCH = new Language(ElvisRecognizer.Languages.EUROPEAN_FRENCH,
            Vocalizer.Languages.EUROPEAN_FRENCH, VoconRecognizer.Languages.EUROPEAN_FRENCH, "fra-FRA", "European French");

    public static final Language CANADIAN_FRENCH = new Language(ElvisRecognizer.Languages.CANADIAN_FRENCH,
            Vocalizer.Languages.CANADIAN_FRENCH, VoconRecognizer.Languages.CANADIAN_FRENCH, "fra-CAN", "Canadian French");

    public static final Language ITALIAN = new Language(ElvisRecognizer.Languages.ITALIAN,
            Vocalizer.Languages.ITALIAN, VoconRecognizer.Languages.ITALIAN, "ita-ITA", "Italian");

    public static final Language JAPANESE = new Language(ElvisRecognizer.Languages.JAPANESE,
            Vocalizer.Languages.JAPANESE, VoconRecognizer.Languages.JAPANESE, "jpn-JPN", "Japanese");

    public static final Language KOREAN = new Language(ElvisRecognizer.Languages.KOREAN,
            Vocalizer.Languages.KOREAN, VoconRecognizer.Languages.KOREAN, "kor-KOR", "Korean");

    /**
     * This is the one row whose Elvis constant, MANDARIN_ENGLISH_SIMPLIFIED, does not share the
     * field's name. Elvis and Vocalizer languages therefore cannot be found from the field name
     * alone.
     */
    public static final Language MANDARIN_SIMPLIFIED = new Language(ElvisRecognizer.Languages.MANDARIN_ENGLISH_SIMPLIFIED,
            Vocalizer.Languages.MANDARIN_SIMPLIFIED, VoconRecognizer.Languages.MANDARIN_SIMPLIFIED, "cmn-CHN", "Mandarin Simplified");

    public static final Language MANDARIN_TRADITIONAL = new Language(ElvisRecognizer.Languages.MANDARIN_TRADITIONAL,
            Vocalizer.Languages.MANDARIN_TRADITIONAL, VoconRecognizer.Languages.MANDARIN_TRADITIONAL, "cmn-TWN", "Mandarin Traditional");

    /**
     * The two Cantonese rows share the language part yue and differ in the region part, CHN for
     * traditional and CHS for simplified.
     */
    public static final Language CANTONESE_TRADITIONAL = new Language(ElvisRecognizer.Languages.CANTONESE_TRADITIONAL,
            Vocalizer.Languages.CANTONESE_TRADITIONAL, VoconRecognizer.Languages.CANTONESE_TRADITIONAL, "yue-CHN", "Cantonese Traditional");

    /**
     * Vocalizer gets UNSPECIFIED in this row, so Cantonese Simplified has no Vocalizer language
     * while Elvis and Vocon do.
     */
    public static final Language CANTONESE_SIMPLIFIED = new Language(ElvisRecognizer.Languages.CANTONESE_SIMPLIFIED,
            Vocalizer.Languages.UNSPECIFIED, VoconRecognizer.Languages.CANTONESE_SIMPLIFIED, "yue-CHS", "Cantonese Simplified");

    public static final Language TURKISH = new Language(ElvisRecognizer.Languages.TURKISH,
            Vocalizer.Languages.TURKISH, VoconRecognizer.Languages.TURKISH, "tur-TUR", "Turkish");

    public static final Language NORWEGIAN = new Language(ElvisRecognizer.Languages.NORWEGIAN,
            Vocalizer.Languages.NORWEGIAN, VoconRecognizer.Languages.NORWEGIAN, "nor-NOR", "Norwegian");

    public static final Language SWEDISH = new Language(ElvisRecognizer.Languages.SWEDISH,
            Vocalizer.Languages.SWEDISH, VoconRecognizer.Languages.SWEDISH, "swe-SWE", "Swedish");

    public static final Language POLISH = new Language(ElvisRecognizer.Languages.POLISH,
            Vocalizer.Languages.POLISH, VoconRecognizer.Languages.POLISH, "pol-POL", "Polish");

    public static final Language BRAZILIAN_PORTUGUESE = new Language(ElvisRecognizer.Languages.BRAZILIAN_PORTUGUESE,
            Vocalizer.Languages.BRAZILIAN_PORTUGUESE, VoconRecognizer.Languages.BRAZILIAN_PORTUGUESE, "por-BRA", "Brazilian Portuguese");

    public static final Language EUROPEAN_PORTUGUESE = new Language(ElvisRecognizer.Languages.EUROPEAN_PORTUGUESE,
            Vocalizer.Languages.EUROPEAN_PORTUGUESE, VoconRecognizer.Languages.EUROPEAN_PORTUGUESE, "por-PRT", "European Portuguese");

    public static final Language FINNISH = new Language(ElvisRecognizer.Languages.FINNISH,
            Vocalizer.Languages.FINNISH, VoconRecognizer.Languages.FINNISH, "fin-FIN", "Finnish");

    public static final Language DANISH = new Language(ElvisRecognizer.Languages.DANISH,
            Vocalizer.Languages.DANISH, VoconRecognizer.Languages.DANISH, "dan-DNK", "Danish");

    public static final Language DUTCH = new Language(ElvisRecognizer.Languages.DUTCH,
            Vocalizer.Languages.DUTCH, VoconRecognizer.Languages.DUTCH, "nld-NLD", "Dutch");

    /**
     * Ukrainian also has Vocalizer UNSPECIFIED; Elvis and Vocon still get their Ukrainian
     * constants.
     */
    public static final Language UKRAINIAN = new Language(ElvisRecognizer.Languages.UKRAINIAN,
            Vocalizer.Languages.UNSPECIFIED, VoconRecognizer.Languages.UKRAINIAN, "ukr-UKR", "Ukrainian");

    public static final Language GREEK = new Language(ElvisRecognizer.Languages.GREEK,
            Vocalizer.Languages.GREEK, VoconRecognizer.Languages.GREEK, "ell-GRC", "Greek");

    /**
     * This is the last constant before ALL_LANGUAGES. A new constant must be declared above that
     * array and also added to it, or it will be missing from that list.
     */
    public static final Language RUSSIAN = new Language(ElvisRecognizer.Languages.RUSSIAN,
            Vocalizer.Languages.RUSSIAN, VoconRecognizer.Languages.RUSSIAN, "rus-RUS", "Russian");

    /**
     * Stays below the constants it lists, since static fields initialise in textual order.
     */
    public static final Language[] ALL_LANGUAGES = {
            GERMAN,
            UNITED_STATES_ENGLISH,
            BRITISH_ENGLISH,
            AUSTRALIAN_ENGLISH,
            EUROPEAN_SPANISH,
            LATIN_AMERICAN_SPANISH,
            EUROPEAN_FRENCH,
            CANADIAN_FRENCH,
            ITALIAN,
            JAPANESE,
            KOREAN,
            MANDARIN_SIMPLIFIED,
            MANDARIN_TRADITIONAL,
            CANTONESE_TRADITIONAL,
            CANTONESE_SIMPLIFIED,
            TURKISH,
            NORWEGIAN,
            SWEDISH,
            POLISH,
            BRAZILIAN_PORTUGUESE,
            EUROPEAN_PORTUGUESE,
            FINNISH,
            DANISH,
            DUTCH,
            UKRAINIAN,
            GREEK,
            RUSSIAN
    };
}
