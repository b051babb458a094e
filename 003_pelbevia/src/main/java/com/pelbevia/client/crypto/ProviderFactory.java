/*
 * Provider factory whose only method throws RuntimeException on every call, so callers must handle
 * that failure.
 */
package com.pelbevia.client.crypto;

import java.security.Provider;

public class ProviderFactory {
    public static Provider createBouncyCastleProvider() {
        //不使用 bouncycastle
        throw new RuntimeException("not use bouncycastle");
    }
}
