package rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.NginxRtmp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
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
            @Override public void onPing(int ts, int chunkSize) { protocol.setPeerBandwidth(chunkSize); }
            @Override public void onCommandEcho(int ts, int stream, CommandMessage c) { answers.add(c); }
        });
        try {
            protocol.connect(new RtmpConnectionFactory(executor).create(scheme, "127.0.0.1", port, options));
            protocol.sendCommandObject(digest, null);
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
}
