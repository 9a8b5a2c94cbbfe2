package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Grammar object holds the {@link VoconContext}'s and {@link DynamicSlot}'s
 * of a grammar.
 * <p>
 * This object is also {@link JSONCompliant}, so it can be transformed into a JSONObject.
 */
public class Grammar implements JSONCompliant
{
    // JSONCompliant keys
    private final static String KEY_CONTEXTS = "contexts";
    /**
     * This key is shared by toJSON and createFromJSON and must stay the same in both for saved
     * grammars to load.
     */
    private final static String KEY_SLOTS = "dynmslot";
    
    /**
     * Contexts and slots are keyed by their id, so an id appears at most once, and the lists built
     * from these maps have no set order.
     */
    private final HashMap<String, VoconContext> _contexts = new HashMap<String, VoconContext>();
    private final HashMap<String, DynamicSlot> _dynamicSlots = new HashMap<String, DynamicSlot>();
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash covers the slot contents, so it changes when words are added to a slot returned
        // by getDynamicSlotByName.
        result = prime * result + ((_contexts == null) ? 0 : _contexts.hashCode());
        result = prime * result + ((_dynamicSlots == null) ? 0 : _dynamicSlots.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Grammar other = (Grammar) obj;
        if (_contexts == null)
        {
            if (other._contexts != null)
                return false;
        }
        else if (!_contexts.equals(other._contexts))
            return false;
        if (_dynamicSlots == null)
        {
            if (other._dynamicSlots != null)
                return false;
        }
        else if (!_dynamicSlots.equals(other._dynamicSlots))
            return false;
        
        return true;
    }

    /**
     * Factory method to create and initialize the Grammar object with VoconContext's
     * and any DynamicSlot's
     * 
     * @param contexts are the grammar contexts; must not be null or empty.
     * @param dynamicSlots is an optional list of dynamic slots.
     * 
     * @return instance of the Grammar, or null if an ID is duplicated
     */
    public static Grammar createGrammar(final List<VoconContext> contexts,final List<DynamicSlot> dynamicSlots)
    {
        Grammar grammar = null;
        
        // Must have a context
        Checker.checkArgForCondition("contexts", "not null or empty", (contexts != null && !contexts.isEmpty()));

        grammar = new Grammar();
        for (VoconContext thisContext : contexts)
        {
            // The grammar keeps copies, so later changes to the caller's context or slot objects
            // are not seen here.
            final VoconContext contextCopy = thisContext.copy();
            // put has already replaced the earlier entry when a duplicate is found. The whole
            // grammar is dropped, so nothing partial is returned.
            VoconContext castedOut = grammar._contexts.put(thisContext.getId(), contextCopy);
            if (castedOut != null)
            {
                Logger.error(grammar, "Duplicate VoconContext ID in slots: "+ thisContext.getId());
                return null;
            }
        }
        
        // Are there any dynamic slots?
        if (dynamicSlots != null)
        {
            for (DynamicSlot thisSlot : dynamicSlots)
            {
                final DynamicSlot slotCopy = thisSlot.copy();
                DynamicSlot castedOut = grammar._dynamicSlots.put(thisSlot.getId(), slotCopy);
                if (castedOut != null)
                {
                    // A duplicate slot id also makes the result null, even if all context ids were
                    // unique.
                    Logger.error(grammar, "Duplicate DynamicSlot ID in slots: "+ thisSlot.getId());
                    return null;
                }
            }
        }
        
        return grammar;
    }

    /**
     * Get the list of {@link VoconContext}'s inside the grammar.
     * 
     * @return the list of context objects, or empty list if there are none currently.
     */
    public List<VoconContext> getContexts()
    {
        // The list is new on every call, but its elements are the grammar's own contexts and not
        // copies.
        final List<VoconContext> result = new ArrayList<VoconContext>();
        for (VoconContext thisContext : _contexts.values())
        {
            result.add(thisContext);
        }
        return result;
    }

    /**
     * Get a VoconContext by its specified id name.
     * 
     * @param name to locate.
     * @return the context that was found or NULL if none exist.
     */
    public VoconContext getContextByName(String name)
    {
        return _contexts.get(name);
    }

    /**
     * Adds a copy of a context directly.
     * 
     * @param context to be added
     * @param replaceExisting If true then replace `context` if a context with the same
     * id/name already exists, otherwise the `context` will not be added.
     */
    void addContext(VoconContext context, boolean replaceExisting)
    {
        // Validate the context
        if (context == null)
            // Nothing to do
            return;
        
        // If we should replace existing contexts or this one doesn't exist
        if (replaceExisting || !_contexts.containsKey(context.getId()))
            // Add this context to the collection
            _contexts.put(context.getId(), context.copy());
    }

    /**
     * Adds copies of the contexts directly.
     * 
     * @param contexts to be added
     * @param replaceExisting If true then any context in `contexts` replaces an existing
     * context with the same id, otherwise contexts are only added if they do not exist.
     */
    void addContexts(List<VoconContext> contexts, boolean replaceExisting)
    {
        // Validate the contexts
        if (contexts == null)
            // Nothing to do
            return;
        
        // Loop through the list of contexts
        for (VoconContext context : contexts)
        {
            // If we should replace existing contexts or this one doesn't exist
            if (replaceExisting || !_contexts.containsKey(context.getId()))
                // Add this context to the collection
                _contexts.put(context.getId(), context.copy());
        }
    }

    /**
     * Remove all Contexts.
     */
    void clearContexts()
    {
        _contexts.clear();
    }

    /**
     * Get the ID's of the {@link DynamicSlot}'s used by this Grammar.
     * 
     * @return the set of Id's required, or empty set if none required currently.
     */
    public Set<String> getRequiredWordListIds()
    {
        // This returns a new set of the dynamic slot ids. Changing it does not change the grammar.
        Set<String> ids = new HashSet<String> ();
        for (String thisid: _dynamicSlots.keySet())
        {
            ids.add(thisid);
        }
        return ids;
    }

    /**
     * Attaches a {@link WordList} to the grammar. If a {@link DynamicSlot} has already been created
     * for the given ID, the {@link WordList} will be added to the slot, otherwise a {@link DynamicSlot}
     * will be created with the ID and the "normal" domain, and the {@link WordList} added to it.
     * 
     * @param wordList
     *        - the {@link WordList} to be added.
     * @param wordListId
     *        - the id of the {@link DynamicSlot}.
     * @return true
     */
    public boolean attachWordList(final WordList wordList, final String wordListId)
    {
        return attachWordList(wordList, wordListId, DynamicSlot.Domains.DYNAMICSLOT_NORMAL);
    }

    /**
     * Attaches a {@link WordList} to the grammar. If a {@link DynamicSlot} has already been created
     * for the given ID, the {@link WordList} will be added to the slot, otherwise a {@link DynamicSlot}
     * will be created with the ID and domain, and the {@link WordList} added to it.
     * 
     * @param wordList
     *        - the {@link WordList} to be added.
     * @param wordListId
     *        - the id of the {@link DynamicSlot}.
     * @param domain
     *        - the domain used when a new {@link DynamicSlot} is created
     *        
     * @return true
     */
    public boolean attachWordList(final WordList wordList, final String wordListId, final String domain)
    {
        // Validate the arguments
        Checker.checkArgForNull("wordList", wordList);
        // The id becomes the slot key, and the domain is used only when a new slot has to be
        // created.
        Checker.checkStringArgForEmpty("id", wordListId);
        Checker.checkStringArgForEmpty("domain", domain);

        // Determine if a DynamicSlot for this ID already exists
        DynamicSlot dynamicSlot = _dynamicSlots.get(wordListId);

        // If a slot doesn't already exist for this ID
        if (dynamicSlot == null)
        {
            // Set the dynamic slot
            dynamicSlot = new DynamicSlot(wordListId,domain);
            // The new slot is stored directly, not copied, so the attach below reaches the slot
            // the grammar holds. For an existing slot its domain is left unchanged.
            _dynamicSlots.put(wordListId, dynamicSlot);
        }
        
        // Attach the word list to the slot
        dynamicSlot.attachWordList(wordList);

        // This always returns true. A bad argument is reported by the checks above, not by the
        // return value.
        return true;
    }

    /**
     * Adds a copy of a {@link DynamicSlot} directly.
     * 
     * @param slot to be added
     * @param replaceExisting If true then replace `slot` if a slot with the same name/id already exists,
     * otherwise the `slot` will not be added.
     */
    void addWordSlot(DynamicSlot slot, boolean replaceExisting)
    {
        // Validate the slot
        if (slot == null)
            // Nothing to do
            return;
        
        // If we should replace existing slot or this id doesn't exist
        if (replaceExisting || !_dynamicSlots.containsKey(slot.getId()))
            // Add this slot to the list
            _dynamicSlots.put(slot.getId(), slot.copy());  
    }

    /**
     * Adds copies of the {@link DynamicSlot}'s directly.
     * 
     * @param slots to be added
     * @param replaceExisting If true then any slot in `slots` replaces an existing slot with
     * the same id, otherwise slots are only added if they do not exist.
     */
    void addWordSlots(List<DynamicSlot> slots, boolean replaceExisting)
    {
        // Validate the slots
        if (slots == null)
            // Nothing to do
            return;
        
        // Loop through the list of slots
        for (DynamicSlot slot : slots)
        {
            // If we should replace existing slots or if this id doesn't exist
            if (replaceExisting || !_dynamicSlots.containsKey(slot.getId()))
                // Add this slot to the list
                _dynamicSlots.put(slot.getId(), slot.copy());
        }
    }

    /**
     * Get the list of {@link DynamicSlot}'s being used in a grammar.
     * 
     * @return list of DynamicSlots, or empty list if there are none currently.
     */
    public List<DynamicSlot> getDynamicSlots()
    {
        List<DynamicSlot> result = new ArrayList<DynamicSlot>();
        for (DynamicSlot thisSlot : _dynamicSlots.values())
        {
            result.add(thisSlot);
        }
        return result;
    }

    /**
     * Get a {@link DynamicSlot} by its Id.
     * 
     * @param id is the id of the slot
     * @return the {@link DynamicSlot} if exists; null otherwise
     */
    public DynamicSlot getDynamicSlotByName(final String id)
    {
        // The slot returned is the grammar's own. Adding words to it changes this grammar, and its
        // hash too.
        return _dynamicSlots.get(id);
    }

    /**
     * Removes all of the current {@link DynamicSlot}'s from this grammar.
     */
    void clearDynamicSlots()
    {
        _dynamicSlots.clear();
    }

    // JSONCompliant interface methods
    
    public JSONObject toJSON()
    {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObject = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Contexts and slots are written in map order, so two equal grammars may give arrays in
        // different orders.
        jsonObject.tryPutList(KEY_CONTEXTS, getContexts());
        jsonObject.tryPutList(KEY_SLOTS, getDynamicSlots());
        return jsonObject;
    }

    /**
     * Creates a Grammar from its JSONObject version.
     * 
     * @param json is the JSONObject version of the Grammar
     * @return the grammar
     * @throws JSONException if parsing fails or the grammar cannot be created, such as with duplicate IDs.
     */
    public static Grammar createFromJSON(JSONObject json) throws JSONException
    {
        JSONArray jsonArray = json.getJSONArray(KEY_CONTEXTS);
        List<VoconContext> contexts = new ArrayList<VoconContext>(jsonArray.length());
        for (int index = 0; index < jsonArray.length(); index++)
        {
            contexts.add(VoconContext.createFromJSON(jsonArray.getJSONObject(index)));
        }
        
        jsonArray = json.getJSONArray(KEY_SLOTS);
        List<DynamicSlot> dynamicSlots = new ArrayList<DynamicSlot>(jsonArray.length());
        for (int index = 0; index < jsonArray.length(); index++)
        {
            dynamicSlots.add(DynamicSlot.createFromJSON(jsonArray.getJSONObject(index)));
        }
        
        // Parsed contexts and slots are copied again by createGrammar. An empty contexts array is
        // stopped by its argument check, and only a null result is turned into the JSONException
        // below.
        Grammar grammar = createGrammar(contexts, dynamicSlots);
        
        // Was it successful?
        if (grammar == null)
        {
            // Fail
            throw new JSONException("Error is DynamicSlot or VoconContext list.  Unable to create grammar.");
        }
        
        return grammar;
    }

}
