/*
 * Reads single cells of Arrow vectors and writes them to JDBC-side DataWrappers. Each reader
 * checks for a null cell first, so a null cell never raises a type error, even in a vector of the
 * wrong kind. The seven numeric setters all funnel into setNumber, where targetType alone, not the
 * method name, picks the conversion. A vector of an unexpected class raises the error built by
 * incorrectVector.
 */
package com.nortevik.client.spark.arrow;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.DateDayVector;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.FieldVector;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.TimeStampMicroTZVector;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.VarBinaryVector;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.VarCharVector;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Reads the cells of Arrow vectors into DataWrappers. A null cell (and every cell of a Null
 * vector) sets null; the numeric setters convert the cell to the target type asked for.
 */
public class ArrowDataRetrievers
{
    private final ILogger m_logger;

    private final Charset m_charset; // decodes VarChar vectors: UTF-8 or the platform's

    public ArrowDataRetrievers(ILogger logger, boolean useUTF8)
    {
        m_logger = logger;
        // The platform charset applies when useUTF8 is false, so decoded text can vary with the
        // JVM's default charset.
        m_charset = useUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
    }

    public String getString(FieldVector vector, int rowIndex) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, rowIndex);
        if (vector.isNull(rowIndex))
        {
            return null;
        }
        if (vector instanceof VarCharVector)
        {
            // The stored bytes are decoded with the charset chosen in the constructor.
            return new String(((VarCharVector) vector).get(rowIndex), m_charset);
        }
        throw incorrectVector(vector, "VarChar");
    }

    /** The bytes of a VarBinary or VarChar cell. */
    public byte[] getBinary(FieldVector vector, int rowIndex) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, rowIndex);
        if (vector.isNull(rowIndex))
        {
            return null;
        }
        if (vector instanceof VarBinaryVector)
        {
            return ((VarBinaryVector) vector).get(rowIndex);
        }
        if (vector instanceof VarCharVector)
        {
            // VarChar bytes come back raw, without charset decoding.
            return ((VarCharVector) vector).get(rowIndex);
        }
        throw incorrectVector(vector, "VarBinary");
    }

    /**
     * Sets the date of a DateDay cell (days since 1970-01-01).
     */
    public void setDate(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, targetType, rowIndex);
        if (vector.isNull(rowIndex))
        {
            out.setNull(targetType);
        }
        else if (vector instanceof DateDayVector)
        {
            // The day count maps directly: 0 is 1970-01-01 and 1 is 1970-01-02. Date.valueOf
            // places that day at midnight in the JVM's default time zone.
            out.setDate(Date.valueOf(LocalDate.ofEpochDay(((DateDayVector) vector).get(rowIndex))));
        }
        else
        {
            throw incorrectVector(vector, "DateDay");
        }
    }

    /**
     * Sets the timestamp of a TimeStampMicroTZ cell (microseconds since the epoch, UTC).
     */
    public void setTimestamp(short targetType, FieldVector vector, int rowIndex, DataWrapper out)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, targetType, rowIndex);
        if (vector.isNull(rowIndex))
        {
            out.setNull(targetType);
        }
        else if (vector instanceof TimeStampMicroTZVector)
        {
            long micros = ((TimeStampMicroTZVector) vector).get(rowIndex);
            // 1,500,000 microseconds becomes 1.5 s after the epoch; the Timestamp keeps the
            // microseconds in its nanosecond field.
            out.setTimestamp(Timestamp.from(Instant.EPOCH.plus(micros, ChronoUnit.MICROS)));
        }
        else
        {
            throw incorrectVector(vector, "TimeStampMicroTZ");
        }
    }

    public void setTinyInt(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        // Like the setters below, this one takes the conversion from targetType: called with
        // Types.INTEGER, it sets an integer.
        setNumber(targetType, vector, rowIndex, out);
    }

    public void setSmallInt(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        setNumber(targetType, vector, rowIndex, out);
    }

    public void setInteger(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        setNumber(targetType, vector, rowIndex, out);
    }

    public void setBigInt(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        setNumber(targetType, vector, rowIndex, out);
    }

    public void setReal(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        setNumber(targetType, vector, rowIndex, out);
    }

    public void setDouble(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        setNumber(targetType, vector, rowIndex, out);
    }

    public void setBoolean(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        setNumber(targetType, vector, rowIndex, out);
    }

    /**
     * Sets a cell of an Int, FloatingPoint or Bit vector as the target type (true is 1 and
     * false 0; as BOOLEAN, any value but 0 is true).
     */
    private void setNumber(short targetType, FieldVector vector, int rowIndex, DataWrapper out) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, targetType, rowIndex);
        // isNull is checked before getObject, so a null cell never reaches the type checks.
        Object value = vector.isNull(rowIndex) ? null : vector.getObject(rowIndex);
        if (null == value)
        {
            out.setNull(targetType);
            return;
        }
        Number number;
        if (value instanceof Number)
        {
            number = (Number) value;
        }
        else if (value instanceof Boolean)
        {
            // Bit vectors yield Booleans, which are turned into 1 or 0 so that every target type
            // can take them.
            number = ((Boolean) value) ? 1 : 0;
        }
        else
        {
            throw incorrectVector(vector, "Int, FloatingPoint or Bit");
        }
        switch (targetType)
        {
            case Types.TINYINT:
                // Narrowing keeps only the low bits: 300 becomes 44, and a double of 3.9 becomes
                // 3.
                out.setTinyInt(number.byteValue());
                break;
            case Types.SMALLINT:
                out.setSmallInt(number.shortValue());
                break;
            case Types.INTEGER:
                out.setInteger(number.intValue());
                break;
            case Types.BIGINT:
                out.setBigInt(number.longValue());
                break;
            case Types.REAL:
                out.setReal(number.floatValue());
                break;
            case Types.DOUBLE:
                out.setDouble(number.doubleValue());
                break;
            default:
                // Every other target type, BOOLEAN included, lands here. 0.5 gives true, and so
                // does NaN, since 0 != NaN; -0.0 gives false.
                out.setBoolean(0 != number.doubleValue());
        }
    }

    private static ErrorException incorrectVector(FieldVector vector, String expected)
    {
        // The message gets the vector's name, the kind that was expected and the class found;
        // callers throw the returned exception.
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.ARROW_INCORRECT_VECTOR_TYPE.name(),
            new String[] { vector.getName(), expected, vector.getClass().getSimpleName() });
    }
}
