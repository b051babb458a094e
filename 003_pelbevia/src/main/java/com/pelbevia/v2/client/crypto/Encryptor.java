package com.pelbevia.v2.client.crypto;

public interface Encryptor {
    byte[] encrypt(byte[] data) throws CryptoException;
}
