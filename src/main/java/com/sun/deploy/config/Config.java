package com.sun.deploy.config;

import com.sun.deploy.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the user's deployment configuration lives, and what it says.
 */
public final class Config {

    private static final String PROPERTIES_FILE = "deployment.properties";

    private Config() {
    }

    public static String getUserPropertiesFile() {
        // The path is rebuilt on each call, so a changed user home takes effect at once.
        return Platform.get().getUserHome() + File.separator + PROPERTIES_FILE;
    }

    public static String getRoamingUserPropertiesFile() {
        return Platform.get().getRoamingUserHome() + File.separator + PROPERTIES_FILE;
    }

    // Roaming is on exactly while the roaming properties file exists.
    private static File getPropertiesFileInUse() {
        File roaming = new File(getRoamingUserPropertiesFile());
        return roaming.exists() ? roaming : new File(getUserPropertiesFile());
    }

    public static File getExceptionSitesFile() {
        // This follows whichever properties file is in use, so enabling roaming moves it too; the
        // folder is not created here.
        File security = new File(getPropertiesFileInUse().getParentFile(), "security");
        return new File(security, "exception.sites");
    }

    // Without given properties, the user's file is read over the platform's defaults.
    public static boolean useNativeSandbox(Properties props) {
        if (props == null) {
            // Keys in the loaded file override the defaults, and getProperty falls back to
            // DefaultConfig for the rest.
            props = new Properties(new DefaultConfig());
            try (InputStream in = new FileInputStream(getPropertiesFileInUse())) {
                props.load(in);
            } catch (IOException ioe) {
                // If the file is missing or unreadable, only the defaults remain and they decide
                // the answer.
                Trace.ignored(ioe);
            }
        }
        // Only the exact string "true" turns this on, so "True" counts as off.
        return "true".equals(props.getProperty("deployment.security.use.native.sandbox"));
    }
}
