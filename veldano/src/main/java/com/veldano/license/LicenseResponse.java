package com.veldano.license;

/**
 * Reply of the licence server, read by Gson.
 */
public class LicenseResponse {

    String token;

    String type;

    int connections;

    String signature;

    String message;

}
