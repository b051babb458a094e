/*
 * Entry point that only prints a fixed version string to standard output.
 */
package com.pelbevia.client;

public class Main {
    public static void main(String[] args) {
        System.out.println("htp-spring-boot version:2.0.2.2");
    }
}
