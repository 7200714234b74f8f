/*
 * Checks that a file cache wrapped in an encrypting layer keeps a value across separate instances,
 * stores neither the key nor the value in clear text, gives the file owner-only permissions, and
 * returns nothing to a different passphrase.
 */
package com.nortevik.client.jdbc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSStringEncryptedCacheTest {
    @TempDir
    Path m_dir;

    /**
     * Builds a new file cache and encrypting wrapper on each call, so nothing carries over in
     * memory between the calls below.
     */
    private DSStringCache open(Path file, String passphrase) throws Exception {
        DSStringFileCache fileCache = new DSStringFileCache(null, file.toString(), false, false, ' ');
        return new DSStringEncryptedCache(null, fileCache, false, false,
            new DSEncryptionProperties(passphrase, "host.example.com", null, false));
    }

    @Test
    void valueKeptEncryptedAcrossInstancesForTheSamePassphraseOnly() throws Exception {
        Path file = m_dir.resolve("cache");
        assertTrue(open(file, "pass one").setValue("refresh-token", "secret-token-value", 0L));

        assertEquals("secret-token-value", open(file, "pass one").getValue("refresh-token"));
        String content = new String(Files.readAllBytes(file));
        assertFalse(content.contains("secret-token-value") || content.contains("refresh-token"));
        // Reading POSIX permissions throws UnsupportedOperationException on file systems without
        // them, so this test needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // A wrong passphrase yields null rather than an exception.
        assertNull(open(file, "pass two").getValue("refresh-token"));
    }
}
