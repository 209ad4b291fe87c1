package com.ralnotor.troposphere.utils.iab;

/**
 * Base64
 *
 * Standard Base64 alphabet with padding, on one line.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
