package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the servers the playlists point at, which can't be had here: serves the files of a
 * folder (tracks, podcast feeds) over HTTP on loopback.
 * Run: java stubs/server/StubServer.java [port] [folder] (defaults 8765 and stubs/www).
 */
public class StubServer {
	public static final int PORT = 8765;
	private static HttpServer running;

	/** Starts the server on the default port and folder unless it runs already. */
	public static synchronized void ensureRunning() throws IOException {
		if (running == null) {
			running = start(PORT, new File("stubs/www"));
		}
	}

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
			if (!inside || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "application/rss+xml";
		}
		if (name.endsWith(".html")) {
			return "text/html";
		}
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, new File(args.length > 1 ? args[1] : "stubs/www"));
		System.out.println("serving on http://localhost:" + (args.length > 0 ? args[0] : PORT));
	}
}
