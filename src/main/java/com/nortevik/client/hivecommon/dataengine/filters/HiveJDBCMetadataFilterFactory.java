/*
 * Turns the positional restriction patterns of a metadata call into row filters, and records the
 * catalog as a literal restriction. A static table gives, for each supported kind of metadata, the
 * column that each positional restriction applies to; kinds with no entry get no filters.
 * createFilters walks the restrictions and columns together and turns each non-null restriction
 * into an anchored regular expression. It adds a ColumnFilter only when filtering was asked for at
 * construction. The literal catalog is recorded in literalRestrictions either way, and the
 * metadata sources read it from there for their server calls.
 */
package com.nortevik.client.hivecommon.dataengine.filters;

import com.nortevik.client.dsi.core.impl.DSIEnvironment;
import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataFilterFactory;
import com.nortevik.client.dsi.dataengine.interfaces.IMetadataSource;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Makes a case-insensitive filter per non-null restriction, in the call's argument order: the
 * catalog (also a literal restriction) matches exactly, name patterns as SQL LIKE (\ escapes),
 * table types as a comma-separated list.
 */
public class HiveJDBCMetadataFilterFactory implements IMetadataFilterFactory
{
    /** The columns of each kind of metadata that its restrictions apply to, in their order. */
    private static final Map<MetadataSourceID, MetadataSourceColumnTag[]> s_restrictedColumns =
        new EnumMap<>(MetadataSourceID.class);

    static
    {
        MetadataSourceColumnTag catalog = MetadataSourceColumnTag.CATALOG_NAME;
        MetadataSourceColumnTag schema = MetadataSourceColumnTag.SCHEMA_NAME;
        MetadataSourceColumnTag table = MetadataSourceColumnTag.TABLE_NAME;
        s_restrictedColumns.put(MetadataSourceID.CATALOG_SCHEMA_ONLY, new MetadataSourceColumnTag[] {catalog, schema});
        s_restrictedColumns.put(MetadataSourceID.TABLES,
            new MetadataSourceColumnTag[] {catalog, schema, table, MetadataSourceColumnTag.TABLE_TYPE});
        s_restrictedColumns.put(MetadataSourceID.COLUMNS,
            new MetadataSourceColumnTag[] {catalog, schema, table, MetadataSourceColumnTag.COLUMN_NAME});
        s_restrictedColumns.put(MetadataSourceID.FUNCTIONS_JDBC4,
            new MetadataSourceColumnTag[] {catalog, schema, MetadataSourceColumnTag.FUNCTION_NAME});
    }

    /**
     * When this is false, createFilters still fills literalRestrictions but adds no filters, so
     * the server's answer is kept as it comes.
     */
    private final boolean m_shouldPerformFiltering;

    public HiveJDBCMetadataFilterFactory(HiveJDBCSettings settings, boolean shouldPerformFiltering)
    {
        m_shouldPerformFiltering = shouldPerformFiltering;
    }

    @Override
    public void createFilters(MetadataSourceID id, ArrayList<String> restrictionPatterns, String catalogName,
        String schemaName, boolean isODBC2, DSIEnvironment environment, ArrayList<IFilter> filters,
        Map<MetadataSourceColumnTag, String> literalRestrictions) throws ErrorException
    {
        MetadataSourceColumnTag[] columns = s_restrictedColumns.get(id);
        // The loop stops at the shorter of the column list and the restriction list. Extra
        // restrictions are ignored, and missing ones mean no restriction.
        for (int i = 0; null != columns && null != restrictionPatterns && i < columns.length
            && i < restrictionPatterns.size(); i++)
        {
            String restriction = restrictionPatterns.get(i);
            if (null == restriction)
            {
                continue;
            }
            StringBuilder regex = new StringBuilder();
            // Position 0 is the catalog in every table entry, so it is matched literally rather
            // than as a pattern.
            if (0 == i)
            {
                literalRestrictions.put(columns[i], restriction);
                regex.append(Pattern.quote(restriction));
            }
            else if (MetadataSourceColumnTag.TABLE_TYPE == columns[i])
            {
                // For example, "TABLE, VIEW" becomes an alternation of quoted TABLE and quoted
                // VIEW, each part trimmed.
                for (String type : restriction.split(","))
                {
                    regex.append((0 == regex.length()) ? "" : "|").append(Pattern.quote(type.trim()));
                }
            }
            else
            {
                for (int c = 0; c < restriction.length(); c++)
                {
                    char ch = restriction.charAt(c);
                    // A backslash makes the next character literal, so a\_b matches only a_b. A
                    // trailing backslash has nothing to escape; it falls to the else branch and is
                    // quoted as itself.
                    if ('\\' == ch && c + 1 < restriction.length())
                    {
                        regex.append(Pattern.quote(String.valueOf(restriction.charAt(++c))));
                    }
                    else
                    {
                        // % becomes any run of characters and _ becomes any single character. For
                        // example, ord%_x gives quoted ord, then .*, then ., then quoted x, which
                        // matches orders_x.
                        regex.append(('%' == ch) ? ".*" : ('_' == ch) ? "." : Pattern.quote(String.valueOf(ch)));
                    }
                }
            }
            if (m_shouldPerformFiltering)
            {
                filters.add(new ColumnFilter(columns[i],
                    Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)));
            }
        }
    }

    /** Keeps the rows whose value in a column (null reads as empty) matches a pattern. */
    private static final class ColumnFilter implements IFilter
    {
        private final MetadataSourceColumnTag m_column;

        private final Pattern m_pattern;

        ColumnFilter(MetadataSourceColumnTag column, Pattern pattern)
        {
            m_column = column;
            m_pattern = pattern;
        }

        @Override
        public boolean filter(IMetadataSource source) throws ErrorException
        {
            DataWrapper data = new DataWrapper();
            source.getMetadata(m_column, 0, -1, data);
            // A null value is matched as an empty string. A pattern such as % therefore keeps rows
            // that are null in the column, while a literal catalog pattern drops them.
            return m_pattern.matcher(data.isNull() ? "" : data.getObject().toString()).matches();
        }
    }
}
