// A stand-in for a Spark SQL warehouse, for the driver's tests and the README: results and row sets.
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.arrow.memory.*;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.*;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.WriteChannel;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.*;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.DateUnit;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.FloatingPointPrecision;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.TimeUnit;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.*;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameOutputStream;

import java.io.*;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.*;
import java.time.temporal.Temporal;
import java.util.*;
import java.util.function.Function;

/** Results as rows of Java values, and their TTableSchema and TRowSet. */
final class RowSets
{
    /** H2's length of a VARCHAR declared without one: such a column is a Spark STRING. */
    private static final int STRING_LENGTH = 1_000_000_000;

    private static final BufferAllocator s_allocator = new RootAllocator(Long.MAX_VALUE);

    /** A column: its name, its Thrift type and the JDBC type H2 gave it. */
    static final class Col
    {
        final String m_name;
        final TTypeId m_type;
        final int m_jdbcType;

        Col(String name, TTypeId type, int jdbcType)
        {
            m_name = name;
            m_type = type;
            m_jdbcType = jdbcType;
        }

        /** A STRING column. */
        Col(String name)
        {
            this(name, TTypeId.STRING_TYPE, Types.VARCHAR);
        }
    }

    /** A whole result: its columns and its rows. */
    static final class Result
    {
        final List<Col> m_cols;
        final List<Object[]> m_rows = new ArrayList<>();

        Result(List<Col> cols)
        {
            m_cols = cols;
        }

        int index(String name)
        {
            for (int i = 0; i < m_cols.size(); i++)
            {
                if (m_cols.get(i).m_name.equalsIgnoreCase(name))
                {
                    return i;
                }
            }
            return -1;
        }

        /** Reads all rows of an H2 result set, closing it; timestamps with a zone go to {@code zone}. */
        static Result read(ResultSet rs, ZoneId zone) throws SQLException
        {
            try (rs)
            {
                ResultSetMetaData md = rs.getMetaData();
                List<Col> cols = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    cols.add(new Col(md.getColumnLabel(i),
                            typeOf(md.getColumnType(i), md.getPrecision(i)), md.getColumnType(i)));
                }
                Result r = new Result(cols);
                while (rs.next())
                {
                    Object[] row = new Object[cols.size()];
                    for (int i = 0; i < row.length; i++)
                    {
                        row[i] = value(rs, i + 1, cols.get(i), zone);
                    }
                    r.m_rows.add(row);
                }
                return r;
            }
        }
    }

    /** Maps an H2/JDBC column type to the Thrift type a Spark warehouse would report. */
    static TTypeId typeOf(int jdbcType, int precision)
    {
        return switch (jdbcType)
        {
            case Types.BOOLEAN, Types.BIT -> TTypeId.BOOLEAN_TYPE;
            case Types.TINYINT -> TTypeId.TINYINT_TYPE;
            case Types.SMALLINT -> TTypeId.SMALLINT_TYPE;
            case Types.INTEGER -> TTypeId.INT_TYPE;
            case Types.BIGINT -> TTypeId.BIGINT_TYPE;
            case Types.REAL -> TTypeId.FLOAT_TYPE;
            case Types.FLOAT, Types.DOUBLE -> TTypeId.DOUBLE_TYPE;
            case Types.DECIMAL, Types.NUMERIC -> TTypeId.DECIMAL_TYPE;
            case Types.DATE -> TTypeId.DATE_TYPE;
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> TTypeId.TIMESTAMP_TYPE;
            case Types.CHAR, Types.NCHAR -> TTypeId.CHAR_TYPE;
            case Types.VARCHAR, Types.NVARCHAR -> precision >= STRING_LENGTH ? TTypeId.STRING_TYPE : TTypeId.VARCHAR_TYPE;
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> TTypeId.BINARY_TYPE;
            case Types.NULL -> TTypeId.NULL_TYPE;
            case Types.ARRAY -> TTypeId.ARRAY_TYPE;
            case Types.STRUCT -> TTypeId.STRUCT_TYPE;
            default -> TTypeId.STRING_TYPE;
        };
    }

    /** The JDBC type that the driver's buffers read a Thrift type as. */
    static int jdbcOf(TTypeId type)
    {
        return switch (type)
        {
            case BOOLEAN_TYPE -> Types.BOOLEAN;
            case TINYINT_TYPE -> Types.TINYINT;
            case SMALLINT_TYPE -> Types.SMALLINT;
            case INT_TYPE -> Types.INTEGER;
            case BIGINT_TYPE -> Types.BIGINT;
            case FLOAT_TYPE -> Types.REAL;
            case DOUBLE_TYPE -> Types.DOUBLE;
            case DECIMAL_TYPE -> Types.DECIMAL;
            case DATE_TYPE -> Types.DATE;
            case TIMESTAMP_TYPE -> Types.TIMESTAMP;
            case CHAR_TYPE -> Types.CHAR;
            case BINARY_TYPE -> Types.BINARY;
            case NULL_TYPE -> Types.NULL;
            case ARRAY_TYPE -> Types.ARRAY;
            case STRUCT_TYPE -> Types.STRUCT;
            default -> Types.VARCHAR;
        };
    }

    /** A value as null, a boxed primitive, BigDecimal, LocalDate, LocalDateTime, byte[] or String. */
    private static Object value(ResultSet rs, int i, Col c, ZoneId zone) throws SQLException
    {
        Object v = switch (c.m_type)
        {
            case BOOLEAN_TYPE -> rs.getBoolean(i);
            case TINYINT_TYPE -> rs.getByte(i);
            case SMALLINT_TYPE -> rs.getShort(i);
            case INT_TYPE -> rs.getInt(i);
            case BIGINT_TYPE -> rs.getLong(i);
            case FLOAT_TYPE -> rs.getFloat(i);
            case DOUBLE_TYPE -> rs.getDouble(i);
            case DECIMAL_TYPE -> rs.getBigDecimal(i);
            case DATE_TYPE -> rs.getObject(i, LocalDate.class);
            case TIMESTAMP_TYPE -> c.m_jdbcType != Types.TIMESTAMP_WITH_TIMEZONE ? rs.getObject(i, LocalDateTime.class)
                    : rs.getObject(i, OffsetDateTime.class);
            case BINARY_TYPE -> rs.getBytes(i);
            case NULL_TYPE -> null;
            case ARRAY_TYPE -> rs.getArray(i);
            default -> rs.getString(i);
        };
        if (rs.wasNull())
        {
            return null;
        }
        if (v instanceof OffsetDateTime t)
        {
            return t.atZoneSameInstant(zone).toLocalDateTime();
        }
        return v instanceof Array a ? render(a.getArray()) : v;
    }

    /** Renders an array like Spark: [1,2] and ["a","b"]. */
    private static String render(Object v)
    {
        if (v instanceof Object[] values)
        {
            StringBuilder b = new StringBuilder("[");
            for (Object e : values)
            {
                b.append(b.length() > 1 ? "," : "").append(render(e));
            }
            return b.append(']').toString();
        }
        if (v instanceof String || v instanceof Temporal || v instanceof java.util.Date)
        {
            return '"' + text(v) + '"';
        }
        return v == null ? "null" : text(v);
    }

    /** A value as the text a string column carries. */
    static String text(Object v)
    {
        if (v instanceof BigDecimal d)
        {
            return d.toPlainString();
        }
        if (v instanceof LocalDateTime t)
        {
            String s = String.format("%04d-%02d-%02d %02d:%02d:%02d", t.getYear(), t.getMonthValue(),
                    t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
            return t.getNano() == 0 ? s : (s + String.format(".%09d", t.getNano())).replaceAll("0+$", "");
        }
        return v instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : String.valueOf(v);
    }

    /** The schema of a result: one primitive type entry per column, positions from 1. */
    static TTableSchema schema(List<Col> cols)
    {
        TTableSchema schema = new TTableSchema(new ArrayList<>());
        for (int i = 0; i < cols.size(); i++)
        {
            TTypeDesc desc = new TTypeDesc(List.of(TTypeEntry.primitiveEntry(
                    new TPrimitiveTypeEntry(cols.get(i).m_type))));
            schema.addToColumns(new TColumnDesc(cols.get(i).m_name, desc, i + 1));
        }
        return schema;
    }

    /** Rows [from, from + count) of a result as a row set of the given format. */
    static TRowSet rowSet(Result r, int from, int count, TSparkRowSetType format, ZoneId zone, boolean lz4,
            int batchRows) throws IOException
    {
        TRowSet set = new TRowSet(from, new ArrayList<>());
        List<Object[]> rows = r.m_rows.subList(from, from + count);
        if (TSparkRowSetType.ROW_BASED_SET == format)
        {
            for (Object[] row : rows)
            {
                List<TColumnValue> values = new ArrayList<>();
                for (int c = 0; c < row.length; c++)
                {
                    values.add(cell(r.m_cols.get(c).m_type, row[c]));
                }
                set.addToRows(new TRow(values));
            }
        }
        else if (TSparkRowSetType.COLUMN_BASED_SET == format)
        {
            set.setColumns(new ArrayList<>());
            for (int c = 0; c < r.m_cols.size(); c++)
            {
                set.addToColumns(column(r.m_cols.get(c).m_type, rows, c));
            }
        }
        else
        {
            set.setArrowBatches(new ArrayList<>());
            for (int b = 0; b < count; b += batchRows)
            {
                List<Object[]> part = rows.subList(b, Math.min(count, b + batchRows));
                byte[] bytes = arrowBatch(r.m_cols, part, zone, false);
                set.addToArrowBatches(new TSparkArrowBatch(ByteBuffer.wrap(lz4 ? lz4(bytes) : bytes), part.size()));
            }
        }
        return set;
    }

    /** One value of a row-based row set: NULL leaves the value unset; BINARY goes as a string. */
    private static TColumnValue cell(TTypeId type, Object v)
    {
        return switch (type)
        {
            case BOOLEAN_TYPE -> TColumnValue.boolVal(v == null ? new TBoolValue() : new TBoolValue().setValue((Boolean) v));
            case TINYINT_TYPE -> TColumnValue.byteVal(v == null ? new TByteValue() : new TByteValue().setValue((Byte) v));
            case SMALLINT_TYPE -> TColumnValue.i16Val(v == null ? new TI16Value() : new TI16Value().setValue((Short) v));
            case INT_TYPE -> TColumnValue.i32Val(v == null ? new TI32Value() : new TI32Value().setValue((Integer) v));
            case BIGINT_TYPE -> TColumnValue.i64Val(v == null ? new TI64Value() : new TI64Value().setValue((Long) v));
            case FLOAT_TYPE, DOUBLE_TYPE ->
                TColumnValue.doubleVal(v == null ? new TDoubleValue() : new TDoubleValue().setValue(((Number) v).doubleValue()));
            default -> TColumnValue.stringVal(v == null ? new TStringValue() : new TStringValue().setValue(text(v)));
        };
    }

    /** One column of a column-based row set, with its LSB-first null bitmap. */
    private static TColumn column(TTypeId type, List<Object[]> rows, int c)
    {
        byte[] bits = new byte[(rows.size() + 7) / 8];
        for (int r = 0; r < rows.size(); r++)
        {
            if (rows.get(r)[c] == null)
            {
                bits[r / 8] |= (byte) (1 << (r % 8));
            }
        }
        ByteBuffer nulls = ByteBuffer.wrap(bits);
        return switch (type)
        {
            case BOOLEAN_TYPE -> TColumn.boolVal(new TBoolColumn(values(rows, c, v -> (Boolean) v, false), nulls));
            case TINYINT_TYPE -> TColumn.byteVal(new TByteColumn(values(rows, c, v -> (Byte) v, (byte) 0), nulls));
            case SMALLINT_TYPE -> TColumn.i16Val(new TI16Column(values(rows, c, v -> (Short) v, (short) 0), nulls));
            case INT_TYPE -> TColumn.i32Val(new TI32Column(values(rows, c, v -> (Integer) v, 0), nulls));
            case BIGINT_TYPE -> TColumn.i64Val(new TI64Column(values(rows, c, v -> (Long) v, 0L), nulls));
            case FLOAT_TYPE, DOUBLE_TYPE ->
                TColumn.doubleVal(new TDoubleColumn(values(rows, c, v -> ((Number) v).doubleValue(), 0.0), nulls));
            case BINARY_TYPE -> TColumn.binaryVal(new TBinaryColumn(
                    values(rows, c, v -> ByteBuffer.wrap((byte[]) v), ByteBuffer.allocate(0)), nulls));
            default -> TColumn.stringVal(new TStringColumn(values(rows, c, RowSets::text, ""), nulls));
        };
    }

    private static <T> List<T> values(List<Object[]> rows, int c, Function<Object, T> f, T none)
    {
        List<T> out = new ArrayList<>(rows.size());
        for (Object[] row : rows)
        {
            out.add(row[c] == null ? none : f.apply(row[c]));
        }
        return out;
    }

    /** The Arrow type the driver builds for a Thrift type (its ArrowBuffer.getArrowType). */
    private static ArrowType arrowType(TTypeId type, ZoneId zone)
    {
        return switch (type)
        {
            case NULL_TYPE -> ArrowType.Null.INSTANCE;
            case BOOLEAN_TYPE -> ArrowType.Bool.INSTANCE;
            case TINYINT_TYPE -> new ArrowType.Int(8, true);
            case SMALLINT_TYPE -> new ArrowType.Int(16, true);
            case INT_TYPE -> new ArrowType.Int(32, true);
            case BIGINT_TYPE -> new ArrowType.Int(64, true);
            case FLOAT_TYPE -> new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
            case DOUBLE_TYPE -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
            case DATE_TYPE -> new ArrowType.Date(DateUnit.DAY);
            case BINARY_TYPE -> ArrowType.Binary.INSTANCE;
            case TIMESTAMP_TYPE -> new ArrowType.Timestamp(TimeUnit.MICROSECOND, zone.getId());
            // DECIMAL, STRING, VARCHAR, CHAR, ARRAY and STRUCT all go as UTF-8 text here, whereas
            // Spark's own Arrow conversion gives decimals an Arrow decimal type and arrays and
            // structs Arrow list and struct types.
            default -> ArrowType.Utf8.INSTANCE;
        };
    }

    /** One Arrow IPC record-batch message holding the given rows, after the schema if asked for. */
    static byte[] arrowBatch(List<Col> cols, List<Object[]> rows, ZoneId zone, boolean schema) throws IOException
    {
        List<Field> fields = new ArrayList<>();
        for (Col c : cols)
        {
            fields.add(new Field(c.m_name, new FieldType(true, arrowType(c.m_type, zone), null), new ArrayList<>()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferAllocator allocator = s_allocator.newChildAllocator("batch", 0, Long.MAX_VALUE);
             VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), allocator))
        {
            for (int c = 0; c < cols.size(); c++)
            {
                FieldVector vector = root.getVector(c);
                vector.allocateNew();
                for (int r = 0; r < rows.size(); r++)
                {
                    Object v = rows.get(r)[c];
                    if (v != null)
                    {
                        set(vector, cols.get(c).m_type, r, v, zone);
                    }
                }
            }
            root.setRowCount(rows.size());
            WriteChannel channel = new WriteChannel(Channels.newChannel(out));
            if (schema)
            {
                MessageSerializer.serialize(channel, root.getSchema());
            }
            try (ArrowRecordBatch batch = new VectorUnloader(root).getRecordBatch())
            {
                MessageSerializer.serialize(channel, batch);
            }
        }
        return out.toByteArray();
    }

    private static void set(FieldVector vector, TTypeId type, int r, Object v, ZoneId zone)
    {
        switch (type)
        {
            case NULL_TYPE -> { }
            case BOOLEAN_TYPE -> ((BitVector) vector).setSafe(r, (Boolean) v ? 1 : 0);
            case TINYINT_TYPE -> ((TinyIntVector) vector).setSafe(r, (Byte) v);
            case SMALLINT_TYPE -> ((SmallIntVector) vector).setSafe(r, (Short) v);
            case INT_TYPE -> ((IntVector) vector).setSafe(r, (Integer) v);
            case BIGINT_TYPE -> ((BigIntVector) vector).setSafe(r, (Long) v);
            case FLOAT_TYPE -> ((Float4Vector) vector).setSafe(r, ((Number) v).floatValue());
            case DOUBLE_TYPE -> ((Float8Vector) vector).setSafe(r, ((Number) v).doubleValue());
            case DATE_TYPE -> ((DateDayVector) vector).setSafe(r, (int) ((LocalDate) v).toEpochDay());
            case BINARY_TYPE -> ((VarBinaryVector) vector).setSafe(r, (byte[]) v);
            case TIMESTAMP_TYPE ->
            {
                Instant t = ((LocalDateTime) v).atZone(zone).toInstant();
                ((TimeStampMicroTZVector) vector).setSafe(r, t.getEpochSecond() * 1_000_000L + t.getNano() / 1000);
            }
            default -> ((VarCharVector) vector).setSafe(r, text(v).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] lz4(byte[] bytes) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (LZ4FrameOutputStream z = new LZ4FrameOutputStream(out))
        {
            z.write(bytes);
        }
        return out.toByteArray();
    }
}
