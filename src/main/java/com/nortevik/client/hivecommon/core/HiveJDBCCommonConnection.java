/*
 * Turns a map of requested settings into a HiveJDBCSettings and opens a server session with it.
 * updateConnectionSettings() must run first: it reads the log settings and lets the platform set
 * its defaults and retry types. It then reads every generic setting over those, fixes the server
 * type and reports missing required keys. establishConnection() then optionally finds the server
 * through AOSS, asks the driver's client factory for a client, and keeps it in m_client until
 * disconnect(). The abstract hooks at the bottom are called at fixed points of that sequence.
 */
package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSIConnection;
import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.dsi.core.impl.DSILogger;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.exceptions.BadAuthException;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.DownloadableResultSettings;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HiveServerType;
import com.nortevik.client.hivecommon.HttpRetryType;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProductInfoHandler;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A connection to a HiveServer2 server: reads the connection settings, opens the session
 * through the driver's client factory and makes the statements. The platform fills in its
 * defaults and checks its settings through the hooks.
 */
public abstract class HiveJDBCCommonConnection extends DSIConnection
{
    // Prefix of the settings that add an HTTP header to every Thrift request.
    private static final String HTTP_HEADER_PREFIX = "http.header.";

    // The connection's own log; null while the settings don't ask for one.
    protected HiveJDBCCommonConnectionLogger m_log;

    /**
     * Filled in place by updateConnectionSettings() and the hooks, then handed to the client
     * factory; getSettings() returns this same object.
     */
    protected HiveJDBCSettings m_settings = new HiveJDBCSettings();

    // The settings that the connection knows, by key.
    protected Map<String, Boolean> m_definedSettings = new HashMap<String, Boolean>();

    /**
     * Taken from the driver singleton at construction, so that singleton must be a
     * HiveJDBCCommonDriver or the cast fails.
     */
    protected IHiveClientFactory m_factory;

    // The client of the open session; null before it opens and after it closes.
    private IHiveClient<?> m_client;

    /**
     * The last map given to updateConnectionSettings(), kept for getRequestMap().
     */
    private ConnSettingRequestMap m_requestMap;

    protected HiveJDBCCommonConnection(DSIEnvironment environment) throws ErrorException
    {
        super(environment);
        m_factory = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getClientFactory();
        // Called from the constructor, so a subclass override runs before the subclass's own field
        // initializers.
        setDefaultProperties();
    }

    /**
     * Reads the requested settings after the platform's defaults; answers the required settings that are missing.
     */
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requested) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), requested);
        // Stored before the hooks run, so getRequestMap() already returns it during them.
        m_requestMap = requested;
        // Log settings come first, so the connection log is set up before the rest is read.
        readLogSettings(requested);
        readDriverSpecificSettings(requested);
        // Platform defaults go in before readSettings(), which keeps the current value of many
        // fields when their key is absent; requested keys therefore override the defaults.
        setImplementationDefaultSettings();
        // readSettings() walks m_settings.m_supportedHttpRetryType, so this has to come before it.
        setSupportedHttpRetryType();
        readSettings(requested);

        // HiveServerType is required; HiveServer2 (2) is the only one and the default.
        if (null == requested.getProperty("HiveServerType"))
        {
            requested.setProperty("HiveServerType", new Variant(Variant.TYPE_WSTRING, "2"));
        }
        // Example: "2" passes, while "1" or a value readInt can't read fails with a configuration
        // error naming the key.
        if (2 != readInt(requested, "HiveServerType", 2))
        {
            throw invalidSetting("HiveServerType", requested);
        }
        m_settings.m_hiveServerType = HiveServerType.HiveServer2;
        // The mode string is null when absent; the value this hook returns is not used by this
        // method.
        readServiceDiscoverySettings(readString(requested, "ServiceDiscoveryMode", null), requested);

        ConnSettingResponseMap response = new ConnSettingResponseMap();
        // A missing Host is answered in the response rather than raised as an error.
        verifyRequiredSetting("Host", requested, response);
        // The platform's overload checks its own settings and adds to the same response.
        return updateConnectionSettings(m_settings, requested, response);
    }

    /**
     * Opens the session on the server and applies the settings that depend on it.
     */
    public void establishConnection(ConnSettingRequestMap requested, int loginTimeout)
        throws ErrorException, BadAuthException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), requested, loginTimeout);
        try
        {
            // Discovery replaces m_settings.m_host and m_port before the transport is opened.
            if (ServiceDiscoveryMode.AOSS == m_settings.m_serviceDiscoveryMode)
            {
                discoverServer();
            }
            // Passes the transport already chosen in the settings; connectToServer writes it back.
            connectToServer(loginTimeout, TransportMode.BINARY == m_settings.m_transportMode);
            configureSettingsAfterEstablishConnection(requested);
        }
        catch (ErrorException e)
        {
            // The platform may refuse a session that opened: close it.
            if (null != m_client)
            {
                try
                {
                    // disconnect() clears m_client first; a failure while closing is only logged,
                    // so the original error is the one thrown.
                    disconnect();
                }
                catch (ErrorException closing)
                {
                    LogUtilities.logWarning(closing, getConnectionLog());
                }
            }
            throw e;
        }
    }

    /**
     * Asks the AOSS status endpoints (host:port) in turn which host and port serve SQL; the first up wins.
     */
    private void discoverServer() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        String failure = "";
        // Endpoints are tried in order. failure keeps only the last endpoint's reason, and it
        // stays empty when the list is empty.
        for (String endpoint : m_settings.m_serviceDiscoveryEndpoints)
        {
            String address = endpoint.trim();
            try
            {
                // The host:port endpoint gets an https or http scheme according to the SSL
                // setting, followed by the /aoss/status path.
                HttpURLConnection status =
                    (HttpURLConnection) new URL((m_settings.m_serverSSLSettings.m_enableSSL ? "https://" : "http://") + address
                        + "/aoss/status").openConnection();
                // Both timeouts are in milliseconds, and 0 means no limit for HttpURLConnection.
                status.setConnectTimeout(m_settings.m_AOSSSocketTimeout);
                status.setReadTimeout(m_settings.m_AOSSSocketTimeout);
                if (AuthMech.UIDPWD == m_settings.m_AOSS_authMech)
                {
                    // Basic authentication sends the Base64 of "uid:pwd" encoded in UTF-8.
                    status.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (m_settings.m_uid + ":" + m_settings.m_pwd).getBytes(StandardCharsets.UTF_8)));
                }
                // An HTTP error status or unreadable JSON surfaces as an IOException and moves on
                // to the next endpoint.
                JsonNode answer = new ObjectMapper().readTree(status.getInputStream());
                // path() gives a missing node rather than null, so an absent "up" reads as false
                // and an absent "port" as 0. Example: {"up":true,"host":"h2","port":10000} points
                // the session at h2:10000.
                if (answer.path("up").asBoolean())
                {
                    m_settings.m_host = answer.path("host").asText();
                    m_settings.m_port = answer.path("port").asInt();
                    return;
                }
                failure = address + " is down";
            }
            catch (IOException e)
            {
                failure = address + ": " + e.getMessage();
            }
        }
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_NO_SERVERS.name(), failure);
    }

    /**
     * Opens the transport and the session; a refusal of the credentials (HTTP 401, a SASL
     * failure reported by the server) is a BadAuthException.
     */
    protected void connectToServer(int loginTimeout, boolean useBinaryTransport) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), loginTimeout, useBinaryTransport);
        // The factory gets these through m_settings rather than as arguments.
        m_settings.m_loginTimeout = loginTimeout;
        m_settings.m_transportMode = useBinaryTransport ? TransportMode.BINARY : TransportMode.HTTP;
        try
        {
            m_client = m_factory.createClient(m_settings, getConnectionLog(), getWarningListener());
        }
        catch (ErrorException e)
        {
            // Walks the cause chain, for example an ErrorException caused by a TTransportException
            // with "HTTP Response code: 401". The first credential refusal found becomes a
            // BadAuthException with code 101, and the original error stays its cause.
            for (Throwable cause = e; null != cause; cause = cause.getCause())
            {
                String message = cause.getMessage();
                if (cause instanceof TTransportException && null != message
                    && (message.contains("HTTP Response code: 401") || message.startsWith("Peer indicated failure")))
                {
                    BadAuthException bad = new BadAuthException(
                        101, HiveJDBCMessageKey.CONN_AUTHENTICATION_FAILED.name(), message);
                    bad.initCause(e);
                    throw bad;
                }
            }
            // Any other failure is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Applies the settings that depend on the open session.
     */
    protected void configureSettingsAfterEstablishConnection(ConnSettingRequestMap requested) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), requested);
        LogUtilities.logInfo("Session opened, protocol " + m_settings.m_protocolVersion, getConnectionLog());
    }

    public HiveJDBCStatement createStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        return new HiveJDBCStatement(this);
    }

    /**
     * Closes the session and its transport.
     */
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        IHiveClient<?> client = m_client;
        // Cleared before the call, so a failing disconnect still leaves no client and a second
        // disconnect() does nothing.
        m_client = null;
        if (null != client)
        {
            client.disconnect();
        }
    }

    public HiveJDBCSettings getSettings()
    {
        return m_settings;
    }

    public IHiveClient<?> getHiveClient()
    {
        return m_client;
    }

    public ConnSettingRequestMap getRequestMap()
    {
        return m_requestMap;
    }

    /**
     * Sets default values on the connection's properties; none at this level.
     */
    protected void setDefaultProperties() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
    }

    /**
     * @return true when the server is found by service discovery; false here: the connection goes to Host and Port.
     */
    protected boolean readServiceDiscoverySettings(String discoveryMode, ConnSettingRequestMap requested)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), discoveryMode, requested);
        return false;
    }

    protected Variant getOptionalSetting(String key, ConnSettingRequestMap requested) throws ErrorException
    {
        // Null when the key is absent; every reader below goes through this method.
        return requested.getProperty(key);
    }

    /**
     * @param errorKey The message key of the error when the value is not 1, 0, true or false.
     */
    protected boolean readOptionalBooleanSetting(
        ConnSettingRequestMap requested,
        String key,
        boolean defaultValue,
        HiveJDBCMessageKey errorKey) throws ErrorException
    {
        String value = readString(requested, key, null);
        if (null == value)
        {
            return defaultValue;
        }
        // Only an exact "1" or "0", or true/false in any case, is accepted; " 1" or "yes" raises
        // errorKey with the key and value.
        if ("1".equals(value) || "true".equalsIgnoreCase(value))
        {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value))
        {
            return false;
        }
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(errorKey.name(), key, value);
    }

    /**
     * Records a setting that the connection can use without it.
     */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap requested, ConnSettingResponseMap response)
    {
        m_definedSettings.put(key, true);
    }

    /**
     * Records a setting that the connection needs, and puts it into the response when it is missing.
     */
    protected void verifyRequiredSetting(String key, ConnSettingRequestMap requested, ConnSettingResponseMap response)
    {
        m_definedSettings.put(key, true);
        if (null == requested.getProperty(key))
        {
            // The response maps the missing key to itself.
            response.setProperty(key, key);
        }
    }

    private void readSettings(ConnSettingRequestMap requested) throws ErrorException
    {
        HiveJDBCSettings s = m_settings;
        s.m_connDBType = "Spark";
        s.m_host = readString(requested, "Host", null);
        // The platform's default port applies only when Port is absent.
        if (null == getOptionalSetting("Port", requested))
        {
            setDefaultPort();
        }
        else
        {
            s.m_port = readInt(requested, "Port", 0);
        }
        // These keep the value already in m_settings when the key is absent, such as a platform
        // default.
        s.m_Schema = readString(requested, "ConnSchema", s.m_Schema);
        s.m_catalog = readString(requested, "ConnCatalog", s.m_catalog);
        try
        {
            // The ENGLISH locale keeps upper-casing independent of the default locale, since under
            // Turkish "binary" would gain a dotted capital I. An unknown name throws
            // IllegalArgumentException, which is reported as a configuration error.
            s.m_transportMode = TransportMode.valueOf(
                readString(requested, "transportMode", s.m_transportMode.name()).toUpperCase(Locale.ENGLISH));
        }
        catch (IllegalArgumentException e)
        {
            throw invalidSetting("transportMode", requested);
        }
        s.m_thriftHTTPSettings.m_httpPath = readString(requested, "httpPath", s.m_thriftHTTPSettings.m_httpPath);
        s.m_serverSSLSettings.m_enableSSL = readBoolean(requested, "ssl", s.m_serverSSLSettings.m_enableSSL);
        // Unlike the keys above, these fall back to null or false, not to the previous value.
        s.m_serverSSLSettings.m_sslTrustStore = readString(requested, "SSLTrustStore", null);
        s.m_serverSSLSettings.m_sslTrustStorePwd = readString(requested, "SSLTrustStorePwd", null);
        s.m_serverSSLSettings.m_sslKeyStore = readString(requested, "SSLKeyStore", null);
        s.m_serverSSLSettings.m_sslKeyStorePwd = readString(requested, "SSLKeyStorePwd", null);
        s.m_serverSSLSettings.m_allowSelfSigned = readBoolean(requested, "AllowSelfSignedCerts", false);
        s.m_serverSSLSettings.m_certNamesMismatch = readBoolean(requested, "CAIssuedCertNamesMismatch", false);
        if (null != getOptionalSetting("AuthMech", requested))
        {
            // AuthMech is read only when present: an unknown number maps to null and is refused,
            // while an absent key leaves the current value.
            s.m_authMech = AuthMech.fromValue(readInt(requested, "AuthMech", -1));
            if (null == s.m_authMech)
            {
                throw invalidSetting("AuthMech", requested);
            }
        }
        s.m_uid = readString(requested, "UID", s.m_uid);
        s.m_pwd = readString(requested, "PWD", s.m_pwd);
        s.m_krbHostFQDN = readString(requested, "KrbHostFQDN", null);
        s.m_krbServiceName = readString(requested, "KrbServiceName", null);
        s.m_krbRealm = readString(requested, "KrbRealm", null);
        s.m_krbAuthType = readInt(requested, "krbAuthType", 0);
        // krbAuthType must be 0, 1 or 2.
        if (0 > s.m_krbAuthType || 2 < s.m_krbAuthType)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE.name(), "" + s.m_krbAuthType);
        }
        s.m_oAuthSettings.m_accessToken = readString(requested, "Auth_AccessToken", null);
        Variant flow = getOptionalSetting("Auth_Flow", requested);
        if (null != flow)
        {
            s.m_oAuthSettings.m_authFlow = OAuthFlow.convertToOAuthFlow(flow, getWarningListener());
        }
        s.m_oAuthSettings.m_authClientID = readString(requested, "OAuth2ClientId", null);
        s.m_oAuthSettings.m_authClientSecret = readString(requested, "OAuth2Secret", null);
        OAuthSettings o = s.m_oAuthSettings;
        // The token and authorize endpoints default to https on the connection's host and port
        // under /oidc/v1/, so Host and Port must already be read.
        String oidc = "https://" + s.m_host + ":" + s.m_port + "/oidc/v1/";
        o.m_Oauth2TokenEndpoint = readString(requested, "OAuth2ConnAuthTokenEndpoint", oidc + "token");
        o.m_Oauth2AuthorizeEndpoint = readString(requested, "OAuth2ConnAuthAuthorizeEndpoint", oidc + "authorize");
        // Shares the server's SSL settings object rather than a copy, so the token endpoint uses
        // the same trust and key stores.
        o.m_tokenEndpointSSLSettings = s.m_serverSSLSettings;
        o.m_authScope = readString(requested, "Auth_Scope", "");
        o.m_refreshToken = readString(requested, "Auth_RefreshToken", null);
        o.m_OAuth2CodeChallengeMethod = "S256";
        o.m_tokenExpiryBuffer = readInt(requested, "OAuthTokenExpiryBuffer", 0);
        // Makes WebBrowserOAuthClient.doBrowserSSO() wait OAuthWebServerTimeout seconds, 120 by
        // default.
        o.m_OAuthWebServerTimeoutTakesPrecedence = true;
        o.m_OAuthWebServerTimeout = readInt(requested, "OAuthWebServerTimeout", 120);
        o.m_OAuth2RedirectUrlPort = new ArrayList<Integer>();
        try
        {
            // A comma-separated list, spaces allowed: "8020, 8021" gives [8020, 8021], and the
            // default "0" gives [0], letting the system pick a port. An empty or non-numeric entry
            // is a configuration error.
            for (String port : readString(requested, "OAuth2RedirectUrlPort", "0").split(","))
            {
                o.m_OAuth2RedirectUrlPort.add(Integer.valueOf(port.trim()));
            }
        }
        catch (NumberFormatException e)
        {
            throw invalidSetting("OAuth2RedirectUrlPort", requested);
        }
        s.m_enableTokenCache = readBoolean(requested, "EnableTokenCache", s.m_enableTokenCache);
        s.m_tokenCachePassphrase = readString(requested, "TokenCachePassPhrase", null);
        s.m_enableArrow = readBoolean(requested, "EnableArrow", s.m_enableArrow);
        s.m_downloadableResultSettings.m_isEnableQueryResultDownload = readBoolean(
            requested, "EnableQueryResultDownload", s.m_downloadableResultSettings.m_isEnableQueryResultDownload);
        DownloadableResultSettings d = s.m_downloadableResultSettings;
        d.m_isSslRequiredForQueryResultDownload = readBoolean(
            requested, "SSLRequiredForQueryResultDownload", d.m_isSslRequiredForQueryResultDownload);
        d.m_downloadTimeout = readInt(requested, "ResultFileDownloadTimeout", d.m_downloadTimeout);
        d.m_resultFileLinkExpiryBuffer = readInt(requested, "ResultFileLinkExpiryBuffer", d.m_resultFileLinkExpiryBuffer);
        d.m_downloadRetryWaitTime = readInt(requested, "ResultFileDownloadRetryWaitTime", d.m_downloadRetryWaitTime);
        s.m_rowsFetchedPerBlock = readInt(requested, "RowsFetchedPerBlock", s.m_rowsFetchedPerBlock);
        s.m_socketTimeout = readInt(requested, "SocketTimeout", s.m_socketTimeout);
        ProxySettings proxy = s.m_proxySettings;
        proxy.m_useProxy = readBoolean(requested, "UseProxy", false);
        proxy.m_proxyHost = readString(requested, "ProxyHost", null);
        proxy.m_proxyPort = readInt(requested, "ProxyPort", -1);
        // Picks the second ProxyAuthentication constant when ProxyAuth is true, else the first.
        proxy.m_proxyAuth =
            ProxySettings.ProxyAuthentication.values()[readBoolean(requested, "ProxyAuth", false) ? 1 : 0];
        proxy.m_proxyUid = readString(requested, "ProxyUID", null);
        proxy.m_proxyPwd = readString(requested, "ProxyPwd", null);
        String ignore = readString(requested, "ProxyIgnoreList", null);
        // Trims, then splits on commas with any surrounding spaces: " a , b" gives [a, b].
        proxy.m_proxyIgnoreList = (null == ignore) ? null : List.of(ignore.trim().split("\\s*,\\s*"));
        proxy.m_disableProxyForCloudFetch = readBoolean(requested, "DisableProxyForCloudFetch", false);
        // <Type>=0 turns a retry type off; <Type>Timeout is read where the type leaves it configurable.
        for (HttpRetryType type : s.m_supportedHttpRetryType)
        {
            // Example: a setting named after the type and set to 0 drops its code ranges to null;
            // absent, 1 or true keeps them.
            type.m_codeRanges = readBoolean(requested, type.m_name, true) ? type.m_codeRanges : null;
            // The timeout key is read only for types whose key postfixes include "Timeout".
            if (List.of(type.getAllKeyPostfixes()).contains("Timeout"))
            {
                type.m_timeout = readInt(requested, type.m_name + "Timeout", type.m_timeout);
            }
        }
        String paths = readString(requested, "StagingAllowedLocalPaths", null);
        if (null != paths)
        {
            s.m_stagingAllowedLocalPaths = new ArrayList<String>();
            for (String path : paths.split(","))
            {
                // Blank entries are dropped, so "/a,,/b " gives [/a, /b]; without the key the list
                // is left as it was.
                if (!path.trim().isEmpty())
                {
                    s.m_stagingAllowedLocalPaths.add(path.trim());
                }
            }
        }
        for (String key : requested.getKeys())
        {
            // Matches the prefix in any case, and the rest of the key keeps its case:
            // "http.header.X-Trace" adds header X-Trace with that setting's value, or an empty one
            // when it has no string.
            if (key.regionMatches(true, 0, HTTP_HEADER_PREFIX, 0, HTTP_HEADER_PREFIX.length()))
            {
                s.m_thriftHTTPSettings.m_customHeaders.put(
                    key.substring(HTTP_HEADER_PREFIX.length()), readString(requested, key, ""));
            }
        }
    }

    // The driver's log takes LogLevel and LogPath; a level above 0 also opens the connection's own log file.
    private void readLogSettings(ConnSettingRequestMap requested) throws ErrorException
    {
        // Without LogLevel the log settings are left untouched, even when LogPath is given.
        if (null == getOptionalSetting("LogLevel", requested))
        {
            return;
        }
        int level = readInt(requested, "LogLevel", 0);
        String path = readString(requested, "LogPath", null);
        ILogger driverLog = getParentEnvironment().getLog();
        if (driverLog instanceof DSILogger)
        {
            ((DSILogger) driverLog).setLogLevelAndPath(level, path);
        }
        // The connection log is created only once; later calls with another level or path keep the
        // first one.
        if (0 < level && null == m_log)
        {
            m_log = new HiveJDBCCommonConnectionLogger(getConnectionLogFileName(), level, path);
        }
    }

    private String readString(ConnSettingRequestMap requested, String key, String defaultValue) throws ErrorException
    {
        Variant value = getOptionalSetting(key, requested);
        // A present key whose variant has no string also yields the default.
        return (null == value || null == value.getString()) ? defaultValue : value.getString();
    }

    private boolean readBoolean(ConnSettingRequestMap requested, String key, boolean defaultValue)
        throws ErrorException
    {
        return readOptionalBooleanSetting(requested, key, defaultValue, HiveJDBCMessageKey.CONN_CONF_ERROR);
    }

    private int readInt(ConnSettingRequestMap requested, String key, int defaultValue) throws ErrorException
    {
        Variant value = getOptionalSetting(key, requested);
        try
        {
            // A value that getInt() can't read as a number becomes a configuration error naming
            // the key.
            return (null == value) ? defaultValue : value.getInt();
        }
        catch (NumberFormatException e)
        {
            throw invalidSetting(key, requested);
        }
    }

    private ErrorException invalidSetting(String key, ConnSettingRequestMap requested)
    {
        // The message carries the key and the raw requested value, which is "null" when the key is
        // absent.
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_CONF_ERROR.name(), key, String.valueOf(requested.getProperty(key)));
    }

    // The platform's hooks.

    protected abstract void readDriverSpecificSettings(ConnSettingRequestMap requested) throws ErrorException;

    /**
     * Sets the platform's defaults on m_settings, before the requested settings are read.
     */
    protected abstract void setImplementationDefaultSettings();

    /**
     * Runs before readSettings(), which iterates m_settings.m_supportedHttpRetryType.
     */
    protected abstract void setSupportedHttpRetryType();

    /**
     * Called only when the Port key is absent, in place of reading it.
     */
    protected abstract void setDefaultPort();

    /**
     * Checks the platform's settings after they are read; puts the missing required ones in response.
     */
    public abstract ConnSettingResponseMap updateConnectionSettings(
        HiveJDBCSettings settings,
        ConnSettingRequestMap requested,
        ConnSettingResponseMap response);

    protected abstract void doReset() throws ErrorException;

    protected abstract ProductInfoHandler getProductInfoHandler();

    /**
     * @return The start of the name of the connection's log files; a number follows it.
     */
    protected abstract String getConnectionLogFileName();

    /**
     * @return The factory of the platform's custom scalar functions, or null for none.
     */
    public abstract IHiveCustomScalarFnFactory getScalarFnHelper() throws ErrorException;
}
