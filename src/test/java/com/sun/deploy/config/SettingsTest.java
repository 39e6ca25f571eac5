/*
 * Covers WinPlatform settings held in the registry: the cached deployment properties and their
 * timestamps, pending properties, cache upgrade info, the security baseline, the web Java switch,
 * sponsor offers and the standalone JavaFX runtime lookup. Tests write either through the platform
 * or directly with WinRegistry, then read back through the other.
 */
package com.sun.deploy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.deploy.util.VersionID;
import com.sun.deploy.util.WinRegistry;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SettingsTest {

    private static final int HKCU = WinRegistry.HKEY_CURRENT_USER;
    private static final int HKLM = WinRegistry.HKEY_LOCAL_MACHINE;

    /**
     * Builds Properties from alternating key and value arguments: ("a","1","b","2") gives a=1,
     * b=2. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Properties properties(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    @Test
    void deploymentPropertiesAreCachedInTheRegistry() {
        WinPlatform platform = Host.platform();
        platform.cacheCurrentConfig(properties("deployment.modified.timestamp", "1234", "a", "1"));
        assertEquals(1234, platform.getUserDeploymentPropCacheTimestamp());
        // Each cacheCurrentConfig replaces the whole cached set, so a set without the timestamp
        // key reads as -1, as does the non-numeric "soon".
        platform.cacheCurrentConfig(properties("a", "2"));
        assertEquals(-1, platform.getUserDeploymentPropCacheTimestamp(), "the old values are gone");
        platform.cacheCurrentConfig(properties("deployment.modified.timestamp", "soon"));
        assertEquals(-1, platform.getUserDeploymentPropCacheTimestamp());

        // The system timestamp comes from HKEY_LOCAL_MACHINE SOFTWARE\Oracle\JavaDeploy and is -1
        // until that value is set.
        assertEquals(-1, platform.getSysDeploymentPropCacheTimestamp());
        WinRegistry.setStringValue(HKLM, "SOFTWARE\\Oracle\\JavaDeploy", "deployment.modified.timestamp", "99");
        assertEquals(99, platform.getSysDeploymentPropCacheTimestamp());

        // The result is null while the pending key is absent; once it exists, each value name
        // comes back as a property key.
        assertNull(platform.getPendingConfigProperties());
        String pending = "SOFTWARE\\JavaSoft\\DeploymentProperties\\pending";
        WinRegistry.setStringValue(HKCU, pending, "b", "2");
        WinRegistry.setStringValue(HKCU, pending, "c", "3");
        assertEquals(properties("b", "2", "c", "3"), platform.getPendingConfigProperties());
        WinRegistry.deleteKey(HKCU, pending);

        // DefaultConfig is itself a Map and must equal exactly these three entries.
        assertEquals(Map.of("deployment.browser.vm.iexplorer", "true",
                "deployment.browser.vm.mozilla", "true",
                "deployment.system.tray.icon", "false"), new DefaultConfig());
    }

    @Test
    void cacheUpgradeInfoAndSecurityBaseline() {
        WinPlatform platform = Host.platform();
        platform.storeCacheUpgradeInfo(properties("a", "1", "b", "2"));
        // Only the requested keys that were stored come back; the missing "c" is left out rather
        // than mapped to null.
        assertEquals(properties("a", "1", "b", "2"), platform.getCacheUpgradeInfo(new String[] {"a", "b", "c"}));
        // Storing null clears the earlier info, so a later read gives empty Properties.
        platform.storeCacheUpgradeInfo(null);
        assertTrue(platform.getCacheUpgradeInfo(new String[] {"a"}).isEmpty());

        platform.cacheSecurityBaseline("baseline.file", "/cache/baseline");
        // The baseline is stored under the current-user Security Baseline key, with the first
        // argument as the value name.
        assertEquals("/cache/baseline", WinRegistry.getString(HKCU,
                "SOFTWARE\\JavaSoft\\Java Runtime Environment\\Security Baseline", "baseline.file"));
    }

    @Test
    void webJavaSwitchAndSponsorOffersAreReadBackAsSet() {
        WinPlatform platform = Host.platform();
        WebJavaSwitch javaSwitch = platform.getWebJavaSwitch();
        javaSwitch.setSystemWebJavaEnabled(false);
        assertFalse(javaSwitch.isSystemWebJavaEnabled());
        javaSwitch.setSystemWebJavaEnabled(true);
        assertTrue(javaSwitch.isSystemWebJavaEnabled());

        // The getter reports "disabled", so enabling false reads back as true.
        platform.enableSponsorOffering(false);
        assertTrue(platform.getSponsorOffersDisabledSettings());
        platform.enableSponsorOffering(true);
        assertFalse(platform.getSponsorOffersDisabledSettings());
    }

    @Test
    void newestValidJavaFxRuntimeWins() throws Exception {
        WinPlatform platform = Host.platform();
        // The result is null until a JavaFX runtime is registered under HKEY_LOCAL_MACHINE
        // Software\Oracle\JavaFX\<version> with a Path.
        assertNull(platform.getStandaloneJfxRuntime());
        for (String version : new String[] {"2.2.0", "2.10", "3.0"}) {
            File home = new File(Host.ROOT, "jfx" + version);
            new File(home, "lib").mkdirs();
            // 3.0 gets no lib/jfxrt.jar, so it is passed over despite being newest; 2.10 then
            // beats 2.2.0 because the versions compare by number per component, and 10 is greater
            // than 2.
            if (!version.equals("3.0")) {
                new File(home, "lib/jfxrt.jar").createNewFile();
            }
            WinRegistry.setStringValue(HKLM, "Software\\Oracle\\JavaFX\\" + version, "Path", home.getPath());
        }
        VersionID found = platform.getStandaloneJfxRuntime().getProductVersion();
        VersionID expected = new VersionID("2.10");
        // The versions are equal when neither is greater than the other.
        assertFalse(found.isGreaterThan(expected) || expected.isGreaterThan(found));
    }
}
