/*
 * Integration test of NetConnection over rtmps, rtmpt, rtmpe, rtmpte and rtmps over HTTP
 * tunnelling, all in front of one NginxRtmp server that publishes a stream named "test".
 * startServers builds a chain: an RTMPE server and an RTMPT gateway over the plain server, a
 * second gateway over the RTMPE server, and TLS fronts over the plain server and over the plain
 * gateway. connect and close are shared by both tests: they check the connect and close events and
 * that a createStream call returns a number. The static servers are shared by every test and
 * closed once at the end.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import rtmp.TlsFront;
import rtmpe.RtmpeServer;
import rtmpt.RtmptGateway;

/** NetConnection over each scheme, through the stand-ins and socat before nginx-rtmp. */
public class NetConnectionSchemesTest {

    private static NginxRtmp server;
    private static RtmpeServer rtmpe;
    /**
     * gateway tunnels to the plain server, while encryptedGateway tunnels to the RTMPE server so
     * rtmpte can be exercised.
     */
    private static RtmptGateway gateway, encryptedGateway;
    /**
     * tls fronts the plain server, while tlsGateway fronts the plain gateway for TLS over
     * tunnelling.
     */
    private static TlsFront tls, tlsGateway;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new NginxRtmp();
        server.publish(server.media(4), "test");
        rtmpe = new RtmpeServer(server.port);
        gateway = new RtmptGateway(server.port);
        encryptedGateway = new RtmptGateway(rtmpe.getPort());
        tls = new TlsFront(server.port);
        tlsGateway = new TlsFront(gateway.getPort());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Closed in reverse order of creation, so each front goes down before the server it
        // forwards to.
        for (AutoCloseable c : new AutoCloseable[] { tlsGateway, tls, encryptedGateway, gateway, rtmpe, server })
            c.close();
    }

    /** Connects, checks that a call gets its result, and returns the connection. */
    private static NetConnection connect(String scheme, int port, NetConnectionTest.Events events, Object... options)
            throws Exception {
        NetConnection nc = new NetConnection();
        // AMF0 is set before connecting, so the createStream call below is encoded in AMF0.
        nc.objectEncoding(ObjectEncoding.AMF0);
        // options holds flat key/value pairs put into the configuration; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < options.length; i += 2)
            nc.configuration().put((String) options[i], options[i + 1]);
        nc.addEventListener(events);
        nc.connect(scheme + "://127.0.0.1:" + port + "/live");
        // The first event must be a successful connect; the scheme labels a failure.
        assertEquals(scheme, INetConnection.CONNECT_SUCCESS, events.next());
        // The responder runs on another thread, so the result comes back through a queue; a 10 s
        // timeout gives null and fails the Number check.
        BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        nc.call("createStream", new Responder() {
            @Override public void onResult(Object result) {
                results.add(result);
            }
        });
        assertTrue(scheme, results.poll(10, TimeUnit.SECONDS) instanceof Number);
        return nc;
    }

    private static void close(NetConnection nc, NetConnectionTest.Events events) throws Exception {
        nc.close();
        // The next event after close must be CONNECT_CLOSED, which also keeps a reused events
        // object in step.
        assertEquals(INetConnection.CONNECT_CLOSED, events.next());
    }

    @Test
    public void rtmpsAndRtmptPlayIntoFlvVideo() throws Exception {
        // Each row holds a scheme, a port and then option pairs; the rtmpt row has none, so
        // copyOfRange gives an empty array.
        Object[][] ways = { { "rtmps", tls.port, "rtmpsSSLContext", tls.context }, { "rtmpt", gateway.getPort() } };
        for (Object[] way : ways) {
            NetConnectionTest.Events events = new NetConnectionTest.Events();
            NetConnection nc = connect((String) way[0], (Integer) way[1], events, Arrays.copyOfRange(way, 2, way.length));
            File out = new File(server.dir, way[0] + ".flv");
            INetStream ns = nc.createNetStream();
            ns.addEventListener(events);
            ns.play(new FlvVideo(out.getPath()), "test");
            // Discards earlier events until the stream reports that play has started.
            while (!events.next().equals("NetStream.Play.Start")) {
            }
            // Two seconds of the stream are written to the FLV file before the stream and the
            // connection are closed.
            Thread.sleep(2000);
            ns.close();
            close(nc, events);
            // The probe output for the file must name both h264 and aac.
            String codecs = server.probe(out.getPath());
            assertTrue(way[0] + ": " + codecs, codecs.contains("h264") && codecs.contains("aac"));
        }
    }

    @Test
    public void rtmpeRtmpteAndTunnelledRtmpsConnectAndCall() throws Exception {
        NetConnectionTest.Events events = new NetConnectionTest.Events();
        // One events object serves all three connections, since each close consumes its own CLOSED
        // event.
        close(connect("rtmpe", rtmpe.getPort(), events), events);
        // What the client sent must differ from what crossed the wire, which shows that RTMPE
        // encrypted the bytes.
        assertFalse(Arrays.equals(rtmpe.plainBytes, rtmpe.wireBytes));
        close(connect("rtmpte", encryptedGateway.getPort(), events, "rtmptUseHttpUrlConnection", true,
                "rtmptEnableFcsIdent", true), events);
        // rtmpsBasedOnRtmp set to false sends this rtmps connection to tlsGateway, which fronts
        // the HTTP tunnel instead of the plain server.
        close(connect("rtmps", tlsGateway.port, events, "rtmpsSSLContext", tlsGateway.context, "rtmpsBasedOnRtmp", false,
                "rtmptPipelining", true), events);
    }
}
