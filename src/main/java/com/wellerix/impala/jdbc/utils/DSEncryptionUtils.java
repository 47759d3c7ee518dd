package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.jdbc.core.DSDriver;
import com.wellerix.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.commons.codec.binary.Hex;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings to hex text and decrypts them back with the key of a
 * DSEncryptionProperties.
 */
public class DSEncryptionUtils {
    /** The length of the nonce that leads each encrypted value, in bytes. */
    private static final int NONCE_LENGTH = 12;

    /**
     * One generator serves all calls; SecureRandom can be used from several threads.
     */
    private static final SecureRandom s_random = new SecureRandom();

    /**
     * Encrypts the value and returns the cipher text as a hex string.
     *
     * @return The hex string, or null if the value is null.
     * @throws ErrorException
     */
    public static String EncryptToHex(String value, DSEncryptionProperties props, ILogger log)
            throws ErrorException {
        // No arguments are passed, so neither the value nor the key reaches the log.
        LogUtilities.logFunctionEntrance(log);
        if (null == value) {
            return null;
        }
        try {
            // GCM must never use a nonce twice under one key, so each value is encrypted by a fresh
            // cipher with a random nonce, which leads the value it encrypts.
            byte[] nonce = new byte[NONCE_LENGTH];
            s_random.nextBytes(nonce);
            Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, props, nonce);
            // The layout is the 12-byte nonce as 24 hex characters, then the cipher text with its
            // GCM tag. DecryptFromHex splits at that offset.
            return Hex.encodeHexString(nonce)
                    + Hex.encodeHexString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // The cause is kept, so the underlying cryptographic error stays reachable.
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
        }
    }

    /**
     * Decrypts a hex string made by EncryptToHex.
     *
     * @return The plain value, or null if the hex string is null.
     * @throws ErrorException
     */
    public static String DecryptFromHex(String hex, DSEncryptionProperties props, ILogger log)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(log);
        if (null == hex) {
            return null;
        }
        try {
            // Odd-length or non-hex text throws here and is reported as
            // ENCRYPTION_OPERATION_ERROR.
            byte[] data = Hex.decodeHex(hex.toCharArray());
            try {
                // If authentication fails, or the data is under 12 bytes so the length goes
                // negative, the whole data is decrypted with the properties' cipher instead.
                return new String(newCipher(Cipher.DECRYPT_MODE, props, Arrays.copyOf(data, NONCE_LENGTH))
                        .doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | RuntimeException e) {
                // A value written without its own nonce was encrypted with the IV of the properties.
                synchronized (props.m_aesCipher_decrypt) {
                    return new String(props.m_aesCipher_decrypt.doFinal(data), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
        }
    }

    /** A cipher of the algorithm and key of the properties, with the given nonce. */
    private static Cipher newCipher(int mode, DSEncryptionProperties props, byte[] nonce)
            throws GeneralSecurityException {
        // The algorithm is taken from the encrypt cipher of the properties, so both forms use the
        // same transformation. The key is decoded on every call.
        Cipher cipher = Cipher.getInstance(props.m_aesCipher_encrypt.getAlgorithm());
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(props.m_key),
                DSEncryptionProperties.SECRET_KEY_ALGORITHM),
                new GCMParameterSpec(DSEncryptionProperties.GCM_TLEN_SIZE, nonce));
        return cipher;
    }
}
