package com.sun.deploy.association.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry calls of the host, by the names of their Windows functions.
 */
public final class WinRegistryWrapper {

    private WinRegistryWrapper() {
    }

    public static native String WinRegQueryValueEx(int hKey, String subKey, String valueName);

    // 0 when the key exists or was made.
    public static native int WinRegCreateNoReflectionKey(int hKey, String subKey);

    public static native int WinRegSetValueEx(int hKey, String subKey, String valueName, String value);

    // The index-th value name or subkey name, or null past the end.
    public static native String WinRegEnumValue(int hKey, String subKey, int index, int maxLen);

    public static native String WinRegEnumKeyEx(int hKey, String subKey, int index, int maxLen);

    public static native int WinRegDeleteKey(int hKey, String subKey);

    // All subkey names, or null when there are none.
    public static String[] WinRegGetSubKeys(int hKey, String subKey, int maxLen) {
        // The next index is always names.size(), so indexes run 0, 1, 2 and so on until the native
        // call returns null.
        List<String> names = new ArrayList<>();
        String name;
        while ((name = WinRegEnumKeyEx(hKey, subKey, names.size(), maxLen)) != null) {
            names.add(name);
        }
        // An empty result is null rather than an empty array, so callers must check for null
        // before using it.
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }
}
