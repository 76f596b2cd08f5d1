/*
 * Tests remote shared objects through a SharedObjectServer that is created fresh for each test.
 * use() connects a NetConnection with a given object encoding, opens the shared object "room", and
 * waits for its first two changes before returning it. Each object's changes go into a queue that
 * the test reads in order through next(). The last test drives SharedObjectSession directly, with
 * no connection at all.
 */
package com.quanoria.uv.client.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.quanoria.uv.ObjectEncoding;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import rtmp.NetConnectionApi;
import rtmp.SharedObjectMessage;
import rtmp.SharedObjectSession;
import soserver.SharedObjectServer;

/** Remote shared objects: two connections to the stand-in server use the same object. */
public class SharedObjectTest {
    private SharedObjectServer server;
    /**
     * Every connection made by use() is recorded, so stop() closes each one before closing the
     * server.
     */
    private final List<INetConnection> connections = new ArrayList<>();

    /** The client object whose methods the server's send() calls. */
    public static final class Receiver {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public void greet(String who, Number times) {
            // Joins the name and the whole count, for example "bob" and 2 give "bob2".
            calls.add(who + times.intValue());
        }
    }

    @Before
    public void start() throws Exception {
        server = new SharedObjectServer(0);
    }

    @After
    public void stop() throws Exception {
        for (INetConnection nc : connections) {
            nc.close();
        }
        server.close();
    }

    private ISharedObject use(ObjectEncoding encoding, BlockingQueue<ISharedObject.Change> changes) throws Exception {
        BlockingQueue<Object> codes = new LinkedBlockingQueue<>();
        NetConnection nc = new NetConnection();
        // Recorded before connecting, so the connection is closed even if the connect assertion
        // fails.
        connections.add(nc);
        nc.objectEncoding(encoding);
        nc.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                codes.add(info.get("code"));
            }
        });
        nc.connect("rtmp://127.0.0.1:" + server.getPort() + "/app");
        // poll gives null after 10 seconds, which fails this comparison.
        assertEquals(INetConnection.CONNECT_SUCCESS, codes.poll(10, TimeUnit.SECONDS));
        ISharedObject so = nc.createSharedObject("room", false);
        // All changes of a batch are queued, in their list order.
        so.addEventListener((source, list) -> changes.addAll(list));
        so.connect();
        // A fresh connect first yields a change with code 0 and then one with code 1; only after
        // these do property changes arrive.
        assertEquals(0, next(changes).code);
        assertEquals(1, next(changes).code);
        return so;
    }

    private static ISharedObject.Change next(BlockingQueue<ISharedObject.Change> changes) throws Exception {
        // Waits up to 10 seconds and fails with a message instead of returning null.
        ISharedObject.Change change = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull("no change arrived", change);
        return change;
    }

    private static void assertChange(ISharedObject.Change c, String name, Object oldValue, Object newValue) {
        // These tests expect code 2 on every property change.
        assertEquals(2, c.code);
        assertEquals(name, c.name);
        assertEquals(oldValue, c.oldValue);
        assertEquals(newValue, c.newValue);
    }

    @Test
    public void setDeleteAndSendReachTheOtherClient() throws Exception {
        BlockingQueue<ISharedObject.Change> ca = new LinkedBlockingQueue<>();
        BlockingQueue<ISharedObject.Change> cb = new LinkedBlockingQueue<>();
        // a uses AMF3 and b uses AMF0, so updates cross encodings.
        ISharedObject a = use(ObjectEncoding.AMF3, ca);
        a.setProperty("topic", "news");
        // The client that sets a property is told of its own change.
        assertChange(next(ca), "topic", null, "news");
        assertEquals(1, ((SharedObject) a).getVersion());

        ISharedObject b = use(ObjectEncoding.AMF0, cb);
        // b joins after topic was set and receives it as a change from null.
        assertChange(next(cb), "topic", null, "news");
        b.setProperty("mood", "calm");
        assertChange(next(ca), "mood", null, "calm");
        assertChange(next(cb), "mood", null, "calm");
        assertEquals("calm", a.data().get("mood"));

        // b's own client object has no greet(): that call is dropped and b stays in step
        Receiver ra = new Receiver();
        // Only a has a client object with greet.
        a.client(ra);
        // Sent by b and run on a's Receiver with "bob" and 2, giving "bob2".
        b.send("greet", "bob", 2);
        assertEquals("bob2", ra.calls.poll(10, TimeUnit.SECONDS));

        // Setting null deletes the property: both sides see news change to null, and b's data
        // loses the key.
        a.setProperty("topic", null);
        assertChange(next(ca), "topic", "news", null);
        assertChange(next(cb), "topic", "news", null);
        assertFalse(b.data().containsKey("topic"));
        // Two sets and one delete leave version 3.
        assertEquals(3, ((SharedObject) b).getVersion());
    }

    @Test
    public void aSharedObjectOfAConnectionNotConnectedReportsCallFailed() {
        List<Object> codes = new ArrayList<>();
        NetConnection nc = new NetConnection();
        nc.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                codes.add(info.get("code"));
            }
        });
        nc.createSharedObject("room", false).connect();
        // The list must hold CALL_FAILED and nothing else.
        assertEquals(List.of(INetConnection.CALL_FAILED), codes);
    }

    @Test
    public void aSessionWithoutAnObjectAppliesCallsAndRemovals() {
        List<ISharedObject.Change> changes = new ArrayList<>();
        List<Object> calls = new ArrayList<>();
        NetConnectionApi.ChangeHandler handler = changes::addAll;
        // The session has no object, and the last argument ignores any outgoing message.
        SharedObjectSession session = new SharedObjectSession("room", false, handler, message -> { });
        // Records the call target, the method name and the first argument of every invoked method.
        session.setMethodInvoker((target, method, callback, args) -> calls.add(List.of(target, method, args[0])));
        SharedObjectMessage update = new SharedObjectMessage("room", 1, false);
        update.events.add(new SharedObjectMessage.Event(4, "mood", null));
        update.events.add(new SharedObjectMessage.Event(6, "greet", new Object[] { "bob" }));
        update.events.add(new SharedObjectMessage.Event(9, "mood", null));
        session.applyUpdate(update);
        // With no object, the handler itself is passed as the call target for greet.
        assertEquals(List.of(List.of(handler, "greet", "bob")), calls);
        assertEquals(2, changes.size());
        // The second change is for mood, and its old and new values are both null.
        assertChange(changes.get(1), "mood", null, null); // the removed value was null
        assertEquals("SharedObjectMessage [null,0,false,null]", new SharedObjectMessage().toString());
    }
}
