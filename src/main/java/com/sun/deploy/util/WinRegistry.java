/*
 * Wraps the native registry calls for string values and key deletion, turning the native status
 * code into a boolean that is true only on 0. A write goes through WinRegCreateNoReflectionKey
 * first, and the short-circuit && skips WinRegSetValueEx when that does not return 0.
 */
package com.sun.deploy.util;

import com.sun.deploy.association.utility.WinRegistryWrapper;

/**
 * String values of the Windows registry.
 */
public final class WinRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private WinRegistry() {
    }

    public static String getString(int hKey, String subKey, String name) {
        return WinRegistryWrapper.WinRegQueryValueEx(hKey, subKey, name);
    }

    public static boolean deleteKey(int hKey, String subKey) {
        return WinRegistryWrapper.WinRegDeleteKey(hKey, subKey) == 0;
    }

    // The key is created first when it is missing.
    public static boolean setStringValue(int hKey, String subKey, String name, String value) {
        return WinRegistryWrapper.WinRegCreateNoReflectionKey(hKey, subKey) == 0
                && WinRegistryWrapper.WinRegSetValueEx(hKey, subKey, name, value) == 0;
    }
}
