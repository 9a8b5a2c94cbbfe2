/*
 * Holds constant tables of recognizer parameters as static fields. Each VoconParam is built from
 * an integer id, a 0-or-1 flag and a symbolic name string. The flag separates the two groups:
 * every Fx entry passes Boolean.FALSE (0) and every Ctx entry passes Boolean.TRUE (1). The two
 * small int tables give the values used for on/off and speaker-adaptation settings.
 */
package com.ixnotec.dragon.toolkit.vocon;

public final class ParamSpecs {

    /**
     * Inside ParamSpecs this nested class hides java.lang.Boolean, so Boolean.FALSE and
     * Boolean.TRUE below are the ints 0 and 1, not Boolean objects.
     */
    public static class Boolean {

        public final static int FALSE = 0;

        public final static int TRUE = 1;
    }

    /**
     * Plain int mode values; only 0, 1 and 3 are named here, so 2 has no constant in this table.
     */
    public static class SpeakerAdaptMode {

        public final static int AUTOMATIC = 0;

        public final static int APPLY = 1;

        public final static int DISABLE = 3;

    }

    /**
     * Every entry in this group passes Boolean.FALSE (0) as its second constructor argument; keep
     * that flag when adding a parameter here.
     */
    public static class Fx {

        /**
         * Arguments are the numeric id, the group flag, then the symbolic name that goes with the
         * id.
         */
        public final static VoconParam START_ENABLE = new VoconParam(729607153, Boolean.FALSE,
                "LH_FX_PARAM_START_ENABLE");

        public final static VoconParam SENSITIVITY = new VoconParam(729609034, Boolean.FALSE, "LH_FX_PARAM_SENSITIVITY");

        public final static VoconParam ABSOLUTE_THRESHOLD = new VoconParam(729611185, Boolean.FALSE,
                "LH_FX_PARAM_ABSOLUTE_THRESHOLD");

        public final static VoconParam MINSPEECH = new VoconParam(729611520, Boolean.FALSE, "LH_FX_PARAM_MINSPEECH");

        public final static VoconParam FARTALK = new VoconParam(729612226, Boolean.FALSE, "LH_FX_PARAM_FARTALK");

        public final static VoconParam AGC = new VoconParam(729613407, Boolean.FALSE, "LH_FX_PARAM_AGC");

        public final static VoconParam TIMEOUT_LSILENCE = new VoconParam(729632538, Boolean.FALSE,
                "LH_FX_PARAM_TIMEOUT_LSILENCE");

        public final static VoconParam TIMEOUT_SPEECH = new VoconParam(729632772, Boolean.FALSE,
                "LH_FX_PARAM_TIMEOUT_SPEECH");

        public final static VoconParam TSILENCE = new VoconParam(729633073, Boolean.FALSE, "LH_FX_PARAM_TSILENCE");

        public final static VoconParam FIX_WARPFACTOR = new VoconParam(729633268, Boolean.FALSE,
                "LH_FX_PARAM_FIX_WARPFACTOR");

        public final static VoconParam ADAPTATION = new VoconParam(866973686, Boolean.FALSE, "LH_FX_PARAM_ADAPTATION");

        public final static VoconParam EVENT_TIMER = new VoconParam(729633567, Boolean.FALSE, "LH_FX_PARAM_EVENT_TIMER");

        public final static VoconParam KNOWN_SPEAKER_CHANGES = new VoconParam(729634360, Boolean.FALSE,
                "LH_FX_PARAM_KNOWN_SPEAKER_CHANGES");

        public final static VoconParam ENABLEFETCHPCMAUDIO = new VoconParam(1797493312, Boolean.FALSE,
                "LH_FX_PARAM_ENABLEFETCHPCMAUDIO");

        public final static VoconParam SPEAKER_ADAPTATION = new VoconParam(853129467, Boolean.FALSE,
                "LH_FX_PARAM_SPEAKER_ADAPTATION");

        public final static VoconParam AUTOMATIC_RESTART = new VoconParam(1852082272, Boolean.FALSE,
                "LH_FX_PARAM_AUTOMATIC_RESTART");

        /**
         * Grouped with Fx and given the Fx flag, even though its name string has a different
         * prefix from the other entries in this group.
         */
        public final static VoconParam THREAD_AUTOMATIC_RESTART = new VoconParam(2008453823, Boolean.FALSE,
                "LH_MTHREADBUFREADER_PARAM_AUTOMATIC_RESTART");
    }

    /**
     * Every entry in this group passes Boolean.TRUE (1) as its second constructor argument, which
     * marks it apart from the Fx group.
     */
    public static class Ctx {

        public final static VoconParam ACCURACY = new VoconParam(357389120, Boolean.TRUE, "LH_CTX_PARAM_ACCURACY");

        public final static VoconParam MAXNBEST = new VoconParam(357389294, Boolean.TRUE, "LH_CTX_PARAM_MAXNBEST");

        public final static VoconParam MAXNBEST_SECONDPASS = new VoconParam(357389379, Boolean.TRUE,
                "LH_CTX_PARAM_MAXNBEST_SECONDPASS");

        public final static VoconParam TSILENCE_FX = new VoconParam(558648602, Boolean.TRUE, "LH_CTX_PARAM_TSILENCE_FX");

        public final static VoconParam TSILENCE = new VoconParam(384783382, Boolean.TRUE, "LH_CTX_PARAM_TSILENCE");

        public final static VoconParam INITBEAMWIDTH = new VoconParam(400492899, Boolean.TRUE, "LH_CTX_PARAM_INITBEAMWIDTH");

        public final static VoconParam WORDPENALTY = new VoconParam(400550320, Boolean.TRUE, "LH_CTX_PARAM_WORDPENALTY");

        public final static VoconParam DECODING_STRATEGY = new VoconParam(1078791251, Boolean.TRUE,
                "LH_CTX_PARAM_DECODING_STRATEGY");

        public final static VoconParam IG_LOWCONF = new VoconParam(1379377424, Boolean.TRUE, "LH_CTX_PARAM_IG_LOWCONF");

        public final static VoconParam IG_HIGHCONF = new VoconParam(1379377316, Boolean.TRUE, "LH_CTX_PARAM_IG_HIGHCONF");

        /**
         * Keeps the Ctx flag although its name string carries a table-context prefix.
         */
        public final static VoconParam MAX_COLLAPSED_LISTSIZE = new VoconParam(1978222348, Boolean.TRUE,
                "LH_TABLECTX_PARAM_MAX_COLLAPSED_LISTSIZE");

        public final static VoconParam MAX_NBR_UNCOLLAPSED_ENTRIES = new VoconParam(1993631198, Boolean.TRUE,
                "LH_TABLECTX_PARAM_MAX_NBR_UNCOLLAPSED_ENTRIES");

        /**
         * Uses Integer.MAX_VALUE as its id, so it cannot collide with the numbered ids listed
         * above.
         */
        public final static VoconParam INVALID = new VoconParam(Integer.MAX_VALUE, Boolean.TRUE, "LH_CTX_PARAM_INVALID");

    }
}
