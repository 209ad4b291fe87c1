package com.ralnotor.troposphere.utils.iab;

/**
 * Base64
 *
 * Standard Base64 alphabet with padding, on one line.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
