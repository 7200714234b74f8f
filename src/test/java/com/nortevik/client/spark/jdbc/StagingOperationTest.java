/*
 * Tests PUT, GET and REMOVE of one volume file through plain SQL statements, without
 * authentication, against a server started once. execute opens a new connection for each
 * statement, so every step carries the StagingAllowedLocalPaths setting that decides which local
 * files the driver may read or write. One test makes a full round trip and checks that the copy
 * matches byte for byte. The other checks that a path outside the listed folders, or no list at
 * all, is refused with a message.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.nortevik.stubs.warehouse.Warehouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class StagingOperationTest {
    private static final String FILE = "'/Volumes/main/default/files/data.csv'";

    @TempDir
    static Path s_dir;
    private static Warehouse s_warehouse;

    @BeforeAll
    static void start() throws Exception {
        s_warehouse = Warehouse.start(new Warehouse.Options());
    }

    @AfterAll
    static void stop() {
        s_warehouse.stop();
    }

    private static void execute(String settings, String sql) throws SQLException {
        String url = SparkJDBC42DriverTest.url(s_warehouse, ";AuthMech=0" + settings);
        try (Connection c = DriverManager.getConnection(url)) {
            c.createStatement().execute(sql);
        }
    }

    @Test
    void putsGetsAndRemovesAVolumeFile() throws Exception {
        String allowed = ";StagingAllowedLocalPaths=" + s_dir;
        Path in = Files.writeString(s_dir.resolve("in.csv"), "id,name\n1,alice\n");
        Path out = s_dir.resolve("out.csv");
        execute(allowed, "PUT '" + in + "' INTO " + FILE + " OVERWRITE");
        // the stand-in answers 409 to a PUT over a file without OVERWRITE
        assertThrows(SQLException.class, () -> execute(allowed, "PUT '" + in + "' INTO " + FILE));
        execute(allowed, "GET " + FILE + " TO '" + out + "'");
        assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(out));
        execute(allowed, "REMOVE " + FILE);
        // After REMOVE the file is gone, so the same GET must now fail.
        assertThrows(SQLException.class, () -> execute(allowed, "GET " + FILE + " TO '" + out + "'"));
    }

    @Test
    void refusesLocalPathsNotAllowed() {
        String put = "PUT '" + s_dir.resolve("in.csv") + "' INTO " + FILE;
        // The test expects both a sibling folder and the temp folder in upper case to be refused,
        // so the path must lie inside a listed folder with the same letter case.
        for (String allowed : new String[] { s_dir.resolve("allowed").toString(), s_dir.toString().toUpperCase() }) {
            String outside = assertThrows(SQLException.class,
                () -> execute(";StagingAllowedLocalPaths=" + allowed, put)).getMessage();
            assertTrue(outside.contains("is not in a folder listed"), outside);
        }
        // Without the setting, any PUT is refused with a message asking for the allowed local
        // paths.
        String none = assertThrows(SQLException.class, () -> execute("", put)).getMessage();
        assertTrue(none.contains("need the local paths"), none);
    }
}
