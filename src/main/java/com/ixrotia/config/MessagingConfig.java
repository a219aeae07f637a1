package com.ixrotia.config;

/**
 * Provides the TCP address of the messaging server: the system property messaging.url, else
 * tcp://localhost:8003.
 */
public class MessagingConfig {

    /**
     * The property is read on every call, so a value set later applies to the next world created.
     */
    public String getServerUrl() {
        return System.getProperty("messaging.url", "tcp://localhost:8003");
    }

}
