/*
 * Turns Arrow-encoded query results into JDBC column values row by row. Rows come either from a
 * list of serialized record batches in the Thrift result or from one Arrow stream held as a byte
 * array. Column descriptors are first mapped to an Arrow schema. handleInitializeBuffer then loads
 * the first batch, isGetNextBuffer moves to later batches as the absolute row index passes the
 * current one, and getData converts one cell of the current batch to the requested SQL type. These
 * methods share m_processedRows and m_rowsInCurrBatch to turn absolute row indexes into batch
 * positions, and close releases the vectors, the reader and both allocators.
 */
package com.nortevik.client.spark.arrow;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.dataengine.utilities.DSITypeUtilities;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.arrow.memory.BufferAllocator;
import com.nortevik.client.jdbc42.internal.apache.arrow.memory.RootAllocator;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.FieldVector;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.VarCharVector;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.VectorLoader;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.VectorSchemaRoot;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.ArrowStreamReader;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.ReadChannel;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.ipc.message.MessageSerializer;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.DateUnit;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.FloatingPointPrecision;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.TimeUnit;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.ArrowType;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.Field;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.FieldType;
import com.nortevik.client.jdbc42.internal.apache.arrow.vector.types.pojo.Schema;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowBatch;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameInputStream;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.Channels;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Buffer for fetching results in arrow format.
 */
public class ArrowBuffer extends HiveServer2BaseBuffer
{

    /**
     * Built from m_columnMetadata on first need and then kept, so every batch is decoded against
     * the same field list.
     */
    private Schema m_arrowSchema; // arrow schema of the buffer
    public List<TColumnDesc> m_columnMetadata; // HS2 metadata in HS2 type format
    /**
     * Indexed by column; replaced or refilled each time a new batch is loaded.
     */
    private List<FieldVector> m_data; // arrow vectors
    private ArrowDataRetrievers m_dataRetriever; // methods for retrieving data within arrow vectors
    /**
     * Child of m_rootAllocator that owns the buffers of batches decoded from the Thrift batch
     * list; deserializeBatch creates it together with the first schema root.
     */
    private BufferAllocator m_bufferAllocator;
    public ArrowStreamReader m_arrowStreamReader; // arrow reader of the buffer data
    // Arrow wire format batch data
    // Should only have one of HS2 batch data(batches) and file download data(resultFile)
    private Iterator<TSparkArrowBatch> m_batches;
    public byte[] m_resultFile;
    /**
     * When a result file is set, any row index at or above this value makes isGetNextBuffer return
     * true; values above Integer.MAX_VALUE are rejected when the file is initialized.
     */
    public long m_totalRowsNeeded = 0; // the total row count needed by HS2 which might differ from what's in file
    // Row controls
    private int m_processedRows = 0; // Rows contained in the batches before the current one
    private int m_rowsInCurrBatch = 0; // Total rows in the current batch
    // Cached batches used by getStringColumn()
    private List<List<FieldVector>> m_cachedData;
    public RootAllocator m_rootAllocator;
    private VectorSchemaRoot m_schemaRoot; // the reused schemaroot
    /**
     * When set, each Thrift batch payload is an LZ4 frame that deserializeBatch expands before
     * parsing.
     */
    private boolean m_isCompressed;
    /**
     * The end-of-stream value returned by InputStream.read.
     */
    private static final int NOTHING_TO_READ_FROM_STREAM = -1;
    /**
     * Row position read by getUCVolIngestionOpDetails: the first row of the current batch.
     */
    private static final int VARCHAR_VECTOR_VALUE_INDEX = 0;

    /**
     * Only records the settings and creates the root allocator; the schema, the batch allocator
     * and the vectors are created later, on first deserialization or buffer initialization.
     */
    public ArrowBuffer(ILogger logger, List<TColumnDesc> columnMetadata, boolean isCompressed, HiveJDBCSettings settings)
    {
        super(logger, settings);
        m_columnMetadata = columnMetadata;
        m_isCompressed = isCompressed;
        m_rootAllocator = new RootAllocator();
        m_dataRetriever = new ArrowDataRetrievers(
                logger,
                settings.m_useUTF8ForDecoding);
    }


    /*
     * Close Buffer
     */
    @Override
    public void close()
    {
        // Release order matters: cached vectors and the schema root free their buffers first, then
        // the child allocator, then the stream reader, and the root allocator last, because Arrow
        // refuses to close an allocator while child allocators or allocated memory remain.
        closeCachedData();
        if (null != m_schemaRoot)
        {
            m_schemaRoot.close();
            // Each field is nulled after closing, so a second close, such as the one inside the
            // IOException handlers, skips it.
            m_schemaRoot = null;
        }
        if (null != m_bufferAllocator)
        {
            m_bufferAllocator.close();
            m_bufferAllocator = null;
        }
        closeArrowStreamReader();
        if(null != m_rootAllocator)
        {
            m_rootAllocator.close();
            m_rootAllocator = null;
        }
    }

    /**
     * Converts HS2 Metadata to ArrowSchema.
     *
     * @throws ErrorException
     */
    public void convertHS2MetadataToArrowSchema() throws ErrorException
    {
        // Builds one nullable field per column descriptor, in descriptor order, so column i of the
        // schema matches column i of each loaded batch. ErrorException from the type mapping
        // passes through unchanged; any other exception is wrapped as an Arrow deserialization
        // error with the original as its cause.
        try
        {
            LogUtilities.logFunctionEntrance(m_logger);
            List<Field> fields = new ArrayList<>();
            for (TColumnDesc colDesc : m_columnMetadata)
            {
                fields.add(getField(colDesc));
            }
            m_arrowSchema = new Schema(fields);
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            final ErrorException error = HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(
                            HiveJDBCMessageKey.ARROW_DESERIALIZATION_ERROR.name(),
                            new String[] { e.getMessage() });
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Calls data wrapper with data retrieved based on the input sqlType.
     */
    @Override
    public boolean getData(
            int columnIndex,
            long byteOffset,
            long bytesUsed,
            DataWrapper dataWrapper,
            int rowIndex,
            short targetType,
            String targetTypeName,
            HiveJDBCSettings settings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex, byteOffset, bytesUsed, rowIndex, targetType, settings);

        // columnIndex is zero-based here and indexes directly into the current batch's vectors.
        FieldVector vector = m_data.get(columnIndex);
        // rowIndex arrives as an absolute row number, so isGetNextBuffer must already have loaded
        // the batch that holds it. Example: with m_processedRows at 1000, a request for row 1005
        // reads position 5 of the vector.
        rowIndex = rowIndex - m_processedRows; // index within the current batch
        try
        {
            // Only the CHAR/VARCHAR and BINARY branches return the helper's result; every other
            // branch fills dataWrapper and falls through to return false.
            switch (targetType)
            {
                case Types.CHAR:
                case Types.VARCHAR:
                    String str = m_dataRetriever.getString(vector, rowIndex);
                    if (str != null)
                    {
                        if (targetType == Types.CHAR)
                        {
                            return DSITypeUtilities.outputCharStringData(str, dataWrapper, byteOffset, bytesUsed);
                        }
                        else
                        {
                            return DSITypeUtilities.outputVarCharStringData(
                                    str, dataWrapper, byteOffset, bytesUsed);
                        }
                    }
                    else
                    {
                        dataWrapper.setNull(targetType);
                    }
                    break;
                // getArrowType maps decimals to Utf8, so the text is parsed with BigDecimal. A
                // malformed string raises NumberFormatException, which the ErrorException handler
                // below does not catch.
                case Types.DECIMAL: // decimal values are stored as strings
                    String decimalStr = m_dataRetriever.getString(vector, rowIndex);
                    if (decimalStr == null)
                    {
                        dataWrapper.setNull(targetType);
                    }
                    else
                    {
                        dataWrapper.setDecimal(new BigDecimal(decimalStr));
                    }
                    break;
                case Types.DATE:
                    m_dataRetriever.setDate(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.TIMESTAMP:
                    // This must agree with the setting used when the schema was built:
                    // getArrowType maps timestamps to Utf8 only when m_arrowTimestampAsString is
                    // on, and to a microsecond Timestamp vector otherwise.
                    if (settings.m_arrowTimestampAsString)
                    {
                        String timestampStr = m_dataRetriever.getString(vector, rowIndex);
                        if (null == timestampStr)
                        {
                            dataWrapper.setNull(targetType);
                        }
                        else
                        {
                            dataWrapper.setTimestamp(convertTimestamp(timestampStr));
                        }
                    }
                    else
                    {
                        m_dataRetriever.setTimestamp(targetType, vector, rowIndex, dataWrapper);
                    }
                    break;
                case Types.BINARY:
                    return DSITypeUtilities.outputBinary(
                            m_dataRetriever.getBinary(vector, rowIndex), dataWrapper, byteOffset, bytesUsed);
                case Types.TINYINT:
                    m_dataRetriever.setTinyInt(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.SMALLINT:
                    m_dataRetriever.setSmallInt(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.INTEGER:
                    m_dataRetriever.setInteger(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.BIGINT:
                    m_dataRetriever.setBigInt(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.REAL:
                    m_dataRetriever.setReal(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.DOUBLE:
                    m_dataRetriever.setDouble(targetType, vector, rowIndex, dataWrapper);
                    break;
                case Types.BOOLEAN:
                    m_dataRetriever.setBoolean(targetType, vector, rowIndex, dataWrapper);
                    break;
                // Any other SQL type code is refused rather than coerced.
                default:
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                            new String[]{"Data type is not supported. SqlType: " + Integer.toString(targetType)});
            }
        }
        catch (ErrorException errException)
        {
            // The message is turned into text first so it can be embedded, prefixed with the
            // column index, in a new retrieval error that keeps the original as its cause.
            errException.loadMessage(
                    DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
            final String getDataMessage = "Column" + String.valueOf(columnIndex) + ":" + errException.getMessage();
            final ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                    new String[]{getDataMessage});
            error.initCause(errException);
            throw error;
        }
        return false;
    }

    /**
     * Not supported for arrow buffers; always throws.
     */
    @Override
    public List<Integer> getIntColumn(int columnIndex) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex);
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                new String[]{"ArrowBuffer's getIntColumn() should not be called"});
    }

    /**
     * @return number of columns in a query result set
     */
    @Override
    public int getNumColumns()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Reports the width of the current batch, so the result is 0 before any batch has been
        // loaded.
        if (null != m_data)
        {
            return m_data.size();
        }
        return 0;
    }

    @Override
    public List<String> getStringColumn(int columnIndex) throws ErrorException
    {
        // Returns the given column across every batch of the Thrift batch list, not just the
        // current batch.
        LogUtilities.logFunctionEntrance(m_logger, columnIndex);

        List<String> stringList = new ArrayList<>();
        // Take the advantage that batches are sequential,
        // thus when there are more batches later we can get value from cached vectors loaded earlier.
        if (null == m_cachedData)
        {
            // The type check runs only on the first call and only against the current batch; later
            // batches go straight to the cast in getStringColumnFromBatch.
            if (! (m_data.get(columnIndex) instanceof VarCharVector))
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.ARROW_INCORRECT_VECTOR_TYPE.name(),
                        new String[]{String.valueOf(columnIndex), "VarChar",
                                m_data.get(columnIndex).getClass().getName()});
            }
            m_cachedData = new ArrayList<>();
            // Store current batch into initial FieldVector
            m_cachedData.add(m_data); // first batch is already stored in m_data
            getStringColumnFromBatch(columnIndex, m_data, stringList);

            // Store all following vectors and load its data into arrow vectors
            while (m_batches.hasNext())
            {
                // Load each batch into vectors of its own: the cached ones stay as they are
                m_schemaRoot = VectorSchemaRoot.create(m_arrowSchema, m_bufferAllocator);
                // A fresh schema root is created just before this call, so VectorLoader fills new
                // vectors instead of overwriting the cached ones, and m_data then points at them.
                deserializeBatch(m_batches.next());
                m_cachedData.add(m_data);
                // The loop drains m_batches, so after the first call the iterator is exhausted and
                // the last batch stays in m_data.
                getStringColumnFromBatch(columnIndex, m_data, stringList);
            }
        }
        else
        {
            // Later calls rebuild the list from the cached vectors in batch order, which gives the
            // same result as the first call.
            getStringColFromCachedBatches(columnIndex, stringList);
        }
        return stringList;
    }

    @Override
    public boolean isGetNextBuffer(int rowIndex) throws ErrorException
    {
        // Returns false when the requested absolute row is in memory, loading a later batch first
        // if needed, and true when the caller has to go back to the server for more rows.
        LogUtilities.logFunctionEntrance(m_logger, rowIndex);
        // For file download case, check the rowIndex against the needed row count first.
        // Returns true to query server to follow file download path.
        if (m_resultFile != null && rowIndex >= m_totalRowsNeeded)
        {
            // In the file case the row cap is checked before anything else, so rows the file holds
            // beyond m_totalRowsNeeded are never served.
            return true;
        }
        // Check if there's still rows in the current batch
        if (m_processedRows + m_rowsInCurrBatch > rowIndex)
        {
            // Example: with 100 processed rows and 50 in the current batch, row 149 is still here,
            // while row 150 needs the next batch.
            return false;
        }
        // Deserialize next batch in HiveServer2Buffer
        if (m_batches != null && m_batches.hasNext())
        {
            // The offset must move forward before deserializeBatch overwrites m_rowsInCurrBatch
            // with the new batch's count. Each call moves forward by one batch at most.
            m_processedRows += m_rowsInCurrBatch;
            deserializeBatch(m_batches.next());
            return false;
        }
        else if (m_resultFile != null && m_arrowStreamReader != null)
        {
            // A further batch is read only while fewer than m_totalRowsNeeded rows have been
            // exposed; once that count is reached, or the stream ends, the method returns true.
            try
            {
                // Check if it has more batches and it's within the row regions defined by HS2
                if (m_processedRows + m_rowsInCurrBatch < m_totalRowsNeeded
                        && m_arrowStreamReader.loadNextBatch())
                {
                    // loadNextBatch refills the reader's own schema root, so m_schemaRoot and
                    // m_data are pointed at it again, and the offset moves forward before the row
                    // count is replaced.
                    m_processedRows += m_rowsInCurrBatch;
                    m_schemaRoot = m_arrowStreamReader.getVectorSchemaRoot();
                    m_data = m_schemaRoot.getFieldVectors();
                    m_rowsInCurrBatch = m_arrowStreamReader.getVectorSchemaRoot().getRowCount();
                    return false;
                }
                // Get all rows in the file, just return true.
                return true;
            }
            catch (IOException e)
            {
                // A read failure releases all vectors, the reader and both allocators before the
                // error is raised.
                close(); // Clean up all resources
                final ErrorException error = HiveJDBCCommonDriver.s_HiveMessages
                        .createGeneralException(
                                HiveJDBCMessageKey.FILE_PARSE_ARROW_ERROR.name(),
                                new String[] { e.getMessage() });
                error.initCause(e);
                throw error;
            }
        }

        // Reached when the Thrift batch list is exhausted, or when no stream reader is left, as
        // after the file was capped to its first batch.
        return true;
    }

    /**
     * Matches HS2 Type to ArrowType, Any ambiguous mapping should also be handled here
     *
     * @param hs2TypeId TTypeId object
     * @return matching arrow type
     */
    protected ArrowType getArrowType(TTypeId hs2TypeId) throws ErrorException
    {
        // The returned types decide which vectors VectorLoader fills, so they must match the
        // layout of the batches the server sends.
        LogUtilities.logFunctionEntrance(m_logger, hs2TypeId);
        switch (hs2TypeId)
        {
            case NULL_TYPE:
                return ArrowType.Null.INSTANCE;
            case BOOLEAN_TYPE:
                return ArrowType.Bool.INSTANCE;
            case TINYINT_TYPE:
                return new ArrowType.Int(8, true);
            case SMALLINT_TYPE:
                return new ArrowType.Int(16, true);
            case INT_TYPE:
                return new ArrowType.Int(32, true);
            case BIGINT_TYPE:
                return new ArrowType.Int(64, true);
            case FLOAT_TYPE:
                return new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
            case DOUBLE_TYPE:
                return new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
            case DATE_TYPE:
                return new ArrowType.Date(DateUnit.DAY);
            case BINARY_TYPE:
                return ArrowType.Binary.INSTANCE;
            case TIMESTAMP_TYPE:
                if (m_settings.m_arrowTimestampAsString)
                {
                    return ArrowType.Utf8.INSTANCE;
                }
                // Otherwise timestamps are microsecond values tagged with the display name of the
                // local default time zone.
                return new ArrowType.Timestamp(TimeUnit.MICROSECOND, TimeZone.getDefault().getDisplayName());
            // Handles ambiguous types as Utf8 here
            case DECIMAL_TYPE:
            case VARCHAR_TYPE:
            case CHAR_TYPE:
            case STRING_TYPE:
            case ARRAY_TYPE:
            case STRUCT_TYPE:
            case MAP_TYPE:
            case UNION_TYPE:
            case USER_DEFINED_TYPE:
                // Decimals and the complex types (array, struct, map, union, user-defined) arrive
                // as text, which is why getData reads DECIMAL through getString.
                return ArrowType.Utf8.INSTANCE;
            default:
                // Any other HS2 type id makes schema creation fail.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.ARROW_DESERIALIZATION_ERROR.name(),
                        new String[]{"Unsupported data type: " + hs2TypeId.toString()});
        }
    }

    /**
     * Deserializes Arrow Wire Format batch byte arrays and
     * stores the deserialized arrow vectors into `m_data`
     */
    public void deserializeBatch(TSparkArrowBatch batch) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The schema is built outside the try block, so its errors are not rewrapped here.
        if (null == m_arrowSchema)
        {
            convertHS2MetadataToArrowSchema();
        }

        try
        {
            // The child allocator and schema root are created once and then reused: each later
            // call loads into the same vectors and overwrites the previous batch, unless a caller
            // such as getStringColumn installs a fresh root first.
            if (null == m_bufferAllocator && null == m_schemaRoot)
            {
                m_bufferAllocator = m_rootAllocator.newChildAllocator(
                        "fromBatchList", 0, Long.MAX_VALUE);
                m_schemaRoot = VectorSchemaRoot.create(m_arrowSchema, m_bufferAllocator);
            }

            // Loads ArrowRecordBatch into Arrow vectors
            m_rowsInCurrBatch = (int) batch.getRowCount();
            // The row count comes from the Thrift batch and is cast to int; getData and
            // isGetNextBuffer rely on this count rather than on the vectors' value counts.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(batch.getBatch());

            if (m_isCompressed)
            {
                LZ4FrameInputStream uncompressedStream = new LZ4FrameInputStream(inputStream);
                // Allocate initial 2x size of the buffer to store uncompressed results
                int bufferSize = batch.getBatch().length * 2;
                // The output buffer starts at twice the compressed size. Example: a 1,000-byte
                // payload first gets 2,000 bytes; if reads fill it, it grows to 4,000, then 8,000,
                // and so on.
                byte[] uncompressedBuffer = new byte[bufferSize];

                int readBytes = 0;
                int bufferIndex = 0;
                while (true)
                {
                    // Each read fills only the remaining space. The doubling below keeps that
                    // space above zero, because a zero-length read would return 0 and never reach
                    // end-of-stream.
                    readBytes = uncompressedStream.read(
                            uncompressedBuffer, bufferIndex, uncompressedBuffer.length - bufferIndex);
                    if (NOTHING_TO_READ_FROM_STREAM == readBytes)
                    {
                        break; // nothing to read anymore
                    }
                    bufferIndex += readBytes;
                    // Double the buffer size if there's not enough buffer to read more data.
                    if (bufferSize <= bufferIndex)
                    {
                        bufferSize = bufferSize * 2;
                        // Arrays.copyOf keeps the bytes read so far and pads the new tail with
                        // zeros.
                        uncompressedBuffer = Arrays.copyOf(uncompressedBuffer, bufferSize);
                    }
                }
                uncompressedStream.close();
                // The new stream covers the whole grown array, including any unused tail past
                // bufferIndex; only the leading record-batch message is read from it.
                inputStream = new ByteArrayInputStream(uncompressedBuffer);
            }

            ReadChannel channel = new ReadChannel(Channels.newChannel(inputStream));
            // The decoded batch's buffers are allocated from the child allocator, so they are
            // counted against this buffer and released with it.
            ArrowRecordBatch loadBatch = MessageSerializer.deserializeRecordBatch(channel, m_bufferAllocator);

            VectorLoader loader = new VectorLoader(m_schemaRoot);
            loader.load(loadBatch);
            // The loader takes its own references to the buffers, so the record batch is released
            // right away to drop the extra ones.
            loadBatch.close();
            m_data = m_schemaRoot.getFieldVectors();
        }
        catch (Exception e)
        {
            // Every failure here, whether from I/O, LZ4 decoding or a schema mismatch, is reported
            // as an Arrow deserialization error that wraps the cause.
            final ErrorException error = HiveJDBCCommonDriver.s_HiveMessages
                    .createGeneralException(
                            HiveJDBCMessageKey.ARROW_DESERIALIZATION_ERROR.name(),
                            new String[] { e.getMessage() });
            error.initCause(e);
            throw error;
        }
    }

    protected void getStringColumnFromBatch(int columnIndex, List<FieldVector> batchVectors, List<String> stringList)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex);

        // The vector is cast to VarCharVector only to get its value count, so a column of another
        // type throws ClassCastException; each position adds one entry from getString.
        FieldVector data = batchVectors.get(columnIndex);
        for (int i = 0; i < ((VarCharVector) data).getValueCount(); i++)
        {
            stringList.add(m_dataRetriever.getString(data, i));
        }
    }

    @Override
    protected void handleInitializeBuffer() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // First path: the server sent Arrow batches inline in the Thrift result.
        if (m_hiveServer2Buffer != null
                && m_hiveServer2Buffer.getResults().isSetArrowBatches())
        {
            // Vectors that getStringColumn cached for the previous result are closed before the
            // new batch list replaces them.
            closeCachedData();
            m_batches = m_hiveServer2Buffer.getResults().getArrowBatchesIterator();
            // In buffer's initialization we only deserialize the first available batch;
            // the following batches are loaded lazily.
            if (m_batches.hasNext())
            {
                if (m_arrowSchema == null)
                {
                    convertHS2MetadataToArrowSchema();
                }
                deserializeBatch(m_batches.next());
            }

            // Reset all essential batch controls/resources to default
            m_processedRows = 0;
            // The reset comes after the first batch is loaded: row indexes of the new result start
            // at 0, and the cache is rebuilt on the next getStringColumn call.
            m_cachedData = null;
        }
        else if (null != m_resultFile)
        {
            // Dispose current ArrowStreamReader and read the file from the beginning
            if (null != m_arrowStreamReader)
            {
                closeArrowStreamReader();
            }
            // Second path: a downloaded Arrow stream file. A new reader over the byte array
            // restarts from the first batch and allocates from the root allocator directly, unlike
            // the child allocator used by the batch path.
            m_arrowStreamReader = new ArrowStreamReader(
                    new ByteArrayInputStream(m_resultFile), m_rootAllocator);

            try
            {
                if (m_arrowStreamReader.loadNextBatch()) {
                    if (null != m_schemaRoot)
                    {
                        // The previous root, whether from the batch path or an earlier reader, is
                        // closed before the reader's own root takes its place.
                        m_schemaRoot.close();
                    }
                    m_schemaRoot = m_arrowStreamReader.getVectorSchemaRoot();
                    m_rowsInCurrBatch = m_schemaRoot.getRowCount();

                    // Row counts are kept as int, so a file needing more than Integer.MAX_VALUE
                    // rows is rejected; the IOException handler below does not catch this
                    // ErrorException.
                    if (m_totalRowsNeeded > Integer.MAX_VALUE)
                    {
                        throw HiveJDBCCommonDriver.s_HiveMessages
                                .createGeneralException(
                                        HiveJDBCMessageKey.FILE_CONTAINS_OVERFLOWN_ROWS.name(),
                                        new String[] { String.valueOf(m_totalRowsNeeded) });
                    }
                    else if (m_totalRowsNeeded < m_arrowStreamReader.getVectorSchemaRoot().getRowCount())
                    {
                        // File arrow stream may contain extra rows than expected,
                        // so if m_totalRowsNeeded is less than the arrow vector row count, we use m_rowsInCurrBatch
                        // to make sure we are not getting more rows than expected.
                        m_rowsInCurrBatch = (int) m_totalRowsNeeded;
                        // Dropping the reader makes isGetNextBuffer skip the file branch, so no
                        // further batch is read. Example: with 10 rows needed and 25 in the first
                        // batch, m_rowsInCurrBatch becomes 10 and row 10 makes isGetNextBuffer
                        // return true.
                        m_arrowStreamReader = null;
                    }
                    m_data = m_schemaRoot.getFieldVectors();
                }

                // If the file holds no batch, m_data and m_rowsInCurrBatch keep their earlier
                // values; only the offset is reset.
                m_processedRows = 0;
            }
            catch (IOException e)
            {
                close(); // Clean up all resources
                final ErrorException error = HiveJDBCCommonDriver.s_HiveMessages
                        .createGeneralException(
                                HiveJDBCMessageKey.FILE_PARSE_ARROW_ERROR.name(),
                                new String[] { e.getMessage() });
                error.initCause(e);
                throw error;
            }
        }
    }

    /**
     * Sets the number of rows in this buffer.
     */
    @Override
    protected void setNumRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        int numRows = 0;
        if (m_hiveServer2Buffer != null
                && m_hiveServer2Buffer.getResults().isSetArrowBatches())
        {
            List<TSparkArrowBatch> batches = m_hiveServer2Buffer.getResults().getArrowBatches();
            // Counts rows across every batch in the Thrift list, not just the loaded one; the
            // compound assignment narrows each long count to int.
            for (TSparkArrowBatch batch : batches)
            {
                numRows += batch.getRowCount();
            }
        }
        else // file case, just getting from totalrowsfetched
        {
            // In the file case the count is the total the server needs, not the number of rows the
            // file holds, narrowed to int.
            numRows = (int) m_totalRowsNeeded;
        }

        m_numRows = numRows;
    }

    private void closeArrowStreamReader()
    {
        if (null != m_arrowStreamReader)
        {
            try
            {
                m_arrowStreamReader.close();
            }
            catch (IOException e)
            {
                // A failure on close is only logged as a warning.
                LogUtilities.logWarning("An exception happened when closing ArrowStreamReader: " + e.getMessage(),
                        m_logger);
            }
            // The reference is cleared even when close fails, so the same reader is never closed
            // twice.
            m_arrowStreamReader = null;
        }
    }

    private void closeCachedData()
    {
        if (null != m_cachedData)
        {
            // Closes every vector of every cached batch; the list itself is left for the caller to
            // reset.
            m_cachedData.forEach(batch -> batch.forEach(FieldVector::close));
        }
    }

    private void getStringColFromCachedBatches(int columnIndex, List<String> stringList) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnIndex);
        // Batches are joined in the order they were cached, first batch first.
        for (List<FieldVector> cachedBatch : m_cachedData)
        {
            getStringColumnFromBatch(columnIndex, cachedBatch, stringList);
        }
    }

    private Field getField(TColumnDesc metaDesc) throws ErrorException
    {
        List<TTypeEntry> types = metaDesc.getTypeDesc().getTypes();
        // Only the primitive entry of the first type descriptor is read, and its type id alone
        // picks the Arrow type.
        TTypeId hs2TypeId = types.get(0).getPrimitiveEntry().getType();
        FieldType fieldType = new FieldType(true, getArrowType(hs2TypeId), null);
        // Fields are named after the HS2 type id, not the column name, and are nullable with no
        // dictionary and no children; vectors are matched by position, not by name.
        return new Field(hs2TypeId.name(), fieldType, new ArrayList<>());
    }

    public List<String> getUCVolIngestionOpDetails()
    {
        // Collects the first-row value of each VarChar column in the current batch, in column
        // order. Columns of other types and null values are skipped, so the list can be shorter
        // than the column count. Bytes are decoded with the platform default charset.
        List<String> columnValues = new ArrayList<>();
        if (m_data != null)
            for (FieldVector col : m_data)
            {
                if (col instanceof VarCharVector)
                {
                    VarCharVector varCharCol = (VarCharVector) col;
                    if (!varCharCol.isNull(VARCHAR_VECTOR_VALUE_INDEX)) {
                        columnValues.add(new String(varCharCol.get(VARCHAR_VECTOR_VALUE_INDEX)));
                    }
                }
            }

        return columnValues;
    }


}
