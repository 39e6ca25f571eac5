package com.sun.deploy.nativesandbox;

import com.sun.deploy.Environment;
import com.sun.deploy.config.Platform;

/** A program that the sandbox test starts; its exit code holds one bit for each thing it saw. */
public class SandboxChild {

    public static void main(String[] args) {
        Environment.setJavaHome(args[0]);
        Platform platform = Platform.get();
        int seen = 0;
        seen |= platform.isNativeSandbox() ? 1 : 0;
        seen |= platform.getNativeSandboxBroker() instanceof NativeSandboxBrokerImpl ? 2 : 0;
        seen |= platform.showDocument("http://yes/") ? 4 : 0;
        // Bit 8 is set when the refused URL is refused, so an exit code of 15 means all four
        // checks passed.
        seen |= platform.showDocument("http://no/") ? 0 : 8;
        System.exit(seen);
    }
}
