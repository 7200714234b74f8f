/*
 * Builds Arrow record batches in memory and hands them to ArrowBuffer, either in a fetch response,
 * serialized as the server would send them (plain or LZ4-framed), or as a complete Arrow stream
 * file. It then checks that every cell reads back as the expected JDBC value. Column c has Thrift
 * type IDS[c] and is read as TYPES[c]. fill writes, and expected computes, the same value from a
 * row number counted across the whole page, so a batch starting at row 2 continues the sequence.
 * Odd rows stay null. The Arrow types come from the buffer itself, so a buffer is created before
 * its test data.
 */
package com.nortevik.client.spark.arrow;

import static java.sql.Types.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.arrow.memory.RootAllocator;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.*;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.ArrowStreamWriter;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.WriteChannel;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.MessageSerializer;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.Field;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.FieldType;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.Schema;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameOutputStream;
import com.nortevik.client.spark.core.SparkJDBCServerVersionUtils;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class ArrowBufferTest
{
    /**
     * One column per Thrift type, and fill casts vectors by position, so this order must match
     * both fill and the array in expected.
     */
    private static final TTypeId[] IDS = { TTypeId.NULL_TYPE, TTypeId.BOOLEAN_TYPE, TTypeId.TINYINT_TYPE,
        TTypeId.SMALLINT_TYPE, TTypeId.INT_TYPE, TTypeId.BIGINT_TYPE, TTypeId.FLOAT_TYPE, TTypeId.DOUBLE_TYPE,
        TTypeId.DATE_TYPE, TTypeId.TIMESTAMP_TYPE, TTypeId.BINARY_TYPE, TTypeId.DECIMAL_TYPE, TTypeId.STRING_TYPE };

    /**
     * The JDBC type each column is read as in checkRows; the null column is requested as BOOLEAN.
     */
    private static final short[] TYPES = { BOOLEAN, BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, REAL, DOUBLE, DATE,
        TIMESTAMP, BINARY, DECIMAL, VARCHAR };

    /**
     * The microsecond fraction here matches the 123_456 added in fill, so the timestamp check
     * shows that sub-millisecond digits survive.
     */
    private static final Instant T0 = Instant.parse("2024-01-01T10:00:00.123456Z");

    private final HiveJDBCSettings m_settings = new HiveJDBCSettings();

    private final List<TColumnDesc> m_columns = new ArrayList<>();

    private final RootAllocator m_allocator = new RootAllocator();

    ArrowBufferTest()
    {
        // getData receives these settings, and they need a server version helper set before the
        // first read.
        m_settings.m_platformVersionUtils = new SparkJDBCServerVersionUtils();
        for (int c = 0; c < IDS.length; c++)
        {
            // Each column is a single primitive type entry, with 1-based positions c + 1.
            TTypeDesc type = new TTypeDesc(Arrays.asList(TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(IDS[c]))));
            m_columns.add(new TColumnDesc("c" + c, type, c + 1));
        }
    }

    /** Rows 1 and 3 (of the whole page) are null. */
    private static boolean isNullRow(int row)
    {
        return 1 == row % 2;
    }

    private static Object expected(int c, int row)
    {
        // The array is indexed by column, so for row 2 column 1 gives true (2 % 4 == 0), column 5
        // gives 20_000_000_000 and column 11 gives 2.50. The decimal is built from a string, so it
        // keeps scale 2, and deepEquals on BigDecimal compares scale too.
        return new Object[] { null, 0 == row % 4, (short) row, (short) (row * 100), (long) (row * 1000),
            row * 10_000_000_000L, row + 0.5f, row + 0.25, Date.valueOf(LocalDate.of(2024, 1, 1 + row)),
            Timestamp.from(T0.plusSeconds(row)), new byte[] { (byte) row, 1 }, new BigDecimal(row + ".50"),
            "s" + row + "\u00e9" }[c];
    }

    /** A root with the buffer's schema holding the page's rows from..from+count-1. */
    private VectorSchemaRoot root(ArrowBuffer buffer, int from, int count) throws ErrorException
    {
        List<Field> fields = new ArrayList<>();
        for (TTypeId id : IDS)
        {
            // The fields must be nullable so unset cells can stand for null rows.
            fields.add(new Field(id.name(), new FieldType(true, buffer.getArrowType(id), null), null));
        }
        VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), m_allocator);
        fill(root, from, count);
        return root;
    }

    private static void fill(VectorSchemaRoot root, int from, int count)
    {
        // Reallocates every vector, so a second fill on the same root starts again with all cells
        // null.
        root.allocateNew();
        List<FieldVector> v = root.getFieldVectors();
        for (int i = 0; i < count; i++)
        {
            // row numbers the page and drives the values, while i is the index within this batch.
            int row = from + i;
            if (isNullRow(row))
            {
                continue; // unset cells are null
            }
            ((BitVector) v.get(1)).setSafe(i, (0 == row % 4) ? 1 : 0);
            ((TinyIntVector) v.get(2)).setSafe(i, row);
            ((SmallIntVector) v.get(3)).setSafe(i, row * 100);
            ((IntVector) v.get(4)).setSafe(i, row * 1000);
            ((BigIntVector) v.get(5)).setSafe(i, row * 10_000_000_000L);
            ((Float4Vector) v.get(6)).setSafe(i, row + 0.5f);
            ((Float8Vector) v.get(7)).setSafe(i, row + 0.25);
            ((DateDayVector) v.get(8)).setSafe(i, (int) LocalDate.of(2024, 1, 1 + row).toEpochDay());
            ((TimeStampMicroTZVector) v.get(9)).setSafe(i, (T0.getEpochSecond() + row) * 1_000_000 + 123_456);
            ((VarBinaryVector) v.get(10)).setSafe(i, new byte[] { (byte) row, 1 });
            ((VarCharVector) v.get(11)).setSafe(i, (row + ".50").getBytes(StandardCharsets.UTF_8));
            ((VarCharVector) v.get(12)).setSafe(i, ("s" + row + "\u00e9").getBytes(StandardCharsets.UTF_8));
        }
        // Sets the value count of every vector, including the never-written null column.
        root.setRowCount(count);
    }

    /** An Arrow batch as the server sends it: a serialized record batch message, maybe LZ4-framed. */
    private TSparkArrowBatch batch(ArrowBuffer buffer, int from, int count, boolean compressed) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The resources close in reverse order, and closing the LZ4 stream writes the end of its
        // frame.
        try (VectorSchemaRoot root = root(buffer, from, count);
            ArrowRecordBatch batch = new VectorUnloader(root).getRecordBatch();
            OutputStream out = compressed ? new LZ4FrameOutputStream(bytes) : bytes)
        {
            // Only a record batch message is written, without a schema message.
            MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), batch);
        }
        // The bytes are taken only after the try block, so a compressed frame is complete.
        return new TSparkArrowBatch(java.nio.ByteBuffer.wrap(bytes.toByteArray()), count);
    }

    private static TFetchResultsResp page(List<TSparkArrowBatch> batches)
    {
        // The row set starts at offset 0 with no row-based rows; all data travels in the Arrow
        // batches.
        TRowSet rows = new TRowSet(0, new ArrayList<>());
        rows.setArrowBatches(batches);
        return new TFetchResultsResp(new TStatus(TStatusCode.SUCCESS_STATUS)).setResults(rows);
    }

    /** Reads every cell of the page's rows 0..rows-1 and checks that the page ends there. */
    private void checkRows(ArrowBuffer buffer, int rows) throws Exception
    {
        assertEquals(rows, buffer.getNumRowsInBuffer());
        for (int row = 0; row < rows; row++)
        {
            // Inside the page no further buffer is needed; the check after the loop shows that one
            // is needed at index rows.
            assertFalse(buffer.isGetNextBuffer(row));
            for (int c = 0; c < IDS.length; c++)
            {
                DataWrapper cell = new DataWrapper();
                // Offset 0 and length -1 read the whole value, for which getData reports that
                // nothing more remains.
                assertFalse(buffer.getData(c, 0, -1, cell, row, TYPES[c], null, m_settings));
                Object expected = isNullRow(row) ? null : expected(c, row);
                String where = "row " + row + ", column " + c;
                // deepEquals compares the byte arrays of the binary column by content.
                assertTrue(Objects.deepEquals(expected, cell.getObject()), where);
                if (null == expected)
                {
                    assertEquals(TYPES[c], cell.getType(), where); // a null keeps the type asked for
                }
            }
        }
        assertTrue(buffer.isGetNextBuffer(rows));
    }

    /** A page of rows 0..4 in two batches. */
    private ArrowBuffer twoBatches(boolean compressed) throws Exception
    {
        // The compressed flag must match how the batches were built.
        ArrowBuffer buffer = new ArrowBuffer(null, m_columns, compressed, m_settings);
        // batch needs this buffer's Arrow types, so the buffer exists before it is initialized;
        // the two batches hold rows 0 to 1 and 2 to 4.
        buffer.initializeBuffer(page(Arrays.asList(batch(buffer, 0, 2, compressed), batch(buffer, 2, 3, compressed))));
        return buffer;
    }

    @Test
    void batchesPlainAndCompressedConvertEveryType() throws Exception
    {
        // The same checks run once on plain batches and once on LZ4-framed ones.
        for (boolean compressed : new boolean[] { false, true })
        {
            ArrowBuffer buffer = twoBatches(compressed);
            assertEquals(IDS.length, buffer.getNumColumns());
            checkRows(buffer, 5);
            buffer.close();
        }
    }

    @Test
    void convertsToOtherTypesAndStringColumnSpansAllBatches() throws Exception
    {
        ArrowBuffer buffer = twoBatches(false);
        // Parts of a string, and numbers converted to another type than their vector's.
        DataWrapper cell = new DataWrapper();
        assertTrue(buffer.getData(12, 1, 1, cell, 0, (short) CHAR, null, m_settings));
        assertEquals("0", cell.getObject());
        assertEquals(CHAR, cell.getType());
        // Row 0 of the INT column holds 0 and comes back as a Long when BIGINT is asked for.
        buffer.getData(4, 0, -1, cell, 0, (short) BIGINT, null, m_settings);
        assertEquals(0L, cell.getObject());
        assertEquals(BIGINT, cell.getType());
        // Row 0 of the DOUBLE column holds 0.25, and asked as INTEGER it comes back as the Long 0
        // with the fraction cut off.
        buffer.getData(7, 0, -1, cell, 0, (short) INTEGER, null, m_settings);
        assertEquals(0L, cell.getObject());
        // Row 0 of the boolean column is true and reads as the short 1.
        buffer.getData(1, 0, -1, cell, 0, (short) SMALLINT, null, m_settings);
        assertEquals((short) 1, cell.getObject());
        // The NULL column reads as null whatever type is asked for.
        buffer.getData(0, 0, -1, cell, 0, (short) VARCHAR, null, m_settings);
        assertTrue(cell.isNull());

        // Only string vectors can be returned as a column; an INT column fails with the
        // wrong-vector-type key.
        ErrorException e = assertThrows(ErrorException.class, () -> buffer.getStringColumn(4));
        assertEquals(HiveJDBCMessageKey.ARROW_INCORRECT_VECTOR_TYPE.name(), e.getMessageKey());
        // Calling twice shows the column can be read again; it covers all five rows of both
        // batches, with nulls at rows 1 and 3.
        for (int i = 0; i < 2; i++)
        {
            assertEquals(Arrays.asList("s0\u00e9", null, "s2\u00e9", null, "s4\u00e9"), buffer.getStringColumn(12));
        }
        buffer.close();
    }

    @Test
    void resultFileGivesOnlyTheRowsNeeded() throws Exception
    {
        // The stream holds 5 rows in 2 batches: the page needs 4, across both, or fewer than the first holds.
        for (int needed : new int[] { 4, 1 })
        {
            // The buffer is created first because root needs its Arrow types.
            ArrowBuffer buffer = new ArrowBuffer(null, m_columns, false, m_settings);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // One root serves both batches; start writes the schema, and each writeBatch writes
            // the root's current contents.
            try (VectorSchemaRoot root = root(buffer, 0, 2);
                ArrowStreamWriter writer = new ArrowStreamWriter(root, null, file))
            {
                writer.start();
                writer.writeBatch();
                // Refilling the same root with rows 2 to 4 produces the second batch.
                fill(root, 2, 3);
                writer.writeBatch();
                writer.end();
            }
            // With a result file set and no fetch response, initializeBuffer must take rows from
            // this stream, and no more than m_totalRowsNeeded of them.
            buffer.m_resultFile = file.toByteArray();
            buffer.m_totalRowsNeeded = needed;
            buffer.initializeBuffer(null);
            // checkRows ending at needed shows that rows past the limit are not exposed, whether
            // they sit in the second batch or later in the first.
            checkRows(buffer, needed);
            buffer.close();
        }
    }
}
