package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a recognition context.
 * 
 */
public class VoconContext implements JSONCompliant {

    private static final String KEY_ID = "id";

    private static final String KEY_SLOT_IDS = "slotids";

    private final String _id;

    /**
     * Zero until setJniHandle is called; it takes part in equals and hashCode.
     */
    private long _jniHandle;

    private boolean _preloaded;

    private List<String> _rules;

    private List<VoconTableQuery> _tableQueries;

    private String _grammarName;

    private Map<VoconParam, Integer> _params;

    private final List<String> _slotIds;

    private final String _wakeupPhrase;

    private final int _wakeupMode;

    /**
     * Sub contexts are not part of equals, hashCode, copy or JSON.
     */
    private Map<String, VoconContext> _subContexts;

    /**
     * Constructor.
     * 
     * @param id The unique id for this context
     */
    public VoconContext(String id) {
        // Wakeup mode -1 and a null phrase mean there is no wakeup word.
        this(id, null, -1);

    }

    /**
     * Constructor for a Local Voice Context with wakeup word
     * 
     * @param id The unique id for this context
     * @param wakeupPhrase The wakeup phrase that will activate this context
     * @param wakeupMode Wake up mode used
     */
    public VoconContext(String id, String wakeupPhrase, int wakeupMode) {
        Checker.checkArgForNull("id", id);
        this._id = id;
        this._wakeupPhrase = wakeupPhrase;
        this._wakeupMode = wakeupMode;

        this._slotIds = new java.util.ArrayList<String>();
        this._rules = new java.util.ArrayList<String>();
        this._tableQueries = new java.util.ArrayList<VoconTableQuery>();
        this._params = new HashMap<VoconParam, Integer>();
        this._subContexts = new HashMap<String, VoconContext>();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        // Folds the 64-bit handle into an int by XORing its high and low halves.
        result = prime * result + (int) (_jniHandle ^ (_jniHandle >>> 32));
        result = prime * result + ((_params == null) ? 0 : _params.hashCode());
        result = prime * result + ((_rules == null) ? 0 : _rules.hashCode());
        result = prime * result + ((_slotIds == null) ? 0 : _slotIds.hashCode());
        result = prime * result + ((_tableQueries == null) ? 0 : _tableQueries.hashCode());
        result = prime * result + _wakeupMode;
        // The grammar name, preloaded flag and sub contexts are left out here, as in equals.
        result = prime * result + ((_wakeupPhrase != null) ? _wakeupPhrase.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VoconContext other = (VoconContext) obj;
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        if (_jniHandle != other._jniHandle)
            return false;
        if (_params == null) {
            if (other._params != null)
                return false;
        } else if (!_params.equals(other._params))
            return false;
        if (_rules == null) {
            if (other._rules != null)
                return false;
        } else if (!_rules.equals(other._rules))
            return false;
        if (_slotIds == null) {
            if (other._slotIds != null)
                return false;
        } else if (!_slotIds.equals(other._slotIds))
            return false;
        if (_tableQueries == null) {
            if (other._tableQueries != null)
                return false;
        } else if (!_tableQueries.equals(other._tableQueries))
            return false;
        if (_wakeupMode != other._wakeupMode)
            return false;
        if (_wakeupPhrase == null) {
            if (other._wakeupPhrase != null)
                return false;
        } else if (!_wakeupPhrase.equals(other._wakeupPhrase))
            return false;
        return true;
    }

    public static VoconContext createVoconContext(String fileName, List<String> slotIds) {
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        // Only the list reference is checked; null elements are copied as they are.
        Checker.checkArgsForNull("slotIds", slotIds);

        VoconContext result = new VoconContext(fileName);
        result._slotIds.addAll(slotIds);
        return result;
    }

    /**
     * Copies only the id and slot ids; rules, queries, params, wakeup data and the handle are
     * reset.
     */
    public VoconContext copy() {
        VoconContext result = new VoconContext(this._id);
        result._slotIds.addAll(this._slotIds);
        return result;
    }

    /**
     * Getter on sub contexts.
     * 
     * @return The associated sub contexts .
     */
    public Map<String, VoconContext> getSubContexts() {
        // Returns the live map, so callers can change it directly.
        return this._subContexts;
    }

    /**
     * Adds a new sub context for the main context.
     * <p>
     * If a sub context with the given id already exists in this {@link VoconContext} or if the context is 'this', then method returns false, no context added.
     * 
     * @param context The context to add.
     * @param id The id under which the sub context is stored.
     * @return True if context is added, false otherwise.
     */
    public boolean addSubContext(VoconContext context, String id) {
        // A null id passes the check, because HashMap accepts a null key.
        if ((context != null) && (context != this) && !this._subContexts.containsKey(id)) {
            this._subContexts.put(id, context);
            return true;
        }
        return false;
    }

    public boolean clearSubContexts() {
        // The map is final in practice, so this always clears it and returns true.
        if (this._subContexts != null) {
            this._subContexts.clear();
            return true;
        }
        return false;
    }

    /**
     * Returns the live list; the duplicate check in addSlotId does not cover direct edits.
     */
    public List<String> getSlotIds() {
        return this._slotIds;
    }

    /**
     * 
     * @param slotId
     * @return false if the slotId is already in the context. else true.
     */
    public boolean addSlotId(String slotId) {
        if (!this._slotIds.contains(slotId)) {
            this._slotIds.add(slotId);
            return true;
        }
        return false;
    }

    /**
     * Returns the context identifier.
     * 
     * @return the context identifier.
     */
    public String getId() {
        return this._id;
    }

    /**
     * @return the wakeup phrase
     */
    public String getWakeupPhrase() {
        return _wakeupPhrase;
    }

    /**
     * @return the wakeupMode
     */
    public int getWakeupMode() {
        return _wakeupMode;
    }

    /**
     * Sets the rules for this context.
     * 
     * @param rules The rules for this context. Must not be <code>null</code>.
     */
    public void setRules(List<String> rules) {
        Checker.checkArgForNull("rules", rules);
        // The list is stored by reference, not copied.
        this._rules = rules;
    }

    /**
     * Returns the rules for this context.
     * 
     * @return the rules for this context.
     */
    public List<String> getRules() {
        return this._rules;
    }

    String getGrammarName() {
        return _grammarName;
    }

    void setGrammarName(String name) {
        _grammarName = name;
    }

    /**
     * Sets the tableQueries.
     * <p>
     * This method can only be called with fuzzy match (.zcf) context files.
     * 
     * @param tableQueries
     */
    public void setTableQueries(List<VoconTableQuery> tableQueries) {
        Checker.checkArgForNull("queries", tableQueries);
        // Rejects any id not ending in ".zcf" with IllegalArgumentException.
        Checker.checkArgForCondition(VoconContext.class.getSimpleName(), "fuzzy-match (.zcf) context",
                _id.endsWith(".zcf"));
        _tableQueries = tableQueries;
    }

    public List<VoconTableQuery> getTableQueries() {
        return _tableQueries;
    }

    /**
     * Sets the parameters map for this context.
     * <p>
     * Param values can be changed using {@link #getParams()} afterwards.
     * 
     * @param params
     * @throws IllegalArgumentException if params is null
     */
    public void setParams(Map<VoconParam, Integer> params) {
        Checker.checkArgForNull("params", params);
        // The contents are copied into the existing map, so later changes to the caller's map have
        // no effect here.
        this._params.clear();
        this._params.putAll(params);
    }

    /**
     * Gets the parameter map for this {@link VoconContext}
     * <p>
     * It's possible to update the value of this map (i.e modifying the values of the existing params) to configure the context with specific settings.
     * 
     * @return the parameter map.
     */
    public Map<VoconParam, Integer> getParams() {
        return _params;
    }

    void setPreloaded(boolean preloaded) {
        this._preloaded = preloaded;
    }

    boolean getPreloaded() {
        return _preloaded;
    }

    void setJniHandle(long jniHandle) {
        this._jniHandle = jniHandle;
    }

    long getJniHandle() {
        return this._jniHandle;
    }

    @Override
    public org.json.JSONObject toJSON() {
        // Only the id and slot ids are written, so a restored context loses its rules, params and
        // wakeup data.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_ID, this._id);

        json.tryPutStringList(KEY_SLOT_IDS, getSlotIds());
        return json;
    }

    public static VoconContext createFromJSON(org.json.JSONObject json) throws JSONException {
        String id = json.getString(KEY_ID);

        JSONArray slots = json.getJSONArray(KEY_SLOT_IDS);
        List<String> slotList = new java.util.ArrayList<String>(slots.length());
        for (int i = 0; i < slots.length(); ++i) {
            slotList.add(slots.getString(i));
        }

        // Throws IllegalArgumentException for an empty id, which is not turned into a
        // JSONException.
        VoconContext ret = createVoconContext(id, slotList);
        // createVoconContext never returns null, so this branch cannot run.
        if (ret == null) {
            throw new JSONException("Unable to create VoconContext.");
        }
        return ret;
    }

}
