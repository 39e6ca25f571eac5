package com.sun.deploy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.deploy.util.WinRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;

class JavaHomeTest {

    private static final String JRE_KEY = "SOFTWARE\\JavaSoft\\Java Runtime Environment";

    @Test
    void registeredJresAreListedAsVersionHomePairs() {
        WinPlatform platform = Host.platform();
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, JRE_KEY + "\\1.7", "JavaHome", "/jre7");
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, JRE_KEY + "\\1.8", "JavaHome", "/jre8");
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, JRE_KEY + "\\9", "Vendor", "no home");

        assertEquals(List.of("1.7", "/jre7", "1.8", "/jre8", "9", ""), platform.getInstalledJREList());
    }
}
