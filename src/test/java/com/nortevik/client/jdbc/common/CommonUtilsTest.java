/*
 * Tests three helpers: building a socket factory from a PKCS12 trust store, matching a request's
 * host against a proxy bypass list, and converting an Auth_Flow setting to an OAuthFlow. The trust
 * store is saved into a JUnit temporary directory, so each run starts from a new, empty store. The
 * OAuthFlow test collects warnings through a listener to check that an unknown value is reported
 * rather than thrown.
 */
package com.nortevik.client.jdbc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.dsi.core.utilities.Variants;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilsTest {
    /**
     * JUnit injects a fresh directory for each test method and deletes it afterwards.
     */
    @TempDir
    Path m_dir;

    @Test
    void socketFactoryComesFromTrustStoreAndUnreadableStoreFails() throws Exception {
        Path store = m_dir.resolve("trust.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before store is called, and loading from null creates it
        // empty.
        keyStore.load(null, null);
        try (FileOutputStream out = new FileOutputStream(store.toFile())) {
            // The same password is set on the settings below so the saved store can be opened with
            // it.
            keyStore.store(out, "secret".toCharArray());
        }
        SSLSettings settings = new SSLSettings();
        settings.m_sslTrustStore = store.toString();
        settings.m_sslTrustStorePwd = "secret";
        // Even an empty store yields a factory, and only that one is returned is checked.
        assertNotNull(CommonUtils.getSocketFactory("localhost", settings));

        // Three bytes are not a PKCS12 file, so the same settings must now fail with the transport
        // error key rather than let a raw exception escape.
        Files.write(store, new byte[] {1, 2, 3});
        ErrorException e = assertThrows(ErrorException.class, () -> CommonUtils.getSocketFactory("localhost", settings));
        assertEquals(CommonJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessageKey());
    }

    @Test
    void proxyBypassList() {
        ProxySettings proxy = new ProxySettings();
        HttpGet request = new HttpGet("https://files.example.com/result");
        // A fresh ProxySettings bypasses nothing.
        assertFalse(CommonUtils.isHostInProxyBypassList(proxy, request));
        proxy.m_proxyIgnoreList = Arrays.asList("intranet", "example.com");
        // The second entry is the ending of the request's host name, so the host counts as
        // bypassed even though the first entry does not match.
        assertTrue(CommonUtils.isHostInProxyBypassList(proxy, request));
        proxy.m_proxyIgnoreList = Arrays.asList("intranet");
        // The list is read again on each call, so with only the non-matching entry left the host
        // goes through the proxy.
        assertFalse(CommonUtils.isHostInProxyBypassList(proxy, request));
    }

    @Test
    void oAuthFlowFromSetting() {
        List<Warning> warnings = new ArrayList<Warning>();
        // The listener only records posted warnings, so the assertions can count them.
        IWarningListener listener = new IWarningListener() {
            public Locale getLocale() {
                return Locale.ROOT;
            }

            public void postWarning(Warning warning) {
                warnings.add(warning);
            }
        };
        // A known value converts without any warning.
        assertEquals(OAuthFlow.CLIENT_CREDENTIALS, OAuthFlow.convertToOAuthFlow(Variants.makeWString("1"), listener));
        assertTrue(warnings.isEmpty());
        // An unknown value gives null instead of an exception, and exactly one warning whose text
        // names the Auth_Flow setting.
        assertNull(OAuthFlow.convertToOAuthFlow(Variants.makeWString("3"), listener));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getMessage(null, Locale.ROOT).contains("Auth_Flow"));
    }
}
