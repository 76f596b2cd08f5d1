/*
 * Checks that UrlInfo.parseUrl splits an RTMP URL into protocol, credentials, host, port,
 * application, instance, scope and query, and that toString rebuilds it exactly. It also checks
 * that getUrlWithoutAuthorization drops the user part, that missing parts take the caller's port
 * and UrlInfo's defaults, and that malformed URLs raise IllegalArgumentException.
 */
package com.quanoria.uv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UrlInfoTest {

    @Test
    public void parsesAndBuildsRtmpUrls() {
        // The second argument is the fallback port; the URL gives 8080, so the 1935 is not used.
        UrlInfo u = UrlInfo.parseUrl("rtmpt://joe:pw@media.test:8080/live/inst/scope/a?token=1", 1935);
        assertEquals("rtmpt", u.protocol);
        assertEquals("joe", u.username);
        assertEquals("pw", u.password);
        assertEquals("media.test", u.host);
        assertEquals(8080, u.port);
        assertEquals("live", u.app);
        assertEquals("inst", u.instance);
        assertEquals("/scope/a", u.scope);
        assertEquals("token=1", u.parameters);
        assertEquals("rtmpt://joe:pw@media.test:8080/live/inst/scope/a?token=1", u.toString());
        assertEquals("rtmpt://media.test:8080/live/inst/scope/a?token=1", u.getUrlWithoutAuthorization());
        // Reparsing the rebuilt string with a different fallback port still gives an equal object,
        // because the port is written in the URL.
        assertEquals(u, UrlInfo.parseUrl(u.toString(), 1));

        // Defaults: port from the caller, host, instance and scope from UrlInfo.
        u = UrlInfo.parseUrl("rtmp:/live", 1935);
        assertEquals(UrlInfo.DEFAULT_HOST, u.host);
        assertEquals(1935, u.port);
        assertEquals(UrlInfo.DEFAULT_APPLICATION_INSTANCE, u.instance);
        assertEquals("rtmp://localhost:1935/live", u.toString());

        // An IPv6 literal keeps its brackets in host, and the port after it is still read as
        // 19350.
        u = UrlInfo.parseUrl("rtmp://[::1]:19350/live", 1935);
        assertEquals("[::1]", u.host);
        assertEquals(19350, u.port);
    }

    @Test
    public void rejectsBadUrls() {
        // No scheme, a non-numeric port and a negative port must each throw; fail(bad) is reached
        // only if parsing succeeds.
        for (String bad : new String[] { "no-scheme", "rtmp://host:port/live", "rtmp://host:-5/live" }) {
            try {
                UrlInfo.parseUrl(bad, 1935);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
