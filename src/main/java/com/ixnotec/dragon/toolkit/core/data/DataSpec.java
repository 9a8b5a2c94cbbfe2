package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataSpec can be used to rewrite Data instances according to a set of rules. A rule applies to a data
 * element matching a specific type and can specify its name, sequence behavior, and paired rules to apply
 * on child elements. This allows specifying in detail the structure of the data that should be processed. If
 * a data element does not match a processing rule, the element and all its child elements are removed
 * from the structure. Constructed in this manner, DataSpec is able to accept any data, and create a new
 * Data instance which includes only elements that match the rule, in the defined form.
 * 
 */
public class DataSpec implements JSONCompliant {
    private static final String KEY_TYPE = "type";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_DATA = "data";
    private static final String KEY_KEEP = "keep";

    /**
     * Type code matched against input types. 224 selects dictionary handling and 16 sequence
     * handling, and any other value is treated as a leaf that is passed through whole.
     */
    private final short _type;
    /**
     * When set, process() wraps its result in a one-entry dictionary under this name, and a parent
     * dictionary rule stores this rule's output under this name instead of the input key.
     */
    private final String _alias;
    /**
     * False means this rule builds no container of its own. A discarding dictionary rule then
     * returns the first non-null child output it finds, and a discarding sequence or leaf rule
     * returns null.
     */
    private final boolean _keep;
    /**
     * Non-null only for dictionary rules. HashMap iteration order decides which child wins when
     * several outputs land on the same key or when a discarding rule returns its first match.
     */
    private Map<String, DataSpec> _dictContent;
    /**
     * Non-null for sequence rules from construction onward. It starts as a non-keeping rule of
     * type 5, so until it is replaced, sequence elements only survive if they also have type 5.
     */
    private DataSpec _sequenceContent;

    public DataSpec(short type, String alias, boolean keep) {
        _type = type;
        _alias = alias;
        _keep = keep;
        // 224 is the dictionary type, 16 the sequence type
        if (type == 224) {
            _dictContent = new HashMap<String, DataSpec>();
        } else if (type == 16) {
            // This default child keeps nothing, so a sequence rule that never calls
            // setSequenceContent yields an empty sequence rather than failing the null assertion
            // in processInternal.
            _sequenceContent = new DataSpec((short) 5, null, false);
        }
    }

    /**
     * Retrieves the data type that this rule operates on. If a Data structure being processed has
     * a data type differing from the one of this rule, its content is discarded, and only this type
     * is used in the generated data structure.
     * 
     * @return the type of this rule, as defined in subclasses of {@link Data}
     */
    public short getType() {
        return _type;
    }

    /**
     * Sets a rule processor for elements of a {@link Data.Sequence} element. Sequence elements should all have the
     * same content, so this call is the only single configuration available. Setting more than
     * one rule using this method or {@link #setSequenceContent(DataSpec)} is invalid.
     * 
     * @param type
     *            the type of a rule to apply on each element of the sequence
     * @param alias
     *            an optional alias name to apply on each element of the sequence
     * @return a rule instance. Associate other rules on a rule to process its data (if type is
     *         a dictionary or a sequence)
     * @throws junit.framework.AssertionFailedError
     *             if this instance is not of type Sequence
     */
    public DataSpec setSequenceContent(short type, String alias) {
        // The child rule is created with keep set to true. Calling this a second time replaces the
        // earlier rule instead of adding another one.
        final DataSpec spec = new DataSpec(type, alias, true);
        setSequenceContent(spec);
        return spec;
    }

    /**
     * Sets a rule processor for elements of a {@link Data.Sequence} element. Sequence elements should all have the
     * same content, so this call is the only single configuration available. Setting more than
     * one rule using this method or {@link #setSequenceContent(short, String)} is invalid.
     * 
     * @param spec
     *            the rules to apply on each element of the sequence
     * @throws junit.framework.AssertionFailedError
     *             if this instance is not of type Sequence
     */
    public void setSequenceContent(DataSpec spec) {
        // Throws AssertionFailedError when this rule is not a sequence rule. Rules of other types
        // have no sequence child to set.
        Assert.assertEquals(_type, (short) 16);
        _sequenceContent = spec;
    }

    /**
     * Adds a rule processor for a specific key name of a {@link Data.Dictionary} child data element. A rule
     * should be added for each child element to process, or its content will be discarded.
     * Any child element for which an associated rule is not added will be ignored.
     * 
     * @param childKey
     *            key name of the child data element to process
     * @param type
     *            the type of a rule to apply on the child element
     * @param alias
     *            an optional alias name to apply on the child element
     * @return a rule instance. Associate other rules on a rule to process its data (if type is
     *         a dictionary or a sequence)
     * @throws junit.framework.AssertionFailedError
     *             if this instance is not of type Dictionary
     */
    public DataSpec addDictContent(String childKey, short type, String alias) {
        // The child rule keeps its output, so a nested dictionary or sequence rule rebuilds its
        // container.
        final DataSpec spec = new DataSpec(type, alias, true);
        addDictContent(childKey, spec);
        return spec;
    }

    /**
     * Adds a rule for discarding a specific key name of a {@link Data.Dictionary} child data element.
     * If a child element is learned to be discarded, it's content will still be visited by
     * the parser to check for the presence of the next structure to check and discard.
     * 
     * @param childKey
     *            key name of the child data element to discard
     * @param type
     *            the type of a rule to apply on the child element
     * @return a rule instance. Associate other rules on a rule to process its data (if type is
     *         a dictionary or a sequence)
     * @throws junit.framework.AssertionFailedError
     *             if this instance is not of type Dictionary
     */
    public DataSpec addDictContentToDiscard(String childKey, short type) {
        // A discarding child still descends into its own child rules. For example, a discarded
        // dictionary holding a kept leaf returns that leaf on its own, and the parent stores it
        // under the discarded child's key.
        final DataSpec spec = new DataSpec(type, null, false);
        addDictContent(childKey, spec);
        return spec;
    }

    /**
     * Adds a rule processor for a specific key name of a {@link Data.Dictionary} child data element. A rule
     * should be added for each child element to process, or its content will be discarded.
     * Any child element for which an associated rule is not added will be ignored.
     * 
     * @param childKey
     *            key name of the child data element to process
     * @param spec
     *            the rules to apply on the child element
     * @throws junit.framework.AssertionFailedError
     *             if this instance is not of type Dictionary
     */
    public void addDictContent(String childKey, DataSpec spec) {
        // Throws AssertionFailedError when this rule is not a dictionary rule. A repeated childKey
        // replaces the earlier rule.
        Assert.assertEquals(_type, (short) 224);
        _dictContent.put(childKey, spec);
    }

    /**
     * Processes Data instances using specified rules.
     * 
     * @param input data to be processed according to associated rules
     * @return a new instance of Data matching the processing rules, or null if no match is found
     */
    public Data process(Data input) {
        // Returns null when the input type does not match or nothing is kept. In that case no
        // alias wrapper is created.
        final Data result = processInternal(input);
        if (result != null && _alias != null) {
            final Data.Dictionary dict = new Data.Dictionary();
            dict.put(_alias, result);
            return dict;
        }
        return result;
    }

    /**
     * Recursive worker that does not apply this rule's own alias. Parents apply a child's alias
     * themselves, so applying it here as well would wrap the output twice.
     */
    private Data processInternal(Data input) {
        Data output = null;

        // A null input, or a type that differs from this rule's type, drops the element and its
        // whole subtree.
        if (input != null && input.getType() == _type) {
            if (_type == 224) {
                Assert.assertNotNull(_dictContent);
                Data.Dictionary outDict = null;
                if (_keep) {
                    outDict = new Data.Dictionary();
                    output = outDict;
                }

                final Data.Dictionary inDict = (Data.Dictionary) input;
                for (final Map.Entry<String, DataSpec> entry : _dictContent.entrySet()) {
                    final String key = entry.getKey();
                    final DataSpec childSpec = entry.getValue();
                    final Data in = inDict.get(key);
                    if (in != null) {
                        final Data out = childSpec.processInternal(in);
                        if (out != null) {
                            // Only reached when _keep is false. The first non-null child output
                            // replaces this dictionary, and any remaining keys are not visited.
                            if (output == null) {
                                return out;
                            }

                            // Several input keys may alias to the same output key. Their outputs
                            // are merged below, not overwritten.
                            final String outKey = (childSpec._alias != null ? childSpec._alias : key);

                            // check if we are merging multiple data spec into the same key
                            final Data existingOutput = outDict.get(outKey);
                            if (existingOutput == null) {
                                outDict.put(outKey, out);
                            } else {
                                Logger.debug(this, "Attempting to merge into '" + outKey + "'");
                                if (out.getType() == 16 && existingOutput.getType() == 16) {
                                    Data.Sequence existingOutputAsSeq = (Data.Sequence) existingOutput;
                                    Data.Sequence outAsSeq = (Data.Sequence) out;
                                    // Sequences are merged only when their sizes are equal,
                                    // pairing elements by index. Sequences of different sizes are
                                    // silently left as they were.
                                    if (existingOutputAsSeq.size() == outAsSeq.size()) {
                                        for (int index = 0, size = existingOutputAsSeq.size(); index < size; index++) {
                                            Data newInnerData = outAsSeq.get(index);
                                            Data existingInnerData = existingOutputAsSeq.get(index);
                                            if (newInnerData.getType() == 224
                                                    && existingInnerData.getType() == 224) {
                                                Data.Dictionary newInnerDataAsDict = (Data.Dictionary) newInnerData;
                                                Data.Dictionary existingInnerDataAsDict = (Data.Dictionary) existingInnerData;
                                                // Entries from the later output overwrite entries
                                                // with the same key in the earlier one, and the
                                                // earlier dictionary object is changed in place.
                                                existingInnerDataAsDict.putAll(newInnerDataAsDict);
                                            } else {
                                                Logger.error(this, "Unable to merge sequence elements of '" + outKey
                                                        + "' due to non-dictionary types");
                                            }
                                        }
                                    }

                                } else if (out.getType() == 224
                                        && existingOutput.getType() == 224) {
                                    Data.Dictionary newOutputAsDict = (Data.Dictionary) out;
                                    Data.Dictionary existingOutputAsDict = (Data.Dictionary) existingOutput;
                                    // The existing dictionary is changed in place, and later
                                    // entries win when keys collide.
                                    existingOutputAsDict.putAll(newOutputAsDict);
                                } else {
                                    Logger.error(this, "Unable to merge multiple data with key '" + outKey
                                            + "' due to different types");
                                }
                            }
                        }
                    }
                }
            } else if (_type == 16) {
                Assert.assertNotNull(_sequenceContent);
                // A non-keeping sequence rule returns null without visiting its elements, unlike a
                // non-keeping dictionary rule.
                if (_keep) {
                    output = new Data.Sequence();
                    final Data.Sequence inSet = (Data.Sequence) input;
                    for (final Data in : inSet.getValues()) {
                        final Data out = _sequenceContent.processInternal(in);
                        if (out != null) {
                            // The element rule's alias wraps each element in its own one-entry
                            // dictionary. For example, alias "x" turns [a, b] into [{x:a}, {x:b}].
                            if (_sequenceContent._alias == null) {
                                ((Data.Sequence) output).add(out);
                            } else {
                                final Data.Dictionary dict = new Data.Dictionary();
                                dict.put(_sequenceContent._alias, out);
                                ((Data.Sequence) output).add(dict);
                            }
                        }
                    }
                }
            } else {
                if (_keep) {
                    // A leaf rule returns the input object itself, so the result shares that
                    // object with the input.
                    output = input;
                }
            }
        }

        return output;
    }

    /**
     * Serializes this DataSpec to a JSON document. The created document fully describes child rules using
     * same structure.
     * @return complete structure describing this instance
     */
    // | @JSONObject
    // |
    // | "type": 224,
    // | "alias": "alias_name",
    // |
    // | "content":
    // | {
    // | <child_name>:
    // | {
    // | "data": {<@JSONObject for DataSpec.toJSON()>}
    // | }
    // | },
    @Override
    public JSONObject toJSON() {
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject root = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // _keep is written only when false. createFromJSON treats a missing value as true.
        root.tryPut(KEY_TYPE, Integer.valueOf(_type));
        if (!_keep) {
            root.tryPut(KEY_KEEP, Boolean.valueOf(_keep));
        }

        if (_alias != null) {
            root.tryPut(KEY_ALIAS, _alias);
        }

        if (_type == 16) {
            // A sequence rule's element rule is written directly under "content". A dictionary
            // rule's children are each wrapped under a "data" key.
            root.tryPut(KEY_CONTENT, _sequenceContent.toJSON());
        } else if (_type == 224) {
            final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject dict = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            for (final Map.Entry<String, DataSpec> entry : _dictContent.entrySet()) {
                final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject content = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
                content.tryPut(KEY_DATA, entry.getValue().toJSON());
                dict.tryPut(entry.getKey(), content);
            }
            root.tryPut(KEY_CONTENT, dict);
        }

        return root;
    }

    /**
     * Creates a new DataSpec instance using values contained in a JSON document. The
     * data type should match the following:
     * <p>
     * 
     * <pre>
     * |
     * | @JSONObject
     * |
     *  "type": 224,
     *  "alias": "alias_name",
     *  
     *  "content":
     *  {
     *    <child_name>:
     *    {
     *      "data": {<@JSONObject for createFromJSON(JSONObject)>}
     *    }
     *  },
     * </pre>
     * 
     * @param JSONDoc
     *            a document with each mark down in a child object
     * @return a new instance of DataSpec
     * @throws JSONException
     *             if the document is invalid
     * @see #toJSON()
     */
    public static DataSpec createFromJSON(JSONObject JSONDoc) throws JSONException {
        // "type" is required. A missing or non-integer value throws JSONException.
        final short type = (short) JSONDoc.getInt(KEY_TYPE);
        // A missing alias becomes null, which means no renaming is applied.
        final String alias = JSONDoc.optString(KEY_ALIAS, null);
        final DataSpec rule = new DataSpec(type, alias, JSONDoc.optBoolean(KEY_KEEP, true));
        if (type == 16) {
            // Every sequence rule must have a "content" object, or getJSONObject throws
            // JSONException.
            rule.setSequenceContent(DataSpec.createFromJSON(JSONDoc.getJSONObject(KEY_CONTENT)));
        } else if (type == 224) {
            final JSONObject dict = JSONDoc.getJSONObject(KEY_CONTENT);
            final Iterator iter = dict.keys();
            while (iter.hasNext()) {
                // Each dictionary child is read from the "data" key of its own entry, matching the
                // layout written by toJSON.
                final String key = iter.next().toString();
                final JSONObject content = dict.getJSONObject(key);
                final JSONObject subRule = content.getJSONObject(KEY_DATA);
                rule.addDictContent(key, DataSpec.createFromJSON(subRule));
            }
        }
        return rule;
    }
}
