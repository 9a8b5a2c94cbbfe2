/*
 * Holds the immutable settings for a cloud services login and builds them through the nested
 * Builder. A Builder is made either with an app key, where SSL is optional, or with a password
 * plus a second host and port, where SSL is always on. build() turns the calllog, SSL and MDS
 * switches into NMTConfig entries appended after any caller-supplied configs. It then passes
 * everything to one private constructor, which validates the values and derives newCop from
 * whether a password was given.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

public class CloudConfig {

    public static class Builder {

        private String _gwHost;

        private int _gwPort;

        private String _asHost;

        private int _asPort;

        private String _nmaid;

        private byte[] _appKey;

        private String _password;

        private String _appName = null;

        private AudioType _recorderCodec;

        private AudioType _playerCodec;

        private String _deviceId = null;

        private List<NMTConfig> _configs = null;

        private boolean _enableCalllog = false;

        private boolean _enableSSL = false;

        private boolean _enableSelfSignedCert = false;

        private String _certSummary = null;

        private String _certData = null;

        private boolean _enableMdsMessages = false;

        private Builder() {
        }

        public Builder(final String gwHost, final int gwPort, final String nmaid, final byte[] appKey,
                final AudioType recorderCodec, final AudioType playerCodec) {
            // Delegates with SSL turned off.
            this(gwHost, gwPort, nmaid, appKey, recorderCodec, playerCodec, false);
        }

        public Builder(final String gwHost, final int gwPort, final String nmaid, final byte[] appKey,
                final AudioType recorderCodec, final AudioType playerCodec, final boolean securedcloud) {
            this();
            _gwHost = gwHost;
            _gwPort = gwPort;
            _nmaid = nmaid;
            _appKey = appKey;
            // With a non-null app key, the private constructor skips the asHost, asPort and
            // password checks. A null key would make them required, although this constructor sets
            // none of them.
            _password = null;
            _recorderCodec = recorderCodec;
            _playerCodec = playerCodec;
            _enableSSL = securedcloud;
        }

        public Builder(final String gwHost, final int gwPort, final String asHost, final int asPort, final String nmaid,
                final String password, final AudioType recorderCodec, final AudioType playerCodec) {
            this();
            _gwHost = gwHost;
            _gwPort = gwPort;
            _asHost = asHost;
            _asPort = asPort;
            _nmaid = nmaid;
            _appKey = null;
            _password = password;
            _recorderCodec = recorderCodec;
            _playerCodec = playerCodec;
            // Password mode forces SSL, so build() always adds an SSLConfig in this mode.
            _enableSSL = true;
        }

        public Builder setAppName(final String appName) {
            _appName = appName;
            return this;
        }

        public Builder setDeviceId(final String deviceId) {
            _deviceId = deviceId;
            return this;
        }

        public Builder enableCalllog() {
            _enableCalllog = true;
            return this;
        }

        /**
         * These values are always copied to the built config's fields, but an SSLConfig carrying
         * them is added only when SSL is enabled.
         */
        public Builder setSslSettings(final boolean enableSelfSignedCert, final String certSummary,
                final String certData) {
            _enableSelfSignedCert = enableSelfSignedCert;
            _certSummary = certSummary;
            _certData = certData;
            return this;
        }

        /**
         * Allows self-signed certificates and clears any certificate summary and data set earlier.
         */
        public Builder allowSslSelfSigned() {
            return setSslSettings(true, null, null);
        }

        public Builder enableMdsMessages() {
            _enableMdsMessages = true;
            return this;
        }

        public Builder setConfigs(final List<NMTConfig> configs) {
            _configs = configs;
            return this;
        }

        public CloudConfig build() {
            List<NMTConfig> configs = null;
            // With none of the three switches on, the list from setConfigs is used as is, which
            // may be null.
            if (_enableCalllog || _enableSSL || _enableMdsMessages) {
                // A new list is made so that the caller's list passed to setConfigs is not
                // appended to.
                configs = new ArrayList<NMTConfig>();
                if (_configs != null) {
                    configs.addAll(_configs);
                }
                // Entries follow the caller's configs in a fixed order: calllog, SSL, MDS. For
                // example, calllog and SSL on with one caller config gives three entries: the
                // caller's, a CalllogConfig, then an SSLConfig.
                if (_enableCalllog) {
                    configs.add(new CalllogConfig(false));
                }
                if (_enableSSL) {
                    configs.add(new SSLConfig(_enableSelfSignedCert, _certSummary, _certData));
                }
                if (_enableMdsMessages) {
                    configs.add(new MdsMessageConfig(true));
                }
            }
            if (configs != null) {
                // The merged list is stored back in the builder, so a second build() starts from
                // it and appends the built-in entries again. With calllog on, two builds leave two
                // CalllogConfig entries in the second result.
                _configs = configs;
            }
            return new CloudConfig(this);
        }

    }

    protected CloudConfig(Builder builder) {
        this(builder._appName, builder._gwHost, builder._gwPort, builder._asHost, builder._asPort, builder._nmaid,
                builder._appKey, builder._password, builder._configs, builder._deviceId, builder._recorderCodec,
                builder._playerCodec, builder._enableSelfSignedCert, builder._certSummary, builder._certData);
    }

    @Deprecated
    protected CloudConfig(final String appName, final String gwHost, final int gwPort, final String nmaid,
            final byte[] appKey, final List<NMTConfig> configs, final String deviceId, final AudioType recorderCodec,
            final AudioType playerCodec) {
        // App-key form: asHost is null and asPort is -1, which validation lets through only when
        // appKey is non-null.
        this(appName, gwHost, gwPort, null, -1, nmaid, appKey, null, configs, deviceId, recorderCodec, playerCodec,
                false, null, null);
    }

    @Deprecated
    protected CloudConfig(final String appName, final String gwHost, final int gwPort, final String asHost,
            final int asPort, final String nmaid, final String password, final List<NMTConfig> configs,
            final String deviceId, final AudioType recorderCodec, final AudioType playerCodec) {
        // Password form: appKey is null, so validation requires asHost, a positive asPort and a
        // non-empty password.
        this(appName, gwHost, gwPort, asHost, asPort, nmaid, null, password, configs, deviceId, recorderCodec,
                playerCodec, false, null, null);
    }

    private CloudConfig(final String appName, final String gwHost, final int gwPort, final String asHost,
            final int asPort, final String nmaid, final byte[] appKey, final String password,
            final List<NMTConfig> configs, final String deviceId, final AudioType recorderCodec,
            final AudioType playerCodec, final boolean enableSelfSignedCert, final String certSummary,
            final String certData) {
        Checker.checkStringArgForNullOrEmpty("nmaid", nmaid);
        Checker.checkStringArgForNullOrEmpty("gwHost", gwHost);
        Checker.checkArgForCondition("gwPort", "greater than 0", gwPort > 0);
        // A non-null app key selects app-key mode. Otherwise the second host, a positive second
        // port and a non-empty password are all required.
        if (appKey != null) {
            Checker.checkArgForNull("appKey", appKey);
        } else {
            Checker.checkStringArgForNullOrEmpty("asHost", asHost);
            Checker.checkArgForCondition("asPort", "greater than 0", asPort > 0);
            Checker.checkStringArgForNullOrEmpty("password", password);
        }
        Checker.checkArgForNull("recorderCodec", recorderCodec);
        Checker.checkArgForNull("playerCodec", playerCodec);

        this.appName = appName;
        this.gwHost = gwHost;
        this.gwPort = gwPort;
        this.asHost = asHost;
        this.asPort = asPort;
        this.configs = configs;
        this.nmaid = nmaid;
        this.appKey = appKey;
        this.password = password;
        this.deviceId = deviceId;
        this.recorderCodec = recorderCodec;
        this.playerCodec = playerCodec;
        // True exactly when a password was given.
        this.newCop = password != null ? true : false;
        this.enableSelfSignedCert = enableSelfSignedCert;
        this.certSummary = certSummary;
        this.certData = certData;
    }

    public final String appName;

    public final String gwHost;

    public final int gwPort;

    public final String asHost;

    /**
     * Zero from the app-key Builder constructors and -1 from the deprecated app-key constructor;
     * checked only when no app key is set.
     */
    public final int asPort;

    /**
     * Null when no built-in switch was on and setConfigs was never called.
     */
    public final List<NMTConfig> configs;

    public final byte[] appKey;

    /**
     * The NMAID associated with your cloud service login.
     */
    public final String nmaid;

    public final String password;

    /**
     * The DeviceID associated with this configuration.
     */
    public final String deviceId;

    /**
     * The {@link AudioType} of the recorded audio sent for processing.
     */
    public final AudioType recorderCodec;

    public final AudioType playerCodec;

    public final boolean newCop;

    public final boolean enableSelfSignedCert;

    public final String certSummary;

    public final String certData;

}
