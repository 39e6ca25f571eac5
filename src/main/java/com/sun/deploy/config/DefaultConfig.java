package com.sun.deploy.config;

import java.util.Properties;

/**
 * The deployment properties' defaults, as the platform sets them.
 */
public class DefaultConfig extends Properties {

    public DefaultConfig() {
        // This calls Platform.get(), so building the defaults also creates the platform if it does
        // not exist yet.
        Platform.get().setDefaultConfigProperties(this);
    }
}
