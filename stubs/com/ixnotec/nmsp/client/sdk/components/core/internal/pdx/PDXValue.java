// Stand-in for the NMSP client library's typed PDX value holder.
package com.ixnotec.nmsp.client.sdk.components.core.internal.pdx;

final class PDXValue {
    final short type;
    final Object value;

    PDXValue(short type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** The value, if its type is one of the accepted ones; a mismatch is an error of the caller. */
    Object as(Object where, short... accepted) {
        for (short t : accepted) {
            if (t == type) {
                return value;
            }
        }
        throw new ClassCastException("PDX value at " + where + " has type " + type);
    }

    @Override
    public String toString() {
        return value instanceof byte[] ? ("bytes[" + ((byte[]) value).length + "]") : String.valueOf(value);
    }
}
