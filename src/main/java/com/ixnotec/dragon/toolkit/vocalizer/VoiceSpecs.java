/*
 * Builds the catalog of voices by picking each one out of a language in LangSpecs, by its index in
 * that language's voices array, and gathers them in ALL_VOICES for lookup by name. The constants
 * hold the very instances the languages own, so a voice reached here and the same voice reached
 * through its language are identical objects. Everything is set in one static block whose first
 * read of LangSpecs triggers that class's initialization. VocalizerVoice.findByName scans only
 * ALL_VOICES, so a voice left out of that array cannot be found by name.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

class VoiceSpecs {
    /**
     * Constants are grouped by language in the order the static block fills them; the position
     * within a group is the voice's index in that language's voices array, which follows the order
     * of voice names given to the VocalizerLanguage constructor.
     */
    public final static VocalizerVoice ALICE;
    public final static VocalizerVoice FEDERICA;
    public final static VocalizerVoice LUCA;
    public final static VocalizerVoice PAOLA;
    public final static VocalizerVoice MEI_JIA;
    public final static VocalizerVoice FELIPE;
    public final static VocalizerVoice LUCIANA;
    public final static VocalizerVoice IOANA;
    public final static VocalizerVoice TIAN_TIAN;
    public final static VocalizerVoice CATARINA;
    public final static VocalizerVoice JOANA;
    public final static VocalizerVoice AMELIE;
    public final static VocalizerVoice NICOLAS;
    public final static VocalizerVoice SORA;
    public final static VocalizerVoice AUDREY;
    public final static VocalizerVoice THOMAS;
    public final static VocalizerVoice LAURA;
    public final static VocalizerVoice ELLEN;
    public final static VocalizerVoice SATU;
    public final static VocalizerVoice ALVA;
    public final static VocalizerVoice OSKAR;
    public final static VocalizerVoice CARMIT;
    public final static VocalizerVoice MAGNUS;
    public final static VocalizerVoice SARA;
    public final static VocalizerVoice HENRIK;
    public final static VocalizerVoice NORA;
    /**
     * The first voice of LangSpecs.UNSPECIFIED is handled like any other entry: it sits in
     * ALL_VOICES and is found by its name.
     */
    public final static VocalizerVoice UNSPECIFIED;
    public final static VocalizerVoice MARISKA;
    public final static VocalizerVoice ANNA;
    public final static VocalizerVoice YANNICK;
    public final static VocalizerVoice PETRA;
    public final static VocalizerVoice SIN_JI;
    public final static VocalizerVoice CEM;
    public final static VocalizerVoice YELDA;
    public final static VocalizerVoice JORDI;
    public final static VocalizerVoice MONTSERRAT;
    public final static VocalizerVoice KYOKO;
    public final static VocalizerVoice OTOYA;
    public final static VocalizerVoice TARIK;
    public final static VocalizerVoice JUAN;
    public final static VocalizerVoice PAULINA;
    public final static VocalizerVoice DIEGO;
    public final static VocalizerVoice IVETA;
    public final static VocalizerVoice ZUZANA;
    public final static VocalizerVoice CARLOS;
    public final static VocalizerVoice JORGE;
    public final static VocalizerVoice MONICA;
    public final static VocalizerVoice KAREN;
    public final static VocalizerVoice LEE;
    public final static VocalizerVoice MIREN;
    public final static VocalizerVoice MOIRA;
    public final static VocalizerVoice DANIEL;
    public final static VocalizerVoice SERENA;
    public final static VocalizerVoice MELINA;
    public final static VocalizerVoice NIKOS;
    public final static VocalizerVoice FIONA;
    public final static VocalizerVoice ALLISON;
    public final static VocalizerVoice AVA;
    public final static VocalizerVoice SAMANTHA;
    public final static VocalizerVoice TOM;
    public final static VocalizerVoice ZOE;
    public final static VocalizerVoice TESSA;
    public final static VocalizerVoice EWA;
    public final static VocalizerVoice MILENA;
    public final static VocalizerVoice YURI;
    public final static VocalizerVoice CLAIRE;
    public final static VocalizerVoice XANDER;
    public final static VocalizerVoice KANYA;
    public final static VocalizerVoice CARMELA;
    public final static VocalizerVoice DAMAYANTI;

    /**
     * Holds every constant declared above exactly once; if two voices shared a name ignoring case,
     * findByName would return whichever comes earlier in this array.
     */
    public final static VocalizerVoice[] ALL_VOICES;
    static {
        // Each index must lie inside its language's voices array, so ITALIAN needs at least four
        // voices for index 3; a shorter array throws ArrayIndexOutOfBoundsException, which
        // surfaces as ExceptionInInitializerError on first use of this class.
        ALICE = LangSpecs.ITALIAN.voices[0];
        FEDERICA = LangSpecs.ITALIAN.voices[1];
        LUCA = LangSpecs.ITALIAN.voices[2];
        PAOLA = LangSpecs.ITALIAN.voices[3];
        MEI_JIA = LangSpecs.MANDARIN_TRADITIONAL.voices[0];
        FELIPE = LangSpecs.BRAZILIAN_PORTUGUESE.voices[0];
        LUCIANA = LangSpecs.BRAZILIAN_PORTUGUESE.voices[1];
        IOANA = LangSpecs.ROMANIAN.voices[0];
        TIAN_TIAN = LangSpecs.MANDARIN_SIMPLIFIED.voices[0];
        CATARINA = LangSpecs.EUROPEAN_PORTUGUESE.voices[0];
        JOANA = LangSpecs.EUROPEAN_PORTUGUESE.voices[1];
        AMELIE = LangSpecs.CANADIAN_FRENCH.voices[0];
        NICOLAS = LangSpecs.CANADIAN_FRENCH.voices[1];
        SORA = LangSpecs.KOREAN.voices[0];
        AUDREY = LangSpecs.EUROPEAN_FRENCH.voices[0];
        THOMAS = LangSpecs.EUROPEAN_FRENCH.voices[1];
        LAURA = LangSpecs.SLOVAK.voices[0];
        ELLEN = LangSpecs.BELGIAN_DUTCH.voices[0];
        SATU = LangSpecs.FINNISH.voices[0];
        ALVA = LangSpecs.SWEDISH.voices[0];
        OSKAR = LangSpecs.SWEDISH.voices[1];
        CARMIT = LangSpecs.HEBREW.voices[0];
        MAGNUS = LangSpecs.DANISH.voices[0];
        SARA = LangSpecs.DANISH.voices[1];
        HENRIK = LangSpecs.NORWEGIAN.voices[0];
        NORA = LangSpecs.NORWEGIAN.voices[1];
        // Like every assignment here, this stores a reference, so the voice keeps its language
        // link pointing at LangSpecs.UNSPECIFIED.
        UNSPECIFIED = LangSpecs.UNSPECIFIED.voices[0];
        MARISKA = LangSpecs.HUNGARIAN.voices[0];
        ANNA = LangSpecs.GERMAN.voices[0];
        YANNICK = LangSpecs.GERMAN.voices[1];
        PETRA = LangSpecs.GERMAN.voices[2];
        SIN_JI = LangSpecs.CANTONESE_TRADITIONAL.voices[0];
        CEM = LangSpecs.TURKISH.voices[0];
        YELDA = LangSpecs.TURKISH.voices[1];
        JORDI = LangSpecs.CATALAN.voices[0];
        MONTSERRAT = LangSpecs.CATALAN.voices[1];
        KYOKO = LangSpecs.JAPANESE.voices[0];
        OTOYA = LangSpecs.JAPANESE.voices[1];
        TARIK = LangSpecs.ARABIC.voices[0];
        JUAN = LangSpecs.LATIN_AMERICAN_SPANISH.voices[0];
        PAULINA = LangSpecs.LATIN_AMERICAN_SPANISH.voices[1];
        DIEGO = LangSpecs.ARGENTINIAN_SPANISH.voices[0];
        IVETA = LangSpecs.CZECH.voices[0];
        ZUZANA = LangSpecs.CZECH.voices[1];
        CARLOS = LangSpecs.COLOMBIAN_SPANISH.voices[0];
        JORGE = LangSpecs.EUROPEAN_SPANISH.voices[0];
        MONICA = LangSpecs.EUROPEAN_SPANISH.voices[1];
        KAREN = LangSpecs.AUSTRALIAN_ENGLISH.voices[0];
        LEE = LangSpecs.AUSTRALIAN_ENGLISH.voices[1];
        MIREN = LangSpecs.BASQUE.voices[0];
        MOIRA = LangSpecs.IRISH_ENGLISH.voices[0];
        DANIEL = LangSpecs.BRITISH_ENGLISH.voices[0];
        SERENA = LangSpecs.BRITISH_ENGLISH.voices[1];
        MELINA = LangSpecs.GREEK.voices[0];
        NIKOS = LangSpecs.GREEK.voices[1];
        FIONA = LangSpecs.SOUTH_AFRICAN_ENGLISH.voices[0];
        // UNITED_STATES_ENGLISH is read at indices 0 to 4, so it must hold at least five voices; a
        // new voice for any language needs a constant, an assignment here and an entry in
        // ALL_VOICES to be found by name.
        ALLISON = LangSpecs.UNITED_STATES_ENGLISH.voices[0];
        AVA = LangSpecs.UNITED_STATES_ENGLISH.voices[1];
        SAMANTHA = LangSpecs.UNITED_STATES_ENGLISH.voices[2];
        TOM = LangSpecs.UNITED_STATES_ENGLISH.voices[3];
        ZOE = LangSpecs.UNITED_STATES_ENGLISH.voices[4];
        TESSA = LangSpecs.NEW_ZEALAND_ENGLISH.voices[0];
        EWA = LangSpecs.POLISH.voices[0];
        MILENA = LangSpecs.RUSSIAN.voices[0];
        YURI = LangSpecs.RUSSIAN.voices[1];
        CLAIRE = LangSpecs.DUTCH.voices[0];
        XANDER = LangSpecs.DUTCH.voices[1];
        KANYA = LangSpecs.THAI.voices[0];
        CARMELA = LangSpecs.GAELIC.voices[0];
        DAMAYANTI = LangSpecs.HINDI.voices[0];

        // The array is built after every assignment, as Java's definite-assignment rule requires
        // before these blank finals can be read; the order here, not the field order, decides
        // which voice findByName meets first.
        ALL_VOICES = new VocalizerVoice[] { ALICE, FEDERICA, LUCA, PAOLA, MEI_JIA, FELIPE, LUCIANA, IOANA, TIAN_TIAN,
                CATARINA, JOANA, AMELIE, NICOLAS, SORA, AUDREY, THOMAS, LAURA, ELLEN, SATU, ALVA, OSKAR, CARMIT,
                MAGNUS, SARA, HENRIK, NORA, UNSPECIFIED, MARISKA, ANNA, YANNICK, PETRA, SIN_JI, CEM, YELDA, JORDI,
                MONTSERRAT, KYOKO, OTOYA, TARIK, JUAN, PAULINA, DIEGO, IVETA, ZUZANA, CARLOS, JORGE, MONICA, KAREN,
                LEE, MIREN, MOIRA, DANIEL, SERENA,
                MELINA, NIKOS, FIONA, ALLISON, AVA, SAMANTHA, TOM, ZOE, TESSA, EWA,
                MILENA, YURI, CLAIRE, XANDER, KANYA, CARMELA, DAMAYANTI };
    }
}
