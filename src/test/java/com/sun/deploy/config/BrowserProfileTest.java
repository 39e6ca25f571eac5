/*
 * Checks both browser profile lookups against files written under an AppData folder that the test
 * registers in the current user's Shell Folders key. The profiles.ini holds two profiles, the
 * second marked Default=1; the registry.dat is built node by node in a little-endian buffer, its
 * header written last once the root and end offsets are known.
 */
package com.sun.deploy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.deploy.util.WinRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BrowserProfileTest {

    private final ByteBuffer reg = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);

    // Writes a node of the older browser's registry.dat at the buffer's position.
    private int node(String name, int type, int left, int down, String data) {
        int at = reg.position();
        byte[] nameBytes = (name + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] dataBytes = data == null ? new byte[0] : (data + "\0").getBytes(StandardCharsets.UTF_8);
        // Layout: own offset, name offset, name length, type, left, first subkey, data offset (the
        // subkey again for a key without data), data length, then the NUL-ended name and data.
        reg.putInt(at).putInt(at + 28).putShort((short) nameBytes.length).putShort((short) type)
                .putInt(left).putInt(down).putInt(data == null ? down : at + 28 + nameBytes.length)
                .putInt(dataBytes.length).put(nameBytes).put(dataBytes);
        return at;
    }

    @Test
    void profileFoldersAreReadFromTheBrowsersFiles() throws Exception {
        WinPlatform platform = Host.platform();
        File appData = new File(Host.ROOT, "AppData");
        WinRegistry.setStringValue(WinRegistry.HKEY_CURRENT_USER,
                "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "AppData", appData.getPath());

        Files.writeString(new File(appData + "\\Mozilla\\Firefox\\profiles.ini").toPath(),
                "[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=old\nIsRelative=1\nPath=Profiles/old\n\n"
                + "[Profile1]\nName=main\nIsRelative=1\nPath=Profiles/main.default\nDefault=1\n");
        assertEquals(Host.ROOT + "/Profiles/main.default", platform.getFireFoxUserProfileDirectory());

        // Nodes start after the 16-byte header, which is filled in last.
        reg.position(16);
        int workDir = node("directory", 0x0011, 0, 0, "/profiles/work");
        int work = node("work", 0x0001, 0, 0, null);
        // Overwrites the key's offset 20 so it points at its value chain.
        reg.putInt(work + 20, workDir);
        // Type 0x0081 carries the deleted flag; this node heads the Profiles subkey chain with the
        // live work key to its left, so the lookup must pass it.
        int deletedWork = node("work", 0x0081, work, 0, null);
        int current = node("CurrentProfile", 0x0011, 0, 0, "work");
        int profiles = node("Profiles", 0x0001, 0, deletedWork, null);
        reg.putInt(profiles + 20, current);
        int common = node("Common", 0x0001, 0, profiles, null);
        int users = node("Users", 0x0001, common, 0, null);
        int root = node("/", 0x0001, 0, users, null);
        reg.putInt(0, 0x76644441).putShort(4, (short) 1).putShort(6, (short) 2).putInt(8, reg.position())
                .putInt(12, root);
        Files.write(new File(appData + "\\Mozilla\\registry.dat").toPath(),
                Arrays.copyOf(reg.array(), reg.position()));
        assertEquals("/profiles/work", platform.getMozillaUserProfileDirectory());
    }
}
