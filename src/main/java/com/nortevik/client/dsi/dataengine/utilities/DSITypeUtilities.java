package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.exceptions.IncorrectTypeException;
import com.nortevik.client.jdbc.core.DSDriver;

import java.sql.Types;
import java.util.Arrays;

/**
 * Copies the part of a value from an offset, of at most maxSize (negative: all), into a DataWrapper;
 * true when more of the value is left.
 */
public final class DSITypeUtilities
{
    /** The key of the error raised when a value can't be given as the type asked for. */
    public static final String INCORRECT_TYPE_KEY = "INCORRECT_TYPE_ERR";

    /**
     * A null value gives a typed null and false, because nothing of it is left.
     */
    public static boolean outputVarCharStringData(String value, DataWrapper out, long offset, long maxSize)
    {
        if (null == value)
        {
            out.setNull((short) Types.VARCHAR);
            return false;
        }
        // For example, length 10, offset 3 and maxSize 4 give [3, 7), and the method returns true
        // because 7 < 10.
        int[] range = range(value.length(), offset, maxSize);
        out.setVarChar(value.substring(range[0], range[1]));
        return range[1] < value.length();
    }

    public static boolean outputCharStringData(String value, DataWrapper out, long offset, long maxSize)
    {
        if (null == value)
        {
            out.setNull((short) Types.CHAR);
            return false;
        }
        int[] range = range(value.length(), offset, maxSize);
        out.setChar(value.substring(range[0], range[1]));
        return range[1] < value.length();
    }

    public static boolean outputBinary(byte[] value, DataWrapper out, long offset, long maxSize)
    {
        if (null == value)
        {
            out.setNull((short) Types.BINARY);
            return false;
        }
        int[] range = range(value.length, offset, maxSize);
        out.setBinary(Arrays.copyOfRange(value, range[0], range[1]));
        return range[1] < value.length;
    }

    /** Like outputBinary; the target type must be BINARY, VARBINARY or LONGVARBINARY. */
    public static boolean outputBytes(byte[] value, DataWrapper out, long offset, long maxSize, short targetType)
        throws IncorrectTypeException
    {
        // Any other target type raises IncorrectTypeException, naming "binary" and the number of
        // the type asked for.
        switch (targetType)
        {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return outputBinary(value, out, offset, maxSize);
            default:
                throw new IncorrectTypeException(DSDriver.COMMON_COMPONENT_ID, INCORRECT_TYPE_KEY,
                    "binary", String.valueOf(targetType));
        }
    }

    private static int[] range(int length, long offset, long maxSize)
    {
        // A negative offset is treated as 0, and an offset past the end gives an empty part.
        int start = (int) Math.min(Math.max(offset, 0), length);
        // A negative maxSize takes the rest of the value. For example, length 5 and offset 2 give
        // [2, 5).
        int end = (maxSize < 0) ? length : (int) Math.min(length, start + maxSize);
        return new int[] { start, end };
    }
}
