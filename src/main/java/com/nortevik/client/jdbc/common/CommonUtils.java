/*
 * Builds an Apache HTTP SSL socket factory from SSLSettings and checks whether a request's host is
 * on a proxy bypass list. getSocketFactory turns the settings into SSLTransportParameters, then
 * createSSLContext loads an optional key store and installs a DSTrustManager bound to the target
 * host. Any failure while building the context is rethrown as an ErrorException that keeps the
 * original as its cause. The class holds no state beyond one constant, and every method is static.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

public class CommonUtils {

    private static final String PROTOCOL_SSL = "SSL";
    public static SSLSocketFactory getSocketFactory (String i_host, SSLSettings i_settings) throws ErrorException {
        SSLTransportParameters sslTransportParams = createSSLTransportParams(i_settings);
        if (null == sslTransportParams) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name());
        }

        SSLContext sslContext = createSSLContext(sslTransportParams, i_host);

        SSLSocketFactory sslFactory = null;
        // allowing all host names when name mismatch or self-signed certificates are allowed
        if (i_settings.m_certNamesMismatch || i_settings.m_allowSelfSigned) {
            // With ALLOW_ALL_HOSTNAME_VERIFIER the factory accepts any host name on the server
            // certificate, so the only certificate checks left are those of the DSTrustManager
            // installed in createSSLContext.
            sslFactory = new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }
        else {
            // This constructor keeps the library's standard host name verification, used when
            // neither mismatched names nor self-signed certificates are allowed.
            sslFactory = new SSLSocketFactory(sslContext);
        }
        return sslFactory;
    }

    /**
     * Copies store paths, passwords and verification flags from the settings, and switches client
     * authentication off for every connection. A store is only set when its path is non-null; when
     * both paths are present, the trust store call runs second.
     */
    private static SSLTransportParameters createSSLTransportParams(SSLSettings i_settings) {
        SSLTransportParameters sslTransportParams = new SSLTransportParameters();

        if (null != i_settings.m_sslKeyStore) {
            sslTransportParams.setTrustStore(i_settings.m_sslKeyStore, i_settings.m_sslKeyStorePwd);
        }

        if (null != i_settings.m_sslTrustStore) {
            sslTransportParams.setTrustStore(i_settings.m_sslTrustStore, i_settings.m_sslTrustStorePwd);
        }

        sslTransportParams.requireClientAuth(false);
        sslTransportParams.allowSelfSigned(i_settings.m_allowSelfSigned);
        sslTransportParams.certNamesMismatch(i_settings.m_certNamesMismatch);
        sslTransportParams.hostNameInSAN(i_settings.m_hostNameInSAN);
        return sslTransportParams;
    }

    private static SSLContext createSSLContext(SSLTransportParameters i_parameters, String i_host) throws ErrorException {
        try{
            // The protocol name comes from the parameters object; PROTOCOL_SSL is only used for
            // filtering below.
            SSLContext sc = SSLContext.getInstance(i_parameters.getProtocol());
            KeyManager[] keyManagers = null;

            //initialized keystore only if it exists, else use default settings
            if(i_parameters.isKeyStoreSet){
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(i_parameters.getKeyManagerType());
                KeyStore ks = KeyStore.getInstance(i_parameters.getKeyStoreType());
                // A missing password stays null and is passed as null to both load and init, for
                // stores that have no password.
                char [] pass=null;
                if(null!=i_parameters.getKeyPass()){
                    pass = i_parameters.getKeyPass().toCharArray();
                }
                // try-with-resources closes the file even if load throws; a missing file raises
                // FileNotFoundException, which the outer catch turns into an ErrorException.
                try (FileInputStream keyStoreStream = new FileInputStream(i_parameters.getKeyStore())) {
                    ks.load(keyStoreStream, pass);
                }
                kmf.init(ks, pass);
                keyManagers = kmf.getKeyManagers();
            }
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // makes JSSE use its default source.
            sc.init(keyManagers, new TrustManager[]{new DSTrustManager(i_parameters,i_host)}, null);
            SSLEngine sslEngine = sc.createSSLEngine();
            sslEngine.setEnabledProtocols(removeSSLProtocols(sslEngine.getEnabledProtocols()));
            return sc;
        }catch (Exception i_exception){
            // Any failure, such as an unknown store type or a wrong password, is reported with the
            // underlying message.
            ErrorException exception = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(),
                i_exception.getMessage());
            exception.initCause(i_exception);
            throw exception;
        }
    }

    /**
     * Removes the SSL protocols from the given list
     * @param i_protocolList The list of supported protocols
     * @return The filtered list of supported protocols
     */
    private static String[] removeSSLProtocols(String[] i_protocolList) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Input protocols = '");
        List<String> protocols = new ArrayList<String>();
        for(String protocol : i_protocolList){
            buffer.append(protocol);
            buffer.append(",");
            // The test is a case-insensitive substring match, so "SSLv3" and "SSLv2Hello" are
            // dropped while "TLSv1.2" is kept; null entries are dropped as well.
            if(null != protocol && (!protocol.toUpperCase().contains(PROTOCOL_SSL))) {
                protocols.add(protocol);
            }
        }

        buffer.append("', enabled protocols = '");
        for(String protocol : protocols){
            buffer.append(protocol);
            buffer.append(",");
        }
        buffer.append("'");
        // Surviving protocols keep their input order; if all are filtered out the array is empty.
        return protocols.toArray(new String[protocols.size()]);
    }


    /**
     * Returns true when the request host contains any ignore-list entry as a substring; entry
     * "example.com" matches "api.example.com" and also "notexample.com". A null or empty list
     * gives false, and the loop keeps running after a match.
     */
    public static boolean isHostInProxyBypassList (ProxySettings i_proxySettings, HttpUriRequest i_httpRequest) {

        boolean shouldBypassProxy = false;
        String hostUrl = i_httpRequest.getURI().getHost();
        if (i_proxySettings.m_proxyIgnoreList != null && i_proxySettings.m_proxyIgnoreList.size() > 0) {
            for (String url : i_proxySettings.m_proxyIgnoreList) {
                if (hostUrl.contains(url)) {
                    shouldBypassProxy = true;
                }
            }
        }

        return shouldBypassProxy;
    }

}
