package com.pelbevia.client.crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher, key and zero-padding helpers for SymmetricCrypto and SM4. An algorithm is written as
 * "name/mode/padding", e.g. "AES/CFB/NoPadding"; keys use the name part only.
 */
class SymmetricUtil {

    static String getAlgorithm(SymmetricAlgorithm algorithm, SymmetricMode mode, Padding padding) {
        return algorithm.getValue() + "/" + mode.name() + "/" + padding.name();
    }

    /**
     * KeyGenerator gets the name part only. An unknown name becomes CryptoException.
     */
    static SecretKey generateKey(String algorithm) throws CryptoException {
        try {
            return KeyGenerator.getInstance(keyAlgorithm(algorithm)).generateKey();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    static SecretKey generateKey(String algorithm, byte[] key) {
        return new SecretKeySpec(key, keyAlgorithm(algorithm));
    }

    static Cipher createCipher(String algorithm) throws CryptoException {
        Provider provider = GlobalBouncyCastleProvider.INSTANCE.getProvider();
        try {
            return (null == provider) ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Pads with zero bytes up to a whole number of cipher blocks; data already a multiple of the
     * block size is returned as is.
     */
    static byte[] paddingDataWithZero(byte[] data, Cipher cipher) {
        int blockSize = cipher.getBlockSize();
        if (blockSize == 0 || data.length % blockSize == 0) {
            return data;
        }
        // Rounds up to the next multiple of the block size: with block 16, 5 bytes become 16 and
        // 20 bytes become 32. A block size of 0 leaves data as is.
        return Arrays.copyOf(data, data.length + blockSize - data.length % blockSize);
    }

    /**
     * Drops the trailing zero bytes of the last block that paddingDataWithZero added.
     */
    static byte[] removePadding(byte[] data, Cipher cipher) {
        int blockSize = cipher.getBlockSize();
        int end = data.length;
        // Looks at no more than the last blockSize bytes and stops at the first non-zero one, so
        // plaintext that itself ends in zero bytes loses them. A block size of 0 strips nothing.
        while (end > 0 && end > data.length - blockSize && data[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    private static String keyAlgorithm(String algorithm) {
        int i = algorithm.indexOf('/');
        return i < 0 ? algorithm : algorithm.substring(0, i);
    }
}
