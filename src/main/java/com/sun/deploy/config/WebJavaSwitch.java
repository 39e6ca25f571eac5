package com.sun.deploy.config;

/**
 * The system-wide switch that turns Java in the browser on or off.
 */
public abstract class WebJavaSwitch {

    /**
     * These are protected, so only subclasses and classes in this package can read or change the
     * switch.
     */
    protected abstract boolean isSystemWebJavaEnabled();

    protected abstract void setSystemWebJavaEnabled(boolean enable);
}
