/*
 * Prepares SQL for a Hive server by choosing, per query, between translation through the inherited
 * SQL engine and a native executor that passes the text to the server, and serves metadata calls
 * through Hive-specific sources and result sets. prepare is the entry point for queries:
 * translated queries go through translateThroughEngine, which records the query text and caches
 * the current catalog and schema, and createQueryExecutor and openTable later read that state.
 * Metadata calls flow through makeNewMetadataResult, which rewrites the restriction list and
 * stores it, then makeNewMetadataSource and getMetadataResultImplementation, which read it.
 * setDirectExecute changes only the executors created after it is called.
 */
package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.core.utilities.Variants;
import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.nortevik.client.dsi.dataengine.impl.DSIMetadataResultSet;
import com.nortevik.client.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.dsi.dataengine.utilities.OrderType;
import com.nortevik.client.dsi.exceptions.ParsingException;
import com.nortevik.client.dsi.utilities.DSIMessageKey;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.filters.HiveJDBCMetadataFilterFactory;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCCatalogOnlyMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCCatalogSchemaOnlyMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCColumnsMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCGetFunctionsMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCSchemaOnlyMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCTablesMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveJDBCTypeInfoMetadataSource;
import com.nortevik.client.hivecommon.dataengine.metadata.MetadataUtils;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.querytranslation.hql.SimpleQueryAnalyzer;
import com.nortevik.client.jdbc.utils.ParseQueryUtils;
import com.nortevik.client.jdbc.utils.WarningsUtils;
import com.nortevik.client.sqlengine.SQLEngineGenericContext;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEDelete;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEInsert;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AERowCountStatement;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.AEUpdate;
import com.nortevik.client.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.nortevik.client.sqlengine.dsiext.dataengine.CustomScalarFunction;
import com.nortevik.client.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.nortevik.client.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.nortevik.client.sqlengine.dsiext.dataengine.OpenTableType;
import com.nortevik.client.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.nortevik.client.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.nortevik.client.sqlengine.dsiext.dataengine.StoredProcedure;
import com.nortevik.client.sqlengine.exceptions.SQLEngineException;
import com.nortevik.client.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.nortevik.client.sqlengine.parser.DefaultLimitChecker;
import com.nortevik.client.sqlengine.parser.IPTLimitChecker;
import com.nortevik.client.sqlengine.parser.PTParser;
import com.nortevik.client.sqlengine.parser.parsetree.AbstractPTNonterminalNode;
import com.nortevik.client.sqlengine.parser.parsetree.IPTNode;
import com.nortevik.client.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.nortevik.client.sqlengine.parser.parsetree.PTNonterminalNode;
import com.nortevik.client.sqlengine.parser.type.PTNonterminalType;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HiveJDBCDataEngine extends SqlDataEngine {
    /**
     * Positions in the restriction list passed for primary-key and foreign-key metadata calls:
     * indexes 0 to 2 hold the primary side's catalog, schema and table, and 3 to 5 hold the
     * foreign side's.
     */
    public static final int PK_CAT_RESTRICTIONS_IDX = 0;
    public static final int PK_SCH_RESTRICTIONS_IDX = 1;
    public static final int PK_TAB_RESTRICTIONS_IDX = 2;
    public static final int FK_CAT_RESTRICTIONS_IDX = 3;
    public static final int FK_SCH_RESTRICTIONS_IDX = 4;
    public static final int FK_TAB_RESTRICTIONS_IDX = 5;

    /**
     * Taken from the parent connection in the constructor and read by almost every method, so it
     * must be set before the filter factory and metadata info are initialised.
     */
    private HiveJDBCSettings m_settings = null;
    private IHiveClient m_hiveClient = null;
    private HiveJDBCCommonConnection m_connection = null;
    /**
     * The exact text last handed to the inherited engine by translateThroughEngine, including a
     * restored UPSERT keyword; createQueryExecutor builds its LIMIT 0 query from it.
     */
    private String m_originalQuery = null;
    /**
     * Starts false and becomes true only in setDirectExecute; nothing in this class clears it, and
     * every executor created afterwards receives it.
     */
    private boolean m_isDirectExecuteQuery = false;
    private HiveJDBCStatement m_statement;
    private ConnSettingRequestMap m_requestMap;
    // These are here so that we don't have to keep asking the server for the current catalog and
    // schema.
    private String m_cachedCurrentCatalog = null;
    private String m_cachedCurrentSchema = null;

    /**
     * Restriction list from the most recent makeNewMetadataResult call, after its case and catalog
     * rewrites; makeNewMetadataSource passes this same list to the filter factory and the metadata
     * sources.
     */
    private ArrayList<String> m_restrictionPatterns = null;
    /**
     * Rebuilt as a new list on each makeNewMetadataSource call and filled by the filter factory,
     * so sources from an earlier call keep their own list.
     */
    private ArrayList<IFilter> m_filters = null;
    /**
     * Set to true once engine translation fails with an SQLEngineException in prepare; nothing in
     * this class clears it, so every later native executor from this engine is told translation
     * failed.
     */
    private boolean m_queryTranslationFailed = false;

    // Allocate an instance of HiveJDBCMetadataFilterFactory since we will reuse the
    // object rather than creating new ones each time a metadata query is run.
    protected HiveJDBCMetadataFilterFactory m_hiveMetadataFilterFactory;

    /**
     * The settings and Hive client must be read from the parent connection before the filter
     * factory is built, because the factory takes the settings. A failure while reading server
     * metadata info is rethrown as a general connection-property error that keeps the original
     * exception as its cause. The statement is kept because it is passed to every executor, table
     * and metadata source this engine creates.
     */
    public HiveJDBCDataEngine(HiveJDBCStatement statement, ConnSettingRequestMap requestMap)
            throws ErrorException {
        super(statement);
        setProperty(3, Variants.makeWString("N"));
        m_requestMap = requestMap;
        LogUtilities.logFunctionEntrance(getLog(), statement);
        m_connection = (HiveJDBCCommonConnection) statement.getParentConnection();
        m_settings = m_connection.getSettings();
        m_hiveClient = m_connection.getHiveClient();
        m_hiveMetadataFilterFactory = new HiveJDBCMetadataFilterFactory(m_settings,
                shouldPerformFiltering());
        m_isDirectExecuteQuery = false;
        this.m_statement = statement;

        try {
            initDatabaseMetadataInfo();
        } catch (Exception e) {
            throw (ErrorException) HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(), e.getMessage())
                    .initCause(e);
        }

        if (m_settings.m_enableMultiCatalog) {
            setProperty(15, Variants.makeWString("N"));
        }
    }

    @Override
    public ICoercionHandler createCoercionHandler() {
        // Builds a new handler on each call, configured by the custom coercion map setting.
        return new HiveJDBCCoercionHandler(m_settings.m_useCustomCoercionMap, getLog());
    }

    @Override
    public IResultSet makeNewMetadataResult(
            MetadataSourceID id,
            ArrayList<String> restrictionPatterns,
            String defaultCatalog,
            String defaultSchema,
            boolean isODBC2,
            OrderType orderType)
            throws ErrorException {
        // Primary-key and foreign-key calls get a dedicated result only when the client is an
        // HS2Client that reports key support; any other client, or a client without key support,
        // falls through to the generic path below.
        LogUtilities.logFunctionEntrance(getLog());
        boolean shouldSupportPrimaryKeysForeignKeys = false;
        if (m_hiveClient instanceof HS2Client) {
            shouldSupportPrimaryKeysForeignKeys = ((HS2Client) m_hiveClient).IsSupportPrimaryKeysForeignKeys();
        }
        if (shouldSupportPrimaryKeysForeignKeys
                && (id == MetadataSourceID.PRIMARY_KEYS
                || id == MetadataSourceID.FOREIGN_KEYS)) {

            // Check for unsupported restrictions
            CheckUnsupportedRestrictionsForPrimaryandForeignKeys(restrictionPatterns, id);

            String pkCatalog = restrictionPatterns.get(PK_CAT_RESTRICTIONS_IDX);
            String fkCatalog = null;
            if (id == MetadataSourceID.FOREIGN_KEYS)
                fkCatalog = restrictionPatterns.get(FK_CAT_RESTRICTIONS_IDX);
            // The && pair binds before ||, so the dedicated result is used when both catalogs are
            // absent or match the configured catalog ignoring case, or whenever multi-catalog is
            // enabled. For example, a primary catalog of "sales" with "main" configured and
            // multi-catalog off skips the dedicated result and continues to the generic path,
            // where both key IDs go through the case conversions below and on to the inherited
            // implementation.
            if ((pkCatalog == null || pkCatalog.equalsIgnoreCase(m_settings.m_catalog))
                    && (fkCatalog == null || fkCatalog.equalsIgnoreCase(m_settings.m_catalog))
                    || m_settings.m_enableMultiCatalog) // do not change primary/foreign key call
                // if multi catalog is enabled
                return new HivePrimaryKeysForeignKeysResult(
                        new HiveExecutionContext(m_settings),
                        m_hiveClient,
                        m_statement,
                        m_connection,
                        getLog(),
                        false,
                        false,
                        id,
                        m_settings,
                        restrictionPatterns);
        }

        // Runs before the lower-casing steps, so catalog and schema restrictions are adjusted once
        // by the dedicated converter. When the client reports switch-restrict, the catalog and
        // schema slots swap treatments.
        if (hasCatalogAndSchemaRestrictions(id))
            convertToCaseInsensitiveCatalogAndSchemaRestrictions(
                    MetadataUtils.CATALOG_PATTERN_IDX,
                    MetadataUtils.SCHEMA_PATTERN_IDX,
                    restrictionPatterns);

        // The third and fourth restrictions are lower-cased only for the metadata IDs listed in
        // the two helper predicates; a null restriction is left null.
        if (isConvertThirdRestrictionToLowerCase(id)) convertRestrictionToLowerCase(2, restrictionPatterns);
        if (isConvertFourthRestrictionToLowerCase(id)) convertRestrictionToLowerCase(3, restrictionPatterns);
        // If enabled, set the catalog restriction to null when the given catalog
        // restriction is the platform catalog.

        if (m_settings.m_convertSyntheticCatalogToNullForCatalogFunc && m_settings.m_platformCatalog.equalsIgnoreCase(restrictionPatterns.get(MetadataUtils.CATALOG_PATTERN_IDX))) {
            // equalsIgnoreCase returns false for a null restriction, so an absent catalog
            // restriction is left as it is.
            restrictionPatterns.set(MetadataUtils.CATALOG_PATTERN_IDX, null);
        }
        // Stored before delegating so that makeNewMetadataSource, which reads this field rather
        // than a parameter, sees the rewritten list.
        m_restrictionPatterns = restrictionPatterns;
        return super.makeNewMetadataResult(
                id, restrictionPatterns, defaultCatalog, defaultSchema, isODBC2, orderType);
    }

    @Override
    public StoredProcedure openProcedure(String catalog, String schema, String objectName)
            throws ErrorException {
        // No stored procedures are resolved here; the call is only logged and null is returned.
        LogUtilities.logFunctionEntrance(getLog(), catalog, schema, objectName);
        return null;
    }

    @Override
    public CustomScalarFunction openScalarFunction(String name, int arguments)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), name, arguments);
        // Scalar functions come from the connection's factory; when the connection has no factory,
        // null is returned for every name.
        IHiveCustomScalarFnFactory factory = m_connection.getScalarFnHelper();
        if (null != factory) return factory.createScalarFunction(name, arguments);
        return null;
    }

    @Override
    public DSIExtJResultSet openTable(
            String catalog, String schema, String tableName, OpenTableType type)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), catalog, schema, tableName, type);
        // Fall back to the cached current catalog when the catalog is missing, or when it is the
        // platform catalog and conversion to the current catalog is enabled.
        if (null == catalog
                || catalog.isEmpty()
                || m_settings.m_convertSyntheticCatalogToCurrCatalogForQuery
                && catalog.equalsIgnoreCase(m_settings.m_platformCatalog)) {
            // The cached values are null until translateThroughEngine has run on this engine, so
            // before any translation the fallback passes null to the client.
            catalog = m_cachedCurrentCatalog;
        }
        if (null == schema || schema.isEmpty()) {
            schema = m_cachedCurrentSchema;
        }
        return m_hiveClient.getTable(catalog, schema, tableName, m_statement);
    }

    @Override
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), query);

        // Remove extra spaces in query
        query = query.trim();
        // Tracks whether UPSERT was rewritten, so that UPSERT can be restored on every path that
        // hands the text to the engine, while native executors receive the INSERT form along with
        // this flag.
        Boolean isUpsert = false;

        // ParseQueryUtils.stripSemiColons(query) returns query without ";" chars
        LogUtilities.logInfo("Removing semicolons from query: " + query, getLog());
        query = ParseQueryUtils.stripSemiColons(query);

        if (query.toUpperCase(Locale.ENGLISH).startsWith("UPSERT")) {
            isUpsert = true;
            // Only the first match is replaced, and because the text starts with UPSERT that match
            // is the leading keyword; for example "upsert into t values (1)" becomes "INSERT into
            // t values (1)".
            query = query.replaceFirst("(?i)UPSERT", "INSERT");
        }

        // Check if user has requested use of native query or if the query is empty.
        if (m_settings.m_useNativeQuery || query.isEmpty()) {
            // An empty query, such as ";" after stripping, never reaches the parser and always
            // runs natively.
            return new HiveJDBCNativeQueryExecutor(
                    getLog(), m_hiveClient, m_statement, query, m_connection, m_isDirectExecuteQuery, m_requestMap, isUpsert, m_queryTranslationFailed);
        } else {
            try {
                // When the platform version does not need the insert optimisation, or the
                // optimisation is turned off, every statement goes through the engine with no
                // parse here.
                if (!m_settings.m_platformVersionUtils.needsInsertOptimization(
                        m_settings.m_serverVersion)
                        || m_settings.m_optimizedInsert == false) {
                    if (isUpsert) {
                        // The INSERT form exists only for the parse below; the engine must see the
                        // original keyword. This restore step is repeated on each path that calls
                        // translateThroughEngine.
                        query = query.replaceFirst("(?i)INSERT", "UPSERT");
                    }
                    return translateThroughEngine(query);
                }
                // Only statements that begin with INSERT are parsed; every other statement leaves
                // isInsert false and is translated by the engine.
                boolean isInsert = false;
                IPTNode ptNode = null;
                boolean containsDynamicParam = false;
                if (query.toUpperCase(Locale.ENGLISH).startsWith("INSERT")) {
                    isInsert = true;
                    ptNode = PTParser.parse(query, getLimitChecker());

                    if (null == ptNode) throw SQLEngineExceptionFactory.invalidParseTreeException();

                    // Breadth-first walk of the whole parse tree: terminal nodes are checked for
                    // dynamic parameters, and nonterminal nodes add their children to the queue. A
                    // null child aborts with an invalid parse tree error, which the
                    // SQLEngineException handler below catches if that exception is an
                    // SQLEngineException.
                    LinkedList<IPTNode> nodes = new LinkedList<IPTNode>();
                    nodes.add(ptNode);

                    while (!nodes.isEmpty()) {
                        IPTNode n = nodes.remove();

                        if (n.isTerminalNode()) {
                            if (n instanceof PTDynamicParameterNode) {
                                containsDynamicParam = true;
                            }
                            continue;
                        }
                        if (n instanceof PTNonterminalNode
                                && ((PTNonterminalNode) n).getNonterminalType()
                                == PTNonterminalType.SELECT_STATEMENT) {
                            // A nested SELECT, as in INSERT ... SELECT, sends the statement
                            // through the engine instead of the native insert path, even though it
                            // starts with INSERT.
                            isInsert = false;
                        }
                        Iterator<?> it = ((AbstractPTNonterminalNode) n).getChildItr();
                        while (it.hasNext()) {
                            IPTNode child = (IPTNode) it.next();
                            if (null == child)
                                throw SQLEngineExceptionFactory.invalidParseTreeException();
                            nodes.add(child);
                        }
                    }
                }

                // isInsert is true only for an INSERT whose tree holds no SELECT statement node.
                if (!isInsert) {
                    if (isUpsert) {
                        query = query.replaceFirst("(?i)INSERT", "UPSERT");
                    }
                    return translateThroughEngine(query);
                } else {
                    try {
                        // Validates we can transform the parse tree to something executable by
                        // Hive. Throws SQLEngineException if not.
                        HiveJDBCCommonDriver driver =
                                (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
                        // The generated result is discarded; the call only checks that this tree
                        // can be turned into server-executable text. The executor then receives
                        // the parse tree, and whether any dynamic parameter was found, so it can
                        // handle bound values.
                        driver.getQueryGenerator().generate(ptNode, m_settings, null);
                        return new HiveJDBCNativeQueryExecutor(
                                getLog(), m_hiveClient, m_statement, query, ptNode, m_connection, m_isDirectExecuteQuery, m_requestMap, containsDynamicParam, isUpsert);
                    } catch (ErrorException e) {
                        // Can't translate to Hive so go through engine.
                        if (e instanceof SQLEngineException) {
                            // The message is loaded in the client's locale before logging. Other
                            // ErrorExceptions fall back to the engine without logging.
                            e.loadMessage(
                                    SQLEngineGenericContext.getDefaultMsgSource(),
                                    m_hiveClient.getWarningListener().getLocale());
                            LogUtilities.logWarning(e, getLog());
                        }
                        if (isUpsert) {
                            query = query.replaceFirst("(?i)INSERT", "UPSERT");
                        }
                        return translateThroughEngine(query);
                    }
                }
            } catch (SQLEngineException e) {
                e.loadMessage(
                        SQLEngineGenericContext.getDefaultMsgSource(),
                        m_hiveClient.getWarningListener().getLocale());
                LogUtilities.logWarning(e, getLog());
                // Only raise an error for native error code 12010 when the server version does
                // not support nested data types. Otherwise fall through and pass the query
                // natively.
                if (12010
                        == e.getNativeErrorCode(
                        SQLEngineGenericContext.getDefaultMsgSource(),
                        m_hiveClient.getWarningListener().getLocale())
                        && !m_settings.m_platformVersionUtils.supportsNestedDataTypes(
                        m_settings.m_serverVersion)) {
                    String[] args = {
                            String.valueOf(12010),
                            String.valueOf(DiagState.DIAG_BASE_TABLE_OR_VIEW_MISSING),
                            query,
                            e.getMessage()
                    };
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SQLENGINE.name(), args);
                }
                // Set before the warning is posted and the executor is built, so this executor and
                // every later native executor from this engine report the failure.
                m_queryTranslationFailed = true;
                WarningsUtils.postWarning(
                        new Warning(
                                WarningCode.GENERAL_WARNING,
                                101,
                                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                                new String[] {e.getMessage()}),
                        getWarningListener(),
                        getLog(),
                        m_settings.m_suppressWarningsAsDebugLog);
                return new HiveJDBCNativeQueryExecutor(
                        getLog(), m_hiveClient, m_statement, query, m_connection, m_isDirectExecuteQuery, m_requestMap, isUpsert, m_queryTranslationFailed);
            } catch (ParsingException e) {
                // Parse and general failures post a warning and run the query natively without
                // setting the translation-failed flag, though an earlier failure's flag is still
                // passed on.
                CoreUtils.postWarning(
                        e,
                        m_hiveClient.getWarningListener(),
                        WarningCode.GENERAL_WARNING,
                        101,
                        HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                        getLog(),
                        m_settings.m_suppressWarningsAsDebugLog);
                return new HiveJDBCNativeQueryExecutor(
                        getLog(), m_hiveClient, m_statement, query, m_connection, m_isDirectExecuteQuery, m_requestMap, isUpsert, m_queryTranslationFailed);
            } catch (Exception e) {
                CoreUtils.postWarning(
                        e,
                        m_hiveClient.getWarningListener(),
                        WarningCode.GENERAL_WARNING,
                        101,
                        HiveJDBCMessageKey.HIVE_TRANSLATION_PREPARE_ERR.name(),
                        getLog(),
                        m_settings.m_suppressWarningsAsDebugLog);
                return new HiveJDBCNativeQueryExecutor(
                        getLog(), m_hiveClient, m_statement, query, m_connection, m_isDirectExecuteQuery, m_requestMap, isUpsert, m_queryTranslationFailed);
            }
        }
    }

    @Override
    public IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), queries);
        // Batches are not supported by this engine; every call throws a not-implemented error.
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public void setDirectExecute() {
        // Must be called before prepare to affect anything, because executors copy the flag when
        // they are created.
        m_isDirectExecuteQuery = true;
    }

    @Override
    protected IMetadataSource makeNewMetadataSource(
            MetadataSourceID id,
            Map<MetadataSourceColumnTag, String> sourceMap,
            String catalogName,
            String schemaName,
            boolean isODBC2)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(
                getLog(), id, sourceMap, catalogName, schemaName, isODBC2);
        // Create filters for the metadata being retrieved.
        m_filters = new ArrayList<IFilter>();
        // The filters are built first so that the list is filled before being handed to the
        // sources below. Only the catalog-schema, columns, enabled functions and tables sources
        // receive the filters and the stored restrictions.
        getMetadataFilterFactory()
                .createFilters(
                        id,
                        m_restrictionPatterns,
                        catalogName,
                        schemaName,
                        isODBC2,
                        m_connection.getParentEnvironment(),
                        m_filters,
                        sourceMap);

        switch (id) {
            case CATALOG_ONLY:
                return new HiveJDBCCatalogOnlyMetadataSource(getLog(), m_hiveClient, m_statement);
            case SCHEMA_ONLY:
                return new HiveJDBCSchemaOnlyMetadataSource(getLog());
            case TYPE_INFO:
                return new HiveJDBCTypeInfoMetadataSource(getLog(), m_settings);
            // Types for which this method has no case, such as primary and foreign keys when they
            // reach this point, get an empty source from the default branch.
            case TABLETYPE_ONLY:
                return new DSITableTypeOnlyMetadataSource(getLog());

            case CATALOG_SCHEMA_ONLY:
                return new HiveJDBCCatalogSchemaOnlyMetadataSource(
                        getLog(), sourceMap, m_restrictionPatterns, m_filters, m_hiveClient, m_settings, m_statement);
            case COLUMNS:
                return new HiveJDBCColumnsMetadataSource(
                        getLog(), sourceMap, m_restrictionPatterns, m_filters, m_hiveClient, m_settings, m_statement);
            case FUNCTIONS_JDBC4:
                // If ReportGetFunctionsApiCallSupport is disabled, return an empty result set
                if (!m_settings.m_reportGetFunctionsApiCallSupport) {
                    return new DSIEmptyMetadataSource(getLog());
                } else {
                    return new HiveJDBCGetFunctionsMetadataSource(
                            getLog(), sourceMap, m_restrictionPatterns, m_filters, m_settings, m_hiveClient, m_statement);
                }
            case TABLES:
                return new HiveJDBCTablesMetadataSource(
                        getLog(), sourceMap, m_restrictionPatterns, m_filters, m_hiveClient, m_settings, m_statement);
            default:
                return new DSIEmptyMetadataSource(getLog());
        }
    }

    /**
     * This method will use the AEStatements to determine if a LIMIT 0 query should be executed
     * to get the result metadata if preparedStmtGetMetadataLimitZero is enabled.
     */
    @Override
    protected SqlQueryExecutor createQueryExecutor(AEStatements aeStats) throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), aeStats);

        // Reject row count statements other than INSERT, UPDATE and DELETE.
        Iterator<?> it = aeStats.getStatementItr();
        while (it.hasNext()) {
            IAEStatement aeStat = (IAEStatement) it.next();
            if (aeStat instanceof AERowCountStatement
                    && !((aeStat instanceof AEInsert)
                    || (aeStat instanceof AEUpdate)
                    || (aeStat instanceof AEDelete))) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                        "translation not currently supported");
            }
        }
        boolean queryIsSimple = false;
        // The simple-query check runs only when the platform asks for it; otherwise queryIsSimple
        // stays false and cannot bypass the LIMIT 0 path.
        if (m_settings.m_platformVersionUtils.isDisableLimitZeroForSimpleQuery()) {
            queryIsSimple = SimpleQueryAnalyzer.isSimpleQuery(aeStats);
        }
        // If query was directly executed, then we cannot use prepareddatametadata.
        // LIMIT 0 path is not used when the query is simple or preparedatametadata is disabled.
        if (m_isDirectExecuteQuery || !m_settings.m_preparedStmtGetMetadataLimitZero || queryIsSimple) {
            SqlQueryExecutor queryExecutor =
                            new HiveJDBCDSIExtQueryExecutor(
                                    aeStats, getContext(), getLog(), m_settings, m_hiveClient, m_statement, m_connection, m_isDirectExecuteQuery, m_requestMap);
            queryExecutor.prepareResults();
            return queryExecutor;
        }

        // Build the LIMIT 0 query from the original query.
        String limitZeroQuery = HiveJDBCLimitZeroPreparedStatementMetadataUtils.translationLimitZeroQueryBuilder(
                m_originalQuery,
                m_hiveClient,
                m_settings);
        // The LIMIT 0 engine prepares the zero-row query so that result metadata can be read
        // without fetching rows, and its executor is returned in place of a direct one.
        return (SqlQueryExecutor)
                new HiveJDBCDataEngineWithLimitZeroPreparedStatementMetadata(
                        m_statement, aeStats, getContext(), m_hiveClient, m_settings, m_connection, m_isDirectExecuteQuery, m_requestMap)
                        .prepare(limitZeroQuery);
    }

    @Override
    protected IPTLimitChecker getLimitChecker() throws ErrorException {
        // A new checker is made on each call and initialised with limits taken from the parent
        // statement's connection.
        DefaultLimitChecker ret = new HiveJDBCLimitChecker();
        ret.initLimitCheckValues(getParentStatement().getParentConnection());
        return ret;
    }

    @Override
    public IMetadataFilterFactory getMetadataFilterFactory() {
        return m_hiveMetadataFilterFactory;
    }

    @Override
    protected IResultSet

    getMetadataResultImplementation(
            MetadataSourceID id,
            Map<MetadataSourceColumnTag, String> sourceMap,
            IMetadataSource source,
            List<IFilter> filters,
            OrderType orderType)
            throws ErrorException {

        // Every listed ID with a non-null source is wrapped in a DSIMetadataResultSet built from
        // the given filters and ordering. A null source or an unlisted ID goes to the inherited
        // implementation.
        if (source != null) {
            switch (id) {
                case TYPE_INFO:
                case CATALOG_SCHEMA_ONLY:
                case SCHEMA_ONLY:
                case CATALOG_ONLY:
                case FUNCTIONS_JDBC4:
                case COLUMNS:
                case TABLES:
                case TABLETYPE_ONLY:
                case PROCEDURES:
                case COLUMN_PRIVILEGES:
                case PROCEDURE_COLUMNS:
                case PRIMARY_KEYS:
                case FOREIGN_KEYS:
                case FUNCTION_COLUMNS_JDBC4:
                case PSEUDO_COLUMNS_JDBC41:
                case STATISTICS:
                case TABLE_PRIVILEGES:
                case SPECIAL_COLUMNS:
                    return new DSIMetadataResultSet(
                            getParentStatement(), id, source, filters, orderType, getIsODBC2());
                default:
                    break;
            }
        }

        return super.getMetadataResultImplementation(id, sourceMap, source, filters, orderType);
    }

    /**
     * Converts the catalog and schema restriction for the given restrictions list to support case
     * insensitive and multi-catalog operations. The restrictions list will be updated by this
     * function.
     *
     * @param catalogIdx index of catalog restriction
     * @param schemaIdx index of schema restriction
     * @param restrictions list of restrictions which includes catalog and schema restrictions
     */
    private void convertToCaseInsensitiveCatalogAndSchemaRestrictions(
            final int catalogIdx, final int schemaIdx, ArrayList<String> restrictions) {
        // Switch Restrict makes database catalog, and catalog schema
        if (m_hiveClient.isSwitchRestrict()) {
            // Under switch-restrict the schema slot receives the catalog-style conversion and the
            // catalog slot is only lower-cased. In the other branch the catalog slot is converted
            // and the schema slot is lower-cased.
            restrictions.set(
                    schemaIdx, convertToCaseInsensitiveCatalogRestriction(restrictions.get(schemaIdx)));
            convertRestrictionToLowerCase(catalogIdx, restrictions);
        } else {
            restrictions.set(
                    catalogIdx, convertToCaseInsensitiveCatalogRestriction(restrictions.get(catalogIdx)));
            convertRestrictionToLowerCase(schemaIdx, restrictions);
        }
    }

    /**
     * Uses the default locale's lower-casing; a null entry is left unchanged.
     */
    private void convertRestrictionToLowerCase(int idx, ArrayList<String> restrictions) {
        if (null != restrictions.get(idx)) {
            restrictions.set(idx, restrictions.get(idx).toLowerCase());
        }
    }

    /**
     * Converts the given catalog to support case insensitive catalogs and multi-catalog operations.
     * If upper case conversion of catalog restrictions is enabled, the whole catalog is converted
     * to upper case. Otherwise catalog operations will behave like schema operations i.e. the first
     * character in the catalog string will be capitalized and the remaining character will be lower
     * case, unless multi-catalog is enabled, in which case no changes to the restriction will occur.
     *
     * @param catalog the catalog to be converted
     * @return the converted case insensitive catalog string
     */
    private String convertToCaseInsensitiveCatalogRestriction(String catalog) {
        // Null and empty input are returned unchanged. For "sALes": the upper-case setting gives
        // "SALES", multi-catalog without that setting leaves "sALes", and otherwise the result is
        // "Sales". The upper-case setting takes priority over multi-catalog.
        String converted = catalog;
        if (null != converted && 0 != converted.length()) {
            if (m_settings.m_convertCatlogRestrictionToUpperCase)
                converted = catalog.toUpperCase();
            else if (!m_settings.m_enableMultiCatalog)
                converted =
                        catalog.substring(0, 1).toUpperCase() + catalog.substring(1).toLowerCase();
        }
        return converted;
    }
    /** Checks whether the given metadata source ID requires catalog and schema restrictions */
    private boolean hasCatalogAndSchemaRestrictions(MetadataSourceID id) {
        return MetadataSourceID.TABLES == id
                || MetadataSourceID.TABLE_PRIVILEGES == id
                || MetadataSourceID.COLUMNS == id
                || MetadataSourceID.COLUMN_PRIVILEGES == id
                || MetadataSourceID.FOREIGN_KEYS == id
                || MetadataSourceID.PRIMARY_KEYS == id
                || MetadataSourceID.STATISTICS == id
                || MetadataSourceID.PROCEDURES == id
                || MetadataSourceID.PROCEDURE_COLUMNS == id
                || MetadataSourceID.CATALOG_SCHEMA_ONLY == id
                || MetadataSourceID.FUNCTIONS_JDBC4 == id
                || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == id;
    }

    /**
     * Sets the database product name and version connection properties from the server's
     * metadata info, and the current catalog property when multi-catalog is enabled.
     */
    private void initDatabaseMetadataInfo() throws Exception {
        // If either the product name or the version is missing, nothing is set, and this includes
        // the multi-catalog current catalog property.
        if (null == m_hiveClient.getDatabaseMetadataInfo().getDbmdProductName()
                || null == m_hiveClient.getDatabaseMetadataInfo().getDbmdProductVersion())
            return;

        try {
            m_connection.setProperty(
                    41,
                    new Variant(
                            Variant.TYPE_WSTRING,
                            m_hiveClient.getDatabaseMetadataInfo().getDbmdProductName()));
            m_connection.setProperty(
                    42,
                    new Variant(
                            Variant.TYPE_WSTRING,
                            m_hiveClient.getDatabaseMetadataInfo().getDbmdProductVersion()));
            if (m_settings.m_enableMultiCatalog) {
                // The current catalog is fetched from the client once here, at construction, and
                // stored as a data engine property.
                setProperty(22, Variants.makeWString(m_hiveClient.getCurrentCatalog()));
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * IDs whose fourth restriction, at index 3, is lower-cased in makeNewMetadataResult.
     */
    private boolean isConvertFourthRestrictionToLowerCase(MetadataSourceID id) {
        return MetadataSourceID.COLUMNS == id
                || MetadataSourceID.COLUMN_PRIVILEGES == id
                || MetadataSourceID.SPECIAL_COLUMNS == id
                || MetadataSourceID.PROCEDURE_COLUMNS == id
                || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == id;
    }

    /**
     * IDs whose third restriction, at index 2, is lower-cased in makeNewMetadataResult.
     */
    private boolean isConvertThirdRestrictionToLowerCase(MetadataSourceID id) {
        return MetadataSourceID.TABLES == id
                || MetadataSourceID.TABLE_PRIVILEGES == id
                || MetadataSourceID.COLUMNS == id
                || MetadataSourceID.COLUMN_PRIVILEGES == id
                || MetadataSourceID.FOREIGN_KEYS == id
                || MetadataSourceID.PRIMARY_KEYS == id
                || MetadataSourceID.STATISTICS == id
                || MetadataSourceID.PROCEDURES == id
                || MetadataSourceID.PROCEDURE_COLUMNS == id
                || MetadataSourceID.FUNCTIONS_JDBC4 == id
                || MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == id;
    }

    /**
     * Filtering is on only when the driver property holds exactly 1. If the property cannot be
     * read, the catch returns true, so filtering stays on.
     */
    private boolean shouldPerformFiltering() {
        try {
            return 1L
                    == DSIDriverSingleton.getInstance()
                    .getProperty(22)
                    .getLong();
        } catch (Exception e) {
            return true;
        }
    }

    private IQueryExecutor translateThroughEngine(String query)
            throws ErrorException {
        // The text is recorded before the engine prepares it, so createQueryExecutor can build its
        // LIMIT 0 query from the same statement.
        m_originalQuery = query;

        // The current catalog and schema are refreshed from the client before engine preparation,
        // so openTable's fallbacks match the server state at prepare time.
        m_cachedCurrentCatalog = m_hiveClient.getCurrentCatalog();
        m_cachedCurrentSchema = m_hiveClient.getCurrentSchema();

        return super.prepare(m_originalQuery);
    }

    private void CheckUnsupportedRestrictionsForPrimaryandForeignKeys(ArrayList<String> restrictionPatterns,
                                                                      MetadataSourceID id) throws ErrorException {
        // Throws only for foreign-key calls when the connection database type matches this
        // literal, the setting is on, and all three primary-side restrictions are set while all
        // three foreign-side ones are null. Any other mix passes through unchanged.
        if (m_settings.m_connDBType.equalsIgnoreCase("Spark")
                && id == MetadataSourceID.FOREIGN_KEYS
                && m_settings.m_enableThrowUnsupportedRestrictionexceptionPkFk
                && restrictionPatterns.get(PK_CAT_RESTRICTIONS_IDX) != null
                && restrictionPatterns.get(PK_SCH_RESTRICTIONS_IDX) != null
                && restrictionPatterns.get(PK_TAB_RESTRICTIONS_IDX) != null
                && restrictionPatterns.get(FK_CAT_RESTRICTIONS_IDX) == null
                && restrictionPatterns.get(FK_SCH_RESTRICTIONS_IDX) == null
                && restrictionPatterns.get(FK_TAB_RESTRICTIONS_IDX) == null) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.PRIMARY_FOREIGN_KEY_RESTRCTION_ERROR.name());
        }

    }
}
