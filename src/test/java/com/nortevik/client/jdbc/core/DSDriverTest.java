/*
 * Checks how DSDriver.parseURL splits a jdbc:spark URL into host, optional port, optional schema
 * and semicolon-separated key=value settings, and how it merges a Properties object into the
 * result. Settings in the URL take precedence over Properties entries, and user and password in
 * Properties are renamed to UID and PWD. The assertions look up the same key in differing case
 * (connschema, ConnSchema, TRANSPORTMODE for transportMode), so the map is expected to ignore
 * case. The last test goes through DriverManager to check which URLs the registered driver
 * accepts.
 */
package com.nortevik.client.jdbc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.Variant;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DSDriverTest {
    /**
     * Returns the setting as a string, or null when the key is absent, so missing settings can be
     * checked with assertNull.
     */
    private static String get(ConnSettingRequestMap settings, String key) {
        Variant value = settings.getProperty(key);
        return (null == value) ? null : value.getString();
    }

    @Test
    void urlGivesHostPortSchemaAndPairsWhichWinOverInfo() {
        Properties info = new Properties();
        info.setProperty("user", "alice");
        info.setProperty("password", "secret");
        info.setProperty("EnableArrow", "0");
        // The URL has a path segment for the schema, a value with its own '=', and a trailing
        // empty pair ";;" that must not break parsing.
        ConnSettingRequestMap settings = DSDriver.parseURL(
            "jdbc:spark://db.example:10001/sales;transportMode=http;httpPath=/sql/1.0;UID=token;PWD=a=b;;", info);
        assertEquals("db.example", get(settings, "Host"));
        assertEquals("10001", get(settings, "Port"));
        assertEquals("sales", get(settings, "connschema"));
        assertEquals("http", get(settings, "TRANSPORTMODE"));
        assertEquals("/sql/1.0", get(settings, "httpPath"));
        assertEquals("token", get(settings, "UID"));
        // A pair is split at its first '=' only, so "PWD=a=b" keeps "a=b" as the value.
        assertEquals("a=b", get(settings, "PWD"));
        // A Properties entry the URL does not set is passed through unchanged.
        assertEquals("0", get(settings, "EnableArrow"));
        // The Properties user is not kept under its own name, and the URL's UID=token has taken
        // precedence over it.
        assertNull(get(settings, "user"));
    }

    @Test
    void infoUserAndPasswordMeanUidAndPwd() {
        Properties info = new Properties();
        info.setProperty("user", "alice");
        info.setProperty("password", "secret");
        ConnSettingRequestMap settings = DSDriver.parseURL("jdbc:spark://h:1", info);
        // With no UID or PWD in the URL, the Properties user and password fill them.
        assertEquals("alice", get(settings, "UID"));
        assertEquals("secret", get(settings, "PWD"));
        // No path after the port means no schema.
        assertNull(get(settings, "ConnSchema"));
    }

    @Test
    void schemaAndPortAreOptional() {
        // Null Properties are accepted, and a slash followed by nothing gives neither a port nor a
        // schema.
        ConnSettingRequestMap settings = DSDriver.parseURL("jdbc:spark://localhost/;AuthMech=3", null);
        assertEquals("localhost", get(settings, "Host"));
        assertNull(get(settings, "Port"));
        assertNull(get(settings, "ConnSchema"));
        assertEquals("3", get(settings, "AuthMech"));
        // A bracketed IPv6 host keeps its brackets, and only a colon after ']' starts the port.
        settings = DSDriver.parseURL("jdbc:spark://[::1]:443/default", null);
        assertEquals("[::1]", get(settings, "Host"));
        assertEquals("443", get(settings, "Port"));
        // The colons inside the brackets are not mistaken for a port separator.
        settings = DSDriver.parseURL("jdbc:spark://[::1]", null);
        assertEquals("[::1]", get(settings, "Host"));
        assertNull(get(settings, "Port"));
    }

    @Test
    void driverTakesOnlyItsUrlsAndTellsItsVersion() throws Exception {
        // DriverManager finds the driver registered for the jdbc:spark prefix.
        Driver driver = DriverManager.getDriver("jdbc:spark://h:1");
        // The prefix is matched without regard to case.
        assertTrue(driver.acceptsURL("JDBC:Spark://h:1"));
        assertFalse(driver.acceptsURL("jdbc:hive2://h:1"));
        // For a URL it does not accept, connect returns null, as the JDBC Driver contract
        // requires, so DriverManager can try other drivers.
        assertNull(driver.connect("jdbc:hive2://h:1", new Properties()));
        assertEquals(2, driver.getMajorVersion());
        assertEquals(7, driver.getMinorVersion());
    }
}
