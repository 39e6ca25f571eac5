package com.sun.deploy;

import java.io.File;

/**
 * The Java home that deployment runs from; its bin holds the native libraries and launchers.
 */
public final class Environment {

    /**
     * This starts as the running JVM's java.home and stays that way until setJavaHome replaces it.
     */
    private static String javaHome = System.getProperty("java.home");

    private Environment() {
    }

    public static synchronized void setJavaHome(String home) {
        javaHome = home;
    }

    public static synchronized String getDeploymentHome() {
        return javaHome;
    }

    public static String getDeploymentHomePath() {
        return getDeploymentHome();
    }

    public static String getJavawsCommand() {
        // With home C:\jre on Windows this gives C:\jre\bin\javaws, with no extension added.
        return getDeploymentHome() + File.separator + "bin" + File.separator + "javaws";
    }
}
