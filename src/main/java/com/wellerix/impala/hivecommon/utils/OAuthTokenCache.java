package com.wellerix.impala.hivecommon.utils;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.jdbc.utils.DSEncryptionProperties;
import com.wellerix.impala.jdbc.utils.DSStringCache;
import com.wellerix.impala.jdbc.utils.DSStringEncryptedCache;
import com.wellerix.impala.jdbc.utils.DSStringFileCache;
import com.wellerix.impala.jdbc42.internal.apache.commons.codec.digest.DigestUtils;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.io.File;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Creates and stores the Oauth Token cache, an encrypted cache backed by a
 * file in the temporary files directory.
 *
 */
public class OAuthTokenCache {
    /** Directory key of temporary files directory. */
    private static String TEMP_FILE_DIRECTORY_KEY = "java.io.tmpdir";

	/**
	 * The delimiter char separating Keys/Values in the cache file.
	 */
	private static char DELIMITER_CHAR = ' ';

    /**
     * The suffix name of the cache file.
     */
    private static String CACHE_FILE_NAME_SUFFIX = "OAuth2TokenCache";

    /**
     * This variable can be used in debugging mode to switch ON/OFF logging the
     * keys of the cache.
     */
    private static Boolean DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG = false;

    /** This variable can be used in debugging mode to switch ON/OFF logging the
     * value of the cache.
     */
    private static Boolean DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG = false;

    /** This variable holds a reference to this cache system property. */
    private static final String SYSTEM_CURRENT_USER = "user.name";

    /** Name of the TokenCache to be used throughout the driver */
    private DSStringEncryptedCache m_cache;

    /**
     * The constructor of the TokenCache class. It creates a token cache and
     * sets its properties.
     *
     * @param log
     *            Logger used by the cache file.
     * @throws ErrorException
     */
    public OAuthTokenCache(ILogger log, HiveJDBCSettings settings) throws ErrorException {
        // Configure the cache file path and file property.
        String driverNamePrefix = "ExampleVendor"
                + settings.m_platformVersionUtils.getDriverNamePrefix();
        // Strips path separators, colon, wildcards, quote, angle brackets, pipe and dot from the
        // user name. For example, user "a.b/c" gives the file suffix "abc".
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|.]");
        // There is one cache file per OS user in the temporary directory, shared by every
        // connection of that user.
        String path = System.getProperty(TEMP_FILE_DIRECTORY_KEY) + File.separator
                + driverNamePrefix + "_" + CACHE_FILE_NAME_SUFFIX + "_"
                + pattern.matcher(System.getProperty(SYSTEM_CURRENT_USER))
                        .replaceAll("");

        // re-use the user's password for the key: its SHA-256 digest, an AES-256 key
        String key = Base64.getEncoder().encodeToString(DigestUtils.sha256(settings.m_password));
        // Initialize the instance of the encryption properties with the default IV
        DSEncryptionProperties encrypProp = new DSEncryptionProperties(key, null, log, true);
        // Only values are encrypted, as hex text. Keys and expiries reach the file as given. Since
        // the key is the SHA-256 of m_password (32 bytes, 44 Base64 characters), entries written
        // under another password cannot be decrypted.
        m_cache = new DSStringEncryptedCache(log, new DSStringFileCache(
                log, path, DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG,
                DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG, DELIMITER_CHAR),
                DS_DO_NOT_REDACT_KEY_STR_IN_LOG_OR_ERR_MSG,
                DS_REDACT_VAL_STR_IN_LOG_OR_ERR_MSG, encrypProp);
    }

    /**
     * Get the TokenCache to be used throughout drivers.
     * @return the token cache
     */
    public DSStringCache getTokenCache() {
        // Callers see only the DSStringCache interface, so encryption stays transparent to them.
        return m_cache;
    }
}
