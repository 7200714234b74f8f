/*
 * Holds the TLS options chosen for a connection, which DSTrustManager reads when it checks
 * certificates. The setters record the trust store, self-signed, name-mismatch and SAN choices,
 * and the getters return them. The protocol, the key manager algorithm and the key store type are
 * fixed to TLS and the JDK's defaults.
 */
package com.nortevik.client.jdbc.common;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

/**
 * The parameters from which a TLS context is made.
 */
public class SSLTransportParameters {
    private static final String PROTOCOL_TLS = "TLS";

    /** Whether a key store for a client certificate is set. */
    boolean isKeyStoreSet;

    private String m_keyStore;
    private String m_keyPass;
    private String m_trustStore;
    private String m_trustStorePwd;
    private boolean m_allowSelfSigned;
    private boolean m_certNamesMismatch;
    private boolean m_hostNameInSAN;

    /**
     * The password is kept as given and may be null; DSTrustManager then loads the store without
     * one.
     */
    public void setTrustStore(String trustStore, String trustStorePwd) {
        m_trustStore = trustStore;
        m_trustStorePwd = trustStorePwd;
    }

    // Client authentication is never asked for.
    public void requireClientAuth(boolean requireClientAuth) {
    }

    public void allowSelfSigned(boolean allowSelfSigned) {
        m_allowSelfSigned = allowSelfSigned;
    }

    public void certNamesMismatch(boolean certNamesMismatch) {
        m_certNamesMismatch = certNamesMismatch;
    }

    public void hostNameInSAN(boolean hostNameInSAN) {
        m_hostNameInSAN = hostNameInSAN;
    }

    public String getProtocol() {
        return PROTOCOL_TLS;
    }

    public String getKeyManagerType() {
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public String getKeyStoreType() {
        return KeyStore.getDefaultType();
    }

    public String getKeyStore() {
        return m_keyStore;
    }

    public String getKeyPass() {
        return m_keyPass;
    }

    public String getTrustStore() {
        return m_trustStore;
    }

    public String getTrustStorePwd() {
        return m_trustStorePwd;
    }

    /**
     * When this is true, DSTrustManager accepts server certificates without checking them.
     */
    public boolean isSelfSignedAllowed() {
        return m_allowSelfSigned;
    }

    public boolean isCertNamesMismatchAllowed() {
        return m_certNamesMismatch;
    }

    /**
     * This takes effect in DSTrustManager only when isCertNamesMismatchAllowed is false.
     */
    public boolean isHostNameInSAN() {
        return m_hostNameInSAN;
    }
}
