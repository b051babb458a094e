/*
 * Prints a fixed client version string to standard output when run.
 */
package com.pelbevia.v2.client;

public class Main {

    public static void main(String[] args) {
      System.out.println("HTPClient version:2.0.2.1_sp1");
    }
}
