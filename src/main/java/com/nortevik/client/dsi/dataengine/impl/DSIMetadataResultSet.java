/*
 * Serves a DatabaseMetaData result over a metadata source. The constructor turns the column list
 * of the metadata kind into ColumnMetadata and a parallel list of source tags. moveToNextRow
 * advances the source until a row passes every filter. getData reads the row's cell by the
 * column's tag and, for columns that are not VARCHAR, turns the value the source gave into the
 * column's SQL type. close closes the source with the result.
 */
package com.nortevik.client.dsi.dataengine.impl;

import com.nortevik.client.dsi.core.impl.DSIStatement;
import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.dsi.dataengine.utilities.Nullable;
import com.nortevik.client.dsi.dataengine.utilities.OrderType;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a DatabaseMetaData call: the JDBC columns of its kind of metadata, read from a
 * metadata source by column tag, over the source's rows that every filter keeps.
 */
public class DSIMetadataResultSet implements IResultSet
{
    /*
     * The JDBC columns of each kind of metadata, in order; ":i" marks an INTEGER column, ":s" a
     * SMALLINT, ":l" a BIGINT and ":b" a BOOLEAN, the others are VARCHAR.
     */
    private static final Map<MetadataSourceID, String> s_columns = new EnumMap<>(MetadataSourceID.class);

    /**
     * Each entry is a space-separated list of names, and a name may carry a colon and one letter
     * for its type; TYPE_INFO, for one, starts with TYPE_NAME as VARCHAR and DATA_TYPE as INTEGER.
     */
    static
    {
        s_columns.put(MetadataSourceID.CATALOG_ONLY, "TABLE_CAT");
        s_columns.put(MetadataSourceID.CATALOG_SCHEMA_ONLY, "TABLE_SCHEM TABLE_CATALOG");
        s_columns.put(MetadataSourceID.TABLETYPE_ONLY, "TABLE_TYPE");
        s_columns.put(MetadataSourceID.TABLES, "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT "
            + "TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION");
        s_columns.put(MetadataSourceID.COLUMNS, "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE:i "
            + "TYPE_NAME COLUMN_SIZE:i BUFFER_LENGTH:i DECIMAL_DIGITS:i NUM_PREC_RADIX:i NULLABLE:i REMARKS "
            + "COLUMN_DEF SQL_DATA_TYPE:i SQL_DATETIME_SUB:i CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE "
            + "SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE:s IS_AUTOINCREMENT IS_GENERATEDCOLUMN");
        s_columns.put(MetadataSourceID.TYPE_INFO, "TYPE_NAME DATA_TYPE:i PRECISION:i LITERAL_PREFIX "
            + "LITERAL_SUFFIX CREATE_PARAMS NULLABLE:s CASE_SENSITIVE:b SEARCHABLE:s UNSIGNED_ATTRIBUTE:b "
            + "FIXED_PREC_SCALE:b AUTO_INCREMENT:b LOCAL_TYPE_NAME MINIMUM_SCALE:s MAXIMUM_SCALE:s "
            + "SQL_DATA_TYPE:i SQL_DATETIME_SUB:i NUM_PREC_RADIX:i");
        s_columns.put(MetadataSourceID.FUNCTIONS_JDBC4,
            "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME REMARKS FUNCTION_TYPE:s SPECIFIC_NAME");
        s_columns.put(MetadataSourceID.PRIMARY_KEYS, "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ:s PK_NAME");
        s_columns.put(MetadataSourceID.FOREIGN_KEYS, "PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME "
            + "FKTABLE_CAT FKTABLE_SCHEM FKTABLE_NAME FKCOLUMN_NAME KEY_SEQ:s UPDATE_RULE:s DELETE_RULE:s FK_NAME "
            + "PK_NAME DEFERRABILITY:s");
        s_columns.put(MetadataSourceID.PROCEDURES, "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 "
            + "RESERVED2 RESERVED3 REMARKS PROCEDURE_TYPE:s SPECIFIC_NAME");
        // Starts with a space so that, joined after PROCEDURE_NAME or FUNCTION_NAME, the names
        // stay apart; the tails appended after it start with a space for the same reason.
        String parameters = " COLUMN_NAME COLUMN_TYPE:s DATA_TYPE:i TYPE_NAME PRECISION:i LENGTH:i SCALE:s RADIX:s "
            + "NULLABLE:s REMARKS";
        s_columns.put(MetadataSourceID.PROCEDURE_COLUMNS, "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME" + parameters
            + " COLUMN_DEF SQL_DATA_TYPE:i SQL_DATETIME_SUB:i CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE "
            + "SPECIFIC_NAME");
        s_columns.put(MetadataSourceID.FUNCTION_COLUMNS_JDBC4, "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME"
            + parameters + " CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE SPECIFIC_NAME");
        // Shared by the two privilege kinds, with the same leading space.
        String privileges = " GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE";
        s_columns.put(MetadataSourceID.TABLE_PRIVILEGES, "TABLE_CAT TABLE_SCHEM TABLE_NAME" + privileges);
        s_columns.put(MetadataSourceID.COLUMN_PRIVILEGES, "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME" + privileges);
        s_columns.put(MetadataSourceID.PSEUDO_COLUMNS_JDBC41, "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME "
            + "DATA_TYPE:i COLUMN_SIZE:i DECIMAL_DIGITS:i NUM_PREC_RADIX:i COLUMN_USAGE REMARKS CHAR_OCTET_LENGTH:i "
            + "IS_NULLABLE");
        s_columns.put(MetadataSourceID.STATISTICS, "TABLE_CAT TABLE_SCHEM TABLE_NAME NON_UNIQUE:b INDEX_QUALIFIER "
            + "INDEX_NAME TYPE:s ORDINAL_POSITION:s COLUMN_NAME ASC_OR_DESC CARDINALITY:l PAGES:l FILTER_CONDITION");
        s_columns.put(MetadataSourceID.SPECIAL_COLUMNS, "SCOPE:s COLUMN_NAME DATA_TYPE:i TYPE_NAME COLUMN_SIZE:i "
            + "BUFFER_LENGTH:i DECIMAL_DIGITS:s PSEUDO_COLUMN:s");
    }

    private final IMetadataSource m_source;

    private final List<IFilter> m_filters;

    /**
     * Parallel to m_tags: index i of both lists is result column i.
     */
    private final List<ColumnMetadata> m_columns = new ArrayList<>();

    /**
     * Holds null for a name that forColumn can't match.
     */
    private final List<MetadataSourceColumnTag> m_tags = new ArrayList<>();

    /** The filters may be null; the rows keep the source's order. */
    public DSIMetadataResultSet(DSIStatement parentStatement, MetadataSourceID id, IMetadataSource source,
        List<IFilter> filters, OrderType orderType, boolean isODBC2) throws ErrorException
    {
        m_source = source;
        // With no filters, every source row is kept.
        m_filters = (null == filters) ? new ArrayList<>() : filters;
        // A kind without an entry, such as SCHEMA_ONLY, splits the empty default into one empty
        // name, which is skipped, so the result has no columns.
        for (String column : s_columns.getOrDefault(id, "").split(" "))
        {
            if (column.isEmpty())
            {
                continue;
            }
            String[] parts = column.split(":");
            // A bare name is VARCHAR; after the colon, i, s and l pick INTEGER, SMALLINT and
            // BIGINT, and any other letter picks BOOLEAN. For "KEY_SEQ:s", parts is [KEY_SEQ, s],
            // which gives SMALLINT.
            int type = (1 == parts.length) ? Types.VARCHAR : "i".equals(parts[1]) ? Types.INTEGER
                : "s".equals(parts[1]) ? Types.SMALLINT : "l".equals(parts[1]) ? Types.BIGINT : Types.BOOLEAN;
            // The precision is 128 for VARCHAR, 10 for INTEGER, 5 for SMALLINT, 19 for BIGINT and
            // 1 for BOOLEAN, with scale always 0; the type name comes from JDBCType, such as
            // SMALLINT.
            ColumnMetadata metadata = new ColumnMetadata(parts[0], type, JDBCType.valueOf(type).getName(),
                (Types.VARCHAR == type) ? 128 : (Types.INTEGER == type) ? 10 : (Types.SMALLINT == type) ? 5
                : (Types.BIGINT == type) ? 19 : 1, 0);
            // Every column is marked nullable, since a source may have no value for a tag.
            metadata.m_nullable = Nullable.NULLABLE;
            m_columns.add(metadata);
            m_tags.add(MetadataSourceColumnTag.forColumn(parts[0]));
        }
    }

    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // Rows that a filter rejects are consumed and skipped, and false comes back once the
        // source has no rows left.
        while (m_source.moveToNextRow())
        {
            boolean kept = true;
            for (IFilter filter : m_filters)
            {
                // Short-circuit: once one filter rejects the row, the later filters are not called
                // for it.
                kept = kept && filter.filter(m_source);
            }
            if (kept)
            {
                return true;
            }
        }
        return false;
    }

    /** Reads the cell from the source and gives it as the column's type. */
    @Override
    public boolean getData(int column, DataWrapper data, long offset, long maxSize) throws ErrorException
    {
        // The source fills data and says whether more of a long value is left.
        boolean more = m_source.getMetadata(m_tags.get(column), offset, maxSize, data);
        int type = m_columns.get(column).m_type;
        // VARCHAR cells, and cells already of the column's type, pass through with the source's
        // more flag, so reading in pieces by offset works only for them.
        if (Types.VARCHAR == type || (!data.isNull() && type == data.getType()))
        {
            return more;
        }
        // A missing value becomes a NULL of the column's type.
        if (data.isNull())
        {
            data.setNull((short) type);
            return false;
        }
        // Other values are converted from their trimmed text in one piece, so the result is
        // complete and false is returned.
        String value = data.getObject().toString().trim();
        if (Types.BOOLEAN == type)
        {
            // Only "true" in any case, or "1", reads as true; "yes" or "0" gives false.
            data.setBoolean("true".equalsIgnoreCase(value) || "1".equals(value));
        }
        else if (Types.SMALLINT == type)
        {
            // BigDecimal accepts forms such as "3.0" or "1e1", and shortValue drops any fraction,
            // so "3.7" gives 3; text that is not a number throws NumberFormatException.
            data.setSmallInt(new BigDecimal(value).shortValue());
        }
        else
        {
            // INTEGER and BIGINT both land here as a long, so " 42 " trims and parses to 42.
            data.setInteger(new BigDecimal(value).longValue());
        }
        return false;
    }

    @Override
    public void close()
    {
        // Closing the result closes its source.
        m_source.close();
    }
}
