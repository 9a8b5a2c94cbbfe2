/*
 * Defines ElvisLanguage constants, each pairing a four-letter lowercase code with a display name,
 * and gathers them in ALL_LANGUAGES. It also builds and parses recognizer binary file names of the
 * form type_language_quality_ratek.bin. getBinfileName fills in a template. The getMatched helpers
 * read single fields out of a Matcher produced from BINFILE_REGEX.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.regex.Matcher;

class LangSpecs {
	
public static final ElvisLanguage CANTONESE_TRADITIONAL = new ElvisLanguage("zhhk", "Cantonese Traditional");
public static final ElvisLanguage EUROPEAN_FRENCH = new ElvisLanguage("frfr", "European French");
public static final ElvisLanguage MANDARIN_TRADITIONAL = new ElvisLanguage("zhtw", "Mandarin Traditional");
public static final ElvisLanguage FINNISH = new ElvisLanguage("fifi", "Finnish");
public static final ElvisLanguage TURKISH = new ElvisLanguage("trtr", "Turkish");
public static final ElvisLanguage BRITISH_ENGLISH = new ElvisLanguage("engb", "British English");
public static final ElvisLanguage LATIN_AMERICAN_SPANISH = new ElvisLanguage("esus", "Latin American Spanish");
public static final ElvisLanguage CANADIAN_FRENCH = new ElvisLanguage("frca", "Canadian French");
public static final ElvisLanguage JAPANESE = new ElvisLanguage("jajp", "Japanese");
public static final ElvisLanguage US_SPANISH = new ElvisLanguage("esus", "US Spanish");
public static final ElvisLanguage UNITED_STATES_ENGLISH = new ElvisLanguage("enus", "United States English");
public static final ElvisLanguage MANDARIN_ENGLISH_TRADITIONAL = new ElvisLanguage("zetw", "Mandarin/English Traditional");
public static final ElvisLanguage AUSTRALIAN_ENGLISH = new ElvisLanguage("enau", "Australian English");
public static final ElvisLanguage POLISH = new ElvisLanguage("plpl", "Polish");
public static final ElvisLanguage SWEDISH = new ElvisLanguage("svse", "Swedish");
public static final ElvisLanguage GERMAN = new ElvisLanguage("dede", "German");
public static final ElvisLanguage UKRAINIAN = new ElvisLanguage("ukua", "Ukrainian");
public static final ElvisLanguage UNSPECIFIED = new ElvisLanguage("xxxx", "Unspecified");
public static final ElvisLanguage RUSSIAN = new ElvisLanguage("ruru", "Russian");
public static final ElvisLanguage CANTONESE_SIMPLIFIED = new ElvisLanguage("zhct", "Cantonese Simplified");
public static final ElvisLanguage EUROPEAN_SPANISH = new ElvisLanguage("eses", "European Spanish");
public static final ElvisLanguage DANISH = new ElvisLanguage("dadk", "Danish");
public static final ElvisLanguage DUTCH = new ElvisLanguage("nlnl", "Dutch");
public static final ElvisLanguage NORWEGIAN = new ElvisLanguage("nono", "Norwegian");
public static final ElvisLanguage ITALIAN = new ElvisLanguage("itit", "Italian");
public static final ElvisLanguage MANDARIN_ENGLISH_SIMPLIFIED = new ElvisLanguage("zecn", "Mandarin/English Simplified");
public static final ElvisLanguage CANTONESE_ENGLISH_TRADITIONAL = new ElvisLanguage("zehk", "Cantonese/English Traditional");
public static final ElvisLanguage CANTONESE_ENGLISH_SIMPLIFIED = new ElvisLanguage("zect", "Cantonese/English Simplified");
public static final ElvisLanguage EUROPEAN_PORTUGUESE = new ElvisLanguage("ptpt", "European Portuguese");
public static final ElvisLanguage BRAZILIAN_PORTUGUESE = new ElvisLanguage("ptbr", "Brazilian Portuguese");
public static final ElvisLanguage GREEK = new ElvisLanguage("elgr", "Greek");
public static final ElvisLanguage KOREAN = new ElvisLanguage("kokr", "Korean");

/**
 * Lists every constant declared above, in declaration order, with UNSPECIFIED included. A new
 * language must be added here as well as declared if it is to appear in this list.
 */
public static final ElvisLanguage[] ALL_LANGUAGES = {
            CANTONESE_TRADITIONAL,
            EUROPEAN_FRENCH,
            MANDARIN_TRADITIONAL,
            FINNISH,
            TURKISH,
            BRITISH_ENGLISH,
            LATIN_AMERICAN_SPANISH,
            CANADIAN_FRENCH,
            JAPANESE,
            US_SPANISH,
            UNITED_STATES_ENGLISH,
            MANDARIN_ENGLISH_TRADITIONAL,
            AUSTRALIAN_ENGLISH,
            POLISH,
            SWEDISH,
            GERMAN,
            UKRAINIAN,
            UNSPECIFIED,
            RUSSIAN,
            CANTONESE_SIMPLIFIED,
            EUROPEAN_SPANISH,
            DANISH,
            DUTCH,
            NORWEGIAN,
            ITALIAN,
            MANDARIN_ENGLISH_SIMPLIFIED,
            CANTONESE_ENGLISH_TRADITIONAL,
            CANTONESE_ENGLISH_SIMPLIFIED,
            EUROPEAN_PORTUGUESE,
            BRAZILIAN_PORTUGUESE,
            GREEK,
            KOREAN
        };

	/**
	 * Capture groups are: 1 the type, 2 the language (lowercase letters only), 3 the quality
	 * (lowercase letters or digits), and 4 the rate digits before the literal "k". For example,
	 * "lvr_enus_med_16k.bin" yields enus, med and 16. An underscore inside any field makes the
	 * match fail.
	 */
	static final String BINFILE_REGEX = "([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin";
	/**
	 * Template whose ~name~ placeholders getBinfileName replaces; its field order mirrors the
	 * group order of BINFILE_REGEX.
	 */
	private static final String BINFILE_FORMAT = "~type~_~language~_~quality~_~rate_khz~k.bin";
	
	/**
	 * Always uses the type "lvr". With language "enus", quality "med" and rate 16, the result is
	 * "lvr_enus_med_16k.bin". Inputs are inserted unchanged, so a value containing underscores or
	 * uppercase letters gives a name that BINFILE_REGEX will not match back.
	 */
	static String getBinfileName(String language, String quality, int rate_khz) {
		String binfileName = BINFILE_FORMAT;

		binfileName = binfileName.replace("~type~", "lvr");
		binfileName = binfileName.replace("~language~", language);
		binfileName = binfileName.replace("~quality~", quality);
		binfileName = binfileName.replace("~rate_khz~", String.valueOf(rate_khz));

		return binfileName;
	}

	/**
	 * The matcher must come from BINFILE_REGEX and must already have matched; otherwise
	 * Matcher.group throws IllegalStateException.
	 */
	static String getMatchedBinfileLanguage(Matcher matcher) {
		return matcher.group(2);
	}

	static String getMatchedBinfileQuality(Matcher matcher) {
		return matcher.group(3);
	}

	/**
	 * Returns the rate as a digit string, not a number, so callers must parse it if they need a
	 * value.
	 */
	static String getMatchedBinfileRateKhz(Matcher matcher) {
		return matcher.group(4);
	}

}
