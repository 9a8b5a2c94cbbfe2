// Stand-in for the NMSP client library's PDX dictionary: typed values keyed by name.
package com.ixnotec.nmsp.client.sdk.components.core.pdx;

import java.util.Enumeration;

public interface Dictionary {
    short TYPE_BYTES = 4;
    short TYPE_NULL = 5;
    short TYPE_DOUBLE = 6;
    short TYPE_BOOLEAN = 7;
    short TYPE_SEQUENCE = 16;
    short TYPE_ASCII = 22;
    short TYPE_INTEGER = 192;
    short TYPE_UTF8 = 193;
    short TYPE_DICTIONARY = 224;

    void addBoolean(String key, boolean value);
    void addByteString(String key, byte[] value);
    void addDictionary(String key, Dictionary value);
    void addDouble(String key, double value);
    void addInteger(String key, int value);
    void addSequence(String key, Sequence value);
    void addAsciiString(String key, String value);
    void addUTF8String(String key, String value);

    boolean containsKey(String key);
    Enumeration<String> keys();
    /** The type code of the value under key, or 0 when there is none. */
    short getType(String key);

    boolean getBoolean(String key);
    byte[] getByteString(String key);
    Dictionary getDictionary(String key);
    double getDouble(String key);
    int getInteger(String key);
    Sequence getSequence(String key);
    String getAsciiString(String key);
    String getUTF8String(String key);
}
