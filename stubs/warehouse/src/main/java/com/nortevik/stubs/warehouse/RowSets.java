// A stand-in for a Spark SQL warehouse (HiveServer2/TCLIService server), for the driver's tests
// and the README. This file: results held in memory and their Thrift shapes (schema, row-based,
// column-based and Arrow row sets).
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.arrow.memory.BufferAllocator;
import com.nortevik.client.jdbc42.internal.apache.arrow.memory.RootAllocator;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.*;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.WriteChannel;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.MessageSerializer;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.DateUnit;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.FloatingPointPrecision;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.TimeUnit;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.ArrowType;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.Field;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.FieldType;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.Schema;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Results as rows of plain Java values, and their conversion to TTableSchema and TRowSet. */
final class RowSets
{
    /** H2's length of a VARCHAR declared without one: such a column is a Spark STRING. */
    private static final int STRING_LENGTH = 1_000_000_000;

    private static final BufferAllocator s_allocator = new RootAllocator(Long.MAX_VALUE);

    /** The wire format of a row set. */
    enum Format { ROW, COLUMN, ARROW }

    /** One result column: its name, its Thrift type and the JDBC type H2 gave it. */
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
    }

    /**
     * A whole result: columns and rows. A value is null, Boolean, Byte, Short, Integer, Long,
     * Float, Double, BigDecimal, LocalDate, LocalDateTime, byte[] or String, as its column's type says.
     */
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

    private RowSets()
    {
    }

    /** Maps an H2/JDBC column type to the Thrift type a Spark warehouse would report. */
    static TTypeId typeOf(int jdbcType, int precision)
    {
        switch (jdbcType)
        {
            case Types.BOOLEAN: case Types.BIT: return TTypeId.BOOLEAN_TYPE;
            case Types.TINYINT: return TTypeId.TINYINT_TYPE;
            case Types.SMALLINT: return TTypeId.SMALLINT_TYPE;
            case Types.INTEGER: return TTypeId.INT_TYPE;
            case Types.BIGINT: return TTypeId.BIGINT_TYPE;
            case Types.REAL: return TTypeId.FLOAT_TYPE;
            case Types.FLOAT: case Types.DOUBLE: return TTypeId.DOUBLE_TYPE;
            case Types.DECIMAL: case Types.NUMERIC: return TTypeId.DECIMAL_TYPE;
            case Types.DATE: return TTypeId.DATE_TYPE;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return TTypeId.TIMESTAMP_TYPE;
            case Types.CHAR: case Types.NCHAR: return TTypeId.CHAR_TYPE;
            case Types.VARCHAR: case Types.NVARCHAR:
                return precision >= STRING_LENGTH ? TTypeId.STRING_TYPE : TTypeId.VARCHAR_TYPE;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return TTypeId.BINARY_TYPE;
            case Types.NULL: return TTypeId.NULL_TYPE;
            case Types.ARRAY: return TTypeId.ARRAY_TYPE;
            case Types.STRUCT: return TTypeId.STRUCT_TYPE;
            default: return TTypeId.STRING_TYPE;
        }
    }

    /** The JDBC type that the driver's buffers read a Thrift type as. */
    static int jdbcOf(TTypeId type)
    {
        switch (type)
        {
            case BOOLEAN_TYPE: return Types.BOOLEAN;
            case TINYINT_TYPE: return Types.TINYINT;
            case SMALLINT_TYPE: return Types.SMALLINT;
            case INT_TYPE: return Types.INTEGER;
            case BIGINT_TYPE: return Types.BIGINT;
            case FLOAT_TYPE: return Types.REAL;
            case DOUBLE_TYPE: return Types.DOUBLE;
            case DECIMAL_TYPE: return Types.DECIMAL;
            case DATE_TYPE: return Types.DATE;
            case TIMESTAMP_TYPE: return Types.TIMESTAMP;
            case CHAR_TYPE: return Types.CHAR;
            case BINARY_TYPE: return Types.BINARY;
            case NULL_TYPE: return Types.NULL;
            case ARRAY_TYPE: return Types.ARRAY;
            case STRUCT_TYPE: return Types.STRUCT;
            default: return Types.VARCHAR;
        }
    }

    private static Object value(ResultSet rs, int i, Col c, ZoneId zone) throws SQLException
    {
        Object v;
        switch (c.m_type)
        {
            case BOOLEAN_TYPE: v = rs.getBoolean(i); break;
            case TINYINT_TYPE: v = rs.getByte(i); break;
            case SMALLINT_TYPE: v = rs.getShort(i); break;
            case INT_TYPE: v = rs.getInt(i); break;
            case BIGINT_TYPE: v = rs.getLong(i); break;
            case FLOAT_TYPE: v = rs.getFloat(i); break;
            case DOUBLE_TYPE: v = rs.getDouble(i); break;
            case DECIMAL_TYPE: return rs.getBigDecimal(i);
            case DATE_TYPE: return rs.getObject(i, LocalDate.class);
            case TIMESTAMP_TYPE:
                if (c.m_jdbcType == Types.TIMESTAMP_WITH_TIMEZONE)
                {
                    OffsetDateTime t = rs.getObject(i, OffsetDateTime.class);
                    return t == null ? null : t.atZoneSameInstant(zone).toLocalDateTime();
                }
                return rs.getObject(i, LocalDateTime.class);
            case BINARY_TYPE: return rs.getBytes(i);
            case NULL_TYPE: return null;
            case ARRAY_TYPE:
                java.sql.Array a = rs.getArray(i);
                return a == null ? null : render(a.getArray());
            default: return rs.getString(i);
        }
        return rs.wasNull() ? null : v;
    }

    /** Renders an array like Spark: [1,2] and ["a","b"]. */
    private static String render(Object v)
    {
        if (v instanceof Object[])
        {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (Object[]) v)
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
        if (v instanceof BigDecimal)
        {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof LocalDateTime)
        {
            LocalDateTime t = (LocalDateTime) v;
            String s = String.format("%04d-%02d-%02d %02d:%02d:%02d", t.getYear(), t.getMonthValue(),
                    t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
            if (t.getNano() != 0)
            {
                s += ("." + String.format("%09d", t.getNano())).replaceAll("0+$", "");
            }
            return s;
        }
        if (v instanceof byte[])
        {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return String.valueOf(v);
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
    static TRowSet rowSet(Result r, int from, int count, Format format, ZoneId zone, boolean lz4,
            int batchRows) throws IOException
    {
        TRowSet set = new TRowSet(from, new ArrayList<>());
        List<Object[]> rows = r.m_rows.subList(from, from + count);
        if (Format.ROW == format)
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
        else if (Format.COLUMN == format)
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
                byte[] bytes = arrowBatch(r.m_cols, part, zone);
                set.addToArrowBatches(new TSparkArrowBatch(ByteBuffer.wrap(lz4 ? lz4(bytes) : bytes), part.size()));
            }
        }
        return set;
    }

    /** One value of a row-based row set: NULL leaves the value unset; BINARY goes as a string. */
    private static TColumnValue cell(TTypeId type, Object v)
    {
        switch (type)
        {
            case BOOLEAN_TYPE: return TColumnValue.boolVal(v == null ? new TBoolValue() : new TBoolValue().setValue((Boolean) v));
            case TINYINT_TYPE: return TColumnValue.byteVal(v == null ? new TByteValue() : new TByteValue().setValue((Byte) v));
            case SMALLINT_TYPE: return TColumnValue.i16Val(v == null ? new TI16Value() : new TI16Value().setValue((Short) v));
            case INT_TYPE: return TColumnValue.i32Val(v == null ? new TI32Value() : new TI32Value().setValue((Integer) v));
            case BIGINT_TYPE: return TColumnValue.i64Val(v == null ? new TI64Value() : new TI64Value().setValue((Long) v));
            case FLOAT_TYPE: case DOUBLE_TYPE:
                return TColumnValue.doubleVal(v == null ? new TDoubleValue() : new TDoubleValue().setValue(((Number) v).doubleValue()));
            default: return TColumnValue.stringVal(v == null ? new TStringValue() : new TStringValue().setValue(text(v)));
        }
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
        switch (type)
        {
            case BOOLEAN_TYPE: return TColumn.boolVal(new TBoolColumn(values(rows, c, v -> (Boolean) v, false), nulls));
            case TINYINT_TYPE: return TColumn.byteVal(new TByteColumn(values(rows, c, v -> (Byte) v, (byte) 0), nulls));
            case SMALLINT_TYPE: return TColumn.i16Val(new TI16Column(values(rows, c, v -> (Short) v, (short) 0), nulls));
            case INT_TYPE: return TColumn.i32Val(new TI32Column(values(rows, c, v -> (Integer) v, 0), nulls));
            case BIGINT_TYPE: return TColumn.i64Val(new TI64Column(values(rows, c, v -> (Long) v, 0L), nulls));
            case FLOAT_TYPE: case DOUBLE_TYPE:
                return TColumn.doubleVal(new TDoubleColumn(values(rows, c, v -> ((Number) v).doubleValue(), 0.0), nulls));
            case BINARY_TYPE:
                return TColumn.binaryVal(new TBinaryColumn(
                        values(rows, c, v -> ByteBuffer.wrap((byte[]) v), ByteBuffer.allocate(0)), nulls));
            default: return TColumn.stringVal(new TStringColumn(values(rows, c, RowSets::text, ""), nulls));
        }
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
        switch (type)
        {
            case NULL_TYPE: return ArrowType.Null.INSTANCE;
            case BOOLEAN_TYPE: return ArrowType.Bool.INSTANCE;
            case TINYINT_TYPE: return new ArrowType.Int(8, true);
            case SMALLINT_TYPE: return new ArrowType.Int(16, true);
            case INT_TYPE: return new ArrowType.Int(32, true);
            case BIGINT_TYPE: return new ArrowType.Int(64, true);
            case FLOAT_TYPE: return new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
            case DOUBLE_TYPE: return new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
            case DATE_TYPE: return new ArrowType.Date(DateUnit.DAY);
            case BINARY_TYPE: return ArrowType.Binary.INSTANCE;
            case TIMESTAMP_TYPE: return new ArrowType.Timestamp(TimeUnit.MICROSECOND, zone.getId());
            default: return ArrowType.Utf8.INSTANCE;
        }
    }

    /** One Arrow IPC record-batch message (no schema message) holding the given rows. */
    private static byte[] arrowBatch(List<Col> cols, List<Object[]> rows, ZoneId zone) throws IOException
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
            try (ArrowRecordBatch batch = new VectorUnloader(root).getRecordBatch())
            {
                MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), batch);
            }
        }
        return out.toByteArray();
    }

    private static void set(FieldVector vector, TTypeId type, int r, Object v, ZoneId zone)
    {
        switch (type)
        {
            case NULL_TYPE: break;
            case BOOLEAN_TYPE: ((BitVector) vector).setSafe(r, (Boolean) v ? 1 : 0); break;
            case TINYINT_TYPE: ((TinyIntVector) vector).setSafe(r, (Byte) v); break;
            case SMALLINT_TYPE: ((SmallIntVector) vector).setSafe(r, (Short) v); break;
            case INT_TYPE: ((IntVector) vector).setSafe(r, (Integer) v); break;
            case BIGINT_TYPE: ((BigIntVector) vector).setSafe(r, (Long) v); break;
            case FLOAT_TYPE: ((Float4Vector) vector).setSafe(r, ((Number) v).floatValue()); break;
            case DOUBLE_TYPE: ((Float8Vector) vector).setSafe(r, ((Number) v).doubleValue()); break;
            case DATE_TYPE: ((DateDayVector) vector).setSafe(r, (int) ((LocalDate) v).toEpochDay()); break;
            case BINARY_TYPE: ((VarBinaryVector) vector).setSafe(r, (byte[]) v); break;
            case TIMESTAMP_TYPE:
                Instant t = ((LocalDateTime) v).atZone(zone).toInstant();
                ((TimeStampMicroTZVector) vector).setSafe(r, t.getEpochSecond() * 1_000_000L + t.getNano() / 1000);
                break;
            default: ((VarCharVector) vector).setSafe(r, text(v).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] lz4(byte[] bytes) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (LZ4FrameOutputStream z = new LZ4FrameOutputStream(out))
        {
            z.write(bytes);
        }
        return out.toByteArray();
    }
}
