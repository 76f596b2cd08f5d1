package com.akamai.media.hls;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a folder on 127.0.0.1 (free port), honouring "Range: bytes=a-b"; paths in missing answer 404, paths in slow
 * are sent 4 KB every 50 ms.
 */
public class HlsTestServer {
    final Set<String> missing = ConcurrentHashMap.newKeySet();
    final Set<String> slow = ConcurrentHashMap.newKeySet();
    final Map<String, String> userAgents = new ConcurrentHashMap<>();
    private final HttpServer server;

    public HlsTestServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            userAgents.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            File file = new File(root, path);
            if (missing.contains(path) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int code = 200;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                data = Arrays.copyOfRange(data, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1);
                code = 206;
            }
            exchange.sendResponseHeaders(code, data.length);
            for (int i = 0; slow.contains(path) && i < data.length; i += 4096) {
                exchange.getResponseBody().write(data, i, Math.min(4096, data.length - i));
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (!slow.contains(path)) {
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }
}
