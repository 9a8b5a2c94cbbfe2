// Stand-in for the NMSP client library's SSL settings (SSLSettings).
package com.ixnotec.nmsp.client.sdk.oem.socket.ssl;

/**
 * How a secure connection checks the server: whether a self-signed server certificate is
 * accepted, and optionally the certificate the server must present (its subject summary and its
 * Base64 DER data).
 */
public class SSLSettings {
    public boolean enableSelfSignedCert;
    public String certSummary;
    public String certData;
}
