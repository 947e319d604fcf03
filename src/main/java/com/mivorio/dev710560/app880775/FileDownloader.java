/*
 * Downloads one URL per queued request into a local file on the IntentService worker thread,
 * reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED states as local broadcasts that
 * carry a copy of the request's extras. onHandleIntent reads the request extras and calls
 * downloadFile, which holds a Wi-Fi lock while HttpHelper streams the body into the file and
 * ProgressTracker reports progress. A CANCEL action is checked in onStartCommand on the main
 * thread against the url and timestamp of the running download, and sets the volatile cancelled
 * flags that the worker thread reads. onCreate must run first because every broadcast goes through
 * localBroadcastManager.
 */
package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Deliver notifications with a LocalBroadcastManager.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Timestamp extra of the current request; 0 means the request carried none, which makes any
	 * cancel's timestamp check pass.
	 */
	private volatile long timestamp;
	/**
	 * Written on the worker thread and read in onStartCommand on the main thread, hence volatile;
	 * a cancel that carries a FROM_URI must equal it.
	 */
	private volatile String url;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadFile returns
	 * to send CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Tracker of the download in progress, replaced for each download so a cancel can flag it
	 * mid-transfer.
	 */
	volatile ProgressTracker progressListener;
	/**
	 * Assigned in onCreate; every broadcast method sends through it.
	 */
	LocalBroadcastManager localBroadcastManager;

	public FileDownloader() 
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when url or filePath is null or when an IOException occurs,
	 * after an ERROR broadcast; with overwrite false an existing file is returned without any
	 * request. A directory path gets a file name guessed from the URL appended, and an
	 * IllegalArgumentException is thrown if none can be guessed.
	 */
	private File downloadFile(String url, String filePath, final String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent requestIntent)
	{
		if (url == null || filePath == null) {
			return null;
		}
		
		File file = new File(filePath);
		if (file.isDirectory()) {
			String name = URLUtil.guessFileName(url, null, null);
			if (name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, name);
		}

		if (!overwrite && file.exists()) {
			return file;
		}

		// Hold a WifiLock for the duration of the transfer.
		WifiManager wifi = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block frees it
				// whatever happened during acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			String fromUri = url;
			String toPath = file.getAbsolutePath();

			// Extras are copied before FROM_URI and TO_PATH are put, so these two keys override
			// any same-named request extras.
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null) {
				Bundle extras = requestIntent.getExtras();
				if (extras != null) {
					broadcast.putExtras(extras);
				}
			}
			broadcast.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", toPath);
			localBroadcastManager.sendBroadcast(broadcast);

			// Download the file and write the contents directly to the local storage file
			this.progressListener = new ProgressTracker(url, new Intent(requestIntent));
			if (url == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			// The timeout values are 30000 to connect and 60000 to read; a Content-Type listed in
			// unacceptableMimeTypes ends the request with a FileNotFoundException, which the
			// IOException handler reports as an ERROR broadcast.
			HttpURLConnection connection = HttpHelper.openConnection(url, acceptHeader, null, 30000/*connectionTimeout*/, 60000/*readTimeout*/);
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.downloadToFile(connection, file, this.progressListener);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(url, ex.getMessage(), requestIntent);
			return null;
		} finally {
			// Released only if held, since acquire may have failed with
			// UnsupportedOperationException.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return file;
	}

	/**
	 * Tells listeners that the download of fromUri was cancelled, with the request's extras copied
	 * in first.
	 */
	private void broadcastCancelled(String fromUri, Intent requestIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			Bundle extras = requestIntent.getExtras();
			if (extras != null) {
				broadcast.putExtras(extras);
			}
		}
		broadcast.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * errorMessage may be null, for example when the IOException carried no message.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			Bundle extras = requestIntent.getExtras();
			if (extras != null) {
				broadcast.putExtras(extras);
			}
		}
		broadcast.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	@Override 
    public void onCreate() 
    {
		super.onCreate();
    	// Set before any intent is handled, because every broadcast method depends on it.
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override 
    public void onDestroy() 
    {
		// Flags both the service and the current tracker, so a transfer still running reports
		// itself cancelled through onProgress.
		this.cancelled = true;
		if (this.progressListener != null) {
			this.progressListener.cancelled = true;
		}
		
		super.onDestroy();
    }
		
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; it is no download.
		if ("com.mivorio.dev710560.app880775.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Extract the URL to download and the local file path to which the contents of the URL should be downloaded
		this.url = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
		// A missing timestamp reads as 0, which disables the timestamp test for cancels.
		this.timestamp = intent.getLongExtra("com.mivorio.dev710560.app880775.extra.TIMESTAMP", 0);
		String filePath = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app880775.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is replaced unless the request says
		// otherwise.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.OVERWRITE", true);
		
		// Checked here so an invalid request gets an ERROR broadcast rather than a silent null
		// from downloadFile.
		if (this.url == null || filePath == null) {
			broadcastError(this.url, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		// download to local file
		File file = downloadFile(this.url, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// A cancel that arrived during the transfer wins even if a file was written.
		if (this.cancelled) {
			broadcastCancelled(this.url, intent);
			return;
		}
		
		// broadcast notifications
		if (file != null) {
			String fromUri = this.url;
			String toPath = file.getAbsolutePath();

			// Sent only on success; a null file here means downloadFile already sent an ERROR
			// broadcast.
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					broadcast.putExtras(extras);
				}
			}
			broadcast.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", toPath);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread while a download may be running on the worker thread, so a
		// cancel takes effect at once instead of waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev710560.app880775.FileDownloader.action.CANCEL")) {
				//1. Is there an 'uri' parameter?  If yes, then it must match the currently downloading URI
				String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI"); 

				// 2. Is there a 'timestamp' parameter?  If there is, then the request timestamp 
				// must be >= the timestamp of the currently running download request.
				long requestTimestamp = intent.getLongExtra("com.mivorio.dev710560.app880775.extra.TIMESTAMP", 0);
				// Example: a running timestamp of 500 and a cancel timestamp of 400 fail the test,
				// so the cancel is ignored; a cancel timestamp of 600 or 0 matches.
				boolean matchesTimestamp = (requestTimestamp == 0 || this.timestamp == 0 || requestTimestamp >= this.timestamp);
				
				// A cancel with no FROM_URI extra skips the URL and timestamp tests and cancels
				// the current download; an empty FROM_URI never cancels.
				if (fromUri != null && (fromUri.length() == 0 || !fromUri.equals(this.url) || !matchesTimestamp)) {
				    // either 1. or 2. failed, so this request is not for the current download.
					return super.onStartCommand(intent, flags, startId);
				}					
				
				this.cancelled = true;
				if (this.progressListener != null) {
					this.progressListener.cancelled = true;
				}
				broadcastCancelled(this.url, intent);
				// Stopping the service leads to onDestroy, which sets the same flags again.
				stopSelf();
			}
		}
		// Cancels and downloads are both passed on, so the queue also delivers CANCEL to
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId); 
	}

	/**
	 * Listener handed to HttpHelper.downloadToFile; it keeps the total size and turns each
	 * progress callback into a PROGRESS broadcast until cancelled.
	 */
	private final class ProgressTracker implements HttpHelper.TransferListener 
	{
		private long totalBytes;
		private String fromUri;
		private Intent extras;
		volatile boolean cancelled;

		ProgressTracker(String fromUri, Intent extras)
		{
			this.fromUri = fromUri;
			this.extras = extras;
		}
		@Override
		public final int getChunkSize() 
		{
			// The chunk size is 5% of the total, at least 2097152: a total of 100000000 gives
			// 5000000, while a total of 10000000 gives 500000 and so 2097152.
			return Math.max((int)(this.totalBytes * 0.05), 2097152);
		}
		@Override
		public final void setTotalBytes(long totalBytes) 
		{
			this.totalBytes = totalBytes;
		}
		@Override
		public final boolean onProgress(long progressBytes) 
		{
			// Once cancelled, no more PROGRESS broadcasts are sent; the returned flag is the
			// listener's answer to the transfer.
			if (!this.cancelled) {
				broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.extras);
			}
			return this.cancelled;
		}
	}
	
	/**
	 * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
	 */
	private void broadcastProgress(final String fromUri, long progressBytes, long totalBytes, Intent requestIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			Bundle extras = requestIntent.getExtras();
			if (extras != null) {
				broadcast.putExtras(extras);
			}
		}
		broadcast.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev710560.app880775.extra.PROGRESS_BYTES", progressBytes);
		broadcast.putExtra("com.mivorio.dev710560.app880775.extra.TOTAL_BYTES", totalBytes);
		localBroadcastManager.sendBroadcast(broadcast);
	}

}
