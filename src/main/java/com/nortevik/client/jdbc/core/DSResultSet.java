package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.function.Function;

/**
 * The JDBC result set over a result of the DSI layer, forward-only and read-only, handed out
 * as a java.sql.ResultSet. A getter reads the cell in full and converts its value as JDBC
 * converts: numbers and text both ways, dates and timestamps both ways, text and bytes.
 */
public class DSResultSet {
    /**
     * The java.sql.ResultSet given to callers. It wraps this instance, and getStatement hands out
     * the statement's counterpart the same way.
     */
    final ResultSet m_proxy = DSInvocationHandler.wrap(ResultSet.class, this);

    private final DSStatement m_statement;
    private final IResultSet m_result;
    private final boolean m_ownsStatement;
    private final List<ColumnMetadata> m_columns;
    /**
     * Counts the rows moved to. It is 0 before the first next() and is checked against the
     * statement's max rows.
     */
    private long m_row;
    private boolean m_afterLast;
    private boolean m_wasNull;
    private boolean m_closed;

    /**
     * @param ownsStatement Whether the statement is a hidden one, closed with this result set.
     */
    DSResultSet(DSStatement statement, IResultSet result, boolean ownsStatement) throws ErrorException {
        m_statement = statement;
        m_result = result;
        m_ownsStatement = ownsStatement;
        m_columns = result.getSelectColumns();
    }

    /**
     * @return false after the last row, or after the statement's max rows.
     */
    public boolean next() throws ErrorException {
        checkOpen();
        // The max-rows test runs before moveToNextRow. With max rows 2, the third call returns
        // false without moving the DSI result. Zero or a negative max means no limit. Once
        // m_afterLast is set, the DSI result is never asked again.
        if (m_afterLast || (0 < m_statement.m_maxRows && m_row >= m_statement.m_maxRows) || !m_result.moveToNextRow()) {
            m_afterLast = true;
            return false;
        }
        m_row++;
        return true;
    }

    public int getRow() {
        // 0 both before the first row and after the last, as JDBC expects.
        return m_afterLast ? 0 : (int) m_row;
    }

    public String getString(int column) throws ErrorException {
        // Bytes are decoded as UTF-8. toPlainString keeps BigDecimal out of exponent form, so 1E+3
        // reads as "1000".
        return get(column, null, "String", v -> (v instanceof byte[]) ? new String((byte[]) v, StandardCharsets.UTF_8)
            : (v instanceof BigDecimal) ? ((BigDecimal) v).toPlainString() : v.toString());
    }

    public boolean getBoolean(int column) throws ErrorException {
        // Text is true only for "1" or "true" in any case, after trimming; other text is false
        // rather than an error. A number is true when nonzero, so 0.5 is true.
        return get(column, false, "boolean", v -> (v instanceof String)
            ? "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim())
            : 0 != number(v).doubleValue());
    }

    /**
     * The narrowing getters wrap rather than fail: 300 reads as 44 here. Fractions are truncated,
     * so 2.9 reads as 2.
     */
    public byte getByte(int column) throws ErrorException {
        return get(column, (byte) 0, "byte", v -> number(v).byteValue());
    }

    public short getShort(int column) throws ErrorException {
        return get(column, (short) 0, "short", v -> number(v).shortValue());
    }

    public int getInt(int column) throws ErrorException {
        return get(column, 0, "int", v -> number(v).intValue());
    }

    public long getLong(int column) throws ErrorException {
        return get(column, 0L, "long", v -> number(v).longValue());
    }

    public float getFloat(int column) throws ErrorException {
        return get(column, 0f, "float", v -> number(v).floatValue());
    }

    public double getDouble(int column) throws ErrorException {
        return get(column, 0d, "double", v -> number(v).doubleValue());
    }

    public BigDecimal getBigDecimal(int column) throws ErrorException {
        return get(column, null, "BigDecimal", v -> {
            Number n = number(v);
            // Double and Float go through toString, so 0.1 becomes 0.1 and not the long binary
            // expansion. Other number kinds go through longValue.
            return (n instanceof BigDecimal) ? (BigDecimal) n : (n instanceof Double || n instanceof Float)
                ? new BigDecimal(n.toString()) : BigDecimal.valueOf(n.longValue());
        });
    }

    public Date getDate(int column) throws ErrorException {
        // For text, only the part before the first space is parsed, so "2024-02-03 04:05:06" gives
        // 2024-02-03.
        return get(column, null, "Date", v -> (v instanceof Date) ? (Date) v
            : (v instanceof java.util.Date) ? new Date(((java.util.Date) v).getTime())
            : Date.valueOf(v.toString().trim().split(" ")[0]));
    }

    public Time getTime(int column) throws ErrorException {
        // Text must be in hh:mm:ss form.
        return get(column, null, "Time", v -> (v instanceof Time) ? (Time) v
            : (v instanceof java.util.Date) ? new Time(((java.util.Date) v).getTime()) : Time.valueOf(v.toString().trim()));
    }

    public Timestamp getTimestamp(int column) throws ErrorException {
        // Text without a space gets midnight added: "2024-02-03" reads as 2024-02-03 00:00:00.
        return get(column, null, "Timestamp", v -> (v instanceof Timestamp) ? (Timestamp) v
            : (v instanceof java.util.Date) ? new Timestamp(((java.util.Date) v).getTime())
            : Timestamp.valueOf(v.toString().trim().contains(" ") ? v.toString().trim() : v.toString().trim() + " 00:00:00"));
    }

    public byte[] getBytes(int column) throws ErrorException {
        // A value that is neither a String nor a byte[] fails the cast and surfaces as
        // CONVERSION_ERR.
        return get(column, null, "byte[]", v -> (v instanceof String)
            ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v);
    }

    /**
     * @return The value as its column's Java class: TINYINT, SMALLINT and INTEGER as Integer,
     *         BIGINT as Long, other values as the result gives them.
     */
    public Object getObject(int column) throws ErrorException {
        // The index is checked here first, so a bad index gives COLUMN_INDEX_ERR and not an
        // exception from the list.
        int type = m_columns.get(checkColumn(column) - 1).m_type;
        return get(column, null, "Object", v -> (Types.TINYINT == type || Types.SMALLINT == type || Types.INTEGER == type)
            ? number(v).intValue() : (Types.BIGINT == type) ? number(v).longValue() : v);
    }

    public boolean wasNull() {
        return m_wasNull;
    }

    /**
     * @return The index from 1 of the column of the label, in any case.
     */
    public int findColumn(String label) throws ErrorException {
        for (int i = 0; i < m_columns.size(); i++) {
            // When two labels differ only in case, the first column wins.
            if (m_columns.get(i).m_name.equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw DSDriver.s_CommonMessages.createGeneralException("COLUMN_LABEL_ERR", label);
    }

    public ResultSetMetaData getMetaData() {
        return new DSResultSetMetaData(m_columns).m_proxy;
    }

    /**
     * @return The statement, or null for a metadata result.
     */
    public Statement getStatement() {
        // A hidden statement is never exposed to the caller.
        return m_ownsStatement ? null : m_statement.m_proxy;
    }

    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    // A hint, ignored.
    public void setFetchSize(int rows) {
    }

    public int getFetchSize() {
        return m_statement.m_fetchSize;
    }

    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Closes the DSI result, and the hidden statement of a metadata result.
     */
    public void close() throws ErrorException {
        // A second close does nothing. m_closed is set first, so if closing the result throws, the
        // result set still counts as closed and the hidden statement stays open.
        if (!m_closed) {
            m_closed = true;
            m_result.close();
            if (m_ownsStatement) {
                m_statement.close();
            }
        }
    }

    /**
     * Reads a cell of the current row and converts a value that is not null.
     *
     * @param ifNull   The answer for a null cell.
     * @param typeName The name of the type converted to, for the error.
     */
    private <T> T get(int column, T ifNull, String typeName, Function<Object, T> conversion) throws ErrorException {
        checkOpen();
        DataWrapper data = new DataWrapper();
        // Offset 0 and length -1 read the whole cell.
        m_result.getData(checkColumn(column) - 1, data, 0, -1);
        Object value = data.getObject();
        // Every getter call resets wasNull, including calls whose conversion then fails.
        m_wasNull = (null == value);
        if (m_wasNull) {
            return ifNull;
        }
        try {
            return conversion.apply(value);
        } catch (RuntimeException e) {
            throw DSDriver.s_CommonMessages.createGeneralException("CONVERSION_ERR", String.valueOf(value), typeName);
        }
    }

    /**
     * @return The value as a number: true is 1, false is 0, text is parsed as a decimal.
     */
    private static Number number(Object value) {
        // Text is trimmed before parsing, so " 12.5 " reads as 12.5. "abc" throws
        // NumberFormatException, which get turns into CONVERSION_ERR.
        return (value instanceof Number) ? (Number) value : (value instanceof Boolean)
            ? (((Boolean) value) ? 1 : 0) : new BigDecimal(value.toString().trim());
    }

    private int checkColumn(int column) throws ErrorException {
        if (column < 1 || column > m_columns.size()) {
            throw DSDriver.s_CommonMessages.createGeneralException("COLUMN_INDEX_ERR",
                String.valueOf(column), String.valueOf(m_columns.size()));
        }
        return column;
    }

    private void checkOpen() throws ErrorException {
        if (m_closed) {
            throw DSDriver.s_CommonMessages.createGeneralException("OBJECT_CLOSED_ERR", "result set");
        }
    }
}
