package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.dataengine.impl.DSIEmptyResultSet;
import com.nortevik.client.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContexts;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResults;
import com.nortevik.client.dsi.dataengine.utilities.Nullable;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.dsi.dataengine.utilities.ParameterMetadata;
import com.nortevik.client.dsi.dataengine.utilities.ParameterType;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.dsi.exceptions.BadDefaultParamException;
import com.nortevik.client.dsi.exceptions.ExecutingException;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.dsi.exceptions.ParsingException;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.IExecutorUtility;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.utils.HiveCommonQueryTranslationUtils;
import com.nortevik.client.jdbc.utils.ParseQueryUtils;
import com.nortevik.client.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.client.sqlengine.SQLEngineGenericContext;
import com.nortevik.client.sqlengine.dsiext.dataengine.SqlQueryExecutorContext;
import com.nortevik.client.sqlengine.exceptions.SQLEngineException;
import com.nortevik.client.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.nortevik.client.sqlengine.parser.DefaultLimitChecker;
import com.nortevik.client.sqlengine.parser.PTParser;
import com.nortevik.client.sqlengine.parser.parsetree.IPTNode;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages the lifecycle of a native query execution. It is
 * responsible for executing the query, managing fetching, and returning the
 * results.
 */
public class HiveJDBCNativeQueryExecutor implements IQueryExecutor, IExecutorUtility {

    /**
     * Case-insensitive SET statement with no '=' anywhere after the keyword: "SET spark.sql.x"
     * matches, "SET a = 1" does not.
     */
    private static final Pattern SET_DESCR_VALUE = Pattern.compile("(?i)set[^=]*$");
    private ILogger m_logger;
    private IHiveClient m_client;
    private boolean m_isDirectExecuteQuery;
    private ExecutionResults m_results = new ExecutionResults();
    private String m_nativeQuery;
    private ArrayList<ParameterMetadata> m_paramMetadataList;
    private boolean m_isQueryTypeIdentified;
    /**
     * True until the first execution completes. While it is true, executeQuery rewrites the text
     * to its LIMIT 0 form in limit-zero mode.
     */
    private boolean m_isPrepareStage;
    /**
     * True while getMetadataForParameters still has to build the default VARCHAR list.
     */
    private boolean m_isParamPrepareStage;
    /**
     * -2 marks an executor built without query text by the first constructor.
     * getMetadataForParameters returns the cached list only in that state, and getNumParams
     * reports it as 0.
     */
    private int m_parameterCount = -2;
    private boolean m_rowCountIsSet = false;
    private boolean m_upsertQuery = false;
    private boolean m_queryTranslationFailed = false;
    private ConnSettingRequestMap m_requestMap;
    private HiveExecutionContext m_context;
    private IPTNode m_parseTreeRoot = null;
    private SqlQueryExecutorContext m_sqlqueryContext;
    private HiveJDBCStatement m_statement; // Hold the statement for query
    // cancellation.
    private HiveJDBCCommonConnection m_connection;
    private HiveJDBCSettings m_settings;
    /**
     * Holds the context of the last result-set query sent while limit-zero mode is on. execute()
     * closes it before running the real query.
     */
    private HiveExecutionContext m_prepareLimitZeroMetadataQueryContext;

    private boolean m_isRowCountQuery;

    /**
     * Non-null from the start, but returned only while m_parameterCount is still -2.
     */
    ArrayList<ParameterMetadata> m_cachedParameterMetadata = new ArrayList<ParameterMetadata>();

    public static final String DESCRIBE_CASE = "DESCRIBE";
    public static final String DESC_CASE = "DESC";
    public static final String EXPLAIN_CASE = "EXPLAIN";
    public static final String SELECT_CASE = "SELECT";
    public static final String SHOW_CASE = "SHOW";
    public static final String VALUES_UCASE = "VALUES";
    public static final String SET_CASE = "SET";
    public static final String SET_V_CASE = "SET -V";
    public static final String USE_CATALOG_CASE = "USE CATALOG";
    public static final String USE_CASE = "USE";
    public static final String WITH_CASE = "WITH";
    public static final String COMPUTE_CASE = "COMPUTE";
    public static final String FROM_CASE = "FROM";

    public static final String DROP_CASE = "DROP";
    public static final String ALTER_CASE = "ALTER";
    public static final String TRUNCATE_CASE = "TRUNCATE";
    public static final String ABORT_CASE = "ABORT";
    public static final String GRANT_CASE = "GRANT";
    public static final String LOAD_DATA_CASE = "LOAD DATA";
    public static final String INSERT_CASE = "INSERT";
    public static final String UPDATE_CASE = "UPDATE";
    public static final String DELETE_CASE = "DELETE";
    public static final String MERGE_CASE = "MERGE";
    public static final String UPSERT_CASE = "UPSERT";
    public static final String CACHE_CASE = "CACHE";
    public static final String CLEAR_CACHE_CASE = "CLEAR CACHE";
    public static final String COPY_INTO_CASE = "COPY INTO";
    public static final String CREATE_CASE = "CREATE";

    private List<TSparkParameter> m_parameterList = null;

    /**
     * Builds an executor with no query text. The parameter count stays at the -2 sentinel, and the
     * query type is decided by the first executeQuery.
     */
    public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client, HiveJDBCStatement statement,
                                       HiveJDBCCommonConnection conn, boolean isDirectExecuteQuery, SqlQueryExecutorContext sqlqueryContext)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger, client);
        m_logger = logger;
        m_client = client;
        m_statement = statement;
        m_connection = conn;
        m_settings = conn.getSettings();
        m_nativeQuery = null;
        m_isQueryTypeIdentified = false;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_sqlqueryContext = sqlqueryContext;
        m_isParamPrepareStage = true;
    }

    /**
     * A result-set query without markers is executed right here, in LIMIT 0 form when limit-zero
     * mode is on. With markers, an empty placeholder stands until execute(), and row-count queries
     * run only in execute().
     */
    public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client, HiveJDBCStatement statement,
                                       String sqlQuery, HiveJDBCCommonConnection conn, boolean isDirectExecuteQuery,
                                       ConnSettingRequestMap requestMap, boolean upsertQuery, boolean isQueryTranslationfailed)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger, client, sqlQuery);
        m_logger = logger;
        m_client = client;
        m_statement = statement;
        m_connection = conn;
        m_settings = conn.getSettings();
        m_nativeQuery = m_settings.m_stripCatalogName ? HiveCommonQueryTranslationUtils.stripCatalogName(sqlQuery,
                m_logger, m_settings, m_connection.getWarningListener()) : sqlQuery;
        m_isQueryTypeIdentified = true;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_isPrepareStage = true;
        m_requestMap = requestMap;

        m_upsertQuery = upsertQuery;
        // Counts markers on the text after any catalog stripping.
        m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);
        m_queryTranslationFailed = isQueryTranslationfailed;
        // Set whether this is an execution that returns rows.
        setIsRowCountResult(m_nativeQuery);
        if (0 < m_parameterCount) {

            // Because we may be a Statement doing only queries or a
            // PreparedStatement doing parameters in it, we store that this is a
            // parameter connection here so we don't have to check again later.
            m_isParamPrepareStage = true;
        }

        // Execute the query to determine the results.
        if (!isRowCountQuery()) {
            if (0 < m_parameterCount) {
                // Use an empty result until the parameters are bound.
                m_results = new ExecutionResults();
                m_results.addResultSet(new DSIEmptyResultSet());

            } else {
                executeQuery(m_nativeQuery);
                // Ends the prepare stage so later executeQuery calls run the text as given instead
                // of the LIMIT 0 form.
                m_isPrepareStage = false;
            }
        } else {
            // m_context is never assigned before this point in the constructor, so this always
            // records -1. execute() replaces it with the real count.
            m_results.addRowCountResult(new DSISimpleRowCountResult(
                    (null == m_context) ? -1 : m_context.m_rowCount));
        }
    }

    /**
     * Keeps the text as given, with no catalog stripping, and never executes here. A -1 row count
     * is stored whatever the classification. upsertQuery is unboxed, so it must not be null.
     */
    public HiveJDBCNativeQueryExecutor(ILogger logger, IHiveClient client, HiveJDBCStatement statement, String sqlQuery,
                                       IPTNode parseTreeRoot, HiveJDBCCommonConnection conn,
                                       boolean isDirectExecuteQuery, ConnSettingRequestMap requestMap, boolean isParamPrepareStage, Boolean upsertQuery)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger, client, sqlQuery);
        m_logger = logger;
        m_client = client;
        m_statement = statement;
        m_connection = conn;
        m_settings = conn.getSettings();
        m_nativeQuery = sqlQuery;

        // Store the parse tree so that we are able to generate HiveQL query in execute() for added logic in case of
        // useNativeQuery being false if needed.
        m_parseTreeRoot = parseTreeRoot;
        m_isQueryTypeIdentified = true;
        m_isDirectExecuteQuery = isDirectExecuteQuery;
        m_isPrepareStage = true;
        m_requestMap = requestMap;
        m_isParamPrepareStage = isParamPrepareStage;
        m_upsertQuery = upsertQuery;
        m_parameterCount = CoreUtils.parameterCounter(m_nativeQuery);

        setIsRowCountResult(m_nativeQuery);
        m_results.addRowCountResult(new DSISimpleRowCountResult(-1));
    }

    @Override
    public void cancelExecute() {
        // Cancel will be done on the HiveJDBCStatement level.
    }

    @Override
    public void clearCancel() {
        // Clear a pending cancel executed on the current query executor.
        LogUtilities.logFunctionEntrance(m_logger);

        // clearCancel will be done on the HiveJDBCStatement level.
        m_statement.clearCancel();
    }

    /**
     * Nothing is kept from pushed data, so there is nothing to clear beyond logging.
     */
    @Override
    public void clearPushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Close the query executor. The Execution Engine will still think it is
        // the owner of all
        // query executors, and will ask them to be closed if the connection is
        // released. In order
        // to prevent the query executor from trying to perform operations on a
        // closed connection,
        // we just won't do anything here.
    }

    @Override
    public void execute(ExecutionContexts executionContexts, IWarningListener executionWarningListener)
            throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException,
            OperationCanceledException
    {
        LogUtilities.logFunctionEntrance(m_logger, executionContexts, executionWarningListener);
        // Runs only with native mode off and a parse tree supplied by the third constructor. The
        // INSERT test is a plain prefix check on the untrimmed text, so leading whitespace or a
        // comment skips this path.
        if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion) && !m_settings.m_useNativeQuery
                && m_settings.m_optimizedInsert && isRowCountQuery() && m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(INSERT_CASE) && null != m_parseTreeRoot) {
            String queryToExecute = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance())
                    .getQueryGenerator().generate(m_parseTreeRoot, m_settings, executionContexts);
            queryToExecute = convertInsertToUpsert(queryToExecute);
            // With parameters there is no fallback, and a failure of the generated query
            // propagates. Without them, the original text is retried unless
            // m_disableTranslatedToOriginalQueryFallback is set.
            if (0 < m_parameterCount) {
                executeRowCountQueryHelper(queryToExecute);
            } else {
                // try doing the attempt with the translated query. If it fails try again with the original query
                try {
                    executeRowCountQueryHelper(queryToExecute);
                } catch (ErrorException e) {
                    e.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                            DSIDriverSingleton.getInstance().getLocale());
                    LogUtilities.logWarning(e, m_logger);
                    LogUtilities.logInfo("trying with native query", m_logger);

                    // Throw the error if we need to.
                    if (m_settings.m_disableTranslatedToOriginalQueryFallback) {
                        throw e;
                    }

                    // Otherwise, retry.
                    executeRowCountQueryHelper(m_nativeQuery);
                }
            }
            // Drops the placeholder count from construction so the results hold one entry, the
            // count of the last statement run.
            m_results.getResults().clear();
            m_results.addRowCountResult(new DSISimpleRowCountResult(m_context.m_rowCount));
        }
        // If the query is row-count query, fire off the statement and
        // return the rows affected count.
        else if (isRowCountQuery()) {
            String queryToExecute = null;
            // In native mode the INSERT is parsed here if no tree was supplied, then regenerated
            // from the tree before running.
            if (m_settings.m_platformVersionUtils.needsInsertOptimization(m_settings.m_serverVersion) && m_settings.m_useNativeQuery && m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(INSERT_CASE)) {
                // Catches Exception, not only translation errors, so a failure while running the
                // generated query also falls back to the original text. queryToExecute is still
                // null in the warning if parsing or generation failed.
                try {

                    // generate HiveQL query from sql query
                    if (null == m_parseTreeRoot) {
                        DefaultLimitChecker limitChecker = new HiveJDBCLimitChecker();
                        limitChecker.initLimitCheckValues(m_statement.getParentConnection());
                        m_parseTreeRoot = PTParser.parse(m_nativeQuery, limitChecker);
                    }
                    if (null == m_parseTreeRoot) {
                        throw SQLEngineExceptionFactory.invalidParseTreeException();
                    }
                    queryToExecute = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance())
                            .getQueryGenerator().generate(m_parseTreeRoot, m_settings, executionContexts);

                    // update the query if required
                    executeRowCountQueryHelper(queryToExecute);
                } catch (Exception e) {

                    // Log a warning about the failed translation.
                    if (e instanceof SQLEngineException) {
                        ((ErrorException) e).loadMessage(SQLEngineGenericContext.getDefaultMsgSource(),
                                m_client.getWarningListener().getLocale());
                        LogUtilities.logWarning(e, m_logger);
                    } else {
                        ErrorException warning = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_TRANSLATION.name(), new String[] {"HY000", queryToExecute, e.getMessage()});
                        warning.initCause(e);

                        LogUtilities.logWarning(warning, m_logger);
                    }
                    // switch to the original query if the conversion fails.
                    if (0 < m_parameterCount) {
                        // The fallback keeps the bound parameters by going through the parameter
                        // path instead of the raw text.
                        executeHelperParameter(executionContexts);
                    } else {
                        executeRowCountQueryHelper(m_nativeQuery);
                    }
                }
            } else if (0 < m_parameterCount) {
                executeHelperParameter(executionContexts);
            } else {
                executeRowCountQueryHelper(m_nativeQuery);
            }
            m_results.getResults().clear();
            // When several contexts are executed, each one overwrites m_context, so only the last
            // statement's count is reported.
            m_results.addRowCountResult(new DSISimpleRowCountResult(m_context.m_rowCount));
        } else if (0 < m_parameterCount) {

            //////////////////////////////////////////////////////////////////////////
            // This is a prepared statement with bound parameters that
            // returns a result set.
            ////////////////////////////////////////////////////////////////////////////
            if (m_settings.m_useNativeQuery &&
                    m_settings.m_enableNativeParameterizedQuery &&
                    m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {

                // Only the first context is used, and a second one raises the batch error. If
                // getParameterList returns null, no statement is sent here.
                Iterator contextIterator = executionContexts.contextIterator();
                List<TSparkParameter> sp = new ArrayList<TSparkParameter>();
                sp = CoreUtils.getParameterList(m_nativeQuery, (ExecutionContext) contextIterator.next());
                // Throw an exception as batches are not supported here.
                if (contextIterator.hasNext()) {
                    throw HiveJDBCCommonDriver.s_HiveMessages
                            .createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());
                }

                if (sp != null) {
                    LogUtilities.logDebug("The spark parameters for parameterized query are  " + sp, m_logger);
                    setParameterList(sp);
                    m_context = m_client.executeStatement(m_nativeQuery, this, m_statement);
                }
            } else {
                m_context = m_client.executeStatement(getQueryWithParametersPopulated(m_nativeQuery,
                        executionContexts), this, m_statement);
            }

            // The cancel is signalled through m_isManualCanceled. The operation is closed and the
            // flag reset before throwing, so the next execution on this executor does not see a
            // stale cancel.
            if (m_context.m_isManualCanceled.get()) {
                // perform operation closure
                m_client.closeOperation(m_context);
                m_context.m_isManualCanceled.set(false);
                // and throw the exception.
                throw new OperationCanceledException(101,
                        HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
            }

            // create result set
            HiveJDBCResultSet result = new HiveJDBCResultSet(m_context, m_client, m_statement, m_connection, m_logger, isRowCountQuery(), m_queryTranslationFailed);
            // start fetching results by opening cursor
            result.openCursor();

            m_results.getResults().clear();
            m_results.addResultSet(result);
        }

        //////////////////////////////////////////////////////////////////////////
        // Otherwise, this is a non-parameterized query returning a result set.
        // With limit-zero metadata the actual query is executed now; otherwise
        // the result from the prepare stage is reused and the query is only
        // executed again if its cursor is no longer open.
        ////////////////////////////////////////////////////////////////////////////
        else {
            // In limit-zero mode the prepare stage ran only the metadata query, so the real query
            // has to run now.
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery) {
                if (null != m_prepareLimitZeroMetadataQueryContext) {
                    // Closes the metadata-only operation before m_context is replaced by the real
                    // one.
                    m_client.closeOperation(m_prepareLimitZeroMetadataQueryContext);
                    m_context = m_client.executeStatement(m_nativeQuery, this, m_statement);
                } else // Only call executestatement if limit zero check query parsing did not fail because
                {
                    // m_context is already set to result of limit zero check query parsing, and should not
                    // call execute statement for it again.
                    if (!m_context.m_isLimitZeroQueryParseFailed) {
                        m_context = m_client.executeStatement(m_nativeQuery, this, m_statement);

                    }
                }
                if (m_context.m_isManualCanceled.get()) {
                    // perform operation closure
                    m_client.closeOperation(m_context);
                    m_context.m_isManualCanceled.set(false);
                    // and throw the exception.
                    throw new OperationCanceledException(101,
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                }
                HiveJDBCResultSet result = new HiveJDBCResultSet(m_context, m_client, m_statement, m_connection, m_logger,
                        isRowCountQuery(), m_queryTranslationFailed);
                result.openCursor();
                m_results.getResults().clear();
                m_results.addResultSet(result);
            } else //query was executed before in prepare stage. reuse that. Or query is non-prepared query.
            {
                // Relies on the first result being the HiveJDBCResultSet created when the second
                // constructor executed the query.
                HiveJDBCResultSet result = (HiveJDBCResultSet) m_results.getResults().get(0).getResult();
                // if manual canceled
                if (null != m_prepareLimitZeroMetadataQueryContext
                        && m_prepareLimitZeroMetadataQueryContext.m_isManualCanceled.get()) {
                    // perform operation closure
                    m_client.closeOperation(m_context);
                    m_context.m_isManualCanceled.set(false);
                    // and throw the exception.
                    throw new OperationCanceledException(101,
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                }

                // A closed cursor means the earlier result was already consumed or closed, so the
                // query runs again. An open cursor is reused as is.
                if (!result.hasOpenCursor()) {
                    executeQuery(m_nativeQuery);
                }
            }

        }
    }

    @Override
    public void finalizePushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        if (null != m_cachedParameterMetadata) {
            if (-2 == m_parameterCount) { // executed as prepareStatement, return
                // the parameter metadata here
                return m_cachedParameterMetadata;
            }
        }
        if (m_parameterCount > 0) { // executed as statement or prepared statement without
            // parameter metadata caching
            if (m_isParamPrepareStage == true) {
                // this may not be the best metadata but is the best the
                // SQLQueryExecutor can give. In this case the driver can only
                // use FIXED SQL types and parameters are ALWAYS input types.
                m_paramMetadataList = new ArrayList<ParameterMetadata>();
                // Builds the default list once, with 1-based indexes and every entry INPUT and
                // VARCHAR. For example, 3 markers give indexes 1, 2 and 3.
                for (int i = 0; i < m_parameterCount; i++) {
                    ParameterMetadata param = new ParameterMetadata(i+1, ParameterType.INPUT, Types.VARCHAR);
                    m_paramMetadataList.add(param);
                }
                // Cleared so later calls return this same list, including any types pushed by
                // pushMappedParamTypes.
                m_isParamPrepareStage = false;
            }
            return m_paramMetadataList;
        } else {
            return new ArrayList<ParameterMetadata>();
        }
    }

    @Override
    public int getNumParams() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // A negative count, the -2 sentinel, is reported as 0.
        if (m_parameterCount >= 0) {
            return m_parameterCount;
        } else {
            return 0;
        }
    }

    @Override
    public ExecutionResults getResults() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // If we have not generated the results yet, do it now.
        if (null == m_results) {
            m_results = new ExecutionResults();
            executeQuery(m_nativeQuery);
        }
        return m_results;
    }

    /**
     * m_paramMetadataList must already exist; getMetadataForParameters creates it when the count
     * is positive. Map keys are 0-based and metadata indexes 1-based. With 3 markers and the map
     * {0: INTEGER, 2: DATE}, the list becomes 1 INTEGER, 2 VARCHAR, 3 DATE. Missing keys and null
     * values default to VARCHAR.
     */
    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> arg0) throws ErrorException {
        // only for parameterized query
        if (m_parameterCount > 0) {

            // clear the cached metadata. We will push new metadata.
            m_paramMetadataList.clear();

            // if null, initialize parameter metadata with default type varchar
            if (null == arg0) {
                for (int i = 0; i < m_parameterCount; i++) {
                    ParameterMetadata param = new ParameterMetadata(i+1, ParameterType.INPUT, Types.VARCHAR);
                    m_paramMetadataList.add(param);
                }
            } else {
                for (int i = 0; i < m_parameterCount; i++) {

                    // assign default type to Map value. Cases are known where Driver auto assigns it to null.
                    TypeMetadata typedata = arg0.get(i);
                    if (null == typedata) {
                        ParameterMetadata param = new ParameterMetadata(i+1, ParameterType.INPUT, Types.VARCHAR);
                        m_paramMetadataList.add(param);
                    } else {

                        // set parameter metadata based on type pushed
                        arg0.get(i).getType();
                        ParameterMetadata param = new ParameterMetadata(i+1, ParameterType.INPUT, typedata, 0L, null,
                                false, Nullable.NULLABLE);
                        m_paramMetadataList.add(param);
                    }
                }
            }
        }
    }

    /**
     * Pushed values are not stored; execute() reads parameter values from the ExecutionContexts.
     */
    @Override
    public void pushParamData(int arg0, ParameterInputValue arg1) throws BadDefaultParamException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, arg0, arg1);
    }

    /*
     * Services shared by other query executors
     */

    public void executeQuery(String sqlQuery) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, sqlQuery);

        // During the prepare stage, fetch the metadata with a LIMIT 0 version
        // of the query.
        String queryToExecute = sqlQuery;
        // Only in the prepare stage of a non-direct statement is the text rewritten to its LIMIT 0
        // form, so preparing fetches metadata without running the full query.
        if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage) {
            queryToExecute = HiveJDBCLimitZeroPreparedStatementMetadataUtils.nativeLimitZeroQueryBuilder(queryToExecute,
                    m_client, m_settings);
        }

        // If the query is row-count query, fire off the statement and close
        // it to get the rows affected count.
        try {
            setIsRowCountResult(queryToExecute);
            if (isRowCountQuery()) {
                executeRowCountQueryHelper(queryToExecute);
            }
            // Otherwise send the query to the server; the result set is
            // created below.
            else {
                executeNonRowCountQueryHelper(queryToExecute);
            }
        } catch (OperationCanceledException oce) {
            // Caught ahead of ErrorException so a cancellation propagates as is, instead of being
            // posted as a warning or retried.
            throw oce;
        } catch (ErrorException e) {
            // add a warning so that if the query is not of the right format,
            // the user gets some info.
            CoreUtils.postWarning(e, m_client.getWarningListener(), WarningCode.GENERAL_WARNING, 101,
                    HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(), m_logger, m_settings.m_suppressWarningsAsDebugLog);
            // If the rewritten metadata query fails during prepare, the original query runs
            // instead and the context is flagged. execute() then reuses this context rather than
            // running the query a second time, and the result set below wraps m_context.
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_isDirectExecuteQuery && m_isPrepareStage) {
                // some query could fail to get limit 0 version parsed. Retry with actual query. Still paging calls will be supported.
                m_context = m_client.executeStatement(sqlQuery, this, m_statement);
                m_context.m_isLimitZeroQueryParseFailed = true;

            } else {
                // if the driver reaches this catch block, then the query is
                // not in successful execution.
                throw e;
            }
        }

        if (m_context.m_isManualCanceled.get()) {
            // perform operation closure
            m_client.closeOperation(m_context);
            m_context.m_isManualCanceled.set(false);
            // and throw the exception.
            throw new OperationCanceledException(101, HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
        }

        if (!m_isQueryTypeIdentified) {
            setIsRowCountResult(queryToExecute);
            m_isQueryTypeIdentified = true;
        }
        m_results.getResults().clear();

        // Create the appropriate kind of result out of the
        // non-parameterized query. If there are rows,
        // create a HiveJDBCResultSet that reads data from the
        // server. If there is no result set,
        // return a rows affected count.
        HiveJDBCResultSet result = null;
        if (!isRowCountQuery()) {
            // While limit-zero mode is on, executeNonRowCountQueryHelper stores every context it
            // creates in m_prepareLimitZeroMetadataQueryContext, so this wraps the context just
            // executed.
            if (m_settings.m_preparedStmtGetMetadataLimitZero && !m_context.m_isLimitZeroQueryParseFailed) {
                result = new HiveJDBCResultSet(m_prepareLimitZeroMetadataQueryContext, m_client, m_statement, m_connection,
                        m_logger, isRowCountQuery(), m_queryTranslationFailed);
            } else {
                result = new HiveJDBCResultSet(m_context, m_client, m_statement, m_connection, m_logger,
                        isRowCountQuery(), m_queryTranslationFailed);
            }
            // start fetching results by opening cursor
            result.openCursor();
            m_results.addResultSet(result);
        } else {
            m_results.addRowCountResult(new DSISimpleRowCountResult(m_context.m_rowCount));
        }
    }

    /**
     * Sets the cached parameter metadata returned by getMetadataForParameters.
     *
     * @param cache:
     *            A list of parameter metadata objects.
     */
    public void setParameterMetadataForPrepareStatement(ArrayList<ParameterMetadata> cache) {
        m_cachedParameterMetadata = cache;
    }

    @Override
    public HiveExecutionContext getExeContext() {
        // Returns a context only once the server has answered the execute request. Before that,
        // getQueryLog and hasMoreLogs pass null.
        if (null != m_context) {
            if (null != m_context.m_executeResponse) {
                return m_context;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public HiveJDBCStatement getStatement() {
        return m_statement;
    }

    @Override
    public void setExeContext(HiveExecutionContext context) {
        m_context = context;
    }

    @Override
    public int getQueryTimeout() throws Exception {
        try {
            // Scales the property by 1000, so 30 returns 30000. Values above 2147483 overflow int.
            return m_statement.getProperty(3).getInt() * 1000;

        } catch (Exception e) {
            throw e;
        }
    }

    public String getYarnATSGuid() {
        if (null != m_context) {
            // Encodes the operation GUID as URL-safe Base64 without padding: '=' is dropped, '+'
            // becomes '-' and '/' becomes '_'. For 16 bytes the 24-character encoding ends in
            // "==", which leaves 22 characters.
            TOperationHandle opHandle = m_context.m_executeResponse.getOperationHandle();
            return new String(Base64.encodeBase64(opHandle.getOperationId().getGuid())).replace("=", "").replace("+",
                    "-").replace("/", "_");
        } else {
            return null;
        }
    }

    public List<String> getQueryLog(boolean retrieveLatestLog, int maxRows) throws ErrorException {
        return m_client.getQueryLog(getExeContext(), retrieveLatestLog, maxRows);
    }

    public boolean hasMoreLogs() {
        return m_client.hasMoreLogs(getExeContext());
    }

    public boolean isRowCountQuery() {
        return m_isRowCountQuery;
    }

    public List<TSparkParameter> getParameterList() {
        return m_parameterList;
    }

    public void setParameterList(List<TSparkParameter> list) {
        m_parameterList = list;
    }
    
    /**
     * Sends a result-set query and leaves the operation open for fetching, unlike the row-count
     * helper, which closes it.
     */
    private void executeNonRowCountQueryHelper(String queryToExecute) throws ErrorException
    {
        // m_hiveAsyncQueryTest forces asynchronous execution on the statement.
        if (m_settings.m_hiveAsyncQueryTest) {
            m_statement.setAsyncExecution(true);
        }

        // Support for setting the Databricks catalog.
        if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(queryToExecute)) {
            // The statement and the catalog update run under the client lock, so another executor
            // sharing this client cannot interleave between them. In this class m_settings is only
            // locked inside m_client; keep that order.
            String newCatalog = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(queryToExecute);

            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalog) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalog;
                    }
                }
            }

        } else {
            // Execute the query.
            m_context = m_client.executeStatement(queryToExecute, this, m_statement);
        }

        // Set whenever the setting is on, including direct execution, not only during prepare.
        if (m_settings.m_preparedStmtGetMetadataLimitZero) {
            // Keep the limit-zero metadata context so it can be closed later.
            m_prepareLimitZeroMetadataQueryContext = m_context;
        }

    }
    
    /**
     * Runs a statement that returns a count and then closes the operation. The count is read
     * afterwards from m_context, which still holds the closed context.
     */
    private void executeRowCountQueryHelper(String queryToExecute) throws ErrorException
    {
        queryToExecute = convertInsertToUpsert(queryToExecute);
        // If we see a USE CATALOG query, execute and immediately close it.
        if (HiveJDBCQueryAnalyserUtils.isUseCatalogStatement(queryToExecute)) {

            String catalogName = HiveJDBCQueryAnalyserUtils.analyzeUseCatalogStatement(queryToExecute);

            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != catalogName) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = catalogName;
                    }
                }
            }

        } else if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(queryToExecute)) {
            String newCatalog = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(queryToExecute);
            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalog) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalog;
                    }
                }
            }

            // Otherwise check for a USE statement.
        } else if (HiveJDBCQueryAnalyserUtils.isUseStatement(queryToExecute)) {

            // Extract the schema named by the USE statement.
            String useStatementSchema = HiveJDBCQueryAnalyserUtils.analyzeUseStatement(queryToExecute);

            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                // Unlike the catalog cases, the schema is updated whenever a name was extracted,
                // regardless of m_trackCatalogFromQueries.
                if (null != useStatementSchema) {
                    synchronized (m_settings) {
                        m_settings.m_Schema = useStatementSchema;
                    }
                }
            }

        } else {
            // Otherwise, just execute the query.
            {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
            }
        }

        // For non-select DDLs and DMLs do a close to get the rows affected
        // correctly.
        m_client.closeOperation(m_context);

    }
    
    /**
     * Same dispatch as the single-argument helper, but in native parameterized mode the bound
     * values are stored first. m_parameterList is never reset afterwards in this class.
     */
    private void executeRowCountQueryHelper(String queryToExecute, List<TSparkParameter> list) throws ErrorException
    {
        queryToExecute = convertInsertToUpsert(queryToExecute);
        // If we see a USE CATALOG query, execute and immediately close it.
        if (HiveJDBCQueryAnalyserUtils.isUseCatalogStatement(queryToExecute)) {

            String catalogName = HiveJDBCQueryAnalyserUtils.analyzeUseCatalogStatement(queryToExecute);

            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != catalogName) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = catalogName;
                    }
                }
            }

        } else if (HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement(queryToExecute)) {
            String newCatalog = HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement(queryToExecute);
            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                if (m_settings.m_trackCatalogFromQueries && null != newCatalog) {
                    synchronized (m_settings) {
                        m_settings.m_catalog = newCatalog;
                    }
                }
            }

            // Otherwise check for a USE statement.
        } else if (HiveJDBCQueryAnalyserUtils.isUseStatement(queryToExecute)) {

            // Extract the schema named by the USE statement.
            String useStatementSchema = HiveJDBCQueryAnalyserUtils.analyzeUseStatement(queryToExecute);

            // Update client settings.
            synchronized (m_client) {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
                if (null != useStatementSchema) {
                    synchronized (m_settings) {
                        m_settings.m_Schema = useStatementSchema;
                    }
                }
            }

        } else {
            if (m_settings.m_useNativeQuery &&
                    m_settings.m_enableNativeParameterizedQuery &&
                    m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
                // Stored before executeStatement, which receives this executor.
                setParameterList(list);
                LogUtilities.logDebug("The spark parameters for parameterized query are  " + list, m_logger);
            }

            // Otherwise, just execute the query.
            {
                m_context = m_client.executeStatement(queryToExecute, this, m_statement);
            }
        }

        // For non-select DDLs and DMLs do a close to get the rows affected
        // correctly.
        m_client.closeOperation(m_context);

    }
    
    private void executeHelperParameter(ExecutionContexts executionContexts) throws ErrorException {
        // Rewrites m_nativeQuery itself, so the stored text stays converted for later executions
        // and prefix checks.
        m_nativeQuery = convertInsertToUpsert(m_nativeQuery);
        Iterator contextIterator = executionContexts.contextIterator();

        // Use parameterized query

        if (m_settings.m_useNativeQuery &&
                m_settings.m_enableNativeParameterizedQuery &&
                m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings)) {
            // One statement per context, which is one server call per batch row. m_context ends up
            // holding the last one.
            while (contextIterator != null && contextIterator.hasNext()) {
                List<TSparkParameter> sp = new ArrayList<TSparkParameter>();
                sp = CoreUtils
                        .getParameterList(m_nativeQuery, (ExecutionContext) contextIterator.next());
                LogUtilities.logDebug("The spark parameters for parameterized query are  " + sp,
                        m_logger);
                executeRowCountQueryHelper(m_nativeQuery, sp);
            }
        }  else if (m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(UPDATE_CASE)) {
            List<String> queryList = getUpdateQueriesWithParametersPopulated(m_nativeQuery,
                    executionContexts);
            for(String query : queryList) {
                executeRowCountQueryHelper(query);
            }
        }
        // Otherwise, for an INSERT or an UPSERT, do it all in one shot.
        else if (m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(INSERT_CASE) || m_nativeQuery.toUpperCase(Locale.ENGLISH).startsWith(UPSERT_CASE)) {
            // All contexts are folded into a single INSERT or UPSERT statement.
            executeRowCountQueryHelper(getInsertQueryWithParametersPopulated(m_nativeQuery, executionContexts));
        } else {
            // Any other statement takes a single context, and a batch throws.
            executeRowCountQueryHelper(getQueryWithParametersPopulated(m_nativeQuery,
                    executionContexts));
        }
    }

    private String getInsertQueryWithParametersPopulated(String parameterizedQuery,
                                                         ExecutionContexts executionContexts) throws ErrorException {
        return CoreUtils.buildInsertQueryWithParameters(parameterizedQuery,
                executionContexts.contextIterator());
    }

    private List<String> getUpdateQueriesWithParametersPopulated(String parameterizedQuery,
                                                                 ExecutionContexts executionContexts) throws ErrorException {
        return CoreUtils.buildUpdateQueryWithParameters(parameterizedQuery,
                executionContexts.contextIterator());
    }

    private static String getQueryWithParametersPopulated(String parameterizedQuery,
                                                          ExecutionContexts executionContexts) throws ErrorException {
        // Get each context.
        Iterator contextIterator = executionContexts.contextIterator();
        // Building the query consumes the first context from this iterator, so anything left over
        // means more than one context was supplied.
        String queryToExecute = CoreUtils.buildQueryWithParameters(parameterizedQuery,
                contextIterator);

        // Batches are not supported here.
        if (contextIterator.hasNext()) {
            throw HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_BATCH_ERR.name());

        }
        return queryToExecute;
    }

    private void setIsRowCountResult(String sqlQuery) {
        LogUtilities.logFunctionEntrance(m_logger, sqlQuery);
        // If we have already made this decision, don't make it again.
        if (m_rowCountIsSet) {
            return;
        }
        m_rowCountIsSet = true;
        // Trim the string and convert to uppercase.
        // Also ignore single line comments at the begining of the query.
        String nativeQueryUpper = ParseQueryUtils.parseCommentsOnSingleQuery(sqlQuery.trim()).toUpperCase(Locale.ENGLISH).trim();

        // With m_cteQueryResultSet set, every WITH query is treated as a result set whatever
        // follows the CTE. Otherwise the CTE is removed and the remaining statement is classified.
        if (nativeQueryUpper.startsWith(WITH_CASE)) {
            if (m_settings.m_cteQueryResultSet) {
                m_isRowCountQuery = false;
                return;
            } else {
                // Remove the with expression from the query.
                nativeQueryUpper = HiveJDBCQueryAnalyserUtils.removeWithExpression(nativeQueryUpper);
            }
        }

        // Find out the offset value where the SQL query text actually starts.
        int currentIndex = 0;
        // Counts leading '(' and whitespace. Only the SELECT and SHOW tests use this offset; for
        // "((SELECT 1))" it is 2.
        for (int i = 0; i < nativeQueryUpper.length(); ++i) {
            char currentChar = nativeQueryUpper.charAt(i);
            if ('(' == currentChar || Character.isWhitespace(currentChar)) {
                currentIndex++;
            } else {
                break;
            }
        }

        // Configured prefixes always return a result set.
        for (String queryPrefix : m_settings.m_nonRowcountQueryPrefixes) {
            // Checked before the DDL and DML list, so a configured prefix overrides it. The
            // comparison is against upper-cased text, so only upper-case prefixes can match.
            if (nativeQueryUpper.startsWith(queryPrefix)) {
                m_isRowCountQuery = false;
                return;
            }
        }

        // Check DDLs and update statements.
        if (nativeQueryUpper.startsWith(DROP_CASE)
                || nativeQueryUpper.startsWith(ALTER_CASE)
                || nativeQueryUpper.startsWith(CREATE_CASE)
                || nativeQueryUpper.startsWith(USE_CASE)
                || nativeQueryUpper.startsWith(TRUNCATE_CASE)
                || nativeQueryUpper.startsWith(ABORT_CASE)
                || nativeQueryUpper.startsWith(GRANT_CASE)
                || nativeQueryUpper.startsWith(LOAD_DATA_CASE)
                || nativeQueryUpper.startsWith(INSERT_CASE)
                || nativeQueryUpper.startsWith(UPDATE_CASE)
                || nativeQueryUpper.startsWith(DELETE_CASE)
                || nativeQueryUpper.startsWith(MERGE_CASE)
                || nativeQueryUpper.startsWith(UPSERT_CASE)
                || nativeQueryUpper.startsWith(CACHE_CASE)
                || nativeQueryUpper.startsWith(CLEAR_CACHE_CASE)
                || nativeQueryUpper.startsWith(COPY_INTO_CASE)) {
            // Reached when the text begins with any listed word. The tests have no word boundary
            // and take priority over the result-set checks below.
            m_isRowCountQuery = true;
            return;
        }

        // For Hive-Spark, we need to use regex to find the SET key/value pair statement
        Matcher matcher = SET_DESCR_VALUE.matcher(sqlQuery);

        // Check queries that return result set
        if (nativeQueryUpper.isEmpty() || nativeQueryUpper.startsWith(SELECT_CASE, currentIndex)
                || nativeQueryUpper.startsWith(DESCRIBE_CASE) || nativeQueryUpper.startsWith(EXPLAIN_CASE)
                || nativeQueryUpper.startsWith(SHOW_CASE, currentIndex)|| nativeQueryUpper.startsWith(VALUES_UCASE)
                || nativeQueryUpper.equals(SET_CASE) || nativeQueryUpper.equals(SET_V_CASE)
                || (m_settings.m_setKeyValueQueryResultSet && nativeQueryUpper.startsWith(SET_CASE))
                || nativeQueryUpper.startsWith(DESC_CASE) || nativeQueryUpper.startsWith(COMPUTE_CASE)
                || nativeQueryUpper.startsWith(FROM_CASE) || matcher.matches()) {
            // An empty query counts as a result set. "SET" and "SET -V" alone always do, but "SET
            // key=value" only with m_setKeyValueQueryResultSet. The DESC test also covers
            // DESCRIBE.
            m_isRowCountQuery = false;
        } else if (HiveJDBCStatement.ExecuteMethodType.EXECUTE_UPDATE == m_statement.getExecuteType()) {
            // If user explicitly calls executeUpdate, we return row count
            m_isRowCountQuery = true;
        } else if (HiveJDBCStatement.ExecuteMethodType.EXECUTE_QUERY == m_statement.getExecuteType()) {
            // If user explicitly calls execute query, we return result set
            m_isRowCountQuery = false;
        } else {
            // Otherwise, decide based on the setting
            m_isRowCountQuery = !m_settings.m_unrecognizedStmtReturnsQueryResult;
        }
    }

    private String convertInsertToUpsert(String query)
    {
        // Replaces the first case-insensitive "INSERT" anywhere in the text, so "insert into t
        // values (1)" becomes "UPSERT into t values (1)".
        if (m_upsertQuery) {
            return query.replaceFirst("(?i)INSERT", "UPSERT");
        }
        return query;
    }
}
