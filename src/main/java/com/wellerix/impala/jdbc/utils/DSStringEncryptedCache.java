package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

/**
 * The DSStringEncryptedCache class is used to encrypt and decrypt values in a
 * string cache.
 * 
 */
public class DSStringEncryptedCache extends DSStringCache {

    /** The cache to be encrypted and decrypted. */
    private DSStringCache m_cache;

    /** An instance of the encryption properties. */
    private DSEncryptionProperties m_encryptProp; 
    
    /**
     * Redaction flags go to the base class. The wrapped cache gets its own flags from its own
     * constructor.
     */
    public DSStringEncryptedCache(ILogger log, DSStringCache cache,
            boolean doNotRedactKeyStrInLogOrErrMsg,
            boolean redactValStrInLogOrErrMsg, DSEncryptionProperties props) {
        super(log, doNotRedactKeyStrInLogOrErrMsg, redactValStrInLogOrErrMsg);
        m_cache = cache;
        m_encryptProp = props;
    }
    
    /**
     * @see com.wellerix.impala.jdbc.utils.DSStringCache#getValue(String).
     */
    @Override
    public String getValue(String key) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        // A null key returns null without consulting the wrapped cache.
        if(key == null){
            return null;
        } 
        String value = m_cache.getValue(key);
        // A missing entry returns null instead of being passed to the decryptor.
        if(value == null) {
            return null;
        }
        // Stored values are the hex ciphertext produced by setValue.
        return DSEncryptionUtils.DecryptFromHex(value, m_encryptProp, m_logger);
     }

    /**
     * @see com.wellerix.impala.jdbc.utils.DSStringCache#getExpiry(String).
     */
    @Override
    public long getExpiry(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Expiries are stored unencrypted, so they are passed through as they are.
        return m_cache.getExpiry(key);
    }

    /**
     * @see com.wellerix.impala.jdbc.utils.DSStringCache#setValue(String,
     *      String, long).
     */
    @Override
    public boolean setValue(String key, String value, long expiry) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        // Encrypt value to a hex string.
        String encryptedVal = DSEncryptionUtils.EncryptToHex(value, m_encryptProp, m_logger);
        // Only the value is encrypted. Key and expiry reach the wrapped cache unchanged.
        return m_cache.setValue(key, encryptedVal, expiry);
    }
}
