/*
 * Starts processes through WinPlatform's native sandbox support. It covers a plain process start,
 * a SandboxChild run inside and outside the broker (its exit code bits report what it saw),
 * sandbox window handles, and the sandbox setting read from the user properties file.
 */
package com.sun.deploy.nativesandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.deploy.config.Config;
import com.sun.deploy.config.Host;
import com.sun.deploy.config.WinPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SandboxTest {

    /**
     * Command that runs SandboxChild in a new JVM with this test's class path and the built JRE as
     * its Java home; the list is mutable so callers may extend it.
     */
    private static List<String> child() {
        return new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), SandboxChild.class.getName(), Host.JRE));
    }

    @Test
    void processStartsWithParentValidation() throws Exception {
        // The returned Process is the started command, so sh's exit code 3 comes back unchanged.
        Process p = Host.platform().startProcessBuilder(new ProcessBuilder("sh", "-c", "exit 3", "-ta"));
        assertEquals(3, p.waitFor());
    }

    @Test
    void sandboxedChildShowsDocumentsThroughTheParentsService() throws Exception {
        WinPlatform platform = Host.platform();
        List<String> asked = new ArrayList<>();
        // The service records each URL it is asked for and approves only those containing "yes";
        // ArrayList.add returns true, so the && always reaches the contains check.
        platform.setNativeSandboxJNLPService(url -> asked.add(url) && url.contains("yes"));
        platform.setRunInNativeSandbox(true);
        try {
            Process p = platform.startProcessBuilder(new ProcessBuilder(child()));
            // Waiting first matters, since exitValue throws while the child still runs. 15 means
            // the child saw the sandbox, the broker, the shown "yes" and the refused "no".
            platform.waitForNativeSandboxProcess();
            assertEquals(1 | 2 | 4 | 8, p.exitValue());
        } finally {
            // Turning the sandbox off in finally keeps later process starts plain even if an
            // assertion fails.
            platform.setRunInNativeSandbox(false);
        }
        assertEquals(List.of("http://yes/", "http://no/"), asked);

        // at low integrity, but with no broker pipes
        ProcessBuilder alone = new ProcessBuilder(child()).inheritIO();
        // With a low integrity level but no broker, the child sees the sandbox (1) and a refused
        // "no" (8), but no broker (2) and no shown "yes" (4), so it exits with 9.
        alone.environment().put("INTEGRITY_LEVEL", "1");
        assertEquals(1 | 8, alone.start().waitFor());
    }

    @Test
    void sandboxWindowsAndSetting() throws Exception {
        WinPlatform platform = Host.platform();
        // Handles are nonzero and differ between two calls with the same argument.
        long window = platform.createNativeWindowSandboxHandle(7);
        assertNotEquals(0, window);
        assertNotEquals(window, platform.createNativeWindowSandboxHandle(7));
        platform.setNativeSandboxWindowSize(window, 640, 480);
        platform.checkAndUpdateSandboxWindow(true);
        platform.addParentWindow(2, window);
        // addParentWindow stores the handle in the broker's parentWindows map under the given key.
        assertEquals(window, NativeSandboxBrokerImpl.parentWindows.get(2));

        File properties = new File(Config.getUserPropertiesFile());
        // The setting is read from the user properties file, so deleting the file turns it back to
        // false.
        Files.writeString(properties.toPath(), "deployment.security.use.native.sandbox=true\n");
        assertTrue(platform.getUseNativeSandboxWindow());
        properties.delete();
        assertFalse(platform.getUseNativeSandboxWindow());
    }
}
