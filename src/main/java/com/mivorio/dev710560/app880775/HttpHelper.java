package com.mivorio.dev710560.app880775;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP downloads for FileDownloader. */
public final class HttpHelper {
	/** Told of a transfer's size and progress; onProgress returns true to cancel it. */
	public interface TransferListener {
		int getChunkSize();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long progressBytes);
	}

	/** A GET connection to the url, accepting the given types, with the extra headers (may be null). */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		connection.connect();
		return connection;
	}

	/** True when the response's content type, without its parameters, is one of the given ones. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(java.util.Locale.ROOT));
	}

	/**
	 * Writes the response to the file, telling the listener the size first and the bytes so far
	 * after each chunk. A cancel stops the transfer and removes the part written; a response
	 * other than 2xx throws.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		listener.setTotalBytes(connection.getContentLength());
		int chunk = listener.getChunkSize();
		boolean cancelled = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long done = 0;
			long reported = 0;
			for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				done += n;
				if (done - reported >= chunk) {
					reported = done;
					cancelled = listener.onProgress(done);
				}
			}
			if (!cancelled && done > reported) {
				cancelled = listener.onProgress(done);
			}
		} finally {
			connection.disconnect();
		}
		if (cancelled) {
			file.delete();
		}
	}
}
