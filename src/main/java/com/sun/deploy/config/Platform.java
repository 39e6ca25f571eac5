/*
 * Defines the operating-system layer the toolkit calls for folders, settings, shortcuts, browser
 * integration, process start and the native sandbox. get() builds a WinPlatform on its first call
 * under the class lock and returns that same object on every later call, so all callers share one
 * instance and whatever state it keeps. Config and DefaultConfig reach this layer only through
 * get().
 */
package com.sun.deploy.config;

import com.sun.deploy.nativesandbox.NativeSandboxBroker;
import com.sun.deploy.nativesandbox.NativeSandboxJNLPService;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * The platform layer that the rest of the toolkit calls. This library holds the Windows one.
 */
public abstract class Platform {

    /**
     * Null until the first get(); only the synchronized get() reads or writes it, so two threads
     * cannot build two instances.
     */
    private static Platform platform;

    protected NativeSandboxBroker sandboxBroker;

    public static synchronized Platform get() {
        if (platform == null) {
            platform = new WinPlatform();
        }
        return platform;
    }

    public abstract void loadDeployNativeLib();
    /**
     * Example calls this after writing the CurrentVersion and JavaHome registry values, then
     * prints Environment.getDeploymentHome().
     */
    public abstract void resetJavaHome();
    public abstract String findSecureLauncher();
    /**
     * Package-private: DefaultConfig's constructor passes itself here, and what is set becomes the
     * defaults Config.useNativeSandbox reads beneath the user's properties file.
     */
    abstract void setDefaultConfigProperties(DefaultConfig conf);
    public abstract String getPlatformNativeEncoding();
    abstract long getUserDeploymentPropCacheTimestamp();
    abstract long getSysDeploymentPropCacheTimestamp();
    /**
     * Config appends deployment.properties to this folder; FoldersTest expects it under
     * javaplugin.user.profile when that is set, else AppData/LocalLow, ending in
     * /Sun/Java/Deployment.
     */
    public abstract String getUserHome();
    public abstract String getLocalStorageDir();
    /**
     * Config looks for the roaming deployment.properties here, and that file's existence alone
     * switches Config to the roaming folder.
     */
    public abstract String getRoamingUserHome();
    /**
     * FoldersTest expects SystemCache under getUserHome(), or under getLocalStorageDir() when
     * os.name is Windows XP.
     */
    public abstract String getDefaultSystemCache();
    public abstract String getSystemHome();
    public abstract String getOSHome();
    public abstract String getSystemJavawsPath();
    public abstract String getPlatformExtension();
    public abstract String toExecArg(String path);
    public abstract String getLibraryPrefix();
    public abstract String getLibrarySufix();
    public abstract boolean useAltFileSystemView();
    public abstract boolean systemLookAndFeelDefault();
    public abstract String getPlatformSpecificJavaName();
    public abstract String getSessionSpecificString();
    public abstract String getDebugJavaPath(String javaPath);
    /**
     * BrowserProfileTest expects this and getFireFoxUserProfileDirectory to read the registry.dat
     * and profiles.ini kept under the AppData shell folder.
     */
    public abstract String getMozillaUserProfileDirectory();
    public abstract Process startProcessBuilder(ProcessBuilder pb) throws IOException;
    public abstract void checkAndUpdateSandboxWindow(boolean forceUpdate);
    public abstract void setRunInNativeSandbox(boolean runInNativeSandbox);
    public abstract boolean getRunInNativeSandbox();
    public abstract boolean isNativeSandbox();
    public abstract boolean getUseNativeSandboxWindow();
    public abstract long createNativeWindowSandboxHandle(long parentWindow);
    public abstract void setNativeSandboxWindowSize(long hwnd, int w, int h);

    // Outside the native sandbox there is no broker.
    public NativeSandboxBroker getNativeSandboxBroker() {
        // A subclass can override this to return a broker.
        return null;
    }

    public abstract void setNativeSandboxJNLPService(NativeSandboxJNLPService service);
    public abstract void addParentWindow(int mode, long wndHandle);
    public abstract void waitForNativeSandboxProcess();
    public abstract String getFireFoxUserProfileDirectory();
    public abstract int[] getIconSizes();
    public abstract int getSystemShortcutIconSize(boolean large);
    public abstract boolean canAutoDownloadJRE();
    /**
     * Raw Vector; Example prints it after registering two JavaHome values under the JavaSoft key.
     */
    public abstract Vector getInstalledJREList();
    public abstract JfxRuntime getStandaloneJfxRuntime();
    public abstract boolean showDocument(String url);
    public abstract boolean shouldPromptForAutoCheck();
    public abstract void handleUserResponse(int response);
    public abstract boolean canBecomeAdmin();
    public abstract boolean hasAdminPrivileges();
    public abstract int applyBrowserSettings();
    public abstract void initBrowserSettings();
    public abstract boolean getJavaPluginSettings();
    public abstract int setJavaPluginSettings(boolean enableOnWeb);
    public abstract String getBrowserPath();
    public abstract String getBrowserHomePath();
    public abstract boolean isNativeModalDialogUp();
    public abstract int getPlatformMaxCommandLineLength();
    public abstract void sendJFXPing(String event,
                                     String category, String action,
                                     String label, String customVar,
                                     int value, String trackingID);
    public abstract String getUserHomeOverride();
    /**
     * FoldersTest expects this to replace the user.home system property.
     */
    public abstract void setUserHomeOverride(String userHome);
    public abstract boolean samePaths(String path1, String path2);
    public abstract long getNativePID();
    public abstract int updateShortcut(String path, String args);
    public abstract int installShortcut(String path,
                                        String iconPath, String shortcutArgs,
                                        String directory, String shortName,
                                        String vendorID, String appID);
    public abstract String getShortcutJnlpName(String nsdFile);
    public abstract void addRemoveProgramsAdd(String DisplayName, String DisplayVersion,
                                              String InstallDirectory, String InstallDate,
                                              String MajorVersion, String MinorVersion,
                                              boolean EstimatedSize);
    public abstract void addRemoveProgramsRemove(String DisplayVersion, boolean Remove);
    public abstract String getLongPathName(String path);
    public abstract void onLoad(Object config);
    public abstract void onSave(Object config);
    public abstract boolean isPlatformWindowsVista();
    public abstract boolean isBrowserFireFox();
    public abstract String getLoadedNativeLibPath(String dll_name);
    public abstract void cacheSecurityBaseline(String file, String cachePath);
    public abstract String getJucheckPath();
    public abstract Properties getPendingConfigProperties();
    public abstract void cacheCurrentConfig(Properties pending);
    public abstract WebJavaSwitch getWebJavaSwitch();
    public abstract void enableSponsorOffering(boolean enable);
    /**
     * FoldersTest expects true to copy deployment.properties and the security folder into the
     * roaming home, and false to copy the roaming file back and delete it.
     */
    public abstract void enableRoamingProfile(boolean enable);
    public abstract boolean getSponsorOffersDisabledSettings();
    public abstract boolean isLocalInstallSupported();
    public abstract boolean isPlatformIconType(String fileName);
    public abstract void storeCacheUpgradeInfo(Properties cacheUpgrade);
    public abstract Properties getCacheUpgradeInfo(String[] names);
}
