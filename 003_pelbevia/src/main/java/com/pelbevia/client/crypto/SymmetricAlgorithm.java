package com.pelbevia.client.crypto;

/**
 * Symmetric cipher names as the JCE knows them.
 */
public enum SymmetricAlgorithm {
    /**
     * The JCE name equals the constant name, and only AES is listed.
     */
    AES("AES");

    private final String value;

    SymmetricAlgorithm(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
