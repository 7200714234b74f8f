package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.nortevik.client.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A client of one session on a server: runs statements and metadata operations and fetches
 * their results.
 *
 * @param <T> The kind of page that the client fetches results into.
 */
public interface IHiveClient<T extends HiveServer2BaseBuffer>
{
    /**
     * The name and version of the server's database.
     */
    class DatabaseMetadataInfo
    {
        private final String m_productName;
        private final String m_productVersion;

        public DatabaseMetadataInfo(String productName, String productVersion)
        {
            m_productName = productName;
            m_productVersion = productVersion;
        }

        public String getDbmdProductName()
        {
            return m_productName;
        }

        public String getDbmdProductVersion()
        {
            return m_productVersion;
        }
    }

    IWarningListener getWarningListener();

    /**
     * @return The name and version of the server's database.
     * @throws ErrorException If the server can't answer them.
     */
    DatabaseMetadataInfo getDatabaseMetadataInfo() throws ErrorException;

    /**
     * @return The session's current catalog.
     * @throws ErrorException If it can't be found.
     */
    String getCurrentCatalog() throws ErrorException;

    /**
     * @return The session's current schema.
     * @throws ErrorException If it can't be found.
     */
    String getCurrentSchema() throws ErrorException;

    /**
     * Runs a statement and waits until it ends.
     *
     * @param query     The statement's text.
     * @param executor  The executor that runs it: its parameters and timeout; may be null.
     * @param statement The JDBC statement, may be null.
     * @return The state of the operation; its m_isManualCanceled is set when it was canceled.
     * @throws ErrorException If the statement fails.
     */
    HiveExecutionContext executeStatement(String query, IExecutorUtility executor, HiveJDBCStatement statement)
        throws ErrorException;

    /**
     * Cancels an operation that is running, possibly from another thread.
     *
     * @param context The operation.
     * @throws ErrorException If the server refuses.
     */
    void cancelOperation(HiveExecutionContext context) throws ErrorException;

    /**
     * Closes an operation on the server, if it is open.
     *
     * @param context The operation.
     * @throws ErrorException If the server refuses.
     */
    void closeOperation(HiveOperationContext context) throws ErrorException;

    /**
     * Fetches the next page of an operation's results into the row set.
     *
     * @param context The operation.
     * @param rowset  Takes the page and whether more rows follow.
     * @param maxRows The most rows to fetch.
     * @throws ErrorException             If the rows can't be fetched.
     * @throws OperationCanceledException If the operation was canceled.
     */
    void fetchNRows(HiveOperationContext context, RowsetBuffer<T> rowset, int maxRows)
        throws ErrorException, OperationCanceledException;

    /**
     * @param context           The operation.
     * @param retrieveLatestLog Whether only the log lines since the last call are asked for.
     * @param maxRows           The most lines.
     * @return The server's log lines of the operation.
     * @throws ErrorException If they can't be fetched.
     */
    List<String> getQueryLog(HiveExecutionContext context, boolean retrieveLatestLog, int maxRows)
        throws ErrorException;

    /**
     * @param context The operation.
     * @return Whether the server has log lines of the operation left to fetch.
     */
    boolean hasMoreLogs(HiveExecutionContext context);

    /**
     * Opens a table for the SQL engine that translates queries.
     *
     * @return The table's rows.
     * @throws ErrorException If the table can't be opened.
     */
    DSIExtJResultSet getTable(String catalog, String schema, String table, HiveJDBCStatement statement)
        throws ErrorException;

    /*
     * Metadata operations: each answers an operation whose rows are fetched like a query's.
     * A null restriction or pattern means all.
     */
    HiveExecutionContext executeGetCatalogs() throws ErrorException;

    HiveExecutionContext executeGetSchemas(String catalog, String schemaPattern) throws ErrorException;

    HiveExecutionContext executeGetTables(String catalog, String schemaPattern, String tablePattern,
        List<String> tableTypes) throws ErrorException;

    HiveExecutionContext executeGetTableTypes() throws ErrorException;

    HiveExecutionContext executeGetColumns(String catalog, String schemaPattern, String tablePattern,
        String columnPattern) throws ErrorException;

    HiveExecutionContext executeGetTypeInfo() throws ErrorException;

    HiveExecutionContext executeGetFunctions(String catalog, String schemaPattern, String functionPattern)
        throws ErrorException;

    HiveExecutionContext executeGetPrimaryKeys(String catalog, String schema, String table) throws ErrorException;

    HiveExecutionContext executeGetCrossReference(String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable) throws ErrorException;

    /**
     * Reads the schemas of a getSchemas call from the server.
     *
     * @param literalRestrictions The restrictions that are literal values: the catalog.
     * @param restrictionPatterns The catalog and the schema name pattern.
     * @param statement           The statement.
     * @return The schemas, with their catalogs.
     * @throws ErrorException If the server can't answer.
     */
    ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(Map<MetadataSourceColumnTag, String> literalRestrictions,
        ArrayList<String> restrictionPatterns, HiveJDBCStatement statement) throws ErrorException;

    /**
     * @return true when the server calls catalogs schemas and schemas catalogs.
     */
    boolean isSwitchRestrict();

    /**
     * Closes the session and the transport.
     *
     * @throws ErrorException If the session can't be closed.
     */
    void disconnect() throws ErrorException;
}
