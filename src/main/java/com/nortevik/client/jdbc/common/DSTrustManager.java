/*
 * Decides whether a connection's TLS peers are trusted. It wraps the JDK's X.509 trust manager,
 * built from an optional trust store file, and adds the choices held in SSLTransportParameters.
 * The constructor loads the store if one is set and keeps the last X509TrustManager the factory
 * returns. The check methods delegate to that trust manager. For server checks it may also require
 * the host name to match an entry in the leaf certificate's subject alternative names.
 */
package com.nortevik.client.jdbc.common;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the server certificates that the trust store (or, without one, the JDK's default
 * trust store) trusts; trusts any certificate when self-signed certificates are allowed.
 * Where the host name must stand in the certificate's subject alternative names, checks that too.
 */
public class DSTrustManager implements X509TrustManager {
    private final SSLTransportParameters m_parameters;
    private final String m_host;
    private final X509TrustManager m_trustManager;

    public DSTrustManager(SSLTransportParameters parameters, String host) throws Exception {
        m_parameters = parameters;
        m_host = host;
        KeyStore trustStore = null;
        if (null != parameters.getTrustStore()) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the store without an integrity check, which KeyStore.load
            // permits.
            char[] pass = (null == parameters.getTrustStorePwd()) ? null : parameters.getTrustStorePwd().toCharArray();
            try (FileInputStream in = new FileInputStream(parameters.getTrustStore())) {
                trustStore.load(in, pass);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory fall back to the JDK's default trust store.
        factory.init(trustStore);
        X509TrustManager trustManager = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
            }
        }
        m_trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (m_parameters.isSelfSignedAllowed()) {
            return;
        }
        m_trustManager.checkServerTrusted(chain, authType);
        // The SAN check runs only when hostNameInSAN is set and name mismatches are not allowed.
        // It runs after the chain itself has passed the delegate, and wildcard entries are
        // compared as plain text.
        if (m_parameters.isHostNameInSAN() && !m_parameters.isCertNamesMismatchAllowed()) {
            Collection<List<?>> names = chain[0].getSubjectAlternativeNames();
            if (null != names) {
                for (List<?> name : names) {
                    // Each SAN entry is a list of type and value, and only the value is compared,
                    // ignoring case. String.valueOf accepts any value type, so entries whose value
                    // is not a string do not fail a cast.
                    if (m_host.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                        return;
                    }
                }
            }
            throw new CertificateException("Host " + m_host + " is not in the certificate's subject alternative names");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return m_trustManager.getAcceptedIssuers();
    }
}
