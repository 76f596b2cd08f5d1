package rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import org.junit.Test;

/** The handshake and the plain RTMP connection. */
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
}
