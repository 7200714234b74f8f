package com.nortevik.client.jdbc.common;

/**
 * The TLS settings of a connection or of an endpoint.
 */
public class SSLSettings {
    public boolean m_enableSSL;
    public boolean m_allowSelfSigned;
    public boolean m_certNamesMismatch;
    public boolean m_hostNameInSAN;
    public String m_sslKeyStore;
    public String m_sslKeyStorePwd;
    public String m_sslTrustStore;
    public String m_sslTrustStorePwd;
}
