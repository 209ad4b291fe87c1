/*
 * Holds constants read elsewhere in the app: two byte arrays, build target labels, Parse
 * application and client keys, login domain and client id fields, and the initial configuration
 * address.
 */
package com.ralnotor.troposphere;

public class Defines {
    public static final byte[] DEV_TEST = new byte[]{};
    public static final byte[] RANDOM_SUB = new byte[]{};
    public final static String BUILD_TARGET = "release";
    public static final String PARSE_APPLICATION_ID = "";
    public static final String PARSE_CLIENT_KEY = "";
    public final static String INITIAL_URL = "https://config.example/app/1.3/config/troposphere.json";
    public final static String TARGET = "release";

    public final static String AUTH0_DOMAIN = "";
    public final static String AUTH0_CLIENT_ID = "";
}
