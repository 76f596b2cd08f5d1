package rtmpt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a media server's RTMPT tunnel (nothing served speaks RTMPT): HTTP on 127.0.0.1 in
 * front of a plain RTMP server (nginx-rtmp). POST /open/1 opens a socket to the server and answers
 * the session id; /send/SID/N writes the body to it; /send and /idle answer a poll byte and the bytes
 * the server has sent meanwhile; /close/SID/N closes it. Anything else (such as /fcs/ident2) is 404.
 */
public final class RtmptGateway implements AutoCloseable {

    private final HttpServer server;
    private final int upstreamPort;
    private final Map<String, Socket> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public RtmptGateway(int upstreamPort) throws IOException {
        this.upstreamPort = upstreamPort;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        for (Socket s : sessions.values())
            s.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String command = path.length > 1 ? path[1] : "";
        Socket socket = path.length > 2 ? sessions.get(path[2]) : null;
        byte[] reply;
        if (command.equals("open")) {
            String id = Integer.toString(ids.incrementAndGet());
            sessions.put(id, new Socket("127.0.0.1", upstreamPort));
            reply = (id + "\n").getBytes(StandardCharsets.US_ASCII);
        } else if (socket != null && (command.equals("send") || command.equals("idle"))) {
            if (command.equals("send")) {
                socket.getOutputStream().write(body);
                socket.getOutputStream().flush();
            }
            reply = poll(socket.getInputStream(), command.equals("send") ? 300 : 0);
        } else if (socket != null && command.equals("close")) {
            sessions.remove(path[2]).close();
            reply = new byte[] { 0 };
        } else {
            reply = "Not found".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(404, reply.length);
            send(exchange, reply);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-fcs");
        exchange.sendResponseHeaders(200, reply.length);
        send(exchange, reply);
    }

    /**
     * A poll byte and what the server has sent: after a send it waits up to waitMs for the answer,
     * and it takes more bytes while they keep coming.
     */
    private static byte[] poll(InputStream in, long waitMs) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The poll byte is always 1 here, unlike RTMPT servers, which raise it while a session
        // stays idle so that the client polls less often.
        reply.write(1);
        long end = System.currentTimeMillis() + waitMs;
        for (int n; (n = in.available()) > 0 || System.currentTimeMillis() < end;) {
            if (n == 0) {
                sleep(5);
                continue;
            }
            byte[] bytes = new byte[n];
            new DataInputStream(in).readFully(bytes);
            reply.write(bytes);
            end = System.currentTimeMillis() + 20;
        }
        return reply.toByteArray();
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, byte[] reply) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
