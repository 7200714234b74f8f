/*
 * Builds in-memory metadata rows, asks HiveJDBCMetadataFilterFactory for filters from JDBC-style
 * restrictions, and reads back the rows that DSIMetadataResultSet keeps. The first test covers
 * wildcard patterns and escapes, type lists, case, literal catalogs and null values. It also
 * covers the factory with filtering off, where every row is kept but literal restrictions are
 * still recorded in the map. The second test covers the result columns for several metadata kinds
 * and the SQL types they give their cells.
 */
package com.nortevik.client.hivecommon.dataengine.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.dsi.dataengine.filters.IFilter;
import com.nortevik.client.dsi.dataengine.impl.DSIInMemoryMetadataSource;
import com.nortevik.client.dsi.dataengine.impl.DSIMetadataResultSet;
import com.nortevik.client.dsi.dataengine.interfaces.IResultSet;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceID;
import com.nortevik.client.dsi.dataengine.utilities.OrderType;
import com.nortevik.client.hivecommon.HiveJDBCSettings;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The metadata filters' rules, and the metadata result that applies them and types its columns. */
class HiveJDBCMetadataFilterFactoryTest
{
    /** Rows of "JDBC column=value" pairs, "=" alone for null. */
    private static List<Map<MetadataSourceColumnTag, String>> rows(String... rows)
    {
        // Column tags map to text values, with null for a missing value.
        List<Map<MetadataSourceColumnTag, String>> list = new ArrayList<>();
        for (String row : rows)
        {
            Map<MetadataSourceColumnTag, String> map = new EnumMap<>(MetadataSourceColumnTag.class);
            // Cells are split on single spaces, so values here cannot contain spaces.
            for (String cell : row.split(" "))
            {
                // A limit of -1 keeps the empty string after "X=", so kv[1] exists and marks a
                // null value.
                String[] kv = cell.split("=", -1);
                map.put(MetadataSourceColumnTag.forColumn(kv[0]), kv[1].isEmpty() ? null : kv[1]);
            }
            list.add(map);
        }
        return list;
    }

    /** Filters the rows by the restrictions and answers the values of one column of the rows kept. */
    private static List<Object> kept(MetadataSourceID id, boolean filtering, Map<MetadataSourceColumnTag, String> literals,
        List<Map<MetadataSourceColumnTag, String>> rows, int column, String... restrictions) throws Exception
    {
        ArrayList<IFilter> filters = new ArrayList<>();
        // Restrictions are given in the order the metadata kind expects; the factory appends its
        // filters to the list and puts literal restriction values into the map.
        new HiveJDBCMetadataFilterFactory(new HiveJDBCSettings(), filtering).createFilters(id,
            new ArrayList<>(Arrays.asList(restrictions)), null, null, false, null, filters, literals);
        // No ordering is requested, so the kept rows come out in source order.
        IResultSet result = new DSIMetadataResultSet(null, id, new DSIInMemoryMetadataSource(null, rows), filters,
            OrderType.NONE, false);
        List<Object> values = new ArrayList<>();
        while (result.moveToNextRow())
        {
            DataWrapper data = new DataWrapper();
            // Offset 0 with length -1 reads the whole value of the given result column.
            result.getData(column, data, 0, -1);
            values.add(data.getObject());
        }
        return values;
    }

    @Test
    void patternsEscapesTypesAndLiteralCatalog() throws Exception
    {
        Map<MetadataSourceColumnTag, String> literals = new EnumMap<>(MetadataSourceColumnTag.class);
        // With "cat", "s%", "t\_x_" and "TABLE, VIEW": row 6 fails the catalog, tax3 has no
        // literal _, t_x44 has two characters after the _, t_x5 fails the schema and t_x7 fails
        // the type, leaving t_x1 and T_X2.
        List<Map<MetadataSourceColumnTag, String>> tables = rows(
            "TABLE_CAT=cat TABLE_SCHEM=sales TABLE_NAME=t_x1 TABLE_TYPE=TABLE",
            "TABLE_CAT=CAT TABLE_SCHEM=Sales TABLE_NAME=T_X2 TABLE_TYPE=view",
            "TABLE_CAT=cat TABLE_SCHEM=sales TABLE_NAME=tax3 TABLE_TYPE=TABLE",
            "TABLE_CAT=cat TABLE_SCHEM=sales TABLE_NAME=t_x44 TABLE_TYPE=TABLE",
            "TABLE_CAT=cat TABLE_SCHEM=hr TABLE_NAME=t_x5 TABLE_TYPE=TABLE",
            "TABLE_CAT=ca TABLE_SCHEM=sales TABLE_NAME=t_x6 TABLE_TYPE=TABLE",
            "TABLE_CAT=cat TABLE_SCHEM=sales TABLE_NAME=t_x7 TABLE_TYPE=EXTERNAL");
        // % any run, _ one character, \_ a literal _, types by membership, case ignored.
        assertEquals(List.of("t_x1", "T_X2"),
            kept(MetadataSourceID.TABLES, true, literals, tables, 2, "cat", "s%", "t\\_x_", "TABLE, VIEW"));
        // The catalog restriction is recorded as the literal value "cat".
        assertEquals(Map.of(MetadataSourceColumnTag.CATALOG_NAME, "cat"), literals);
        // The catalog is a literal value: its % is no wildcard; null restrictions do not restrict.
        List<Map<MetadataSourceColumnTag, String>> schemas = rows("TABLE_SCHEM=a TABLE_CATALOG=c%",
            "TABLE_SCHEM=b TABLE_CATALOG=cx", "TABLE_SCHEM=c TABLE_CATALOG=");
        // The catalog "c%" matches only the text "c%", so only schema a is kept; cx differs and
        // the null catalog does not match.
        assertEquals(List.of("a"), kept(MetadataSourceID.CATALOG_SCHEMA_ONLY, true, literals, schemas, 0, "c%", null));
        // Null restrictions keep all three rows, including the one with a null catalog.
        assertEquals(List.of("a", "b", "c"),
            kept(MetadataSourceID.CATALOG_SCHEMA_ONLY, true, literals, schemas, 0, null, null));
        // A null value reads as empty: % keeps it, a name does not.
        List<Map<MetadataSourceColumnTag, String>> functions = rows("FUNCTION_SCHEM= FUNCTION_NAME=abs",
            "FUNCTION_SCHEM=s FUNCTION_NAME=abs", "FUNCTION_SCHEM=s FUNCTION_NAME=absx");
        // Schema "%" matches the null schema read as empty, and "abs" rules out absx, leaving 2.
        assertEquals(2, kept(MetadataSourceID.FUNCTIONS_JDBC4, true, literals, functions, 2, null, "%", "abs").size());
        // Schema "s" does not match the empty schema, leaving 1.
        assertEquals(1, kept(MetadataSourceID.FUNCTIONS_JDBC4, true, literals, functions, 2, null, "s", "abs").size());
        // Without filtering, all rows stay, but the literal restrictions are still given.
        literals.clear();
        // With filtering off, all 7 rows stay even though no row matches these restrictions.
        assertEquals(7, kept(MetadataSourceID.TABLES, false, literals, tables, 2, "x", "y", "z", "VIEW").size());
        // The literal catalog is recorded even without filtering.
        assertEquals("x", literals.get(MetadataSourceColumnTag.CATALOG_NAME));
    }

    @Test
    void resultColumnsAndTypes() throws Exception
    {
        // One COLUMNS row whose SOURCE_DATA_TYPE is null.
        List<Map<MetadataSourceColumnTag, String>> columns = rows("COLUMN_NAME=id DATA_TYPE=4 NULLABLE=1 "
            + "SOURCE_DATA_TYPE= IS_AUTO_INCREMENT=NO");
        IResultSet result = new DSIMetadataResultSet(null, MetadataSourceID.COLUMNS,
            new DSIInMemoryMetadataSource(null, columns), null, OrderType.NONE, false);
        // Position 22 is named IS_AUTOINCREMENT, although the source tag is IS_AUTO_INCREMENT.
        assertEquals(24, result.getSelectColumns().size());
        assertEquals("IS_AUTOINCREMENT", result.getSelectColumns().get(22).m_name);
        assertTrue(result.moveToNextRow());
        DataWrapper data = new DataWrapper();
        // Column 4, DATA_TYPE, is given as the text "4" and comes back typed INTEGER as the Long
        // 4.
        result.getData(4, data, 0, -1);
        assertEquals(Types.INTEGER, data.getType());
        assertEquals(4L, data.getObject());
        // The same wrapper is reused; a null SOURCE_DATA_TYPE still reports SMALLINT.
        result.getData(21, data, 0, -1);
        assertTrue(data.isNull());
        assertEquals(Types.SMALLINT, data.getType());
        result.getData(22, data, 0, -1);
        assertEquals("NO", data.getObject());
        // The number of columns depends on the metadata kind, not on the rows: 18 for TYPE_INFO
        // and 0 for SCHEMA_ONLY.
        assertEquals(18, new DSIMetadataResultSet(null, MetadataSourceID.TYPE_INFO,
            new DSIInMemoryMetadataSource(null, columns), null, OrderType.NONE, false).getSelectColumns().size());
        assertEquals(0, new DSIMetadataResultSet(null, MetadataSourceID.SCHEMA_ONLY,
            new DSIInMemoryMetadataSource(null, columns), null, OrderType.NONE, false).getSelectColumns().size());
    }
}
