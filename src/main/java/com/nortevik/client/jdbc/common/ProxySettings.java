package com.nortevik.client.jdbc.common;

import java.util.List;

/**
 * The HTTP proxy settings of a connection.
 */
public class ProxySettings {
    /** How the driver authenticates to the proxy. */
    public enum ProxyAuthentication {
        NO_AUTHENTICATION,
        BASIC
    }

    public boolean m_useProxy;
    public boolean m_disableProxyForCloudFetch;
    public boolean m_InvalidPortProxyCloudFetch;
    public String m_proxyHost;
    public int m_proxyPort = -1;
    public ProxyAuthentication m_proxyAuth = ProxyAuthentication.NO_AUTHENTICATION;
    public String m_proxyUid;
    public String m_proxyPwd;
    /** Hosts, or parts of host names, that are reached without the proxy. */
    public List<String> m_proxyIgnoreList;
}
