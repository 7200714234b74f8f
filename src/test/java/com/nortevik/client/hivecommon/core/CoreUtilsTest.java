/*
 * Checks how CoreUtils binds JDBC parameter values into statements. It can inline them as literals
 * into one query, expand INSERT VALUES and UPDATE batches, or build typed TSparkParameter objects
 * to send apart from the text. It also checks the marker counter and the statement analysis in
 * HiveJDBCQueryAnalyserUtils and ParseQueryUtils. row() builds one ExecutionContext from pairs of
 * type and value, and rows() gives contexts as an iterator, which the binding methods consume one
 * context per statement.
 */
package com.nortevik.client.hivecommon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.nortevik.client.jdbc.utils.ParseQueryUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Parameter markers and their values, and the statement analysis of query text.
 */
class CoreUtilsTest
{
    /**
     * Arguments come in pairs of a java.sql.Types constant and its value; an odd count would read
     * past the end of the array.
     */
    private static ExecutionContext row(Object... typesAndValues)
    {
        ExecutionContext context = new ExecutionContext();
        for (int i = 0; i < typesAndValues.length; i += 2)
        {
            // The type is cast to Integer, which the autoboxed Types constants satisfy.
            context.getInputs().add(new ParameterInputValue((Integer) typesAndValues[i], typesAndValues[i + 1]));
        }
        return context;
    }

    private static Iterator<ExecutionContext> rows(ExecutionContext... contexts)
    {
        // List.of refuses null elements, so every context passed must be non-null.
        return List.of(contexts).iterator();
    }

    @Test
    void countsMarkersOutsideLiteralsIdentifiersAndComments()
    {
        // Only the two bare markers count; those inside single quotes, double quotes and backticks
        // are skipped.
        assertEquals(2, CoreUtils.parameterCounter("SELECT ? , '?', \"?\", `a?` FROM t WHERE x = ?"));
        // The backslash-escaped quote keeps the literal open, and the markers in the line comment
        // and block comment are skipped, leaving 1.
        assertEquals(1, CoreUtils.parameterCounter("SELECT 'it\\'s ?' -- why?\n, ? /* ? */"));
        // A doubled quote stays inside the literal, so its marker is not counted.
        assertEquals(0, CoreUtils.parameterCounter("SELECT 'a''?'"));
        // An unclosed block comment runs to the end of the text.
        assertEquals(0, CoreUtils.parameterCounter("SELECT 1 /* unclosed ?"));
    }

    @Test
    void writesEachTypeAsASparkLiteral() throws ErrorException
    {
        // The first context binds nine values of different types; the second is there to show that
        // only one context is used.
        Iterator<ExecutionContext> contexts = rows(row(Types.VARCHAR, "it's a \\ test", Types.INTEGER, 42,
            Types.DECIMAL, new BigDecimal("1E+2"), Types.BOOLEAN, true, Types.NULL, null,
            Types.DATE, Date.valueOf("2024-02-29"), Types.TIMESTAMP, Timestamp.valueOf("2024-01-02 03:04:05.5"),
            Types.BINARY, new byte[] {1, (byte) 0xAB}, Types.DOUBLE, 2.5), row(Types.INTEGER, 7));
        // The quote is escaped as \' and the backslash doubled; 1E+2 is written as 100; bytes 1
        // and 0xAB become X'01ab' in lower-case hex; the quoted tenth marker is left as text.
        assertEquals("SELECT 'it\\'s a \\\\ test', 42, 100, TRUE, NULL, DATE '2024-02-29', "
            + "TIMESTAMP '2024-01-02 03:04:05.5', X'01ab', 2.5, '?'",
            CoreUtils.buildQueryWithParameters("SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, '?'", contexts));
        // Exactly one context is consumed.
        assertTrue(contexts.hasNext());
        // A DATE value given as a String is still written as a DATE literal.
        assertEquals("DATE '2024-03-01'",
            CoreUtils.buildQueryWithParameters("?", rows(row(Types.DATE, "2024-03-01"))));
        // "? ?" needs two values, but the context left in the iterator has only the INTEGER 7.
        assertThrows(ErrorException.class, () -> CoreUtils.buildQueryWithParameters("? ?", contexts));
    }

    @Test
    void batchesOfInsertsAndUpdates() throws ErrorException
    {
        // Each context becomes one parenthesised tuple, joined by ", "; the null becomes NULL and
        // the trailing comment is kept.
        assertEquals("INSERT INTO t VALUES (1, 'a'), (2, NULL) -- done",
            CoreUtils.buildInsertQueryWithParameters("INSERT INTO t VALUES (?, ?) -- done",
                rows(row(Types.INTEGER, 1, Types.VARCHAR, "a"), row(Types.INTEGER, 2, Types.VARCHAR, null))));
        // The values list is found by balancing parentheses, so the nested (? + 2) and the quoted
        // ')' do not end it, and lower-case keywords are accepted.
        assertEquals("insert into t (a, b) values ((1 + 2), ')')",
            CoreUtils.buildInsertQueryWithParameters("insert into t (a, b) values ((? + 2), ')')",
                rows(row(Types.INTEGER, 1))));
        // An INSERT without a VALUES list is rejected.
        assertThrows(ErrorException.class,
            () -> CoreUtils.buildInsertQueryWithParameters("INSERT INTO t SELECT ?", rows(row(Types.INTEGER, 1))));
        // UPDATE gives one statement per context rather than one merged statement.
        assertEquals(List.of("UPDATE t SET a = 1", "UPDATE t SET a = 2"), CoreUtils.buildUpdateQueryWithParameters(
            "UPDATE t SET a = ?", rows(row(Types.INTEGER, 1), row(Types.INTEGER, 2))));
    }

    @Test
    void sendsParametersApartWithTypesAndText() throws ErrorException
    {
        // Four values for four markers, covering a string, a decimal, a null and bytes.
        List<TSparkParameter> parameters = CoreUtils.getParameterList("SELECT ?, ?, ?, ?", row(Types.VARCHAR, "x",
            Types.DECIMAL, new BigDecimal("0.05"), Types.BIGINT, null, Types.VARBINARY, new byte[] {15}));
        // Ordinals start at 1 and follow marker order.
        assertEquals(List.of(1, 2, 3, 4), parameters.stream().map(TSparkParameter::getOrdinal).toList());
        // The expected DECIMAL(2,2) for 0.05, a BigDecimal of precision 1 and scale 2, shows the
        // precision is not allowed below the scale.
        assertEquals(List.of("STRING", "DECIMAL(2,2)", "BIGINT", "BINARY"),
            parameters.stream().map(TSparkParameter::getType).toList());
        assertEquals("0.05", parameters.get(1).getValue());
        // A null value leaves the value field unset while the type stays BIGINT.
        assertFalse(parameters.get(2).isSetValue());
        // The byte 15 is sent as the two-digit lower-case hex "0f".
        assertEquals("0f", parameters.get(3).getValue());
        // Two markers with one value is an error.
        assertThrows(ErrorException.class, () -> CoreUtils.getParameterList("? ?", row(Types.INTEGER, 1)));
    }

    @Test
    void analysesUseAndCatalogStatements()
    {
        // A leading comment, extra spaces, a backtick-quoted name and a trailing semicolon are all
        // accepted.
        assertTrue(HiveJDBCQueryAnalyserUtils.isUseCatalogStatement("-- c\n use  catalog `my cat`;"));
        // The backticks are removed and the space inside the name is kept.
        assertEquals("my cat", HiveJDBCQueryAnalyserUtils.analyzeUseCatalogStatement("USE CATALOG `my cat`"));
        // USE CATALOG is not taken as a plain USE.
        assertFalse(HiveJDBCQueryAnalyserUtils.isUseStatement("USE CATALOG main"));
        assertTrue(HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement("SET CATALOG 'main'"));
        // The catalog name may also be unquoted, and quotes are removed.
        assertEquals("main", HiveJDBCQueryAnalyserUtils.analyzeSetDatabricksCatalogStatement("set catalog main"));
        // SET of a property is not a catalog statement.
        assertFalse(HiveJDBCQueryAnalyserUtils.isSetDatabricksCatalogStatement("SET spark.x=1"));
        assertEquals("s1", HiveJDBCQueryAnalyserUtils.analyzeUseStatement("USE s1"));
        // For a qualified name, the part after the dot is answered; the backtick-quoted "s.2"
        // stays whole.
        assertEquals("s.2", HiveJDBCQueryAnalyserUtils.analyzeUseStatement("USE DATABASE main.`s.2`"));
        // A lone "schema" after USE is read as the name itself.
        assertEquals("schema", HiveJDBCQueryAnalyserUtils.analyzeUseStatement("use schema"));
        // USER is not USE, so there is no name.
        assertNull(HiveJDBCQueryAnalyserUtils.analyzeUseStatement("USER x"));
        // Two bare words after USE make it no USE statement.
        assertFalse(HiveJDBCQueryAnalyserUtils.isUseStatement("USE a b"));
    }

    @Test
    void removesCommonTableExpressions()
    {
        // Both CTEs, one with a column list, are removed; nested parentheses and the quoted ')'
        // are balanced, leaving the main statement.
        assertEquals("SELECT * FROM A", HiveJDBCQueryAnalyserUtils.removeWithExpression(
            "WITH A AS (SELECT ')' FROM (SELECT 1)), B (X) AS (SELECT 2) SELECT * FROM A"));
        // The main statement may also be an INSERT.
        assertEquals("INSERT INTO T SELECT 1", HiveJDBCQueryAnalyserUtils.removeWithExpression(
            "WITH A AS (SELECT 1) INSERT INTO T SELECT 1"));
        // An unbalanced parenthesis leaves the text unchanged.
        assertEquals("WITH A AS (SELECT 1", HiveJDBCQueryAnalyserUtils.removeWithExpression("WITH A AS (SELECT 1"));
    }

    @Test
    void stripsSemicolonsAndLeadingComments()
    {
        // Repeated trailing semicolons and whitespace are removed, while the ';' inside the
        // literal is kept.
        assertEquals("SELECT ';'", ParseQueryUtils.stripSemiColons("SELECT ';' ; ;\n"));
        // Only leading comments go; "--" inside a block comment does not start a line comment, and
        // the comment after SELECT 1 is kept.
        assertEquals("SELECT 1 -- x\n", ParseQueryUtils.parseCommentsOnSingleQuery(
            " -- a\n/* b -- */ --\nSELECT 1 -- x\n"));
        // An unclosed leading comment leaves nothing.
        assertEquals("", ParseQueryUtils.parseCommentsOnSingleQuery("/* open"));
    }
}
