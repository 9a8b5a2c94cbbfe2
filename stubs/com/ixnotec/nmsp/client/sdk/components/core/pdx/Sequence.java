// Stand-in for the NMSP client library's PDX sequence: an ordered list of typed values.
package com.ixnotec.nmsp.client.sdk.components.core.pdx;

public interface Sequence {
    void addBoolean(boolean value);
    void addByteString(byte[] value);
    void addDictionary(Dictionary value);
    void addDouble(double value);
    void addInteger(int value);
    void addSequence(Sequence value);
    void addAsciiString(String value);
    void addUTF8String(String value);

    int size();
    /** The type code of the element at index (the codes of {@link Dictionary}). */
    short getType(int index);

    boolean getBoolean(int index);
    byte[] getByteString(int index);
    Dictionary getDictionary(int index);
    double getDouble(int index);
    int getInteger(int index);
    Sequence getSequence(int index);
    String getAsciiString(int index);
    String getUTF8String(int index);
}
