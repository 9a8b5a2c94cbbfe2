package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constraint implements JSONCompliant {
    /** This static string marks the end of the stream when using it as the "to" value in a
     * transition. */
    public static final String END = "_CONSTRAINT_CLASS_END";
    /** This static string marks the start of the stream when using it as the "from" value in a
     * transition. */
    public static final String START = "_CONSTRAINT_CLASS_START";

    /** See {@link #getId()}. */
    private final String _id;
    /**
     * Keyed by "from:to", so adding the same pair again replaces its penalty and never adds a
     * duplicate transition.
     */
    private final HashMap<String, Transition> _transitions;
    /** See {@link #setAlwaysRebuild(boolean)}. */
    private boolean _alwaysRebuild;

    // members that are computed after the list of transitions is complete. maintained internally by Constraint.
    private boolean _validated;
    /**
     * The fields from here on are cached by validate() and are only current while _validated is
     * true.
     */
    private boolean _isValid;
    private int _classCount;
    private int _transitionCount;
    private boolean _hasPenalties;

    /**
     * In addition to a unique id, a Constraint is made of up a list of transitions.
     * A Transition is a from/to slot pair with an integer penalty, where the "from" is the anterior class and
     * the "to" is the posterior class. For example:<br/>
     * From-Class:To-Class (From -> To)<br/>
     * -----------------------------------<br/>
     * _CONSTRAINT_CLASS_START:first	(START -> first)<br/>
     * first:last	(first -> last)<br/>
     * last:_CONSTRAINT_CLASS_END	    (last -> END)<br/>
     * -----------------------------------<br/>
     * Since the from or to class value is the start or end of the stream, the {@link Constraint#START START} and
     * {@link Constraint#END END} constants should be used.
     *
     * @param id The id of this Constraint.
     * @throws IllegalArgumentException if the {@code id} used during instantiation is {@code null} or empty
     */
    public Constraint(String id) {
        Checker.checkStringArgsForAllNullOrEmpty("id", id);
        this._transitions = new HashMap<String, Transition>();
        this._id = id;
        this._alwaysRebuild = false;
        this._validated = false;
    }

    /** Helper method for creating a copy of this object. Note that the id returned by {@link #getId()} will be the
     * same in the copied object even though this is effectively a new Constraint object.
     * @return a copy of this object
     */
    public Constraint copy() {
        // The copy shares the id and the Transition objects, which cannot be changed.
        // _alwaysRebuild is not copied, so the copy starts with false.
        Constraint copiedConstraint = new Constraint(_id);
        copiedConstraint._transitions.putAll(_transitions);
        copiedConstraint._validated = _validated;
        copiedConstraint._isValid = _isValid;
        copiedConstraint._classCount = _classCount;
        copiedConstraint._transitionCount = _transitionCount;
        copiedConstraint._hasPenalties = _hasPenalties;
        return copiedConstraint;
    }

    /**
     * @return the id of this Constraint object
     */
    public String getId() {
        return this._id;
    }

    /**
     * Sets whether ELVIS will always rebuild this Constraint when registering it. This is set to false by default.
     *
     * @param alwaysRebuild Sets whether or not ELVIS will always rebuild a constraint composite when registering this
     * Constraint object.
     */
    public void setAlwaysRebuild(boolean alwaysRebuild) {
        this._alwaysRebuild = alwaysRebuild;
    }

    /**
     * @return whether or not ELVIS will always rebuild any constraints associated with this object
     */
    public boolean getAlwaysRebuild() {
        return this._alwaysRebuild;
    }

    /**
     * Adds a transition to the list of transitions in this Constraint.
     *
     * @param fromWordSlot
     *            Any anterior word slot. This cannot be empty or {@link Constraint#END END}.
     * @param toWordSlot
     *            The respective posterior word slot. This cannot be empty or {@link Constraint#START START}.
     * @param penalty
     *            The penalty applied to this specific transition.
     * @throws IllegalArgumentException if any of the parameters {@code fromWordSlot}, and {@code toWordSlot} are
     * set to {@code null} or empty
     */
    public void addTransition(String fromWordSlot, String toWordSlot, int penalty) {
        Checker.checkStringArgForNullOrEmpty("fromWordSlot", fromWordSlot);
        Checker.checkStringArgForNullOrEmpty("toWordSlot", toWordSlot);
        Checker.checkArgForCondition("fromWordSlot", "not equal to Constraint.END", !fromWordSlot.equals(Constraint.END));
        Checker.checkArgForCondition("toWordSlot", "not equal to Constraint.START", !toWordSlot.equals(Constraint.START));
        // Any added transition makes the cached validation results stale.
        _transitions.put(fromWordSlot + ":" + toWordSlot, new Transition(fromWordSlot, toWordSlot, penalty));
        this._validated = false;
    }

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_FROM = "from";
    private static final String JSON_KEY_TO = "to";
    private static final String JSON_KEY_PENALTY = "pen";

    @Override
    public JSONObject toJSON() {
        JSONObject root = new JSONObject();

        try {
            root.put(JSON_KEY_ID, _id);

            JSONArray fromClassArray = new JSONArray();
            JSONArray toClassArray = new JSONArray();
            JSONArray penaltyArray = new JSONArray();

            // HashMap order is arbitrary, but the three arrays are filled in the same pass, so
            // index i matches across from, to and pen.
            for (Transition transition : _transitions.values()) {
                // Transition stores empty names as null, and they go back out as "".
                fromClassArray.put(transition.from == null ? "" : transition.from);
                toClassArray.put(transition.to == null ? "" : transition.to);
                penaltyArray.put(transition.penalty);
            }

            root.put(JSON_KEY_FROM, fromClassArray);
            root.put(JSON_KEY_TO, toClassArray);
            root.put(JSON_KEY_PENALTY, penaltyArray);

        } catch (JSONException e) {
            Logger.error(this, "Exception converting to JSON", e);
        }

        return root;
    }

    public static Constraint createFromJSON(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString(JSON_KEY_ID);
        // getString throws when the key is missing, so this check catches an id that is present
        // but empty.
        if (id == null || id.equals("")) {
            throw new JSONException("id not defined in JSON object.");
        }
        Constraint constraint = new Constraint(id);
        JSONArray fromArray = jsonObject.getJSONArray(JSON_KEY_FROM);
        JSONArray toArray = jsonObject.getJSONArray(JSON_KEY_TO);
        JSONArray penaltyArray = jsonObject.getJSONArray(JSON_KEY_PENALTY);
        final int numEntries = fromArray.length();
        // Only index-aligned arrays can be read back. For example, 3 from, 3 to and 2 pen entries
        // are rejected.
        if (numEntries != toArray.length() || numEntries != penaltyArray.length()) {
            throw new JSONException("The 'from', 'to', and 'penalty' arrays must have the same length.");
        }
        for (int i = 0; i < numEntries; ++i) {
            final String from = fromArray.getString(i);
            final String to = toArray.getString(i);
            final int penalty = penaltyArray.getInt(i);
            // addTransition enforces the same rules here, so bad names throw
            // IllegalArgumentException rather than JSONException.
            constraint.addTransition(from, to, penalty);
        }
        return constraint;
    }

    /**
     * Returns a new list on each call, in hash order, so callers may change it.
     */
    List<Transition> getTransitions() {
        final List<Transition> lTransitions = new ArrayList<Transition>(_transitions.size());
        lTransitions.addAll(_transitions.values());
        return lTransitions;
    }

    /**
     * The checks below run validate() lazily and only once after each change.
     */
    boolean isValid() {
        if (!_validated) {
            validate();
        }
        return _isValid;
    }

    int getTransitionCount() {
        if (!_validated) {
            validate();
        }
        return _transitionCount;
    }

    int getClassCount() {
        if (!_validated) {
            validate();
        }
        return _classCount;
    }

    boolean hasPenalties() {
        if (!_validated) {
            validate();
        }
        return _hasPenalties;
    }

    /**
     * START and END do not count as word slots. For START->a, a->b, b->END, classCount is 2 and
     * transitionCount is 3.
     */
    private void validate() {
        final int transitionCount = _transitions.size();
        boolean hasStart = false;
        boolean hasEnd = false;
        final List<String> classList = new ArrayList<String>();
        boolean hasPenalties = false;

        for (Transition t : _transitions.values()) {
            if (t.penalty != 0) {
                hasPenalties = true;
            }
            // Names are never empty here because addTransition rejects empty values, so from and
            // to are non-null.
            if (t.from.equals(START)) {
                hasStart = true;
            } else if (!classList.contains(t.from)) {
                classList.add(t.from);
            }
            if (t.to.equals(END)) {
                hasEnd = true;
            } else if (!classList.contains(t.to)) {
                classList.add(t.to);
            }
        }

        final int classCount = classList.size();
        classList.clear();
        boolean isValid = true;

        if (!hasStart) {
            Logger.error(this, "Constraint is missing transition from Constraint.START. [" + _id + "]");
            isValid = false;
        }
        if (!hasEnd) {
            Logger.error(this, "Constraint is missing transition to Constraint.END. [" + _id + "]");
            isValid = false;
        }
        // A path needs at least one transition from START and one into END, which takes at least
        // two.
        if (transitionCount < 2) {
            Logger.error(this, "Constraint must contain at least 2 transitions. [" + _id + "]");
            isValid = false;
        }
        if (classCount < 1) {
            Logger.error(this, "Constraint must contain at least 1 word slot. [" + _id + "]");
            isValid = false;
        }

        _transitionCount = transitionCount;
        _classCount = classCount;
        _hasPenalties = hasPenalties;
        _isValid = isValid;
        _validated = true;
    }

    /**
     * Inner class, so each instance holds a reference to its Constraint. Instances cannot be
     * changed after construction.
     */
    class Transition {
        final String from;
        final String to;
        final int penalty;

        private Transition(String from, String to, int penalty) {
            this.from = (from.length() == 0) ? null : from;
            this.to = (to.length() == 0) ? null : to;
            this.penalty = penalty;
        }

        /**
         * This overload is picked only when the argument's static type is Transition; collections
         * use equals(Object).
         */
        boolean equals(Transition otherTransition) {
            if (from == null && otherTransition.from != null) {
                return false;
            }
            if (!from.equals(otherTransition.from)) {
                return false;
            }

            if (to == null && otherTransition.to != null) {
                return false;
            }
            if (!to.equals(otherTransition.to)) {
                return false;
            }

            if (penalty != otherTransition.penalty) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((from == null) ? 0 : from.hashCode());
            result = prime * result + penalty;
            result = prime * result + ((to == null) ? 0 : to.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Transition)) {
                return false;
            }
            Transition other = (Transition) obj;
            if (from == null) {
                if (other.from != null) {
                    return false;
                }
            } else if (!from.equals(other.from)) {
                return false;
            }
            if (penalty != other.penalty) {
                return false;
            }
            if (to == null) {
                if (other.to != null) {
                    return false;
                }
            } else if (!to.equals(other.to)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_alwaysRebuild ? 1231 : 1237);
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        result = prime * result + ((_transitions == null) ? 0 : _transitions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Constraint)) {
            return false;
        }
        Constraint other = (Constraint) obj;

        if (_alwaysRebuild != other._alwaysRebuild) {
            return false;
        }
        if (_id == null) {
            if (other._id != null) {
                return false;
            }
        } else if (!_id.equals(other._id)) {
            return false;
        }
        if (_transitions == null) {
            if (other._transitions != null) {
                return false;
            }
        } else if (!_transitions.equals(other._transitions)) {
            return false;
        }
        return true;
    }

}
