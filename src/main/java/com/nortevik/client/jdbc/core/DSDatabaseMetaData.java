/*
 * Serves java.sql.DatabaseMetaData calls for one DSConnection through the proxy field. Each
 * ResultSet method goes through result(), which passes the JDBC arguments as string restrictions,
 * in argument order, to a new hidden statement. Driver facts come from the parent driver, and
 * product facts come from connection properties or, failing those, from the Hive client. The
 * remaining methods return fixed values, and the database version numbers are parsed from the
 * product version text.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The metadata of a connection, handed out as a java.sql.DatabaseMetaData. Its result sets
 * are metadata results of the data engine of a hidden statement; the rest answers from the
 * driver's and the connection's properties, or with what the server always does (Spark SQL:
 * no transactions, forward-only results, identifiers quoted with backquotes and stored in
 * lower case).
 */
public class DSDatabaseMetaData {
    /**
     * The DatabaseMetaData view of this object, made by DSInvocationHandler.wrap when the object
     * is built.
     */
    final DatabaseMetaData m_proxy = DSInvocationHandler.wrap(DatabaseMetaData.class, this);

    private final DSConnection m_connection;

    /**
     * Only classes in this package can build it. The connection is kept and read on every call,
     * not copied.
     */
    DSDatabaseMetaData(DSConnection connection) {
        m_connection = connection;
    }

    /**
     * Returns the connection's java.sql.Connection proxy, not the DSConnection object itself.
     */
    public Connection getConnection() {
        return m_connection.m_proxy;
    }

    public String getURL() {
        return m_connection.m_url;
    }

    /**
     * Read from the inner connection's settings on each call, so it reflects the m_uid set at that
     * time.
     */
    public String getUserName() {
        return m_connection.m_connection.getSettings().m_uid;
    }

    /**
     * The name and version strings are the parent driver's properties 3 and 5, reached through
     * driver() on each call.
     */
    public String getDriverName() {
        return driver().getProperty(3).getString();
    }

    public String getDriverVersion() {
        return driver().getProperty(5).getString();
    }

    public int getDriverMajorVersion() {
        return driver().getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return driver().getMinorVersion();
    }

    /** @return The connection's property 41, else the server's answer. */
    public String getDatabaseProductName() throws ErrorException {
        // A value set on the connection wins. Only when getProperty returns null is the server
        // asked, and that call can throw ErrorException.
        Variant name = m_connection.m_connection.getProperty(41);
        return (null != name) ? name.getString() : serverInfo().getDbmdProductName();
    }

    /** @return The connection's property 42, else the server's answer. */
    public String getDatabaseProductVersion() throws ErrorException {
        // Same precedence as the product name: the connection's property comes first, then the
        // server.
        Variant version = m_connection.m_connection.getProperty(42);
        return (null != version) ? version.getString() : serverInfo().getDbmdProductVersion();
    }

    /**
     * Parsed from getDatabaseProductVersion, so both version parts follow its connection-first
     * precedence.
     */
    public int getDatabaseMajorVersion() throws ErrorException {
        return databaseVersion(0);
    }

    public int getDatabaseMinorVersion() throws ErrorException {
        return databaseVersion(1);
    }

    /**
     * JDBC 4.2 is reported as fixed numbers and is not read from the driver.
     */
    public int getJDBCMajorVersion() {
        return 4;
    }

    public int getJDBCMinorVersion() {
        return 2;
    }

    /**
     * Takes no restrictions, so the empty varargs array is passed on.
     */
    public ResultSet getCatalogs() throws ErrorException {
        return result(MetadataSourceID.CATALOG_ONLY);
    }

    /**
     * Passes null for both restrictions, the JDBC way of not narrowing by catalog or schema.
     */
    public ResultSet getSchemas() throws ErrorException {
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws ErrorException {
        return result(MetadataSourceID.CATALOG_SCHEMA_ONLY, catalog, schemaPattern);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
        throws ErrorException {
        // The type array is joined into one restriction, so {"TABLE", "VIEW"} becomes
        // "TABLE,VIEW". HiveJDBCTablesMetadataSource splits such text back at commas and trims
        // surrounding blanks. A null array stays null, meaning all types.
        return result(MetadataSourceID.TABLES, catalog, schemaPattern, tablePattern,
            (null == types) ? null : String.join(",", types));
    }

    public ResultSet getTableTypes() throws ErrorException {
        return result(MetadataSourceID.TABLETYPE_ONLY);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
        throws ErrorException {
        return result(MetadataSourceID.COLUMNS, catalog, schemaPattern, tablePattern, columnPattern);
    }

    public ResultSet getTypeInfo() throws ErrorException {
        return result(MetadataSourceID.TYPE_INFO);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionPattern) throws ErrorException {
        return result(MetadataSourceID.FUNCTIONS_JDBC4, catalog, schemaPattern, functionPattern);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws ErrorException {
        return result(MetadataSourceID.PRIMARY_KEYS, catalog, schema, table);
    }

    /**
     * Imported keys are the cross reference with this table on the foreign-key side and the parent
     * side left null.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws ErrorException {
        return getCrossReference(null, null, null, catalog, schema, table);
    }

    /**
     * Exported keys put this table on the primary-key side and leave the foreign-key side null.
     */
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws ErrorException {
        return getCrossReference(catalog, schema, table, null, null, null);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable) throws ErrorException {
        // Parent restrictions come first and foreign ones second, matching how
        // HivePrimaryKeysForeignKeysResult reads the primary-key table and then the foreign-key
        // table.
        return result(MetadataSourceID.FOREIGN_KEYS, parentCatalog, parentSchema, parentTable,
            foreignCatalog, foreignSchema, foreignTable);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern)
        throws ErrorException {
        return result(MetadataSourceID.PROCEDURES, catalog, schemaPattern, procedurePattern);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
        String columnPattern) throws ErrorException {
        return result(MetadataSourceID.PROCEDURE_COLUMNS, catalog, schemaPattern, procedurePattern, columnPattern);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern)
        throws ErrorException {
        return result(MetadataSourceID.TABLE_PRIVILEGES, catalog, schemaPattern, tablePattern);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern)
        throws ErrorException {
        return result(MetadataSourceID.COLUMN_PRIVILEGES, catalog, schema, table, columnPattern);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionPattern,
        String columnPattern) throws ErrorException {
        return result(MetadataSourceID.FUNCTION_COLUMNS_JDBC4, catalog, schemaPattern, functionPattern, columnPattern);
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tablePattern,
        String columnPattern) throws ErrorException {
        return result(MetadataSourceID.PSEUDO_COLUMNS_JDBC41, catalog, schemaPattern, tablePattern, columnPattern);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws ErrorException {
        // Restrictions are strings only, so the two flags become "true" or "false" as the fourth
        // and fifth restrictions.
        return result(MetadataSourceID.STATISTICS, catalog, schema, table, String.valueOf(unique),
            String.valueOf(approximate));
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
        throws ErrorException {
        // The scope goes as its decimal text, for example 2 becomes "2", followed by the nullable
        // flag as text.
        return result(MetadataSourceID.SPECIAL_COLUMNS, catalog, schema, table, String.valueOf(scope),
            String.valueOf(nullable));
    }

    /**
     * Names are quoted with a backquote, and a name is written catalog first with "." separators,
     * as in catalog.schema.table.
     */
    public String getIdentifierQuoteString() { return "`"; }
    public String getSearchStringEscape() { return "\\"; }
    public String getExtraNameCharacters() { return ""; }
    public String getSQLKeywords() { return ""; }
    public String getCatalogTerm() { return "catalog"; }
    public String getSchemaTerm() { return "schema"; }
    public String getProcedureTerm() { return "procedure"; }
    public String getCatalogSeparator() { return "."; }
    public boolean isCatalogAtStart() { return true; }
    public boolean isReadOnly() { return false; }
    public boolean allTablesAreSelectable() { return true; }
    public boolean allProceduresAreCallable() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean nullsAreSortedLow() { return true; }
    public boolean nullsAreSortedHigh() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    /**
     * Identifiers, quoted or not, are reported as stored in lower case and never in mixed or upper
     * case.
     */
    public boolean storesLowerCaseIdentifiers() { return true; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return true; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    /**
     * Transactions are reported absent, so TRANSACTION_NONE is both the default level and the only
     * level accepted.
     */
    public boolean supportsTransactions() { return false; }
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
    public boolean supportsTransactionIsolationLevel(int level) { return Connection.TRANSACTION_NONE == level; }
    /**
     * Only forward-only results are reported.
     */
    public boolean supportsResultSetType(int type) { return ResultSet.TYPE_FORWARD_ONLY == type; }

    /**
     * Both conditions must hold. Forward-only with read-only gives true; any other pair, such as
     * forward-only with updatable, gives false.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency;
    }

    public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public boolean supportsBatchUpdates() { return true; }
    public boolean supportsMultipleResultSets() { return false; }
    public boolean supportsGetGeneratedKeys() { return false; }
    public boolean supportsStoredProcedures() { return false; }
    public boolean supportsSavepoints() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsSchemasInTableDefinitions() { return true; }
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsCatalogsInTableDefinitions() { return true; }
    public boolean supportsCatalogsInDataManipulation() { return true; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsOuterJoins() { return true; }
    public boolean supportsFullOuterJoins() { return true; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }
    public boolean supportsAlterTableWithAddColumn() { return true; }
    public boolean supportsAlterTableWithDropColumn() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public boolean generatedKeyAlwaysReturned() { return false; }

    // The metadata result, made by a hidden statement that it closes.
    private ResultSet result(MetadataSourceID id, String... restrictions) throws ErrorException {
        // Each call makes a fresh statement over this connection, so metadata results do not share
        // a statement with each other or with the application's statements.
        return new DSStatement(m_connection, Statement.class).metadata(id, restrictions);
    }

    /**
     * The driver is reached through the inner connection's parent environment on each call.
     */
    private DSDriver driver() {
        return m_connection.m_connection.getParentEnvironment().getParentDriver();
    }

    /**
     * Asks the Hive client on each call; a server error reaches the caller as ErrorException.
     */
    private IHiveClient.DatabaseMetadataInfo serverInfo() throws ErrorException {
        return m_connection.m_connection.getHiveClient().getDatabaseMetadataInfo();
    }

    // Part 0 (major) or 1 (minor) of the DBMS version, 0 when it has none.
    private int databaseVersion(int part) throws ErrorException {
        // Leading non-digits are removed first, then the rest is split at runs of non-digits.
        // "release 2.10-x" becomes "2.10-x" and then ["2", "10"], because split drops the trailing
        // empty field.
        String[] numbers = getDatabaseProductVersion().replaceFirst("^\\D+", "").split("\\D+");
        // Text with no digits leaves a single empty string, and text with one number has no minor
        // part; both cases give 0. A number too large for int makes parseInt throw
        // NumberFormatException.
        return (part < numbers.length && !numbers[part].isEmpty()) ? Integer.parseInt(numbers[part]) : 0;
    }
}
