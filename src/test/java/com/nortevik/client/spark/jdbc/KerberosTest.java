/*
 * Starts an in-process Kerby KDC and a warehouse holding a service keytab, once for the class. It
 * also writes a JAAS configuration that logs the client in from a user keytab, and connects with
 * AuthMech=1. The tests check that queries run as the user's principal, with or without an
 * explicit realm, that a wrong service name or realm fails Kerberos authentication, and that a
 * missing KrbHostFQDN is reported by name. The JAAS and krb5 settings are JVM-wide system
 * properties, so they stay set for anything else in the same JVM.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.stubs.warehouse.Warehouse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AuthMech=1 with a KDC on localhost. */
class KerberosTest {
    @TempDir
    static Path s_dir;
    private static SimpleKdcServer s_kdc;
    private static Warehouse s_warehouse;

    @BeforeAll
    static void start() throws Exception {
        s_kdc = new SimpleKdcServer();
        s_kdc.setWorkDir(s_dir.toFile());
        s_kdc.init(); // Sets java.security.krb5.conf.
        s_kdc.start();
        var service = s_dir.resolve("hive.keytab").toFile();
        var user = s_dir.resolve("alice.keytab").toFile();
        // The service principal's name and host match the KrbServiceName=hive and
        // KrbHostFQDN=localhost used by the connections.
        s_kdc.createAndExportPrincipals(service, "hive/localhost");
        s_kdc.createAndExportPrincipals(user, "alice");
        // A JAAS entry named Client logs the user in from the keytab, so no password is asked for.
        System.setProperty("java.security.auth.login.config", Files.writeString(s_dir.resolve("jaas"), "Client {"
            + " com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"" + user
            + "\" principal=alice; };").toString());
        var options = new Warehouse.Options();
        // The warehouse is given a TCP port, which connect reads back through tcpPort.
        options.m_tcpPort = 0;
        options.m_keytab = service.toString();
        // The full principal carries the KDC's realm, EXAMPLE.COM, which the queries expect in the
        // current user.
        options.m_principal = "hive/localhost@EXAMPLE.COM";
        s_warehouse = Warehouse.start(options);
    }

    @AfterAll
    static void stop() throws Exception {
        s_warehouse.stop();
        s_kdc.stop();
    }

    private static Connection connect(String settings) throws SQLException {
        // An empty schema follows the slash, and each test appends its own Kerberos settings.
        return DriverManager.getConnection("jdbc:spark://localhost:" + s_warehouse.tcpPort() + "/;AuthMech=1" + settings);
    }

    @Test
    void queriesAsTheUsersPrincipal() throws Exception {
        // An empty realm leaves it to the krb5 configuration; the explicit one must give the same
        // user.
        for (String realm : new String[] {"", ";KrbRealm=EXAMPLE.COM"}) {
            try (Connection c = connect(";KrbHostFQDN=localhost;KrbServiceName=hive" + realm)) {
                assertEquals("alice@EXAMPLE.COM", SparkJDBC42DriverTest.scalar(c, "SELECT current_user()"));
            }
        }
    }

    @Test
    void wrongServiceNameOrRealmFailsKerberos() {
        // The second entry packs a correct service name together with a wrong realm into one
        // string.
        for (String service : new String[] {"x", "hive;KrbRealm=OTHER.ORG"}) {
            String message = assertThrows(SQLException.class,
                () -> connect(";KrbHostFQDN=localhost;KrbServiceName=" + service)).getMessage();
            assertTrue(message.contains("Kerberos authentication failed"), message);
        }
    }

    @Test
    void missingHostIsAMissingSetting() {
        // Without KrbHostFQDN the connection must fail with a message naming that setting.
        String message = assertThrows(SQLException.class, () -> connect(";KrbServiceName=hive")).getMessage();
        assertTrue(message.contains("KrbHostFQDN"), message);
    }
}
