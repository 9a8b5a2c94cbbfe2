package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.AsrSpec;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A configuration for NCS recognition.</p>
 * <p>The <code>Scenario</code> class is the parent type of the NCSScenario class.
 * It has one String field to store the name of the scenario, one for the list of ELVIS constraints,
 * one for the Vocon contexts, and one field for all the specs on how ASR should behave.</p>
 */
public class NcsScenario extends Scenario {

    /**
     * <p>Constructor.</p>
     * @param name The name of the scenario.
     * @param elvisConstraints List of strings corresponding to constraints to define for ELVIS.
     * @param voconContexts List of VoconContext objects for the scenario.
     * @param asrSpec AsrSpec for the scenario (can be null).
     */
    public NcsScenario(String name, List<String> elvisConstraints, List<VoconContext> voconContexts,
                       AsrSpec asrSpec) {
        // Passes straight to Scenario, so the same null checks and defensive list copies apply.
        super(name,elvisConstraints,voconContexts,asrSpec);
    }

    protected NcsScenario(Scenario scenario) {
        // Copies the fields of an already-built Scenario so createFromJSON can reuse the parent
        // parser and still return this subtype.
        super(scenario._name,scenario._elvisConstraints,scenario._voconContexts,scenario._asrSpec);
    }

    /**
     * <p>Gets a list of IDs for the word lists that need to be pushed for this scenario to be
     *    recognized</p>
     * @return  Set&lt;String&gt; of IDs for the word lists that need to be pushed
     * for this scenario to be recognized
     * @see #attachWordList(WordList, String)
     */
    @Override
    public Set<String> getRequiredWordListIds() {
        if (_asrSpec != null) {
            // Unlike the parent, structured content IDs are not added, so only custom word lists
            // are reported as required for NCS.
            return _asrSpec.getRequiredCustomWordListIds();
        } else {
            return new HashSet<String>();
        }
    }

    /**
     * Creates an NcsScenario instance from a JSON representation. You can get a JSON representation
     * of a Scenario by calling {@link #toJSON()}.
     * @param json <code>JSONObject</code> to create instance from
     * @return NcsScenario as designated by the passed <code>json</code>
     * @throws JSONException if there was an error creating <code>NcsScenario</code> from JSON object
     * @see #toJSON()
     */
    public static NcsScenario createFromJSON(JSONObject json) throws JSONException {
        // Parsing and validation happen in Scenario.createFromJSON; this only rewraps the result.
        return new NcsScenario(Scenario.createFromJSON(json));
    }

    /**
     * This method should not be called because this is not implemented for NCS scenarios.
     */
    @Override
    public String getWordListCategory(String id) {
        // Returns a fixed marker string rather than throwing, so callers get a non-null value for
        // any id.
        return "Not Supported!!!";
    }

}
