package com.ixrotia.config;

/**
 * Provides the TCP address of the messaging server.
 */
public class MessagingConfig {

    public String getServerUrl() {
        return "tcp://localhost:8003";
    }

}
