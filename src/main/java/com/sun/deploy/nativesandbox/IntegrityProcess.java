package com.sun.deploy.nativesandbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A child process at low integrity, inside the native sandbox, with the pipes of its broker.
 * The child inherits the standard streams, so its own streams here are empty.
 */
public class IntegrityProcess extends Process {

    /**
     * This also serves as the cached exit code until the child is seen to end; while it holds,
     * waitFor and exitValue ask the native side again.
     */
    private static final int STILL_ACTIVE = -1;

    /**
     * This is static and volatile, so one setting applies to every later child and is read by the
     * thread that starts each one.
     */
    private static volatile ClassLoader classLoader;

    private final long handle;
    private int exitCode = STILL_ACTIVE;

    private IntegrityProcess(long handle) {
        this.handle = handle;
    }

    // 1 is low, inside the sandbox; 2 is medium.
    public static native int getIntegrityLevel();

    public static void setClassLoader(ClassLoader loader) {
        classLoader = loader;
    }

    /**
     * Starts the command at low integrity, with the child's pipe handles given to it as NSBRP and
     * NSBWP right after the executable, and the parent's broker serving the other ends.
     */
    public static IntegrityProcess getIntegrityProcess(List<String> command) throws IOException {
        // The child writes requests into toParent and reads answers from toChild, while the parent
        // holds the opposite ends.
        long[] toChild = createPipe();
        long[] toParent = createPipe();
        List<String> args = new ArrayList<>(command);
        // These are inserted after the executable, so ["java","Main"] becomes
        // ["java","-DNSBRP=…","-DNSBWP=…","Main"]; an empty command throws.
        args.add(1, "-DNSBRP=" + toChild[0]);
        args.add(2, "-DNSBWP=" + toParent[1]);
        long process = createLowIntegrityProcess(args.toArray(new String[0]), toChild[0], toParent[1]);
        // The broker thread starts only once the child exists, so no thread is started if process
        // creation throws.
        NativeSandboxBrokerImpl.serveChild(toParent[0], toChild[1], classLoader);
        return new IntegrityProcess(process);
    }

    // {read handle, write handle}
    private static native long[] createPipe() throws IOException;

    // The child's two handles are handed to it and closed here.
    private static native long createLowIntegrityProcess(String[] command, long childRead,
                                                         long childWrite) throws IOException;

    // STILL_ACTIVE while it runs and wait is false.
    private static native int waitForProcess(long process, boolean wait);

    private static native void terminateProcess(long process);

    @Override
    public int waitFor() {
        if (exitCode == STILL_ACTIVE) {
            exitCode = waitForProcess(handle, true);
        }
        return exitCode;
    }

    @Override
    public int exitValue() {
        if (exitCode == STILL_ACTIVE) {
            // This is a non-blocking poll, and the exit code is cached once the child has ended.
            exitCode = waitForProcess(handle, false);
        }
        if (exitCode == STILL_ACTIVE) {
            throw new IllegalThreadStateException("process has not exited");
        }
        return exitCode;
    }

    @Override
    public void destroy() {
        // Only a child not yet seen to exit is terminated.
        if (exitCode == STILL_ACTIVE) {
            terminateProcess(handle);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        return OutputStream.nullOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return InputStream.nullInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return InputStream.nullInputStream();
    }
}
