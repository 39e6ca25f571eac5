/*
 * Carries showDocument requests from a sandboxed child to its parent over two native pipes. An
 * instance is the asking side: showDocument writes the name and URL with writeUTF and blocks for
 * one boolean, holding the instance lock so concurrent calls cannot interleave on the pipes.
 * serveChild is the answering side, which IntegrityProcess starts with the opposite pipe ends; its
 * thread answers through whichever service setNativeSandboxJNLPService last stored. The two stream
 * classes map reads, writes and close onto the native pipe calls.
 */
package com.sun.deploy.nativesandbox;

import com.sun.deploy.trace.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both ends of the broker: a sandboxed child writes its requests to a pipe, and its parent
 * answers them on the other pipe.
 */
public class NativeSandboxBrokerImpl implements NativeSandboxBroker {

    private static final String SHOW_DOCUMENT = "showDocument";

    /**
     * Read once per request into a local, so a service set later is seen and the null check and
     * the call use the same object.
     */
    private static volatile NativeSandboxJNLPService jnlpService;

    // The parent's windows, by mode.
    static final Map<Integer, Long> parentWindows = new ConcurrentHashMap<>();

    private final DataInputStream in;
    private final DataOutputStream out;

    public NativeSandboxBrokerImpl(long hReadPipe, long hWritePipe) {
        in = new DataInputStream(new PipeInputStream(hReadPipe));
        out = new DataOutputStream(new PipeOutputStream(hWritePipe));
    }

    @Override
    public synchronized boolean showDocument(String url) {
        try {
            out.writeUTF(SHOW_DOCUMENT);
            out.writeUTF(url);
            // Blocks until the parent answers; a closed or broken pipe arrives as IOException and
            // yields false.
            return in.readBoolean();
        } catch (IOException ioe) {
            Trace.ignored(ioe);
            return false;
        }
    }

    public static void setNativeSandboxJNLPService(NativeSandboxJNLPService service) {
        jnlpService = service;
    }

    public static void addParentWindow(int mode, long wndHandle) {
        parentWindows.put(mode, wndHandle);
    }

    /**
     * Parent side: answers one child's requests on a daemon thread until the child closes its
     * pipe. Without a service, showDocument answers false.
     */
    static void serveChild(long hReadPipe, long hWritePipe, ClassLoader loader) {
        Thread thread = new Thread(() -> {
            try (DataInputStream requests = new DataInputStream(new PipeInputStream(hReadPipe));
                 DataOutputStream answers = new DataOutputStream(new PipeOutputStream(hWritePipe))) {
                // Any other request name ends the loop; when the child closes its pipe readUTF
                // throws EOFException instead, and either way the try closes both handles.
                while (SHOW_DOCUMENT.equals(requests.readUTF())) {
                    String url = requests.readUTF();
                    NativeSandboxJNLPService service = jnlpService;
                    answers.writeBoolean(service != null && service.showDocument(url));
                }
            } catch (IOException ioe) {
                // the child closed its pipe
            }
        }, "NativeSandboxBroker");
        // The given loader becomes the thread's context loader before start; as a daemon the
        // thread never keeps the JVM alive.
        thread.setContextClassLoader(loader);
        thread.setDaemon(true);
        thread.start();
    }

    // -1 at the end of the pipe
    private static native int readPipe(long handle, byte[] b, int off, int len);

    private static native void writePipe(long handle, byte[] b, int off, int len) throws IOException;

    private static native void closePipe(long handle);

    private static final class PipeInputStream extends InputStream {
        private final long handle;

        PipeInputStream(long handle) {
            this.handle = handle;
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            // Masks to 0..255 so a 0xFF byte is not taken for the -1 end marker.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return readPipe(handle, b, off, len);
        }

        @Override
        public void close() {
            closePipe(handle);
        }
    }

    private static final class PipeOutputStream extends OutputStream {
        private final long handle;

        PipeOutputStream(long handle) {
            this.handle = handle;
        }

        @Override
        public void write(int b) throws IOException {
            // Only the low eight bits of b are written.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            writePipe(handle, b, off, len);
        }

        @Override
        public void close() {
            closePipe(handle);
        }
    }
}
