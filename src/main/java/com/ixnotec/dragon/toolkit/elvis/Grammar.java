/*
 * Holds a speech grammar as two maps, one of word slots and one of constraints, each keyed by the
 * element's ID so that IDs are unique within each map. Instances come from createGrammar or
 * createFromJSON, and both go through the same validation. Package-level add and clear methods
 * edit the maps afterwards. Word lists are attached to slots by ID after construction, and
 * getRequiredWordListIds reports which slot IDs need one. toJSON and createFromJSON round-trip
 * both collections under the "slots" and "constraints" keys.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grammar for ElvisRecognizer, made of word slots and constraints, each keyed by its ID.
 */
public class Grammar implements JSONCompliant {

	/**
	 * Map from element ID to element. Lookups, duplicate checks and replacement all go through
	 * these keys. HashMap iteration order is undefined, so the list getters and the JSON arrays
	 * have no fixed order.
	 */
	private final HashMap<String, WordSlot> _slots = new HashMap<String, WordSlot>();
	private final HashMap<String, Constraint> _constraints = new HashMap<String, Constraint>();	
	
	private static final String KEY_CONSTRAINTS = "constraints";
	private static final String KEY_SLOTS = "slots";
	
	Grammar() {
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_constraints == null) ? 0 : _constraints.hashCode());
		result = prime * result + ((_slots != null) ? _slots.hashCode() : 0);		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equality rests only on the two maps, so grammars filled in different insertion orders
		// still compare equal.
		if (!(obj instanceof Grammar))
			return false;
		Grammar other = (Grammar) obj;
		if (_constraints == null) {
			if (other._constraints != null)
				return false;
		} else if (!_constraints.equals(other._constraints))
			return false;
		if (_slots == null) {
			if (other._slots != null)
				return false;
		} else if (!_slots.equals(other._slots))
			return false;
		return true;
	}

	/**
	 * Both lists must be non-null and non-empty. Each element is stored through copy(). The first
	 * repeated ID in either list logs an error and makes the method return null instead of a
	 * grammar, so callers must check the result.
	 */
	public static Grammar createGrammar(List<WordSlot> slots, List<Constraint> constraints) {
		Checker.checkArgForCondition("constraints", "not null or empty", ((constraints != null) && (constraints.isEmpty() == false)));
        Checker.checkArgForCondition("slots", "not null or empty", ((slots != null) && (slots.isEmpty() == false)));
		
		Grammar grammar = new Grammar();
		
		for (WordSlot slot : slots) {
			if(grammar._slots.put(slot.getId(), slot.copy()) != null) {
				//this would happen if there was a duplicate ID in the word slots
				Logger.error(grammar, "Duplicate WordSlot ID in slots: " + slot.getId());
				return null;
			}
		}
		
		for (Constraint constraint : constraints) {
			if (grammar._constraints.put(constraint.getId(), constraint.copy()) != null) {
				//this would happen if there was a duplicate ID in the constraints
				Logger.error(grammar, "Duplicate Constraint ID in slots: " + constraint.getId());
				return null;				
			}
		}
		
		return grammar;
	}	
	
	/**
	 * Collects, from the map keys, the IDs of slots whose getWordListRequired is true. A fresh set
	 * is built on each call, and it is empty when no slot needs a list.
	 */
	public Set<String> getRequiredWordListIds() {
		HashSet<String> ids = new java.util.HashSet<String>();
		
		for (Map.Entry<String, WordSlot> entry : _slots.entrySet()) {
			String id = entry.getKey();

			if(entry.getValue().getWordListRequired()) {
				ids.add(id);
			}
		}
		return ids;
	}
	
	/**
	 * Returns false and changes nothing when no slot has the given ID. Otherwise the word list is
	 * attached to the slot object held in the map.
	 */
	public boolean attachWordList(WordList wordList, String id) {
		Checker.checkStringArgForEmpty("id", id);
		Checker.checkArgForNull("wordList", wordList);
		
		WordSlot slot = _slots.get(id);
		
		if (slot == null) {
			return false;
		}
		
		slot.attachWordList(wordList);
		return true;
	}
	
	/**
	 * A null slot is ignored. With replace false, an existing slot with the same ID is kept and
	 * the new one dropped; with replace true, the existing slot is overwritten.
	 */
	void addWordSlot(WordSlot wordSlot, boolean replace) {
		if(wordSlot == null) {
			return;
		}
		if(!replace) {
			if(_slots.containsKey(wordSlot.getId())) {
				return;
			}
		}
		_slots.put(wordSlot.getId(), wordSlot.copy());
	}
	
	/**
	 * Applies the addWordSlot rule to each element. A repeated ID within the list overwrites the
	 * earlier one only when replace is true.
	 */
	void addWordSlots(List<WordSlot> wordSlots, boolean replace) {
		if(wordSlots == null) {
			return;
		}
		for(WordSlot s : wordSlots) {
			if(!replace) {
				if (_slots.containsKey(s.getId())) {
					continue;
				}
			}			
			_slots.put(s.getId(), s.copy());
		}
	}
	
	/**
	 * The returned list is new, but it holds the same slot objects the grammar stores, so changing
	 * one of them changes the grammar.
	 */
	public List<WordSlot> getSlots() {
		List<WordSlot> ret = new ArrayList<WordSlot>();
		for(WordSlot s : _slots.values()) {
			ret.add(s);
		}
		return ret;
	}

	public WordSlot getWordSlotByName(String name) {
		return _slots.get(name);	
	}
	
	void clearWordSlots() {
		_slots.clear();
	}
		
	/**
	 * Constraint counterpart of addWordSlot, with the same null and replace rules.
	 */
	void addConstraint(Constraint constraint, boolean replace) {
		if(constraint == null) {
			return;
		}
		if(!replace) {
			if(_constraints.containsKey(constraint.getId())) {
				return;
			}
		}
		_constraints.put(constraint.getId(), constraint.copy());
	}
	
	void addConstraints(List<Constraint> constraints, boolean replace) {
		if(constraints == null) {
			return;
		}
		for(Constraint c : constraints) {
			if(!replace) {
				if(_constraints.containsKey(c.getId())) {
					continue;
				}
			}
			_constraints.put(c.getId(), c.copy());
		}
	}
	
	public List<Constraint> getConstraints() {
		List<Constraint> ret = new ArrayList<Constraint>();
		for(Constraint s : _constraints.values()) {
			ret.add(s);
		}
		return ret;
	}

	public Constraint getConstraintByName(String name) {
		return _constraints.get(name);		
	}
	
	void clearConstraints() {
		_constraints.clear();
	}

	@Override
	public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject object = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

		object.tryPutList(KEY_SLOTS, getSlots());
		object.tryPutList(KEY_CONSTRAINTS, getConstraints());

        return object;
	}
	
    /**
     * Parses every slot and constraint, then validates them through createGrammar. A null result,
     * caused by a duplicate ID, is turned into a JSONException; empty arrays are rejected by
     * createGrammar's own checks.
     */
    public static Grammar createFromJSON(JSONObject object) throws JSONException {
    	List<WordSlot> slots = new ArrayList<WordSlot>();
    	List<Constraint> constraints = new ArrayList<Constraint>();
    	
    	JSONArray jsonSlots = object.getJSONArray(KEY_SLOTS);
    	for (int i = 0; i < jsonSlots.length(); i++) {
			WordSlot slot = WordSlot.createFromJSON(jsonSlots.getJSONObject(i));
			slots.add(slot);
		}
    	
    	JSONArray jsonConstraints = object.getJSONArray(KEY_CONSTRAINTS);
    	for (int i = 0; i < jsonConstraints.length(); i++) {
    		Constraint constraint = Constraint.createFromJSON(jsonConstraints.getJSONObject(i));
    		constraints.add(constraint);
    	}
    	
    	Grammar grammar = Grammar.createGrammar(slots, constraints);
    	
    	if (grammar == null) {
    		throw new JSONException("Error is WordSlot or Constraint list.  Unable to create grammar.");
    	}
    	
        return grammar;
    }
}
