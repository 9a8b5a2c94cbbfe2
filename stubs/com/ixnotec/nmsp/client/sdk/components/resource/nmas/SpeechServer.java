// Stand-in for the speech server behind NMSP: recognition from the audio, TTS from the text, a per-user data store.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import com.ixnotec.dragon.toolkit.audio.util.SpeexDecoder;
import com.ixnotec.dragon.toolkit.audio.util.SpeexEncoder;
import com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines;
import com.ixnotec.nmsp.client.sdk.components.core.internal.pdx.PDXDictionary;
import com.ixnotec.nmsp.client.sdk.components.core.internal.pdx.PDXSequence;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the commands of {@link CommandImpl}. It runs inside a runnable the resource posted, so
 * every answer reaches the client after sendParam() and end() have returned.
 */
final class SpeechServer {

    /** The data one user uploaded under one grammar id. */
    private static final class Grammar {
        int version;
        final LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
    }

    /** user id -> grammar id -> data */
    private static final Map<String, Map<String, Grammar>> STORE = new HashMap<String, Map<String, Grammar>>();

    private SpeechServer() {
    }

    /**
     * 0 if a client may connect, else the reason it is refused: the server listens only at the
     * "host:port" of the system property nmsp.speechserver, by default the app's default setting
     * localhost:4443, and wants an app id and key.
     */
    static short refusal(String host, int port, String appId, byte[] appKey) {
        if (!System.getProperty("nmsp.speechserver", "localhost:4443").equalsIgnoreCase(host + ":" + port)) {
            return Manager.REASON_UNREACHABLE;
        }
        boolean credentials = appId != null && appId.length() > 0 && appKey != null && appKey.length > 0;
        return credentials ? 0 : Manager.REASON_UNAUTHORIZED;
    }

    static void process(CommandImpl cmd) {
        for (Parameter p : cmd.params) {
            if (p.kind == Parameter.Kind.TTS) {
                synthesize(cmd, p);
                return;
            }
        }
        for (Parameter p : cmd.params) {
            if (p.kind == Parameter.Kind.AUDIO) {
                recognize(cmd, (AudioParam) p);
                return;
            }
        }
        Dictionary answer;
        synchronized (STORE) {
            answer = data(cmd);
        }
        if (answer == null) {
            cmd.listener.PDXQueryErrorReturned(new QueryError(QueryError.UNKNOWN_COMMAND, "Unknown command: " + cmd.name));
        } else {
            cmd.listener.PDXQueryResultReturned(new QueryResult(answer));
        }
    }

    // ---- data commands -------------------------------------------------------------------------

    private static Map<String, Grammar> user(String userId) {
        String key = userId == null ? "" : userId;
        Map<String, Grammar> m = STORE.get(key);
        if (m == null) {
            m = new LinkedHashMap<String, Grammar>();
            STORE.put(key, m);
        }
        return m;
    }

    private static Grammar grammar(String userId, String id) {
        Map<String, Grammar> m = user(userId);
        Grammar g = m.get(id);
        if (g == null) {
            g = new Grammar();
            m.put(id, g);
        }
        return g;
    }

    private static List<Dictionary> dicts(CommandImpl cmd, String name) {
        List<Dictionary> out = new ArrayList<Dictionary>();
        for (Parameter p : cmd.params) {
            if (p.name.equals(name) && p.value instanceof Dictionary) {
                out.add(p.dict());
            }
        }
        return out;
    }

    private static Dictionary data(CommandImpl cmd) {
        String n = cmd.name;
        if (n.equals("NCS_GET_DATA_VERSION_CMD")) {
            PDXDictionary res = new PDXDictionary();
            for (Dictionary info : dicts(cmd, "REQUEST_INFO")) {
                Grammar g = user(cmd.userId).get(info.getUTF8String("id"));
                if (g != null) {
                    res.addInteger("version", g.version);
                }
            }
            return res;
        }
        if (n.equals("NCS_UPLOAD_DATA_CMD")) {
            return ncsUpload(cmd);
        }
        if (n.equals("NCS_DELETE_DATA_CMD") || n.equals("NCS_DELETE_ALL_USER_DATA_CMD")) {
            Map<String, Grammar> m = user(cmd.userId);
            int items = 0;
            for (Grammar g : m.values()) {
                items += g.items.size();
            }
            PDXDictionary res = new PDXDictionary();
            res.addUTF8String("status", "success");
            res.addInteger("num_grammars_deleted", m.size());
            res.addInteger("num_items_deleted", items);
            m.clear();
            return res;
        }
        if (n.equals("NVC_DATA_UPLOAD_CMD")) {
            return nvcUpload(cmd);
        }
        if (n.equals("NCS_DOWNLOAD_DATA_CMD")) {
            return download(cmd);
        }
        if (n.equals("NMT_CALLLOG_UPLOAD_CMD")) {
            // Call-log data is accepted and counted, not kept.
            int bytes = 0;
            for (Parameter p : cmd.params) {
                if (p.kind == Parameter.Kind.DATA && p.value != null) {
                    bytes += ((byte[]) p.value).length;
                }
            }
            PDXDictionary res = new PDXDictionary();
            res.addUTF8String("status", bytes > 0 ? "success" : "failure");
            res.addInteger("num_bytes", bytes);
            return res;
        }
        return null;
    }

    private static Dictionary ncsUpload(CommandImpl cmd) {
        PDXDictionary res = new PDXDictionary();
        PDXDictionary storage = new PDXDictionary();
        PDXDictionary grammarResult = new PDXDictionary();
        List<Dictionary> infos = dicts(cmd, "UPLOAD_INFO");
        if (infos.isEmpty()) {
            storage.addUTF8String("status", "failure");
            grammarResult.addUTF8String("status", "not_applicable");
        } else {
            Dictionary info = infos.get(infos.size() - 1);
            Grammar g = grammar(cmd.userId, info.getUTF8String("id"));
            if (info.getInteger("clear_all") != 0) {
                g.items.clear();
            }
            for (Dictionary block : dicts(cmd, "DATA_BLOCK")) {
                Sequence remove = block.getSequence("items_to_remove");
                for (int i = 0; remove != null && i < remove.size(); i++) {
                    g.items.remove(remove.getUTF8String(i));
                }
                Sequence add = block.getSequence("items_to_add");
                for (int i = 0; add != null && i < add.size(); i++) {
                    Dictionary item = add.getDictionary(i);
                    g.items.put(item.getUTF8String("id"), item.getDictionary("content"));
                }
            }
            g.version = info.getInteger("version_new");
            storage.addUTF8String("status", "success");
            storage.addInteger("num_items", g.items.size());
            // A grammar is only built when asked for, and only from a non-empty list.
            grammarResult.addUTF8String("status", info.getInteger("generate_grammar") == 0 ? "not_applicable"
                    : (g.items.isEmpty() ? "failure" : "success"));
        }
        res.addDictionary("data_storage_result", storage);
        res.addDictionary("grammar_generation_result", grammarResult);
        return res;
    }

    private static Dictionary nvcUpload(CommandImpl cmd) {
        List<Dictionary> blocks = dicts(cmd, "DATA_BLOCK");
        List<Dictionary> dones = dicts(cmd, "UPLOAD_DONE");
        PDXSequence results = new PDXSequence();
        Dictionary done = dones.isEmpty() ? null : dones.get(0);
        boolean complete = done != null && done.getInteger("num_data_blocks") == blocks.size();
        for (Dictionary block : blocks) {
            if (block.containsKey("delete_all") && block.getInteger("delete_all") != 0) {
                user(cmd.userId).clear();
            }
            Sequence dataList = block.getSequence("data_list");
            for (int i = 0; complete && dataList != null && i < dataList.size(); i++) {
                Dictionary data = dataList.getDictionary(i);
                Grammar g = grammar(cmd.userId, data.getUTF8String("id"));
                Sequence actions = data.getSequence("actions");
                for (int a = 0; actions != null && a < actions.size(); a++) {
                    Dictionary action = actions.getDictionary(a);
                    String what = action.getUTF8String("action");
                    if ("clear_all".equals(what)) {
                        g.items.clear();
                        continue;
                    }
                    Sequence list = action.getDictionary("content").getSequence("list");
                    for (int k = 0; k < list.size(); k++) {
                        Object item = list.getType(k) == Dictionary.TYPE_DICTIONARY ? list.getDictionary(k)
                                : list.getUTF8String(k);
                        String key = (item instanceof Dictionary) ? keyOf((Dictionary) item) : (String) item;
                        if ("remove".equals(what)) {
                            g.items.remove(key);
                        } else {
                            g.items.put(key, item);
                        }
                    }
                }
            }
        }
        Sequence checksums = done == null ? null : done.getSequence("checksums");
        for (int i = 0; checksums != null && i < checksums.size(); i++) {
            Dictionary c = checksums.getDictionary(i);
            PDXDictionary r = new PDXDictionary();
            r.addUTF8String("id", c.getUTF8String("id"));
            r.addUTF8String("status", complete ? "success" : "failure");
            if (complete) {
                Grammar g = grammar(cmd.userId, c.getUTF8String("id"));
                g.version++;
                r.addInteger("num_items", g.items.size());
            }
            results.addDictionary(r);
        }
        if (checksums == null || checksums.size() == 0) {
            PDXDictionary r = new PDXDictionary();
            r.addUTF8String("status", complete ? "success" : "failure");
            results.addDictionary(r);
        }
        PDXDictionary res = new PDXDictionary();
        res.addSequence("result_list", results);
        return res;
    }

    private static String keyOf(Dictionary d) {
        if (d.getType("full_name") == Dictionary.TYPE_UTF8 || d.getType("full_name") == Dictionary.TYPE_ASCII) {
            return d.getUTF8String("full_name");
        }
        return d.toString();
    }

    private static Dictionary download(CommandImpl cmd) {
        List<Dictionary> infos = dicts(cmd, "REQUEST_INFO");
        if (infos.isEmpty()) {
            return null;
        }
        Dictionary info = infos.get(0);
        Grammar g = user(cmd.userId).get(info.getUTF8String("id"));
        int latest = g == null ? 0 : g.version;
        List<Object> items = g == null ? new ArrayList<Object>() : new ArrayList<Object>(g.items.values());
        List<String> ids = g == null ? new ArrayList<String>() : new ArrayList<String>(g.items.keySet());
        int current = info.getInteger("current_version");
        int expected = info.getInteger("expected_version");
        int offset = info.getInteger("current_num_items");
        int max = Math.max(1, info.getInteger("max_num_items"));
        PDXSequence actions = new PDXSequence();
        // A client that has another version than the latest, and is not in the middle of fetching
        // the latest, starts over from the first item.
        if (current != latest && expected != latest) {
            offset = 0;
        }
        if (offset == 0 && current != latest) {
            actions.addUTF8String("purge_all");
        }
        PDXSequence data = new PDXSequence();
        int end = Math.min(items.size(), offset + max);
        for (int i = offset; i < end; i++) {
            PDXDictionary d = new PDXDictionary();
            d.addUTF8String("id", ids.get(i));
            Object item = items.get(i);
            if (item instanceof Dictionary) {
                d.addDictionary("content", (Dictionary) item);
            } else {
                d.addUTF8String("content", String.valueOf(item));
            }
            data.addDictionary(d);
        }
        actions.addUTF8String(end < items.size() ? "request_more" : "complete");
        PDXDictionary res = new PDXDictionary();
        res.addInteger("latest_version", latest);
        res.addSequence("actions", actions);
        res.addSequence("data", data);
        return res;
    }

    // ---- recognition ---------------------------------------------------------------------------

    private static short[] decode(NMSPDefines.Codec codec, AudioParam audio) {
        if (codec == null || codec.kind == NMSPDefines.Codec.Kind.PCM) {
            byte[] b = audio.allBytes();
            short[] s = new short[b.length / 2];
            for (int i = 0; i < s.length; i++) {
                s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
            }
            return s;
        }
        if (codec.kind == NMSPDefines.Codec.Kind.SPEEX) {
            SpeexDecoder decoder = new SpeexDecoder(codec.sampleRate);
            try {
                List<short[]> frames = new ArrayList<short[]>();
                int n = 0;
                for (byte[] packet : audio.buffers) {
                    short[] f = decoder.decode(packet);
                    if (f != null) {
                        frames.add(f);
                        n += f.length;
                    }
                }
                short[] s = new short[n];
                int pos = 0;
                for (short[] f : frames) {
                    System.arraycopy(f, 0, s, pos, f.length);
                    pos += f.length;
                }
                return s;
            } finally {
                decoder.release();
            }
        }
        return null;
    }

    /**
     * Splits the audio into voiced stretches (10 ms frames louder than a tenth of the loudest one,
     * gaps of 100 ms or more between them) and names each stretch by its pitch, estimated from the
     * zero crossings and rounded to 10 Hz: a 440 Hz burst is heard as the word "440".
     */
    private static void recognize(CommandImpl cmd, AudioParam audio) {
        NMSPDefines.Codec codec = cmd.resource.recorderCodec;
        short[] pcm;
        try {
            pcm = decode(codec, audio);
        } catch (Throwable t) {
            pcm = null;
        }
        if (pcm == null) {
            cmd.listener.PDXQueryErrorReturned(new QueryError(QueryError.INVALID_REQUEST,
                    "Audio in codec " + codec + " cannot be decoded"));
            return;
        }
        int rate = codec == null ? 16000 : codec.sampleRate;
        int frame = rate / 100;
        int frames = pcm.length / frame;
        double[] rms = new double[frames];
        double peak = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) {
                sum += (double) pcm[i] * pcm[i];
            }
            rms[f] = Math.sqrt(sum / frame);
            peak = Math.max(peak, rms[f]);
        }
        double threshold = Math.max(300, peak / 10);
        List<int[]> segments = new ArrayList<int[]>();
        int start = -1;
        int lastVoiced = -100;
        for (int f = 0; f < frames; f++) {
            if (rms[f] > threshold) {
                if (start < 0) {
                    start = f;
                } else if (f - lastVoiced >= 10) {
                    segments.add(new int[] { start, lastVoiced + 1 });
                    start = f;
                }
                lastVoiced = f;
            }
        }
        if (start >= 0) {
            segments.add(new int[] { start, lastVoiced + 1 });
        }
        List<String> words = new ArrayList<String>();
        List<Integer> wordConf = new ArrayList<Integer>();
        List<int[]> wordMs = new ArrayList<int[]>();
        double voiced = 0, silent = 0;
        int nv = 0, ns = 0;
        for (int f = 0; f < frames; f++) {
            if (rms[f] > threshold) { voiced += rms[f]; nv++; } else { silent += rms[f]; ns++; }
        }
        for (int[] seg : segments) {
            int from = seg[0] * frame, to = seg[1] * frame;
            if (seg[1] - seg[0] < 5) {
                continue; // shorter than 50 ms: a click, not a word
            }
            double segRms = 0;
            for (int f = seg[0]; f < seg[1]; f++) {
                segRms += rms[f];
            }
            segRms /= (seg[1] - seg[0]);
            // Sign changes count only once the signal passes a fifth of its level on the other
            // side, so codec noise around zero adds none; the pitch is measured between the first
            // and the last change.
            double h = segRms / 5;
            int sign = 0, changes = 0, first = -1, last = -1;
            for (int i = from; i < to; i++) {
                int s = pcm[i] > h ? 1 : (pcm[i] < -h ? -1 : 0);
                if (s != 0 && s != sign) {
                    if (sign != 0) {
                        changes++;
                        if (first < 0) {
                            first = i;
                        }
                        last = i;
                    }
                    sign = s;
                }
            }
            double hz = (changes < 2) ? 0 : (changes - 1) / 2.0 / ((last - first) / (double) rate);
            words.add(String.valueOf(Math.round(hz / 10) * 10));
            wordConf.add(confidence(segRms, ns == 0 ? 0 : silent / ns));
            wordMs.add(new int[] { seg[0] * 10, seg[1] * 10 });
        }
        if (words.isEmpty()) {
            cmd.listener.PDXQueryRetryReturned(new QueryRetry(QueryRetry.CAUSE_NO_SPEECH,
                    "No speech was heard. Please speak again.", "retry_no_speech"));
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String w : words) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(w);
        }
        int conf = confidence(nv == 0 ? 0 : voiced / nv, ns == 0 ? 0 : silent / ns);

        PDXDictionary res = new PDXDictionary();
        res.addUTF8String("result_format", resultFormat(cmd));
        res.addInteger("final_response", 1);
        PDXSequence transcriptions = new PDXSequence();
        transcriptions.addUTF8String(text.toString());
        res.addSequence("transcriptions", transcriptions);
        PDXSequence confidences = new PDXSequence();
        confidences.addInteger(conf);
        res.addSequence("confidences", confidences);
        PDXSequence phraseWords = new PDXSequence();
        for (int i = 0; i < words.size(); i++) {
            PDXDictionary w = new PDXDictionary();
            w.addUTF8String("word", words.get(i));
            w.addUTF8String("confidence", String.valueOf(wordConf.get(i) / 100.0));
            phraseWords.addDictionary(w);
        }
        PDXSequence allWords = new PDXSequence();
        allWords.addSequence(phraseWords);
        res.addSequence("words", allWords);
        PDXSequence choices = new PDXSequence();
        PDXDictionary choice = new PDXDictionary();
        choice.addUTF8String("trans", text.toString());
        choice.addInteger("score", conf);
        choices.addDictionary(choice);
        res.addSequence("choices", choices);
        res.addUTF8String("xml_results", nlsml(words, wordConf, wordMs, conf, cmd.language));
        String service = setting(cmd, "context_tag");
        if (service != null) {
            // An app service's request: its interpretation (the words as concepts), and the app
            // server's answer to it and to the app's data.
            PDXDictionary concepts = new PDXDictionary();
            for (int i = 0; i < words.size(); i++) {
                concepts.addUTF8String("word" + (i + 1), words.get(i));
            }
            PDXDictionary nlu = new PDXDictionary();
            nlu.addUTF8String("status", "success");
            nlu.addUTF8String("literal", text.toString());
            nlu.addInteger("confidence", conf);
            nlu.addDictionary("concepts", concepts);
            res.addDictionary("nlu_interpretation_results", nlu);
            PDXDictionary app = new PDXDictionary();
            app.addUTF8String("service", service);
            app.addUTF8String("literal", text.toString());
            for (Dictionary info : dicts(cmd, "REQUEST_INFO")) {
                if (info.getType("appserver_data") == Dictionary.TYPE_DICTIONARY) {
                    app.addDictionary("appserver_data", info.getDictionary("appserver_data"));
                }
            }
            res.addDictionary("appserver_results", app);
        }
        cmd.listener.PDXQueryResultReturned(new QueryResult(res));
    }

    private static int confidence(double signal, double noise) {
        double snr = signal / (noise + 1);
        return (int) Math.max(1, Math.min(99, Math.round(100 * snr / (snr + 10))));
    }

    /** The format the request names under "result_format", else one that follows the command. */
    private static String resultFormat(CommandImpl cmd) {
        String format = setting(cmd, "result_format");
        if (format != null) {
            return format;
        }
        String n = cmd.name.toUpperCase();
        return (n.contains("NLU") || n.contains("INTERP")) ? "interp_xml_results" : "rec_text_results";
    }

    /** A string the command's settings or one of its dictionary params hold under the key, or null. */
    private static String setting(CommandImpl cmd, String key) {
        List<Dictionary> all = new ArrayList<Dictionary>();
        if (cmd.settings != null) {
            all.add(cmd.settings);
        }
        for (Parameter p : cmd.params) {
            if (p.value instanceof Dictionary) {
                all.add(p.dict());
            }
        }
        for (Dictionary d : all) {
            short t = d.getType(key);
            if (t == Dictionary.TYPE_UTF8 || t == Dictionary.TYPE_ASCII) {
                return d.getUTF8String(key);
            }
        }
        return null;
    }

    /**
     * NLSML whose interpretation holds the words with their times (ms) and confidences (0..1) as
     * its post-ITN alternative, and each word as a slot "word1", "word2", ... of its details.
     */
    private static String nlsml(List<String> words, List<Integer> wordConf, List<int[]> wordMs, int conf,
            String language) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<result xmlns=\"http://www.w3c.org/2000/11/nlsml\" xml:lang=\"").append(language).append("\">");
        sb.append("<interpretation confidence=\"").append(conf / 100.0).append("\">");
        sb.append("<alternatives><input type=\"post-itn\">");
        for (int i = 0; i < words.size(); i++) {
            sb.append("<word start=\"").append(wordMs.get(i)[0]).append("\" end=\"").append(wordMs.get(i)[1])
                    .append("\" confidence=\"").append(wordConf.get(i) / 100.0).append("\">").append(words.get(i)).append("</word>");
        }
        sb.append("</input></alternatives><details>");
        for (int i = 0; i < words.size(); i++) {
            String slot = "word" + (i + 1);
            sb.append('<').append(slot).append(" confidence=\"").append(wordConf.get(i) / 100.0).append("\">")
                    .append(words.get(i)).append("</").append(slot).append('>');
        }
        sb.append("</details></interpretation></result>");
        return sb.toString();
    }

    // ---- text to speech ------------------------------------------------------------------------

    private static String ttsText(Dictionary d) {
        for (String k : new String[] { "tts_input", "text", "input" }) {
            short t = d.getType(k);
            if (t == Dictionary.TYPE_UTF8 || t == Dictionary.TYPE_ASCII) {
                return d.getUTF8String(k);
            }
        }
        StringBuilder sb = new StringBuilder();
        Enumeration<String> keys = d.keys();
        while (keys.hasMoreElements()) {
            String k = keys.nextElement();
            short t = d.getType(k);
            if (t == Dictionary.TYPE_DICTIONARY) {
                sb.append(ttsText(d.getDictionary(k)));
            }
        }
        return sb.toString();
    }

    /**
     * Speaks each letter or digit as an 80 ms tone whose pitch follows the character, and each
     * other character as 80 ms of silence, so the audio's length follows the text.
     */
    private static void synthesize(final CommandImpl cmd, Parameter tts) {
        String text = ttsText(tts.dict()).replaceAll("<[^>]*>", "");
        if (text.trim().length() == 0) {
            cmd.listener.PDXQueryErrorReturned(new QueryError(QueryError.INVALID_REQUEST, "No text to speak"));
            return;
        }
        NMSPDefines.Codec codec = cmd.resource.playerCodec;
        int rate = codec == null ? 16000 : codec.sampleRate;
        int per = rate * 80 / 1000;
        short[] pcm = new short[text.length() * per];
        for (int c = 0; c < text.length(); c++) {
            char ch = text.charAt(c);
            if (!Character.isLetterOrDigit(ch)) {
                continue;
            }
            double hz = 200 + (Character.toLowerCase(ch) % 32) * 20;
            for (int i = 0; i < per; i++) {
                double env = Math.min(1.0, Math.min(i, per - i) / (per / 8.0));
                pcm[c * per + i] = (short) (8000 * env * Math.sin(2 * Math.PI * hz * i / rate));
            }
        }
        List<byte[]> buffers = new ArrayList<byte[]>();
        if (codec != null && codec.kind == NMSPDefines.Codec.Kind.SPEEX) {
            SpeexEncoder enc = new SpeexEncoder(rate, 8);
            try {
                int fs = enc.getFrameSize();
                for (int pos = 0; pos + fs <= pcm.length; pos += fs) {
                    short[] f = new short[fs];
                    System.arraycopy(pcm, pos, f, 0, fs);
                    buffers.add(enc.encode(f));
                }
            } finally {
                enc.release();
            }
        } else {
            int chunk = rate / 10;
            for (int pos = 0; pos < pcm.length; pos += chunk) {
                int n = Math.min(chunk, pcm.length - pos);
                byte[] b = new byte[n * 2];
                for (int i = 0; i < n; i++) {
                    b[2 * i] = (byte) pcm[pos + i];
                    b[2 * i + 1] = (byte) (pcm[pos + i] >> 8);
                }
                buffers.add(b);
            }
        }
        for (int i = 0; i < buffers.size(); i++) {
            byte[] b = buffers.get(i);
            tts.sink.addAudioBuf(b, 0, b.length, i == buffers.size() - 1);
        }
        PDXDictionary res = new PDXDictionary();
        res.addUTF8String("status", "success");
        res.addInteger("audio_length_ms", pcm.length * 1000 / rate);
        res.addInteger("final_response", 1);
        cmd.listener.PDXQueryResultReturned(new QueryResult(res));
    }
}
