package com.sun.deploy.nativesandbox;

/**
 * The parent's service that does what its sandboxed children ask; the toolkit hands it in.
 */
public interface NativeSandboxJNLPService {

    /**
     * This is called on the broker's daemon thread, and its result is sent back to the child
     * unchanged.
     */
    boolean showDocument(String url);
}
