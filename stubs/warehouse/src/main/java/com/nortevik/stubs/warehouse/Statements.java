// A stand-in for a Spark SQL warehouse, for the driver's tests and the README: running one statement.
package com.nortevik.stubs.warehouse;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.stubs.warehouse.RowSets.*;

import java.math.BigDecimal;
import java.sql.*;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

/** Runs the statements of operations. */
final class Statements
{
    private static final Pattern SET = Pattern.compile("(?is)set(?:\\s+(.*))?");
    private static final Pattern USE = Pattern.compile("(?is)use\\s+(?:(database|schema|namespace|catalog)\\s+)?(\\S+)");
    private static final Pattern ROWS = Pattern.compile(
            "(?is)\\s*\\(*\\s*(select|with|values|table|show|set|explain|call|describe|desc|script|help)\\b.*");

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
        boolean named = params != null && params.stream().anyMatch(p -> p.isSetName() && !p.getName().isEmpty());
        List<String> names = named ? new ArrayList<>() : null;
        sql = rewrite(sql, names).replaceAll("(?i)\\bcurrent_user\\(\\)", Matcher.quoteReplacement(
                session.m_user == null ? "NULL" : "'" + session.m_user.replace("'", "''") + "'"));
        boolean plain = params == null || params.isEmpty();
        Statement statement = plain ? session.m_connection.createStatement() : session.m_connection.prepareStatement(sql);
        if (!plain)
        {
            bind((PreparedStatement) statement, params, names);
        }
        if (timeout > 0)
        {
            statement.setQueryTimeout((int) Math.min(Integer.MAX_VALUE, timeout));
        }
        op.m_running = statement;
        if (op.m_canceled)
        {
            throw new SQLException("The operation was canceled", "57014");
        }
        boolean rows = plain ? statement.execute(sql) : ((PreparedStatement) statement).execute();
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

    /** SET (all), SET key (one row) and SET key=value on the session's configuration. */
    private static Result set(CliService.Session session, String arg)
    {
        Result r = new Result(List.of(new Col("key"), new Col("value")));
        // SET -v is handled the same as SET here and gives only key and value, while Spark's SET
        // -v also adds a column describing each property.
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
     * Rewrites Spark's `quoted` identifiers to H2's "quoted" ones, backslash escapes in string literals
     * to doubled quotes and, when {@code names} is given, markers :name to ? (collecting the names).
     */
    static String rewrite(String sql, List<String> names)
    {
        StringBuilder b = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++)
        {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : 0;
            int end = i;
            if (c == '\'')
            {
                b.append(c);
                int j = i + 1;
                for (; j < n && sql.charAt(j) != c; j++)
                {
                    // A backslash here just keeps the next character as written, so 'a\nb' becomes
                    // 'anb'. Spark by default reads escapes such as \n in a string literal as a
                    // newline.
                    char d = (sql.charAt(j) == '\\' && j + 1 < n) ? sql.charAt(++j) : sql.charAt(j);
                    b.append(d == c ? "''" : String.valueOf(d));
                }
                b.append(c);
                i = j;
                continue;
            }
            // A double-quoted run is copied through unchanged, so H2 reads it as an identifier.
            // Spark by default reads "abc" as a string literal unless double-quoted identifiers
            // are turned on.
            if (c == '"')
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
            b.append(sql, i, end + 1);
            i = end;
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
                case "BOOLEAN" -> bind(ps, i, Types.BOOLEAN, v, Boolean::valueOf);
                case "TINYINT", "BYTE" -> bind(ps, i, Types.TINYINT, v, Byte::valueOf);
                case "SMALLINT", "SHORT" -> bind(ps, i, Types.SMALLINT, v, Short::valueOf);
                case "INT", "INTEGER" -> bind(ps, i, Types.INTEGER, v, Integer::valueOf);
                case "BIGINT", "LONG" -> bind(ps, i, Types.BIGINT, v, Long::valueOf);
                case "FLOAT", "REAL" -> bind(ps, i, Types.REAL, v, Float::valueOf);
                case "DOUBLE" -> bind(ps, i, Types.DOUBLE, v, Double::valueOf);
                case "DECIMAL", "DEC", "NUMERIC" -> bind(ps, i, Types.DECIMAL, v, BigDecimal::new);
                case "DATE" -> bind(ps, i, Types.DATE, v, LocalDate::parse);
                case "TIMESTAMP", "TIMESTAMP_NTZ", "TIMESTAMP_LTZ" -> bind(ps, i, Types.TIMESTAMP, v, Timestamp::valueOf);
                case "BINARY" -> bind(ps, i, Types.BINARY, v, HexFormat.of()::parseHex);
                case "VOID", "NULL" -> bind(ps, i, Types.NULL, null, null);
                default -> bind(ps, i, Types.VARCHAR, p.getValue(), s -> s);
            }
        }
        catch (IllegalArgumentException | java.time.DateTimeException e)
        {
            throw new SQLException("Invalid " + type + " value for parameter " + i + ": " + v, "22018", e);
        }
    }

    private static void bind(PreparedStatement ps, int i, int jdbcType, String value, Function<String, Object> parse)
            throws SQLException
    {
        if (value == null)
        {
            ps.setNull(i, jdbcType);
        }
        else
        {
            ps.setObject(i, parse.apply(value));
        }
    }
}
