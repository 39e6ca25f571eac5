package com.sun.deploy.config;

import com.sun.deploy.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The stand-in host's machine for the tests: WINDOWS_ROOT, emptied once per test run. */
public final class Host {

    public static final String ROOT = System.getenv("WINDOWS_ROOT");
    public static final String JRE = new File("target/jre").getAbsolutePath();

    static {
        // The static block runs once per JVM when the class loads, so tests in one run see
        // whatever earlier tests left under ROOT.
        delete(new File(ROOT));
    }

    private Host() {
    }

    /** A platform as the toolkit makes it, with the deployment home at the built target/jre. */
    public static WinPlatform platform() {
        Environment.setJavaHome(JRE);
        return new WinPlatform();
    }

    static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            // Reverse order visits children before their parent directory, so each directory is
            // already empty when File.delete reaches it.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }
}
