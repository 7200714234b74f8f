/*
 * Derives two keys from a passphrase with PBKDF2-HMAC-SHA256, salted with the cache key, and
 * exposes them as an AES key and an HMAC-SHA256 key.
 */
package com.nortevik.client.jdbc.utils;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys of an encrypted string cache, derived from a passphrase and the cache's key.
 */
public class DSEncryptionProperties {
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;

    private final SecretKeySpec m_cipherKey;
    private final SecretKeySpec m_macKey;

    /**
     * @param cacheKey The key of the cache, which salts the derivation.
     */
    public DSEncryptionProperties(String passphrase, String cacheKey, ILogger logger, boolean redactInLog)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, cacheKey, redactInLog);
        try {
            // 65536 iterations with a 512-bit output gives 64 bytes, enough for two separate
            // 32-byte keys.
            PBEKeySpec spec = new PBEKeySpec((null == passphrase ? "" : passphrase).toCharArray(),
                String.valueOf(cacheKey).getBytes(StandardCharsets.UTF_8), ITERATIONS, 512);
            byte[] keys = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            // Bytes 0 to 31 become the AES-256 cipher key and bytes 32 to 63 the HMAC key, so the
            // two keys share no bytes.
            m_cipherKey = new SecretKeySpec(keys, 0, 32, "AES");
            m_macKey = new SecretKeySpec(keys, 32, 32, "HmacSHA256");
        } catch (Exception e) {
            // Any failure, such as the key factory's algorithm being unavailable, surfaces as one
            // ErrorException carrying the cause.
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.FAILED_ENCRYPTION_INITIALIZATION.name(), e.getMessage(), e);
        }
    }

    public SecretKeySpec getCipherKey() {
        return m_cipherKey;
    }

    public SecretKeySpec getMacKey() {
        return m_macKey;
    }
}
