package com.ixnotec.dragon.toolkit.vocon;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Quality the engine gives each checked wake-up phrase (1 when it builds a wake-up context
 * without problems).
 */
public class WakeupCheckResult {

    /**
     * Keeps phrases in the order they were checked.
     */
    private final Map<String, Integer> _qualities = new LinkedHashMap<String, Integer>();

    void AddPhraseQuality(String phrase, int quality) {
        // A phrase checked again has its quality replaced.
        _qualities.put(phrase, quality);
    }

    /**
     * @return the quality of the phrase, or null if it was not checked
     */
    public Integer getPhraseQuality(String phrase) {
        return _qualities.get(phrase);
    }
}
