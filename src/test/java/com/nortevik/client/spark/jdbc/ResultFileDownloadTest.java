/*
 * Checks that a query result split into linked result files is downloaded over TLS and read back
 * whole and in order. One server is started for all tests, with result files of 100 rows whose
 * links expire after 3 seconds. select runs a single 3000-row query and returns how many files the
 * server linked while it ran. The tests vary the pause after the first row, and whether downloads
 * are enabled at all.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.nortevik.stubs.warehouse.Warehouse;

import java.nio.file.Path;
import java.sql.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ResultFileDownloadTest {
    private static final String TRUST = "javax.net.ssl.trustStore";
    private static Warehouse s_warehouse;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Warehouse.Options options = new Warehouse.Options();
        options.m_keyStore = SparkJDBC42DriverTest.keyStore(dir);
        options.m_keyStorePassword = "secret";
        // 3000 rows at 100 rows per file gives the 30 files that the first test expects at least.
        options.m_resultFileRows = 100;
        options.m_resultLinkSeconds = 3;
        s_warehouse = Warehouse.start(options);
        // ssl=1 without SSLTrustStore and the downloads trust the JVM's trust store.
        System.setProperty(TRUST, options.m_keyStore);
        System.setProperty(TRUST + "Password", "secret");
    }

    @AfterAll
    static void stop() {
        System.clearProperty(TRUST);
        System.clearProperty(TRUST + "Password");
        s_warehouse.stop();
    }

    /** Checks 3000 rows, pausing after the first; answers how many result files were linked. */
    private static int select(String settings, long pause) throws Exception {
        // The file counter is shared by every test on this server, so only its change across this
        // one query is returned.
        int files = s_warehouse.resultFiles();
        try (Connection c = DriverManager.getConnection(SparkJDBC42DriverTest.url(s_warehouse, ";AuthMech=0;ssl=1"
            + settings)); ResultSet rs = c.createStatement().executeQuery("SELECT X, 'r' || X FROM SYSTEM_RANGE(1, 3000)")) {
            for (int i = 1; i <= 3000; i++) {
                assertTrue(rs.next());
                assertEquals("r" + i, rs.getString(2));
                // The pause comes only after the first row, so when it outlasts the 3-second link
                // life, links to files not yet read have expired.
                Thread.sleep(i == 1 ? pause : 0);
            }
            assertFalse(rs.next());
        }
        return s_warehouse.resultFiles() - files;
    }

    @Test
    void rowsOfSeveralFilesComeInOrder() throws Exception {
        assertTrue(select("", 0) >= 30);
    }

    @Test
    void linksExpiredBeforeTheirDownloadAreFetchedAgain() throws Exception {
        // A 4000 ms pause outlasts the 3-second links, and the test expects the refetched links to
        // push the count past 30.
        assertTrue(select("", 4000) > 30);
    }

    @Test
    void withoutDownloadsTheRowsComeInline() throws Exception {
        assertEquals(0, select(";EnableQueryResultDownload=0", 0));
    }
}
