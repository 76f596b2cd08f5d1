/*
 * Accepts each client on its own daemon thread and opens a separate plain RTMP connection upstream
 * for it; after the handshake, two relay threads per session move the bytes, one deciphering what
 * the client sends and one ciphering the answers. Unlike a real RTMPE-capable media server, it
 * plays nothing itself and exposes the first client bytes through public fields.
 */
package rtmpe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a media server that speaks RTMPE (nginx-rtmp does not, and Debian's rtmpsrv binds a
 * fixed public port): on 127.0.0.1 it answers the encrypted handshake (type 6: digests, Diffie-Hellman
 * 1024 keys in C1/S1, two RC4 ciphers) and then relays the deciphered chunk stream to a plain RTMP
 * server (nginx-rtmp), after its own simple handshake there, and ciphers the answers.
 */
public final class RtmpeServer implements AutoCloseable {

    private static final int SIZE = 1536;
    private static final byte[] TAIL = {
        (byte) 0xF0, (byte) 0xEE, (byte) 0xC2, (byte) 0x4A, (byte) 0x80, (byte) 0x68, (byte) 0xBE, (byte) 0xE8,
        (byte) 0x2E, (byte) 0x00, (byte) 0xD0, (byte) 0xD1, (byte) 0x02, (byte) 0x9E, (byte) 0x7E, (byte) 0x57,
        (byte) 0x6E, (byte) 0xEC, (byte) 0x5D, (byte) 0x2D, (byte) 0x29, (byte) 0x80, (byte) 0x6F, (byte) 0xAB,
        (byte) 0x93, (byte) 0xB8, (byte) 0xE6, (byte) 0x36, (byte) 0xCF, (byte) 0xEB, (byte) 0x31, (byte) 0xAE };
    private static final byte[] PLAYER = join("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), TAIL);
    private static final byte[] SERVER = join("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), TAIL);
    private static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
        + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    private final ServerSocket server;
    private final int upstreamPort;
    private final SecureRandom random = new SecureRandom();
    /** The first bytes a client sent after its handshake, as they came over the wire and deciphered. */
    public volatile byte[] wireBytes, plainBytes;

    public RtmpeServer(int upstreamPort) throws IOException {
        this.upstreamPort = upstreamPort;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "rtmpe-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "rtmpe-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; Socket up = new Socket("127.0.0.1", upstreamPort)) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            // Only handshake type 6 is answered here; any other first byte ends the session with
            // no reply, whereas a media server that offers RTMPE also takes the plain type 3
            // handshake.
            if (in.read() != 6)
                return;
            byte[] c1 = new byte[SIZE];
            in.readFully(c1);
            int scheme = verify(c1, 772, PLAYER, 30) ? 772 : 8;
            if (!verify(c1, scheme, PLAYER, 30))
                return;
            byte[] clientKey = Arrays.copyOfRange(c1, dhOffset(c1, scheme), dhOffset(c1, scheme) + 128);
            byte[] clientDigest = Arrays.copyOfRange(c1, digestOffset(c1, scheme), digestOffset(c1, scheme) + 32);

            BigInteger x = new BigInteger(1024, random);
            byte[] s1 = new byte[SIZE];
            random.nextBytes(s1);
            System.arraycopy(new byte[] { 0, 0, 0, 0, 3, 5, 1, 1 }, 0, s1, 0, 8);
            byte[] serverKey = unsigned128(BigInteger.TWO.modPow(x, P));
            System.arraycopy(serverKey, 0, s1, dhOffset(s1, scheme), 128);
            int d = digestOffset(s1, scheme);
            System.arraycopy(digest(s1, d, Arrays.copyOf(SERVER, 36)), 0, s1, d, 32);
            byte[] s2 = new byte[SIZE];
            random.nextBytes(s2);
            byte[] key = hmac(SERVER, clientDigest, 0, 32);
            System.arraycopy(hmac(key, s2, 0, SIZE - 32), 0, s2, SIZE - 32, 32);
            out.write(6);
            out.write(s1);
            out.write(s2);
            out.flush();
            in.readFully(new byte[SIZE]);

            byte[] secret = unsigned128(new BigInteger(1, clientKey).modPow(x, P));
            Cipher fromClient = rc4(hmac(secret, serverKey, 0, 128));
            Cipher toClient = rc4(hmac(secret, clientKey, 0, 128));

            InputStream upIn = up.getInputStream();
            OutputStream upOut = up.getOutputStream();
            upOut.write(3);
            upOut.write(new byte[SIZE]);
            upOut.flush();
            byte[] answer = new byte[1 + 2 * SIZE];
            new DataInputStream(upIn).readFully(answer);
            upOut.write(answer, 1, SIZE);
            upOut.flush();

            Thread back = new Thread(() -> relay(upIn, out, toClient, false), "rtmpe-relay");
            back.setDaemon(true);
            back.start();
            relay(in, upOut, fromClient, true);
        } catch (IOException | GeneralSecurityException e) {
            // the session ends
        }
    }

    private void relay(InputStream from, OutputStream to, Cipher cipher, boolean fromClient) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = from.read(buf)) > 0;) {
                byte[] done = cipher.update(buf, 0, n);
                // This recording hook has no counterpart in a real server: only the first read
                // from the client is kept, however many bytes that read holds.
                if (fromClient && wireBytes == null) {
                    wireBytes = Arrays.copyOf(buf, n);
                    plainBytes = done;
                }
                to.write(done);
                to.flush();
            }
        } catch (IOException e) {
            // the peer closed
        } finally {
            try {
                to.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static Cipher rc4(byte[] hmac) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hmac, 0, 16, "ARCFOUR"));
        cipher.update(new byte[SIZE]);
        return cipher;
    }

    private static int sum(byte[] b, int at) {
        return (b[at] & 0xFF) + (b[at + 1] & 0xFF) + (b[at + 2] & 0xFF) + (b[at + 3] & 0xFF);
    }

    private static int digestOffset(byte[] b, int base) {
        return sum(b, base) % 728 + base + 4;
    }

    private static int dhOffset(byte[] b, int base) {
        return base == 8 ? sum(b, 1532) % 632 + 772 : sum(b, 768) % 632 + 8;
    }

    private static boolean verify(byte[] b, int base, byte[] key, int keyLength) {
        int d = digestOffset(b, base);
        return Arrays.equals(digest(b, d, Arrays.copyOf(key, keyLength)), Arrays.copyOfRange(b, d, d + 32));
    }

    private static byte[] digest(byte[] b, int at, byte[] key) {
        byte[] rest = join(Arrays.copyOf(b, at), Arrays.copyOfRange(b, at + 32, b.length));
        return hmac(key, rest, 0, rest.length);
    }

    private static byte[] hmac(byte[] key, byte[] data, int off, int len) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, off, len);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned128(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[128];
        int n = Math.min(b.length, 128);
        System.arraycopy(b, b.length - n, r, 128 - n, n);
        return r;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
