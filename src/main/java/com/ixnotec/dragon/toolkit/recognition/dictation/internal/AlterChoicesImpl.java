package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoice;
import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoices;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

/**
 * Implementation of AlterChoices.
 * <p>
 * This represents the set of possible alternative phrases for a range of a
 * DictationEditBuffer.
 */

class AlterChoicesImpl implements AlterChoices {

    /** Parent object of this object */
    private DictationEditBufferImpl _parent;

    /** Stamp of the parent buffer when this AlterChoices was created */
    private final long _stamp;

    /** First position in the original EditBuffer that is part of this Alternatives */
    private long _firstPos;

    /** Last position in the original EditBuffer that is part of this Alternatives */
    private long _lastPos;

    /** List of possible phrases in this AlterChoices object */
    private ArrayList<AlterChoice> _alternativesList;

    /**
     * Records whether removeDuplicates has already run since the last change; every add method
     * clears it.
     */
    private boolean _clean = false;

    /**
     * Basic Constructor of AlterChoices object.
     * 
     * @param parent
     *            Reference to the parent buffer of this AlterChoices object.
     * @param numPhrases
     *            Number of phrases in this AlternativesList.
     * @param firstPosition
     *            First position relative to the entire parent buffer, that this
     *            AlternativesList is associated with.
     * @param lastPosition
     *            Last position relative to the entire parent buffer, that this
     *            AlternativesList is associated with.
     * @param stamp
     *            Stamp of the parent buffer.
     */
    public AlterChoicesImpl(DictationEditBufferImpl parent, int numPhrases, long firstPosition, long lastPosition,
            long stamp) {
        _stamp = stamp;
        _alternativesList = new ArrayList<AlterChoice>(numPhrases);
        for (int i = 0; i < numPhrases; i++) {
            _alternativesList.add(i, new AlterChoiceImpl());
        }
        _parent = parent;
        _firstPos = firstPosition;
        _lastPos = lastPosition;
    }

    /**
     * Set the appropriate words/tokens of the buffer as specified by
     * <code>choice</code>.
     * 
     * @param choice
     */
    @Override
    public void choose(int choice) {
        // The index is checked before the stamp, so a bad index gives IndexOutOfBoundsException
        // even when the buffer is stale.
        if (choice < 0 || choice >= _alternativesList.size())
            throw new IndexOutOfBoundsException("Index provided is not within range.");

        AlterChoiceImpl chosen = (AlterChoiceImpl) _alternativesList.get(choice);
        // The stamp taken at creation must still match the parent's stamp, so a choice cannot
        // overwrite positions that were shifted by a later edit.
        if (!_parent.compareStamp(_stamp)) {
            // Should not modify the buffer, because buffer had been changed and
            // this option is no longer valid.
            throw new IllegalStateException(
                    "The DictationEditBuffer has been modified since this AlterChoices object was created.");
        } else {
            // The list of the chosen item is handed over as it is, not copied, so the buffer and
            // this choice share the same EditorItem list.
            _parent.replaceItems(_firstPos, _lastPos, chosen.getItems());
        }
    }

    /**
     * Returns the String representation of every possible phrase.
     * 
     */
    @Override
    public String[] toStringArray() {
        String[] array = new String[this.size()];
        for (int i = 0; i < this.size(); i++) {
            array[i] = getChoiceAt(i).toString();
        }
        return array;
    }

    /**
     * Determine the number of possible phrases available.
     * 
     * @return Number of possible phrases available
     */
    @Override
    public int size() {
        return _alternativesList.size();
    }

    /**
     * Get one AlterChoice from a DictationEditBuffer.
     * 
     * @return AlterChoice The choice of words/phrases ata location
     */
    @Override
    public AlterChoice getChoiceAt(int index) {
        if (index < 0 || index >= _alternativesList.size())
            return null;
        return _alternativesList.get(index);
    }

    /**
     * Add a single Item to all alternative phrases of this AlternativesList
     * 
     * @param item
     *            The EditorItem to be added.
     * 
     */
    public void addEntry(EditorItem item) {
        // Each item object is shared by every phrase, not copied per phrase.
        _clean = false;
        addToAll(item);
    }

    /**
     * Add a list of Tokens to the specified alternative phrase in this
     * AlternativesList
     * 
     * @param opt
     *            The option index which the Token is added to.
     * @param items
     *            The list of Tokens to add.
     */
    public void addTokens(int opt, ArrayList<Token> items) {
        _clean = false;
        // opt must be below the numPhrases value given to the constructor; otherwise ArrayList
        // throws IndexOutOfBoundsException.
        AlterChoiceImpl addChoices = (AlterChoiceImpl) _alternativesList.get(opt);
        addChoices.addTokens(items);
    }

    /**
     * @param item
     *            The EditorItem to add.
     */
    private void addToAll(EditorItem item) {
        for (AlterChoice choices : _alternativesList) {
            AlterChoiceImpl option = (AlterChoiceImpl) choices;
            option.add(item);
        }
    }

    /**
     * When adding items to each phrases, some of the phrases can be added the same items, this
     * method try to remove the duplicates.
     */
    public void removeDuplicates() {
        // Phrases count as duplicates when their text is equal, even if their items differ. The
        // first phrase with a given text is kept, so the original order is preserved.
        if (!_clean && _alternativesList.size() > 1) { // only need to remove
                                                       // when size > 1
            ArrayList<AlterChoice> newChoices = new ArrayList<AlterChoice>();
            ArrayList<String> strC = new ArrayList<String>(); // for string
                                                              // comparison
            newChoices.add(_alternativesList.get(0));
            strC.add(_alternativesList.get(0).toString());
            // This check is O(n²) over the phrases, which is acceptable for the small number of
            // alternatives.
            for (int i = 1; i < _alternativesList.size(); i++) {
                AlterChoice cur = _alternativesList.get(i);
                if (!strC.contains(cur.toString())) {
                    newChoices.add(cur);
                    strC.add(cur.toString());
                }
            }
            _alternativesList = newChoices;
            _clean = true;
        }
    }
}
