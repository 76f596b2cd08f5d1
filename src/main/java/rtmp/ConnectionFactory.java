package rtmp;

import java.util.Map;

/**
 * Makes the transport connection for a URL scheme.
 */
public interface ConnectionFactory {

    /**
     * Called with the URL's scheme, host and port; options carries any extra settings.
     */
    RtmpConnection create(String scheme, String host, int port, Map<String, Object> options);
}
