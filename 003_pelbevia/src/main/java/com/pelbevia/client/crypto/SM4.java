/*
 * SM4 cipher wrapper that builds one JCE Cipher at construction from the mode and padding names
 * and reuses it for every encrypt and decrypt. On each call the Cipher is re-initialized under a
 * lock with the stored key and optional IV. ZeroPadding is never requested from the JCE: the
 * cipher is built with NoPadding, and SymmetricUtil pads the data before encryption and strips the
 * padding after decryption. Every failure surfaces as CryptoException.
 */
package com.pelbevia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SM4 implements Decryptor, Encryptor {
    public static final String ALGORITHM_NAME = "SM4";
    public static final String DELIMITER = "/";
    // 补零模式非标准JDK实现
    private boolean isZeroPadding = false;
    private String padding;
    private String mode;

    private final Cipher cipher;

    private AlgorithmParameterSpec params;

    private SecretKey key;

    /**
     * Serializes calls because a Cipher instance is not thread-safe; without it, two threads could
     * interleave init and doFinal on the shared cipher.
     */
    private final Lock lock = new ReentrantLock();

    public SM4(String mode, String padding, byte[] key) throws CryptoException {
        this(mode, padding, key, null);
    }

    /**
     * key and iv are wrapped as given, and a null iv leaves params null; createCipher reads
     * isZeroPadding, padding and mode, so it must run after they are set.
     */
    public SM4(String mode, String padding, byte[] key, byte[] iv) throws CryptoException {
        this.key = toSecretKey(key);
        this.params = toIvParameterSpec(iv);
        if (Padding.ZeroPadding.name().equals(padding)) {
            this.isZeroPadding = true;
        }
        this.padding = padding;
        this.mode = mode;
        this.cipher = createCipher();
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            // Re-initializing on every call resets the cipher and lets one instance switch between
            // encrypting and decrypting.
            cipher.init(Cipher.ENCRYPT_MODE, key, params);
            byte[] bytes = cipher.doFinal(paddingDataWithZero(data));
            return bytes;
        } catch (Exception e) {
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    // 当使用NoPadding模式时，需要手动补齐填充数据
    private byte[] paddingDataWithZero(byte[] data) {
        if (isZeroPadding)
            return SymmetricUtil.paddingDataWithZero(data, cipher);
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            byte[] bytes = cipher.doFinal(data);
            // Padding is stripped after doFinal because, in zero-padding mode, the cipher returns
            // the plaintext with its zero padding still attached.
            return removePadding(bytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    // 当使用NoPadding模式进行解密时，需要手动去除填充数据
    private byte[] removePadding(byte[] bytes) {
        if (isZeroPadding)
            return SymmetricUtil.removePadding(bytes, cipher);
        return bytes;
    }

    private static SecretKey toSecretKey(byte[] key) {
        return new SecretKeySpec(key, ALGORITHM_NAME);
    }

    private static IvParameterSpec toIvParameterSpec(byte[] iv) {
        if (iv == null)
            return null;
        return new IvParameterSpec(iv);
    }

    /**
     * Builds the transformation name: mode CBC with PKCS5Padding gives SM4/CBC/PKCS5Padding, while
     * ZeroPadding gives SM4/CBC/NoPadding. A null provider means the installed providers are
     * searched, and a GeneralSecurityException such as an unknown algorithm becomes a
     * CryptoException.
     */
    private Cipher createCipher() throws CryptoException {
        StringBuilder algorithm = new StringBuilder(ALGORITHM_NAME);
        algorithm.append(DELIMITER).append(mode);
        if (isZeroPadding)
            algorithm.append(DELIMITER).append(Padding.NoPadding.name());
        else
            algorithm.append(DELIMITER).append(padding);

        Provider provider = GlobalBouncyCastleProvider.INSTANCE.getProvider();

        Cipher cipher = null;
        try {
            cipher = (null == provider) ?
                    Cipher.getInstance(algorithm.toString()) : Cipher.getInstance(algorithm.toString(), provider);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
        return cipher;
    }

    /**
     * Fills 16 random bytes, the 128-bit length SM4 keys use; main also uses it for the IV. A
     * non-null seed is handed to the SecureRandom constructor.
     */
    public static byte[] generateKey(byte[] seed) {
        SecureRandom random = (null == seed)?new SecureRandom() : new SecureRandom(seed);

        byte[] key = new byte[16];
        random.nextBytes(key);

        return key;
    }

    /**
     * Demo round trip: a second instance built with the same key and IV decrypts the first
     * instance's output back to the input text.
     */
    public static void main(String[] args) {
        byte[] key = SM4.generateKey(null);
        byte[] iv = SM4.generateKey(null);
        try {
            SM4 sm4 = new SM4(SymmetricMode.OFB.name(), Padding.PKCS5Padding.name(), key, iv);
            byte[] encrypt = sm4.encrypt("99999".getBytes(StandardCharsets.UTF_8));
            System.out.println(encrypt);

            SM4 sm4_2 = new SM4(SymmetricMode.OFB.name(), Padding.PKCS5Padding.name(), key, iv);
            byte[] decrypt = sm4_2.decrypt(encrypt);
            System.out.println(new String(decrypt, StandardCharsets.UTF_8));
        } catch (CryptoException e) {
            e.printStackTrace();
        }
    }
}
