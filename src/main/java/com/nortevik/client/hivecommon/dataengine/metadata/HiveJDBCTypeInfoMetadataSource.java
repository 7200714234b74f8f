/*
 * Builds the fixed getTypeInfo list once, in the constructor, from a table of pipe-separated
 * strings. Each string is split into the eleven columns named by s_columns, and empty fields
 * become null. Five more columns get the same value for every type. The setting
 * m_reportCharAndVarcharSupportForSpark decides whether the CHAR and VARCHAR rows are kept. Rows
 * are added to the inherited m_rows in table order.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.impl.DSIInMemoryMetadataSource;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.ILogger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The data types of Spark SQL, ordered by their java.sql.Types; CHAR and VARCHAR only when the
 * settings report them (otherwise Spark answers them as STRING).
 */
public class HiveJDBCTypeInfoMetadataSource extends DSIInMemoryMetadataSource
{
    /**
     * The tags filled by position from each s_types entry. Every entry has exactly these eleven
     * fields, for example DECIMAL splits into DECIMAL, 3, 38, two empty fields, "precision,scale",
     * false, 2, 0, 38, 10.
     */
    private static final MetadataSourceColumnTag[] s_columns = {
        MetadataSourceColumnTag.TYPE_NAME, MetadataSourceColumnTag.DATA_TYPE, MetadataSourceColumnTag.PRECISION,
        MetadataSourceColumnTag.LITERAL_PREFIX, MetadataSourceColumnTag.LITERAL_SUFFIX,
        MetadataSourceColumnTag.CREATE_PARAMS, MetadataSourceColumnTag.CASE_SENSITIVE,
        MetadataSourceColumnTag.SEARCHABLE, MetadataSourceColumnTag.MINIMUM_SCALE,
        MetadataSourceColumnTag.MAXIMUM_SCALE, MetadataSourceColumnTag.NUM_PREC_RADIX };

    /** The types, their values in the order of s_columns; an empty value is null. */
    private static final String[] s_types = {
        "TINYINT|-6|3||||false|2|0|0|10",
        "BIGINT|-5|19||||false|2|0|0|10",
        "BINARY|-2|2147483647|X'|'||false|0|||",
        "CHAR|1|255|'|'|length|true|3|||",
        "DECIMAL|3|38|||precision,scale|false|2|0|38|10",
        "INT|4|10||||false|2|0|0|10",
        "SMALLINT|5|5||||false|2|0|0|10",
        "FLOAT|7|7||||false|2|||10",
        "DOUBLE|8|15||||false|2|||10",
        "STRING|12|2147483647|'|'||true|3|||",
        "VARCHAR|12|65535|'|'|max length|true|3|||",
        "BOOLEAN|16|1||||false|2|||",
        "DATE|91|10|DATE '|'||false|2|||",
        "TIMESTAMP|93|29|TIMESTAMP '|'||false|2|0|6|",
        "MAP|2000|||||false|0|||",
        "STRUCT|2002|||||false|0|||",
        "ARRAY|2003|||||false|0|||" };

    public HiveJDBCTypeInfoMetadataSource(ILogger logger, HiveJDBCSettings settings)
    {
        super(logger, new ArrayList<>());
        // With the CHAR setting off, 15 of the 17 entries become rows; with it on, all 17 do.
        for (String type : s_types)
        {
            // The limit -1 keeps trailing empty fields. "ARRAY|2003|||||false|0|||" therefore
            // yields 11 values, and the column loop can index all of them; without it, the
            // trailing empties would be dropped.
            String[] values = type.split("\\|", -1);
            // Among the table's names, only CHAR and VARCHAR end with "CHAR", so STRING and the
            // other types are never skipped here.
            if (!settings.m_reportCharAndVarcharSupportForSpark && values[0].endsWith("CHAR"))
            {
                continue;
            }
            // EnumMap orders entries by the declaration order of MetadataSourceColumnTag, whatever
            // order they are put in.
            Map<MetadataSourceColumnTag, String> row = new EnumMap<>(MetadataSourceColumnTag.class);
            for (int i = 0; i < s_columns.length; i++)
            {
                // For the BINARY entry this gives prefix X' and suffix ', with null create params,
                // null scales and null radix.
                row.put(s_columns[i], values[i].isEmpty() ? null : values[i]);
            }
            // The local type name repeats the type name, so each type has the same local and
            // server name.
            row.put(MetadataSourceColumnTag.LOCAL_TYPE_NAME, values[0]);
            // These four columns are the same for every type: nullable code 1, and unsigned, fixed
            // precision and auto increment all false.
            row.put(MetadataSourceColumnTag.NULLABLE, "1");
            row.put(MetadataSourceColumnTag.UNSIGNED_ATTRIBUTE, "false");
            row.put(MetadataSourceColumnTag.FIXED_PREC_SCALE, "false");
            row.put(MetadataSourceColumnTag.AUTO_INCREMENT, "false");
            m_rows.add(row);
        }
    }
}
