/*
 * Gives the driver's data engine the rows of an executed Hive statement as a forward-only cursor
 * over pages fetched through the client. The constructor builds the column metadata from the
 * server schema and the per-column SQL types held in the execution context. openCursor must be
 * called before moveToNextRow yields any row. moveToNextRow advances an index within the current
 * page and fetches a page of the configured block size when the index runs past the end. getData
 * reads the current row's column from that page. close releases the server operation and the page,
 * and after it the cursor reports no rows.
 */
package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an executed statement, read forward page by page: each page is fetched from the
 * server when the rows of the one before are used up.
 */
public class HiveJDBCResultSet implements IResultSet
{
    // The scale reported for decimals: the server's schema does not tell it (DecimalColumnScale).
    private static final int DECIMAL_SCALE = 10;

    // The length reported for strings, binaries and the types sent as strings.
    private static final int STRING_LENGTH = 255;

    protected HiveExecutionContext m_context;
    protected IHiveClient m_client;
    protected HiveJDBCSettings m_settings;
    protected ILogger m_logger;

    // The columns; m_type is the java.sql.Types that their values are read as.
    private List<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    /**
     * Holds the current page and the flag telling whether the server has more rows. It starts with
     * no buffer, so the first move always enters the fetch loop.
     */
    private RowsetBuffer<HiveServer2BaseBuffer> m_rowset = new RowsetBuffer<HiveServer2BaseBuffer>();

    // The index of the current row in the page.
    private int m_rowIndex = -1;

    /**
     * False for row-count results, and set to false once the last page is used up. From then on
     * moveToNextRow returns false without fetching.
     */
    private boolean m_hasRows;
    private boolean m_hasOpenCursor;

    /** context may be null; a row count result has no rows. */
    public HiveJDBCResultSet(HiveExecutionContext context, IHiveClient client, HiveJDBCStatement statement,
        HiveJDBCCommonConnection connection, ILogger log, boolean isRowCount, boolean queryTranslationFailed)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, context, client, statement, isRowCount, queryTranslationFailed);
        m_context = context;
        m_client = client;
        m_settings = connection.getSettings();
        m_logger = log;
        // A null context, or one without a schema, counts as having no rows. No columns are built
        // then, and getSelectColumns returns an empty list.
        m_hasRows = !isRowCount && null != context && null != context.m_schema;
        if (m_hasRows)
        {
            List<TColumnDesc> columns = context.m_schema.getColumns();
            for (int i = 0; i < columns.size(); i++)
            {
                // m_columnTypes is indexed in step with the schema columns, so it must hold at
                // least as many entries as the schema has columns.
                m_columns.add(createColumn(columns.get(i), context.m_columnTypes[i]));
            }
        }
    }

    public void openCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_hasOpenCursor = true;
        // Set back to -1 so that the first moveToNextRow lands on index 0 of the page.
        m_rowIndex = -1;
    }

    public boolean hasOpenCursor()
    {
        return m_hasOpenCursor;
    }

    @Override
    public List<ColumnMetadata> getSelectColumns() throws ErrorException
    {
        return m_columns;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_hasOpenCursor || !m_hasRows)
        {
            return false;
        }
        m_rowIndex++;
        // The loop repeats while there is no page or the new index is past the end of the page.
        // Each fetch resets the index to 0, and if the new page still reports index 0 as past its
        // end, the loop fetches again.
        while (null == m_rowset.getBuffer() || m_rowset.getBuffer().isGetNextBuffer(m_rowIndex))
        {
            // Checked before fetching: once the server has reported no more rows, the cursor ends,
            // and later calls return false at once.
            if (!m_rowset.m_bufferHasMoreRows)
            {
                m_hasRows = false;
                return false;
            }
            m_client.fetchNRows(m_context, m_rowset, m_settings.m_rowsFetchedPerBlock);
            m_rowIndex = 0;
        }
        // The column-based page moves its null-bit position for each row after the first.
        if (0 < m_rowIndex)
        {
            m_rowset.getBuffer().parseRow(m_rowIndex);
        }
        return true;
    }

    @Override
    public boolean getData(int column, DataWrapper data, long offset, long maxSize) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, column, offset, maxSize);
        // The column type is narrowed to short, which is the type the buffer's getData takes. The
        // java.sql.Types values used here all fit in a short.
        short type = (short) m_columns.get(column).m_type;
        if (Types.NULL == type)
        {
            // VOID columns are reported as null without reading the page.
            data.setNull(type);
            return false;
        }
        // Reads the page at the current row index, so moveToNextRow must have returned true before
        // this is called.
        return m_rowset.getBuffer().getData(column, offset, maxSize, data, m_rowIndex, type, null, m_settings);
    }

    /** Closes the operation on the server while it is open, and the page. */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_hasOpenCursor = false;
        try
        {
            // Only an operation still marked open on the server is closed. A failure there is
            // logged as a warning, so the page below is still released.
            if (null != m_context && m_context.m_hasOpenOperation)
            {
                m_client.closeOperation(m_context);
            }
        }
        catch (ErrorException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
        if (null != m_rowset.getBuffer())
        {
            m_rowset.getBuffer().close();
            m_rowset.setBuffer(null);
        }
    }

    /** CHAR and VARCHAR columns are STRING ones unless ReportCharAndVarcharSupportForSpark is set. */
    private ColumnMetadata createColumn(TColumnDesc column, int sqlType)
    {
        // Only the first type entry's primitive type is read. Its enum name without the _TYPE
        // suffix becomes the reported type name, so INT_TYPE reads as INT, while NULL_TYPE is
        // reported as VOID.
        TTypeId typeId = column.getTypeDesc().getTypes().get(0).getPrimitiveEntry().getType();
        String typeName = (TTypeId.NULL_TYPE == typeId) ? "VOID" : typeId.name().replace("_TYPE", "");
        if ((TTypeId.CHAR_TYPE == typeId || TTypeId.VARCHAR_TYPE == typeId)
            && !m_settings.m_reportCharAndVarcharSupportForSpark)
        {
            typeName = "STRING";
            sqlType = Types.VARCHAR;
        }
        int precision;
        int scale = 0;
        // Precision is the maximum number of digits or characters for the type. For example,
        // BIGINT gets 19 with scale 0, and TIMESTAMP gets 29 with 9 fractional digits. Any type
        // not listed, such as VARCHAR, gets STRING_LENGTH, which is 255.
        switch (sqlType)
        {
            case Types.BOOLEAN: precision = 1; break;
            case Types.TINYINT: precision = 3; break;
            case Types.SMALLINT: precision = 5; break;
            case Types.INTEGER: precision = 10; break;
            case Types.BIGINT: precision = 19; break;
            case Types.REAL: precision = 7; break;
            case Types.DOUBLE: precision = 15; break;
            case Types.DATE: precision = 10; break;
            case Types.TIMESTAMP: precision = 29; scale = 9; break;
            case Types.DECIMAL: precision = 38; scale = DECIMAL_SCALE; break;
            case Types.NULL: precision = 0; break;
            default: precision = STRING_LENGTH;
        }
        return new ColumnMetadata(column.getColumnName(), sqlType, typeName, precision, scale);
    }
}
