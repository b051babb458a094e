/*
 * Cipher mode names used through name() when building transformation strings such as
 * SM4/OFB/PKCS5Padding.
 */
package com.pelbevia.client.crypto;

public enum SymmetricMode {
    ECB,
    CBC,
    CFB,
    OFB,
    CTR
}
