/*
 * Tests OAuth sign-in against a TLS server that knows one client id and secret and issues access
 * tokens that live 2 seconds. connect always adds AuthMech=11, that client id and acceptance of
 * the self-signed certificate, and each test adds the flow to use. The client-credentials flow
 * must renew an expired token exactly once, and the second flow, counted by its code grants, must
 * let the token cache spare a second sign-in. The last test checks the expiry rule for JWT and
 * opaque tokens without a server.
 */
package com.nortevik.client.spark.jdbc;

import static com.nortevik.client.spark.jdbc.SparkJDBC42DriverTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.nortevik.client.jdbc.oauth.OAuthFactory;
import com.nortevik.stubs.warehouse.Warehouse;

import java.nio.file.Path;
import java.sql.*;
import java.util.Base64;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class SparkJDBC42OAuthTest {
    private static Warehouse s_warehouse;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Warehouse.Options options = new Warehouse.Options();
        options.m_keyStore = keyStore(dir);
        options.m_keyStorePassword = "secret";
        options.m_oauthClient = "cid:cs";
        options.m_tokenLifetime = 2;
        s_warehouse = Warehouse.start(options);
    }

    @AfterAll
    static void stop() {
        s_warehouse.stop();
    }

    private static Connection connect(String settings) throws SQLException {
        return DriverManager.getConnection(url(s_warehouse,
            ";AllowSelfSignedCerts=1;AuthMech=11;OAuth2ClientId=cid" + settings));
    }

    @Test
    void clientCredentialsRenewAnExpiredTokenAndRefuseAWrongSecret() throws Exception {
        try (Connection connection = connect(";ssl=1;Auth_Flow=1;OAuth2Secret=cs")) {
            assertEquals("a", scalar(connection, "SELECT 'a'"));
            long issued = s_warehouse.issued("access");
            // Sleeping 3 seconds outlasts the 2-second token life, so the next query must be
            // served by exactly one new access token.
            Thread.sleep(3000);
            assertEquals("b", scalar(connection, "SELECT 'b'"));
            assertEquals(issued + 1, s_warehouse.issued("access"));
        }
        // A wrong secret must fail with the invalid_client error in the message.
        assertTrue(assertThrows(SQLException.class, () -> connect(";ssl=1;Auth_Flow=1;OAuth2Secret=x")).getMessage()
            .contains("invalid_client"));
    }

    @Test
    void browserSignsInOnceThenTheTokenCacheServesAndItNeedsSsl() throws Exception {
        for (int i = 0; i < 2; i++) {
            try (Connection connection =
                connect(";ssl=1;Auth_Flow=2;EnableTokenCache=1;TokenCachePassPhrase=" + s_warehouse.httpPort())) {
                assertEquals("a", scalar(connection, "SELECT 'a'"));
            }
        }
        // Two connections but only one code grant, so the second connection took its token from
        // the cache.
        assertEquals(1, s_warehouse.issued("code"));
        // This flow must be refused when ssl=0.
        assertTrue(assertThrows(SQLException.class, () -> connect(";ssl=0;Auth_Flow=2")).getMessage()
            .contains("SSL must be enabled"));
    }

    @Test
    void aJwtExpiresWithinTheBufferAndAnOpaqueTokenNever() {
        // The token expires 100 seconds from now: a 90-second buffer leaves it valid, while a
        // 110-second buffer counts it as expired.
        long exp = System.currentTimeMillis() / 1000 + 100;
        String token = "e30." + Base64.getUrlEncoder().encodeToString(("{\"exp\":" + exp + "}").getBytes()) + ".s";
        assertFalse(OAuthFactory.isAccessTokenExpired(token, 90));
        assertTrue(OAuthFactory.isAccessTokenExpired(token, 110));
        // A token with no JWT payload is never counted as expired, whatever the buffer.
        assertFalse(OAuthFactory.isAccessTokenExpired("opaque", 1000));
    }
}
