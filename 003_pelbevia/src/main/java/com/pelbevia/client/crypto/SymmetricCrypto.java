/*
 * General symmetric cipher wrapper: the constructors normalize the transformation name, build one
 * Cipher through SymmetricUtil, and keep the key, optional parameters and optional SecureRandom
 * for reuse. Each encrypt or decrypt takes the lock, re-initializes the shared Cipher through
 * init, and runs doFinal. When the name asked for ZeroPadding, zero padding is added by hand
 * before encryption and stripped after decryption. Init failures and block or padding errors
 * surface as CryptoException.
 */
package com.pelbevia.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SymmetricCrypto implements Decryptor, Encryptor {
    private SecretKey secretKey;

    private final Lock lock = new ReentrantLock();

    private final Cipher cipher;

    /**
     * May be null, in which case init uses the Cipher.init overloads without parameters.
     */
    private final AlgorithmParameterSpec params;

    private final SecureRandom random;

    private boolean isZeroPadding = false;

    public SymmetricCrypto(String algorithm, SecretKey secretKey) throws CryptoException {
        this(algorithm, secretKey, null, null);
    }

    /**
     * Builds the key from raw bytes through SymmetricUtil; IvParameterSpec throws
     * NullPointerException on a null iv, so this constructor and the next need a non-null iv.
     */
    public SymmetricCrypto(String algorithm, byte[] secretKey, byte[] iv) throws CryptoException {
        this(algorithm, SymmetricUtil.generateKey(algorithm, secretKey), new IvParameterSpec(iv), null);
    }

    public SymmetricCrypto(String algorithm, SecretKey secretKey, byte[] iv) throws CryptoException {
        this(algorithm, secretKey, new IvParameterSpec(iv), null);
    }

    public SymmetricCrypto(String algorithm, SecretKey secretKey, AlgorithmParameterSpec params) throws CryptoException {
        this(algorithm, secretKey, params, null);
    }

    /**
     * Example: AES/CBC/ZeroPadding is rewritten to AES/CBC/NoPadding and isZeroPadding is set,
     * since the JCE has no ZeroPadding; the match is a substring search anywhere in the name.
     */
    SymmetricCrypto(String algorithm, SecretKey secretKey, AlgorithmParameterSpec params, SecureRandom random) throws CryptoException {
        // 补零模式非标准模式，需单独处理
        if (algorithm.indexOf(Padding.ZeroPadding.name()) != -1) {
            isZeroPadding = true;
            algorithm = algorithm.replace(Padding.ZeroPadding.name(), Padding.NoPadding.name());
        }
        cipher = SymmetricUtil.createCipher(algorithm);
        this.secretKey = secretKey;
        this.params = params;
        this.random = random;
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        // Locked so that init and doFinal on the shared Cipher cannot interleave across threads.
        lock.lock();
        try {
            init(Cipher.ENCRYPT_MODE);
            return cipher.doFinal(paddingDataWithZero(data));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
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

    // 当使用NoPadding模式进行解密时，需要手动去除填充数据
    private byte[] removePadding(byte[] bytes) {
        if (isZeroPadding)
            return SymmetricUtil.removePadding(bytes, cipher);
        return bytes;
    }

    @Override
    public byte[] decrypt(byte[] data) throws CryptoException {
        lock.lock();
        try {
            init(Cipher.DECRYPT_MODE);
            // doFinal runs first so that removePadding sees the full decrypted block, zero padding
            // included.
            return removePadding(cipher.doFinal(data));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new CryptoException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the shared instance, whose mode and state change with every encrypt or decrypt call.
     */
    public Cipher getCipher() {
        return cipher;
    }

    /**
     * Picks the Cipher.init overload by which of params and random are non-null; for example,
     * params set and random null calls init(mode, key, params). A rejected key or rejected
     * parameters become a CryptoException.
     */
    public void init(int mode) throws CryptoException {
        try {
            if(null != params) {
                if(null != random) {
                    cipher.init(mode, secretKey, params, random);
                } else {
                    cipher.init(mode, secretKey, params);
                }
            } else {
                if(null != random) {
                    cipher.init(mode, secretKey, random);
                } else {
                    cipher.init(mode, secretKey);
                }
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Demo: builds an AES/CFB transformation with NoPadding, rebuilds the generated key from its
     * encoded bytes, and checks that hello survives a round trip.
     */
    public static void main(String[] args) throws CryptoException {
        String algorithm = SymmetricUtil.getAlgorithm(SymmetricAlgorithm.AES, SymmetricMode.CFB, Padding.NoPadding);
        SecretKey secretKey = SymmetricUtil.generateKey(algorithm);
        SecretKey secretKey1 = SymmetricUtil.generateKey(SymmetricAlgorithm.AES.getValue(), secretKey.getEncoded());

        byte[] iv = new byte[16];
        SymmetricCrypto symmetricCrypto = new SymmetricCrypto(algorithm, secretKey1, iv);
        byte[] encrypt = symmetricCrypto.encrypt("hello".getBytes(StandardCharsets.UTF_8));
        System.out.println(new String(symmetricCrypto.decrypt(encrypt), StandardCharsets.UTF_8));
    }
}
