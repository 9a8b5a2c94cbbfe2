/*
 * Gathers one recognition result as native code reports it through its package-private methods,
 * then turns it into an NVSLResult. addSpeakers must run first, because the per-speaker methods
 * look speakers up by index and an out-of-range index throws IndexOutOfBoundsException.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import java.util.ArrayList;

/*package*/class ResultJni {

    private final ArrayList<NVSLResult.Language> _languages = new ArrayList<NVSLResult.Language>();
    private final ArrayList<NVSLResult.Speaker> _speakers = new ArrayList<NVSLResult.Speaker>();
    private final boolean _isFinal;

    /*package*/ ResultJni(boolean isFinal) {
        this._isFinal = isFinal;
    }

    /*package*/ void addSpeakers(int size) {
        for (int index = 0; index < size; index ++) {
            _speakers.add(new NVSLResult.Speaker());
        }
    }

    /*package*/ void setGenderResult(int speaker, char gender, int score) {
        NVSLResult.Speaker rtSpeaker = _speakers.get(speaker);
        rtSpeaker.setGenderResult(gender, score);
    }

    /*package*/ void addLanguage(String language, String dialect, int confidenceScore) {
        this._languages.add(new NVSLResult.Language(language, dialect, confidenceScore));
    }

    /*package*/ void addEntry(int speaker, String voicePrintId, int score, int level) {
        NVSLResult.Speaker rtSpeaker = _speakers.get(speaker);
        rtSpeaker.addIdentEntry(new NVSLResult.IdentEntry(voicePrintId, score, level));
    }

    /*package*/ void addInterval(int speaker, float start, float end) {
        NVSLResult.Speaker rtSpeaker = _speakers.get(speaker);
        rtSpeaker.addInterval(new NVSLResult.Interval(start, end));
    }

    /*package*/ NVSLResult createNVSLResult(String identSuffix) {
        // Returns null when no speakers and no languages were added.
        if (_speakers.isEmpty() && _languages.isEmpty()) {
            return null;
        }
        NVSLResult result = new NVSLResult(_isFinal);
        for (NVSLResult.Speaker speaker : _speakers) {
            for (NVSLResult.IdentEntry entry : speaker.getOrgIdentEntries()) {
                // Removes every occurrence of underscore plus suffix from the id. For example,
                // "tag_cfg" with suffix "cfg" becomes "tag".
                entry.voiceId = entry.voiceId.replace("_" + identSuffix, "");
            }
            result.addSpeaker(speaker);
        }
        for (NVSLResult.Language language : _languages) {
            result.addLanguage(language);
        }
        return result;
    }
}
