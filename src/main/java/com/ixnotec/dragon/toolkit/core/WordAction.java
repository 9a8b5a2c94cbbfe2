/*
 * Pairs a word with a one-byte action code and writes lists of them to a Java object stream and
 * reads them back. writeListTo and readFrom must keep the same field order: action byte, user id,
 * then three string objects, the last holding the custom form as JSON text. Equality covers both
 * the code and the word.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.core.data.Data;

import org.json.JSONException;
import org.json.JSONObject;
import org.pcollections.TreePVector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A change to a word list: a word with its action, 1 to add, 2 to remove, 3 to update (the word
 * was removed and added again).
 */
public class WordAction {

    private final Word _word;
    private final byte _action;

    /**
     * @param added true for an add (1), false for a remove (2)
     */
    public WordAction(Word word, boolean added) {
        this(word, added ? (byte) 1 : (byte) 2);
    }

    public WordAction(Word word, byte action) {
        _word = word;
        _action = action;
    }

    public Word getWord() {
        return _word;
    }

    public byte getAction() {
        return _action;
    }

    /**
     * True for an add or an update, which both leave the word in the list.
     */
    public boolean isAdded() {
        // Any code but 2 counts, so 1, 3 and codes outside the three listed all return true.
        return _action != 2;
    }

    /**
     * Writes the count, then per action its code, user id, surface form, spoken form and custom
     * form (as JSON text).
     */
    public static void writeListTo(List<WordAction> list, ObjectOutputStream out) throws IOException {
        out.writeInt(list.size());
        for (WordAction action : list) {
            Word word = action._word;
            out.writeByte(action._action);
            out.writeInt(word.getUserId());
            out.writeObject(word.getSurfaceForm());
            out.writeObject(word.getSpokenForm());
            Data.Dictionary custom = word.getCustomForm();
            // The custom form goes as JSON text, not as an object, and readFrom rebuilds it with
            // Data.Dictionary.createFromJSON.
            out.writeObject(custom != null ? custom.toJSON().toString() : null);
        }
    }

    public static List<WordAction> readListFrom(ObjectInputStream in) throws IOException {
        int count = in.readInt();
        // A negative count read from the stream is rejected before it becomes an ArrayList
        // capacity; a count of 0 yields an empty list.
        if (count < 0) {
            throw new IOException("Invalid word count " + count);
        }
        ArrayList<WordAction> list = new ArrayList<WordAction>(count);
        for (int i = 0; i < count; i++) {
            list.add(readFrom(in));
        }
        return list;
    }

    public static TreePVector<WordAction> readPersistentListFrom(ObjectInputStream in) throws IOException {
        // Reads the whole list first, then copies it into a persistent vector.
        return TreePVector.from(readListFrom(in));
    }

    private static WordAction readFrom(ObjectInputStream in) throws IOException {
        byte action = in.readByte();
        int userId = in.readInt();
        try {
            String surface = (String) in.readObject();
            String spoken = (String) in.readObject();
            String custom = (String) in.readObject();
            // When a custom form is present the word is built from it alone, so the surface and
            // spoken forms just read are not kept; the action byte is kept as read, without a
            // range check.
            Word word = (custom != null)
                    ? new Word(userId, Data.Dictionary.createFromJSON(new JSONObject(custom)))
                    : new Word(userId, surface, spoken);
            return new WordAction(word, action);
        } catch (ClassNotFoundException e) {
            // A missing class, a non-string object or bad custom-form JSON all surface as
            // IOException with the cause attached.
            throw new IOException("Invalid word list", e);
        } catch (ClassCastException e) {
            throw new IOException("Invalid word list", e);
        } catch (JSONException e) {
            throw new IOException("Invalid custom form", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WordAction)) {
            return false;
        }
        WordAction other = (WordAction) o;
        return _action == other._action && (_word == null ? other._word == null : _word.equals(other._word));
    }

    @Override
    public int hashCode() {
        // Combines the same word and code that equals compares; a byte read from a stream may be
        // negative, which only shifts the sum.
        return (_word == null ? 0 : _word.hashCode()) * 31 + _action;
    }

    @Override
    public String toString() {
        // Any code other than 1 or 2 prints as an update.
        return (_action == 1 ? "add " : _action == 2 ? "remove " : "update ") + _word;
    }
}
