package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud part of a grammar scenario: the recognition command, its settings, the request info
 * sent as a dictionary param before the audio, and the grammars the request refers to.
 * <p>
 * The request info may hold a "grammar_list" sequence of dictionaries with "id", "type" and an
 * optional "category". The grammar of type "contacts" is the contact list, grammars with a category
 * are structured content, the others custom word lists. Each recognition request carries a
 * "checksum_list" with the accepted checksum of every word list attached to the spec.
 */
public class AsrSpec {

    public static final String KEY_GRAMMAR_LIST = "grammar_list";
    public static final String KEY_CHECKSUM_LIST = "checksum_list";
    public static final String KEY_ID = "id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CHECKSUM = "checksum";
    public static final String TYPE_CONTACTS = "contacts";

    private static final String KEY_COMMAND = "command";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_REQUEST_PARAM = "request_param";
    private static final String KEY_REQUEST = "request";
    private static final String KEY_AUDIO_PARAM = "audio_param";
    private static final String KEY_TIMEOUT = "timeout";

    private final String _command;
    private final Data.Dictionary _settings;
    private final String _requestParamName;
    private final Data.Dictionary _requestInfo;
    private final String _audioParamName;
    private final int _timeoutMs;
    /** Accepted checksums of the attached word lists, by grammar id. */
    private final Map<String, Integer> _checksums;

    /**
     * @param command Name of the recognition command.
     * @param settings Settings of the command.
     * @param requestParamName Name of the dictionary param holding the request info.
     * @param requestInfo The request info, with its optional "grammar_list".
     * @param audioParamName Name of the audio param.
     * @param timeoutMs Timeout of the transaction in milliseconds.
     */
    public AsrSpec(String command, Data.Dictionary settings, String requestParamName, Data.Dictionary requestInfo,
            String audioParamName, int timeoutMs) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkStringArgForNullOrEmpty("requestParamName", requestParamName);
        Checker.checkStringArgForNullOrEmpty("audioParamName", audioParamName);
        _command = command;
        // A null settings or request info becomes an empty dictionary, so the methods below need
        // no null checks.
        _settings = (settings == null) ? new Data.Dictionary() : settings;
        _requestParamName = requestParamName;
        _requestInfo = (requestInfo == null) ? new Data.Dictionary() : requestInfo;
        _audioParamName = audioParamName;
        _timeoutMs = timeoutMs;
        // Checksums are not part of toJSON, so equals, hashCode and a JSON round trip ignore
        // attached word lists.
        _checksums = new LinkedHashMap<String, Integer>();
    }

    /**
     * @return A new recognition spec with copies of the settings and of the request info, the
     *         latter with the checksums of the attached word lists.
     */
    public RecogSpec createRecogSpec() {
        Data.Dictionary settings = new Data.Dictionary();
        // Both are copied into new dictionaries, so adding checksum_list never changes this spec's
        // own request info.
        settings.putAll(_settings);
        Data.Dictionary request = new Data.Dictionary();
        request.putAll(_requestInfo);
        // With no word list attached, the request has no checksum_list key at all.
        if (!_checksums.isEmpty()) {
            Data.Sequence checksumList = new Data.Sequence();
            for (Map.Entry<String, Integer> entry : _checksums.entrySet()) {
                Data.Dictionary checksum = new Data.Dictionary();
                checksum.put(KEY_ID, entry.getKey());
                checksum.put(KEY_TYPE, getGrammarType(entry.getKey()));
                // The checksum goes out as decimal text; for example, 42 becomes "42" and -7
                // becomes "-7".
                checksum.put(KEY_CHECKSUM, String.valueOf(entry.getValue()));
                checksumList.add(checksum);
            }
            request.put(KEY_CHECKSUM_LIST, checksumList);
        }
        RecogSpec spec = new RecogSpec(_command, settings, _audioParamName, _timeoutMs);
        spec.addParam(new DictionaryParam(_requestParamName, request));
        return spec;
    }

    /**
     * Attaches a word list to the grammar with the given id.
     *
     * @return false if the spec has no grammar with that id
     */
    public boolean attachWordList(WordList wordList, String id) {
        // Only grammars named in the request info can take a word list; a null id never matches.
        if (findGrammar(id) == null) {
            return false;
        }
        // The checksum is read now, so a later change to the word list needs another attach.
        // Attaching to the same id again replaces the checksum but keeps its place in the list.
        _checksums.put(id, wordList.getAcceptedChecksum());
        return true;
    }

    /**
     * Adds the entries of dict to the command settings, replacing entries of the same key.
     */
    public void attachSettings(Data.Dictionary dict) {
        if (dict != null) {
            // _settings is the dictionary given to the constructor, so the caller's dictionary
            // changes too. Because settings are part of toJSON, the hash code changes as well.
            _settings.putAll(dict);
        }
    }

    /**
     * @return The id of the contact list grammar, or null.
     */
    public String getContactListId() {
        Data.Sequence grammars = _requestInfo.getSequence(KEY_GRAMMAR_LIST);
        // If several grammars are of type contacts, the first one wins.
        for (int i = 0; grammars != null && i < grammars.size(); i++) {
            Data.Dictionary grammar = grammars.getDictionary(i);
            if (grammar != null && TYPE_CONTACTS.equals(getValue(grammar, KEY_TYPE))) {
                return getValue(grammar, KEY_ID);
            }
        }
        return null;
    }

    /**
     * @return A new set of the ids of the custom word lists.
     */
    public Set<String> getRequiredCustomWordListIds() {
        return getIds(false);
    }

    /**
     * @return A new set of the ids of the structured content lists.
     */
    public Set<String> getStructuredContentIds() {
        return getIds(true);
    }

    /**
     * @return The type of the grammar with the given id, or null.
     */
    public String getGrammarType(String id) {
        Data.Dictionary grammar = findGrammar(id);
        return (grammar == null) ? null : getValue(grammar, KEY_TYPE);
    }

    /**
     * @return The category of the grammar with the given id, or null.
     */
    public String getGrammarCategory(String id) {
        Data.Dictionary grammar = findGrammar(id);
        return (grammar == null) ? null : getValue(grammar, KEY_CATEGORY);
    }

    private Set<String> getIds(boolean structured) {
        Set<String> ids = new HashSet<String>();
        Data.Sequence grammars = _requestInfo.getSequence(KEY_GRAMMAR_LIST);
        for (int i = 0; grammars != null && i < grammars.size(); i++) {
            Data.Dictionary grammar = grammars.getDictionary(i);
            // The contact list is left out of both sets, as are grammars without an id.
            if (grammar == null || TYPE_CONTACTS.equals(getValue(grammar, KEY_TYPE))) {
                continue;
            }
            String id = getValue(grammar, KEY_ID);
            // A grammar that has a category counts as structured content; one without a category
            // is a custom word list.
            if (id != null && (getValue(grammar, KEY_CATEGORY) != null) == structured) {
                ids.add(id);
            }
        }
        return ids;
    }

    private Data.Dictionary findGrammar(String id) {
        Data.Sequence grammars = _requestInfo.getSequence(KEY_GRAMMAR_LIST);
        // When ids repeat, the first grammar with that id is returned.
        for (int i = 0; id != null && grammars != null && i < grammars.size(); i++) {
            Data.Dictionary grammar = grammars.getDictionary(i);
            if (grammar != null && id.equals(getValue(grammar, KEY_ID))) {
                return grammar;
            }
        }
        return null;
    }

    private static String getValue(Data.Dictionary dict, String key) {
        Data.String value = dict.getString(key);
        return (value == null) ? null : value.value;
    }

    /**
     * @return The JSON form of spec, or null for a null spec.
     */
    public static JSONObject toJSON(AsrSpec spec) {
        if (spec == null) {
            return null;
        }
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_COMMAND, spec._command);
        json.tryPut(KEY_SETTINGS, spec._settings.toJSON());
        json.tryPut(KEY_REQUEST_PARAM, spec._requestParamName);
        json.tryPut(KEY_REQUEST, spec._requestInfo.toJSON());
        json.tryPut(KEY_AUDIO_PARAM, spec._audioParamName);
        json.tryPut(KEY_TIMEOUT, spec._timeoutMs);
        return json;
    }

    public static AsrSpec createFromJSON(JSONObject json) throws JSONException {
        // A missing key throws a JSONException. Attached checksums are not restored, because
        // toJSON never writes them.
        return new AsrSpec(json.getString(KEY_COMMAND), Data.Dictionary.createFromJSON(json.getJSONObject(KEY_SETTINGS)),
                json.getString(KEY_REQUEST_PARAM), Data.Dictionary.createFromJSON(json.getJSONObject(KEY_REQUEST)),
                json.getString(KEY_AUDIO_PARAM), json.getInt(KEY_TIMEOUT));
    }

    @Override
    public int hashCode() {
        // Built from the same JSON text as equals, so equal specs get equal hash codes.
        return toJSON(this).toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AsrSpec)) {
            return false;
        }
        return toJSON(this).toString().equals(toJSON((AsrSpec) obj).toString());
    }
}
