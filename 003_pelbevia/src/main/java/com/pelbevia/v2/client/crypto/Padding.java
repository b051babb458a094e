package com.pelbevia.v2.client.crypto;

enum Padding {
    NoPadding,
    ZeroPadding,
    PKCS5Padding,
    PKCS7Padding
}
