package rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.NginxRtmp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;

/** The handshakes, and the plain RTMP connection against nginx-rtmp. */
public class RtmpConnectionTest {

    private static String handshakeFailure(boolean digest, byte[] server) {
        try {
            SessionStateFactory.create(digest, false, new ByteArrayInputStream(server), new ByteArrayOutputStream(), 200, null);
            fail();
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void handshakeFailsOnWrongTypeMissingDigestOrSilence() {
        byte[] server = new byte[1 + 2 * 1536];
        new Random(1).nextBytes(server);
        server[0] = 6;
        assertEquals("Handshake phase failure: Unexpected handshake type 6", handshakeFailure(false, server));
        server[0] = 3;
        assertEquals("Handshake phase failure: Server digest not found", handshakeFailure(true, server));
        assertEquals("Handshake phase failure: Timeout expired!", handshakeFailure(false, new byte[0]));
    }

    /**
     * Connects over the scheme to the port, runs the handshake, sends an AMF0 connect to "live" and
     * returns its answer, once a createStream call has got its result too. The listener does a NetConnection's part: it takes the server's chunk size.
     */
    static CommandMessage connect(String scheme, int port, boolean digest, Map<String, Object> options) throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        RtmpProtocol protocol = new RtmpProtocol(ObjectEncoding.AMF0, new int[] { 2, 3, 4, 5 }, 0, 0);
        BlockingQueue<CommandMessage> answers = new LinkedBlockingQueue<>();
        protocol.setListener(new RtmpHandler.NullRtmpListener() {
            @Override public void onSetChunkSize(int ts, int chunkSize) { protocol.setIncomingChunkSize(chunkSize); }
            @Override public void onCommand(int ts, int stream, CommandMessage c) { answers.add(c); }
        });
        try {
            protocol.connect(new RtmpConnectionFactory(executor).create(scheme, "127.0.0.1", port, options));
            protocol.handshake(digest, null);
            String tcUrl = "rtmp://127.0.0.1:" + port + "/live";
            protocol.sendCallbackEncoded(0, 0, new CommandMessage(1, "connect", RtmpObjects.createConnectParams("live", false,
                    null, null, tcUrl, "LNX 9,0,124,2", 252, 3575, 1, 239, ObjectEncoding.AMF0), null), ObjectEncoding.AMF0);
            CommandMessage connected = answers.poll(10, TimeUnit.SECONDS);
            protocol.sendCallbackEncoded(0, 0, new CommandMessage(2, "createStream", null, null), ObjectEncoding.AMF0);
            CommandMessage created = answers.poll(10, TimeUnit.SECONDS);
            return created == null || !"_result".equals(created.name) || created.transactionId != 2 ? null : connected;
        } finally {
            protocol.setClientId(null);
            executor.shutdown();
        }
    }

    static void assertConnected(CommandMessage answer) {
        assertNotNull(answer);
        assertEquals("_result", answer.name);
        assertEquals("NetConnection.Connect.Success", ((Map<?, ?>) answer.arguments).get("code"));
    }

    @Test
    public void simpleAndDigestHandshakeThenConnectToNginx() throws Exception {
        try (NginxRtmp nginx = new NginxRtmp()) {
            assertConnected(connect("rtmp", nginx.port, false, new HashMap<>()));
            assertConnected(connect("rtmp", nginx.port, true, new HashMap<>()));
        }
    }

    @Test
    public void rtmpsWithoutContextAndRefusedConnectFail() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            new RtmpConnectionFactory(executor).create("rtmps", "127.0.0.1", 1, new HashMap<>());
            fail("rtmps fell back to plain rtmp");
        } catch (IllegalArgumentException expected) {
        }
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        SocketTransport transport = new SocketTransport(executor, new HashMap<>(), "127.0.0.1", port, new TrafficCounter());
        try {
            transport.connect(null);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(transport.isConnected());
        executor.shutdown();
    }

    /** One HTTP request: its request line; the headers and body are read past. */
    private static String request(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n"))
            head.append((char) in.read());
        Matcher length = Pattern.compile("(?i)Content-Length: *(\\d+)").matcher(head);
        in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
        return head.substring(0, head.indexOf("\r\n"));
    }

    @Test(timeout = 20000)
    public void rtmptSessionIdArrivingInTwoPiecesIsReadWhole() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    requests.add(request(s.getInputStream()));
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nsess".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(300);
                    out.write("ion42\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    requests.add(request(s.getInputStream()));
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n\u0001".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(300);
                } catch (Exception e) {
                    requests.add(e.toString());
                }
            });
            peer.start();
            new RtmpConnectionFactory(executor).create("rtmpt", "127.0.0.1", server.getLocalPort(), new HashMap<>())
                    .setConnectionListener(new RtmpConnection.NullConnectionListener());
            peer.join();
        } finally {
            executor.shutdown();
        }
        assertTrue(requests.toString(), requests.get(1).contains("/idle/session42/0 "));
    }

    @Test(timeout = 60000)
    public void serverSslSocketKeepsDataSentWithTheLastHandshakeMessage() throws Exception {
        File store = new File(Files.createTempDirectory("ssl-server").toFile(), "k.p12");
        TestMedia.run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass",
                "secret", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=127.0.0.1");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        ExecutorService client = Executors.newSingleThreadExecutor();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<byte[]> echoed = client.submit(() -> {
                try (Socket s = context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                    s.getOutputStream().write(new byte[] { 1, 2, 3 });
                    s.getOutputStream().flush();
                    byte[] got = s.getInputStream().readNBytes(3);
                    byte[] big = new byte[16340 + 16384];
                    big[big.length - 1] = 7;
                    s.getOutputStream().write(big, 0, 16340);
                    s.getOutputStream().write(big, 16340, 16384);
                    s.getOutputStream().flush();
                    return got;
                }
            });
            try (SslSocket socket = new SslSocket(server.accept(), context.createSSLEngine())) {
                byte[] got = new byte[3];
                for (int n = 0; n < 3;)
                    n += socket.getInputStream().read(got, n, 3 - n);
                socket.getOutputStream().write(got);
                socket.getOutputStream().flush();
                // Two records that overfill the 32 KB raw buffer, read once both are there: the
                // second one's start is kept and the rest of it read.
                Thread.sleep(1000);
                byte[] big = socket.getInputStream().readNBytes(16340 + 16384);
                assertEquals(16340 + 16384, big.length);
                assertEquals(7, big[big.length - 1]);
            }
            assertArrayEquals(new byte[] { 1, 2, 3 }, echoed.get());
        } finally {
            client.shutdownNow();
        }
    }

    @Test(timeout = 20000)
    public void httpTunnelReadsTheAnswerOfEachOfTwoQuickWrites() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String[] sent = { "AB", "CD" };
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            byte[] answer = (path.startsWith("/open") ? "sid\n" : path.startsWith("/send")
                    ? "\u0001" + sent[Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 1] : "\u0001")
                    .getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        StringBuffer heard = new StringBuffer();
        try {
            Map<String, Object> options = new HashMap<>();
            options.put("rtmptUseHttpUrlConnection", true);
            RtmpConnection c = new RtmpConnectionFactory(executor).create("rtmpt", "127.0.0.1",
                    server.getAddress().getPort(), options);
            c.setConnectionListener(new RtmpConnection.NullConnectionListener() {
                @Override public void onInputReady(InputStream in, int length) {
                    try {
                        heard.append(new String(in.readNBytes(length), StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        heard.append(e);
                    }
                }
            });
            c.getOutputStream().write(new byte[] { 1, 2 });
            c.getOutputStream().write(new byte[] { 3, 4 });
            c.start();
            while (heard.length() < 4)
                Thread.sleep(50);
            assertEquals("ABCD", heard.toString());
        } finally {
            executor.shutdownNow();
            server.stop(0);
        }
    }
}
