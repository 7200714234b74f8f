/*
 * Answers column questions from a list of DSI ColumnMetadata, turning JDBC's 1-based column
 * numbers into list indexes. Name, type, type name, precision, scale and nullability are read
 * straight from each entry. Class name, display size, signedness and case sensitivity are derived
 * from the java.sql.Types code. The remaining answers are fixed: read-only, searchable, not
 * auto-increment, with empty table, schema and catalog names.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;

/**
 * The columns of a result set, from the DSI result's column metadata, handed out as a
 * java.sql.ResultSetMetaData. Columns are numbered from 1.
 */
public class DSResultSetMetaData {
    final ResultSetMetaData m_proxy = DSInvocationHandler.wrap(ResultSetMetaData.class, this);

    private final List<ColumnMetadata> m_columns;

    DSResultSetMetaData(List<ColumnMetadata> columns) {
        m_columns = columns;
    }

    public int getColumnCount() {
        return m_columns.size();
    }

    public String getColumnName(int column) {
        // Column 1 is the first entry; 0 or a number past getColumnCount fails in List.get.
        return m_columns.get(column - 1).m_name;
    }

    public String getColumnLabel(int column) {
        // No aliases are kept, so the label is always the name.
        return getColumnName(column);
    }

    public int getColumnType(int column) {
        return m_columns.get(column - 1).m_type;
    }

    public String getColumnTypeName(int column) {
        return m_columns.get(column - 1).m_typeName;
    }

    public int getPrecision(int column) {
        return m_columns.get(column - 1).m_precision;
    }

    public int getScale(int column) {
        return m_columns.get(column - 1).m_scale;
    }

    /**
     * @return columnNoNulls, columnNullable or columnNullableUnknown.
     */
    public int isNullable(int column) {
        // The enum's ordinal is returned as is, so its constants must stay in the order
        // columnNoNulls 0, columnNullable 1, columnNullableUnknown 2.
        return m_columns.get(column - 1).m_nullable.ordinal();
    }

    /**
     * @return The name of the class that getObject answers for the column.
     */
    public String getColumnClassName(int column) {
        switch (getColumnType(column)) {
            case Types.BOOLEAN: case Types.BIT: return "java.lang.Boolean";
            // TINYINT and SMALLINT columns are reported as Integer, not Byte or Short.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
            case Types.BIGINT: return "java.lang.Long";
            case Types.REAL: return "java.lang.Float";
            case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
            case Types.DECIMAL: case Types.NUMERIC: return "java.math.BigDecimal";
            case Types.DATE: return "java.sql.Date";
            case Types.TIME: return "java.sql.Time";
            case Types.TIMESTAMP: return "java.sql.Timestamp";
            // "[B" is the JVM name of the byte[] class; any type not listed, such as CHAR or
            // VARCHAR, falls to String.
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
            default: return "java.lang.String";
        }
    }

    /**
     * @return The most characters that a value of the column takes as text.
     */
    public int getColumnDisplaySize(int column) {
        switch (getColumnType(column)) {
            // These are the lengths of the widest text forms: "false" is 5, "-128" 4, "-32768" 6,
            // "-2147483648" 11 and "-9223372036854775808" 20.
            case Types.BOOLEAN: case Types.BIT: return 5;
            case Types.TINYINT: return 4;
            case Types.SMALLINT: return 6;
            case Types.INTEGER: return 11;
            case Types.BIGINT: return 20;
            case Types.REAL: return 14;
            case Types.FLOAT: case Types.DOUBLE: return 24;
            // Precision plus a sign and a decimal point: a DECIMAL(10,2) gives 12.
            case Types.DECIMAL: case Types.NUMERIC: return getPrecision(column) + 2;
            case Types.DATE: return 10;
            // "yyyy-mm-dd hh:mm:ss" is 19 characters; a point and nine fraction digits make 29,
            // while DATE's 10 is the date part alone.
            case Types.TIMESTAMP: return 29;
            // Other types use the declared precision, at least 1 so that a zero precision still
            // gives a usable width.
            default: return Math.max(getPrecision(column), 1);
        }
    }

    public boolean isSigned(int column) {
        switch (getColumnType(column)) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return true;
            default: return false;
        }
    }

    public boolean isCaseSensitive(int column) {
        return "java.lang.String".equals(getColumnClassName(column));
    }

    public boolean isAutoIncrement(int column) {
        return false;
    }

    public boolean isSearchable(int column) {
        return true;
    }

    public boolean isCurrency(int column) {
        return false;
    }

    public boolean isReadOnly(int column) {
        return true;
    }

    public boolean isWritable(int column) {
        return false;
    }

    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    public String getTableName(int column) {
        return "";
    }

    public String getSchemaName(int column) {
        return "";
    }

    public String getCatalogName(int column) {
        return "";
    }
}
