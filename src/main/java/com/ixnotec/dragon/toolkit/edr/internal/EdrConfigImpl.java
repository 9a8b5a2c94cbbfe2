/*
 * Collects string settings in a local map and copies them on demand into a native StringMap.
 * setParam fills the map, and getEDRSettingsMap copies it out.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrConfig;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringMap;

import java.util.HashMap;

public class EdrConfigImpl extends EdrConfig {

    /**
     * Keys are unique, so calling setParam again with the same key replaces the earlier value and
     * each key is copied out once.
     */
    private final HashMap<String, String> _settings = new HashMap<String, String>();


    @Override
    public void setParam(String key, String value) {
        _settings.put(key, value);
    }


    /**
     * Builds a new StringMap on every call by copying each current entry, so settings added
     * afterwards do not show up in a map that was already returned.
     */
    protected StringMap getEDRSettingsMap(){
        StringMap settingsMap = new StringMap();
        for(String key : _settings.keySet()){
            settingsMap.setValueForKey(key, _settings.get(key));
        }
        return settingsMap;
    }


    public boolean isParamDefined(String key) {
        return _settings.containsKey(key);
    }

}
