package com.ixnotec.dragon.toolkit.language;

import java.util.Locale;

/**
 * Provides methods for getting the languages that are used by the server for recognition and sound scheme
 * selection.
 */
public class GrammarLanguage {
    /**
     * Given a locale, returns the webservices language code that corresponds to the locale.
     * 
     * @param locale must be a two-letter language, two-letter country locale (such as fr_FR)
     * @return a three-letter language code, followed by a dash and then an uppercase three-letter country code,
     *         or null if the locale is not supported. For example, for fr_FR, this method returns fra-FRA.
     */
    public static String getGrammarLanguage(Locale locale) {
        // A null locale yields null rather than throwing, so callers must always handle a null
        // result.
        if (null == locale) return null;

        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Locale returns empty strings, not null, when a part is missing, so the length checks are
        // what reject a bare "fr" locale.
        if ((null == language || 2 != language.length()) || (null == country || 2 != country.length())) {
            // both language and country must be specified
            return null;
        }

        // The language part is matched first; any language outside this list returns null before
        // the country is examined.
        String localeStr = "";
        if (language.equals("de")) {
            // German...
            localeStr += "deu";
        } else if (language.equals("en")) {
            // English...
            localeStr += "eng";
        } else if (language.equals("es")) {
            // Spanish...
            localeStr += "spa";
        } else if (language.equals("fr")) {
            // French...
            localeStr += "fra";
        } else if (language.equals("it")) {
            // Italian
            localeStr += "ita";
        } else if (language.equals("ja")) {
            // Japanese
            localeStr += "jpn";
        } else if (language.equals("ko")) {
            // Korean
            localeStr += "kor";
        } else if (language.equals("zh")) {
            // Chinese
            if (country.equals("CT") || country.equals("GD") || country.equals("HK")) {
                // Cantonese
                localeStr += "yue";
            } else {
                // Mandarin
                localeStr += "cmn";
            }
        } else if (language.equals("tr")) {
            // Turkish
            localeStr += "tur";
        } else if (language.equals("no")) {
            // Norwegian
            localeStr += "nor";
        } else if (language.equals("sv")) {
            // Swedish
            localeStr += "swe";
        } else if (language.equals("pl")) {
            // Polish
            localeStr += "pol";
        } else if (language.equals("pt")) {
            // Portuguese
            localeStr += "por";
        } else if (language.equals("fi")) {
            // Finnish
            localeStr += "fin";
        } else if (language.equals("da")) {
            // Danish
            localeStr += "dan";
        } else if (language.equals("nl")) {
            // Dutch
            localeStr += "nld";
        } else if (language.equals("uk")) {
            // Ukrainian
            localeStr += "ukr";
        } else if (language.equals("el")) {
            // Greek
            localeStr += "ell";
        } else if (language.equals("ru")) {
            // Russian
            localeStr += "rus";
        } else {
            // An unknown language ends here, so an unknown country is never reported for it.
            return null;
        }
        // The result is always three lowercase letters, a dash and three uppercase letters, for
        // example fr_FR gives "fra-FRA".
        localeStr += "-";

        // The country is mapped independently of the language, so pairs like de_FR still produce
        // "deu-FRA".
        if (country.equals("CA")) {
            // Canadian English
            localeStr += "CAN";
        } else if (country.equals("CN")) {
            // Chinese in mainland China
            localeStr += "CHN";
        } else if (country.equals("DE")) {
            // German in Germany
            localeStr += "DEU";
        } else if (country.equals("ES")) {
            // Spanish
            localeStr += "ESP";
        } else if (country.equals("FR")) {
            // French in France
            localeStr += "FRA";
        } else if (country.equals("GB")) {
            // British English
            localeStr += "GBR";
        } else if (country.equals("IT")) {
            // Italian
            localeStr += "ITA";
        } else if (country.equals("JP")) {
            // Japanese
            localeStr += "JPN";
        } else if (country.equals("KR")) {
            // Korean
            localeStr += "KOR";
        } else if (country.equals("TW")) {
            // Chinese in Taiwan
            localeStr += "TWN";
        } else if (country.equals("US")) {
            // American English
            localeStr += language.equals("es") ? "XLA" : "USA";
        } else if (country.equals("TR")) {
            // Turkish
            localeStr += "TUR";
        } else if (country.equals("NO")) {
            // Norwegian
            localeStr += "NOR";
        } else if (country.equals("SE")) {
            // Swedish
            localeStr += "SWE";
        } else if (country.equals("AU")) {
            // Austrailian English
            localeStr += "AUS";
        } else if (country.equals("PL")) {
            // Polish
            localeStr += "POL";
        } else if (country.equals("BR")) {
            // Portuguese in Brazil
            localeStr += "BRA";
        } else if (country.equals("PT")) {
            // Portuguese in Portugal
            localeStr += "PRT";
        } else if (country.equals("FI")) {
            // Finnish
            localeStr += "FIN";
        } else if (country.equals("DK")) {
            // Danish
            localeStr += "DNK";
        } else if (country.equals("NL")) {
            // Dutch
            localeStr += "NLD";
        } else if (country.equals("UA")) {
            // Ukrainian
            localeStr += "UKR";
        } else if (country.equals("GR")) {
            // Greek
            localeStr += "GRC";
        } else if (country.equals("RU")) {
            // Russian
            localeStr += "RUS";
        } else if (country.equals("CT") || country.equals("GD")) {
            // CT and GD map to "CHS"; together with the language branch, zh_CT gives "yue-CHS".
            localeStr += "CHS";
        } else if (country.equals("HK")) {
            // HK maps to "CHN" rather than its own code, so zh_HK gives "yue-CHN" while zh_CN
            // gives "cmn-CHN".
            localeStr += "CHN";
        } else {
            // Any country outside the list returns null, even when the language was recognised.
            return null;
        }

        // The returned string is newly built on each call.
        return localeStr;
    }

}
