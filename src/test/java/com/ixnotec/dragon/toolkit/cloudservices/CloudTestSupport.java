package com.ixnotec.dragon.toolkit.cloudservices;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;


import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared pieces of the cloud tests: cloud services on the in-process NMSP stand-in, a wait that
 * runs the main looper, and a plain word list.
 */
public final class CloudTestSupport {

    private CloudTestSupport() {
    }

    public static NMTContext context() {
        // A context over the Robolectric application.
        return Factory.createNMTContext(RuntimeEnvironment.getApplication());
    }

    /** App-key cloud services of one device id (the stand-in keeps one data store per user). */
    public static CloudServices cloud(String deviceId, boolean calllog) {
        // Any non-empty app key; CloudServicesTest shows an empty one is refused.
        CloudConfig.Builder b = new CloudConfig.Builder("localhost", 4443, "CloudTest", new byte[] { 7, 7, 7 },
                AudioType.PCM_16k, AudioType.PCM_16k).setDeviceId(deviceId);
        if (calllog) {
            b.enableCalllog();
        }
        return CloudServices.createCloudServices(context(), b.build());
    }

    /**
     * A word list whose changes are the words added since the last accepted upload; a new list
     * needs a full update.
     */
    public static class SimpleWordList extends WordList {
        private final List<Word> _words = new ArrayList<Word>();
        /**
         * Words accepted by the last upload; 0 means a full update is still needed.
         */
        private int _accepted;
        private int _acceptedChecksum;

        public void add(Word w) {
            _words.add(w);
        }

        private WordIterator iterator(final int from) {
            return new WordIterator() {
                // The modified iterator starts at _accepted, so only words added since the last
                // upload are sent.
                private int _pos = from;

                public boolean hasNext() {
                    return _pos < _words.size();
                }

                public WordAction next() {
                    return new WordAction(_words.get(_pos++), true);
                }

                public void acceptChanges() {
                    // Records how far iteration went, not the list size: words left unread are
                    // sent next time.
                    _accepted = _pos;
                    _acceptedChecksum = getChecksum();
                }

                // _accepted is left as it was, so the same words are offered again.
                public void discardChanges() {
                }

                public int getCount() {
                    // The count is fixed by the start position, whatever has been read.
                    return _words.size() - from;
                }

                public int getChecksum() {
                    // Checksum over the words handed out so far, masked to be non-negative.
                    return _words.subList(0, _pos).hashCode() & 0x7fffffff;
                }
            };
        }

        @Override
        public WordIterator getFullIterator() {
            return iterator(0);
        }

        @Override
        public WordIterator getModifiedIterator() {
            return iterator(_accepted);
        }

        @Override
        public boolean fullUpdateRequired() {
            // Also stays true after an accepted upload of an empty list.
            return _accepted == 0;
        }

        @Override
        public int getAcceptedChecksum() {
            return _acceptedChecksum;
        }
    }
}
