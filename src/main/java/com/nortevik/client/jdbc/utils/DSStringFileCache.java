package com.nortevik.client.jdbc.utils;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * An implementation of the database client DSStringCache which sets and gets data from a cache file.
 * <p>
 * This class represents a cache which stores string key-value pairs to a file on disk.
 */
public class DSStringFileCache extends DSStringCache {
	/**
	 * Each cache file line holds key, value and expiry separated by the delimiter, and ends with
	 * this terminator.
	 */
	private static final String NEW_LINE = "\n";
	private static final String READ_WRITE = "rw";
	private static final String SYSTEM_CURRENT_USER = "user.name";
	
	/**
	 * In-memory copy that every read and write merges with the file before answering.
	 */
	private DSStringMemoryCache m_DSMemoryCache;
	private String m_filePath;
	private char m_delimiterChar;
	

	/**
	 * Constructor
	 * 
	 * @param logger    the logger to use for logging
	 * @param filePath  the file path of the cache file to use
	 * @param on        a boolean indicating whether the cache should begin in an on state or an off state
	 * @param usePlain  a boolean indicating whether the cache should read and write using plaintext
	 *                  or should encrypt/decrypt all keys and values
	 * @param delimiterChar the delimiter to use to indicate the boundaries between key,
	 *                      value, and expiry data written and read to the cache file
	 */
	public DSStringFileCache(ILogger logger, String filePath, boolean on,
			boolean usePlain, char delimiterChar) {
		super(logger, on, usePlain); 
		m_DSMemoryCache = new DSStringMemoryCache(logger, on, usePlain);
		m_filePath = filePath;
		m_delimiterChar = delimiterChar;
	}
	
   /**
  	 * Returns the value and any additional data associated with the specified key 
  	 * in the string cache. If usePlain is true, then the value and key provided 
  	 * are expected to be in plaintext. Otherwise, the value and key provided are 
  	 * expected to already be encrypted.
  	 * 
  	 *@param key            the key to fetch the value for
  	 *returns                the value and additional data associated with the specified key
  	 *throws ErrorException
  	 */
	public String getValue(String key) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// Merging with the file on every read picks up entries written by other cache instances
		// sharing the file, and also rewrites the file each time.
		syncMemoryCacheWithFileCache();
		return m_DSMemoryCache.getValue(key);
	}


  	/**
  	 * Returns the expiry associated with the specified key in the string cache. 
  	 * If usePlain is true, then the key provided is expected to be in plaintext. 
  	 * Otherwise, the key provided is expected to already be encrypted.
  	 * 
  	 *@param key            the key to fetch the expiry for
  	 *returns                the expiry associated with the specified key
  	 */
  	public long getExpiry(String key) throws ErrorException{
  		LogUtilities.logFunctionEntrance(m_logger);
  		syncMemoryCacheWithFileCache();
  		return m_DSMemoryCache.getExpiry(key);
  	}


  	/**
  	 * Sets the specified key, additional data, and value in the string cache. If 
  	 * usePlain is true, then the key, additional data and value provided will 
  	 * be encrypted before storing them. Otherwise, the key, additional data and 
  	 * value provided will be stored in plaintext as the intended values.
  	 * 
  	 *@param key            the key of the entry to set
  	 *@param value          the value or data to set for the specified key
  	 *@param expiry         the expiry to set for the entry
  	 */
  	public boolean setValue(String key, String value, long expiry) throws ErrorException {
  		LogUtilities.logFunctionEntrance(m_logger);
  		// Null keys or values are refused before any file access.
  		if (key == null || value == null) {
			return false;
		}
  		if (m_DSMemoryCache.setValue(key, value, expiry)) {
  			// The file is rewritten only when the memory cache accepted the entry.
  			syncMemoryCacheWithFileCache();
  			return true;
  		}
		return false;
  	}
	
  	/**
  	 * Reads from the specified cache file and returns a Collection of DSStringCacheEntry.
  	 * 
  	 * @throws ErrorException
  	 * 
  	 * @return                  a Collection of DSStringCacheEntry read from the cache file
  	 */
  	public Collection<DSStringCacheEntry> readFromCacheFile() throws ErrorException {
  		LogUtilities.logFunctionEntrance(m_logger);
  		Collection<DSStringCacheEntry> entries = new HashSet<DSStringCacheEntry>();
		// Mode "rw" creates the file when it is missing, so a first read returns an empty
		// collection; the writable channel is needed for the exclusive lock that keeps writers out
		// while lines are read.
		try (RandomAccessFile cacheFile = new RandomAccessFile(m_filePath, READ_WRITE);
				FileChannel cacheFileChannel = cacheFile.getChannel();
				FileLock ignoreThisLock = cacheFileChannel.lock();) {
			String currLine = cacheFile.readLine();
			while (currLine != null) {
				// The delimiter string is used as a regular expression. Each line must yield at
				// least three fields and a numeric expiry, otherwise an unchecked exception
				// escapes without being converted below.
				String[] components = currLine.split(String.valueOf(m_delimiterChar));
				entries.add(new DSStringCacheEntry(components[0], components[1], Long.parseLong(components[2])));
				currLine = cacheFile.readLine();
			}
		} catch (NonWritableChannelException | IOException e) {
  			throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(), e.getMessage(), e.getCause());
		}
		return entries;
  	}
	
  	/**
  	 * Writes all DSStringCacheEntries from the memory cache to the cache file,
  	 * updating the values associated with keys in the cache file which were 
  	 * also found in the memory cache in the process.
  	 * 
  	 * @throws ErrorException
  	 * 
  	 * @return                  true if successful, false if not
  	 */
  	private boolean syncMemoryCacheWithFileCache() throws ErrorException {
  		LogUtilities.logFunctionEntrance(m_logger);
  		// File entries are merged in before the file is deleted, so entries that exist only on
  		// disk survive the rewrite.
  		m_DSMemoryCache.addValuesWithoutReplacement(readFromCacheFile());
  		// Delete the cache file so it is rewritten from scratch
  		new File(m_filePath).delete();
		// Reopening recreates the deleted file empty; writing from position zero into the old file
		// would leave stale trailing bytes whenever the new content is shorter.
		try (RandomAccessFile cacheFile = new RandomAccessFile(m_filePath, READ_WRITE);
  				FileChannel cacheFileChannel = cacheFile.getChannel();
  				FileLock ignoreThisLock = cacheFileChannel.lock();) {
  			// Access is restricted before any entry is written.
  			setFilePermissions();
  			for (DSStringCacheEntry currEntry : m_DSMemoryCache.getValues()) {
  				cacheFileChannel.write(ByteBuffer.wrap((currEntry.key + m_delimiterChar + currEntry.value + m_delimiterChar + String.valueOf(currEntry.expiry) + NEW_LINE).getBytes()));
  			}
  		} catch (IOException e) {
  			throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(), e.getMessage(), e.getCause());
  		}
  		return true;
  	}
  	
  	/**
  	 * Replaces the file's whole ACL with one entry granting every permission to the user named by
  	 * the user.name system property, or falls back to owner-only POSIX permissions. Any failure,
  	 * including an unsupported file system, becomes an ErrorException, so true is the only value
  	 * returned.
  	 */
  	private boolean setFilePermissions() throws ErrorException {
  		LogUtilities.logFunctionEntrance(m_logger);
		Path filePath = Paths.get(m_filePath);
		UserPrincipal owner = null;
		try {
			owner = filePath.getFileSystem().getUserPrincipalLookupService()
	                .lookupPrincipalByName(System.getProperty(SYSTEM_CURRENT_USER));
			EnumSet<AclEntryPermission> permissions = EnumSet.allOf(AclEntryPermission.class);
			AclEntry entry = AclEntry.newBuilder()
			     .setType(AclEntryType.ALLOW)
			     .setPrincipal(owner)
			     .setPermissions(permissions)
			     .build();
			AclFileAttributeView aclView = Files.getFileAttributeView(filePath, AclFileAttributeView.class);
			if (null == aclView) {
				// No ACL view on this file system: only the owner may read and write the file
				Files.setPosixFilePermissions(filePath, PosixFilePermissions.fromString("rw-------"));
				return true;
			}
			// A singleton list removes access for every other principal.
			aclView.setAcl(Collections.singletonList(entry));
			return true;
		} catch (Exception e) {
  			throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(), e.getMessage(), e.getCause());
		}
  	}

}
