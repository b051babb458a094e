/*
 * Placeholder entry point whose main method does nothing.
 */
package com.pelbevia.client.config;

public class FileTest {
    public static void main(String[] args) {
    }


}
