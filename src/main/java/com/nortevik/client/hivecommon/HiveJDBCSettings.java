/*
 * Holds every setting of one connection as public mutable fields, grouped as server and transport,
 * authentication, the session the server answered, results, queries and metadata, and test-only
 * switches. There are no methods: defaults sit in the field initializers, and the nested settings
 * objects and lists start out non-null, so readers can reach into them before anything is
 * configured. The HTTP transport reads several groups together when it builds its client and
 * headers.
 */
package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc.common.CommonTestProperty;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSessionHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one connection: what the user gave, the implementation's defaults and what
 * the server answered.
 */
public class HiveJDBCSettings
{
    // Server and transport
    public String m_host;
    public int m_port;
    public TransportMode m_transportMode = TransportMode.BINARY;
    /**
     * TETHttpClient copies its custom headers into each request after the Authorization header it
     * builds, so a custom header named Authorization replaces the built one.
     */
    public ThriftHTTPSettings m_thriftHTTPSettings = new ThriftHTTPSettings();
    public HiveServerType m_hiveServerType;
    /**
     * Endpoints come from the URL unless this is switched to AOSS.
     */
    public ServiceDiscoveryMode m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;
    public String[] m_serviceDiscoveryEndpoints;
    /** Milliseconds that a status endpoint may take to answer. */
    public int m_AOSSSocketTimeout = 30000;
    /** Seconds that a socket waits for an answer, 0 for no limit. */
    public int m_socketTimeout;
    /** Seconds that opening the transport may take, 0 for no limit. */
    public int m_loginTimeout;
    /**
     * When m_enableSSL is set, TETHttpClient installs a socket factory built for m_host from these
     * settings.
     */
    public SSLSettings m_serverSSLSettings = new SSLSettings();
    /**
     * TETHttpClient routes through this proxy only when m_useProxy is set and the URL is not in
     * the bypass list; credentials are added only for BASIC proxy authentication.
     */
    public ProxySettings m_proxySettings = new ProxySettings();
    /**
     * TETHttpClient.flush() walks this list in order and retries with the first type whose code
     * ranges contain the status; while the list stays empty, any status other than 200 fails at
     * once.
     */
    public List<HttpRetryType> m_supportedHttpRetryType = new ArrayList<HttpRetryType>();
    public boolean m_addApiCallToTTransportExceptionMessage = true;
    public boolean m_isEnableHeartBeat;

    // Authentication
    public AuthMech m_authMech;
    public AuthMech m_AOSS_authMech;
    /**
     * With UIDPWD or SASL_PLAIN_UID and a non-null uid, TETHttpClient sends uid:pwd as Basic
     * credentials; a null m_pwd is sent as an empty password, so "alice" with no password becomes
     * "alice:".
     */
    public String m_uid;
    public String m_pwd;
    /**
     * Under OAUTH a non-null m_accessToken is sent as a Bearer Authorization header, and a 401
     * answer to it is reported as token expiry.
     */
    public OAuthSettings m_oAuthSettings = new OAuthSettings();
    public boolean m_enableTokenCache = true;
    public String m_tokenCachePassphrase;
    public String m_platformDefaultUID;
    public String m_platformDelegationUIDPropertyKey;
    public String m_krbHostFQDN;
    public String m_krbServiceName;
    public String m_krbRealm;
    public int m_krbAuthType;

    // Session: what the server answered and the current namespace
    public TProtocolVersion m_protocolVersion;
    public TSessionHandle m_sessionHandle;
    public IServerVersion m_serverVersion;
    public IServerVersionUtils m_platformVersionUtils;
    public String m_catalog;
    public String m_Schema;
    public String m_platformCatalog;
    public String m_dbmsName;
    public String m_connDBType;

    // Results
    public int m_rowsFetchedPerBlock = 10000;
    /**
     * Arrow results are asked for unless this is turned off.
     */
    public boolean m_enableArrow = true;
    public boolean m_enableDirectResults;
    public boolean m_isEnableQueryResultLZ4Compression;
    public boolean m_arrowTimestampAsString;
    public boolean m_useUTF8ForDecoding = true;
    public boolean m_dataConversionInFetchThread;
    public DownloadableResultSettings m_downloadableResultSettings = new DownloadableResultSettings();
    public boolean m_enableAdditionalHttpHeadersForCloudFetch = true;
    public List<String> m_stagingAllowedLocalPaths;
    public List<String> m_ucIngestionRetriableHttpCode = new ArrayList<String>();
    /** Minutes that a staging operation is retried, 0 for no limit. */
    public int m_ucIngestionRetryTimeout = 15;

    // Queries and metadata
    public boolean m_useNativeQuery;
    public int m_useNativeQueryVal;
    public boolean m_enableNativeParameterizedQuery = true;
    public boolean m_optimizedInsert;
    public boolean m_cteQueryResultSet;
    public boolean m_setKeyValueQueryResultSet;
    public boolean m_supportsNumRowsModified;
    public boolean m_unrecognizedStmtReturnsQueryResult;
    /**
     * Starts as an empty array rather than null, so code can loop over the prefixes without a null
     * check.
     */
    public String[] m_nonRowcountQueryPrefixes = new String[0];
    public boolean m_preparedStmtGetMetadataLimitZero;
    public boolean m_trackCatalogFromQueries = true;
    public boolean m_stripCatalogName;
    public boolean m_enableMultiCatalog = true;
    public boolean m_convertCatlogRestrictionToUpperCase;
    public boolean m_convertSyntheticCatalogToCurrCatalogForQuery;
    public boolean m_convertSyntheticCatalogToNullForCatalogFunc;
    public boolean m_disableTranslatedToOriginalQueryFallback;
    public boolean m_enableThrowUnsupportedRestrictionexceptionPkFk;
    public boolean m_reportGetFunctionsApiCallSupport = true;
    public boolean m_reportCharAndVarcharSupportForSpark;
    public boolean m_suppressWarningsAsDebugLog;
    public boolean m_useCustomCoercionMap;

    // Test-only switches
    public CommonTestProperty m_commonTestProperty;
    public boolean m_enableTestOverrideAuthorizationUrl;
    public String m_expiredCachedAccessTokenTest = "";
    public String m_expiredCachedRefreshTokenTest = "";
    public boolean m_enableCloudFetchErrorTesting;
    public boolean m_enableCloudFetchUrlLogging;
    public boolean m_enableUCIngestionHTTPErrorTesting;
    public boolean m_hiveAsyncQueryTest;
}
