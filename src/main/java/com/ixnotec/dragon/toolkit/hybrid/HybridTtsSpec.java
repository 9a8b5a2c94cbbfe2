/*
 * Pairs a cloud TTS spec with a dictionary for local TTS. HybridVocalizer tries the cloud spec
 * first and uses the local one after a cloud error or when the cloud spec is null.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

public class HybridTtsSpec {
    private final TtsSpec _cloudSpec;
    private final Data.Dictionary _localSpec;

    public HybridTtsSpec(TtsSpec cloudSpec, Data.Dictionary localSpec) {
        _cloudSpec = cloudSpec;
        _localSpec = localSpec;
    }

    public TtsSpec getCloudSpec() {
        return _cloudSpec;
    }

    public Data.Dictionary getLocalSpec() {
        return _localSpec;
    }
}
