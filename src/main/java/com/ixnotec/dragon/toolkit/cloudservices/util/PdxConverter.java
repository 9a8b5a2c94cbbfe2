/*
 * Converts between the toolkit's Data tree (Data.Sequence, Data.Dictionary and scalar leaves) and
 * PDX Sequence and Dictionary objects, in both directions. The toPdx methods walk a Data
 * container, switch on each value's type code and call the matching add method on a container made
 * by the given NMASResource. Nested sequences and dictionaries are handled by recursing with the
 * same resource. The fromPdx methods go the other way: they read each element's PDX type and hand
 * it to an addFromPdx overload, which picks the typed getter and wraps the result in a new Data
 * object, recursing for nested containers. No fields exist, so each call works only on its
 * arguments and returns a freshly built container. The nested Client2 class holds the same six
 * conversions, and its recursive calls stay inside it.
 */
package com.ixnotec.dragon.toolkit.cloudservices.util;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;

import java.util.Enumeration;
import java.util.Map;

public final class PdxConverter {

    /**
     * Elements are converted in the order getValues() yields them. Each element's type code is
     * matched against the PDX Dictionary TYPE_ constants, so Data type codes must use that
     * numbering. Example: a Data.Sequence of Integer 7 and a UTF8-typed String "x" leads to
     * addInteger(7) and then addUTF8String("x"). An element whose type matches no case, TYPE_NULL
     * included because no case handles it, is dropped with no log entry, so the PDX sequence can
     * be shorter than the source.
     */
    public static Sequence sequenceToPdx(Data.Sequence sequence,
            NMASResource resource) {
        // The same resource is passed into every recursive call, so nested containers are created
        // by it too.
        Sequence pdxSequence = resource.createPDXSequence();
        for (Data data : sequence.getValues()) {
            // Each cast relies on the type code agreeing with the Data subclass; a Data.Integer
            // that reported TYPE_BOOLEAN would throw ClassCastException here.
            switch (data.getType()) {
                case Dictionary.TYPE_BOOLEAN:
                    pdxSequence.addBoolean(((Data.Boolean) data).value);
                    break;

                case Dictionary.TYPE_BYTES:
                    pdxSequence.addByteString(((Data.Bytes) data).value);
                    break;

                // The nested container is fully converted before it is added, depth-first, so call
                // depth grows with the nesting depth of the input.
                case Dictionary.TYPE_DICTIONARY:
                    pdxSequence.addDictionary(dictionaryToPdx((Data.Dictionary) data,
                            resource));
                    break;

                case Dictionary.TYPE_DOUBLE:
                    pdxSequence.addDouble(((Data.Double) data).value);
                    break;

                case Dictionary.TYPE_INTEGER:
                    pdxSequence.addInteger(((Data.Integer) data).value);
                    break;

                case Dictionary.TYPE_SEQUENCE:
                    pdxSequence.addSequence(sequenceToPdx((Data.Sequence) data, resource));
                    break;

                // ASCII and UTF8 both cast to Data.String; only the type code decides which add
                // method encodes the text.
                case Dictionary.TYPE_ASCII:
                    pdxSequence.addAsciiString(((Data.String) data).value);
                    break;

                case Dictionary.TYPE_UTF8:
                    pdxSequence.addUTF8String(((Data.String) data).value);
                    break;
            }
        }
        return pdxSequence;
    }

    /**
     * Works like sequenceToPdx, but over the dictionary's entries in getEntries() order, keeping
     * each key. Example: {"a": Integer 5, "b": Sequence[Boolean true]} becomes addInteger("a", 5)
     * plus addSequence("b", s), where sequenceToPdx built s with one addBoolean(true). An entry
     * whose type matches no case, TYPE_NULL among them, leaves no key in the PDX dictionary.
     */
    public static Dictionary dictionaryToPdx(Data.Dictionary dictionary,
            NMASResource resource) {
        Dictionary pdxDictionary = resource.createPDXDictionary();
        for (Map.Entry<String, Data> entry : dictionary.getEntries()) {
            final String key = entry.getKey();
            final Data value = entry.getValue();

            switch (value.getType()) {
                case Dictionary.TYPE_BOOLEAN:
                    pdxDictionary.addBoolean(key, ((Data.Boolean) value).value);
                    break;

                case Dictionary.TYPE_BYTES:
                    pdxDictionary.addByteString(key, ((Data.Bytes) value).value);
                    break;

                // Dictionaries and sequences call each other's converter, so any mix of nesting is
                // handled, always with the one resource.
                case Dictionary.TYPE_DICTIONARY:
                    pdxDictionary.addDictionary(key,
                            dictionaryToPdx((Data.Dictionary) value, resource));
                    break;

                case Dictionary.TYPE_DOUBLE:
                    pdxDictionary.addDouble(key, ((Data.Double) value).value);
                    break;

                case Dictionary.TYPE_INTEGER:
                    pdxDictionary.addInteger(key, ((Data.Integer) value).value);
                    break;

                case Dictionary.TYPE_SEQUENCE:
                    pdxDictionary.addSequence(key,
                            sequenceToPdx((Data.Sequence) value, resource));
                    break;

                case Dictionary.TYPE_ASCII:
                    pdxDictionary.addAsciiString(key, ((Data.String) value).value);
                    break;

                case Dictionary.TYPE_UTF8:
                    pdxDictionary.addUTF8String(key, ((Data.String) value).value);
                    break;
            }
        }
        return pdxDictionary;
    }

    /**
     * Reads elements by index from 0 to size()-1, so Data order matches PDX order, and a size of 0
     * gives an empty Data.Sequence. Each index's PDX type is fetched first and passed, with the
     * index, to the sequence overload of addFromPdx. Example: a PDX sequence typed [UTF8, NULL]
     * gives a Data.String followed by a Data.Null.
     */
    public static Data.Sequence sequenceFromPdx(Sequence pdxSequence) {
        Data.Sequence dataSequence = new Data.Sequence();
        for (int loop = 0; loop < pdxSequence.size(); ++loop) {
            addFromPdx(dataSequence, pdxSequence, pdxSequence.getType(loop), loop);
        }
        return dataSequence;
    }

    /**
     * Walks the keys the PDX dictionary enumerates and passes each one's PDX type and key to the
     * dictionary overload of addFromPdx. The Data dictionary is filled in that enumeration order,
     * and an empty PDX dictionary gives an empty Data.Dictionary.
     */
    public static Data.Dictionary dictionaryFromPdx(Dictionary pdxDictionary) {
        Data.Dictionary dataDictionary = new Data.Dictionary();
        Enumeration<String> keys = pdxDictionary.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            addFromPdx(dataDictionary, pdxDictionary, pdxDictionary.getType(key), key);
        }
        return dataDictionary;
    }

    /**
     * Reads one keyed value with the getter that matches pdxType and stores it under the same key.
     * TYPE_NULL is handled in this direction and becomes a Data.Null, while dictionaryToPdx has no
     * TYPE_NULL case.
     */
    private static void addFromPdx(Data.Dictionary dataDictionary,
            Dictionary pdxDictionary, short pdxType, String key) {
        switch (pdxType) {
            // ASCII and UTF8 both go through the same one-argument Data.String constructor, so
            // nothing in this call records which string kind was read.
            case Dictionary.TYPE_ASCII:
                dataDictionary.put(key, new Data.String(pdxDictionary.getAsciiString(key)));
                break;

            case Dictionary.TYPE_UTF8:
                dataDictionary.put(key, new Data.String(pdxDictionary.getUTF8String(key)));
                break;

            case Dictionary.TYPE_INTEGER:
                dataDictionary.put(key, new Data.Integer(pdxDictionary.getInteger(key)));
                break;

            // The nested PDX container is converted recursively into a new Data container before
            // being stored under the key.
            case Dictionary.TYPE_SEQUENCE:
                dataDictionary.put(key, sequenceFromPdx(pdxDictionary.getSequence(key)));
                break;

            case Dictionary.TYPE_DICTIONARY:
                dataDictionary.put(key, dictionaryFromPdx(pdxDictionary.getDictionary(key)));
                break;

            case Dictionary.TYPE_DOUBLE:
                dataDictionary.put(key, new Data.Double(pdxDictionary.getDouble(key)));
                break;

            case Dictionary.TYPE_BOOLEAN:
                dataDictionary.put(key, new Data.Boolean(pdxDictionary.getBoolean(key)));
                break;

            case Dictionary.TYPE_NULL:
                dataDictionary.put(key, new Data.Null());
                break;

            case Dictionary.TYPE_BYTES:
                dataDictionary.put(key, new Data.Bytes(pdxDictionary.getByteString(key)));
                break;

            // An unknown type is logged and left out, so that key is absent from the result rather
            // than mapped to a placeholder.
            default:
                // Skip anything we aren't expecting
                Logger.warn(PdxConverter.class, "Data: Unsupported PDX type found in dictionary, skipping");
                break;
        }
    }

    /**
     * Appends rather than setting by index, so a Data index equals its PDX index only while no
     * earlier element was skipped. Example: PDX [Integer, unknown, Integer] becomes a two-element
     * Data.Sequence whose second item came from PDX index 2.
     */
    private static void addFromPdx(Data.Sequence dataSequence, Sequence pdxSequence,
            short pdxType, int index) {

        switch (pdxType) {
            case Dictionary.TYPE_ASCII:
                dataSequence.add(new Data.String(pdxSequence.getAsciiString(index)));
                break;

            case Dictionary.TYPE_UTF8:
                dataSequence.add(new Data.String(pdxSequence.getUTF8String(index)));
                break;

            case Dictionary.TYPE_INTEGER:
                dataSequence.add(new Data.Integer(pdxSequence.getInteger(index)));
                break;

            case Dictionary.TYPE_SEQUENCE:
                dataSequence.add(sequenceFromPdx(pdxSequence.getSequence(index)));
                break;

            case Dictionary.TYPE_DICTIONARY:
                dataSequence.add(dictionaryFromPdx(pdxSequence.getDictionary(index)));
                break;

            case Dictionary.TYPE_DOUBLE:
                dataSequence.add(new Data.Double(pdxSequence.getDouble(index)));
                break;

            case Dictionary.TYPE_BOOLEAN:
                dataSequence.add(new Data.Boolean(pdxSequence.getBoolean(index)));
                break;

            case Dictionary.TYPE_NULL:
                dataSequence.add(new Data.Null());
                break;

            case Dictionary.TYPE_BYTES:
                dataSequence.add(new Data.Bytes(pdxSequence.getByteString(index)));
                break;

            // One warning is logged per skipped element, and the loop in sequenceFromPdx goes on
            // with the next index.
            default:
                // Skip anything we aren't expecting
                Logger.warn(PdxConverter.class, "PdxValue Unsupported PDX type found in sequence, skipping");
                break;
        }

    }

    /**
     * The client2 half. With the client2 types pointed at the client tree it takes the same types
     * as the methods above, so it stands in a nested class of its own, which nothing calls.
     */
    private static final class Client2 {

    /**
     * Inside Client2 the unqualified calls to sequenceToPdx and dictionaryToPdx resolve to
     * Client2's own methods, because Java looks a method name up in the innermost enclosing class
     * that declares it. A conversion that starts here therefore stays here at every nesting level.
     * Otherwise it behaves like the outer sequenceToPdx, including dropping unmatched types
     * without a log entry.
     */
    public static com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence sequenceToPdx(
            Data.Sequence sequence,
            com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource resource) {
        com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence pdxSequence = resource.createPDXSequence();
        for (Data data : sequence.getValues()) {
            // The case labels are the same imported Dictionary constants as in the outer class, so
            // Data type codes must follow that numbering here as well.
            switch (data.getType()) {
                case Dictionary.TYPE_BOOLEAN:
                    pdxSequence.addBoolean(((Data.Boolean) data).value);
                    break;

                case Dictionary.TYPE_BYTES:
                    pdxSequence.addByteString(((Data.Bytes) data).value);
                    break;

                case Dictionary.TYPE_DICTIONARY:
                    pdxSequence.addDictionary(dictionaryToPdx((Data.Dictionary) data,
                            resource));
                    break;

                case Dictionary.TYPE_DOUBLE:
                    pdxSequence.addDouble(((Data.Double) data).value);
                    break;

                case Dictionary.TYPE_INTEGER:
                    pdxSequence.addInteger(((Data.Integer) data).value);
                    break;

                case Dictionary.TYPE_SEQUENCE:
                    pdxSequence.addSequence(sequenceToPdx((Data.Sequence) data, resource));
                    break;

                case Dictionary.TYPE_ASCII:
                    pdxSequence.addAsciiString(((Data.String) data).value);
                    break;

                case Dictionary.TYPE_UTF8:
                    pdxSequence.addUTF8String(((Data.String) data).value);
                    break;
            }
        }
        return pdxSequence;
    }

    /**
     * Mirrors the outer dictionaryToPdx: entries keep their keys, and nested values recurse into
     * Client2's converters with the same resource. Unmatched types, TYPE_NULL among them, are left
     * out.
     */
    public static com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary dictionaryToPdx(
            Data.Dictionary dictionary,
            com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource resource) {
        com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDictionary = resource.createPDXDictionary();
        for (Map.Entry<String, Data> entry : dictionary.getEntries()) {
            final String key = entry.getKey();
            final Data value = entry.getValue();

            switch (value.getType()) {
                case Dictionary.TYPE_BOOLEAN:
                    pdxDictionary.addBoolean(key, ((Data.Boolean) value).value);
                    break;

                case Dictionary.TYPE_BYTES:
                    pdxDictionary.addByteString(key, ((Data.Bytes) value).value);
                    break;

                case Dictionary.TYPE_DICTIONARY:
                    pdxDictionary.addDictionary(key,
                            dictionaryToPdx((Data.Dictionary) value, resource));
                    break;

                case Dictionary.TYPE_DOUBLE:
                    pdxDictionary.addDouble(key, ((Data.Double) value).value);
                    break;

                case Dictionary.TYPE_INTEGER:
                    pdxDictionary.addInteger(key, ((Data.Integer) value).value);
                    break;

                case Dictionary.TYPE_SEQUENCE:
                    pdxDictionary.addSequence(key,
                            sequenceToPdx((Data.Sequence) value, resource));
                    break;

                case Dictionary.TYPE_ASCII:
                    pdxDictionary.addAsciiString(key, ((Data.String) value).value);
                    break;

                case Dictionary.TYPE_UTF8:
                    pdxDictionary.addUTF8String(key, ((Data.String) value).value);
                    break;
            }
        }
        return pdxDictionary;
    }

    /**
     * Walks indices from 0 to size()-1 and calls Client2's sequence overload of addFromPdx, which
     * overload resolution picks from the Data.Sequence and int arguments.
     */
    public static Data.Sequence sequenceFromPdx(
            com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence pdxSequence) {
        Data.Sequence dataSequence = new Data.Sequence();
        for (int loop = 0; loop < pdxSequence.size(); ++loop) {
            addFromPdx(dataSequence, pdxSequence, pdxSequence.getType(loop), loop);
        }
        return dataSequence;
    }

    /**
     * Enumerates the keys and calls Client2's dictionary overload of addFromPdx for each one; the
     * result follows the enumeration order.
     */
    public static Data.Dictionary dictionaryFromPdx(
            com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDictionary) {
        Data.Dictionary dataDictionary = new Data.Dictionary();
        Enumeration<String> keys = pdxDictionary.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            addFromPdx(dataDictionary, pdxDictionary, pdxDictionary.getType(key), key);
        }
        return dataDictionary;
    }

    /**
     * Uses the same mapping as the outer dictionary overload. Each type picks its getter,
     * TYPE_NULL becomes Data.Null, nested containers recurse through Client2's fromPdx methods,
     * and unknown types are logged and omitted.
     */
    private static void addFromPdx(Data.Dictionary dataDictionary,
            com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDictionary, short pdxType, String key) {
        switch (pdxType) {
            case Dictionary.TYPE_ASCII:
                dataDictionary.put(key, new Data.String(pdxDictionary.getAsciiString(key)));
                break;

            case Dictionary.TYPE_UTF8:
                dataDictionary.put(key, new Data.String(pdxDictionary.getUTF8String(key)));
                break;

            case Dictionary.TYPE_INTEGER:
                dataDictionary.put(key, new Data.Integer(pdxDictionary.getInteger(key)));
                break;

            case Dictionary.TYPE_SEQUENCE:
                dataDictionary.put(key, sequenceFromPdx(pdxDictionary.getSequence(key)));
                break;

            case Dictionary.TYPE_DICTIONARY:
                dataDictionary.put(key, dictionaryFromPdx(pdxDictionary.getDictionary(key)));
                break;

            case Dictionary.TYPE_DOUBLE:
                dataDictionary.put(key, new Data.Double(pdxDictionary.getDouble(key)));
                break;

            case Dictionary.TYPE_BOOLEAN:
                dataDictionary.put(key, new Data.Boolean(pdxDictionary.getBoolean(key)));
                break;

            case Dictionary.TYPE_NULL:
                dataDictionary.put(key, new Data.Null());
                break;

            case Dictionary.TYPE_BYTES:
                dataDictionary.put(key, new Data.Bytes(pdxDictionary.getByteString(key)));
                break;

            // The warning is logged under PdxConverter.class, so its log lines carry the same tag
            // and message as the outer class's.
            default:
                // Skip anything we aren't expecting
                Logger.warn(PdxConverter.class, "Data: Unsupported PDX type found in dictionary, skipping");
                break;
        }
    }

    /**
     * Appends in call order, so a skipped element shortens the Data sequence and shifts later
     * items down by one, as in the outer sequence overload.
     */
    private static void addFromPdx(Data.Sequence dataSequence,
            com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence pdxSequence, short pdxType, int index) {

        switch (pdxType) {
            case Dictionary.TYPE_ASCII:
                dataSequence.add(new Data.String(pdxSequence.getAsciiString(index)));
                break;

            case Dictionary.TYPE_UTF8:
                dataSequence.add(new Data.String(pdxSequence.getUTF8String(index)));
                break;

            case Dictionary.TYPE_INTEGER:
                dataSequence.add(new Data.Integer(pdxSequence.getInteger(index)));
                break;

            case Dictionary.TYPE_SEQUENCE:
                dataSequence.add(sequenceFromPdx(pdxSequence.getSequence(index)));
                break;

            case Dictionary.TYPE_DICTIONARY:
                dataSequence.add(dictionaryFromPdx(pdxSequence.getDictionary(index)));
                break;

            case Dictionary.TYPE_DOUBLE:
                dataSequence.add(new Data.Double(pdxSequence.getDouble(index)));
                break;

            case Dictionary.TYPE_BOOLEAN:
                dataSequence.add(new Data.Boolean(pdxSequence.getBoolean(index)));
                break;

            case Dictionary.TYPE_NULL:
                dataSequence.add(new Data.Null());
                break;

            case Dictionary.TYPE_BYTES:
                dataSequence.add(new Data.Bytes(pdxSequence.getByteString(index)));
                break;

            // A skipped element leaves no entry in the Data sequence, and the calling loop
            // continues with the next index.
            default:
                // Skip anything we aren't expecting
                Logger.warn(PdxConverter.class, "PdxValue Unsupported PDX type found in sequence, skipping");
                break;
        }

    }
    }
}
