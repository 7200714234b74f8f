/*
 * Starts two warehouse servers once for the class, one with a user and a TCP port, and one with
 * default options whose status reports it down. Every connection lists the down server's status
 * endpoint first and the given server's second, and leaves the host without a port, so it can only
 * reach a server through discovery. The tests check that the driver reaches a server that is up,
 * reports when no endpoint is up, and surfaces a refused status request.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.stubs.warehouse.Warehouse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Service discovery through the stand-in warehouse's AOSS status endpoint. */
class AOSSServiceDiscoveryTest {
    /**
     * Shared by all tests and stopped once in stop.
     */
    private static Warehouse s_warehouse;
    // No TCP transport: its status says down.
    private static Warehouse s_down;

    @BeforeAll
    static void start() throws Exception {
        Warehouse.Options options = new Warehouse.Options().user("alice", "secret");
        // Unlike s_down, this server sets m_tcpPort and a user, whom the connections below log in
        // as.
        options.m_tcpPort = 0;
        s_warehouse = Warehouse.start(options);
        s_down = Warehouse.start(new Warehouse.Options());
    }

    @AfterAll
    static void stop() {
        s_warehouse.stop();
        s_down.stop();
    }

    /**
     * The password is spliced into the URL as is, so a caller can append more settings, as
     * ";ssl=1" does below.
     */
    private static Connection connect(Warehouse second, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:spark://localhost/default;AuthMech=3;UID=alice;PWD=" + password
            + ";AOSS_AuthMech=3;AOSSStatusEndpoints=localhost:" + s_down.httpPort() + ",localhost:" + second.httpPort());
    }

    @Test
    void reachesTheWarehouseThroughTheSecondEndpoint() throws Exception {
        try (Connection connection = connect(s_warehouse, "secret")) {
            // Compared through Number, because only the value of 1 + 1 matters, not the class the
            // driver returns.
            assertEquals(2, ((Number) SparkJDBC42DriverTest.scalar(connection, "SELECT 1 + 1")).intValue());
        }
    }

    @Test
    void failsWithNoServersWhenNoneIsUp() {
        // Both listed endpoints are the down server.
        String message = assertThrows(SQLException.class, () -> connect(s_down, "secret")).getMessage();
        assertTrue(message.contains("No AOSS status endpoint") && message.contains("is down"), message);
    }

    @Test
    void failsWhenTheStatusRequestIsRefused() {
        // A wrong password makes the status request fail, and the 401 status code reaches the
        // caller's message.
        String message = assertThrows(SQLException.class, () -> connect(s_warehouse, "wrong")).getMessage();
        assertTrue(message.contains("401"), message);
        // With ssl the status is asked over HTTPS, which the stand-in's HTTP port does not speak.
        message = assertThrows(SQLException.class, () -> connect(s_warehouse, "secret;ssl=1")).getMessage();
        assertTrue(message.contains("No AOSS status endpoint"), message);
    }
}
