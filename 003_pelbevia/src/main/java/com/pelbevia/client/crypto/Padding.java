/*
 * Padding names placed in cipher transformation strings; ZeroPadding is applied by hand rather
 * than by the JCE.
 */
package com.pelbevia.client.crypto;

enum Padding {
    NoPadding,
    ZeroPadding,
    PKCS5Padding,
    PKCS7Padding
}
