/*
 * Adapts the common Hive connection to Spark servers. It fills Spark defaults into the shared
 * m_settings object, decides the native query mode, registers two HTTP retry types, checks which
 * connection settings each authentication mechanism needs, and adds an AOSS service discovery
 * path. readDriverSpecificSettings stores a native query mode in m_useNativeQueryVal, and
 * configureSettingsAfterEstablishConnection later resolves the auto value against the server's
 * protocol version. Every key this class accepts is recorded in m_definedSettings with the value
 * true. The catalog and upper-case flag given to the second constructor are kept in fields, so
 * setImplementationDefaultSettings can copy them into m_settings again whenever doReset runs.
 */
package com.nortevik.client.spark.core;

import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.exceptions.BadAuthException;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HiveServerType;
import com.nortevik.client.hivecommon.HttpRetryType;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.WholeNumberIntervalList;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnectionLogger;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.ProductInfoHandler;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;

public class SparkJDBCConnection extends HiveJDBCCommonConnection 
{
    private static final String DATABRICKS = "databricks";

    /**
     * Default timeout given to the retry type for HTTP 503 in setSupportedHttpRetryType; 15 * 60
     * evaluates to 900.
     */
    public static final int DEFAULT_TEMPORARILY_UNAVAILABLE_RETRY_TIMEOUT = 15 * 60;
    /**
     * Default timeout given to the retry type for HTTP 429; 2 * 60 evaluates to 120.
     */
    public static final int DEFAULT_RATE_LIMIT_RETRY_TIMEOUT = 2 * 60;

    /** The decoupled value of the UseNativeQuery set to UseNativeQueryVal = 2 */
    private static final int USE_NATIVE_QUERY_AUTO = 2;

    /**
     * Catalog name from the second constructor. The first constructor leaves it null, and
     * setImplementationDefaultSettings then falls back to "Spark".
     */
    private String m_catalog;
    /**
     * Copied into m_settings by setImplementationDefaultSettings; it stays false unless the second
     * constructor sets it.
     */
    private boolean m_convertCatlogRestrictionToUpperCase = false;

    /**
     * This constructor never assigns m_log, so its entry log and all later logging go through
     * getConnectionLog's fallback to the parent environment's log.
     */
    public SparkJDBCConnection(SparkJDBCEnvironment env) throws ErrorException
    {
        super(env);
        LogUtilities.logFunctionEntrance(
            getConnectionLog(), 
            env
        );
    }

    public SparkJDBCConnection(
        DSIEnvironment env, 
        HiveJDBCCommonConnectionLogger log, 
        String catalog, 
        boolean convertCatlogRestrictionToUpperCase
    ) throws ErrorException
    {
        super(env);

        LogUtilities.logFunctionEntrance(
            log, 
            env, 
            log, 
            catalog, 
            convertCatlogRestrictionToUpperCase
        );

        // Assigned only after super(env) has run. From here on, getConnectionLog returns this
        // logger instead of the environment's.
        m_log = log;
        m_catalog = catalog;
        m_convertCatlogRestrictionToUpperCase = convertCatlogRestrictionToUpperCase;
    }

    /**
     * Attempts to establish a connection to the data source that the Data
     * Engine is configured to connect to.
     *
     * @param settings Connection settings being used.
     * @param loginTimeout Number of seconds to wait for a connection to be
     *                     established before timing out.
     *
     * @throws ErrorException
     * @throws BadAuthException
     */
    @Override
    public void establishConnection(
        ConnSettingRequestMap settings,
        int loginTimeout) throws ErrorException, BadAuthException
    {
        // Adds no behaviour of its own; the whole connection sequence is the base implementation.
        super.establishConnection(settings, loginTimeout);
    }

    /**
     * Attempts to establish a connection to the data source that the Data
     * Engine is configured to connect to.
     *
     * @param loginTimeout Number of seconds to wait for a connection to be
     *                     established before timing out.
     * @param useBinaryTransport whether or not to enable binary transport settings
     *
     * @throws ErrorException
     */
    @Override
    protected void connectToServer(int loginTimeout, boolean useBinaryTransport) throws ErrorException
    {
        // The protocol version checked below is read from m_settings after the base connection
        // step has completed.
        super.connectToServer(loginTimeout, useBinaryTransport);

        // Check if DataBricks server performs non-DataBricks Spark connection.
        if (null != DATABRICKS && DATABRICKS.toLowerCase().equals(DATABRICKS)) 
        {
            // A server reporting a protocol version lower than SPARK_CLI_SERVICE_PROTOCOL_V1 is
            // rejected with a general exception, so the connection attempt fails at this point.
            int protocolVersion = m_settings.m_protocolVersion.getValue();
            if (protocolVersion < TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue()) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.NON_DATABRICKS_SPARK_CONNECTION.name());
            }
        }
    }

    @Override
    protected void configureSettingsAfterEstablishConnection(ConnSettingRequestMap connSettingRequestMap) throws ErrorException
    {
        super.configureSettingsAfterEstablishConnection(connSettingRequestMap);

        @SuppressWarnings("unused")
        Variant reportCharAndVarcharSupportForSpark = 
            getOptionalSetting("ReportCharAndVarcharSupportForSpark", connSettingRequestMap);
        // Marks the key as a recognised setting before its boolean value is read below.
        m_definedSettings.put("ReportCharAndVarcharSupportForSpark", true);

        // Passes false as the default for an absent key, and CONN_CONF_ERROR as the message key
        // used for reporting.
        m_settings.m_reportCharAndVarcharSupportForSpark = readOptionalBooleanSetting(
            connSettingRequestMap,
            "ReportCharAndVarcharSupportForSpark",
            false,
            HiveJDBCMessageKey.CONN_CONF_ERROR);
        
        // Enable native queries only if the server protocol version is at least SPARK_CLI_SERVICE_PROTOCOL_V3
        if (USE_NATIVE_QUERY_AUTO == m_settings.m_useNativeQueryVal) 
        {
            // Only the auto value 2 is resolved here, and the result depends on the negotiated
            // protocol. For example, a server at SPARK_CLI_SERVICE_PROTOCOL_V3 or newer gets
            // native queries, while one at V2 has them turned off. Explicit values chosen in
            // readDriverSpecificSettings bypass this block.
            if (m_settings.m_protocolVersion.getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V3.getValue()) 
            {
                m_settings.m_useNativeQuery = true;
            } 
            else 
            {
                m_settings.m_useNativeQuery = false;
            }
        }
    }

    @Override
    protected void readDriverSpecificSettings(ConnSettingRequestMap connSettingRequestMap) throws ErrorException {
        try {
            // Unless this key is present and reads as exactly 1, the mode defaults to auto (2);
            // for example, an absent key or a value of 0 both give auto. An exception while
            // reading is only logged, so a malformed value leaves m_useNativeQueryVal as it was
            // and the connection continues.
            Variant disableCustomValue = getOptionalSetting("DisableCustomUseNativeQueryDefault", connSettingRequestMap);
            if (null == disableCustomValue || 1 != disableCustomValue.getInt()) {
                m_settings.m_useNativeQueryVal = USE_NATIVE_QUERY_AUTO;
            }
        } catch (Exception ex) {
            LogUtilities.logError("Error encountered while attempting to read the configuration: DisableCustomUseNativeQueryDefault", m_log);
            LogUtilities.logError(ex, m_log);
        }

        // Read second, so an explicit UseNativeQuery overrides the auto default chosen above. A
        // value that cannot be read as an integer aborts with CONN_NATIVEMODE_ERR, which carries
        // the exception message and keeps the exception as its cause.
        Variant nativeQueryValue = getOptionalSetting("UseNativeQuery", connSettingRequestMap);
        if (null != nativeQueryValue) {
            try {
                m_settings.m_useNativeQueryVal = nativeQueryValue.getInt();
            } catch (Exception ex) {
                ErrorException ee =
                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.CONN_NATIVEMODE_ERR.name(), ex.getMessage());
                ee.initCause(ex);
                throw ee;
            }
        }
    }

    /**
     * Sets the implementation defaults for any settings
     */
    @Override
    protected void setImplementationDefaultSettings()
    {
        // Version utilities
        m_settings.m_platformVersionUtils = new SparkJDBCServerVersionUtils();

        // Every assignment in this method is repeated by doReset, so a value changed elsewhere in
        // m_settings is restored to these defaults on reset.
        m_settings.m_platformDefaultUID = "Spark";

        // Disable the addition of the API call in TTransporException message.
        m_settings.m_addApiCallToTTransportExceptionMessage = false;

        // The field is read on every call, so a catalog passed to the constructor survives resets;
        // without one, the catalog is "Spark".
        if (null == m_catalog)
        {
            // Default catalog name when no catalog name was specified
            m_settings.m_platformCatalog = "Spark";
        }
        else
        {
            // Use the catalog name passed to the constructor
            m_settings.m_platformCatalog = m_catalog;
        }
        
        m_settings.m_convertCatlogRestrictionToUpperCase = m_convertCatlogRestrictionToUpperCase;

        // Key to use in open session request to specify UID for delegation
        m_settings.m_platformDelegationUIDPropertyKey = "hive.server2.proxy.user";

        // We want to override base DBMS_NAME with SparkSQL for all Spark types of connections.
        m_settings.m_dbmsName = "SparkSQL";

        // Enables Direct Results flag during executeCommand() calls for Spark
        m_settings.m_enableDirectResults = true;

        // Enable the session tag for Thrift HTTP connections
        m_settings.m_thriftHTTPSettings.m_enableSessionTag = true;

        // CTE should return resultSet
        m_settings.m_cteQueryResultSet = true;

        // "SET a=b;" should return resultSet for Spark
        m_settings.m_setKeyValueQueryResultSet = true;

        // By this flag users will be able to know the number of rows modified by the execution of DDML queries.  For ex:  insert/delete/update
        m_settings.m_supportsNumRowsModified = true;

        // Queries like "SHOW VIEWS" should return resultSet in Spark
        m_settings.m_unrecognizedStmtReturnsQueryResult = true;

        // Support downloadable results in Databricks
        m_settings.m_isEnableQueryResultLZ4Compression = true;
        // Result download is switched on together with a requirement that downloads use SSL.
        m_settings.m_downloadableResultSettings.m_isEnableQueryResultDownload = true;
        m_settings.m_downloadableResultSettings.m_isSslRequiredForQueryResultDownload = true;

        m_settings.m_isEnableHeartBeat = true;
    }

    @Override
    protected void setSupportedHttpRetryType() {
        // A fresh list is created on every call, so calling again replaces the earlier retry types
        // instead of adding duplicates.
        m_settings.m_supportedHttpRetryType = new ArrayList<>();

        // TemporarilyUnavailableRetry
        {
            // Matches only HTTP 503, written as the closed interval 503 to 503. The timeout
            // default is DEFAULT_TEMPORARILY_UNAVAILABLE_RETRY_TIMEOUT, and the two numeric
            // arguments before it are -1.
            WholeNumberIntervalList retryHttpCodes = new WholeNumberIntervalList();
            retryHttpCodes.AddInterval(503, 503);
            HttpRetryType httpRetryType = new HttpRetryType(
                "TemporarilyUnavailableRetry",
                -1,
                -1,
                DEFAULT_TEMPORARILY_UNAVAILABLE_RETRY_TIMEOUT,
                false,
                false,
                retryHttpCodes,
                null,
                null);

            // Disable the properties that are not configurable for this retry type
            httpRetryType.disableProperty("MaxRetryTime");
            httpRetryType.disableProperty("MinRetryInterval");
            httpRetryType.disableProperty("IncreaseRetryIntervalAfterEachRetry");
            httpRetryType.disableProperty("OverrideRetryAfterTime");
            httpRetryType.disableProperty("CodeRanges");

            m_settings.m_supportedHttpRetryType.add(httpRetryType);

            // Registers the bare name and the name joined with each postfix from
            // getAllKeyPostfixes. This way, every per-property key of this retry type is accepted
            // as a defined setting.
            m_definedSettings.put("TemporarilyUnavailableRetry", true);
            for (String keyPostfix : httpRetryType.getAllKeyPostfixes()) {
                m_definedSettings.put("TemporarilyUnavailableRetry" + keyPostfix, true);
            }
        }

        // RateLimitRetry
        {
            // Same construction as the block above, but for HTTP 429 (too many requests) with
            // DEFAULT_RATE_LIMIT_RETRY_TIMEOUT. The distinct name matters because it prefixes
            // every defined-setting key registered below.
            WholeNumberIntervalList retryHttpCodes = new WholeNumberIntervalList();
            retryHttpCodes.AddInterval(429, 429);
            HttpRetryType httpRetryType = new HttpRetryType(
                "RateLimitRetry",
                -1,
                -1,
                DEFAULT_RATE_LIMIT_RETRY_TIMEOUT,
                false,
                false,
                retryHttpCodes,
                null,
                null);

            // Disable the properties that are not configurable for this retry type
            httpRetryType.disableProperty("MaxRetryTime");
            httpRetryType.disableProperty("MinRetryInterval");
            httpRetryType.disableProperty("IncreaseRetryIntervalAfterEachRetry");
            httpRetryType.disableProperty("OverrideRetryAfterTime");
            httpRetryType.disableProperty("CodeRanges");

            m_settings.m_supportedHttpRetryType.add(httpRetryType);

            m_definedSettings.put("RateLimitRetry", true);
            for (String keyPostfix : httpRetryType.getAllKeyPostfixes()) {
                m_definedSettings.put("RateLimitRetry" + keyPostfix, true);
            }
        }
    }

    @Override
    protected ProductInfoHandler getProductInfoHandler()
    {
        String productVersion = null;
        try
        {
            // Reading the version property may throw; any exception yields an empty version string
            // instead of aborting.
            productVersion = getProperty(170).getString();
        }
        catch (Exception e) 
        {
            productVersion = "";
        }

        return new ProductInfoHandler(
            "SimbaApacheSparkJDBCDriver.lic",
            "Simba Apache Spark JDBC Driver",
            productVersion,
            HiveJDBCCommonDriver.class
        );
    }

    @Override
    public ILogger getConnectionLog()
    {
        // Connections built with the first constructor have no m_log, so they share the parent
        // environment's log.
        if(null == m_log)
        {
            return getParentEnvironment().getLog();
        }
        else
        {
            return m_log;
        }
    }

    /**
     * Return the connection log file name of this connection
     */
    @Override
    protected String getConnectionLogFileName()
    {
        if(null != "DatabricksJDBC_connection_")
        {
            return "DatabricksJDBC_connection_";
        }
        else
        {
            return "SparkJDBC_connection_";
        }
    }

    /**
     * Update connection settings that are required or optional for establishing
     * connections.
     *
     * @param pSettings Connection settings being used.
     * @param requested Connection settings requested by the application.
     * @param response Response map in which setting availability is reported.
     *
     * @return Response map in which setting availability is reported.
     */
    @Override
    public ConnSettingResponseMap updateConnectionSettings(
        HiveJDBCSettings pSettings,
        ConnSettingRequestMap requested, ConnSettingResponseMap response)
    {
        // DecimalColumnScale is accepted, and HiveServerType is required, for every server type
        // before any mechanism-specific checks run.
        verifyOptionalSetting("DecimalColumnScale", requested, response);

        // HiveServerType property is required
        verifyRequiredSetting("HiveServerType", requested, response);
       
        // AOSS service discovery forces HiveServer2, so in that mode the HiveServer2 checks below
        // always apply.
        if(pSettings.m_serviceDiscoveryMode == ServiceDiscoveryMode.AOSS) {
            pSettings.m_hiveServerType = HiveServerType.HiveServer2;
        }

        // Records whether the caller chose a mechanism before a default is filled in. The default
        // is UIDPWD for HTTP transport and SASL_PLAIN_UID for any other transport. Later checks
        // make UID or PWD required mainly when the choice was explicit.
        boolean authExplicitlySet = false;
        if (null != pSettings.m_authMech) {
            authExplicitlySet = true;
        } else if (TransportMode.HTTP == pSettings.m_transportMode) {
            pSettings.m_authMech = AuthMech.UIDPWD;
        } else {
            pSettings.m_authMech = AuthMech.SASL_PLAIN_UID;
        }

        // For HiveServer2, verify the settings needed by the authentication mechanism and SSL
        if (HiveServerType.HiveServer2 == pSettings.m_hiveServerType)
        {
            // Both SSL variants switch SSL on, which makes the SSL keystore and truststore keys at
            // the end of this block accepted.
            if (AuthMech.NOAUTH_SSL == pSettings.m_authMech) {
                pSettings.m_serverSSLSettings.m_enableSSL = true;
            }

            // The rewrite to UIDPWD must come before the UIDPWD check below, so that check then
            // validates the credentials. Because this value can only come from an explicit choice,
            // authExplicitlySet is true when that check runs.
            if (AuthMech.SASL_PLAIN_UIDPWD_SSL == pSettings.m_authMech) {
                pSettings.m_serverSSLSettings.m_enableSSL = true;
                pSettings.m_authMech = AuthMech.UIDPWD;
            }

            // With an explicit mechanism or HTTP transport, PWD is required as a setting.
            if (AuthMech.UIDPWD == pSettings.m_authMech)
            {
                if (authExplicitlySet || TransportMode.HTTP == pSettings.m_transportMode) {
                    if (null != DATABRICKS) {
                        verifyOptionalSetting("UID", requested, response);
                    } else {
                        verifyRequiredSetting("UID", requested, response);
                    }
                    verifyRequiredSetting("PWD", requested, response);
                } else {
                    verifyOptionalSetting("UID", requested, response);
                    verifyOptionalSetting("PWD", requested, response);
                }
            }
            // UID is required only when SASL_PLAIN_UID was chosen explicitly. For example, a
            // binary-transport connection with no AuthMech gets this mechanism by default and
            // passes without UID.
            if (AuthMech.SASL_PLAIN_UID == pSettings.m_authMech) {
                if (authExplicitlySet) {
                    verifyRequiredSetting("UID", requested, response);
                } else {
                    verifyOptionalSetting("UID", requested, response);
                }
            }
            // Kerberos needs the host FQDN and service name; the realm and krbAuthType may be left
            // out.
            if (AuthMech.SASL_KERBEROS == pSettings.m_authMech)
            {
                verifyOptionalSetting("KrbRealm", requested, response);
                verifyRequiredSetting("KrbHostFQDN", requested, response);
                verifyRequiredSetting("KrbServiceName", requested, response);
                verifyOptionalSetting("krbAuthType", requested, response);
            }

            // Reached for SSL enabled by the mechanism above or set earlier by other code; the SSL
            // keys are only ever optional.
            if(pSettings.m_serverSSLSettings.m_enableSSL)
            {
                verifyOptionalSetting("SSLKeyStore", requested, response);
                verifyOptionalSetting("SSLKeyStorePwd", requested, response);
                verifyOptionalSetting("SSLTrustStore", requested, response);
                verifyOptionalSetting("SSLTrustStorePwd", requested, response);
                verifyOptionalSetting("AllowSelfSignedCerts", requested, response);
                verifyOptionalSetting("CAIssuedCertNamesMismatch", requested, response);
            }
        }

        // Returns the same response object that was passed in, now carrying the entries added by
        // the verify calls.
        return response;
    }

    /**
     * Set default values on any properties that have default values.
     * @throws ErrorException
     */
    @Override
    protected void setDefaultProperties() throws ErrorException
    {
        try
        {
            // The property is set before the base defaults are applied. A failure in either call
            // is rethrown as CONN_DEFAULT_PROP_SETTING_ERR carrying the original message.
            setProperty(
                40,
                new Variant(Variant.TYPE_WSTRING, "N"));
            super.setDefaultProperties();
        }
        catch(Exception e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(),
                e.getMessage());
        }
    }
    @Override
    protected void doReset() throws ErrorException
    {
        // A reset re-applies the implementation defaults, including the catalog and upper-case
        // flag taken from the constructor.
        setImplementationDefaultSettings();
    }
    
    @Override
    public IHiveCustomScalarFnFactory getScalarFnHelper()
    {
        // No custom scalar function factory is supplied for these connections.
        return null;
    }
    
    @Override
    protected void setDefaultPort ()
    {
        // Only logs the call; no port value is assigned here.
        LogUtilities.logFunctionEntrance(getConnectionLog());
    }

    @Override
    protected boolean readServiceDiscoverySettings(
        String discoveryMode,
        ConnSettingRequestMap requested) throws ErrorException
    {
        // AOSS is chosen when endpoints are supplied or the mode name equals "AOSS" ignoring case
        // (for example "aoss"), provided m_factory supports AOSS. Otherwise, the base class
        // interprets the discovery mode. Returning true reports that discovery settings were
        // handled here.
        Variant endpointSetting = getOptionalSetting("AOSSStatusEndpoints", requested);
        if((null != endpointSetting ||
                ServiceDiscoveryMode.AOSS.name().equalsIgnoreCase(discoveryMode))
            && m_factory.supportServiceDiscoveryMode(ServiceDiscoveryMode.AOSS, getConnectionLog()))
        {
            setAOSSServiceDiscovery(requested, endpointSetting);
            return true;
        }
        else
        {
            return super.readServiceDiscoverySettings(discoveryMode, requested);
        }
    }

    /**
     * Fills in AOSS settings in a fixed order: endpoints, then status request timeout, then
     * authentication mechanism. Only the endpoint parsing and a Kerberos mechanism can abort with
     * an exception; bad timeout or mechanism values fall back to defaults with warnings.
     */
    protected void setAOSSServiceDiscovery(ConnSettingRequestMap requested, Variant endpointSetting)
        throws ErrorException
    {
        // The key is marked as defined and the mode switched before parsing, so both hold even if
        // parsing below throws.
        m_definedSettings.put("AOSSStatusEndpoints", true);
        m_settings.m_serviceDiscoveryMode = ServiceDiscoveryMode.AOSS;

        // Set the endpoints
        String endpoints = endpointSetting.getString();
        // Add the HiveServerType which will be required for checking if
        // required settings are defined for user-defined connection strings
        // even if service discovery is to be used
        m_definedSettings.put("HiveServerType", true);
        m_settings.m_hiveServerType = HiveServerType.HiveServer2;

        String[] endpointArray = null;
        try
        {
            // Splits on commas without trimming; for example, "h1:443, h2:443" yields "h1:443" and
            // " h2:443". A failure is rethrown as CONN_DYNAMIC_DISCOVERY_GENERAL_ERROR naming
            // AOSS, with the exception attached as its cause.
            endpointArray = endpoints.split(",");
            m_settings.m_serviceDiscoveryEndpoints = endpointArray;
        }
        catch(Exception e)
        {
            ErrorException ee = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_GENERAL_ERROR.name(),
                new String[]
                    {ServiceDiscoveryMode.AOSS.toString(), e.getMessage()});
            ee.initCause(e);
            throw ee;
        }

        // Optional socket timeout
        Variant timeoutSetting = getOptionalSetting("AOSSStatusRequestTimeout", requested);
        if(null != timeoutSetting)
        {
            try
            {
                // A non-negative value is multiplied by 1000, so 5 becomes 5000 and 0 stays 0. A
                // negative value posts a warning and falls back to 30000.
                if(timeoutSetting.getInt() >= 0)
                {
                    m_settings.m_AOSSSocketTimeout = timeoutSetting.getInt() * 1000;
                }
                else
                {
                    // The warning is posted only when a listener is attached; the fallback value
                    // is applied either way.
                    if(null != getWarningListener())
                    {
                        getWarningListener().postWarning(
                            new Warning(
                                    WarningCode.GENERAL_WARNING, 
                                    101, 
                                    HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
                                    new String[]
                                            {
                                            timeoutSetting.getString(),
                                            "AOSSStatusRequestTimeout",
                                            String.valueOf(30000)
                                            }));
                    }
                    // Set timeout to the default if the input was negative
                    m_settings.m_AOSSSocketTimeout = 30000;
                }
            }
            catch(Exception e)
            {
                // A value that cannot be read as an integer is handled like a negative one: warn
                // if possible, then use 30000.
                if (null != getWarningListener())
                {
                    getWarningListener().postWarning(
                        new Warning(
                            WarningCode.GENERAL_WARNING, 
                            101, 
                            HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
                            new String[]
                                {
                                    timeoutSetting.getString(),
                                    "AOSSStatusRequestTimeout",
                                    String.valueOf(30000)
                                }));
                }
                // Set timeout to the default if the input was unacceptable. A default value of 0 is unacceptable
                m_settings.m_AOSSSocketTimeout = 30000;
            }
        }
        else
        {
            // Set timeout to the default if there is no input. A default value of 0 is unacceptable
            m_settings.m_AOSSSocketTimeout = 30000;
        }

        // Optional AuthMech settings
        Variant AOSS_authMech = getOptionalSetting("AOSS_AuthMech", requested);
        if(null != AOSS_authMech)
        {
            // NOAUTH is set first, so it is both the value named in the warning and the result
            // when the integer cannot be read. After a read failure, authMech stays -1, so the
            // range check below skips the assignment.
            m_settings.m_AOSS_authMech = AuthMech.NOAUTH;
            int authMech = -1;
            try
            {
                authMech = AOSS_authMech.getInt();
            }
            catch(Exception e)
            {
                if (null != getWarningListener())
                {
                    getWarningListener().postWarning(
                        new Warning(
                            WarningCode.GENERAL_WARNING, 
                            101, 
                            HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                            new String[]
                                {m_settings.m_AOSS_authMech.toString()}));
                }
            }
            // check optional AOSS_AuthMech range
            if(authMech < AuthMech.values().length && authMech >= 0)
            {
                // The integer is used as an ordinal into AuthMech.values(). For example, -1, or a
                // value equal to values().length, keeps NOAUTH.
                m_settings.m_AOSS_authMech = AuthMech.values()[authMech];
            }
            // Kerberos authentication is unsupported for AOSS endpoints.
            if(AuthMech.SASL_KERBEROS == m_settings.m_AOSS_authMech)
            {
                // Kerberos is the only mechanism that aborts the connection instead of falling
                // back to NOAUTH.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), 
                    new String[]
                        {"Authentication via Kerberos is not supported for AOSS endpoint."});
            }

            // Any other mechanism besides UIDPWD and NOAUTH is downgraded to NOAUTH. It posts two
            // warnings: the first names the rejected mechanism, and the second names the default
            // that replaced it.
            if (AuthMech.UIDPWD != m_settings.m_AOSS_authMech && AuthMech.NOAUTH != m_settings.m_AOSS_authMech)
            {
                if (null != getWarningListener())
                {
                    getWarningListener().postWarning(
                        new Warning(
                            WarningCode.GENERAL_WARNING, 
                            101, 
                            HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR.name(),
                            new String[]
                                {m_settings.m_AOSS_authMech.toString()}));
                }
                m_settings.m_AOSS_authMech = AuthMech.NOAUTH;

                if (null != getWarningListener())
                {
                    getWarningListener().postWarning(
                        new Warning(
                            WarningCode.GENERAL_WARNING, 
                            101, 
                            HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                            new String[]
                                {m_settings.m_AOSS_authMech.toString()}));
                }
            }
        }
        // Add AOSS_AuthMech as a defined setting regardless
        m_definedSettings.put("AOSS_AuthMech", true);
    }
}
