package com.sun.deploy.nativesandbox;

/**
 * What a process inside the native sandbox asks its parent to do for it.
 */
public interface NativeSandboxBroker {

    /**
     * This is true only when the parent reports the document as shown, and the pipe implementation
     * answers false on any failure.
     */
    boolean showDocument(String url);
}
