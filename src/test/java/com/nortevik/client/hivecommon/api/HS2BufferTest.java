/*
 * Checks that the result buffers turn Thrift fetch pages into typed cell values, and the copy and
 * keyword helpers they rely on. Row-based pages go through HS2Buffer, where each TRow holds one
 * value per column. Column-based pages go through HS2v6Buffer, where each column carries a value
 * list plus a null bitmap; the buffer walks the bitmap one row at a time as parseRow is called.
 * The last test turns on conversion in the fetch thread and shows that DECIMAL, TIMESTAMP and DATE
 * text is parsed when the page arrives, not when a cell is read.
 */
package com.nortevik.client.hivecommon.api;

import static java.sql.Types.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.dsi.dataengine.utilities.DSITypeUtilities;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.exceptions.IncorrectTypeException;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.spark.core.SparkJDBCServerVersionUtils;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

class HS2BufferTest
{
    /**
     * An instance field, and JUnit Jupiter makes a new instance for each test by default, so the
     * fetch-thread flag set in one test does not carry over to the others.
     */
    private final HiveJDBCSettings m_settings = new HiveJDBCSettings();

    HS2BufferTest()
    {
        // Every buffer and getData call below is given these settings, so this version helper is
        // in place before any of them runs.
        m_settings.m_platformVersionUtils = new SparkJDBCServerVersionUtils();
    }

    static void assertCell(Object expected, DataWrapper cell, String where)
    {
        // Objects.deepEquals compares arrays by content, so BINARY cells can be checked with the
        // same helper as scalar cells; a null expected value matches only a null object.
        assertTrue(Objects.deepEquals(expected, cell.getObject()), where);
    }

    private static TStringValue str(String value)
    {
        TStringValue result = new TStringValue();
        // An unset TStringValue stands for a null cell, so str(null) builds the empty value rather
        // than setting null.
        return (null == value) ? result : result.setValue(value);
    }

    /** A row of the row-based form; without values every cell is unset, i.e. null. */
    private static TRow row(boolean set)
    {
        // Thirteen cells, in the order of the types array of the row-based test: byte, i16, i32,
        // i64, two doubles (read as REAL and DOUBLE), a boolean, then six strings read as
        // TIMESTAMP, DATE, DECIMAL, CHAR, VARCHAR and BINARY.
        return new TRow(Arrays.asList(
            TColumnValue.byteVal(set ? new TByteValue().setValue((byte) 7) : new TByteValue()),
            TColumnValue.i16Val(set ? new TI16Value().setValue((short) 300) : new TI16Value()),
            TColumnValue.i32Val(set ? new TI32Value().setValue(70000) : new TI32Value()),
            TColumnValue.i64Val(set ? new TI64Value().setValue(1L << 40) : new TI64Value()),
            TColumnValue.doubleVal(set ? new TDoubleValue().setValue(1.5) : new TDoubleValue()),
            TColumnValue.doubleVal(set ? new TDoubleValue().setValue(2.25) : new TDoubleValue()),
            TColumnValue.boolVal(set ? new TBoolValue().setValue(true) : new TBoolValue()),
            TColumnValue.stringVal(str(set ? "2024-02-03 04:05:06.789" : null)),
            TColumnValue.stringVal(str(set ? "2024-02-03" : null)),
            TColumnValue.stringVal(str(set ? "12.340" : null)),
            TColumnValue.stringVal(str(set ? "ab" : null)),
            TColumnValue.stringVal(str(set ? "  hello  " : null)),
            TColumnValue.stringVal(str(set ? "\u00e9" : null))));
    }

    private static TFetchResultsResp page(TRowSet rows)
    {
        // A successful fetch response around the rows, which is the form initializeBuffer takes.
        return new TFetchResultsResp(new TStatus(TStatusCode.SUCCESS_STATUS)).setResults(rows);
    }

    private static TFetchResultsResp page(List<TColumn> columns)
    {
        // The row list stays empty, so the page carries its data only in the columns set next,
        // which is the column-based form.
        TRowSet rows = new TRowSet(0, new ArrayList<>());
        rows.setColumns(columns);
        return page(rows);
    }

    /** Reads the first rows of a column-based page; a null expected value is a null cell. */
    private void checkRows(HS2v6Buffer buffer, short[] types, int rows, IntFunction<Object[]> expected)
        throws Exception
    {
        for (int r = 0; r < rows; r++)
        {
            if (0 < r)
            {
                // Row 0 reads from the start of the bitmap, so only later rows need the buffer
                // moved on first.
                buffer.parseRow(r); // moves the null bitmap position on by one row
            }
            Object[] values = expected.apply(r);
            for (int c = 0; c < types.length; c++)
            {
                DataWrapper cell = new DataWrapper();
                // A false return means the whole value was copied; offset 0 with length -1 asks
                // for all of it.
                assertFalse(buffer.getData(c, 0, -1, cell, r, types[c], null, m_settings));
                assertCell(values[c], cell, "row " + r + ", column " + c);
            }
        }
    }

    @Test
    void rowBasedBufferConvertsEveryTypeAndNulls() throws Exception
    {
        // For example, the byte cell 7 is asked for as TINYINT and the i32 cell 70000 as INTEGER.
        short[] types = { TINYINT, SMALLINT, INTEGER, BIGINT, REAL, DOUBLE, BOOLEAN, TIMESTAMP, DATE, DECIMAL, CHAR,
            VARCHAR, BINARY };
        // The expected Java types show the widening the buffer applies: TINYINT gives Short,
        // INTEGER gives Long, REAL gives Float. CHAR and VARCHAR keep the padding spaces, and
        // BINARY gives the UTF-8 bytes of the text, two bytes for this one accented letter.
        Object[] expected = { (short) 7, (short) 300, 70000L, 1L << 40, 1.5f, 2.25, true,
            Timestamp.valueOf("2024-02-03 04:05:06.789"), Date.valueOf("2024-02-03"), new BigDecimal("12.340"), "ab",
            "  hello  ", "\u00e9".getBytes(StandardCharsets.UTF_8) };
        HS2Buffer buffer = new HS2Buffer(null, m_settings);
        // Row 0 has every value set and row 1 has every value unset, so each column is checked
        // once with a value and once as null.
        buffer.initializeBuffer(page(new TRowSet(0, Arrays.asList(row(true), row(false)))));
        assertEquals(2, buffer.getNumRowsInBuffer());
        assertEquals(13, buffer.getNumColumns());
        // The test expects row index 2, one past the two rows held, to call for another page.
        assertTrue(buffer.isGetNextBuffer(2));

        for (int c = 0; c < types.length; c++)
        {
            DataWrapper cell = new DataWrapper();
            assertFalse(buffer.getData(c, 0, -1, cell, 0, types[c], "SELECT 1", m_settings));
            assertCell(expected[c], cell, "column " + c);
            // The cell carries the requested SQL type, and the null case below keeps it too.
            assertEquals(types[c], cell.getType());
            cell = new DataWrapper();
            // Only the null flag and the type are checked for row 1, not the return value.
            buffer.getData(c, 0, -1, cell, 1, types[c], "SELECT 1", m_settings);
            assertTrue(cell.isNull(), "column " + c);
            assertEquals(types[c], cell.getType());
        }

        // A part of a VARCHAR; DESCRIBE answers are trimmed.
        DataWrapper cell = new DataWrapper();
        // Offset 2, length 3 of "  hello  " gives "hel"; true because characters remain after the
        // part copied.
        assertTrue(buffer.getData(11, 2, 3, cell, 0, (short) VARCHAR, "select 1", m_settings));
        assertEquals("hel", cell.getObject());
        // The query text has a block comment and a line comment before DESCRIBE; the value comes
        // back trimmed to "hello", while with "select 1" above the spaces were kept.
        assertFalse(buffer.getData(11, 0, -1, cell, 0, (short) VARCHAR, " /* a */ -- b\n describe t", m_settings));
        assertEquals("hello", cell.getObject());

        // Column 0 asked for as ARRAY is not converted; getData throws an ErrorException whose key
        // is the data-retrieving error.
        ErrorException e = assertThrows(ErrorException.class,
            () -> buffer.getData(0, 0, -1, new DataWrapper(), 0, (short) ARRAY, null, m_settings));
        assertEquals(HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), e.getMessageKey());
    }

    @Test
    void copiesPartsOfValuesAndFindsTheFirstKeyword() throws Exception
    {
        DataWrapper cell = new DataWrapper();
        // Offset 1, length 3 of "hello" gives "ell", and true because "o" is left.
        assertTrue(DSITypeUtilities.outputVarCharStringData("hello", cell, 1, 3));
        assertEquals("ell", cell.getObject());
        // Offset 3 with length -1 takes the rest, "lo", returns false, and sets the cell type to
        // CHAR.
        assertFalse(DSITypeUtilities.outputCharStringData("hello", cell, 3, -1));
        assertEquals("lo", cell.getObject());
        assertEquals(CHAR, cell.getType());
        // An offset of 9 past the five characters gives an empty string, not an error.
        assertFalse(DSITypeUtilities.outputVarCharStringData("hello", cell, 9, 2));
        assertEquals("", cell.getObject());
        // A null string gives a null cell.
        assertFalse(DSITypeUtilities.outputVarCharStringData(null, cell, 0, -1));
        assertTrue(cell.isNull());
        // Offset 1, length 5 on three bytes is cut to the two bytes left, { 2, 3 }, and returns
        // false because nothing remains.
        assertFalse(DSITypeUtilities.outputBinary(new byte[] { 1, 2, 3 }, cell, 1, 5));
        assertArrayEquals(new byte[] { 2, 3 }, (byte[]) cell.getObject());
        // Length 1 copies { 1 } and returns true because two bytes remain.
        assertTrue(DSITypeUtilities.outputBytes(new byte[] { 1, 2, 3 }, cell, 0, 1, (short) VARBINARY));
        assertArrayEquals(new byte[] { 1 }, (byte[]) cell.getObject());
        // outputBytes refuses VARCHAR as the target type with an IncorrectTypeException that
        // carries INCORRECT_TYPE_KEY.
        IncorrectTypeException e = assertThrows(IncorrectTypeException.class,
            () -> DSITypeUtilities.outputBytes(new byte[] { 1 }, new DataWrapper(), 0, -1, (short) VARCHAR));
        assertEquals(DSITypeUtilities.INCORRECT_TYPE_KEY, e.getMessageKey());

        // queryAnalysis skips line comments, block comments and whitespace, then answers the first
        // keyword in upper case.
        assertEquals("SELECT", HiveJDBCQueryAnalyserUtils.queryAnalysis("-- x\n/* y */\tselect 1"));
        // A comment that never closes leaves no keyword, so the answer is empty, as it is for
        // null.
        assertEquals("", HiveJDBCQueryAnalyserUtils.queryAnalysis("/* only a comment"));
        assertEquals("", HiveJDBCQueryAnalyserUtils.queryAnalysis(null));
    }

    /**
     * Eleven rows, so the null bitmap needs a second byte and the test covers a byte boundary.
     */
    private static final int ROWS = 11;

    /** Null bitmap of rows 0, 7, 8 and 9: the bits run from the low bit up, across byte boundaries. */
    private static final ByteBuffer NULLS = ByteBuffer.wrap(new byte[] { (byte) 0x81, 0x03 });

    /**
     * Must stay in step with NULLS, because the expected values of the column tests are derived
     * from it.
     */
    private static boolean isNullRow(int r)
    {
        return 0 == r || (7 <= r && r <= 9);
    }

    private static <T> List<T> values(IntFunction<T> value)
    {
        // One value for each of the ROWS rows, index r holding row r.
        List<T> result = new ArrayList<>();
        for (int r = 0; r < ROWS; r++)
        {
            result.add(value.apply(r));
        }
        return result;
    }

    private static TColumn strings(IntFunction<String> value)
    {
        // Null rows still hold "" in the value list; only the bitmap marks them null, so a correct
        // result proves the buffer reads the bitmap and not the text.
        return TColumn.stringVal(new TStringColumn(values(r -> isNullRow(r) ? "" : value.apply(r)), NULLS));
    }

    @Test
    void columnBasedBufferReadsTheNullBitmapRowByRow() throws Exception
    {
        // The same doubles column is given twice, read once as REAL (r + 0.5f) and once as DOUBLE.
        TColumn doubles = TColumn.doubleVal(new TDoubleColumn(values(r -> r + 0.5), NULLS));
        // One text column is likewise shared by the VARCHAR and CHAR positions.
        TColumn texts = strings(r -> "v" + r);
        // Each binary value is a window of length 1 into a three-byte array, so the expected { r }
        // shows that only the bytes between position and limit are read.
        List<TColumn> columns = Arrays.asList(
            TColumn.byteVal(new TByteColumn(values(r -> (byte) r), NULLS)),
            TColumn.i16Val(new TI16Column(values(r -> (short) (r * 100)), NULLS)),
            TColumn.i32Val(new TI32Column(values(r -> r * 100), NULLS)),
            TColumn.i32Val(new TI32Column(values(r -> r * 1000), NULLS)),
            TColumn.i64Val(new TI64Column(values(r -> r * 10_000_000_000L), NULLS)),
            doubles,
            doubles,
            TColumn.boolVal(new TBoolColumn(values(r -> 0 == r % 2), NULLS)),
            strings(r -> String.format("2024-01-%02d", r + 1)),
            strings(r -> String.format("2024-01-01 00:00:%02d.5", r)),
            strings(r -> r + ".25"),
            texts,
            texts,
            // a bitmap shorter than the rows: the rows past its end are not null
            TColumn.binaryVal(new TBinaryColumn(values(r -> ByteBuffer.wrap(new byte[] { 9, (byte) r, 9 }, 1, 1)),
                ByteBuffer.wrap(new byte[] { 0x01 }))));
        // Column 2 holds i32 values but is asked for as SMALLINT, and its expected value is still
        // a Long.
        short[] types = { TINYINT, SMALLINT, SMALLINT, INTEGER, BIGINT, REAL, DOUBLE, BOOLEAN, DATE, TIMESTAMP,
            DECIMAL, VARCHAR, CHAR, BINARY };
        // A fresh operation context leaves fetch-thread conversion off, so values are read from
        // the page at getData time.
        HS2v6Buffer buffer = new HS2v6Buffer(null, m_settings, new HiveOperationContext(m_settings));
        buffer.initializeBuffer(page(columns));
        assertEquals(ROWS, buffer.getNumRowsInBuffer());
        assertEquals(types.length, buffer.getNumColumns());
        // The arguments are row then column: column 11 is the text column, row 8 is null by the
        // bitmap, and row 10 is not.
        assertNull(buffer.getString(8, 11));
        assertEquals("v10", buffer.getString(10, 11));

        // All eleven rows are read in order, so the bitmap position is moved across the byte
        // boundary between rows 7 and 8.
        checkRows(buffer, types, ROWS, r -> {
            Object[] expected = { (short) r, (short) (r * 100), (long) (r * 100), (long) (r * 1000),
                r * 10_000_000_000L, r + 0.5f, r + 0.5, 0 == r % 2, Date.valueOf(String.format("2024-01-%02d", r + 1)),
                Timestamp.valueOf(String.format("2024-01-01 00:00:%02d.5", r)), new BigDecimal(r + ".25"), "v" + r,
                "v" + r, new byte[] { (byte) r } };
            // For r = 7 the fill covers indexes 0 to 12, leaving the binary cell as { 7 }; for r =
            // 0 it covers all 14.
            if (isNullRow(r))
            {
                // the binary column's bitmap only covers row 0
                Arrays.fill(expected, 0, (0 == r) ? expected.length : expected.length - 1, null);
            }
            return expected;
        });
    }

    @Test
    void fetchThreadConvertsDecimalTimestampAndDateColumns() throws Exception
    {
        // Set before the context is built, since the context is created from these settings.
        m_settings.m_dataConversionInFetchThread = true;
        HiveOperationContext context = new HiveOperationContext(m_settings);
        // The column types in the context decide which text columns get converted: DECIMAL,
        // TIMESTAMP and DATE.
        context.m_columnTypes = new int[] { INTEGER, DECIMAL, TIMESTAMP, DATE, VARCHAR };
        List<TColumn> columns = Arrays.asList(
            TColumn.i32Val(new TI32Column(values(r -> r), NULLS)),
            strings(r -> "1." + r),
            strings(r -> "2024-05-06T07:08:0" + (r % 10)),
            strings(r -> "2024-05-0" + (1 + r % 9)),
            strings(r -> "t" + r));
        HS2v6Buffer buffer = new HS2v6Buffer(null, m_settings, context);
        buffer.initializeBuffer(page(columns));
        // The values were converted when the page came in: changing the text now changes nothing.
        for (int c = 1; c < 5; c++)
        {
            // Overwrites row 1 of columns 1 to 4 after initializeBuffer. The converted columns
            // keep their earlier values, while the VARCHAR column is read from this list at
            // getData time, so it shows "x".
            columns.get(c).getStringVal().getValues().set(1, "x");
        }
        // Row 0 is null in every column by the bitmap; row 1 gives 1L, 1.1, the 07:08:01 timestamp
        // and the date 2024-05-02, since 1 + 1 % 9 is 2.
        checkRows(buffer, new short[] { INTEGER, DECIMAL, TIMESTAMP, DATE, VARCHAR }, 2, r -> (0 == r) ? new Object[5]
            : new Object[] { 1L, new BigDecimal("1.1"), Timestamp.valueOf("2024-05-06 07:08:01"),
                Date.valueOf("2024-05-02"), "x" });
    }
}
