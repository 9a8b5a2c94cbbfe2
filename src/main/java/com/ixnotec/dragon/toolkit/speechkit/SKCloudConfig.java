/*
 * Cloud configuration preset. It always enables call logging, adds an SSL setting only when
 * sslSocket is true, and passes Speex wideband for both audio type arguments, leaving the
 * remaining settings null.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CalllogConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.NMTConfig;
import com.ixnotec.dragon.toolkit.cloudservices.SSLConfig;

import java.util.ArrayList;

public final class SKCloudConfig extends CloudConfig {

    public SKCloudConfig(String url, int port, String appId, byte[] appKey, final boolean sslSocket) {
        super(null, 
        		url, port, appId, appKey,
        		new ArrayList<NMTConfig>() {
					// The anonymous ArrayList subclass fills itself in an instance initializer.
					// serialVersionUID is declared because ArrayList is Serializable.
					private static final long serialVersionUID = 1L; {   
            add(new CalllogConfig(true));
            if (sslSocket) {
                add(new SSLConfig(true, null, null));
            }
        } }, null, AudioType.SPEEX_WB, AudioType.SPEEX_WB);
    }

}
