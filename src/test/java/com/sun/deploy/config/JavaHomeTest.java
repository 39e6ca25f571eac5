package com.sun.deploy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.deploy.Environment;
import com.sun.deploy.util.WinRegistry;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class JavaHomeTest {

    private static final int HKLM = WinRegistry.HKEY_LOCAL_MACHINE;
    /**
     * Each JRE version is a subkey with a JavaHome value; the parent key holds CurrentVersion.
     */
    private static final String JRE_KEY = "SOFTWARE\\JavaSoft\\Java Runtime Environment";

    @Test
    void deployLibraryIsLoadedFromTheDeploymentHome() {
        WinPlatform platform = Host.platform();
        // The library path is the deployment home's bin directory plus the library name.
        assertEquals(Host.JRE + "/bin/deploy.dll", platform.getLoadedNativeLibPath("deploy.dll"));
    }

    @Test
    void registeredJresAreListedAsVersionHomePairs() {
        WinPlatform platform = Host.platform();
        WinRegistry.setStringValue(HKLM, JRE_KEY + "\\1.7", "JavaHome", "/jre7");
        WinRegistry.setStringValue(HKLM, JRE_KEY + "\\1.8", "Vendor", "no home");

        // Each version subkey gives a version, home pair; one without JavaHome is listed with an
        // empty home rather than skipped.
        assertEquals(List.of("1.7", "/jre7", "1.8", ""), platform.getInstalledJREList());
    }

    @Test
    void resetJavaHomeTakesTheCurrentVersionsHomeOnlyWhenBothAreThere() {
        WinPlatform platform = Host.platform();
        WinRegistry.setStringValue(HKLM, JRE_KEY, "CurrentVersion", "1.6");
        // A CurrentVersion whose subkey has no JavaHome leaves the deployment home unchanged.
        platform.resetJavaHome();
        assertEquals(Host.JRE, Environment.getDeploymentHome(), "1.6 has no JavaHome");

        WinRegistry.setStringValue(HKLM, JRE_KEY + "\\1.6", "JavaHome", "/jre6");
        platform.resetJavaHome();
        assertEquals("/jre6", Environment.getDeploymentHome());
        // The home is restored and the 1.6 subkey deleted, so later tests do not pick up /jre6.
        Environment.setJavaHome(Host.JRE);
        WinRegistry.deleteKey(HKLM, JRE_KEY + "\\1.6");
    }

    @Test
    void launchersAreFoundWhereTheyExist() throws Exception {
        WinPlatform platform = Host.platform();
        File home = new File(Host.ROOT, "deployhome");
        Environment.setJavaHome(home.getPath());
        // The result is null until bin/jp2launcher.exe exists under the deployment home, then it
        // is that file's path.
        assertNull(platform.findSecureLauncher());
        File launcher = new File(home, "bin/jp2launcher.exe");
        launcher.getParentFile().mkdirs();
        launcher.createNewFile();
        assertEquals(launcher.getPath(), platform.findSecureLauncher());

        // Without Windows/System32/javaws.exe under ROOT, the path falls back to bin/javaws in the
        // deployment home.
        assertEquals(home + "/bin/javaws", platform.getSystemJavawsPath());
        File javaws = new File(Host.ROOT, "Windows/System32/javaws.exe");
        javaws.getParentFile().mkdirs();
        javaws.createNewFile();
        assertEquals(javaws.getPath(), platform.getSystemJavawsPath());
        Environment.setJavaHome(Host.JRE);

        String key = "Software\\Microsoft\\Windows\\CurrentVersion";
        // The path is CommonFilesDir plus Java/Java Update/jucheck.exe; once the (x86) value is
        // set, it takes precedence.
        WinRegistry.setStringValue(HKLM, key, "CommonFilesDir", "/common");
        assertEquals("/common/Java/Java Update/jucheck.exe", platform.getJucheckPath());
        WinRegistry.setStringValue(HKLM, key, "CommonFilesDir (x86)", "/common32");
        assertEquals("/common32/Java/Java Update/jucheck.exe", platform.getJucheckPath());

    }
}
