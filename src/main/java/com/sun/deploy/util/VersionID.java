package com.sun.deploy.util;

import java.math.BigInteger;

/**
 * A version such as 1.8.0_45 or 2.2.3-b04, compared part by part.
 */
public class VersionID {

    private final String[] parts;

    public VersionID(String version) {
        // Dots, underscores and hyphens all split, so 1.8.0_45 gives 1, 8, 0 and 45.
        parts = version.split("[._-]");
    }

    public boolean isGreaterThan(VersionID other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = compare(part(i), other.part(i));
            if (c != 0) {
                return c > 0;
            }
        }
        // Equal versions give false, so the comparison is strict.
        return false;
    }

    // A missing part counts as 0, so 2.2 equals 2.2.0.
    private String part(int i) {
        return i < parts.length ? parts[i] : "0";
    }

    // Numbers compare as numbers, anything else as strings.
    private static int compare(String a, String b) {
        if (a.matches("\\d+") && b.matches("\\d+")) {
            // BigInteger cannot overflow on long digit runs, and leading zeros compare equal, so
            // 04 equals 4.
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        return a.compareTo(b);
    }
}
