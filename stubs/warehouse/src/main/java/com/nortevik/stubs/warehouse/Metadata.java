// A stand-in for a Spark SQL warehouse, for the driver's tests and the README: the metadata operations.
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.nortevik.stubs.warehouse.RowSets.*;

import java.sql.*;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.Pattern;

/** Metadata results read from H2's DatabaseMetaData, shaped as HiveServer2 ones (catalog spark_catalog). */
final class Metadata
{
    static final String CATALOG = "spark_catalog";

    /** H2's own schemas, which a Spark warehouse does not have. */
    private static final Set<String> HIDDEN = Set.of("information_schema", "public");

    private static final Set<String> CATALOG_COLUMNS =
            Set.of("TABLE_CAT", "TABLE_CATALOG", "FUNCTION_CAT", "PKTABLE_CAT", "FKTABLE_CAT");

    private static final ZoneId UTC = ZoneId.of("UTC");

    static Result catalogs(DatabaseMetaData md) throws SQLException
    {
        return shape(true, md.getCatalogs(), null, "TABLE_CAT");
    }

    static Result schemas(DatabaseMetaData md, String catalog, String schema) throws SQLException
    {
        return shape(catalogMatches(catalog), md.getSchemas(null, pattern(schema)), "TABLE_SCHEM", "TABLE_SCHEM",
                "TABLE_CATALOG");
    }

    static Result tables(DatabaseMetaData md, String catalog, String schema, String table, List<String> types)
            throws SQLException
    {
        String[] h2Types = null;
        if (types != null && !types.isEmpty())
        {
            h2Types = types.stream().map(t -> "TABLE".equalsIgnoreCase(t) ? "BASE TABLE" : t.toUpperCase(Locale.ROOT))
                    .toArray(String[]::new);
        }
        Result r = shape(catalogMatches(catalog), md.getTables(null, pattern(schema), pattern(table), h2Types),
                "TABLE_SCHEM", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
        r.m_rows.forEach(row -> row[3] = "BASE TABLE".equals(row[3]) ? "TABLE" : row[3]);
        return r;
    }

    static Result tableTypes(DatabaseMetaData md) throws SQLException
    {
        Result r = Result.read(md.getTableTypes(), UTC);
        r.m_rows.removeIf(row -> !"BASE TABLE".equals(row[0]) && !"VIEW".equals(row[0]));
        r.m_rows.forEach(row -> row[0] = "BASE TABLE".equals(row[0]) ? "TABLE" : row[0]);
        return r;
    }

    static Result columns(DatabaseMetaData md, String catalog, String schema, String table, String column)
            throws SQLException
    {
        Result r = shape(catalogMatches(catalog), md.getColumns(null, pattern(schema), pattern(table),
                pattern(column)), "TABLE_SCHEM", "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
                "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
                "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
                "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE",
                "IS_AUTO_INCREMENT=IS_AUTOINCREMENT");
        for (Object[] row : r.m_rows)
        {
            int size = row[6] == null ? 0 : (Integer) row[6];
            TTypeId type = RowSets.typeOf((Integer) row[4], size);
            row[4] = RowSets.jdbcOf(type);
            row[5] = typeName(type, size, row[8]);
        }
        return r;
    }

    /** The type name a Spark warehouse shows for a column: INT, STRING, DECIMAL(10,2), VARCHAR(10). */
    private static String typeName(TTypeId type, int size, Object digits)
    {
        String name = type.name().replace("_TYPE", "");
        return switch (type)
        {
            case INT_TYPE -> "INT";
            case NULL_TYPE -> "VOID";
            case DECIMAL_TYPE -> "DECIMAL(" + size + "," + (digits == null ? 0 : digits) + ")";
            case VARCHAR_TYPE, CHAR_TYPE -> name + "(" + size + ")";
            default -> name;
        };
    }

    static Result typeInfo(DatabaseMetaData md) throws SQLException
    {
        // Passes H2's type list through as it is read, so the type names are H2's own, unlike a
        // Spark warehouse, whose type info lists Spark type names such as INT and STRING.
        return Result.read(md.getTypeInfo(), UTC);
    }

    /** User functions from H2's routines, then H2's built-in functions (without a schema). */
    static Result functions(DatabaseMetaData md, String catalog, String schema, String function)
            throws SQLException
    {
        Result r = new Result(List.of(new Col("FUNCTION_CAT"), new Col("FUNCTION_SCHEM"), new Col("FUNCTION_NAME"),
                new Col("REMARKS"), new Col("FUNCTION_TYPE", TTypeId.INT_TYPE, Types.INTEGER), new Col("SPECIFIC_NAME")));
        if (!catalogMatches(catalog))
        {
            return r;
        }
        Result user = shape(true, md.getFunctions(null, pattern(schema), pattern(function)), "FUNCTION_SCHEM",
                "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME");
        for (Object[] row : user.m_rows)
        {
            row[4] = row[4] == null ? null : ((Number) row[4]).intValue();
            r.m_rows.add(row);
        }
        // Built-in names come from H2's four comma-separated function lists, so they are H2's
        // functions, not the Spark SQL functions a Spark warehouse lists.
        Set<String> builtIn = new TreeSet<>();
        for (String list : new String[] { md.getNumericFunctions(), md.getStringFunctions(),
                md.getSystemFunctions(), md.getTimeDateFunctions() })
        {
            for (String name : list.split(","))
            {
                builtIn.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
        Pattern like = like(pattern(function));
        for (String name : builtIn)
        {
            if (!name.isEmpty() && like.matcher(name).matches())
            {
                r.m_rows.add(new Object[] { CATALOG, null, name, null, DatabaseMetaData.functionResultUnknown, name });
            }
        }
        return r;
    }

    static Result primaryKeys(DatabaseMetaData md, String catalog, String schema, String table) throws SQLException
    {
        return shape(catalogMatches(catalog), md.getPrimaryKeys(null, lower(schema), lower(table)), "TABLE_SCHEM",
                "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
    }

    /** Foreign keys between the tables, or imported/exported keys when one side is open. */
    static Result crossReference(DatabaseMetaData md, String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        ResultSet rs;
        if (parentTable != null && foreignTable != null)
        {
            rs = md.getCrossReference(null, lower(parentSchema), lower(parentTable), null, lower(foreignSchema),
                    lower(foreignTable));
        }
        else if (foreignTable != null)
        {
            rs = md.getImportedKeys(null, lower(foreignSchema), lower(foreignTable));
        }
        else if (parentTable != null)
        {
            rs = md.getExportedKeys(null, lower(parentSchema), lower(parentTable));
        }
        else
        {
            throw new SQLException("GetCrossReference needs a parent or a foreign table", "HY009");
        }
        Result r = shape(catalogMatches(parentCatalog) && catalogMatches(foreignCatalog), rs, "FKTABLE_SCHEM",
                "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM",
                "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY");
        if (parentSchema != null || foreignSchema != null)
        {
            r.m_rows.removeIf(row -> (parentSchema != null && !lower(parentSchema).equals(row[1]))
                    || (foreignSchema != null && !lower(foreignSchema).equals(row[5])));
        }
        return r;
    }

    /**
     * Reads a result, keeping its rows only if {@code keep}, and without H2's own schemas; names the
     * catalog spark_catalog and keeps the named columns in order ("OUT=IN" renames).
     */
    private static Result shape(boolean keep, ResultSet rs, String schemaColumn, String... columns) throws SQLException
    {
        Result in = Result.read(rs, UTC);
        int schema = schemaColumn == null ? -1 : in.index(schemaColumn);
        in.m_rows.removeIf(row -> !keep || schema >= 0 && HIDDEN.contains(row[schema]));
        List<Col> cols = new ArrayList<>();
        int[] from = new int[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            String[] names = columns[i].split("=");
            from[i] = in.index(names[names.length - 1]);
            Col c = in.m_cols.get(from[i]);
            cols.add(new Col(names[0], c.m_type, c.m_jdbcType));
        }
        Result out = new Result(cols);
        for (Object[] row : in.m_rows)
        {
            Object[] o = new Object[from.length];
            for (int i = 0; i < from.length; i++)
            {
                o[i] = CATALOG_COLUMNS.contains(cols.get(i).m_name) ? CATALOG : row[from[i]];
            }
            out.m_rows.add(o);
        }
        return out;
    }

    /** A JDBC name pattern from the client: names are lower case; "*" means all. */
    private static String pattern(String p)
    {
        return p == null || p.isEmpty() || "*".equals(p) ? "%" : p.toLowerCase(Locale.ROOT);
    }

    private static String lower(String name)
    {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    private static boolean catalogMatches(String catalog)
    {
        return catalog == null || like(pattern(catalog)).matcher(CATALOG).matches();
    }

    /** A JDBC LIKE pattern (% _ and \ escapes) as a regular expression. */
    private static Pattern like(String p)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.length(); i++)
        {
            char c = p.charAt(i);
            if (c == '\\' && i + 1 < p.length())
            {
                b.append(Pattern.quote(String.valueOf(p.charAt(++i))));
            }
            else
            {
                b.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(b.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
