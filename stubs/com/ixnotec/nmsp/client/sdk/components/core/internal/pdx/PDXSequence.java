// Stand-in for the NMSP client library's PDX sequence implementation (ordered typed list).
package com.ixnotec.nmsp.client.sdk.components.core.internal.pdx;

import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;

import java.util.ArrayList;
import java.util.List;

public class PDXSequence implements Sequence {

    private final List<PDXValue> _values = new ArrayList<PDXValue>();

    private void add(short type, Object value) {
        _values.add(new PDXValue(type, value));
    }

    private Object get(int index, short... types) {
        return _values.get(index).as(Integer.valueOf(index), types);
    }

    public void addBoolean(boolean value) { add(Dictionary.TYPE_BOOLEAN, Boolean.valueOf(value)); }
    public void addByteString(byte[] value) { add(Dictionary.TYPE_BYTES, value); }
    public void addDictionary(Dictionary value) { add(Dictionary.TYPE_DICTIONARY, value); }
    public void addDouble(double value) { add(Dictionary.TYPE_DOUBLE, Double.valueOf(value)); }
    public void addInteger(int value) { add(Dictionary.TYPE_INTEGER, Integer.valueOf(value)); }
    public void addSequence(Sequence value) { add(Dictionary.TYPE_SEQUENCE, value); }
    public void addAsciiString(String value) { add(Dictionary.TYPE_ASCII, value); }
    public void addUTF8String(String value) { add(Dictionary.TYPE_UTF8, value); }

    public int size() { return _values.size(); }

    public short getType(int index) { return _values.get(index).type; }

    public boolean getBoolean(int index) { return ((Boolean) get(index, Dictionary.TYPE_BOOLEAN)).booleanValue(); }
    public byte[] getByteString(int index) { return (byte[]) get(index, Dictionary.TYPE_BYTES); }
    public Dictionary getDictionary(int index) { return (Dictionary) get(index, Dictionary.TYPE_DICTIONARY); }
    public double getDouble(int index) { return ((Double) get(index, Dictionary.TYPE_DOUBLE)).doubleValue(); }
    public int getInteger(int index) { return ((Integer) get(index, Dictionary.TYPE_INTEGER)).intValue(); }
    public Sequence getSequence(int index) { return (Sequence) get(index, Dictionary.TYPE_SEQUENCE); }
    public String getAsciiString(int index) { return (String) get(index, Dictionary.TYPE_ASCII, Dictionary.TYPE_UTF8); }
    public String getUTF8String(int index) { return (String) get(index, Dictionary.TYPE_UTF8, Dictionary.TYPE_ASCII); }

    @Override
    public String toString() {
        return _values.toString();
    }
}
