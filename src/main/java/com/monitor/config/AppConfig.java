package com.monitor.config;

/**
 * Settings shared by ppmap's request signing.
 */
public class AppConfig {

    /** The key prefixed to the token and time in the Authorization header's SHA-1 sign. */
    public static final String SIGN_KEY = "ppmap-monitor";
}
