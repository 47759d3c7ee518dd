package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.jdbc.core.DSDriver;
import com.wellerix.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class holds all the values necessary to initialize a Cipher instance for
 * encryption and decryption including Secret Key and IV values for the 
 *  cipher.
 * 
 */
public class DSEncryptionProperties {
    /** Cipher transformation that expresses how to perform encryption. */
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * The name of the algorithm which uses the keys. The same algorithm should
     * be used for their creation.
     */
    static final String SECRET_KEY_ALGORITHM = "AES";

    /** The GCMParameterSpec takes the TLEN size of 128 bits. */
    static final int GCM_TLEN_SIZE = 128;

    /** Secret Key to use for encryption or decryption. */
    public String m_key;

    /** IV of the values encrypted without a nonce of their own; new values get a random one. */
    public String m_iv;

    /** Names the algorithm of the ciphers that encrypt values. */
    public Cipher m_aesCipher_encrypt;

    /** Used to decrypt values encrypted without a nonce of their own. */
    public Cipher m_aesCipher_decrypt;

    /** Indicates if the default IV is used or not. */
    public Boolean m_useDefaultIV;
    
    /**
     * Construct a new instance of the Encryption properties class.
     * 
     * @param key
     *            The secret key to use for encryption or decryption.
     * @param iv
     *            The IV value to use for encryption or decryption. Can be null
     *            if useDefaultIV is set to true.
     * @param log
     *            The log instance to use.
     * @param useDefaultIV
     *            Indicates if the default IV is to be used or not.
     * @throws ErrorException
     */
    public DSEncryptionProperties(String key, String iv, ILogger log,
            Boolean useDefaultIV) throws ErrorException {
        // These fields are assigned before initCipher runs, because it reads all three.
        m_key = key;
        m_iv = iv;
        m_useDefaultIV = useDefaultIV;

        // Both ciphers are built once per instance from the same key and IV.
        m_aesCipher_encrypt = initCipher(Cipher.ENCRYPT_MODE, log);
        m_aesCipher_decrypt = initCipher(Cipher.DECRYPT_MODE, log);
    }

    /**
     * Initialize the cipher values used for encryption and decryption including
     * IV and SecretKeySpec for the Cipher.
     * 
     * @param mode
     *            Indicates whether the Cipher is used for encryption or
     *            decryption.
     * @param log
     *            The log instance to use.
     * @return the initialized cipher
     * @throws ErrorException
     */
    private Cipher initCipher(int mode, ILogger log) throws ErrorException {
        LogUtilities.logFunctionEntrance(log);

        try {
            // Create secret key spec for cipher.
            SecretKeySpec skeySpec = new SecretKeySpec(Base64.getDecoder()
                    .decode(m_key), SECRET_KEY_ALGORITHM);

            // GCM appends a 128-bit tag to the ciphertext, so each encrypted value is 16 bytes
            // longer than its plaintext.
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

            // A null m_useDefaultIV throws NullPointerException on unboxing, which is outside the
            // exceptions caught here.
            if (m_useDefaultIV) {
                // Use an all-zero IV with the length of the cipher block size.
                final byte[] defaultIV = new byte[cipher.getBlockSize()];

                // The AES block size is 16, so this IV is 16 bytes long.
                cipher.init(mode, skeySpec, new GCMParameterSpec(GCM_TLEN_SIZE,
                        defaultIV));
            } else {
                // m_iv must be valid Base64 when the default IV is off. Null or malformed input
                // throws an unchecked exception that is not wrapped.
                cipher.init(mode, skeySpec, new GCMParameterSpec(GCM_TLEN_SIZE,
                        Base64.getDecoder().decode(m_iv)));
            }

            return cipher;
  
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
            // The four checked provider exceptions become an ErrorException with the
            // FAILED_ENCRYPTION_INITIALIZATION key.
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.FAILED_ENCRYPTION_INITIALIZATION
                            .name(), e.getMessage(), e);
        }
    }
}
