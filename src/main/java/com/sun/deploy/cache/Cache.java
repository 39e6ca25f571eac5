/*
 * Copies one file onto another through NIO; an existing target is replaced, and a missing source
 * fails with an IOException.
 */
package com.sun.deploy.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The deployment cache's file helpers.
 */
public final class Cache {

    private Cache() {
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
