// A stand-in for a Spark SQL warehouse (HiveServer2/TCLIService server), for the driver's tests
// and the README. This file: running one statement: Spark's SET and USE by the stand-in itself,
// everything else on H2, with parameters bound by ordinal or by name.
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.nortevik.stubs.warehouse.RowSets.Col;
import com.nortevik.stubs.warehouse.RowSets.Result;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Executes statements for an operation. */
final class Statements
{
    private static final Pattern SET = Pattern.compile("(?is)set(?:\\s+(.*))?");
    private static final Pattern USE = Pattern.compile("(?is)use\\s+(?:(database|schema|namespace|catalog)\\s+)?(\\S+)");
    private static final Pattern ROWS = Pattern.compile(
            "(?is)\\s*\\(*\\s*(select|with|values|table|show|set|explain|call|describe|desc|script|help)\\b.*");

    private Statements()
    {
    }

    /** Whether a statement is expected to answer rows: a guess for an operation not finished yet. */
    static boolean returnsRows(String sql)
    {
        return ROWS.matcher(sql).matches();
    }

    /** Runs the statement of an operation and stores its result or its update count in it. */
    static void execute(CliService.Operation op, String text, List<TSparkParameter> params, long timeout)
            throws SQLException
    {
        CliService.Session session = op.m_session;
        String sql = text.trim().replaceAll("[;\\s]+$", "");
        Matcher m = SET.matcher(sql);
        if (m.matches())
        {
            op.m_result = set(session, m.group(1) == null ? "" : m.group(1).trim());
            return;
        }
        m = USE.matcher(sql);
        if (m.matches())
        {
            use(session, m.group(1), m.group(2));
            op.m_updateCount = 0;
            return;
        }
        List<String> names = new ArrayList<>();
        boolean named = params != null && params.stream().anyMatch(p -> p.isSetName() && !p.getName().isEmpty());
        sql = rewrite(sql, named ? names : null);
        Connection conn = session.m_connection;
        boolean rows;
        Statement statement;
        if (params == null || params.isEmpty())
        {
            statement = conn.createStatement();
            prepare(op, statement, timeout);
            rows = statement.execute(sql);
        }
        else
        {
            PreparedStatement ps = conn.prepareStatement(sql);
            statement = ps;
            bind(ps, params, named ? names : null);
            prepare(op, statement, timeout);
            rows = ps.execute();
        }
        try (statement)
        {
            if (rows)
            {
                op.m_result = Result.read(statement.getResultSet(), session.zone());
            }
            else
            {
                op.m_updateCount = statement.getUpdateCount();
            }
        }
    }

    private static void prepare(CliService.Operation op, Statement statement, long timeout) throws SQLException
    {
        if (timeout > 0)
        {
            statement.setQueryTimeout((int) Math.min(Integer.MAX_VALUE, timeout));
        }
        op.m_running = statement;
        if (op.m_canceled)
        {
            throw new SQLException("The operation was canceled", "57014");
        }
    }

    /** SET (all), SET key (one row) and SET key=value on the session's configuration. */
    private static Result set(CliService.Session session, String arg)
    {
        Result r = new Result(List.of(new Col("key", TTypeId.STRING_TYPE, Types.VARCHAR),
                new Col("value", TTypeId.STRING_TYPE, Types.VARCHAR)));
        if (arg.isEmpty() || "-v".equals(arg))
        {
            synchronized (session.m_conf)
            {
                new TreeMap<>(session.m_conf).forEach((k, v) -> r.m_rows.add(new Object[] { k, v }));
            }
            return r;
        }
        int eq = arg.indexOf('=');
        String key = (eq < 0 ? arg : arg.substring(0, eq)).trim();
        if (eq >= 0)
        {
            session.m_conf.put(key, arg.substring(eq + 1).trim());
        }
        r.m_rows.add(new Object[] { key, session.m_conf.getOrDefault(key, "<undefined>") });
        return r;
    }

    /** USE schema, USE DATABASE|SCHEMA schema, USE catalog.schema and USE CATALOG spark_catalog. */
    private static void use(CliService.Session session, String kind, String name) throws SQLException
    {
        String[] parts = name.replace("`", "").replace("\"", "").toLowerCase(Locale.ROOT).split("\\.");
        if ("catalog".equalsIgnoreCase(kind) || parts.length > 1)
        {
            checkCatalog(parts[0]);
        }
        if (!"catalog".equalsIgnoreCase(kind))
        {
            session.m_connection.setSchema(parts[parts.length - 1]);
        }
    }

    /** Only spark_catalog exists. */
    static void checkCatalog(String catalog) throws SQLException
    {
        if (catalog != null && !catalog.isEmpty() && !Metadata.CATALOG.equalsIgnoreCase(catalog))
        {
            throw new SQLException("[CATALOG_NOT_FOUND] The catalog `" + catalog + "` is not found.", "42P08");
        }
    }

    /**
     * Rewrites Spark's `quoted` identifiers to H2's "quoted" ones, Spark's backslash escapes in
     * string literals to H2's doubled quotes and, when {@code names} is given,
     * named markers :name to ? (collecting the names), outside string literals and comments.
     */
    static String rewrite(String sql, List<String> names)
    {
        StringBuilder b = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++)
        {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : 0;
            int end = -1;
            if (c == '\'')
            {
                // Spark's string literal: backslash escapes become H2's doubled quote
                b.append(c);
                int j = i + 1;
                for (; j < n && sql.charAt(j) != c; j++)
                {
                    char d = (sql.charAt(j) == '\\' && j + 1 < n) ? sql.charAt(++j) : sql.charAt(j);
                    b.append(d == c ? "''" : String.valueOf(d));
                }
                b.append(c);
                i = j;
                continue;
            }
            else if (c == '"')
            {
                int j = i + 1;
                while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c)))
                {
                    j += sql.charAt(j) == c ? 2 : 1;
                }
                end = Math.min(j, n - 1);
            }
            else if (c == '-' && next == '-')
            {
                int j = sql.indexOf('\n', i);
                end = j < 0 ? n - 1 : j;
            }
            else if (c == '/' && next == '*')
            {
                int j = sql.indexOf("*/", i + 2);
                end = j < 0 ? n - 1 : j + 1;
            }
            else if (c == '`')
            {
                int close = sql.indexOf('`', i + 1);
                close = close < 0 ? n : close;
                b.append('"').append(sql, i + 1, close).append('"');
                i = close;
                continue;
            }
            else if (c == ':' && names != null && (Character.isLetter(next) || next == '_')
                    && (i == 0 || sql.charAt(i - 1) != ':'))
            {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'))
                {
                    j++;
                }
                names.add(sql.substring(i + 1, j));
                b.append('?');
                i = j - 1;
                continue;
            }
            if (end >= 0)
            {
                b.append(sql, i, end + 1);
                i = end;
            }
            else
            {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Binds parameters by ordinal, or by name to the markers in {@code names} order. */
    private static void bind(PreparedStatement ps, List<TSparkParameter> params, List<String> names)
            throws SQLException
    {
        if (names == null)
        {
            for (int i = 0; i < params.size(); i++)
            {
                TSparkParameter p = params.get(i);
                set(ps, p.isSetOrdinal() ? p.getOrdinal() : i + 1, p);
            }
            return;
        }
        Map<String, TSparkParameter> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        params.forEach(p -> byName.put(p.getName(), p));
        for (int i = 0; i < names.size(); i++)
        {
            TSparkParameter p = byName.get(names.get(i));
            if (p == null)
            {
                throw new SQLException("[UNBOUND_SQL_PARAMETER] Found the unbound parameter: " + names.get(i), "42P02");
            }
            set(ps, i + 1, p);
        }
    }

    /** One parameter: its value is text of its type (BINARY in hex); a missing value is NULL. */
    private static void set(PreparedStatement ps, int i, TSparkParameter p) throws SQLException
    {
        String type = (p.isSetType() ? p.getType() : "STRING").toUpperCase(Locale.ROOT).replaceAll("[(<].*", "").trim();
        String v = p.getValue() == null ? null : p.getValue().trim();
        try
        {
            switch (type)
            {
                case "BOOLEAN": bind(ps, i, Types.BOOLEAN, v == null ? null : Boolean.valueOf(v)); break;
                case "TINYINT": case "BYTE": bind(ps, i, Types.TINYINT, v == null ? null : Byte.valueOf(v)); break;
                case "SMALLINT": case "SHORT": bind(ps, i, Types.SMALLINT, v == null ? null : Short.valueOf(v)); break;
                case "INT": case "INTEGER": bind(ps, i, Types.INTEGER, v == null ? null : Integer.valueOf(v)); break;
                case "BIGINT": case "LONG": bind(ps, i, Types.BIGINT, v == null ? null : Long.valueOf(v)); break;
                case "FLOAT": case "REAL": bind(ps, i, Types.REAL, v == null ? null : Float.valueOf(v)); break;
                case "DOUBLE": bind(ps, i, Types.DOUBLE, v == null ? null : Double.valueOf(v)); break;
                case "DECIMAL": case "DEC": case "NUMERIC": bind(ps, i, Types.DECIMAL, v == null ? null : new BigDecimal(v)); break;
                case "DATE": bind(ps, i, Types.DATE, v == null ? null : LocalDate.parse(v)); break;
                case "TIMESTAMP": case "TIMESTAMP_NTZ": case "TIMESTAMP_LTZ":
                    bind(ps, i, Types.TIMESTAMP, v == null ? null : Timestamp.valueOf(v));
                    break;
                case "BINARY": bind(ps, i, Types.BINARY, v == null ? null : HexFormat.of().parseHex(v)); break;
                case "VOID": case "NULL": bind(ps, i, Types.NULL, null); break;
                default: bind(ps, i, Types.VARCHAR, p.getValue());
            }
        }
        catch (IllegalArgumentException | java.time.DateTimeException e)
        {
            throw new SQLException("Invalid " + type + " value for parameter " + i + ": " + v, "22018", e);
        }
    }

    private static void bind(PreparedStatement ps, int i, int jdbcType, Object value) throws SQLException
    {
        if (value == null)
        {
            ps.setNull(i, jdbcType);
        }
        else
        {
            ps.setObject(i, value);
        }
    }
}
