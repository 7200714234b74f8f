package com.nortevik.client.hivecommon.utils;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.utils.DSEncryptionProperties;
import com.nortevik.client.jdbc.utils.DSStringCache;
import com.nortevik.client.jdbc.utils.DSStringEncryptedCache;
import com.nortevik.client.jdbc.utils.DSStringFileCache;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.regex.Pattern;

/**
 * Encapsulates the string cache instances used to encrypt OAuth credentials
 * and store them in a cache file in the temp directory.
 */
public class OAuthTokenCache {

    //we don't want to redact strings in the log file
    private static Boolean DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG = false;
    private static Boolean DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG = false;

    /**
     * Delimiter used between entries in the cache file.
     */
    private static char DELIMITER_CHAR = ' ';

    private static String TEMP_FILE_DIRECTORY_KEY = "java.io.tmpdir";
    private static String CACHE_FILE_NAME_SUFFIX = "OAuth2TokenCache";
    private static final String SYSTEM_CURRENT_USER = "user.name";

    private DSStringEncryptedCache m_cache;

    /**
     * Constructor. Creates an encryption properties instance and a file cache
     * onto which to layer the encryption.
     */
    public OAuthTokenCache(ILogger i_logger, HiveJDBCSettings i_settings, String cacheKey) throws ErrorException {

        // The cache file name starts with this prefix, so each driver name prefix gets its own
        // cache file.
        String driverPrefix = "Databricks" + i_settings.m_platformVersionUtils.getDriverNamePrefix();
        // strip characters that are not allowed in file names from the user name
        Pattern pattern = Pattern.compile("[\\\\\\\\/:*?\\\"<>|.]");
        // Gives <tmpdir>/<prefix>_OAuth2TokenCache_<user>, so every connection run by the same OS
        // user and prefix shares one file.
        String CACHE_FILE_NAME = new java.io.File(System.getProperty(TEMP_FILE_DIRECTORY_KEY), driverPrefix + "_" + CACHE_FILE_NAME_SUFFIX + "_" + pattern.matcher(System.getProperty(SYSTEM_CURRENT_USER)).replaceAll("")).getPath();

        // Construct the encryption properties
        DSEncryptionProperties encryptionProps = new DSEncryptionProperties(
            i_settings.m_tokenCachePassphrase,
            cacheKey,
            i_logger,
            false);

        //construct the file cache, which then gets passed to encrypted cache
        DSStringFileCache fileCache = new DSStringFileCache(i_logger, CACHE_FILE_NAME,
            DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG, DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG, DELIMITER_CHAR);

        // use the file cache and the encryption properties to construct an encrypted cache
        // above the file cache.
        m_cache = new DSStringEncryptedCache(i_logger, fileCache,
            DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG, DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG, encryptionProps);
    }

    /**
     * This returns the encrypted layer itself, so reads and writes through it go to the shared
     * file.
     */
    public DSStringCache getTokenCache() {
        return m_cache;
    }

}
