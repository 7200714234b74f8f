package com.nortevik.client.dsi.dataengine.utilities;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Carries one cell value from a result buffer to the JDBC layer.
 *
 * Each setter keeps its argument as it is given (boxed: TINYINT and SMALLINT as Short,
 * INTEGER and BIGINT as Long, REAL as Float, ...) with the java.sql.Types of the setter;
 * a null argument makes the cell null.
 */
public class DataWrapper
{
    private int m_type = Types.NULL;

    private Object m_value;

    /**
     * @return true when the cell is null.
     */
    public boolean isNull()
    {
        return null == m_value;
    }

    /**
     * @return The value as it was set, null when the cell is null.
     */
    public Object getObject()
    {
        return m_value;
    }

    /**
     * @return The java.sql.Types of what was set.
     */
    public int getType()
    {
        return m_type;
    }

    public void setNull(short type)
    {
        set(type, null);
    }

    public void setTinyInt(short value)
    {
        set(Types.TINYINT, value);
    }

    public void setSmallInt(short value)
    {
        set(Types.SMALLINT, value);
    }

    /**
     * @param value The value; the row-based buffer also passes BIGINT values here.
     */
    public void setInteger(long value)
    {
        set(Types.INTEGER, value);
    }

    public void setBigInt(long value)
    {
        set(Types.BIGINT, value);
    }

    public void setReal(float value)
    {
        set(Types.REAL, value);
    }

    public void setDouble(double value)
    {
        set(Types.DOUBLE, value);
    }

    public void setBoolean(boolean value)
    {
        set(Types.BOOLEAN, value);
    }

    public void setTimestamp(Timestamp value)
    {
        set(Types.TIMESTAMP, value);
    }

    public void setDate(Date value)
    {
        set(Types.DATE, value);
    }

    public void setDecimal(BigDecimal value)
    {
        set(Types.DECIMAL, value);
    }

    public void setChar(String value)
    {
        set(Types.CHAR, value);
    }

    public void setVarChar(String value)
    {
        set(Types.VARCHAR, value);
    }

    public void setBinary(byte[] value)
    {
        set(Types.BINARY, value);
    }

    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }
}
