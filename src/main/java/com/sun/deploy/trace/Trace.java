package com.sun.deploy.trace;

/**
 * Trace output, one line each, on the error stream.
 */
public final class Trace {

    private Trace() {
    }

    public static void println(String msg, TraceLevel level) {
        // A line looks like "BASIC: ignored: …".
        System.err.println(level + ": " + msg);
    }

    public static void ignored(Throwable t) {
        println("ignored: " + t, TraceLevel.BASIC);
    }
}
