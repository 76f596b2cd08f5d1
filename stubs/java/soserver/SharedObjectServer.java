/*
 * Runs one daemon reader thread per client; each completed chunked message goes to onMessage, and
 * shared-object messages are applied under the server's lock. That lock guards sessions and
 * objects, and it is also taken when a session ends to release that client from every object.
 * Unlike a real media server, it keeps one namespace of objects for all connections, whatever
 * application they connected to, and holds persistent objects in memory only.
 */
package soserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a media server that keeps remote shared objects (no served RTMP server does): an
 * RTMP server on 127.0.0.1 with the handshake (S1 signed for digest clients), chunked messages, an
 * AMF0 answer to connect, and shared-object messages (types 19 and 16). Use, set, delete, send and clear are applied to the
 * objects it keeps and answered to every client that uses the object, as a media server does.
 * Values are kept as the AMF bytes the clients sent.
 */
public final class SharedObjectServer implements AutoCloseable {

    private final ServerSocket server;
    private final Set<Session> sessions = new LinkedHashSet<>();
    private final Map<String, SharedObject> objects = new HashMap<>();

    private static final class SharedObject {
        final Set<Session> users = new LinkedHashSet<>();
        final Map<String, byte[]> data = new LinkedHashMap<>();
        boolean persistent;
        int version;
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. */
    public SharedObjectServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "so-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Session s : sessions) {
                s.socket.close();
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Session s = new Session(server.accept());
                synchronized (this) {
                    sessions.add(s);
                }
                Thread t = new Thread(s, "so-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, int[]> headers = new HashMap<>(); // chunk stream id -> length, type, stream id
        final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
        int inChunkSize = 128;
        int soType = 19;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (Socket ignored = socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] c1 = new byte[1536];
                in.readUnsignedByte();
                in.readFully(c1);
                byte[] s1 = new byte[1536];
                new Random().nextBytes(s1);
                for (int i = 0; i < 8; i++) {
                    s1[i] = 0;
                }
                sign(s1);
                ByteArrayOutputStream hs = new ByteArrayOutputStream();
                hs.write(3);
                hs.write(s1);
                // S2 is C1 echoed unchanged, even for clients that sent a digest; a real server
                // signs S2 with a key derived from the client's digest.
                hs.write(c1);
                write(hs.toByteArray());
                in.readFully(new byte[1536]);
                // Only the chunk size is announced. A real media server also sends window
                // acknowledgement size and peer bandwidth messages and acknowledges the bytes it
                // receives, which this stub never does.
                send(2, 1, 0, new byte[] {0, 0, 16, 0}); // set chunk size 4096
                while (true) {
                    readChunk(in);
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                synchronized (SharedObjectServer.this) {
                    sessions.remove(this);
                    for (Map.Entry<String, SharedObject> e : new HashMap<>(objects).entrySet()) {
                        release(e.getKey(), e.getValue(), this);
                    }
                }
            }
        }

        private void readChunk(DataInputStream in) throws IOException {
            int b = in.readUnsignedByte();
            int fmt = b >> 6;
            int csid = b & 63;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
            }
            int[] h = headers.computeIfAbsent(csid, k -> new int[3]);
            int ts = 0;
            if (fmt < 3) {
                ts = readInt(in, 3);
            }
            if (fmt < 2) {
                h[0] = readInt(in, 3);
                h[1] = in.readUnsignedByte();
            }
            if (fmt == 0) {
                h[2] = Integer.reverseBytes(in.readInt());
            }
            if (ts == 0xFFFFFF) {
                in.readInt();
            }
            ByteArrayOutputStream body = partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
            byte[] chunk = new byte[Math.min(inChunkSize, h[0] - body.size())];
            in.readFully(chunk);
            body.write(chunk);
            if (body.size() == h[0]) {
                partial.remove(csid);
                onMessage(h[1], h[2], body.toByteArray());
            }
        }

        private void onMessage(int type, int streamId, byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            if (type == 1) {
                inChunkSize = in.readInt();
            } else if (type == 20 || type == 17) {
                if (type == 17) {
                    in.readUnsignedByte();
                }
                Object name = readValue(in);
                Object txn = readValue(in);
                // Only connect is answered; any other command, such as createStream, gets no reply
                // here, where a real server answers each with _result or _error.
                if ("connect".equals(name)) {
                    Object params = readValue(in);
                    Object enc = params instanceof Map ? ((Map<?, ?>) params).get("objectEncoding") : null;
                    Map<String, Object> props = new LinkedHashMap<>();
                    // These version and capability values are fixed, whatever the client asked.
                    props.put("fmsVer", "FMS/3,5,7,7009");
                    props.put("capabilities", 31.0);
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("level", "status");
                    info.put("code", "NetConnection.Connect.Success");
                    info.put("description", "Connection succeeded.");
                    info.put("objectEncoding", enc == null ? 0.0 : enc);
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    if (type == 17) {
                        reply.write(0);
                    }
                    DataOutputStream d = new DataOutputStream(reply);
                    writeValue(d, "_result");
                    writeValue(d, txn);
                    writeValue(d, props);
                    writeValue(d, info);
                    send(3, type, streamId, reply.toByteArray());
                }
            } else if (type == 19 || type == 16) {
                if (type == 16) {
                    in.readUnsignedByte();
                }
                soType = type;
                String name = readString(in);
                in.readInt();
                boolean persistent = in.readInt() == 2;
                in.readInt();
                synchronized (SharedObjectServer.this) {
                    onSharedObject(this, name, persistent, in);
                }
            }
        }

        private synchronized void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** Writes one message in chunks of 4096 bytes. */
        synchronized void send(int csid, int type, int streamId, byte[] body) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.write(csid);
            writeInt(d, 0, 3);
            writeInt(d, body.length, 3);
            d.write(type);
            d.writeInt(Integer.reverseBytes(streamId));
            for (int off = 0; off < body.length; off += 4096) {
                if (off > 0) {
                    d.write(0xC0 | csid);
                }
                d.write(body, off, Math.min(4096, body.length - off));
            }
            write(o.toByteArray());
        }
    }

    /** Applies the events of one client's message and answers each user of the object. */
    private void onSharedObject(Session from, String name, boolean persistent, DataInputStream in) throws IOException {
        SharedObject so = objects.computeIfAbsent(name, k -> new SharedObject());
        so.persistent = persistent;
        Map<Session, ByteArrayOutputStream> replies = new LinkedHashMap<>();
        while (in.available() > 0) {
            int type = in.readUnsignedByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            DataInputStream b = new DataInputStream(new java.io.ByteArrayInputStream(body));
            switch (type) {
            case 1: // use: use success, clear, then the data
                so.users.add(from);
                event(replies, from, 11, new byte[0]);
                event(replies, from, 8, new byte[0]);
                for (byte[] change : so.data.values()) {
                    event(replies, from, 4, change);
                }
                break;
            case 2: // release
                release(name, so, from);
                break;
            case 3: { // request change: success to the sender, change to the others
                String key = readString(b);
                so.data.put(key, body);
                so.version++;
                for (Session s : so.users) {
                    event(replies, s, s == from ? 5 : 4, s == from ? stringBytes(key) : body);
                }
                break;
            }
            case 10: // request remove
                if (so.data.remove(readString(b)) != null) {
                    so.version++;
                    for (Session s : so.users) {
                        event(replies, s, 9, body);
                    }
                }
                break;
            case 6: // send: to every user
                for (Session s : so.users) {
                    event(replies, s, 6, body);
                }
                break;
            case 8: // clear
                so.data.clear();
                so.version++;
                for (Session s : so.users) {
                    event(replies, s, 8, new byte[0]);
                }
                break;
            default:
                break;
            }
        }
        for (Map.Entry<Session, ByteArrayOutputStream> e : replies.entrySet()) {
            Session s = e.getKey();
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(m);
            if (s.soType == 16) {
                d.write(0);
            }
            d.write(stringBytes(name));
            d.writeInt(so.version);
            d.writeInt(persistent ? 2 : 0);
            d.writeInt(0);
            e.getValue().writeTo(d);
            try {
                s.send(4, s.soType, 0, m.toByteArray());
            } catch (IOException ex) {
                // that client has gone; its reader thread ends the session
            }
        }
    }

    private void release(String name, SharedObject so, Session s) {
        // Persistent objects outlive their last user only while this process runs; a real media
        // server also stores them on disk.
        if (so.users.remove(s) && so.users.isEmpty() && !so.persistent) {
            objects.remove(name);
        }
    }

    private static void event(Map<Session, ByteArrayOutputStream> replies, Session s, int type, byte[] body)
            throws IOException {
        DataOutputStream d = new DataOutputStream(replies.computeIfAbsent(s, k -> new ByteArrayOutputStream()));
        d.write(type);
        d.writeInt(body.length);
        d.write(body);
    }

    /** Puts the server's digest into S1 (first scheme), for clients that run the digest handshake. */
    private static void sign(byte[] s1) throws IOException {
        int offset = ((s1[8] & 255) + (s1[9] & 255) + (s1[10] & 255) + (s1[11] & 255)) % 728 + 12;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            mac.update(s1, 0, offset);
            mac.update(s1, offset + 32, s1.length - offset - 32);
            System.arraycopy(mac.doFinal(), 0, s1, offset, 32);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static int readInt(DataInputStream in, int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | in.readUnsignedByte();
        }
        return v;
    }

    private static void writeInt(DataOutputStream d, int v, int n) throws IOException {
        for (int i = n - 1; i >= 0; i--) {
            d.write(v >> (8 * i));
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] stringBytes(String s) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        new DataOutputStream(o).writeUTF(s);
        return o.toByteArray();
    }

    /** Reads the AMF0 values a connect command holds. */
    private static Object readValue(DataInputStream in) throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
        case 0:
            return in.readDouble();
        case 1:
            return in.readBoolean();
        case 2:
            return readString(in);
        case 3:
        case 8:
            if (marker == 8) {
                in.readInt();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key = readString(in); !key.isEmpty() || in.readUnsignedByte() != 9; key = readString(in)) {
                map.put(key, readValue(in));
            }
            return map;
        case 5:
        case 6:
            return null;
        default:
            // Markers not listed, such as dates, strict arrays or the switch to AMF3, end the
            // session here, where a real server reads them.
            throw new IOException("AMF0 marker " + marker + " not handled");
        }
    }

    private static void writeValue(DataOutputStream d, Object v) throws IOException {
        if (v instanceof Number) {
            d.write(0);
            d.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof String) {
            d.write(2);
            d.writeUTF((String) v);
        } else if (v instanceof Map) {
            d.write(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                d.writeUTF((String) e.getKey());
                writeValue(d, e.getValue());
            }
            d.write(new byte[] {0, 0, 9});
        } else {
            d.write(5);
        }
    }
}
