/*
 * Models typed values as a class tree: each subclass fixes its type code in its constructor and
 * supplies toJSONValue, while the base class wraps that into the typed JSON object and
 * createFromJSON reverses it by switching on the code. Dictionary and Sequence nest other values,
 * so both directions recurse through them. toPlainJSON drops the type wrappers, and equals and
 * hashCode are defined per subclass on the held value.
 */
package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A typed value tree as exchanged with the cloud services: strings, numbers, bytes, booleans, null,
 * dictionaries and sequences. Each value has a type code (bytes 4, null 5, double 6, boolean 7,
 * sequence 16, ASCII string 22, integer 192, UTF-8 string 193, dictionary 224).
 * <p>
 * Every value converts to a JSON object {"type": code, "value": ...} and back with
 * {@link #createFromJSON(JSONObject)}; bytes travel as Base64 text.
 */
public abstract class Data implements JSONCompliant {

    private static final java.lang.String KEY_TYPE = "type";
    private static final java.lang.String KEY_VALUE = "value";

    /**
     * Set once by the subclass constructor; createFromJSON switches on this same code.
     */
    private final short _type;

    protected Data(short type) {
        _type = type;
    }

    public short getType() {
        return _type;
    }

    /**
     * The JSON form of the value alone, as stored under "value".
     */
    abstract Object toJSONValue();

    @Override
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put(KEY_TYPE, (int) _type);
            json.put(KEY_VALUE, toJSONValue());
        } catch (JSONException e) {
            // Only a NaN or infinite double can get here; it is written as text.
            try {
                // The type stays in place, so the object still reads as typed; the value becomes
                // text such as "NaN".
                json.put(KEY_VALUE, java.lang.String.valueOf(toJSONValue()));
            } catch (JSONException e2) {
                // cannot happen for a string
            }
        }
        return json;
    }

    /**
     * The value in plain JSON: a dictionary as a JSONObject of its keys, a sequence as a
     * JSONArray, any other value as {@link #toJSON()} writes it under "value".
     */
    public Object toPlainJSON() {
        // For a leaf value this is the bare value, for example 5 for an Integer, Base64 text for
        // Bytes and JSONObject.NULL for Null or a null string; Dictionary and Sequence override
        // it.
        return toJSON().opt(KEY_VALUE);
    }

    @Override
    public java.lang.String toString() {
        // Gives the full typed form, for example type 192 with value 5 for Integer 5; Data.String
        // overrides this with its bare text.
        return toJSON().toString();
    }

    /**
     * Builds a value from its JSON form as written by {@link #toJSON()}.
     *
     * @throws JSONException if the type is unknown or the value does not fit it
     */
    public static Data createFromJSON(JSONObject json) throws JSONException {
        // Read as an int and narrowed to a short, the width of the field toJSON writes from.
        final short type = (short) json.getInt(KEY_TYPE);
        switch (type) {
            case 4:
                return new Bytes(java.util.Base64.getDecoder().decode(json.getString(KEY_VALUE)));
            case 5:
                // A Null carries no value, so whatever sits under "value" is not read.
                return new Null();
            case 6:
                return new Double(json.getDouble(KEY_VALUE));
            case 7:
                return new Boolean(json.getBoolean(KEY_VALUE));
            case 16: {
                final Sequence seq = new Sequence();
                final JSONArray array = json.getJSONArray(KEY_VALUE);
                for (int i = 0; i < array.length(); i++) {
                    // Each element must itself be a typed object; a bare number or string in the
                    // array makes getJSONObject throw a JSONException.
                    seq.add(createFromJSON(array.getJSONObject(i)));
                }
                return seq;
            }
            case 22:
            // Both string codes build the same class but keep the code read, so an ASCII string
            // written out again stays 22.
            case 193:
                return new String(json.getString(KEY_VALUE), type);
            case 192:
                return new Integer(json.getInt(KEY_VALUE));
            case 224: {
                final Dictionary dict = new Dictionary();
                final JSONObject entries = json.getJSONObject(KEY_VALUE);
                final Iterator<java.lang.String> keys = entries.keys();
                while (keys.hasNext()) {
                    final java.lang.String key = keys.next();
                    // Entries are added in the order the JSONObject's key iterator yields them,
                    // and each value is parsed recursively as a typed object.
                    dict.put(key, createFromJSON(entries.getJSONObject(key)));
                }
                return dict;
            }
            default:
                // Any other code fails the whole parse, also when it sits deep inside a dictionary
                // or sequence, since the exception passes up through the recursion.
                throw new JSONException("Unknown data type " + type);
        }
    }

    /**
     * A text value. Created from Java code it is a UTF-8 string (193); an ASCII string (22) read
     * from JSON keeps its type.
     */
    public static class String extends Data {
        public final java.lang.String value;

        public String(java.lang.String value) {
            this(value, (short) 193);
        }

        private String(java.lang.String value, short type) {
            super(type);
            this.value = value;
        }

        @Override
        Object toJSONValue() {
            // A null text is written as JSON null, so the value key is still present.
            return value == null ? JSONObject.NULL : value;
        }

        @Override
        public java.lang.String toString() {
            // Returns the bare text, null when the value is null, instead of the typed JSON that
            // Data.toString gives.
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // The type code takes part, so an ASCII string and a UTF-8 string with the same text
            // are not equal; hashCode leaves the code out, which still gives equal strings equal
            // hashes.
            return (o instanceof String) && ((String) o).getType() == getType()
                    && (value == null ? ((String) o).value == null : value.equals(((String) o).value));
        }

        @Override
        public int hashCode() {
            return value == null ? 0 : value.hashCode();
        }
    }

    public static class Integer extends Data {
        public final int value;

        public Integer(int value) {
            super((short) 192);
            this.value = value;
        }

        @Override
        Object toJSONValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Integer) && ((Integer) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }

    public static class Double extends Data {
        public final double value;

        public Double(double value) {
            super((short) 6);
            this.value = value;
        }

        @Override
        Object toJSONValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, and
            // hashCode below follows the same rules.
            return (o instanceof Double) && java.lang.Double.compare(((Double) o).value, value) == 0;
        }

        @Override
        public int hashCode() {
            return java.lang.Double.valueOf(value).hashCode();
        }
    }

    public static class Bytes extends Data {
        public final byte[] value;

        public Bytes(byte[] value) {
            super((short) 4);
            this.value = value;
        }

        @Override
        Object toJSONValue() {
            // A null array becomes JSON null.
            return value == null ? JSONObject.NULL : Base64.encode(value);
        }

        @Override
        public boolean equals(Object o) {
            // Compares contents, not array identity; two null arrays also count as equal.
            return (o instanceof Bytes) && Arrays.equals(((Bytes) o).value, value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }
    }

    public static class Boolean extends Data {
        public final boolean value;

        public Boolean(boolean value) {
            super((short) 7);
            this.value = value;
        }

        @Override
        Object toJSONValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Boolean) && ((Boolean) o).value == value;
        }

        @Override
        public int hashCode() {
            return value ? 1 : 0;
        }
    }

    public static class Null extends Data {
        public Null() {
            super((short) 5);
        }

        @Override
        Object toJSONValue() {
            return JSONObject.NULL;
        }

        @Override
        public boolean equals(Object o) {
            // Any two Null values are equal and share the fixed hash 5.
            return o instanceof Null;
        }

        @Override
        public int hashCode() {
            return 5;
        }
    }

    /**
     * Named values, kept in insertion order. The typed getters return null when the key is missing
     * or holds a value of another type.
     */
    public static class Dictionary extends Data {
        /**
         * Insertion order drives JSON output and iteration; putting an existing key replaces its
         * value but keeps its first position.
         */
        private final LinkedHashMap<java.lang.String, Data> _entries = new LinkedHashMap<java.lang.String, Data>();

        public Dictionary() {
            super((short) 224);
        }

        public static Dictionary createFromJSON(JSONObject json) throws JSONException {
            final Data data = Data.createFromJSON(json);
            // A well-formed typed object of another type, such as an Integer, is refused rather
            // than cast.
            if (!(data instanceof Dictionary)) {
                throw new JSONException("Not a dictionary: type " + data.getType());
            }
            return (Dictionary) data;
        }

        public void put(java.lang.String key, Data value) {
            _entries.put(key, value);
        }

        public void put(java.lang.String key, java.lang.String value) {
            // Text put this way always becomes a UTF-8 string, code 193.
            _entries.put(key, new String(value));
        }

        public void put(java.lang.String key, int value) {
            _entries.put(key, new Integer(value));
        }

        /**
         * Copies every entry of the other dictionary, replacing entries with the same key.
         */
        public void putAll(Dictionary other) {
            // The values are shared, not cloned, so later changes to a nested dictionary show in
            // both.
            _entries.putAll(other._entries);
        }

        public Data get(java.lang.String key) {
            return _entries.get(key);
        }

        public Set<Map.Entry<java.lang.String, Data>> getEntries() {
            // Later puts show through this view; adding or removing through it throws
            // UnsupportedOperationException.
            return Collections.unmodifiableSet(_entries.entrySet());
        }

        public String getString(java.lang.String key) {
            final Data d = _entries.get(key);
            return (d instanceof String) ? (String) d : null;
        }

        public Integer getInt(java.lang.String key) {
            final Data d = _entries.get(key);
            return (d instanceof Integer) ? (Integer) d : null;
        }

        public Dictionary getDictionary(java.lang.String key) {
            final Data d = _entries.get(key);
            return (d instanceof Dictionary) ? (Dictionary) d : null;
        }

        public Sequence getSequence(java.lang.String key) {
            final Data d = _entries.get(key);
            return (d instanceof Sequence) ? (Sequence) d : null;
        }

        @Override
        Object toJSONValue() {
            // Each entry is nested as its own typed object, so an entry n holding Integer 5 maps n
            // to type 192 and value 5, while toPlainJSON maps n to 5.
            return toJSONObject(true);
        }

        @Override
        public JSONObject toPlainJSON() {
            return toJSONObject(false);
        }

        /** The entries, each typed as {@link Data#toJSON()} writes it, or plain. */
        private JSONObject toJSONObject(boolean typed) {
            final JSONObject json = new JSONObject();
            for (Map.Entry<java.lang.String, Data> entry : _entries.entrySet()) {
                try {
                    json.put(entry.getKey(), typed ? entry.getValue().toJSON() : entry.getValue().toPlainJSON());
                } catch (JSONException e) {
                    // a null key is skipped
                }
            }
            return json;
        }

        @Override
        public boolean equals(Object o) {
            // Map equality ignores order, so dictionaries with the same entries put in a different
            // order are equal and hash alike, though their JSON text can differ.
            return (o instanceof Dictionary) && ((Dictionary) o)._entries.equals(_entries);
        }

        @Override
        public int hashCode() {
            return _entries.hashCode();
        }
    }

    /**
     * Values in order. The typed getters return null when the element has another type.
     */
    public static class Sequence extends Data {
        private final ArrayList<Data> _values = new ArrayList<Data>();

        public Sequence() {
            super((short) 16);
        }

        public void add(Data value) {
            _values.add(value);
        }

        public void add(java.lang.String value) {
            _values.add(new String(value));
        }

        public void add(int value) {
            _values.add(new Integer(value));
        }

        public Data get(int index) {
            // An index outside 0 to size() - 1 throws IndexOutOfBoundsException, as do the typed
            // getters below.
            return _values.get(index);
        }

        public int size() {
            return _values.size();
        }

        public List<Data> getValues() {
            // Read-only view; values added later show in it.
            return Collections.unmodifiableList(_values);
        }

        public String getString(int index) {
            final Data d = _values.get(index);
            return (d instanceof String) ? (String) d : null;
        }

        public Integer getInt(int index) {
            final Data d = _values.get(index);
            return (d instanceof Integer) ? (Integer) d : null;
        }

        public Dictionary getDictionary(int index) {
            final Data d = _values.get(index);
            return (d instanceof Dictionary) ? (Dictionary) d : null;
        }

        public Sequence getSequence(int index) {
            final Data d = _values.get(index);
            return (d instanceof Sequence) ? (Sequence) d : null;
        }

        @Override
        Object toJSONValue() {
            return toJSONArray(true);
        }

        @Override
        public JSONArray toPlainJSON() {
            return toJSONArray(false);
        }

        /** The values, each typed as {@link Data#toJSON()} writes it, or plain. */
        private JSONArray toJSONArray(boolean typed) {
            final JSONArray array = new JSONArray();
            for (Data value : _values) {
                // Typed mode nests each element's full typed object, so a sequence of Integer 1
                // and 2 gives two objects of type 192, while plain mode gives [1,2].
                array.put(typed ? value.toJSON() : value.toPlainJSON());
            }
            return array;
        }

        @Override
        public boolean equals(Object o) {
            // List equality depends on order, unlike Dictionary's.
            return (o instanceof Sequence) && ((Sequence) o)._values.equals(_values);
        }

        @Override
        public int hashCode() {
            return _values.hashCode();
        }
    }
}
