package com.sun.deploy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.deploy.util.WinRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HostCallsTest {

    /**
     * Every registry check here goes through the current-user hive, except the Windows version key
     * under HKEY_LOCAL_MACHINE.
     */
    private static final int HKCU = WinRegistry.HKEY_CURRENT_USER;

    @Test
    void documentsShortcutsAndAddRemovePrograms() throws Exception {
        // Host.platform() resets the Java home to target/jre before building the platform, so each
        // test starts from the built JRE whatever an earlier test set.
        WinPlatform platform = Host.platform();
        assertTrue(platform.showDocument("http://example.test/app"));
        // contains rather than equals lets the log hold other lines; the URL must appear followed
        // by a newline.
        assertTrue(Files.readString(Path.of(Host.ROOT, "browser.log")).contains("http://example.test/app\n"));

        String dir = Host.ROOT + "/Desktop";
        // A return of 0 means success; the shortcut is named after the fifth argument, giving
        // App.lnk in dir, and getShortcutJnlpName reads the -localfile path back out of its
        // arguments.
        assertEquals(0, platform.installShortcut("/jre/bin/javaws", "/app.ico", "-localfile /a/app.jnlp",
                dir, "App", "vendor", "app"));
        assertEquals("/a/app.jnlp", platform.getShortcutJnlpName(dir + "/App.lnk"));
        // updateShortcut rewrites the arguments of the existing App.lnk, and the JNLP name read
        // back follows the new -localfile value.
        assertEquals(0, platform.updateShortcut(dir + "/App.lnk", "-localfile /b/new.jnlp"));
        assertEquals("/b/new.jnlp", platform.getShortcutJnlpName(dir + "/App.lnk"));

        // The uninstall entry is keyed by the version argument "1.8.0"; with the last argument
        // true, its values are found under the current-user hive.
        String entry = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\1.8.0";
        platform.addRemoveProgramsAdd("Java 8", "1.8.0", "/jre8", "20261212", "1", "8", true);
        assertEquals("/jre8", WinRegistry.getString(HKCU, entry, "InstallDirectory"));
        platform.addRemoveProgramsRemove("1.8.0", true);
        // A null DisplayName shows that the whole entry was removed, not just the directory value
        // checked above.
        assertNull(WinRegistry.getString(HKCU, entry, "DisplayName"));
    }

    @Test
    void browserPluginAndUpdateSettings() throws Exception {
        WinPlatform platform = Host.platform();
        assertEquals(0, platform.setJavaPluginSettings(false));
        assertFalse(platform.getJavaPluginSettings());
        platform.setJavaPluginSettings(true);
        assertTrue(platform.getJavaPluginSettings());
        // No answer has been recorded yet, so the platform prompts; handleUserResponse(1) stores
        // an answer and the prompt stops.
        assertTrue(platform.shouldPromptForAutoCheck());
        platform.handleUserResponse(1);
        assertFalse(platform.shouldPromptForAutoCheck());

        // The browser path is read from the http open command; the home path is its parent
        // directory, and this path is recognised as Firefox.
        WinRegistry.setStringValue(HKCU, "Software\\Classes\\http\\shell\\open", "command", "/opt/firefox/firefox");
        assertEquals("/opt/firefox/firefox", platform.getBrowserPath());
        assertEquals("/opt/firefox", platform.getBrowserHomePath());
        assertTrue(platform.isBrowserFireFox());

        // Admin rights and JRE auto-download are expected to match whether the JVM runs as root,
        // so the test passes for both root and other users.
        boolean root = "root".equals(System.getProperty("user.name"));
        assertEquals(root, platform.hasAdminPrivileges());
        assertEquals(root, platform.canAutoDownloadJRE());
        platform.sendJFXPing("start", "jfx", "launch", "app", "var", 7, "UA-1");
        // Expected line format: the number first, two spaces, then the string arguments joined by
        // single spaces, e.g. "7  start jfx launch app var UA-1".
        assertTrue(Files.readString(Path.of(Host.ROOT, "ping.log")).contains("7  start jfx launch app var UA-1\n"));
        // These calls only have to complete; onLoad and onSave accept null.
        assertEquals(0, platform.applyBrowserSettings());
        platform.initBrowserSettings();
        platform.onLoad(null);
        platform.onSave(null);
        assertFalse(platform.isNativeModalDialogUp());
    }

    @Test
    void hostFactsAndPlatformRules() throws Exception {
        WinPlatform platform = Host.platform();
        assertEquals(ProcessHandle.current().pid(), platform.getNativePID());
        // The first field of /proc/uptime is the number of seconds since boot. Now minus uptime
        // gives the boot time in milliseconds: 100.5 s at 1,000,000 ms gives 899,500. The 2000 ms
        // delta covers rounding and the time between the two readings.
        double uptime = Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]);
        assertEquals(System.currentTimeMillis() - uptime * 1000, platform.getSysStartupTime(), 2000);
        // The ".." is resolved as getCanonicalPath resolves it, so JRE/bin/.. maps to JRE itself.
        assertEquals(new File(Host.JRE).getCanonicalPath(), platform.getLongPathName(Host.JRE + "/bin/.."));
        assertEquals(32767, platform.getPlatformMaxCommandLineLength());

        // While this key is absent, the platform reads as pre-Vista, with 32-pixel large shortcut
        // icons.
        String version = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
        assertFalse(platform.isPlatformWindowsVista());
        assertEquals(32, platform.getSystemShortcutIconSize(true));
        // "6.1" counts as Vista but not Windows 8 and raises the large icon size to 48; "6.2"
        // counts as Windows 8 or later.
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, version, "CurrentVersion", "6.1");
        assertTrue(platform.isPlatformWindowsVista());
        assertFalse(platform.isPlatformWindows8orLater());
        assertEquals(48, platform.getSystemShortcutIconSize(true));
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE, version, "CurrentVersion", "6.2");
        assertTrue(platform.isPlatformWindows8orLater());
        // After the version key is deleted, a Shell Icon Size of 40 sets the large size, while
        // small icons stay 16.
        WinRegistry.deleteKey(WinRegistry.HKEY_LOCAL_MACHINE, version);
        WinRegistry.setStringValue(HKCU, "Control Panel\\Desktop\\WindowMetrics", "Shell Icon Size", "40");
        assertEquals(40, platform.getSystemShortcutIconSize(true));
        assertEquals(16, platform.getSystemShortcutIconSize(false));

        // The .ico match ignores case. samePaths resolves ".." and ignores case, and a null path
        // never matches.
        assertTrue(platform.isPlatformIconType("App.ICO"));
        assertFalse(platform.isPlatformIconType("app.png"));
        assertTrue(platform.samePaths(Host.JRE + "/bin/..", Host.JRE.toUpperCase()));
        assertFalse(platform.samePaths(Host.JRE, null));
        // c:\temp\"a" becomes "c:\\temp\\"a"": each backslash is doubled, inner quotes are kept,
        // and the whole string is wrapped in quotes.
        assertEquals("\"c:\\\\temp\\\\\"a\"\"", platform.escapeBackslashAndQuoteString("c:\\temp\\\"a\""));
        assertNull(platform.escapeBackslashAndQuoteString(null));
        // The .x extension is replaced by .exe.
        assertEquals("/jre/bin/java.exe", platform.getDebugJavaPath("/jre/bin/java.x"));
    }
}
