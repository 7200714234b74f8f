/*
 * Runs the driver's main jobs end to end through DriverManager against a warehouse on localhost.
 * One shared server is started before all tests and accepts a bearer token and a user-and-password
 * login. Helpers build the HTTP-transport URL, open token connections, start extra servers with a
 * chosen protocol version and optional key store, and read the first value of a query;
 * ResultFileDownloadTest and SparkJDBC42OAuthTest reuse keyStore and url. The tests cover
 * transports and logins, every column type across fetch blocks, row counts and session changes,
 * statement classification, prepared statements and batches, cancel and timeout, database metadata
 * and server errors.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.stubs.warehouse.Warehouse;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's jobs, run as a JDBC program runs them: through DriverManager against the
 * stand-in warehouse on localhost.
 */
class SparkJDBC42DriverTest {
    /**
     * Token login is AuthMech=3 with the fixed user name token and the token as PWD, matching the
     * token("tok") that the servers here accept; settings appended after it start with ';'.
     */
    private static final String TOKEN = ";AuthMech=3;UID=token;PWD=tok";
    /**
     * A cross join of two 100000-row ranges scans 10^10 row pairs, so it runs long enough for
     * cancel and the query timeout to end it.
     */
    private static final String LONG_QUERY =
        "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a, SYSTEM_RANGE(1, 100000) b WHERE a.X + b.X = 7";

    @TempDir
    static Path s_dir;
    private static Warehouse s_warehouse;

    @BeforeAll
    static void start() throws Exception {
        Warehouse.Options options = new Warehouse.Options().token("tok").user("alice", "secret");
        // The binary-transport check reads this port back through tcpPort() rather than fixing it
        // here.
        options.m_tcpPort = 0;
        s_warehouse = Warehouse.start(options);
    }

    @AfterAll
    static void stop() {
        s_warehouse.stop();
    }

    /** A self-signed PKCS12 key store for localhost in dir, password "secret". */
    static String keyStore(Path dir) throws Exception {
        // The file goes into the caller's JUnit temp directory, which is deleted after the tests.
        String keyStore = dir.resolve("server.p12").toString();
        // keytool must be on the PATH; it makes an RSA key pair with a localhost SAN so that host
        // name checks pass, valid for 2 days. An exit code other than 0 fails the calling setup or
        // test.
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keyStore, "-storepass", "secret").inheritIO().start().waitFor());
        return keyStore;
    }

    /**
     * settings is appended verbatim after httpPath, so when it is not empty it must begin with
     * ';'; for example, url(w, ";ssl=1") ends in httpPath=cliservice;ssl=1.
     */
    static String url(Warehouse warehouse, String settings) {
        return "jdbc:spark://localhost:" + warehouse.httpPort() + "/default;transportMode=http;httpPath=cliservice"
            + settings;
    }

    /**
     * Each connection logs in with the token first, and the caller's settings follow it.
     */
    private static Connection connect(String settings) throws SQLException {
        return DriverManager.getConnection(url(s_warehouse, TOKEN + settings));
    }

    /**
     * Starts an extra server that accepts only the token, and the caller must stop it. protocol
     * picks the version the server reports, and callers pass a null keyStore where they connect
     * without ssl=1.
     */
    static Warehouse start(TProtocolVersion protocol, String keyStore) throws Exception {
        Warehouse.Options options = new Warehouse.Options().token("tok");
        options.m_protocol = protocol;
        options.m_keyStore = keyStore;
        options.m_keyStorePassword = "secret";
        return Warehouse.start(options);
    }

    /**
     * Returns column 1 of the first row, and a query with no rows fails the assertion instead of
     * returning null. The statement and result set close on return, but the connection stays open.
     */
    static Object scalar(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getObject(1);
        }
    }

    @Test
    void connectsOverHttpTcpAndHttpsAndRefusesBadCredentialsAndOldServers() throws Exception {
        Connection connection = connect("");
        assertEquals(2, ((Number) scalar(connection, "SELECT 1 + 1")).intValue());
        // After close, isClosed must be true and createStatement must throw SQLException.
        connection.close();
        assertTrue(connection.isClosed());
        assertThrows(SQLException.class, connection::createStatement);

        // Binary transport on the TCP port, logging in with a user name and password instead of
        // the token.
        try (Connection tcp = DriverManager.getConnection("jdbc:spark://localhost:" + s_warehouse.tcpPort()
            + "/default;transportMode=binary;AuthMech=3;UID=alice;PWD=secret")) {
            assertEquals("x", scalar(tcp, "SELECT 'x'"));
        }
        // A wrong token must fail with SQLState 28000, the standard class for invalid
        // authorization.
        assertEquals("28000", assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url(s_warehouse, ";AuthMech=3;UID=token;PWD=wrong"))).getSQLState());

        String keyStore = keyStore(s_dir);
        // A second server with TLS from the self-signed key store, reporting protocol V8.
        Warehouse https = start(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8, keyStore);
        try {
            // Two ways to accept the self-signed certificate: trust the key store itself, or allow
            // self-signed certificates outright.
            for (String tls : new String[] {";SSLTrustStore=" + keyStore + ";SSLTrustStorePwd=secret",
                ";AllowSelfSignedCerts=1"}) {
                try (Connection secure = DriverManager.getConnection(url(https, TOKEN + ";ssl=1" + tls))) {
                    assertEquals(3, ((Number) scalar(secure, "SELECT 3")).intValue());
                }
            }
            // With ssl=1 but neither trust setting, the connection must fail.
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url(https, TOKEN + ";ssl=1")));
        } finally {
            https.stop();
        }

        // A server reporting a Hive protocol version must be refused with a message saying it is
        // not a Spark server.
        Warehouse old = start(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10, null);
        try {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(old, TOKEN)));
            assertTrue(e.getMessage().contains("not a Spark server"), e.getMessage());
        } finally {
            old.stop();
        }
        // With AuthMech=3 but no PWD, the error must name the missing PWD setting.
        assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection(
            url(s_warehouse, ";AuthMech=3;UID=token"))).getMessage().contains("PWD"));
    }

    @Test
    void selectsEveryTypeWithNullsOverSeveralFetchesAsArrowAndColumns() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // Twelve columns, one for each type under test, so each getter below reads one column
            // index from 2 to 12.
            statement.executeUpdate("CREATE TABLE types (i INT, b BIGINT, s SMALLINT, t TINYINT, bo BOOLEAN, "
                + "d DOUBLE, r REAL, de DECIMAL(10,2), da DATE, ts TIMESTAMP, v VARCHAR(20), bi VARBINARY(3))");
            // Seven rows: the even rows 0, 2, 4 and 6 hold a value in every column, and the odd
            // rows 1, 3 and 5 hold NULL in all columns except i.
            for (int row = 0; row < 7; row++) {
                statement.executeUpdate(row % 2 == 1
                    ? "INSERT INTO types VALUES (" + row + ", NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)"
                    : "INSERT INTO types VALUES (" + row + ", 9000000000, 300, 7, TRUE, 1.5, 2.5, 12.34, "
                        + "DATE '2024-02-29', TIMESTAMP '2024-02-29 13:14:15.123456', 'héllo', X'010203')");
            }
        }
        // The same checks run once in the default Arrow form and once with EnableArrow=0 for
        // column-based results.
        for (String form : new String[] {"", ";EnableArrow=0"}) {
            // With 3 rows per fetch, the 7 rows arrive in blocks of 3, 3 and 1, so reads cross
            // fetch boundaries in both forms.
            try (Connection connection = connect(";RowsFetchedPerBlock=3" + form);
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM types ORDER BY i")) {
                // Column 8 is the DECIMAL(10,2) column, and it must keep its JDBC type.
                assertEquals(Types.DECIMAL, rs.getMetaData().getColumnType(8));
                for (int row = 0; row < 7; row++) {
                    assertTrue(rs.next(), form + " row " + row);
                    assertEquals(row, rs.getInt(1));
                    if (row % 2 == 1) {
                        for (int column = 2; column <= 12; column++) {
                            // For every typed column, getObject must give null and wasNull must
                            // then be true.
                            assertNull(rs.getObject(column), form + " column " + column);
                            assertTrue(rs.wasNull());
                        }
                        continue;
                    }
                    // 9000000000 is beyond the int range, so BIGINT must keep all 64 bits.
                    assertEquals(9000000000L, rs.getLong(2));
                    assertEquals(300, rs.getShort(3));
                    assertEquals(7, rs.getByte(4));
                    assertTrue(rs.getBoolean(5));
                    assertEquals(1.5, rs.getDouble(6));
                    assertEquals(2.5f, rs.getFloat(7));
                    assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(8));
                    assertEquals(Date.valueOf("2024-02-29"), rs.getDate(9));
                    // The microseconds must survive both result forms.
                    assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(10));
                    // The accented character checks that text encoding survives the round trip.
                    assertEquals("héllo", rs.getString(11));
                    assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(12));
                }
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void updatesCountRowsAndUseAndSetChangeTheSession() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // CREATE SCHEMA changes no rows, so its count is 0.
            assertEquals(0, statement.executeUpdate("CREATE SCHEMA other"));
            statement.executeUpdate("CREATE TABLE other.counted (k INT, v VARCHAR(5))");
            // A single multi-row INSERT counts each of its 3 rows.
            assertEquals(3, statement.executeUpdate("INSERT INTO other.counted VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
            // SLEEP maps to Thread.sleep, which returns void, so SLEEP(700) IS NULL is true and
            // only delays the matching rows of the UPDATE below.
            statement.executeUpdate("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
            // runs past the direct results' wait
            assertEquals(2, statement.executeUpdate("UPDATE other.counted SET v = 'z' WHERE k > 1 AND SLEEP(700) IS NULL"));
            assertEquals(1, statement.executeUpdate("DELETE FROM other.counted WHERE k = 1"));
            // USE changes the session schema, so counted then resolves without the other. prefix.
            statement.executeUpdate("USE other");
            assertEquals(2L, ((Number) scalar(connection, "SELECT COUNT(*) FROM counted WHERE v = 'z'")).longValue());
            // The test expects the session schema to stay other after the catalog switch, since
            // the next count still finds counted.
            statement.executeUpdate("USE CATALOG spark_catalog");
            assertEquals(2L, ((Number) scalar(connection, "SELECT COUNT(*) FROM counted")).longValue());
            assertEquals(0, statement.executeUpdate("DROP TABLE counted"));
            // After DROP the table is gone, so the select must fail.
            assertThrows(SQLException.class, () -> scalar(connection, "SELECT COUNT(*) FROM counted"));

            // SET answers a result set, so execute returns true.
            assertTrue(statement.execute("SET spark.sql.answer=42"));
            try (ResultSet rs = statement.executeQuery("SET spark.sql.answer")) {
                assertTrue(rs.next());
                // The value is read from column 2 of the row that SET answers.
                assertEquals("42", rs.getString(2));
            }
        }
    }

    @Test
    void classifiesStatementsAsResultSetsOrRowCounts() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            // WITH, a leading comment, SHOW, SET and CALL must count as queries; USE, CREATE,
            // INSERT and DROP must count as row counts.
            assertTrue(statement.execute("WITH a AS (SELECT 1 AS x) SELECT x FROM a"));
            assertTrue(statement.execute("-- leading comment\nSELECT 1"));
            assertTrue(statement.execute("SHOW TABLES"));
            assertTrue(statement.execute("SET"));
            assertFalse(statement.execute("USE default"));
            assertFalse(statement.execute("CREATE TABLE classified (k INT)"));
            Locale locale = Locale.getDefault();
            Locale.setDefault(new Locale("tr")); // "insert" uppercases to "\u0130NSERT" here
            assertFalse(statement.execute("insert into classified values (1)"));
            Locale.setDefault(locale);
            assertTrue(statement.execute("CALL 1"));
            // A block comment before DROP must not stop it from counting as a row count.
            assertFalse(connection.createStatement().execute("/* block */ DROP TABLE classified"));
            // After executeUpdate, even of CALL, which counted as a query above, no result set may
            // be kept.
            statement.executeUpdate("CALL 1");
            assertNull(statement.getResultSet());
        }
    }

    @Test
    void preparedStatementsBindParametersNativelyOrInTheTextAndRunBatches() throws Exception {
        // The same inserts and selects run against the shared server and a V7 server, and both
        // must give the same results.
        Warehouse older = start(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V7, null);
        try {
            for (String target : new String[] {url(s_warehouse, TOKEN), url(older, TOKEN)}) {
                try (Connection connection = DriverManager.getConnection(target)) {
                    connection.createStatement().executeUpdate("CREATE TABLE bound (i INT, v VARCHAR(20), "
                        + "de DECIMAL(10,2), da DATE, ts TIMESTAMP, bo BOOLEAN)");
                    PreparedStatement insert = connection.prepareStatement("INSERT INTO bound VALUES (?, ?, ?, ?, ?, ?)");
                    for (int row = 1; row <= 3; row++) {
                        insert.setInt(1, row);
                        // The apostrophe checks that a quote inside a bound string arrives intact.
                        insert.setString(2, "it's " + row);
                        insert.setBigDecimal(3, new BigDecimal("1.25"));
                        // The row number becomes the day's single digit, which works only while
                        // row stays between 1 and 9.
                        insert.setDate(4, Date.valueOf("2024-01-0" + row));
                        insert.setTimestamp(5, Timestamp.valueOf("2024-01-02 03:04:05"));
                        // Row 3 binds SQL NULL to the BOOLEAN column, and the select below checks
                        // that it comes back null.
                        if (row == 3) {
                            insert.setNull(6, Types.BOOLEAN);
                        } else {
                            insert.setBoolean(6, row == 1);
                        }
                        insert.addBatch();
                    }
                    // All three rows go in one batch, and the count at the end confirms that each
                    // was inserted.
                    insert.executeBatch();
                    PreparedStatement select = connection.prepareStatement(
                        "SELECT v, de, da, bo FROM bound WHERE i = ? AND v LIKE ?");
                    select.setInt(1, 3);
                    // A bound LIKE pattern with a quote must match the text that was stored
                    // through the batch.
                    select.setString(2, "it's%");
                    try (ResultSet rs = select.executeQuery()) {
                        assertTrue(rs.next(), target);
                        assertEquals("it's 3", rs.getString(1));
                        assertEquals(new BigDecimal("1.25"), rs.getBigDecimal(2));
                        assertEquals(Date.valueOf("2024-01-03"), rs.getDate(3));
                        assertNull(rs.getObject(4));
                        assertFalse(rs.next());
                    }
                    assertEquals(3L, ((Number) scalar(connection, "SELECT COUNT(*) FROM bound")).longValue());
                }
            }
        } finally {
            older.stop();
        }
    }

    @Test
    @Timeout(60)
    void cancelAndQueryTimeoutEndALongQuery() throws Exception {
        try (Connection connection = connect(""); Statement statement = connection.createStatement()) {
            AtomicBoolean ended = new AtomicBoolean();
            // Cancel runs on another thread because executeQuery blocks this one.
            CompletableFuture<Void> cancel = CompletableFuture.runAsync(() -> {
                // Canceling before the query runs does nothing: cancel until it ends.
                while (!ended.get()) {
                    try {
                        Thread.sleep(500);
                        statement.cancel();
                    } catch (Exception e) {
                        // the query may end between the check and the cancel
                    }
                }
            });
            long start = System.currentTimeMillis();
            // A canceled query must fail with SQLState HY008, operation canceled.
            assertEquals("HY008", assertThrows(SQLException.class, () -> statement.executeQuery(LONG_QUERY)).getSQLState());
            // Ending the loop first keeps it from canceling the timeout query that follows on the
            // same statement.
            ended.set(true);
            // join waits for the last cancel attempt before the timeout check begins.
            cancel.join();
            // A 1-second query timeout must end the same long query with an SQLException.
            statement.setQueryTimeout(1);
            assertThrows(SQLException.class, () -> statement.executeQuery(LONG_QUERY));
            // Both endings together must finish in under 20 seconds, well within the 60-second
            // test timeout.
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
    }

    @Test
    void databaseMetaDataNamesTheDriverAndServerAndListsSchemas() throws Exception {
        try (Connection connection = connect("")) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The driver name, version and major version, and the product name and version the
            // server reports, must match these strings exactly.
            assertEquals("DatabricksJDBC", metaData.getDriverName());
            assertEquals("02.07.01.1004", metaData.getDriverVersion());
            assertEquals(2, metaData.getDriverMajorVersion());
            assertEquals("Spark SQL", metaData.getDatabaseProductName());
            assertEquals("3.5.0", metaData.getDatabaseProductVersion());
            // Schema default in catalog spark_catalog must be among the rows; any other schemas
            // listed do not matter.
            boolean found = false;
            try (ResultSet rs = metaData.getSchemas()) {
                while (rs.next()) {
                    found |= "default".equals(rs.getString("TABLE_SCHEM"))
                        && "spark_catalog".equals(rs.getString("TABLE_CATALOG"));
                }
            }
            assertTrue(found);
        }
    }

    @Test
    void metadataWithoutASourceAnswersNoRowsUnderTheJdbcColumns() throws Exception {
        try (Connection connection = connect("")) {
            DatabaseMetaData md = connection.getMetaData();
            // Eight metadata calls that have no source: each must answer an empty result set that
            // still carries the standard JDBC columns.
            ResultSet[] results = {md.getProcedures(null, null, "%"), md.getProcedureColumns(null, null, "%", "%"),
                md.getTablePrivileges(null, null, "%"), md.getColumnPrivileges(null, null, "t", "%"),
                md.getFunctionColumns(null, null, "%", "%"), md.getPseudoColumns(null, null, "%", "%"),
                md.getIndexInfo(null, null, "t", false, true), md.getBestRowIdentifier(null, null, "t", 0, true)};
            // Each entry is the expected column count and last column name of the call at the same
            // index; for example, getProcedures must end at column 9, SPECIFIC_NAME.
            String[] last = {"9 SPECIFIC_NAME", "20 SPECIFIC_NAME", "7 IS_GRANTABLE", "8 IS_GRANTABLE",
                "17 SPECIFIC_NAME", "12 IS_NULLABLE", "13 FILTER_CONDITION", "8 PSEUDO_COLUMN"};
            for (int i = 0; i < results.length; i++) {
                ResultSetMetaData columns = results[i].getMetaData();
                int count = columns.getColumnCount();
                // Checking the count together with the last name catches trailing columns that are
                // missing or out of place.
                assertEquals(last[i], count + " " + columns.getColumnName(count));
                assertFalse(results[i].next());
            }
        }
    }

    @Test
    void badStatementFailsWithTheServersMessage() throws Exception {
        try (Connection connection = connect("")) {
            SQLException e = assertThrows(SQLException.class, () -> scalar(connection, "SELECT * FROM nosuch"));
            // Lower-casing makes the check hold however the server cases the table name.
            assertTrue(e.getMessage().toLowerCase().contains("nosuch"), e.getMessage());
        }
    }
}
