/*
 * Static helpers for connection code: typed reads of loosely typed parameter values with
 * fallbacks, a monotonic millisecond clock, message formatting, and closing a socket and its
 * streams without throwing.
 */
package rtmp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

public final class ConnectionUtils {

    /**
     * Returns d for null or any non-Integer value, so a Long or String is not converted but falls
     * back; asBoolean follows the same rule.
     */
    public static int asInt(Object o, int d) {
        return (o != null && o instanceof Integer ? (Integer) o : d);
    }

    public static boolean asBoolean(Object o, boolean d) {
        return (o != null && o instanceof Boolean ? (Boolean) o : d);
    }

    /**
     * Unlike the other converters, a missing or mistyped value becomes Proxy.NO_PROXY rather than
     * null.
     */
    public static Proxy asProxy(Object o) {
        return (o != null && (o instanceof Proxy) ? (Proxy) o : Proxy.NO_PROXY);
    }

    public static SocketAddress asSocketAddress(Object o) {
        return (o != null && o instanceof SocketAddress ? (SocketAddress) o : null);
    }

    public static SSLContext asSSLContext(Object o) {
        return (o != null && o instanceof SSLContext ? (SSLContext) o : null);
    }

    /** The system's current time in milliseconds independent of the wall clock. */
    public static long currentTimeMillis() {
        // nanoTime has an arbitrary origin, so only the difference between two results is
        // meaningful.
        return System.nanoTime() / 1000000L;
    }

    /** @return the inactivity timeout message */
    public static String inactivityTimeoutMessage(int timeout) {
        return "Inactivity timeout(" + timeout + "s) is expired";
    }

    /** @return the failure message for the connector */
    public static String connectFailureMessage(String host, int port, Exception reason) {
        // Example: host h, port 1935 and a null reason give Failed to connect to the 'h:1935'!
        return ("Failed to connect to the '" + host + ":" + port + "'"
                + (reason == null ? "" : " (" + reason.getMessage() + ")") + "!");
    }

    /** Tries to close all given streams and socket without throwing any exception. */
    public static void closeQuietly(Socket socket, InputStream is, OutputStream os) {

        // Each close has its own catch, so a failure on the input stream still lets the output
        // stream and then the socket be closed.
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                // ignored
            }
        }

        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                // ignored
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /** Nothing done */
    private ConnectionUtils() {
    }

}
