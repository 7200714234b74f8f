package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.jdbc42.internal.apache.thrift.TBase;
import com.nortevik.client.jdbc42.internal.apache.thrift.TFieldIdEnum;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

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

    private MetadataUtils()
    {
    }

    public static boolean checkForCommunicationLinkFailure(Exception e)
    {
        return e instanceof ErrorException
            && DiagState.DIAG_COMM_LINK_FAILURE.getSqlState().equals(((ErrorException) e).getSQLState());
    }

    public static String getRestriction(List<String> restrictions, int index)
    {
        return (null == restrictions || index >= restrictions.size()) ? null : restrictions.get(index);
    }

    /**
     * Reads all the rows of a metadata operation, then closes it: each row's values as strings by
     * column tag, without the columns that have no tag.
     */
    public static <T extends HiveServer2BaseBuffer> List<Map<MetadataSourceColumnTag, String>> fetchRows(
        IHiveClient<T> client, HiveExecutionContext context) throws ErrorException
    {
        List<Map<MetadataSourceColumnTag, String>> rows = new ArrayList<>();
        RowsetBuffer<T> rowset = new RowsetBuffer<>();
        try
        {
            List<TColumnDesc> columns = (null == context.m_schema) ? new ArrayList<>() : context.m_schema.getColumns();
            while (!columns.isEmpty() && rowset.m_bufferHasMoreRows)
            {
                client.fetchNRows(context, rowset, context.m_settings.m_rowsFetchedPerBlock);
                if (null == rowset.getBuffer())
                {
                    break;
                }
                TRowSet set = rowset.getBuffer().getHiveServer2Buffer().getResults();
                for (int r = 0; r < rowset.getNumRows(); r++)
                {
                    Map<MetadataSourceColumnTag, String> row = new EnumMap<>(MetadataSourceColumnTag.class);
                    for (int c = 0; c < columns.size(); c++)
                    {
                        MetadataSourceColumnTag tag = MetadataSourceColumnTag.forColumn(columns.get(c).getColumnName());
                        if (null != tag)
                        {
                            row.put(tag, getValue(set, r, c));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        finally
        {
            if (null != rowset.getBuffer())
            {
                rowset.getBuffer().close();
            }
            client.closeOperation(context);
        }
        return rows;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String getValue(TRowSet set, int row, int column)
    {
        Object value;
        if (set.isSetColumns())
        {
            TBase values = (TBase) set.getColumns().get(column).getFieldValue();
            byte[] nulls = (byte[]) values.getFieldValue(values.fieldForId(2));
            boolean isNull = row / 8 < nulls.length && 0 != (nulls[row / 8] & (1 << (row % 8)));
            value = isNull ? null : ((List<?>) values.getFieldValue(values.fieldForId(1))).get(row);
        }
        else
        {
            TBase cell = (TBase) set.getRows().get(row).getColVals().get(column).getFieldValue();
            TFieldIdEnum field = cell.fieldForId(1);
            value = cell.isSet(field) ? cell.getFieldValue(field) : null;
        }
        return (null == value) ? null : value.toString();
    }
}
