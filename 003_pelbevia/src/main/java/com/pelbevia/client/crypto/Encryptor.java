/*
 * Contract for turning plaintext bytes into ciphertext, reporting failure as CryptoException.
 */
package com.pelbevia.client.crypto;

public interface Encryptor {
    byte[] encrypt(byte[] data) throws CryptoException;
}
