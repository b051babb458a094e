package com.pelbevia.v2.client.crypto;

public enum SymmetricMode {
    ECB,
    CBC,
    CFB,
    OFB,
    CTR
}
