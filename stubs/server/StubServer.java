package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers the playlists point at, which can't be had here: serves the files of a
 * folder (tracks, podcast feeds) over HTTP on loopback, and is the station of the live stream
 * (live.wav in the folder): /7.html gives its Shoutcast-style status line, computed from how it is
 * being served.
 * Run: java stubs/server/StubServer.java [port] [folder] (defaults 8765 and stubs/www).
 */
public class StubServer {
	public static final int PORT = 8765;
	/** The most listeners the station takes. */
	public static final int MAX_LISTENERS = 32;
	private static HttpServer running;
	private static final AtomicInteger listeners = new AtomicInteger();
	private static final AtomicInteger peak = new AtomicInteger();
	private static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

	/** Starts the server on the default port and folder unless it runs already. */
	public static synchronized void ensureRunning() throws IOException {
		if (running == null) {
			running = start(PORT, new File("stubs/www"));
		}
	}

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = ("<html><body>" + status(new File(root, "live.wav")) + "</body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			boolean live = file.getName().equals("live.wav");
			boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
			if (!inside || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, file.length());
				if (live) {
					peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
					uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
				}
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				} finally {
					if (live) {
						listeners.decrementAndGet();
					}
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Current listeners, status (1 while the stream's file is there), peak listeners, max
	 * listeners, unique listeners, bitrate in kbit/s (from the WAV header), song title (the file's
	 * name).
	 */
	static String status(File stream) throws IOException {
		int bitrate = 0;
		if (stream.isFile()) {
			try (RandomAccessFile wav = new RandomAccessFile(stream, "r")) {
				wav.seek(28);
				bitrate = Integer.reverseBytes(wav.readInt()) * 8 / 1000;
			}
		}
		return listeners.get() + "," + (stream.isFile() ? 1 : 0) + "," + peak.get() + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + bitrate + "," + stream.getName().replaceFirst("\\.wav$", "");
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
