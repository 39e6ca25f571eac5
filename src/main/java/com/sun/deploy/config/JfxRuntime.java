package com.sun.deploy.config;

import com.sun.deploy.util.VersionID;

import java.io.File;

/**
 * A JavaFX runtime installed on its own, found by its version and folder.
 */
public class JfxRuntime {

    private final String version;
    private final String libPath;

    public JfxRuntime(String version, String libPath) {
        this.version = version;
        this.libPath = libPath;
    }

    // A runtime is usable only when its jar is there.
    public boolean isValid() {
        // The check runs on every call with nothing cached, so removing the jar makes the runtime
        // invalid at once.
        return new File(libPath + File.separator + "lib" + File.separator + "jfxrt.jar").exists();
    }

    public VersionID getProductVersion() {
        // The version is parsed anew on each call, and a null version throws.
        return new VersionID(version);
    }
}
