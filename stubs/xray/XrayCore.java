// Stand-in for the Xray core, a native engine that no registry serves: only what CoreServiceManager
// calls. It routes nothing; it keeps the server and the apps to bypass while it runs, and its delay
// probe times a TCP connect to a server's address and port.
package xray;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.List;

public final class XrayCore {
    private static volatile InetSocketAddress server;
    public static volatile List<String> bypassApps = List.of();

    private XrayCore() {}

    public static synchronized void start(String host, int port, Collection<String> bypass) {
        server = new InetSocketAddress(host, port);
        bypassApps = List.copyOf(bypass);
    }

    public static synchronized void stop() {
        server = null;
        bypassApps = List.of();
    }

    public static boolean running() {
        return server != null;
    }

    /** Milliseconds that a TCP connect takes, at least 1; -1 when it fails within 3 s. */
    public static long delay(String host, int port) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception unreachable) {
            return -1;
        }
    }
}
