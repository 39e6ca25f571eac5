/*
 * Provides the Windows side of the deployment Platform. It loads the native libraries, works out
 * the per-user, local, roaming and system deployment directories, and reads and writes deployment
 * properties, cache-upgrade info and security baselines in the Windows registry. Most members are
 * native, so the constructor loads the libraries before any of them can be called. A
 * native-sandbox mode, set through setRunInNativeSandbox, changes how child processes start, how
 * documents are shown and which broker is returned; sandboxLock guards that state and the sandbox
 * window handle. Directory paths are computed on first use and then cached in instance fields.
 */
package com.sun.deploy.config;

import com.sun.deploy.Environment;
import com.sun.deploy.association.utility.WinRegistryWrapper;
import com.sun.deploy.cache.Cache;
import com.sun.deploy.nativesandbox.IntegrityProcess;
import com.sun.deploy.nativesandbox.NativeSandboxBroker;
import com.sun.deploy.nativesandbox.NativeSandboxBrokerImpl;
import com.sun.deploy.nativesandbox.NativeSandboxJNLPService;
import com.sun.deploy.net.proxy.NSPreferences;
import com.sun.deploy.trace.Trace;
import com.sun.deploy.trace.TraceLevel;
import com.sun.deploy.util.VersionID;
import com.sun.deploy.util.WinRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import sun.security.action.GetPropertyAction;

public final class WinPlatform extends Platform {
    
    /**
     * Relative path that readSystemConfig appends to getPlatformCommonAppDir(). It starts with a
     * backslash, so the two join with no separator between them.
     */
    private static final String SYSTEM_CONFIG_FILE_NAME = "\\Oracle\\Java\\java.settings.cfg";
    /**
     * Key and value read from the system config file. Sponsor offers count as disabled only when
     * SPONSORS is exactly "0"; a missing key or any other value leaves them enabled.
     */
    private static final String SPONSORS_KEY = "SPONSORS";
    private static final String SPONSORS_DISABLED_VALUE = "0";
    /**
     * Lazily filled path caches. Each stays null until its getter first runs, and the getter
     * returns the cached value after that.
     */
    private String _userHome;
    private String _userHomeLocal;
    private String _userHomeRoaming;
    private String _systemHome;
    private String _osHome;
    private String _systemExeHome;
    /**
     * Guards the sandbox flags in setRunInNativeSandbox and the handle that the window thread
     * writes in CreateSandboxParentWindow.
     */
    private final Object sandboxLock = new Object();
    private boolean runInNativeSandbox = false;
    /**
     * Set by setRunInNativeSandbox and cleared, together with the window handle, once
     * checkAndUpdateSandboxWindow pushes an update.
     */
    private boolean runInNativeSandboxIsSet = false;
    private long sandboxNativeWindowHandle = 0;
    
    /**
     * Loads the native libraries first, because nearly every platform query below is a native
     * method.
     */
    public WinPlatform() {
        loadDeployNativeLib();
    }
    /**
     * A static flag, so the libraries are loaded once per loaded class and not once per instance.
     */
    private static boolean _loaded = false;
    @Override
    public void loadDeployNativeLib() {
        // Because the class is final, getClass() is WinPlatform.class, so concurrent constructors
        // load the libraries at most once.
        synchronized (getClass()) {
            if (_loaded)
                return;
            // Ends with a separator so that the DLL file names can be appended directly.
            String deployHome = Environment.getDeploymentHome()
                    + File.separator + "bin" + File.separator;
            String vcRuntimeDLL = "msvcr100.dll";
            String srcFilename = deployHome + vcRuntimeDLL;
            // If msvcr100.dll is found in the same folder with deploy.dll, then
            // use it, otherwise fall back to msvcr71.dll
            try {
                // Loads the first runtime DLL if it is present in bin; otherwise it tries the
                // second name. Either way this happens before deploy.dll is loaded.
                if(new File(srcFilename).exists()) {
                    System.load(srcFilename);
                } else {
                    vcRuntimeDLL = "msvcr71.dll";
                    srcFilename = deployHome + vcRuntimeDLL;
                    System.load(srcFilename);
                }                
            } catch (UnsatisfiedLinkError e) {
                // A runtime DLL that fails to load is only traced, and loading still goes on to
                // deploy.dll.
                Trace.ignored(e);
            }
            srcFilename = deployHome + "deploy.dll";
            try {
                System.load(srcFilename);
            } catch (UnsatisfiedLinkError e) {
                Trace.ignored(e);
            }
            // Set even when a load failed, so no retry happens. Native calls made later would then
            // throw UnsatisfiedLinkError.
            _loaded = true;
        }
    }
    
    private static final String JRE_SUBKEY =
        "SOFTWARE\\JavaSoft\\Java Runtime Environment";
    private static final String DEPLOYMENT_SUBKEY =
        "SOFTWARE\\JavaSoft\\Java Web Start";
    private static final String DEPLOYMENT_CACHE_UPGRADE_SUBKEY =
        "SOFTWARE\\JavaSoft\\Java Web Start\\Cache Upgrade";
    private static final String JAVA_HOME =
        "JavaHome";
    /**
     * Registry key holding the cached deployment properties; pending
     * properties live in its "pending" subkey.
     */
    private static final String DEPLOYMENT_PROP_SUBKEY =
        "SOFTWARE\\JavaSoft\\DeploymentProperties";
    /**
     * Relative subpath "Sun\Java\Deployment" that is appended to each user and system base
     * directory.
     */
    private static String SUN_JAVA_DEPLOYMENT =
        "Sun" + File.separator + "Java" + File.separator + "Deployment";
    /**
     * Process started in sandbox mode by startProcessBuilder. waitForNativeSandboxProcess waits on
     * it and then clears it.
     */
    private Process nativeSandboxProcess = null;
    
    private String getPendingDeploymentPropSubKey() {
        // The pending subkey, DEPLOYMENT_PROP_SUBKEY followed by "\pending", which
        // getPendingConfigProperties enumerates.
        return DEPLOYMENT_PROP_SUBKEY + "\\" + "pending";
    }
    
    private String getDeploymentPropSubKey() {
        return DEPLOYMENT_PROP_SUBKEY;
    }
    
    @Override
    public void resetJavaHome() {
        // Two-step lookup: the CurrentVersion value names a version subkey, and that subkey's
        // JavaHome value becomes the Java home. For example, CurrentVersion "1.8" leads to reading
        // JavaHome under "...\Java Runtime Environment\1.8". If either value is missing, the Java
        // home is left unchanged.
        String ver = WinRegistry.getString(
                WinRegistry.HKEY_LOCAL_MACHINE,
                "Software\\Javasoft\\Java Runtime Environment",
                "CurrentVersion");
        if (ver != null) {
            String javaHome = WinRegistry.getString(
                    WinRegistry.HKEY_LOCAL_MACHINE,
                    "Software\\Javasoft\\Java Runtime Environment\\" + ver,
                    "JavaHome");
            if (javaHome != null) {
                Trace.println("_javaHome set to: " + javaHome,
                        TraceLevel.NETWORK);
                Environment.setJavaHome(javaHome);
            }
        }
    }
    
    @Override
    public String findSecureLauncher() {
        // Builds <deployment home>\bin\jp2launcher.exe and returns it only if the file exists;
        // otherwise it returns null.
        String secureLauncher = "jp2launcher.exe";
        String deployHome = Environment.getDeploymentHomePath();
        // Adds a separator only when one is missing, so "C:\dep" and "C:\dep\" both give
        // "C:\dep\bin\jp2launcher.exe".
        if (! deployHome.endsWith(File.separator))
            deployHome = deployHome + File.separator; // make sure tail '/'
        deployHome += "bin" + File.separator + secureLauncher;
        if (new File(deployHome).exists()) {
            return deployHome;
        }
        return null;
    }
    
    @Override
    void setDefaultConfigProperties(DefaultConfig conf) {
        //iexplore
        conf.setProperty("deployment.browser.vm.iexplorer",  "true");
        conf.setProperty("deployment.browser.vm.mozilla",    "true");
        // disable tray icon by default
        conf.setProperty("deployment.system.tray.icon",      "false");
    }
    
    
    /**
     * Doubles every backslash and wraps the result in double quotes.
     *
     * Example: c:\temp -> "c:\\temp"
     */
    public String escapeBackslashAndQuoteString(String inp) {
        // Null input returns null. Every character is copied unchanged, and a backslash is written
        // a second time before its copy. Double quotes inside the input are not escaped.
        if (inp == null) return inp;
        StringBuffer str = new StringBuffer();
        str.append("\"");
        for (int i=0; i < inp.length(); i++){
            char c = inp.charAt(i);
            if (c == '\\') {str.append('\\');} //escape once more
            str.append(c);
        }
        str.append("\"");
        return str.toString();
    }
    
    @Override
    public String getPlatformNativeEncoding() {
        return "UTF-16LE";
    }
    
    @Override
    long getUserDeploymentPropCacheTimestamp() {
        // Reads the timestamp from the HKCU property key. Long.parseLong throws
        // NumberFormatException on null, so a missing value and a non-numeric value both give -1.
        String timestamp = WinRegistryWrapper.WinRegQueryValueEx(
                WinRegistry.HKEY_CURRENT_USER,
                getDeploymentPropSubKey(),
                "deployment.modified.timestamp");
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException nfe) {
            Trace.ignored(nfe);
        }
        return -1;
    }
    
    @Override
    long getSysDeploymentPropCacheTimestamp() {
        // Same parse as for the user timestamp, but read from the machine-wide key under HKLM,
        // with the same -1 result on a missing or bad value.
        String timestamp = WinRegistryWrapper.WinRegQueryValueEx(
                WinRegistry.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Oracle\\JavaDeploy",
                "deployment.modified.timestamp");
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException nfe) {
            Trace.ignored(nfe);
        }
        return -1;
    }
    
    @Override
    public synchronized String getUserHome() {
        // On the first call it picks a base directory in this order: the javaplugin.user.profile
        // property if it is non-blank, then getPlatformUserHome(), then user.home. The result is
        // cached, and synchronized ensures that only one thread creates the directories.
        if (_userHome == null) {
            String dirPath = AccessController.doPrivileged(
                    new GetPropertyAction("javaplugin.user.profile"));
            if ((dirPath == null) || dirPath.trim().equals("")) {
                /*  If system property "javaplugin.user.profile" is not
                 *  defined, query the platform user home, and fall back
                 *  to "user.home".
                 */
                String userHome = getPlatformUserHome();
                if (userHome != null) {
                    dirPath = userHome;
                } else {
                    dirPath = AccessController.doPrivileged(
                            new GetPropertyAction("user.home"));
                }
            }
            String separator = dirPath.endsWith(File.separator) ? "" : File.separator;
            _userHome = dirPath + separator + SUN_JAVA_DEPLOYMENT;
            
            // Create the directory if it does not exist
            File file = new File(_userHome);
            if (!file.exists()) {
                file.mkdirs();  // make directory with parents
            }
            // create the user log directory
            File logFile = new File(_userHome + File.separator + "log");
            if (! logFile.exists()) {
                logFile.mkdirs(); // make directory with parents
            }
            verifyPermissionsForFileSystem(file, logFile);
        }
        return _userHome;
    }
    
    @Override
    public String getLocalStorageDir() {
        // Only when os.name starts with "windows xp" is the Local AppData shell folder from HKCU
        // used. For every other OS name, or when that value is missing, the local storage
        // directory is the same as getUserHome().
        if (_userHomeLocal == null) {
            String winver = System.getProperty("os.name").toLowerCase();
            if (winver.startsWith("windows xp")) {
                // use local AppData for XP
                String localAppDataDir = WinRegistryWrapper.WinRegQueryValueEx(
                        WinRegistry.HKEY_CURRENT_USER,
                        "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                        "Local AppData");
                if (localAppDataDir != null)
                    _userHomeLocal = localAppDataDir + File.separator + SUN_JAVA_DEPLOYMENT;
            }
        }
        if (_userHomeLocal == null) {
            // otherwise use the user home
            _userHomeLocal = getUserHome();
        }
        return _userHomeLocal;
    }
    
    @Override
    public String getRoamingUserHome() {
        if (_userHomeRoaming == null) {
            // Takes the native roaming directory, appends the deployment subpath and creates it.
            // If the directory reports low integrity, it is relabelled medium; a failed relabel is
            // only traced.
            String roamingHome = getPlatformRoamingUserDir();
            String separator = roamingHome.endsWith(File.separator) ? "" : File.separator;
            roamingHome += separator + SUN_JAVA_DEPLOYMENT;
            
            File file = new File(roamingHome);
            if (!file.exists()) {
                file.mkdirs();  // make directory with parents
            }
            if (isLowIntegrityPath(roamingHome) && 
                    ! setMediumIntegrityLabel(roamingHome)) {
                Trace.println("setMediumIntegrityLabel() for " + roamingHome + " failed", 
                        TraceLevel.BASIC);
            }            
            _userHomeRoaming = roamingHome;
        }
        return _userHomeRoaming;
    }
    
    @Override
    public String getDefaultSystemCache() {
        // The system cache sits inside local storage, so on XP it follows Local AppData and
        // elsewhere it follows the user home.
        return getLocalStorageDir() + File.separator + "SystemCache";
    }
    
    @Override
    public String getSystemHome() {
        if (_systemHome == null) {
            // The platform system home with the same Sun\Java\Deployment subpath appended.
            _systemHome = getPlatformSystemHome() + File.separator +
                    "Sun" + File.separator +
                    "Java" + File.separator +
                    "Deployment";
        }
        return _systemHome;
    }
    
    @Override
    public String getOSHome() {
        if (_osHome == null) {
            // Unlike getSystemHome, this returns the platform system home with no deployment
            // subpath.
            _osHome = getPlatformSystemHome();
        }
        return _osHome;
    }
    
    private static String replace(String source, String str, String repl) {
        StringBuffer out = new StringBuffer();
        int idx = 0;
        int prev_idx = 0;
        // Replaces occurrences from left to right without overlap. For example, replace("a.b.c",
        // ".", "\\") walks idx 1 and then 3 and returns "a\b\c".
        while ((idx = source.indexOf(str, prev_idx)) >= 0) {
            out.append(source.substring(prev_idx, idx));
            out.append(repl);
            prev_idx = idx + str.length();
        }
        out.append(source.substring(prev_idx));
        return out.toString();
    }
    
    
    /****************************************************************************/
    /*                                                                          */
    /*                   Windows-specific functionality                         */
    /*                                                                          */
    /****************************************************************************/
    /**
     * Path to EXE
     */
    @Override
    public String getSystemJavawsPath() {
        // Looks for javaws.exe in the cached system executable directory and returns its path if
        // the file exists.
        if (_systemExeHome == null) {
            _systemExeHome = getSystemExecutableHome();
        }
        String systemJavaws = _systemExeHome + File.separator + "javaws.exe";
        File file = new File(systemJavaws);
        if (file.exists()) {
            return file.getPath();
        }
        // if local system path is not found, fall back to the
        // javaws command of the environment
        return Environment.getJavawsCommand();
    }
    
    public long getSysStartupTime() {
        // Subtracts the native tick count from the wall-clock milliseconds. For example, 1,000,000
        // minus 400,000 gives 600,000.
        long uptime =  getSysTickCount();
        long current = System.currentTimeMillis();
        
        return current - uptime;
    }
    
    /**
     * Platform-dependent methods
     */
    @Override
    public String getPlatformExtension() {
        return ".exe";
    }
    
    @Override
    public String toExecArg(String path) {
        // Wraps the path in double quotes so that a path containing spaces stays one command-line
        // argument.
        return "\"" + path + "\"";
    }
    
    @Override
    public String getLibraryPrefix() {
        return "";
    }
    
    @Override
    public String getLibrarySufix() {
        return ".dll";
    }
    
    @Override
    public boolean useAltFileSystemView() {
        return true;
    }
    
    @Override
    public boolean systemLookAndFeelDefault() {
        return true;
    }
    
    @Override
    public String getPlatformSpecificJavaName() {
        return "javaw.exe";
    }
    
    @Override
    public String getSessionSpecificString() {
        // Suffix built from os.arch, for example "-amd64".
        return "-" + System.getProperty("os.arch");
    }

    @Override
    public String getDebugJavaPath(String javaPath) {
        // Swaps everything from the last dot onward for ".exe". For example, "C:\bin\java_g.bat"
        // becomes "C:\bin\java_g.exe".
        return javaPath.substring(0,javaPath.lastIndexOf("."))
                .concat(".exe");
    }
    
    @Override
    public String getMozillaUserProfileDirectory() {
        // Reads the AppData shell folder from HKCU and hands the registry.dat file under it to
        // NSPreferences. A missing value, a missing file or an IOException all give null.
        String appDataPath =
                WinRegistry.getString(WinRegistry.HKEY_CURRENT_USER,
                    "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                    "AppData");
        String profileDir = null;
        if (appDataPath != null) {
            try {
                File regFile = new File(appDataPath + "\\Mozilla\\registry.dat");
                if (regFile.exists()) {
                    profileDir = NSPreferences.getNS6UserProfileDirectory(regFile);
                }
            } catch (IOException ioe) {
            }
        }
        return profileDir;
    }

    /**
     * Native integrity-label checks and setters. The callers treat false from a setter as a
     * failure and trace it.
     */
    private static native boolean isLowIntegrityPath(String path);

    private static native boolean isMediumIntegrityPath(String path);

    private static native boolean setLowIntegrityLabel(String path);

    private static native boolean setMediumIntegrityLabel(String path);

    public void verifyPermissionsForFileSystem(File baseDir, File logDir) {
        // Does nothing unless isPlatformWindowsVista() returns true.
        if (!isPlatformWindowsVista()) return;
        // make user data directory medium integrity
        if (isLowIntegrityPath(baseDir.getAbsolutePath()) && 
                ! setMediumIntegrityLabel(baseDir.getAbsolutePath())) {
            Trace.println("setMediumIntegrityLabel() failed", 
                    TraceLevel.BASIC);
        }
        // make user log directory low integrity
        if (isMediumIntegrityPath(logDir.getAbsolutePath()) && 
                ! setLowIntegrityLabel(logDir.getAbsolutePath())) {
            Trace.println("setMediumIntegrityLabel() failed", 
                    TraceLevel.BASIC);
        }
    }
    /**
     * Native pair used by startProcessBuilder. The handle from prepare is passed to the wait call.
     */
    private native long prepareWaitForProcessToValidateParent();
    private native void waitForProcessToValidateParent(long parent);

    @Override
    public Process startProcessBuilder(ProcessBuilder pb) throws IOException {
        Process p = null;
        boolean validateParent = false;
        long parentHandle = 0;
        List<String> command = pb.command();
        // Index 0 is the executable, so only the later arguments are scanned. Any of -ta, -javaws
        // or -checkParent turns on parent validation.
        if (!runInNativeSandbox) {
            for (int i = 1; i < command.size(); i++) {
                String arg = command.get(i);
                if (arg.equals("-ta") || arg.equals("-javaws") || arg.equals("-checkParent")) {
                    validateParent = true;
                    break;
                }
            }
        } else {
            // run in native sandbox always need to validate parent
            validateParent = true;
        }
        if (validateParent) {
            // Preparation must happen before the child starts, and the wait after it.
            parentHandle = prepareWaitForProcessToValidateParent();
        }        
        if (runInNativeSandbox) {
            // In sandbox mode only the command list is used; the builder's directory and
            // environment settings are not applied.
            p = IntegrityProcess.getIntegrityProcess(command);
        } else {
            p = pb.start();
        }
        if (validateParent) {
            waitForProcessToValidateParent(parentHandle);            
        }
        if (runInNativeSandbox) {
            // Kept so that waitForNativeSandboxProcess can block on it.
            nativeSandboxProcess = p;            
        }
        return p;
    }

    @Override
    public void checkAndUpdateSandboxWindow(boolean forceUpdate) {
        // Runs when forced, or when a sandbox flag was set, sandbox mode is on and a window handle
        // exists. Clearing both the flag and the handle means the next unforced update needs a new
        // set and a new handle.
        if (forceUpdate || (runInNativeSandboxIsSet && 
                runInNativeSandbox && sandboxNativeWindowHandle != 0)) {
            UpdateSandboxWindow(sandboxNativeWindowHandle);
            runInNativeSandboxIsSet = false;
            sandboxNativeWindowHandle = 0;
        }
    }    

    @Override
    public void setRunInNativeSandbox(boolean runInNativeSandbox) {
        // Runs under the same lock the window thread uses to store its handle. If the handle
        // already exists, the update fires here; if not, a later checkAndUpdateSandboxWindow call
        // has to push it.
        synchronized (sandboxLock) {
            if (runInNativeSandbox) {
                // The caller's context class loader is given to IntegrityProcess before the flag
                // turns on.
                IntegrityProcess.setClassLoader(Thread.currentThread().
                        getContextClassLoader());
            }
            this.runInNativeSandbox = runInNativeSandbox;
            runInNativeSandboxIsSet = true;
            checkAndUpdateSandboxWindow(false);
        }
    }

    @Override
    public boolean getRunInNativeSandbox() {
        return runInNativeSandbox;
    }

    @Override
    public boolean isNativeSandbox() {
        // True only when IntegrityProcess reports an integrity level of exactly 1.
        return IntegrityProcess.getIntegrityLevel() == 1;
    }

    @Override
    public boolean getUseNativeSandboxWindow() {
        return Config.useNativeSandbox(null);
    }

    private native long CreateSandboxParentWindow0(long parentNativeWindow);
    private native void UpdateSandboxWindow(long parentNativeHandle);
    private native void RunSandboxWindowLoop();    

    // Creates the window on a daemon thread that then runs its message loop
    private long CreateSandboxParentWindow(
            final long parentNativeWindow) {
        
        // The latch lets the caller wait until the window thread has stored the handle. The thread
        // then stays inside the native message loop.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread sandboxWindowThread = new Thread() {
            @Override
            public void run() {
                synchronized(sandboxLock) {
                    sandboxNativeWindowHandle = 
                            CreateSandboxParentWindow0(parentNativeWindow);                    
                }
                latch.countDown();
                RunSandboxWindowLoop();
            }
        };
        // A daemon thread, so the endless message loop does not keep the JVM running.
        sandboxWindowThread.setDaemon(true);
        sandboxWindowThread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Trace.ignored(e);
        }
        // If the wait is interrupted, the handle is returned as it is at that moment, which may
        // still be 0.
        return sandboxNativeWindowHandle;
    }    

    @Override
    public long createNativeWindowSandboxHandle(final long parentWindow) {
        return CreateSandboxParentWindow(parentWindow);
    }
    
    private native void setNativeSandboxWindowSize0(long hwnd, int w, int h);

    @Override
    public void setNativeSandboxWindowSize(long hwnd, int w, int h) {
        setNativeSandboxWindowSize0(hwnd, w, h);
    }        

    private synchronized boolean initNativeSandboxBroker() {
        if (sandboxBroker == null) {
            // Get pipe handles
            String readPipe = System.getProperty("NSBRP");
            if (readPipe == null) {
                return false;
            }
            long hReadPipe = Long.parseLong(readPipe);
            String writePipe = System.getProperty("NSBWP");
            if (writePipe == null) {
                return false;
            }
            long hWritePipe = Long.parseLong(writePipe);
            sandboxBroker = new NativeSandboxBrokerImpl(hReadPipe, hWritePipe);
        }
        return true;
    }

    @Override
    public NativeSandboxBroker getNativeSandboxBroker() {
        // In the sandbox this returns its own broker, or null when the pipes are unavailable.
        // Outside the sandbox it defers to the superclass.
        if (isNativeSandbox()) {
            if (initNativeSandboxBroker()) {
                return sandboxBroker;
            } else {
                return null;
            }
        }
        return super.getNativeSandboxBroker();
    }

    @Override
    public void setNativeSandboxJNLPService(NativeSandboxJNLPService service) {
        NativeSandboxBrokerImpl.setNativeSandboxJNLPService(service);
    }

    @Override
    public void addParentWindow(int mode, long wndHandle) {
        NativeSandboxBrokerImpl.addParentWindow(mode, wndHandle);
    }
    
    @Override
    public void waitForNativeSandboxProcess() {
        // Blocks until the sandboxed process exits. An interrupt is swallowed, and the field is
        // cleared in both cases.
        if (nativeSandboxProcess != null) {
            try {
                nativeSandboxProcess.waitFor();
            } catch (InterruptedException ie) {
            }
            nativeSandboxProcess = null;
        }
    }    
    
    @Override
    public String getFireFoxUserProfileDirectory() {
        // Same AppData lookup as above, but it reads the profiles.ini file. A missing value or
        // file, or an IOException, gives null.
        String appDataPath = 
            WinRegistry.getString(WinRegistry.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
            "AppData");
        String profilePath = null;
        if (appDataPath != null) {
            try {
                File profilesFile = 
                    new File(appDataPath + "\\Mozilla\\Firefox\\profiles.ini");
                if (profilesFile.exists()) {
                     profilePath =
                        NSPreferences.getFireFoxUserProfileDirectory(profilesFile);
                }
            } catch (IOException ioe) {}
        }
        return profilePath;
    }
    
    @Override
    public int[] getIconSizes() {
        // Returns the shared DEFAULT_SIZES array itself, so callers see the same array each time.
        return DEFAULT_SIZES;
    }

    @Override
    public int getSystemShortcutIconSize(boolean large) {
        // The large size is the desktop icon size if it falls within 16..64. Otherwise it is 48
        // when isPlatformWindowsVista() is true and 32 when it is not; a reported 96, for example,
        // becomes 48 or 32. The small size is always 16.
        if (large) {
            int ret = getDesktopIconSize();
            if (ret < 16 || ret > 64) {
                ret = isPlatformWindowsVista() ? 48 : 32;
            }
            return ret;
        }
        return 16;
    }

    @Override
    public boolean canAutoDownloadJRE() {
        // Automatic JRE download is allowed exactly when canBecomeAdmin() returns true.
        return canBecomeAdmin();
    }

    @Override
    public Vector getInstalledJREList() {
        // Enumerates subkeys by index until null, with a name buffer of 255. The result alternates
        // name and home, for example ["1.8", "C:\jre8", "11", ""], where "" stands for a missing
        // JavaHome.
        int i=0;
        Vector ret = new Vector();
        String jre;
        while ((jre = WinRegistryWrapper.WinRegEnumKeyEx(
                    WinRegistry.HKEY_LOCAL_MACHINE,
                    JRE_SUBKEY,
                    i,
                    255)) != null) {
            ret.add(jre);
            String javaHome = WinRegistryWrapper.WinRegQueryValueEx(
                    WinRegistry.HKEY_LOCAL_MACHINE,
                    JRE_SUBKEY + "\\" + jre,
                    JAVA_HOME);
            if (javaHome != null) {
                ret.add(javaHome);
            } else {
                ret.add("");
            }
            i++;
        }
        return ret;
    }

    private static final int[] DEFAULT_SIZES = {32,16,48,64};
    private static String FX_SUBKEY = "Software\\Oracle\\JavaFX";
    private static String FX_VALUE_PATH = "Path";
    @Override
    public JfxRuntime getStandaloneJfxRuntime() {
        // Keeps the newest valid runtime among the version subkeys that have a Path value. Only a
        // strictly greater version replaces the current pick, so on a tie the first one found is
        // kept. Returns null when the key is absent or nothing is valid.
        JfxRuntime foundJfx = null;
        String[] versions =
            WinRegistryWrapper.WinRegGetSubKeys(WinRegistry.HKEY_LOCAL_MACHINE, 
                    FX_SUBKEY, 255);
        if (null == versions) {
            return null;
        }

        // Iterate through the versions checking lib dir and adding
        // max available runtime.
        for (int i=0; i<versions.length; i++) {
            String libPath =
                WinRegistryWrapper.WinRegQueryValueEx(WinRegistry.HKEY_LOCAL_MACHINE, 
                        FX_SUBKEY + "\\" + versions[i], FX_VALUE_PATH);
            if (null != libPath) {
                // Create the new JFX runtime obj to process helps with 
                // verifying JFX runtime version
                JfxRuntime jfx = new JfxRuntime(versions[i], libPath);

                // If jfx runtime is valid, check if the version is newer
                if (jfx.isValid()) {
                    VersionID newJfxVersion = jfx.getProductVersion();
                    // Save max version
                    if (foundJfx == null || newJfxVersion.isGreaterThan(foundJfx.getProductVersion())) {
                        foundJfx = jfx;
                    }
                }
            }
        }
        return foundJfx;
    }
    
    @Override
    public boolean showDocument(String url) {
        // Inside the sandbox the request goes through the broker, and false is returned if the
        // broker cannot be set up. Outside the sandbox the native call is used.
        if (IntegrityProcess.getIntegrityLevel() == 1) {
            if (initNativeSandboxBroker()) {
                return sandboxBroker.showDocument(url);
            } 
            return false;
        } 
        return showDocument0(url);
    }
    
    private native boolean showDocument0(String url);

    @Override
    public native boolean shouldPromptForAutoCheck();
    
    @Override
    public native void handleUserResponse(int response);

    @Override
    public native boolean canBecomeAdmin();

    @Override
    public native boolean hasAdminPrivileges();
    
    @Override
    public native int applyBrowserSettings();
    
    @Override
    public native void initBrowserSettings();

    @Override
    public native boolean getJavaPluginSettings();

    @Override
    public native int setJavaPluginSettings(boolean enableOnWeb);

    @Override
    public native String getBrowserPath();

    @Override
    public native String getBrowserHomePath();

    @Override
    public native boolean isNativeModalDialogUp();

    @Override
    public native int getPlatformMaxCommandLineLength();

    private native boolean sendJFXPingImpl(String userID, String event,
                               String category, String action,
                               String label, String customVar,
                               int value, String trackingID);

    @Override
    public void sendJFXPing(String event,
                               String category, String action,
                               String label, String customVar,
                               int value, String trackingID) {
        // The userID argument is always null here.
        sendJFXPingImpl(null, event, category, action, label, customVar, value, trackingID);
    }

    @Override
    public String getUserHomeOverride() {
        // Returns null when USERPROFILE is not set.
        return System.getenv("USERPROFILE");
    }

    @Override
    public void setUserHomeOverride(String userHome) {
        // getUserHome reads user.home only on its first call, and only when the other sources are
        // missing, so this must run earlier to have any effect.
        System.getProperties().put("user.home", userHome);
    }

    @Override
    public boolean samePaths(String path1, String path2) {
        try {
            // Lowercases both paths before canonicalizing, so the comparison ignores case. Any
            // exception, including one from a null path, gives false.
            return new File(path1.toLowerCase()).getCanonicalPath()
                    .equals(new File(path2.toLowerCase()).getCanonicalPath());
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public long getNativePID() {
        return getPlatformPID();
    }
    
    @Override
    public native int updateShortcut(String path, String args);

    @Override
    public native int installShortcut(String path,
                                      String iconPath, String shortcutArgs,
                                      String directory, String shortName,
                                      String vendorID, String appID);

    @Override
    public native String getShortcutJnlpName(String nsdFile);

    @Override
    public native void addRemoveProgramsAdd(String DisplayName, String DisplayVersion,
                                            String InstallDirectory, String InstallDate,
                                            String MajorVersion, String MinorVersion,
                                            boolean EstimatedSize);

    @Override
    public native void addRemoveProgramsRemove(String DisplayVersion, boolean Remove);

    @Override
    public native String getLongPathName(String path);

    @Override
    public native void onLoad(Object config);

    @Override
    public native void onSave(Object config);

    @Override
    public native boolean isPlatformWindowsVista();
    
    public native boolean isPlatformWindows8orLater();

    @Override
    public native boolean isBrowserFireFox();

    public native boolean isProcessWow64();

    public native String getPlatformUserHome();
    
    public native String getPlatformUserLocalDir();
    
    public native String getPlatformRoamingUserDir();
    
    public native String getPlatformCommonAppDir();
    
    private native String getPlatformSystemHome();
    private native String getSystemExecutableHome();
    protected native long getPlatformPID();
    protected native int getDesktopIconSize();

    @Override
    public native String getLoadedNativeLibPath(String dll_name);
    
    native private long getSysTickCount();
    
    private static final String SECURITY_BASELINE_SUBKEY = "SOFTWARE\\JavaSoft\\Java Runtime Environment\\Security Baseline";
    
    @Override
    public void cacheSecurityBaseline(String file, String cachePath) {
        // Stores one file-to-cachePath value under the HKCU security baseline key. A null argument
        // or a non-zero create result stops it before anything is written.
        if (file == null || cachePath == null) return;
        // create if not existing        
        int res = WinRegistryWrapper.WinRegCreateNoReflectionKey(WinRegistry.HKEY_CURRENT_USER, 
                SECURITY_BASELINE_SUBKEY);
        // give up if the key could not be created
        if (res!=0) return;
        // put one file with its cache path
        WinRegistryWrapper.WinRegSetValueEx(WinRegistry.HKEY_CURRENT_USER, 
                SECURITY_BASELINE_SUBKEY, file, cachePath);
    }
    
    @Override
    public String getJucheckPath() {
        // Prefers the CommonFilesDir (x86) value and falls back to CommonFilesDir, then appends
        // Java\Java Update\jucheck.exe.
        String ret = WinRegistry.getString(WinRegistry.HKEY_LOCAL_MACHINE,
                                           "Software\\Microsoft\\Windows\\CurrentVersion",
                                           "CommonFilesDir (x86)");
        if (ret == null) {
            ret = WinRegistry.getString(WinRegistry.HKEY_LOCAL_MACHINE,
                                        "Software\\Microsoft\\Windows\\CurrentVersion",
                                        "CommonFilesDir");
        }
        
        ret = ret + File.separator +
            "Java"    + File.separator +
            "Java Update" + File.separator +
            "jucheck.exe"; 
            
        return ret;
    }
    
    /**
     * Name buffer size passed to the registry value enumeration.
     */
    private static final int MAX_NAME_LENGTH = 2048;
    @Override
    public Properties getPendingConfigProperties() {
        // Enumerates values under the pending key by index until the name comes back null. When
        // there are none it returns null, not an empty Properties. For example, two values give a
        // Properties of size 2.
        int i = 0;
        String propName = WinRegistryWrapper.WinRegEnumValue(WinRegistry.HKEY_CURRENT_USER,
            getPendingDeploymentPropSubKey(), i, MAX_NAME_LENGTH);
        Properties pd = null;
        while (propName != null) {
            String propVal = WinRegistryWrapper.WinRegQueryValueEx(
                WinRegistry.HKEY_CURRENT_USER, getPendingDeploymentPropSubKey(), propName);
            if (pd == null) pd = new Properties();
            pd.put(propName, propVal);
            
            // iterate to next key;
            i++;
            propName = WinRegistryWrapper.WinRegEnumValue(WinRegistry.HKEY_CURRENT_USER,
                getPendingDeploymentPropSubKey(), i, MAX_NAME_LENGTH);
        }
        return pd;
    }
    
    @Override
    public void cacheCurrentConfig(Properties pending) {
        // A null argument leaves the registry untouched. An empty Properties still deletes the key
        // and writes nothing.
        if (pending == null) return;

        // clean up deployment property registry key
        WinRegistryWrapper.WinRegDeleteKey(WinRegistry.HKEY_CURRENT_USER, 
                getDeploymentPropSubKey());
        // The key was deleted above so that stale properties do not survive. It is created again
        // for each entry, and an entry is skipped when the create result is non-zero.
        for (Enumeration e = pending.keys() ; e.hasMoreElements() ;) {
            String key = (String)e.nextElement();
            String value = pending.getProperty(key);
            int res = WinRegistryWrapper.WinRegCreateNoReflectionKey(
                    WinRegistry.HKEY_CURRENT_USER, getDeploymentPropSubKey());
            if (res != 0) continue;
            // deployment property key
            WinRegistryWrapper.WinRegSetValueEx(WinRegistry.HKEY_CURRENT_USER, 
                    getDeploymentPropSubKey(), key, value);
        }
    }

    /**
     * One switch per platform instance, returned by getWebJavaSwitch.
     */
    private WinWebJavaSwitch javaSwitch = new WinWebJavaSwitch();

    @Override
    public WebJavaSwitch getWebJavaSwitch() {
        return javaSwitch;
    }

    @Override
    public void enableSponsorOffering(boolean enable) {
        enableSponsorOfferingImpl(enable);
    }

    public static final class WinWebJavaSwitch extends WebJavaSwitch {
        private WinWebJavaSwitch() {
        }

        @Override
        protected boolean isSystemWebJavaEnabled() {
            // System web Java is disabled only when WebDeployJava is exactly "disabled". A missing
            // or any other value counts as enabled.
            String deployValue = WinRegistry
                    .getString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\Oracle\\JavaDeploy", "WebDeployJava");
            if ("disabled".equals(deployValue)) {
                return false;
            }
            return true;
        }

        @Override
        protected void setSystemWebJavaEnabled(boolean enable) {
            setSystemWebJavaEnabledImpl(enable);
        }

        private native void setSystemWebJavaEnabledImpl(boolean enable);
    }

    @Override
    public void enableRoamingProfile(boolean enable) {
        // Each properties file has a "security" directory beside it, and that directory's files
        // move along with the file.
        File roamingFile = new File(Config.getRoamingUserPropertiesFile());
        File localFile = new File(Config.getUserPropertiesFile());
        File localTrusted = new File(localFile.getParentFile(), "security");
        File roamingTrusted = new File(roamingFile.getParentFile(), "security");
        try {
            // Enabling with no roaming file yet copies the local file, or creates an empty one,
            // and then copies the security files. When a roaming file already exists, nothing
            // changes.
            if (enable && !roamingFile.exists()) {
                if (localFile.exists()) {
                    roamingFile.getParentFile().mkdirs();
                    Cache.copyFile(localFile, roamingFile);
                } else {
                    roamingFile.createNewFile();
                }
                if (localTrusted.exists()) {
                    copyDirIgnoresErrors(localTrusted, roamingTrusted);
                }
                
                // make sure the exception sites directory exists
                Config.getExceptionSitesFile().getParentFile().mkdirs();
            } 

            // Disabling copies the roaming file back and deletes it. The roaming security
            // directory is copied but not deleted.
            if (!enable && roamingFile.exists()) {
                localFile.getParentFile().mkdirs();
                Cache.copyFile(roamingFile, localFile);
                roamingFile.delete();
                if (roamingTrusted.exists()) {
                    copyDirIgnoresErrors(roamingTrusted, localTrusted);
                }
            }
        } catch (IOException ioe) {
            // An IOException at any step skips the remaining steps and is only traced.
            Trace.ignored(ioe);
        }
    }
    
    protected static void copyDirIgnoresErrors(File from, File to) {
        // Copies only top-level files and skips subdirectories. A failed file copy is traced and
        // the loop moves on. If the source is not a directory, nothing happens.
        if (from.isDirectory()) {
            to.mkdirs();
            File[] files = from.listFiles();
            for (int i=0; i<files.length; i++) {
                File toFile = new File(to, files[i].getName());
                if (files[i].isDirectory()) {
                    //skip subdirs
                } else {
                    try {
                        Cache.copyFile(files[i], toFile);
                    } catch (IOException ioe) {
                        Trace.ignored(ioe);
                    }
                }
            }
        }
    }

    private native void enableSponsorOfferingImpl(boolean enable);

    private Properties readSystemConfig() {
        // A missing file or a read error gives an empty Properties, not null.
        File f = new File(this.getPlatformCommonAppDir() + SYSTEM_CONFIG_FILE_NAME);
        Properties cfg = new Properties();
        try (FileReader reader = new FileReader(f)) {
            cfg.load(reader);
        } catch (FileNotFoundException ex) {
            Trace.ignored(ex);
        } catch (IOException ioe) {
            Trace.ignored(ioe);
        }
        return cfg;
    }

    @Override
    public boolean getSponsorOffersDisabledSettings() {
        return SPONSORS_DISABLED_VALUE.equals(readSystemConfig().getProperty(
                SPONSORS_KEY));
    }

    @Override
    public boolean isLocalInstallSupported() {
        return true;
    }

    @Override
    public boolean isPlatformIconType(String fileName) {
        // The ".ico" check ignores case.
        return fileName.toLowerCase().endsWith(".ico");
    }

    @Override
    public void storeCacheUpgradeInfo(Properties cacheUpgrade) {
        // Null deletes the whole cache-upgrade key.
        if (cacheUpgrade == null) {
            WinRegistry.deleteKey(WinRegistry.HKEY_LOCAL_MACHINE,
                                  DEPLOYMENT_CACHE_UPGRADE_SUBKEY);
            return;
        }

        // propertyNames also includes default properties. Existing registry values not named here
        // are kept.
        Enumeration names = cacheUpgrade.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String)names.nextElement();
            String val = cacheUpgrade.getProperty(key);
            if (val != null) {
                WinRegistry.setStringValue(WinRegistry.HKEY_LOCAL_MACHINE,
                                      DEPLOYMENT_CACHE_UPGRADE_SUBKEY, key, val);
        
            }
        }
    }

    @Override
    public Properties getCacheUpgradeInfo(String[] names) {
        // Names with no stored value are left out of the result, not set to empty.
        Properties values = new Properties();
        for (int i = 0; i < names.length; i++) {
            String val = WinRegistry.getString(
                                        WinRegistry.HKEY_LOCAL_MACHINE,
                                        DEPLOYMENT_CACHE_UPGRADE_SUBKEY,
                                        names[i]);
            if (val != null) {
                values.setProperty(names[i], val);
            }
        }
        return values;
    }
}
