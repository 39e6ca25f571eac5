/*
 * Checks the deployment folders the platform reports and what asking for them leaves on disk,
 * using the instance from Host.platform(). Expected paths are Host.ROOT plus a Windows-style
 * layout ending in /Sun/Java/Deployment. Integrity labels are read back as POSIX permissions:
 * isLow counts a folder that others may write as low.
 */
package com.sun.deploy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.deploy.util.WinRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FoldersTest {

    private static final String DEPLOYMENT = "/Sun/Java/Deployment";

    private static boolean isLow(File dir) throws Exception {
        return Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OTHERS_WRITE);
    }

    @Test
    void userHomeComesFromTheProfilePropertyElseThePlatform() {
        // Set only for this block and cleared in finally, so the second assertion sees the default
        // home.
        System.setProperty("javaplugin.user.profile", Host.ROOT + "/profile");
        try {
            String home = Host.platform().getUserHome();
            assertEquals(Host.ROOT + "/profile" + DEPLOYMENT, home);
            // The home's log folder is also expected to exist after the call.
            assertTrue(new File(home, "log").isDirectory());
        } finally {
            System.clearProperty("javaplugin.user.profile");
        }
        assertEquals(Host.ROOT + "/Users/user/AppData/LocalLow" + DEPLOYMENT, Host.platform().getUserHome());
    }

    @Test
    void systemFolders() {
        WinPlatform platform = Host.platform();
        assertEquals(Host.ROOT + "/Users/user/AppData/Roaming" + DEPLOYMENT, platform.getRoamingUserHome());
        assertEquals(Host.ROOT + "/Windows" + DEPLOYMENT, platform.getSystemHome());
        assertEquals(Host.ROOT + "/Windows", platform.getOSHome());
        String userHome = System.getProperty("user.home");
        platform.setUserHomeOverride("/home/other");
        assertEquals("/home/other", System.getProperty("user.home"));
        // The old user.home is put back so later tests see it.
        System.setProperty("user.home", userHome);
    }

    @Test
    void localStorageIsLocalAppDataOnXpOnly() {
        WinPlatform platform = Host.platform();
        WinRegistry.setStringValue(WinRegistry.HKEY_CURRENT_USER,
                "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                "Local AppData", "/local");
        // With os.name left as is, the system cache is expected under the user home even though
        // Local AppData is set.
        assertEquals(platform.getUserHome() + "/SystemCache", platform.getDefaultSystemCache());

        String osName = System.getProperty("os.name");
        // A platform is taken again after the change; os.name is restored in finally.
        System.setProperty("os.name", "Windows XP");
        try {
            platform = Host.platform();
            assertEquals("/local" + DEPLOYMENT, platform.getLocalStorageDir());
            assertEquals("/local" + DEPLOYMENT + "/SystemCache", platform.getDefaultSystemCache());
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void integrityLabelsAreSetOnVistaOrLater() throws Exception {
        WinPlatform platform = Host.platform();
        // The version value is written for this test only, and its key is deleted in finally.
        WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", "6.1");
        File roaming = new File(Host.ROOT, "Users/user/AppData/Roaming" + DEPLOYMENT);
        roaming.mkdirs();
        // Starts the roaming folder as low (others may write), so the final assertion shows
        // getRoamingUserHome took that away.
        Files.setPosixFilePermissions(roaming.toPath(), Set.of(PosixFilePermission.values()));
        try {
            File home = new File(platform.getUserHome());
            // The home itself is expected above low while its log folder is low.
            assertFalse(isLow(home));
            assertTrue(isLow(new File(home, "log")));
            platform.getRoamingUserHome();
            assertFalse(isLow(roaming));
        } finally {
            WinRegistry.deleteKey(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion");
        }
    }

    @Test
    void roamingProfileMovesTheSettingsBothWays() throws Exception {
        Host.platform();
        Platform platform = Platform.get();
        File local = new File(Config.getUserPropertiesFile());
        File roaming = new File(Config.getRoamingUserPropertiesFile());
        Files.writeString(local.toPath(), "a=1\n");
        new File(local.getParentFile(), "security").mkdirs();
        Files.writeString(new File(local.getParentFile(), "security/trusted.certs").toPath(), "certs");
        // Before roaming, exception.sites sits in the security folder beside the local properties
        // file.
        assertEquals(new File(local.getParentFile(), "security/exception.sites"), Config.getExceptionSitesFile());

        platform.enableRoamingProfile(true);
        assertEquals("a=1\n", Files.readString(roaming.toPath()));
        assertEquals("certs", Files.readString(new File(roaming.getParentFile(), "security/trusted.certs").toPath()));
        // The roaming file now exists, so Config switches to the roaming folder, whose security
        // folder is expected to exist.
        assertEquals(new File(roaming.getParentFile(), "security/exception.sites"), Config.getExceptionSitesFile());
        assertTrue(Config.getExceptionSitesFile().getParentFile().isDirectory());

        // A change made while roaming must come back to the local file when roaming is turned off.
        Files.writeString(roaming.toPath(), "a=2\n");
        platform.enableRoamingProfile(false);
        assertFalse(roaming.exists());
        assertEquals("a=2\n", Files.readString(local.toPath()));
        assertEquals(new File(local.getParentFile(), "security/exception.sites"), Config.getExceptionSitesFile());
    }
}
