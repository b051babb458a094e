package com.pelbevia.client.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * AES (CBC, PKCS5 padding) of a text under the secret named by HTP_AES_KEY (system property, else
 * environment variable). The AES-256 key is the SHA-256 of the secret and the IV is derived from
 * the key, so the same text always gives the same Base64 result: TlsHelper opens the TLS private
 * key with the encrypted form of the configured key password.
 */
public class AESUtils {
    public static final String HTP_AES_KEY = "HTP_AES_KEY";

    public static String encryptAES(String content) throws GeneralSecurityException {
        // The system property wins; the environment variable is only the fallback when the
        // property is absent.
        String secret = System.getProperty(HTP_AES_KEY, System.getenv(HTP_AES_KEY));
        if (secret == null || secret.isEmpty()) {
            throw new GeneralSecurityException(HTP_AES_KEY + " is not set");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        // 16 bytes is the AES block size CBC needs for its IV.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // A null content throws NullPointerException here.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
