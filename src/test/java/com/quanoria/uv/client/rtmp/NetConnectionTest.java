/*
 * Tests NetConnection against a real RTMP server that is started once for the class and shared by
 * every test. The server publishes a 4-second file in a loop as live/test. The tests cover a
 * connect, a call and a close; a refused port; an unknown application; recording a played stream
 * to FLV; and publishing an FLV file. Events gathers status codes from a connection and its
 * streams into one queue in arrival order. Tests read that queue through next(), so each assertion
 * checks which code came and in what order.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class NetConnectionTest {

    /**
     * A wait loop that never sees its code keeps reading "none", so only this 90-second limit ends
     * such a test.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(90);

    private static NginxRtmp server;
    private static File media;

    /** Status codes and IO errors of a connection and its streams, in order. */
    static final class Events extends INetConnection.ListenerAdapter implements INetStream.IListener {
        /**
         * Events is added to both the connection and its streams, so one queue keeps the order
         * between connection events and stream events.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        @Override public void onNetStatus(INetConnection source, Map<String, Object> info) {
            // String.valueOf turns a missing code into the text "null" rather than a null element,
            // which a LinkedBlockingQueue would reject.
            queue.add(String.valueOf(info.get("code")));
        }

        @Override public void onIOError(INetConnection source, String text) {
            queue.add("IOError");
        }

        @Override public void onNetStatus(INetStream source, Map<String, Object> info) {
            queue.add(String.valueOf(info.get("code")));
        }

        String next() throws InterruptedException {
            // Waits up to 15 seconds for the next code; on timeout it gives "none", so a failed
            // assertEquals shows a readable value.
            String code = queue.poll(15, TimeUnit.SECONDS);
            return code == null ? "none" : code;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new NginxRtmp();
        media = server.media(4);
        // Starts looping this media as live/test, so playRecordsFlv has a live stream to play.
        server.publish(media, "test");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static NetConnection connect(Events events) throws Exception {
        NetConnection nc = new NetConnection();
        // The encoding and the listener are set before connect, so the first status code cannot be
        // missed.
        nc.objectEncoding(ObjectEncoding.AMF0);
        nc.addEventListener(events);
        nc.connect(server.url("live"));
        assertEquals(INetConnection.CONNECT_SUCCESS, events.next());
        return nc;
    }

    @Test
    public void connectsCallsAndCloses() throws Exception {
        Events events = new Events();
        NetConnection nc = connect(events);
        assertTrue(nc.connected());
        // A blocking queue lets the test wait up to 10 seconds for the responder's result.
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        nc.call("createStream", new Responder() {
            @Override public void onResult(Object result) {
                results.add(result);
            }
        });
        // A timeout gives null, which is not a Number, so it fails here too.
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof Number);
        nc.close();
        assertEquals(INetConnection.CONNECT_CLOSED, events.next());
        assertFalse(nc.connected());
    }

    @Test
    public void closedPortFails() throws Exception {
        int port;
        // Binding port 0 picks a free loopback port, and closing the socket right away leaves
        // nothing listening there when connect runs.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Events events = new Events();
        NetConnection nc = new NetConnection();
        nc.addEventListener(events);
        nc.connect("rtmp://127.0.0.1:" + port + "/live");
        // A refused connect must report IOError first and CONNECT_FAILED after it.
        assertEquals("IOError", events.next());
        assertEquals(INetConnection.CONNECT_FAILED, events.next());
        assertFalse(nc.connected());
    }

    @Test
    public void droppedBeforeConnectFails() throws Exception {
        // nginx-rtmp closes the socket of a connect to an unknown application without an answer.
        Events events = new Events();
        NetConnection nc = new NetConnection();
        nc.objectEncoding(ObjectEncoding.AMF0);
        // A short inactivity timeout ends the unanswered connect, so the failure comes within
        // next()'s 15-second wait.
        nc.configuration().put(INetConnection.Configuration.INACTIVITY_TIMEOUT, 2);
        nc.addEventListener(events);
        nc.connect(server.url("nosuchapp"));
        String code;
        // Skips zero or more IOError codes; the first other code must be CONNECT_FAILED, and
        // "none" fails the assert.
        while ((code = events.next()).equals("IOError")) {
            // the inactivity timeout
        }
        assertEquals(INetConnection.CONNECT_FAILED, code);
        assertFalse(nc.connected());
    }

    @Test
    public void playRecordsFlv() throws Exception {
        Events events = new Events();
        NetConnection nc = connect(events);
        File out = new File(server.dir, "recorded.flv");
        INetStream ns = nc.createNetStream();
        ns.addEventListener(events);
        // Plays live/test into an FLV writer at out.
        ns.play(new FlvVideo(out.getPath()), "test");
        while (!events.next().equals("NetStream.Play.Start")) {
        }
        // Records for about 3 seconds, then closes the stream and the connection before ffprobe
        // reads the file.
        Thread.sleep(3000);
        ns.close();
        nc.close();
        String codecs = server.probe(out.getPath());
        // The probe text is the failure message, so a missing codec shows what was found.
        assertTrue(codecs, codecs.contains("h264") && codecs.contains("aac"));
    }

    @Test
    public void publishesFlvFile() throws Exception {
        Events events = new Events();
        NetConnection nc = connect(events);
        INetStream ns = nc.createNetStream();
        ns.addEventListener(events);
        MediaStreamController controller = new MediaStreamController();
        ns.publish("pub", "live", controller);
        assertEquals("NetStream.Publish.Start", events.next());
        controller.play(new FlvFileMediaStream(media), -1);
        // ffprobe reads the stream back from the server while the controller is still feeding it.
        String codecs = server.probe(server.url("live/pub"));
        // The stream closes first, then the controller is released, then the connection closes.
        ns.close();
        controller.release();
        nc.close();
        assertTrue(codecs, codecs.contains("h264") && codecs.contains("aac"));
    }
}
