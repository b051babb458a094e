package com.pelbevia.v2.client.crypto;

public interface Decryptor {
    byte[] decrypt(byte[] data) throws CryptoException;
}
