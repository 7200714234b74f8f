/*
 * Holds the steps shared by the metadata sources: reading a restriction by position, recognising a
 * lost connection by its SQL state, and turning a server metadata operation into in-memory rows.
 * fetchRows pulls pages through the client and maps each column name to a tag. It converts each
 * cell to text with getValue, which expects the context's column types to line up with the schema
 * columns. The page and the server operation are closed on both the normal and the exception path.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the metadata sources.
 */
public final class MetadataUtils
{
    public static int CATALOG_PATTERN_IDX = 0;

    public static int SCHEMA_PATTERN_IDX = 1;

    /**
     * True only for an ErrorException whose SQL state equals that of DIAG_COMM_LINK_FAILURE. Any
     * other exception type gives false, even one that wraps such an error.
     */
    public static boolean checkForCommunicationLinkFailure(Exception e)
    {
        return e instanceof ErrorException
            && DiagState.DIAG_COMM_LINK_FAILURE.getSqlState().equals(((ErrorException) e).getSQLState());
    }

    public static String getRestriction(List<String> restrictions, int index)
    {
        // For a three-entry list, index 1 gives the second entry; index 3, or any index into a
        // null list, gives null.
        return (null == restrictions || index >= restrictions.size()) ? null : restrictions.get(index);
    }

    /**
     * Reads all the rows of a metadata operation, then closes it: each row's values as strings by
     * column tag, without the columns that have no tag. The pages' own getData reads the cells.
     */
    public static <T extends HiveServer2BaseBuffer> List<Map<MetadataSourceColumnTag, String>> fetchRows(
        IHiveClient<T> client, HiveExecutionContext context) throws ErrorException
    {
        List<Map<MetadataSourceColumnTag, String>> rows = new ArrayList<>();
        RowsetBuffer<T> rowset = new RowsetBuffer<>();
        try
        {
            // With no result schema the column list is empty, so the loop never runs and an empty
            // list is returned, while the operation is still closed.
            List<TColumnDesc> columns = (null == context.m_schema) ? new ArrayList<>() : context.m_schema.getColumns();
            while (!columns.isEmpty() && rowset.m_bufferHasMoreRows)
            {
                // Each round asks for the setting's block size of rows. The loop ends once the
                // rowset's m_bufferHasMoreRows is false or no page comes back.
                client.fetchNRows(context, rowset, context.m_settings.m_rowsFetchedPerBlock);
                T page = rowset.getBuffer();
                if (null == page)
                {
                    break;
                }
                // Rows are read by index until the page reports that position r needs the next
                // buffer. A page that reports this at position 0 adds no rows.
                for (int r = 0; !page.isGetNextBuffer(r); r++)
                {
                    // The column-based page moves its null-bit position for each row after the first.
                    if (0 < r)
                    {
                        page.parseRow(r);
                    }
                    Map<MetadataSourceColumnTag, String> row = new EnumMap<>(MetadataSourceColumnTag.class);
                    for (int c = 0; c < columns.size(); c++)
                    {
                        // Columns whose names have no tag are left out of the row. If two columns
                        // map to the same tag, the later column's value replaces the earlier one.
                        MetadataSourceColumnTag tag = MetadataSourceColumnTag.forColumn(columns.get(c).getColumnName());
                        if (null != tag)
                        {
                            row.put(tag, getValue(page, r, c, context));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        finally
        {
            // The page is closed before the operation, so a fetch failure still ends the server
            // operation.
            if (null != rowset.getBuffer())
            {
                rowset.getBuffer().close();
            }
            client.closeOperation(context);
        }
        return rows;
    }

    private static String getValue(HiveServer2BaseBuffer page, int row, int column, HiveExecutionContext context)
        throws ErrorException
    {
        // The type is taken from the context at the same index c as the schema column. A
        // java.sql.Types.NULL column gives null without reading the page.
        short type = (short) context.m_columnTypes[column];
        if (Types.NULL == type)
        {
            return null;
        }
        DataWrapper data = new DataWrapper();
        // Every cell is read with offset 0 and length -1. A SQL null gives null, and any other
        // value gives its toString text.
        page.getData(column, 0, -1, data, row, type, null, context.m_settings);
        return data.isNull() ? null : data.getObject().toString();
    }
}
