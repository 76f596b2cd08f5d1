package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The HTTP/1.1 framing of RTMPT requests and responses over a plain socket. */
public final class StreamUtils {

    private StreamUtils() {
    }

    /** The header lines every request of a session repeats, each ending in CRLF. */
    public static byte[] buildHandshake(final String host, final int port, final String contentType, final String agent,
        final boolean viaProxy) {
        // Every line ends in CRLF but there is no blank line. writeHeader adds Content-Length and
        // the terminator. The proxy line is sent only with viaProxy.
        return ("Host: " + host + ":" + port + "\r\n" + "Content-Type: " + contentType + "\r\n" + "User-Agent: " + agent + "\r\n"
            + (viaProxy ? "Proxy-Connection: Keep-Alive\r\n" : "") + "Connection: Keep-Alive\r\n" + "Cache-Control: no-cache\r\n")
            .getBytes(StandardCharsets.US_ASCII);
    }

    /** Writes the request line, the session's header lines, Content-Length and the blank line. */
    public static void writeHeader(final OutputStream out, final String uri, final byte[] template, final int length)
        throws IOException {
        out.write(("POST " + uri + " HTTP/1.1\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(template);
        // The first CRLF ends this line and the second ends the header block.
        out.write(("Content-Length: " + length).getBytes(StandardCharsets.US_ASCII));
        out.write(DataCodec.CRLF);
        out.write(DataCodec.CRLF);
    }

    /** Reads a response's status line and headers; returns its Content-Length, -1 if none. */
    public static int readFrameSize(final InputStream in, final byte[] buffer) throws IOException {
        // Discards the Connection flag.
        return readFrameHeader(in, buffer)[0];
    }

    /**
     * Reads a response's status line and headers; returns the Content-Length (-1 if none) and 1
     * when the server closes the connection after it, else 0.
     */
    public static int[] readFrameHeader(final InputStream in, final byte[] buffer) throws IOException {
        final int[] header = { -1, 0 };
        // The status line is read but not parsed. A zero-length first line means the server sent
        // nothing.
        int length = DataCodec.readLine(in, buffer);
        if (length == 0)
            throw new IOException("No response");
        // Stops at the empty line that ends the headers. Lines without a colon are ignored.
        while ((length = DataCodec.readLine(in, buffer)) > 0) {
            final String line = new String(buffer, 0, length, StandardCharsets.US_ASCII);
            final int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            final String name = line.substring(0, colon).trim();
            final String value = line.substring(colon + 1).trim();
            // A later Content-Length overrides an earlier one. A non-numeric value throws
            // NumberFormatException.
            if (name.equalsIgnoreCase("Content-Length"))
                header[0] = Integer.parseInt(value);
            else if (name.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("close"))
                header[1] = 1;
        }
        return header;
    }
}
