/*
 * Stand-in for the NetSession client's local interface (http://127.0.0.1:9421/api), which the HLS
 * client's NetSession mode asks for segments. It answers "function=serveFile&url=<url>" by fetching
 * that URL (the Range header passed on) and returning its status and body.
 * Run: java netsession.NetSessionClient [port]
 */
package netsession;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

public class NetSessionClient {
	public static final int PORT = 9421;
	private static final String SERVE_FILE = "function=serveFile&url=";
	private final HttpServer mServer;

	public NetSessionClient(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/api", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int code = 404;
		byte[] body = new byte[0];
		if (query != null && query.startsWith(SERVE_FILE)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(query.substring(SERVE_FILE.length())).openConnection();
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null) {
				connection.setRequestProperty("Range", range);
			}
			try {
				code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (in != null) {
					body = readAll(in);
				}
			} catch (IOException e) {
				code = 502;
			} finally {
				connection.disconnect();
			}
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		new NetSessionClient(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
	}
}
