/*
 * Contract for turning ciphertext bytes back into plaintext, reporting failure as CryptoException.
 */
package com.pelbevia.client.crypto;

public interface Decryptor {
    byte[] decrypt(byte[] data) throws CryptoException;
}
