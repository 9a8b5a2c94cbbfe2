package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.AsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A configuration for recognition, either local or cloud-based.</p>
 * <p>If you wish to override some part of the configuration before passing the scenario
 * to the recognizer, you may do so.</p>
 * <p>The <code>Scenario</code> class has one String field to store the name of the scenario,
 * one for the list of ELVIS constraints, one for the list of Vocon contexts and an {@link AsrSpec}
 * that holds all the specs on how the ASR engine should behave.</p>
 */
public class Scenario implements JSONCompliant {

    /**
     * These keys define the JSON format shared by toJSON and createFromJSON; renaming one breaks
     * reading stored scenarios.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_CONSTRAINTS = "constraints";
    private static final String KEY_COMMAND = "cmd";
    private static final String KEY_CONTEXTS = "contexts";

    /** Name of the scenario */
    protected final String _name;

    /** A list of the ELVIS constraints */
    protected final ReadOnlyList<String> _elvisConstraints;

    /** A list of {@link VoconContext} objects */
    protected final ReadOnlyList<VoconContext> _voconContexts;

    /** Holds all the specs on how the ASR engine should behave */
    protected final AsrSpec _asrSpec;

    /**
     * <p>Constructor.</p>
     * @param name The name of the scenario.
     * @param elvisConstraints List of strings corresponding to constraints to define for ELVIS.
     * @param voconContexts List of VoconContext objects for the scenario.
     * @param asrSpec AsrSpec for the scenario (can be null).
     */
    public Scenario(String name, List<String> elvisConstraints, List<VoconContext> voconContexts,
                    AsrSpec asrSpec) {
        // The name is mandatory; the three other arguments are checked together, not each on its
        // own.
        Checker.checkArgForNull("name", name);
        Checker.checkArgsForNull("elvisConstraints, voconContext and asrSpec", elvisConstraints,
                voconContexts, asrSpec);
        this._name = name;
        // Null lists become empty read-only lists, so the list fields are never null after
        // construction.
        if (elvisConstraints == null) {
            this._elvisConstraints = new ReadOnlyList<String>();
        } else {
            this._elvisConstraints = new ReadOnlyList<String>(elvisConstraints);
        }
        if (voconContexts == null) {
            this._voconContexts = new ReadOnlyList<VoconContext>();
        } else {
            this._voconContexts = new ReadOnlyList<VoconContext>(voconContexts);
        }
        // The spec is kept as given and may be null; every method that uses it checks for null
        // first.
        this._asrSpec = asrSpec;
    }

    /**
     * <p>Gets the hash code for this Scenario.</p>
     * @return hash code for this Scenario.
     */
    @Override
    public int hashCode() {
        // Every field used in equals takes part here, keeping equal scenarios at equal hash codes.
        int prime = 31;
        int result = 1;
        result = prime * result + ((_elvisConstraints==null) ? 0 : _elvisConstraints.hashCode());
        result = prime * result + ((_name==null) ? 0 : _name.hashCode());
        result = prime * result + ((_asrSpec==null) ? 0 : _asrSpec.hashCode());
        result = prime * result + ((_voconContexts!=null) ? _voconContexts.hashCode() : 0);
        return result;
    }

    /**
     * <p>Checks whether another object is equals to this Scenario.</p>
     * @param object to check against.
     * @return true only if the object is a Scenario and all of its fields are an exact match.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Exact class comparison means a Scenario never equals an NcsScenario with the same
        // fields.
        if (getClass() != object.getClass()) {
            return false;
        }
        Scenario other = (Scenario) object;
        if (_elvisConstraints == null) {
            if (other._elvisConstraints != null) {
                return false;
            }
        } else if (!_elvisConstraints.equals(other._elvisConstraints)) {
            return false;
        }
        if (_name == null) {
            if (other._name != null) {
                return false;
            }
        } else if (!_name.equals(other._name)) {
            return false;
        }
        if (_asrSpec == null) {
            if (other._asrSpec != null) {
                return false;
            }
        } else if (!_asrSpec.equals(other._asrSpec)) {
            return false;
        }
        if (_voconContexts == null) {
            if (other._voconContexts != null) {
                return false;
            }
        } else if (!_voconContexts.equals(other._voconContexts)) {
            return false;
        }
        return true;
    }

    /**
     * <p>Gets the name of the scenario.</p>
     * @return String for the scenario name.
     */
    public String getName() {
        return _name;
    }

    /**
     * <p>Gets the ELVIS constraints for this instance.</p>
     * @return ReadOnlyList of String
     */
    public List<String> getElvisConstraints() {
        return _elvisConstraints;
    }

    /**
     * <p>Gets the first {@link VoconContext} in the
     * <code>Scenario</code>, if there is one.</p>
     * @return VoconContext
     */
    public VoconContext getVoconContext() {
        // Only the first context is returned; an empty list yields null.
        return (_voconContexts==null || _voconContexts.isEmpty()) ? null : _voconContexts.get(0);
    }

    /**
     * <p>Returns all <code>VoconContext</code>s associated with this Scenario.</p>
     * @return ReadOnlyList of VoconContext
     */
    public List<VoconContext> getVoconContexts() {
        return _voconContexts;
    }

    /**
     * <p>Retrieves <code>RecogSpec</code> object for a cloud-based recognition using this <code>Scenario</code>.</p>
     * <p>The <code>RecogSpec</code> object can be used to initiate a recognition request
     * for cloud-based recognition while applying the spec associated with this <code>Scenario</code>.</p>
     * @return RecogSpec object specifying a cloud-based recognition using this <code>Scenario</code>
     */
    public RecogSpec getCloudRecogSpec() {
        if (_asrSpec != null) {
            // Without a spec there is no cloud recognition, so null is returned.
            return _asrSpec.createRecogSpec();
        } else {
            return null;
        }
    }

    /**
     * <p>Attaches word list data to this <code>Scenario</code> to be used during a cloud-based recognition session.</p>
     * @param wordList WordList to attach to <code>Scenario</code>
     * @param type The designated ID for the attached WordList.
     * @return a boolean <code>true</code> if the attachment completed successfully
     * @see #getCloudRecogSpec()
     */
    public boolean attachWordList(WordList wordList, String type) {
        // The id must be non-empty and the list non-null even when there is no spec to attach to.
        Checker.checkStringArgForEmpty("id", type);
        Checker.checkArgForNull("wordList", wordList);

        if (_asrSpec != null) {
            // With no spec the list is not attached and false is returned.
            return _asrSpec.attachWordList(wordList, type);
        }
        return false;
    }

    /**
     * <p>Gets the ID for the contact list that needs to be pushed for this scenario to be recognized</p>
     * @return String ID for the contact list that needs to be pushed
     * for this scenario to be recognized
     * @see #attachWordList(WordList, String)
     */
    public String getRequiredContactListId() {
        if (_asrSpec != null) {
            return _asrSpec.getContactListId();
        }
        return null;
    }

    /**
     * <p>Gets a list of IDs for the word lists that need to be pushed for this scenario to be recognized</p>
     * @return Set&lt;String&gt; of IDs for the word lists that need to be pushed for this scenario to be recognized
     * @see #attachWordList(WordList, String)
     */
    public Set<String> getRequiredWordListIds() {
        // The custom ID set returned by the spec is mutated in place by adding the structured
        // content IDs.
        if (_asrSpec != null) {
            // Custom word list IDs
            Set<String> wordListIDs = _asrSpec.getRequiredCustomWordListIds();
            // Structured content word list IDs
            wordListIDs.addAll(_asrSpec.getStructuredContentIds());
            // The result merges both kinds of IDs.
            return wordListIDs;
        }
        // A fresh empty set is returned when there is no spec, so callers may modify it.
        return new HashSet<String>();
    }

    /**
     * <p>Gets the word list type for the set identified with the passed <code>id</code>.</p>
     * @param id corresponding to the set of interest
     * @return String for the word list type for the set identified with the passed
     * <code>id</code>
     */
    public String getWordListType(String id) {
        if (_asrSpec != null) {
            return _asrSpec.getGrammarType(id);
        }
        // Without a spec a fixed message string is returned in place of a type, never null.
        return "Invalid NVC ASR Spec";
    }

    /**
     * <p>Gets the word list category for the set identified with the passed <code>id</code>.</p>
     * @param id corresponding to the set of interest
     * @return String for the word list category for the set identified with the passed
     * <code>id</code>
     */
    public String getWordListCategory(String id) {
        if (_asrSpec != null) {
            return _asrSpec.getGrammarCategory(id);
        }
        return "Invalid NVC ASR Spec";
    }

    /**
     * <p>Updates the current configuration of the {@link AsrSpec} and then attaches the
     * updated configuration for this instance.</p>
     * @param dict {@link Data.Dictionary} of keys and values to include in the configuration of
     * the {@link AsrSpec}
     * @see AsrSpec#attachSettings(Data.Dictionary)
     */
    public void attachSettings(Data.Dictionary dict) {
        // With no spec the settings are silently dropped.
        if (_asrSpec != null) {
            _asrSpec.attachSettings(dict);
        }
    }

    /**
     * <p>Converts the Scenario instance into a JSON representation.</p>
     * @return JSONObject representation of an
     *         object of the Scenario class, including all its information such
     *         that a {@link Scenario} instance can be rebuilt from this representation.
     * @see #createFromJSON(JSONObject)
     */
    @Override
    public JSONObject toJSON() {
        // Uses the toolkit JSONObject subtype, whose tryPut helpers write each field in turn.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jso = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jso.tryPut(KEY_NAME, _name);
        jso.tryPut(KEY_COMMAND, AsrSpec.toJSON(_asrSpec));
        jso.tryPutList(KEY_CONTEXTS, _voconContexts);
        jso.tryPutStringList(KEY_CONSTRAINTS, _elvisConstraints);
        return jso;
    }

    /**
     * <p>Creates a <code>Scenario</code> instance from a JSON representation.</p>
     * <p>You can get a JSON representation of a <code>Scenario</code> by calling {@link #toJSON()}.</p>
     * @param json JSONObject from which to create the instance
     * @return Scenario instance
     * @throws JSONException <code>json</code> is notValid or does not represent a
     * <code>Scenario</code>
     * @see #toJSON()
     */
    public static Scenario createFromJSON(JSONObject json) throws JSONException {
        // The name is required; getString throws JSONException when it is missing.
        String name = json.getString(KEY_NAME);

        JSONObject cmd_json = json.optJSONObject(KEY_COMMAND);
        // The command, contexts and constraints keys are each optional when read.
        AsrSpec spec = (cmd_json == null) ? null : AsrSpec.createFromJSON(cmd_json);

        JSONArray context_json = json.optJSONArray(KEY_CONTEXTS);
        List<VoconContext> contexts = null;
        if (context_json != null) {
            // A failure in any one context aborts the whole parse with JSONException.
            contexts = new ArrayList<VoconContext>(context_json.length());
            for (int i = 0; i < context_json.length(); i++) {
                contexts.add(VoconContext.createFromJSON(context_json.getJSONObject(i)));
            }
        }

        JSONArray constraints = json.optJSONArray(KEY_CONSTRAINTS);
        List<String> elvisConstraints = null;
        if (constraints != null) {
            elvisConstraints = new ArrayList<String>(constraints.length());
            for (int i = 0; i < constraints.length(); i++) {
                elvisConstraints.add(constraints.getString(i));
            }
        }

        // At least one of the three parts must be present; an absent key is null, while an empty
        // array still counts as present.
        if (spec == null && contexts == null && elvisConstraints == null) {
            throw new JSONException("Must have a cmd or contexts or constraints key");
        }

        // Absent lists are passed as null and become empty lists in the constructor.
        return new Scenario(name, elvisConstraints, contexts, spec);
    }
}
