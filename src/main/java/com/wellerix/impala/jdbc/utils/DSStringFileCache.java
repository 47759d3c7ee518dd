package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.jdbc.core.DSDriver;
import com.wellerix.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.charset.StandardCharsets;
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
 * The DSStringFileCache class is an implementation of the DSStringCache that is
 * backed by a file. It uses a DSStringMemoryCache to maintain the live
 * in-memory state of the cache, and will keep its file cache synchronized with
 * this cache - i.e., all values will be persisted to the file.
 * 
 */
public class DSStringFileCache extends DSStringCache {

    /** New line char. */
    private static final String NEW_LINE = "\n";

    /** File access mode used to open the cache file. */
    private static final String READ_WRITE = "rw";

    /** This is referencing user.name system property. */
    private static final String SYSTEM_CURRENT_USER = "user.name";
    
    /** The in-memory cache used to store the runtime values of the cache. */
    private DSStringMemoryCache m_DSMemoryCache;

    /** The path to the Cache file, which serves as a persistent record of the cache's values. */
    private String m_filePath;

    /** The delimiter char separating Keys/Values in the cache file. */
    private char m_delimiterChar;
    
    /**
     * The in-memory cache belongs to this instance. The file is the state shared with other
     * processes.
     */
    public DSStringFileCache(ILogger log, String filePath,
            boolean doNotRedactKeyStrInLogOrErrMsg,
            boolean redactValStrInLogOrErrMsg, char delimiterChar) {
        super(log, doNotRedactKeyStrInLogOrErrMsg, redactValStrInLogOrErrMsg);
        m_DSMemoryCache = new DSStringMemoryCache(log,
                doNotRedactKeyStrInLogOrErrMsg, redactValStrInLogOrErrMsg);
        m_filePath = filePath;
        m_delimiterChar = delimiterChar;
    }

    /**
     * @see com.wellerix.impala.jdbc.utils.DSStringCache#getValue(String).
     */
    @Override
    public String getValue(String key) throws ErrorException {
        // Even a read syncs, and syncing rewrites the file, so every getValue also writes to disk.
        LogUtilities.logFunctionEntrance(m_logger);

        // make sure the in-memory cache keeps up to date with file cache state.
        syncMemoryCacheWithFileCache();
        // Get values from memory cache
        return m_DSMemoryCache.getValue(key);
    }

    /**
     * @see com.wellerix.impala.jdbc.utils.DSStringCache#getExpiry(String).
     */
    @Override
    public long getExpiry(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Syncs first so expiries written by other processes are visible.
        syncMemoryCacheWithFileCache();
        return m_DSMemoryCache.getExpiry(key);
    }

    /**
     * @see com.wellerix.impala.jdbc.utils.DSStringCache#setValue(String,
     *      String, long).
     */
    @Override
    public boolean setValue(String key, String value, long expiration) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // If null values are provided then return false
        if (null != key && null != value) {
            // Memory is updated before the sync. Because the merge does not replace existing
            // entries, the new value wins over the file's older entry for the same key.
            boolean isValueSet = m_DSMemoryCache.setValue(key, value,
                    expiration);

            // Sync new values into the file persistent cache
            if (isValueSet) {
                syncMemoryCacheWithFileCache();
                return true;
            }
        }

        // A null key or value, or a value the memory cache refuses, returns false and leaves the
        // file untouched.
        return false;
    }

    /**
     * Read values from file and add to a new DSStringCacheEntry set.
     * 
     * @return Set of cache entries, to be added to the in-memory state of the
     *         cache.
     * @throws ErrorException
     */
    public Collection<DSStringCacheEntry> readFromCacheFile()
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        Collection<DSStringCacheEntry> keyValuePairs = new HashSet<DSStringCacheEntry>();
        // Opening with "rw" creates the file if it is missing. The exclusive lock blocks other
        // processes only until this try block ends.
        try (RandomAccessFile cacheFile = new RandomAccessFile(m_filePath,
                READ_WRITE); FileChannel channel = cacheFile.getChannel(); FileLock lock = channel.lock()) {
            for (String line = cacheFile.readLine(); line != null; line = cacheFile
                    .readLine()) {
                // readLine takes each byte for a character; the file holds UTF-8.
                line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // Each line must be key, value and expiry separated by the delimiter, for example
                // "k1 ab12 3600". Neither key nor value may contain the delimiter. A short or
                // non-numeric line throws an unchecked exception that is not wrapped.
                String[] tokens = line.split(String.valueOf(m_delimiterChar));
                keyValuePairs.add(new DSStringCacheEntry(tokens[0], tokens[1],
                        Long.parseLong(tokens[2])));
            }
        } catch (NonWritableChannelException | IOException e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(),
                    e.getMessage(), e);
        }

        return keyValuePairs;
    }

    /**
     * Merge the file cache into the in-memory cache, then rewrite the file
     * with the in-memory cache state.
     * 
     * @return True if no exception were encountered.
     * @throws ErrorException
     */
    private boolean syncMemoryCacheWithFileCache() throws ErrorException {
        // First merges the file into memory so entries from other processes are kept. Then, under
        // the lock, it truncates the file, resets its permissions and writes every memory entry
        // back, so the file never holds stale or duplicate lines.
        LogUtilities.logFunctionEntrance(m_logger);
        //Add any new values from file cache to in-memory cache.
        m_DSMemoryCache.addValuesWithoutReplacement(readFromCacheFile());

        // Caching into text file
        try (RandomAccessFile file = new RandomAccessFile(m_filePath,
                READ_WRITE); FileChannel channel = file.getChannel(); FileLock lock = channel.lock()) {
            // Empty the existing file, under the lock, to assure no duplicates exist.
            channel.truncate(0);
            // Assure that file has proper permissions.
            setFilePermissions();

            // write the in-memory cache state to the file
            for (DSStringCacheEntry entry : m_DSMemoryCache.getValues()) {
                // Write line by line
                String vals = entry.key + m_delimiterChar + entry.value
                        + m_delimiterChar + entry.expiry + NEW_LINE;
                // truncate(0) also moves the position to 0, so writes start at the beginning.
                // UTF-8 here matches the decoding in readFromCacheFile.
                channel.write(ByteBuffer.wrap(vals.getBytes(StandardCharsets.UTF_8)));
            }
        }  catch (IOException e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(),
                    e.getMessage(), e);
        }

        // Always true here, since failures are thrown as ErrorException instead.
        return true;
    }

    /**
     * Restrict the access to the cache file to the current process user.
     * 
     * @return True if no exception were encountered.
     * @throws ErrorException
     */
    private boolean setFilePermissions() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        Path fileName = Paths.get(m_filePath);
        String userName;
        try {
            AclFileAttributeView aclView = Files.getFileAttributeView(fileName,
                    AclFileAttributeView.class);
            // A null ACL view means ACLs are not supported, which is typical on POSIX systems. A
            // file system without POSIX attributes throws here, and that is wrapped below.
            if (null == aclView) {
                // No ACL support on this file system; use POSIX permissions.
                Files.setPosixFilePermissions(fileName,
                        PosixFilePermissions.fromString("rw-------"));
                return true;
            }
            // The owner principal is looked up by the user.name property, the same name that forms
            // the cache file name.
            userName = System.getProperty(SYSTEM_CURRENT_USER);
            UserPrincipal owner = fileName.getFileSystem()
                    .getUserPrincipalLookupService()
                    .lookupPrincipalByName(userName);
            AclEntry.Builder builder = AclEntry.newBuilder();
            EnumSet<AclEntryPermission> perms = EnumSet
                    .allOf(AclEntryPermission.class);
            // Configure the current process user as the file owner with full
            // permissions.
            builder.setType(AclEntryType.ALLOW);
            builder.setPrincipal(owner);
            builder.setPermissions(perms);
            // The whole ACL is replaced by this single entry, which removes inherited and other
            // entries and leaves the current user with full rights.
            aclView.setAcl(Collections.singletonList(builder.build()));
            // Done successfully
            return true;
        } catch (Exception e) {
            // Any failure, including the principal lookup, becomes an ErrorException with the
            // CACHE_FILE_OPERATION_ERROR key.
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(),
                    e.getMessage(), e);
        }
    }
}
