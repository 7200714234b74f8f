/*
 * Wraps another DSStringCache and stores each entry there in encrypted form: the key is replaced
 * by its HMAC-SHA256 digest in unpadded URL-safe Base64, and the value by the Base64 text of a
 * fresh random IV followed by the AES-GCM ciphertext and tag. getValue and getExpiry hash the key
 * the same way to find the entry, so lookups work although the inner cache never sees the clear
 * key. Expiries pass through unchanged. Both keys are read from DSEncryptionProperties on each
 * call. With m_usePlain set, keys and values go to the inner cache as given.
 */
package com.nortevik.client.jdbc.utils;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A string cache that keeps its entries encrypted in another cache: each key as its keyed
 * hash, each value encrypted with AES-GCM, so the other cache holds no clear text.
 */
public class DSStringEncryptedCache extends DSStringCache {
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * getValue reads exactly this many bytes off the front of the stored data, so setValue must
     * write an IV of the same length.
     */
    private static final int IV_LENGTH = 12;

    private final DSStringCache m_cache;
    private final DSEncryptionProperties m_properties;
    /**
     * A new IV is drawn for each setValue, so storing the same value twice gives two different
     * stored texts.
     */
    private final SecureRandom m_random = new SecureRandom();

    /**
     * @param cache The cache that holds the encrypted entries.
     */
    public DSStringEncryptedCache(ILogger logger, DSStringCache cache, boolean on, boolean usePlain,
        DSEncryptionProperties properties) {
        super(logger, on, usePlain);
        m_cache = cache;
        m_properties = properties;
    }

    @Override
    public String getValue(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        String value = m_cache.getValue(hashKey(key));
        // A missing entry returns null before any decoding; in plain mode the stored text already
        // is the value.
        if (null == value || m_usePlain) {
            return value;
        }
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value));
            byte[] iv = new byte[IV_LENGTH];
            data.get(iv);
            // The IV sits at offset 0 to 11, so the ciphertext and tag start at offset 12 of the
            // backing array and run for the remaining bytes.
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(data.array(), IV_LENGTH, data.remaining()),
                StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, data shorter than the IV, a wrong key or altered data that fails the GCM
            // tag check all end here, and each reads as a cache miss.
            LogUtilities.logWarning("Cache entry can't be decrypted: " + e.getMessage(), m_logger);
            return null;
        }
    }

    @Override
    public long getExpiry(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_cache.getExpiry(hashKey(key));
    }

    @Override
    public boolean setValue(String key, String value, long expiry) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Null keys and values are refused before anything reaches the inner cache.
        if (null == key || null == value) {
            return false;
        }
        if (m_usePlain) {
            return m_cache.setValue(key, value, expiry);
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            m_random.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For the value "abc", 3 bytes of ciphertext plus a 16-byte tag give 19 bytes, so the
            // data is 31 bytes and its Base64 text is 44 characters.
            byte[] data = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
            return m_cache.setValue(hashKey(key), Base64.getEncoder().encodeToString(data), expiry);
        } catch (Exception e) {
            // Unlike a failed read, a failed write is raised to the caller rather than reported as
            // false.
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CACHE_ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The 128 is the GCM tag length in bits, which adds 16 bytes to every encrypted value.
        cipher.init(mode, m_properties.getCipherKey(), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private String hashKey(String key) throws ErrorException {
        if (m_usePlain) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(m_properties.getMacKey());
            // The 32-byte digest becomes 43 Base64 characters, whatever the length of the key.
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CACHE_ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
        }
    }
}
