/*
 * Holds the settings a cloud services connection is built from: the gw and as host/port pairs,
 * application credentials, device identity, audio codecs and a list of NMTConfig entries. A
 * missing application name or device id is filled in from the device info of the given NMTContext
 * at construction, and the platform name is also read then. Carrier, network type and package name
 * are looked up again on every call. Device model and OS come from ResourceUtil, and language and
 * locale come from the default Locale. getNMSPCodec maps the recorder and player AudioType values
 * to NMSPDefines codec constants.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.language.GrammarLanguage;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines;
import com.ixnotec.nmsp.client.sdk.components.general.ResourceUtil;

import java.util.List;
import java.util.Locale;

/**
 * Every field is final, but the appKey array and the configs list are stored exactly as passed, so
 * a caller that keeps a reference can still change their contents.
 */
final class CloudServicesConfig {
    private final NMTContext _appContext;
    private final String _appName;
    private final String _nmaid;
    private final byte[] _appKey;
    private final String _password;

    private final String _deviceId;

    private final String _gwHost;
    /**
     * Stored as a short because the constructor casts the int port, so values above 32767 come
     * back negative; for example, 40000 becomes -25536.
     */
    private final short _gwPort;

    private final String _asHost;
    private final short _asPort;

    private final AudioType _recorderCodec;
    private final AudioType _playerCodec;
    private final String _platform;
    private final List<NMTConfig> _configs;
    private final boolean _newCop;

    /**
     * Fallback that appName(), model(), networkType() and uid() return when their source value is
     * missing.
     */
    private static final String UNKNOWN = "unknown";

    public CloudServicesConfig(NMTContext nmtContext, String appName, String gwHost, int gwPort, String asHost, int asPort, String nmaid, byte[] appKey, String password, String deviceId, AudioType recorderCodec, AudioType playerCodec, List<NMTConfig> configs, boolean newCop){
        _appContext = nmtContext;

        // A null or empty appName falls back to the name reported by device info. That lookup
        // turns only null into UNKNOWN, so an empty reported name stays empty.
        _appName = appName == null || appName.length() <= 0 ? appName(nmtContext) : appName;
        
        _gwHost = gwHost;
        _gwPort = (short)gwPort;

        _asHost = asHost;
        _asPort = (short) asPort;

        _nmaid = nmaid;
        _appKey = appKey;
        _password = password;

        // A null or empty deviceId is replaced by the device uid. The helper turns an empty uid
        // into null, so _deviceId ends up either non-empty or null, and the public uid() then maps
        // null to UNKNOWN.
        _deviceId = deviceId == null || deviceId.length() <= 0 ? uid(nmtContext) : deviceId;

        _recorderCodec = recorderCodec;
        _playerCodec = playerCodec;
        // Read once here, unlike carrier() and networkType(), which query device info on every
        // call.
        _platform = platformName(nmtContext);
        _configs = configs;
        _newCop = newCop;
    }

    public String applicationName() {
        return _appName;
    }

    public String nmaid(){
        return _nmaid;
    }

    public String password(){
        return _password;
    }

    public byte[] appKey(){
        return _appKey;
    }

    public String gwHost(){
        return _gwHost;
    }

    public short gwPort(){
        return _gwPort;
    }

    public String asHost(){
        return _asHost;
    }

    public short asPort() {
        return _asPort;
    }

    public String carrier(){
        // Queried on every call, so a change of carrier is picked up. A null or empty name falls
        // back to the literal "carrier" rather than to UNKNOWN.
        String carrierName = Factory.getDeviceInfo(_appContext).getCarrierName();

        if(carrierName == null || carrierName.length() == 0){
            carrierName = "carrier";
        }

        return carrierName;
    }

    public String clientVersion(){
        return "1.8.0-B018";
    }

    public String defaultLanguage(){
        // Only a null result is replaced; an empty string from the mapping would be returned as
        // is.
        String language = GrammarLanguage.getGrammarLanguage(Locale.getDefault());

        if(language == null){
            // No language found. Default.
            language = "xxx-XXX";
        }

        return language;
    }

    public String model() {
        String model = ResourceUtil.getDeviceModel();

        if(model == null || model.length() <= 0){
            model = UNKNOWN;
        }

        return model;
    }

    public String os() {
        // Joins type and version with a single space, the same two pieces that osType() and
        // osVersion() return separately.
        return ResourceUtil.getOSType() + " " + ResourceUtil.getOSVersion();
    }

    public String osType() {
        return ResourceUtil.getOSType();
    }

    public String osVersion() {
        return ResourceUtil.getOSVersion();
    }

    /**
     * Returns only the country part of the default Locale, for example "US" for en_US, not a full
     * language tag. An empty country leaves the fixed default code in place.
     */
    public String locale() {

        String locale = "xxx-XXX";

        Locale obj = Locale.getDefault();
        if(obj != null){
            String country = obj.getCountry();
            if(country != null && country.length() > 0){
                locale = country;
            }
        }

        return locale;
    }

    public String networkType(){
        String type = Factory.getDeviceInfo(_appContext).getNetworkType();

        if(type == null || type.length() <= 0){
            type = UNKNOWN;
        }

        return type;
    }

    public String uid(){

        // Only null needs mapping here, because the constructor has already turned an empty id
        // into either a device uid or null.
        if(_deviceId == null){
            return UNKNOWN;
        }
        
        return _deviceId;
    }

    public boolean newCop(){
        return _newCop;
    }

    /**
     * Called only from the constructor, when no app name was given.
     */
    private static String appName(NMTContext nmtContext){
        String appName = Factory.getDeviceInfo(nmtContext).getAppName();
        if(appName == null){
            appName = UNKNOWN;
        }

        return appName;
    }

    /**
     * Returns null rather than UNKNOWN for an empty uid, leaving the UNKNOWN fallback to the
     * public uid().
     */
    private static String uid(NMTContext nmtContext){
        String uid = Factory.getDeviceInfo(nmtContext).getUid();

        if(uid != null && uid.length() == 0){
            uid = null;
        }

        return uid;
    }

    private static String platformName(NMTContext nmtContext){
        return Factory.getDeviceInfo(nmtContext).getPlatform();
    }

    /**
     * Fetched from device info on every call, not cached.
     */
    public byte[] packageName(){
        return Factory.getDeviceInfo(_appContext).getPackageName();
    }

    public List<NMTConfig> configs(){
        return _configs;
    }

    /**
     * Converts the stored AudioType on every call; the result is null when getNMSPCodec finds no
     * match.
     */
    public Object nmspRecorderCodec(){
        return getNMSPCodec(_recorderCodec, _newCop);
    }

    public Object nmspPlayerCodec(){

        return getNMSPCodec(_playerCodec, _newCop);
    }

    public AudioType recorderCodec(){
        return _recorderCodec;
    }

    public AudioType playerCodec(){
        return _playerCodec;
    }

    public String platform(){
        return _platform;
    }

    /**
     * Picks the codec by encoding. For PCM_16, SPEEX and OPUS the frequency must also be exactly
     * 8000 or 16000, otherwise no branch assigns and null is returned; for example, PCM_16 at
     * 44100 gives null. A null audioType throws NullPointerException at the first field read. The
     * result is returned as a plain Object.
     */
    private static Object getNMSPCodec(AudioType audioType, boolean newCop){

        Object codec = null;

        if(audioType.encoding == AudioType.Encoding.PCM_16){

            // PCM_16 mode.
            if(audioType.frequency == 8000){
                codec = newCop ?
                        com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.PCM_16_8K :
                        NMSPDefines.Codec.PCM_16_8K;
            }else if(audioType.frequency == 16000){
                codec = newCop ?
                        com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.PCM_16_16K :
                        NMSPDefines.Codec.PCM_16_16K;
            }
        }else if(audioType.encoding == AudioType.Encoding.SPEEX){

            if(audioType.frequency == 8000){
                codec = newCop ?
                        com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.SPEEX_8K :
                        NMSPDefines.Codec.SPEEX_8K;
            }else if(audioType.frequency == 16000){
                codec = newCop ?
                        com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.SPEEX_16K :
                        NMSPDefines.Codec.SPEEX_16K;
            }
        }else if(audioType.encoding == AudioType.Encoding.OPUS){

            if(audioType.frequency == 8000){
                codec = newCop ?
                        com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.OPUS_8K :
                        NMSPDefines.Codec.OPUS_8K;
            }else if(audioType.frequency == 16000){
                codec = newCop ?
                        com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.OPUS_16K :
                        NMSPDefines.Codec.OPUS_16K;
            }
        }else if(audioType.encoding == AudioType.Encoding.ULAW){
            // ULAW, GSM_FR, and all of the AMR and MP3 encodings map to a single constant each,
            // whatever audioType.frequency holds.
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.ULAW :
                    NMSPDefines.Codec.ULAW;
        }else if(audioType.encoding == AudioType.Encoding.GSM_FR){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MS_GSM_FR :
                    NMSPDefines.Codec.MS_GSM_FR;
        }else if(audioType.encoding == AudioType.Encoding.AMR0){
             // AMR0 to AMR7 map one to one onto AMR_00 to AMR_07.
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_00 :
                    NMSPDefines.Codec.AMR_00;
        }else if(audioType.encoding == AudioType.Encoding.AMR1){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_01 :
                    NMSPDefines.Codec.AMR_01;
        }else if(audioType.encoding == AudioType.Encoding.AMR2){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_02 :
                    NMSPDefines.Codec.AMR_02;
        }else if(audioType.encoding == AudioType.Encoding.AMR3){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_03 :
                    NMSPDefines.Codec.AMR_03;
        }else if(audioType.encoding == AudioType.Encoding.AMR4){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_04 :
                    NMSPDefines.Codec.AMR_04;
        }else if(audioType.encoding == AudioType.Encoding.AMR5){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_05 :
                    NMSPDefines.Codec.AMR_05;
        }else if(audioType.encoding == AudioType.Encoding.AMR6){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_06 :
                    NMSPDefines.Codec.AMR_06;
        }else if(audioType.encoding == AudioType.Encoding.AMR7){
             codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.AMR_07 :
                    NMSPDefines.Codec.AMR_07;
        }else if(audioType.encoding == AudioType.Encoding.MP3_8KBPS){
            // Each MP3 bit-rate encoding maps to the NMSP constant with the same bit rate.
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_8KBPS :
                    NMSPDefines.Codec.MP3_8KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_16KBPS){
             codec = newCop ?
                     com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_16KBPS :
                     NMSPDefines.Codec.MP3_16KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_24KBPS){
              codec = newCop ?
                      com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_24KBPS :
                      NMSPDefines.Codec.MP3_24KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_32KBPS){
              codec = newCop ?
                      com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_32KBPS :
                      NMSPDefines.Codec.MP3_32KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_40KBPS){
              codec = newCop ?
                      com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_40KBPS :
                      NMSPDefines.Codec.MP3_40KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_48KBPS){
              codec = newCop ?
                      com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_48KBPS :
                      NMSPDefines.Codec.MP3_48KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_56KBPS){
              codec = newCop ?
                      com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_56KBPS :
                      NMSPDefines.Codec.MP3_56KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_64KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_64KBPS :
                    NMSPDefines.Codec.MP3_64KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_80KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_80KBPS :
                    NMSPDefines.Codec.MP3_80KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_96KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_96KBPS :
                    NMSPDefines.Codec.MP3_96KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_112KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_112KBPS :
                    NMSPDefines.Codec.MP3_112KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_128KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_128KBPS :
                    NMSPDefines.Codec.MP3_128KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_144KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_144KBPS :
                    NMSPDefines.Codec.MP3_144KBPS;
        }else if(audioType.encoding == AudioType.Encoding.MP3_160KBPS){
            codec = newCop ?
                    com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines.Codec.MP3_160KBPS :
                    NMSPDefines.Codec.MP3_160KBPS;
        }

        // Null when the encoding matched no branch, or when a frequency-checked encoding had
        // neither 8000 nor 16000.
        return codec;
    }
}
