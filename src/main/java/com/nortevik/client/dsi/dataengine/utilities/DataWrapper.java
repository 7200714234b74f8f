/*
 * Holds the last value written into one cell, together with the java.sql.Types code of the setter
 * that wrote it. Callers such as the output helpers fill a wrapper through one setter, and the
 * reader then takes the value and the type back together. Each setter goes through set, which
 * replaces both fields at once, so the type and the value always come from the same call. A new
 * wrapper reads as a null of type NULL until a setter runs.
 */
package com.nortevik.client.dsi.dataengine.utilities;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Carries one cell value, as its setter takes it, with the setter's java.sql.Types to the JDBC layer.
 */
public class DataWrapper
{
    /**
     * Starts as Types.NULL so that an unset wrapper reports a null value together with a null
     * type.
     */
    private int m_type = Types.NULL;

    /**
     * Holds the boxed value as the setter got it: setInteger(5) stores a Long 5 with type INTEGER,
     * and setTinyInt stores a Short.
     */
    private Object m_value;

    /**
     * Looks only at the value, so setNull(VARCHAR) is still null while getType reports VARCHAR.
     */
    public boolean isNull()
    {
        return null == m_value;
    }

    public Object getObject()
    {
        return m_value;
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * Keeps the SQL type of the missing value, so a null string and a null binary stay distinct
     * for the reader.
     */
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
     * Takes a long, so the stored object is a Long even though the type reported is INTEGER.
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

    /**
     * Replaces the type and the value together without checking that they agree; every public
     * setter goes through here.
     */
    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }
}
