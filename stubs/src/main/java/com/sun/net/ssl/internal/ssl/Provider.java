/*
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has.
 * In JDK 8 it was the SunJSSE security provider. JDK 17 installs SunJSSE by itself, so this class only
 * carries that provider's name: Security.addProvider(new Provider()) then finds SunJSSE already in place
 * and changes nothing, and SSL/TLS connections use the JDK's own implementation.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "17", "Stand-in name for the JDK's own SunJSSE provider");
    }
}
