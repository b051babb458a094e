/*
 * Enum singleton that tries once, during class initialization, to create a provider, then returns
 * it from getProvider and registers it with Security on each call. With the shown ProviderFactory
 * creation throws and provider stays null, so getProvider returns null and callers fall back to
 * the JDK's installed providers.
 */
package com.pelbevia.client.crypto;

import java.security.Provider;
import java.security.Security;

public enum GlobalBouncyCastleProvider {
    INSTANCE;

    private Provider provider;

    private static boolean useBouncyCastle = true;

    GlobalBouncyCastleProvider() {

        try {
            this.provider = ProviderFactory.createBouncyCastleProvider();
        } catch (RuntimeException e) {
            GlobalBouncyCastleProvider.setUseBouncyCastle(false);
        }
    }

    public Provider getProvider() {
        if (useBouncyCastle && provider != null) {
            Security.addProvider(provider);
            return provider;
        }
        return null;
    }

    public static void setUseBouncyCastle(boolean isUseBouncyCastle) {
        useBouncyCastle = isUseBouncyCastle;
    }
}
