/*
 * Prepares one SQL text in a data engine at construction, then runs that prepared executor with
 * the currently bound values. Setters store typed ParameterInputValues in m_params by 1-based
 * index. Each execute or addBatch snapshots those values into an ExecutionContext. DSStatement.run
 * receives a null sql, so it reuses the prepared executor instead of building a new engine.
 * executeBatch passes every batched context in a single call.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement.ExecuteMethodType;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The JDBC prepared statement, handed out as a java.sql.PreparedStatement: its query is
 * prepared once in its data engine; each execution passes the bound values, one execution
 * context per row of a batch.
 */
public class DSPreparedStatement extends DSStatement {
    /** The java.sql.Types of the values that setObject binds, by class; other values bind as VARCHAR text. */
    private static final Map<Class<?>, Integer> s_types = Map.ofEntries(Map.entry(String.class, Types.VARCHAR),
        Map.entry(Boolean.class, Types.BOOLEAN), Map.entry(Byte.class, Types.TINYINT),
        Map.entry(Short.class, Types.SMALLINT), Map.entry(Integer.class, Types.INTEGER),
        Map.entry(Long.class, Types.BIGINT), Map.entry(Float.class, Types.REAL), Map.entry(Double.class, Types.DOUBLE),
        Map.entry(BigDecimal.class, Types.DECIMAL), Map.entry(Date.class, Types.DATE), Map.entry(Time.class, Types.TIME),
        Map.entry(Timestamp.class, Types.TIMESTAMP), Map.entry(byte[].class, Types.BINARY));

    /** The bound values, by parameter index from 0. */
    private final List<ParameterInputValue> m_params = new ArrayList<ParameterInputValue>();

    private final List<ExecutionContext> m_batch = new ArrayList<ExecutionContext>();

    DSPreparedStatement(DSConnection connection, String sql) throws ErrorException {
        super(connection, PreparedStatement.class);
        // The engine and executor are set here once; passing a null sql to run later keeps them,
        // while run rejects the inherited execute(String) forms for a prepared statement.
        m_engine = m_statement.createDataEngine();
        m_executor = m_engine.prepare(sql);
    }

    public boolean execute() throws ErrorException {
        return run(null, ExecuteMethodType.EXECUTE, context());
    }

    public ResultSet executeQuery() throws ErrorException {
        return query(run(null, ExecuteMethodType.EXECUTE_QUERY, context()));
    }

    public int executeUpdate() throws ErrorException {
        return (int) executeLargeUpdate();
    }

    public long executeLargeUpdate() throws ErrorException {
        return update(run(null, ExecuteMethodType.EXECUTE_UPDATE, context()));
    }

    public void addBatch() {
        m_batch.add(context());
    }

    public void clearBatch() {
        m_batch.clear();
    }

    /**
     * Runs the query once for all the rows of the batch.
     *
     * @return The row counts: the executor gives one total, which comes first; the other rows answer SUCCESS_NO_INFO.
     */
    public int[] executeBatch() throws ErrorException {
        int[] counts = new int[m_batch.size()];
        if (0 < counts.length) {
            // Example: three batched rows with a reported total of 7 give {7, SUCCESS_NO_INFO,
            // SUCCESS_NO_INFO}; an empty batch runs nothing and returns an empty array.
            long total = update(run(null, ExecuteMethodType.EXECUTE_UPDATE, m_batch.toArray(new ExecutionContext[0])));
            Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
            counts[0] = (int) total;
        }
        // Reached only when the run did not throw, so a batch whose run threw keeps its rows.
        m_batch.clear();
        return counts;
    }

    public void clearParameters() {
        m_params.clear();
    }

    public void setNull(int index, int sqlType) {
        bind(index, sqlType, null);
    }

    public void setObject(int index, Object value, int sqlType) {
        bind(index, sqlType, value);
    }

    public void setObject(int index, Object value) {
        // Lookup is by exact class, so subclasses and unmapped types such as java.util.Date or
        // UUID bind as VARCHAR text from toString; null binds as Types.NULL.
        Integer type = (null == value) ? Integer.valueOf(Types.NULL) : s_types.get(value.getClass());
        bind(index, (null == type) ? Types.VARCHAR : type, (null == type) ? value.toString() : value);
    }

    public void setString(int index, String value) {
        bind(index, Types.VARCHAR, value);
    }

    /**
     * The primitive setters box the value and go through setObject, so an int binds as INTEGER
     * through the type map.
     */
    public void setBoolean(int index, boolean value) {
        setObject(index, value);
    }

    public void setByte(int index, byte value) {
        setObject(index, value);
    }

    public void setShort(int index, short value) {
        setObject(index, value);
    }

    public void setInt(int index, int value) {
        setObject(index, value);
    }

    public void setLong(int index, long value) {
        setObject(index, value);
    }

    public void setFloat(int index, float value) {
        setObject(index, value);
    }

    public void setDouble(int index, double value) {
        setObject(index, value);
    }

    public void setBigDecimal(int index, BigDecimal value) {
        bind(index, Types.DECIMAL, value);
    }

    public void setDate(int index, Date value) {
        bind(index, Types.DATE, value);
    }

    public void setTime(int index, Time value) {
        bind(index, Types.TIME, value);
    }

    public void setTimestamp(int index, Timestamp value) {
        bind(index, Types.TIMESTAMP, value);
    }

    public void setBytes(int index, byte[] value) {
        bind(index, Types.BINARY, value);
    }

    private void bind(int index, int sqlType, Object value) {
        // Parameters are 1-based. For example, binding index 3 into an empty list pads it to three
        // nulls and then fills slot 2. Unbound gaps stay null in later contexts, and an index
        // below 1 fails in List.set.
        while (m_params.size() < index) {
            m_params.add(null);
        }
        m_params.set(index - 1, new ParameterInputValue(sqlType, value));
    }

    private ExecutionContext context() {
        // A fresh context per call copies the current values. bind replaces entries rather than
        // changing them, so binding after addBatch affects only later executions.
        ExecutionContext context = new ExecutionContext();
        context.getInputs().addAll(m_params);
        return context;
    }
}
