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
 * A client of one session on a server: runs statements and metadata operations and fetches their results.
 */
public interface IHiveClient<T extends HiveServer2BaseBuffer>
{
    /**
     * The product name and version as the server reported them, stored unchanged; nothing here
     * rejects null.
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

    DatabaseMetadataInfo getDatabaseMetadataInfo() throws ErrorException;

    String getCurrentCatalog() throws ErrorException;

    String getCurrentSchema() throws ErrorException;

    /**
     * Runs a statement and waits until it ends; the answer's m_isManualCanceled is set when it was canceled.
     */
    HiveExecutionContext executeStatement(String query, IExecutorUtility executor, HiveJDBCStatement statement)
        throws ErrorException;

    /**
     * Cancels a running operation, possibly from another thread.
     */
    void cancelOperation(HiveExecutionContext context) throws ErrorException;

    /**
     * Frees the server side of an operation; fetchNRows already does this after the last page.
     */
    void closeOperation(HiveOperationContext context) throws ErrorException;

    /**
     * Fetches the next page into the row set; the operation is closed once the server has no more rows.
     */
    void fetchNRows(HiveOperationContext context, RowsetBuffer<T> rowset, int maxRows)
        throws ErrorException, OperationCanceledException;

    /**
     * Returns at most maxRows lines of the operation's log.
     */
    List<String> getQueryLog(HiveExecutionContext context, boolean retrieveLatestLog, int maxRows)
        throws ErrorException;

    /**
     * Whether getQueryLog may still have lines to give for this context; it can be polled while
     * the statement runs.
     */
    boolean hasMoreLogs(HiveExecutionContext context);

    /**
     * Opens a table for the SQL engine that translates queries.
     */
    DSIExtJResultSet getTable(String catalog, String schema, String table, HiveJDBCStatement statement)
        throws ErrorException;

    // Metadata operations, fetched like queries; a null restriction or pattern means all.
    HiveExecutionContext executeGetCatalogs() throws ErrorException;

    HiveExecutionContext executeGetSchemas(String catalog, String schemaPattern) throws ErrorException;

    HiveExecutionContext executeGetTables(String catalog, String schemaPattern, String tablePattern,
        List<String> tableTypes) throws ErrorException;

    HiveExecutionContext executeGetColumns(String catalog, String schemaPattern, String tablePattern,
        String columnPattern) throws ErrorException;

    HiveExecutionContext executeGetFunctions(String catalog, String schemaPattern, String functionPattern)
        throws ErrorException;

    /**
     * This and executeGetCrossReference take names rather than patterns.
     */
    HiveExecutionContext executeGetPrimaryKeys(String catalog, String schema, String table) throws ErrorException;

    HiveExecutionContext executeGetCrossReference(String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable) throws ErrorException;

    /**
     * Unlike executeGetSchemas, the rows come back at once instead of as an operation to fetch
     * from.
     */
    ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(Map<MetadataSourceColumnTag, String> literalRestrictions,
        ArrayList<String> restrictionPatterns, HiveJDBCStatement statement) throws ErrorException;

    /**
     * Whether the server calls catalogs schemas and schemas catalogs.
     */
    boolean isSwitchRestrict();

    /**
     * Closes the session and the transport.
     */
    void disconnect() throws ErrorException;
}
