// Stand-in for the NMSP client library's PDX dictionary implementation (insertion-ordered typed map).
package com.ixnotec.nmsp.client.sdk.components.core.internal.pdx;

import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class PDXDictionary implements Dictionary {

    private final Map<String, PDXValue> _entries = new LinkedHashMap<String, PDXValue>();

    private void put(String key, short type, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        _entries.put(key, new PDXValue(type, value));
    }

    private Object get(String key, short... types) {
        PDXValue v = _entries.get(key);
        return v == null ? null : v.as(key, types);
    }

    public void addBoolean(String key, boolean value) { put(key, TYPE_BOOLEAN, Boolean.valueOf(value)); }
    public void addByteString(String key, byte[] value) { put(key, TYPE_BYTES, value); }
    public void addDictionary(String key, Dictionary value) { put(key, TYPE_DICTIONARY, value); }
    public void addDouble(String key, double value) { put(key, TYPE_DOUBLE, Double.valueOf(value)); }
    public void addInteger(String key, int value) { put(key, TYPE_INTEGER, Integer.valueOf(value)); }
    public void addSequence(String key, Sequence value) { put(key, TYPE_SEQUENCE, value); }
    public void addAsciiString(String key, String value) { put(key, TYPE_ASCII, value); }
    public void addUTF8String(String key, String value) { put(key, TYPE_UTF8, value); }

    public boolean containsKey(String key) { return _entries.containsKey(key); }

    public Enumeration<String> keys() { return Collections.enumeration(_entries.keySet()); }

    public short getType(String key) {
        PDXValue v = _entries.get(key);
        return v == null ? 0 : v.type;
    }

    public boolean getBoolean(String key) {
        Object o = get(key, TYPE_BOOLEAN);
        return o != null && ((Boolean) o).booleanValue();
    }
    public byte[] getByteString(String key) { return (byte[]) get(key, TYPE_BYTES); }
    public Dictionary getDictionary(String key) { return (Dictionary) get(key, TYPE_DICTIONARY); }
    public double getDouble(String key) {
        Object o = get(key, TYPE_DOUBLE);
        return o == null ? 0 : ((Double) o).doubleValue();
    }
    public int getInteger(String key) {
        Object o = get(key, TYPE_INTEGER);
        return o == null ? 0 : ((Integer) o).intValue();
    }
    public Sequence getSequence(String key) { return (Sequence) get(key, TYPE_SEQUENCE); }
    public String getAsciiString(String key) { return (String) get(key, TYPE_ASCII, TYPE_UTF8); }
    public String getUTF8String(String key) { return (String) get(key, TYPE_UTF8, TYPE_ASCII); }

    @Override
    public String toString() {
        return _entries.toString();
    }
}
