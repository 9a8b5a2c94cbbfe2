package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.AlterChoice;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

/**
 * Implementation of the AlterChoice interface.
 * <p>
 * This represents one of the set of possible alternative phrases in a given
 * range of a DictationEditBuffer.
 * <p>
 * For example, consider the following example for the spoken input "Have a hat"
 * (with "hat" having two alternatives) The AlterChoice represents one option of
 * the 2 possible phrases: "Have a hat" or "Have a that"
 */

class AlterChoiceImpl implements AlterChoice {

    /**
     * A list of the all Items in this AlterChoice
     */
    private ArrayList<EditorItem> _items;

    /**
     * Construct an AlterChoice object
     */
    public AlterChoiceImpl() {
        // The list is never null after construction, even though toString below still checks for
        // null.
        _items = new ArrayList<EditorItem>();
    }

    /**
     * Copy Constructor for AlterChoice. Constructs an AlterChoice which is copy
     * of the one provided.
     * 
     * @param choice
     */
    public AlterChoiceImpl(AlterChoice choice) {
        // This is a shallow copy: the list is new, but the EditorItem objects are shared with the
        // source choice.
        _items = new ArrayList<EditorItem>();
        for (int i = 0; i < choice.size(); i++) {
            _items.add(choice.editorItemAt(i));
        }
    }

    /**
     * If this AlterChoice is being representated as a String, this method returns
     * that String.
     * 
     * @return The String representation of this AlterChoice object
     */
    public String toString() {
        if (_items == null || _items.size() == 0)
            return "";

        // Strings are joined in a loop, so each pass copies everything built so far; this stays
        // cheap only while choices are short.
        String toStr = new String();
        for (int i = 0; i < _items.size(); i++) {
            toStr = toStr + _items.get(i).toString();
        }
        return toStr;
    }

    /**
     * Determines the number of Items are in this AlterChoice.
     * <p>
     * Each Item is a word or a space-character.
     * 
     * @return The number of Items in this AlterChoice.
     */
    @Override
    public int size() {
        return _items.size();
    }

    /**
     * Returns the Item at a particular position in this AlterChoice
     * 
     * @param index
     *            The position of the element to return
     * 
     * @return The Item at the specified position.
     */
    @Override
    public EditorItem editorItemAt(int index) {
        // An out-of-range index returns null instead of throwing, unlike the list underneath.
        if (index < 0 || index >= _items.size())
            return null;
        return _items.get(index);
    }

    /**
     * Add a single Item into this AlterChoice at the end.
     * 
     * @param item
     *            The Item to be added.
     * 
     */
    public void add(EditorItem item) {
        _items.add(item);
    }

    /**
     * Add a list of Item into this AlterChoice at the end.
     * 
     * @param items
     *            A list of Items to be added. Each Token in items will be
     *            separated by a single space.
     */
    public void addTokens(ArrayList<Token> items) {
        // Assumes items is non-empty, since get(0) throws on an empty list. A later copy of the
        // first token marks where an earlier call may already have added this same run of tokens.
        int firstnew = _items.lastIndexOf(items.get(0));
        int oldpos = 0;
        boolean no_spaceafter = true;
        if (firstnew != -1) {
            // skip the tokens already present at the end; on a mismatch all tokens are added again
            for (; firstnew < _items.size(); firstnew++) {
                EditorItem one = _items.get(firstnew);
                if (one.getType() == EditorItem.Type.WHITE_SPACE)
                    continue;
                // A WORD in the overlap, running out of new tokens, or any token that does not
                // match means no real overlap; oldpos goes back to 0 and the whole list is
                // appended.
                if (one.getType() == EditorItem.Type.WORD || oldpos >= items.size() || !one.equals(items.get(oldpos))) {
                    oldpos = 0;
                    break;
                }
                oldpos++;
            }
            // if all tokens are already present, drop a trailing space after the last token
            if (oldpos == items.size() && _items.size() > 1 && _items.get(_items.size() - 1).getType() == EditorItem.Type.WHITE_SPACE
                    && _items.get(_items.size() - 2).getType() == EditorItem.Type.TOKEN) {
                _items.remove(_items.size() - 1);
            }
        }
        // check if there is space after last old token
        if (_items.size() > 0) {
            EditorItem last = _items.get(_items.size() - 1);
            if (last.getType() == EditorItem.Type.TOKEN) {
                // A space is added only when neither the previous token forbids a space after
                // itself nor the new token forbids a space before itself. With no previous token,
                // no_spaceafter stays true, so the list never starts with a space.
                no_spaceafter = ((Token) last).hasNoSpaceAfterDirective();
            }
        }
        for (int i = oldpos; i < items.size(); i++) {
            TokenImpl tok = (TokenImpl) items.get(i);
            if (!tok.hasNoSpaceBeforeDirective() && !no_spaceafter) {
                _items.add(new Word(" ", EditorItem.Type.WHITE_SPACE));
            }
            _items.add(tok);
            no_spaceafter = tok.hasNoSpaceAfterDirective();
        }
    }

    /**
     * Gets the list of Items in this AlterChoice.
     * 
     * @return The list of Items.
     */
    public ArrayList<EditorItem> getItems() {
        return _items;
    }
}
