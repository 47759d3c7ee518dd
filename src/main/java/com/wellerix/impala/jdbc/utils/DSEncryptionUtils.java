package com.wellerix.impala.jdbc.utils;

import com.wellerix.impala.jdbc.core.DSDriver;
import com.wellerix.impala.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.commons.codec.binary.Hex;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings to hex text and decrypts them back with the ciphers of a
 * DSEncryptionProperties.
 */
public class DSEncryptionUtils {

    /**
     * Encrypts the value and returns the cipher text as a hex string.
     *
     * @return The hex string, or null if the value is null.
     * @throws ErrorException
     */
    public static String EncryptFromHex(String value, DSEncryptionProperties props, ILogger log)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(log);
        if (null == value) {
            return null;
        }
        try {
            // A GCM cipher refuses a second encryption with the same key and IV, so each value is
            // encrypted by a fresh cipher set up like the one of the properties.
            Cipher template = props.m_aesCipher_encrypt;
            Cipher cipher = Cipher.getInstance(template.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Base64.getDecoder().decode(props.m_key), "AES"),
                    template.getParameters());
            return Hex.encodeHexString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
        }
    }

    /**
     * Decrypts a hex string made by EncryptFromHex.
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
            synchronized (props.m_aesCipher_decrypt) {
                return new String(props.m_aesCipher_decrypt.doFinal(Hex.decodeHex(hex.toCharArray())),
                        StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.ENCRYPTION_OPERATION_ERROR.name(), e.getMessage(), e);
        }
    }
}
