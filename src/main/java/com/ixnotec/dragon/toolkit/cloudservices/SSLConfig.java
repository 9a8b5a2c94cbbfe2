package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Secure connection settings: whether a self-signed server certificate is accepted, and the
 * certificate the server is expected to present (its summary and data), if any.
 */
public class SSLConfig extends NMTConfig {

    /**
     * Fields are final and set only here; the certificate fields are stored as given, so they may
     * be null.
     */
    public final boolean enableSelfSignedCert;
    public final String certSummary;
    public final String certData;

    public SSLConfig(boolean enableSelfSignedCert, String certSummary, String certData) {
        this.enableSelfSignedCert = enableSelfSignedCert;
        this.certSummary = certSummary;
        this.certData = certData;
    }
}
