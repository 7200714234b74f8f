/*
 * Checks HTTP retries and proxy use against a fresh warehouse for each query. query warms a
 * connection, tells the server to fail the next requests, and then runs the query again, so the
 * retry tests see whether 503 and 429 answers are retried or, with retry off or timed out, reach
 * the caller. A Jetty forward proxy that demands Basic proxy credentials then checks both a
 * credentialed pass through it and a bypass through ProxyIgnoreList. url and scalar come from
 * SparkJDBC42DriverTest.
 */
package com.nortevik.client.spark.jdbc;

import static com.nortevik.client.spark.jdbc.SparkJDBC42DriverTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nortevik.stubs.warehouse.Warehouse;

import java.net.InetSocketAddress;
import java.sql.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.proxy.ProxyHandler;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.*;

class HttpRetryAndProxyTest {
    /** Its second SELECT 7 meets --fail-next failNext. */
    private static Object query(String settings, String failNext) throws Exception {
        Warehouse warehouse = Warehouse.start(new Warehouse.Options());
        try (Connection connection = DriverManager.getConnection(url(warehouse, ";AuthMech=0" + settings))) {
            scalar(connection, "SELECT 7");
            warehouse.failNext(failNext);
            return scalar(connection, "SELECT 7");
        } finally {
            warehouse.stop();
        }
    }

    @Test
    void retries503And429UnlessOffOrTimedOut() throws Exception {
        assertEquals(7, query("", "2:503:1"));
        assertEquals(7, query("", "2:429:1"));
        // Either switching retries off or setting a timeout of 1 must let the 503 reach the
        // caller.
        for (String off : new String[] {";TemporarilyUnavailableRetry=0", ";TemporarilyUnavailableRetryTimeout=1"}) {
            assertTrue(assertThrows(SQLException.class, () -> query(off, "2:503:3")).getMessage().contains("503"));
        }
    }

    @Test
    void passesTheProxyWithBasicCredentialsUnlessHostIgnored() throws Exception {
        AtomicInteger passed = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back later through getURI.
        Server proxy = new Server(new InetSocketAddress("localhost", 0));
        proxy.setHandler(new ProxyHandler.Forward() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                // Only requests carrying exactly the expected Proxy-Authorization value are
                // forwarded and counted; any other request gets 407 with a Basic challenge.
                if ("Basic cHg6cHc=".equals(request.getHeaders().get("Proxy-Authorization"))) {
                    passed.incrementAndGet();
                    return super.handle(request, response, callback);
                }
                response.setStatus(407);
                response.getHeaders().put("Proxy-Authenticate", "Basic");
                callback.succeeded();
                // Returning true tells Jetty this request is handled, with the 407 already set.
                return true;
            }
        });
        proxy.start();
        String settings = ";UseProxy=1;ProxyHost=localhost;ProxyPort=" + proxy.getURI().getPort();
        assertEquals(7, query(settings + ";ProxyAuth=1;ProxyUID=px;ProxyPwd=pw", "0:0:0"));
        // A nonzero count proves the queries went through the proxy with credentials.
        assertTrue(passed.get() > 0);
        // Without ProxyAuth the proxy would answer 407, so this success shows localhost was
        // reached around the proxy.
        assertEquals(7, query(settings + ";ProxyIgnoreList=localhost", "0:0:0"));
        proxy.stop();
    }
}
