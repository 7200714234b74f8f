/*
 * Names each kind of metadata result. DSIMetadataResultSet looks up its columns by these
 * constants, and a constant without a column list there yields a result without columns.
 */
package com.nortevik.client.dsi.dataengine.utilities;

/**
 * The kinds of metadata result, one per DatabaseMetaData call.
 */
public enum MetadataSourceID
{
    CATALOG_ONLY,
    SCHEMA_ONLY,
    CATALOG_SCHEMA_ONLY,
    TABLETYPE_ONLY,
    TABLES,
    COLUMNS,
    TYPE_INFO,
    FUNCTIONS_JDBC4,
    FUNCTION_COLUMNS_JDBC4,
    PROCEDURES,
    PROCEDURE_COLUMNS,
    PRIMARY_KEYS,
    FOREIGN_KEYS,
    COLUMN_PRIVILEGES,
    TABLE_PRIVILEGES,
    STATISTICS,
    SPECIAL_COLUMNS,
    PSEUDO_COLUMNS_JDBC41
}
