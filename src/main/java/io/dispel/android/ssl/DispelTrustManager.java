/*
 * Checks certificate chains against the given key store only. The constructor asks the default
 * TrustManagerFactory for managers built over that store and keeps an X509 one. Each check method
 * then passes straight to that manager, so a chain that does not lead to a certificate in the
 * store throws CertificateException.
 */
package io.dispel.android.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of the given key store, and no others.
 */
public class DispelTrustManager implements X509TrustManager {

    private X509TrustManager trustManager = null;

    public DispelTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // If the factory returned more than one X509TrustManager, the last one in the array is
        // kept.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
            }
        }
        // After this check the delegate is never null, so the three methods below need no null
        // test.
        if (trustManager == null) {
            throw new NoSuchAlgorithmException("No X509TrustManager for the key store");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
