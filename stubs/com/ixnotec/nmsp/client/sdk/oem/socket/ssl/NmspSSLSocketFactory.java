// Stand-in for the NMSP client library's SSL socket factory (NmspSSLSocketFactory).
package com.ixnotec.nmsp.client.sdk.oem.socket.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds SSL socket factories that check servers as SSLSettings say.
 */
public class NmspSSLSocketFactory {

    /**
     * With default settings the platform's factory is returned. Otherwise the server's
     * certificate is accepted if the platform trusts it or, when enabled, if it is a valid
     * self-signed certificate; a given certSummary must then appear in its subject and a given
     * certData must equal its Base64 DER encoding.
     */
    public static SSLSocketFactory getSocketFactory(SSLSettings settings) {
        if (settings == null || (!settings.enableSelfSignedCert && settings.certSummary == null
                && settings.certData == null)) {
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    platform = (X509TrustManager) tm;
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new SettingsTrustManager(settings, platform)}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to set up SSL", e);
        }
    }

    private static final class SettingsTrustManager implements X509TrustManager {
        private final boolean _selfSigned;
        private final String _summary;
        private final String _data;
        private final X509TrustManager _platform;

        SettingsTrustManager(SSLSettings settings, X509TrustManager platform) {
            _selfSigned = settings.enableSelfSignedCert;
            _summary = settings.certSummary;
            _data = settings.certData;
            _platform = platform;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (_platform == null) {
                throw new CertificateException("No platform trust manager");
            }
            _platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("Empty certificate chain");
            }
            X509Certificate leaf = chain[0];
            if (_selfSigned && isSelfSigned(leaf)) {
                leaf.checkValidity();
            } else {
                if (_platform == null) {
                    throw new CertificateException("No platform trust manager");
                }
                _platform.checkServerTrusted(chain, authType);
            }
            if (_summary != null && !leaf.getSubjectX500Principal().getName().contains(_summary)) {
                throw new CertificateException("Server certificate does not match " + _summary);
            }
            if (_data != null && !_data.trim().equals(java.util.Base64.getEncoder().encodeToString(leaf.getEncoded()))) {
                throw new CertificateException("Server certificate differs from the expected one");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return _platform != null ? _platform.getAcceptedIssuers() : new X509Certificate[0];
        }

        private static boolean isSelfSigned(X509Certificate cert) {
            if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                return false;
            }
            try {
                cert.verify(cert.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }
}
