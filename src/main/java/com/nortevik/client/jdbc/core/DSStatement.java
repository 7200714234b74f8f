package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContexts;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResult;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.dsi.dataengine.utilities.OrderType;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement.ExecuteMethodType;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCDataEngine;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The JDBC statement over a statement of the DSI layer, handed out as a java.sql.Statement.
 * Each execution makes a data engine, prepares the query in it, runs it and keeps its first
 * result: a result set or a row count.
 */
public class DSStatement {
    final Statement m_proxy;

    final DSConnection m_connection;

    final HiveJDBCStatement m_statement;

    final DSWarningListener m_warnings = new DSWarningListener();

    /** The data engine of the current query, and its executor. */
    HiveJDBCDataEngine m_engine;
    IQueryExecutor m_executor;

    /** The most rows a result set gives, 0 for all. */
    long m_maxRows;
    int m_fetchSize;

    private DSResultSet m_resultSet;
    private long m_updateCount = -1;
    private boolean m_closed;

    DSStatement(DSConnection connection, Class<? extends Statement> iface) throws ErrorException {
        m_connection = connection;
        m_statement = connection.m_connection.createStatement();
        m_statement.setWarningListener(m_warnings);
        m_proxy = DSInvocationHandler.wrap(iface, this);
    }

    public boolean execute(String sql) throws ErrorException {
        return run(sql, ExecuteMethodType.EXECUTE, new ExecutionContext());
    }

    public ResultSet executeQuery(String sql) throws ErrorException {
        return query(run(sql, ExecuteMethodType.EXECUTE_QUERY, new ExecutionContext()));
    }

    public int executeUpdate(String sql) throws ErrorException {
        return (int) executeLargeUpdate(sql);
    }

    public long executeLargeUpdate(String sql) throws ErrorException {
        return update(run(sql, ExecuteMethodType.EXECUTE_UPDATE, new ExecutionContext()));
    }

    public ResultSet getResultSet() {
        return (null == m_resultSet) ? null : m_resultSet.m_proxy;
    }

    public int getUpdateCount() {
        return (int) m_updateCount;
    }

    public long getLargeUpdateCount() {
        return m_updateCount;
    }

    /**
     * @return false: an execution has one result; the current one is closed.
     */
    public boolean getMoreResults() throws ErrorException {
        clearResults();
        return false;
    }

    public boolean getMoreResults(int current) throws ErrorException {
        return getMoreResults();
    }

    public void setQueryTimeout(int seconds) {
        m_statement.setProperty(3, new Variant(Variant.TYPE_UINT32, seconds));
    }

    public int getQueryTimeout() {
        Variant timeout = m_statement.getProperty(3);
        return (null == timeout) ? 0 : timeout.getInt();
    }

    public void cancel() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.m_logger);
        m_statement.cancel();
    }

    public void setMaxRows(int max) {
        m_maxRows = max;
    }

    public int getMaxRows() {
        return (int) m_maxRows;
    }

    public void setLargeMaxRows(long max) {
        m_maxRows = max;
    }

    public long getLargeMaxRows() {
        return m_maxRows;
    }

    public void setFetchSize(int rows) {
        m_fetchSize = rows;
    }

    public int getFetchSize() {
        return m_fetchSize;
    }

    // Ignored: the driver sends queries as they are.
    public void setEscapeProcessing(boolean enable) {
    }

    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public SQLWarning getWarnings() {
        return m_warnings.getWarnings();
    }

    public void clearWarnings() {
        m_warnings.clear();
    }

    public Connection getConnection() {
        return m_connection.m_proxy;
    }

    public boolean isClosed() {
        return m_closed;
    }

    public void close() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.m_logger);
        if (!m_closed) {
            m_closed = true;
            clearResults();
            closeEngine();
            m_statement.close();
        }
    }

    /**
     * Runs a plain statement's query in a new data engine, or with a null sql the prepared query, once per context.
     *
     * @return true when the first result is a result set, false for a row count.
     */
    boolean run(String sql, ExecuteMethodType type, ExecutionContext... contexts) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.m_logger, sql, type);
        checkOpen();
        clearResults();
        m_statement.setExecuteType(type);
        if (null != sql) {
            if (this instanceof DSPreparedStatement) {
                throw DSDriver.s_CommonMessages.createGeneralException("PREPARED_QUERY_ERR");
            }
            closeEngine();
            m_engine = m_statement.createDataEngine();
            m_engine.setDirectExecute();
            m_executor = m_engine.prepare(sql);
        }
        ExecutionContexts all = new ExecutionContexts();
        Arrays.stream(contexts).forEach(all::add);
        m_statement.setCurrentExecutor(m_executor);
        m_executor.execute(all, m_warnings);
        ExecutionResult result = m_executor.getResults().getResults().get(0);
        if (result.isRowCount()) {
            m_updateCount = Math.max(0, result.getRowCount());
            return false;
        }
        m_resultSet = new DSResultSet(this, result.getResult(), false);
        return true;
    }

    /**
     * @return The result set, as executeQuery answers it.
     */
    ResultSet query(boolean isResultSet) throws ErrorException {
        if (!isResultSet) {
            throw DSDriver.s_CommonMessages.createGeneralException("QUERY_NO_RESULT_SET_ERR");
        }
        return m_resultSet.m_proxy;
    }

    /**
     * @return The row count, as executeUpdate answers it; a result set is closed.
     */
    long update(boolean isResultSet) throws ErrorException {
        if (isResultSet) {
            clearResults();
            throw DSDriver.s_CommonMessages.createGeneralException("UPDATE_RESULT_SET_ERR");
        }
        return m_updateCount;
    }

    /**
     * Makes a metadata result in a new data engine of this (hidden) statement, which the result closes.
     *
     * @param restrictions The restrictions, in the order of the DatabaseMetaData method's arguments.
     */
    ResultSet metadata(MetadataSourceID id, String... restrictions) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.m_logger, id, restrictions);
        m_engine = m_statement.createDataEngine();
        m_resultSet = new DSResultSet(this, m_engine.makeNewMetadataResult(id,
            new ArrayList<String>(Arrays.asList(restrictions)), null, null, false, OrderType.JDBC_STANDARD), true);
        return m_resultSet.m_proxy;
    }

    private void clearResults() throws ErrorException {
        if (null != m_resultSet) {
            m_resultSet.close();
            m_resultSet = null;
        }
        m_updateCount = -1;
    }

    private void closeEngine() {
        if (null != m_executor) {
            m_executor.close();
            m_executor = null;
        }
        if (null != m_engine) {
            m_engine.close();
            m_engine = null;
        }
    }

    private void checkOpen() throws ErrorException {
        if (m_closed) {
            throw DSDriver.s_CommonMessages.createGeneralException("OBJECT_CLOSED_ERR", "statement");
        }
    }
}
