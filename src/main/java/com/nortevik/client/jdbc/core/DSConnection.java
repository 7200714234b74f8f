/*
 * Wraps a DSI connection as a JDBC connection. The driver builds it around a new DSI connection,
 * and it hands out statements and prepared statements that create their own DSI statements from
 * m_connection and log through m_logger. Warnings posted by the DSI connection collect in
 * m_warnings until cleared. Transactions are fixed to auto-commit with no isolation. Close
 * disconnects the DSI connection once; after that createStatement and prepareStatement fail, while
 * the other getters still answer.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The JDBC connection over a connection of the DSI layer, handed out as a java.sql.Connection.
 * The server runs every statement in auto-commit mode, without transactions.
 */
public class DSConnection {
    /**
     * The java.sql.Connection given to callers; the driver's connect and every statement's
     * getConnection return it.
     */
    final Connection m_proxy = DSInvocationHandler.wrap(Connection.class, this);

    /**
     * The DSI connection. Statements call its createStatement, and getCatalog and getSchema read
     * its client on each call rather than caching.
     */
    final HiveJDBCCommonConnection m_connection;

    final String m_url;

    final ILogger m_logger;

    private final DSWarningListener m_warnings = new DSWarningListener();

    /**
     * Created on the first getMetaData call and reused after that, so one metadata object serves
     * the connection.
     */
    private DSDatabaseMetaData m_metadata;

    private boolean m_closed;

    // The DSI connection is not yet established: its warnings are collected here.
    DSConnection(HiveJDBCCommonConnection connection, String url) {
        m_connection = connection;
        m_url = url;
        m_logger = connection.getConnectionLog();
        connection.setWarningListener(m_warnings);
    }

    public Statement createStatement() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkOpen();
        return new DSStatement(this, Statement.class).m_proxy;
    }

    // Results are forward-only and read-only whatever is asked.
    public Statement createStatement(int type, int concurrency) throws ErrorException {
        return createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        checkOpen();
        return (PreparedStatement) new DSPreparedStatement(this, sql).m_proxy;
    }

    public String nativeSQL(String sql) {
        return sql;
    }

    // The server has no transactions.
    public void setAutoCommit(boolean autoCommit) throws ErrorException {
        // Only a request to turn auto-commit off fails; true is accepted and changes nothing.
        if (!autoCommit) {
            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.SET_AUTO_COMMIT_ERROR.name());
        }
    }

    public boolean getAutoCommit() {
        return true;
    }

    // A hint, ignored.
    public void setReadOnly(boolean readOnly) {
    }

    public boolean isReadOnly() {
        return false;
    }

    public int getTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    public String getCatalog() throws ErrorException {
        return m_connection.getHiveClient().getCurrentCatalog();
    }

    public String getSchema() throws ErrorException {
        return m_connection.getHiveClient().getCurrentSchema();
    }

    public DatabaseMetaData getMetaData() {
        if (null == m_metadata) {
            m_metadata = new DSDatabaseMetaData(this);
        }
        return m_metadata.m_proxy;
    }

    public SQLWarning getWarnings() {
        return m_warnings.getWarnings();
    }

    public void clearWarnings() {
        m_warnings.clear();
    }

    public boolean isValid(int timeout) {
        // The timeout is not used: validity is only whether close has been called, with no round
        // trip to the server.
        return !m_closed;
    }

    public boolean isClosed() {
        return m_closed;
    }

    public void close() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_closed) {
            // The connection is marked closed before disconnecting, so a disconnect that throws
            // still leaves it closed and a later close does nothing.
            m_closed = true;
            m_connection.disconnect();
        }
    }

    private void checkOpen() throws ErrorException {
        if (m_closed) {
            throw DSDriver.s_CommonMessages.createGeneralException("OBJECT_CLOSED_ERR", "connection");
        }
    }
}
