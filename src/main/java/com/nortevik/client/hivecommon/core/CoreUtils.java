package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.utils.ParseQueryUtils;
import com.nortevik.client.jdbc.utils.WarningsUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Services of the query executors: warnings, and the parameters of a query, either sent apart
 * from its text or written into it as SQL literals.
 */
public final class CoreUtils
{
    /**
     * Posts an exception as a warning of the message key, its text as the parameter; to the debug log when asDebugLog.
     */
    public static void postWarning(Exception exception, IWarningListener listener, WarningCode code, int componentId,
        String key, ILogger log, boolean asDebugLog)
    {
        // Without a driver the exception keeps the message it has.
        DSDriver driver = DSIDriverSingleton.getInstance();
        if (exception instanceof ErrorException && null != driver)
        {
            ((ErrorException) exception).loadMessage(driver.getMessageSource(), driver.getLocale());
        }
        WarningsUtils.postWarning(new Warning(code, componentId, key, new String[] {exception.getMessage()}),
            listener, log, asDebugLog);
    }

    /**
     * @return The number of '?' parameter markers outside literals, quoted identifiers and comments.
     */
    public static int parameterCounter(String query)
    {
        return getMarkers(query).size();
    }

    /**
     * @return The parameters to send apart from the query: ordinal from 1, Spark type name, the value as text (none
     *         for a NULL). Fewer values than markers is an error.
     */
    public static List<TSparkParameter> getParameterList(String query, ExecutionContext context)
        throws ErrorException
    {
        List<ParameterInputValue> inputs = context.getInputs();
        // Only too few values fail; extra values are still sent as parameters.
        checkParameterCount(parameterCounter(query), inputs.size());
        List<TSparkParameter> parameters = new ArrayList<TSparkParameter>();
        for (ParameterInputValue input : inputs)
        {
            TSparkParameter parameter = new TSparkParameter();
            // Ordinals follow the input order: 1, 2, 3...
            parameter.setOrdinal(parameters.size() + 1);
            parameter.setType(getSparkTypeName(input));
            // A NULL is sent with its type and no value.
            if (!input.isNull())
            {
                parameter.setValue(toText(input.getValue()));
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * @return The query with the values of the next execution context (exactly one is consumed) as SQL literals in
     *         place of its markers. Fewer values than markers is an error.
     */
    public static String buildQueryWithParameters(String query, Iterator contexts) throws ErrorException
    {
        List<Integer> markers = getMarkers(query);
        // With no context left the inputs are empty, which passes only for a query without
        // markers.
        List<ParameterInputValue> inputs = contexts.hasNext()
            ? ((ExecutionContext) contexts.next()).getInputs() : Collections.emptyList();
        checkParameterCount(markers.size(), inputs.size());
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (int i = 0; i < markers.size(); i++)
        {
            // "a = ? AND b = ?" with 5 and "x" gives "a = 5 AND b = 'x'"; extra values are
            // ignored.
            result.append(query, start, markers.get(i)).append(toLiteral(inputs.get(i)));
            // A marker is one character, so the copy resumes just past it.
            start = markers.get(i) + 1;
        }
        return result.append(query.substring(start)).toString();
    }

    /**
     * @param query An INSERT ... VALUES (...) query whose markers are all in the row, else an error.
     * @return One INSERT ... VALUES (...), (...) with a row per execution context (all consumed).
     */
    public static String buildInsertQueryWithParameters(String query, Iterator contexts) throws ErrorException
    {
        int values = ParseQueryUtils.indexOfKeyword(query, "VALUES", 0);
        int open = (values < 0) ? -1 : query.indexOf('(', values);
        // Only whitespace may separate VALUES and '('; values + 6 is just past the keyword.
        int close = (open < 0 || !query.substring(values + 6, open).isBlank())
            ? -1 : ParseQueryUtils.findClosingParenthesis(query, open);
        String row = (close < 0) ? "" : query.substring(open, close + 1);
        // A marker outside the row would be copied without a value, so such a query is refused.
        if (close < 0 || parameterCounter(row) != parameterCounter(query))
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_WRONG_QUERY_FORMAT.name(), query);
        }
        StringBuilder result = new StringBuilder(query.substring(0, open));
        // Runs at least once: with no contexts the row must have no markers. Contexts (1,'a') and
        // (2,'b') on "INSERT INTO t VALUES (?, ?)" give "INSERT INTO t VALUES (1, 'a'), (2, 'b')".
        do
        {
            result.append(buildQueryWithParameters(row, contexts)).append(contexts.hasNext() ? ", " : "");
        }
        while (contexts.hasNext());
        return result.append(query.substring(close + 1)).toString();
    }

    /**
     * @return One query per execution context (all consumed), with its values in place of the markers.
     */
    public static List<String> buildUpdateQueryWithParameters(String query, Iterator contexts) throws ErrorException
    {
        List<String> queries = new ArrayList<String>();
        // No contexts give an empty list.
        while (contexts.hasNext())
        {
            queries.add(buildQueryWithParameters(query, contexts));
        }
        return queries;
    }

    private static List<Integer> getMarkers(String query)
    {
        List<Integer> markers = new ArrayList<Integer>();
        for (int i = 0; i < query.length();)
        {
            // next == i means nothing to skip at i; the max below keeps the scan moving by at
            // least one character.
            int next = ParseQueryUtils.skipLiteralOrComment(query, i);
            if (next == i && '?' == query.charAt(i))
            {
                markers.add(i);
            }
            i = Math.max(next, i + 1);
        }
        return markers;
    }

    private static void checkParameterCount(int markers, int values) throws ErrorException
    {
        if (values < markers)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_PARAMETER_QUERY_BUILD_ERR_NUM_OF_PARAMS_MUST_MATCH.name(),
                String.valueOf(markers), String.valueOf(values));
        }
    }

    // The value as Spark reads it from text: plain decimals, hexadecimal binary.
    private static String toText(Object value)
    {
        // toPlainString turns 1E+3 into "1000"; bytes become lowercase hex, {0x0A, 0xFF} giving
        // "0aff".
        return (value instanceof BigDecimal) ? ((BigDecimal) value).toPlainString()
            : (value instanceof byte[]) ? HexFormat.of().formatHex((byte[]) value) : value.toString();
    }

    // The value as a Spark SQL literal; strings quoted with backslash escapes.
    private static String toLiteral(ParameterInputValue input)
    {
        Object value = input.getValue();
        // Checked first, since a null value fits none of the type tests.
        if (null == value)
        {
            return "NULL";
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof Number)
        {
            return toText(value);
        }
        if (value instanceof byte[])
        {
            return "X'" + toText(value) + "'";
        }
        // Backslashes are doubled before quotes get theirs, so those are not doubled too: O'Brien
        // gives 'O\'Brien'.
        String literal = "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
        // A text value declared as DATE gets the prefix too.
        if (value instanceof Date || Types.DATE == input.getSqlType())
        {
            return "DATE " + literal;
        }
        // java.sql.Timestamp extends java.util.Date, not java.sql.Date, so it does not reach the
        // DATE branch above.
        return (value instanceof Timestamp || Types.TIMESTAMP == input.getSqlType()) ? "TIMESTAMP " + literal : literal;
    }

    private static String getSparkTypeName(ParameterInputValue input)
    {
        // Unlisted types, CHAR and VARCHAR among them, are sent as STRING.
        switch (input.getSqlType())
        {
            case Types.BIT: case Types.BOOLEAN: return "BOOLEAN";
            case Types.TINYINT: return "TINYINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.INTEGER: return "INT";
            case Types.BIGINT: return "BIGINT";
            case Types.REAL: return "FLOAT";
            case Types.FLOAT: case Types.DOUBLE: return "DOUBLE";
            case Types.DATE: return "DATE";
            case Types.TIMESTAMP: return "TIMESTAMP";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "BINARY";
            case Types.NULL: return "VOID";
            case Types.DECIMAL: case Types.NUMERIC:
                if (input.getValue() instanceof BigDecimal)
                {
                    BigDecimal value = (BigDecimal) input.getValue();
                    // A negative scale is raised to 0 without rounding: 1.2E+3 (12, scale -2)
                    // becomes 1200, DECIMAL(4,0).
                    value = (value.scale() < 0) ? value.setScale(0) : value;
                    // The precision may be below the scale: 0.05 has precision 1 and scale 2,
                    // hence DECIMAL(2,2).
                    return "DECIMAL(" + Math.max(value.precision(), value.scale()) + "," + value.scale() + ")";
                }
                // Without a BigDecimal value neither precision nor scale is known.
                return "DECIMAL";
            default: return "STRING";
        }
    }
}
