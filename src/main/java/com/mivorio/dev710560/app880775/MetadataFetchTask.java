package com.mivorio.dev710560.app880775;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads a live stream's status from its server's Shoutcast status page (/7.html), whose body is
 * one line: current listeners, status, peak listeners, max listeners, unique listeners, bitrate,
 * song title. The listener gets onError(url, code) when that fails, then onResult: the status, or
 * TrackMetadata.empty().
 */
public class MetadataFetchTask extends MetadataTask<TrackMetadata> {
	/** The server answered with a page that isn't a status page. */
	public static final int NOT_A_STATUS_PAGE = -1;
	/** The server could not be reached or read. */
	public static final int NO_ANSWER = -2;
	/** The status page holds no status line. */
	public static final int NOT_A_STATUS_LINE = -3;

	public interface ResultListener {
		void onResult(TrackMetadata trackMetadata);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(Object... params) {
		url = (String) params[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = HttpHelper.openConnection(new URL(stream, "/7.html").toString(), "text/html", Collections.singletonMap("User-Agent", "Mozilla/5.0"), 30000, 60000);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			return parse(page.toString("UTF-8"));
		} catch (StatusException e) {
			error = e.code;
		} catch (IOException e) {
			error = NO_ANSWER;
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		if (result == null) {
			listener.onError(url, error);
			result = TrackMetadata.empty();
		}
		listener.onResult(result);
	}

	static class StatusException extends IOException {
		final int code;

		StatusException(int code) {
			super("no status: " + code);
			this.code = code;
		}
	}

	/** The status in a status page, e.g. "<html><body>3,1,9,32,5,128,Song</body></html>". */
	static TrackMetadata parse(String page) throws StatusException {
		int start = page.toLowerCase(java.util.Locale.ROOT).indexOf("<body>");
		int end = page.toLowerCase(java.util.Locale.ROOT).indexOf("</body>");
		if (start < 0 || end < start) {
			throw new StatusException(NOT_A_STATUS_PAGE);
		}
		String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		if (fields.length < 6) {
			throw new StatusException(NOT_A_STATUS_LINE);
		}
		try {
			TrackMetadata status = new TrackMetadata();
			status.currentListeners = Integer.parseInt(fields[0].trim());
			status.status = Integer.parseInt(fields[1].trim());
			status.peakListeners = Integer.parseInt(fields[2].trim());
			status.maxListeners = Integer.parseInt(fields[3].trim());
			status.uniqueListeners = Integer.parseInt(fields[4].trim());
			status.bitrate = Integer.parseInt(fields[5].trim());
			status.songTitle = fields.length > 6 ? fields[6].trim() : "";
			return status;
		} catch (NumberFormatException e) {
			throw new StatusException(NOT_A_STATUS_LINE);
		}
	}
}
