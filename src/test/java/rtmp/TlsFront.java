package rtmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Debian's socat as a TLS front end on 127.0.0.1 before a local port, with a certificate made by openssl. */
public final class TlsFront implements AutoCloseable {

    public final int port;
    /** Trusts this front end's certificate. */
    public final SSLContext context;
    private final Process process;

    public TlsFront(int upstreamPort) throws Exception {
        File dir = Files.createTempDirectory("tls-front").toFile();
        File cert = new File(dir, "c.pem"), key = new File(dir, "k.pem");
        // -nodes leaves the key unencrypted, so socat can read it without a passphrase.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=127.0.0.1", "-keyout", key.getPath(), "-out", cert.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start();
        if (openssl.waitFor() != 0)
            throw new IOException("openssl failed");
        // Port 0 lets the system pick a free port; the socket is closed before socat binds it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        // fork serves each client in its own child, and verify=0 asks no certificate of the
        // client.
        process = new ProcessBuilder("socat", "OPENSSL-LISTEN:" + port + ",bind=127.0.0.1,reuseaddr,fork,verify=0,cert="
                + cert + ",key=" + key, "TCP:127.0.0.1:" + upstreamPort).redirectErrorStream(true)
                .redirectOutput(new File(dir, "socat.log")).start();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) starts an empty keystore that holds only this certificate.
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(cert)) {
            trusted.setCertificateEntry("front", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // Polls every 25 ms for up to about 200 tries (roughly 5 s), and gives up early if socat
        // has exited.
        for (int i = 0;; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i > 200 || !process.isAlive())
                    throw new IOException("socat did not start");
                Thread.sleep(25);
            }
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits up to 5 s for socat to exit; a timeout is not reported.
        process.waitFor(5, TimeUnit.SECONDS);
    }
}
