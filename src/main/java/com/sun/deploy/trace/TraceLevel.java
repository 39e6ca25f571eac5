/*
 * Levels a trace line is tagged with; Trace prints the constant's name first.
 */
package com.sun.deploy.trace;

public enum TraceLevel {
    BASIC,
    NETWORK
}
