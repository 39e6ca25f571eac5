/*
 * Finds a browser profile folder from two file formats. profiles.ini is read line by line into one
 * name/value map per [Profile...] section, then one map is chosen and its Path resolved.
 * registry.dat is a little-endian tree walked by offsets: each node keeps its name's offset at 4
 * and length at 8, its type at 10 and the next node of its chain at 12. The walk descends
 * Common/Profiles from the root offset at 12, reads CurrentProfile, then that profile's directory
 * string; an offset of 0 means not found throughout.
 */
package com.sun.deploy.net.proxy;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the browser's user profile folder in its own profile files.
 */
public final class NSPreferences {

    /**
     * The first four bytes must hold this value, or the file is not read as a registry.
     */
    private static final int REGISTRY_MAGIC = 0x76644441;
    private static final int TYPE_KEY = 0x0001;
    private static final int TYPE_STRING = 0x0011;

    private NSPreferences() {
    }

    /**
     * The profile marked Default=1 in profiles.ini, else the first one; a relative Path is
     * resolved against the ini file's folder.
     */
    public static String getFireFoxUserProfileDirectory(File profilesIni) throws IOException {
        List<Map<String, String>> profiles = new ArrayList<>();
        Map<String, String> section = null;
        for (String line : Files.readAllLines(profilesIni.toPath())) {
            line = line.trim();
            // Any section header ends the current one; only [Profile...] sections are kept, so
            // [General] keys are dropped.
            if (line.startsWith("[")) {
                section = null;
                if (line.startsWith("[Profile")) {
                    section = new HashMap<>();
                    profiles.add(section);
                }
            } else if (section != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (profiles.isEmpty()) {
            return null;
        }
        Map<String, String> chosen = profiles.get(0);
        // The first Default=1 wins; in the test's file Profile1 is chosen over Profile0.
        for (Map<String, String> profile : profiles) {
            if ("1".equals(profile.get("Default"))) {
                chosen = profile;
                break;
            }
        }
        String path = chosen.get("Path");
        if (path == null) {
            return null;
        }
        if ("1".equals(chosen.get("IsRelative"))) {
            // Forward slashes in a relative path become the local separator before it is joined to
            // the ini's folder.
            return new File(profilesIni.getParentFile(), path.replace('/', File.separatorChar)).getPath();
        }
        return new File(path).getPath();
    }

    /**
     * The "directory" entry of the current profile in the older browser's binary registry.
     */
    public static String getNS6UserProfileDirectory(File registryDat) throws IOException {
        ByteBuffer reg = ByteBuffer.wrap(Files.readAllBytes(registryDat.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Under 16 bytes there is no room for the root offset at 12.
        if (reg.limit() < 16 || reg.getInt(0) != REGISTRY_MAGIC) {
            return null;
        }
        int profiles = findKey(reg, reg.getInt(12), "Common/Profiles");
        String current = findString(reg, profiles, "CurrentProfile");
        if (current == null) {
            return null;
        }
        return findString(reg, findKey(reg, profiles, current), "directory");
    }

    // Follows the path's names down from the node, each among the subkeys chained by "left".
    private static int findKey(ByteBuffer reg, int node, String path) {
        for (String name : path.split("/")) {
            if (node == 0) {
                return 0;
            }
            // Offset 16 holds a key's first subkey.
            node = findNode(reg, reg.getInt(node + 16), name, TYPE_KEY);
        }
        return node;
    }

    private static String findString(ByteBuffer reg, int key, String name) {
        if (key == 0) {
            return null;
        }
        // A key's values start at its offset 20; a value keeps its data offset at 20 and length at
        // 24.
        int entry = findNode(reg, reg.getInt(key + 20), name, TYPE_STRING);
        return entry == 0 ? null : cString(reg, reg.getInt(entry + 20), reg.getInt(entry + 24));
    }

    // A deleted node has the 0x0080 flag in its type, so it never equals the type looked for.
    private static int findNode(ByteBuffer reg, int node, String name, int type) {
        while (node != 0) {
            if ((reg.getShort(node + 10) & 0xffff) == type
                    && name.equals(cString(reg, reg.getInt(node + 4), reg.getShort(node + 8) & 0xffff))) {
                return node;
            }
            node = reg.getInt(node + 12);
        }
        return 0;
    }

    private static String cString(ByteBuffer reg, int offset, int length) {
        int end = offset;
        // Stops at the length or the first NUL, so data stored as work plus NUL with length 5
        // reads as work.
        while (end < offset + length && reg.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - offset];
        reg.get(offset, bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
