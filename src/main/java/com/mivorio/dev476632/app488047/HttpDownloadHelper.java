/*
 * Opens an HTTP connection that must end in a 2xx answer, checks its media type and streams its
 * body to a file. openConnection sets the timeouts and headers, follows up to five Location
 * redirects itself and throws on any other non-2xx answer. downloadToFile asks a DownloadCallback
 * for the reporting interval, hands it the total and the running count, and lets it stop the
 * transfer. In the end it deletes the file unless the transfer finished.
 */
package com.mivorio.dev476632.app488047;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP transfer behind FileDownloader.
 */
public final class HttpDownloadHelper {
	public interface DownloadCallback {
		int getChunkSize();

		/**
		 * Returns true when the download is to stop.
		 */
		boolean reportProgress(long downloadedBytes);

		void setTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 5;

	private HttpDownloadHelper() {
	}

	/**
	 * Connects and returns the connection once the server has answered 2xx, or throws. Redirects
	 * between http and https, which HttpURLConnection does not follow itself, are followed here.
	 * A userAgent of null keeps the default one.
	 */
	static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URL location = new URL(url);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) location.openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
			// getResponseCode sends the request and reads the status, so the Location header can
			// be read next.
			int code = connection.getResponseCode();
			String next = connection.getHeaderField("Location");
			// A 3xx without Location, or one arriving after five redirects have been followed,
			// falls through to the error branch and throws.
			if ((code / 100 == 3) && (next != null) && (redirects < MAX_REDIRECTS)) {
				connection.disconnect();
				// The new address is resolved against the current one, so a relative Location such
				// as "/a.mp3" keeps the host.
				location = new URL(location, next);
			} else if (code / 100 != 2) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			} else {
				return connection;
			}
		}
	}

	/**
	 * True when the response's media type, parameters left out, is one of types.
	 */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		// Example: "audio/mpeg; charset=utf-8" becomes "audio/mpeg", which is then compared
		// without regard to case.
		type = type.split(";")[0].trim();
		for (String t : types) {
			if (t.equalsIgnoreCase(type))
				return true;
		}
		return false;
	}

	/**
	 * Streams the body to file, reporting progress each chunk and at the end. A download stopped
	 * by the callback or broken off leaves no file behind.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		// getContentLength gives -1 when the server sends no length, and the callback receives
		// that value as it is.
		callback.setTotalBytes(connection.getContentLength());
		boolean complete = false;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16384];
			long downloaded = 0;
			// A report comes when the running total reaches nextReport, not at exact multiples of
			// the chunk size. With a chunk size of 100,000 and full 16,384-byte reads, the first
			// report is at 114,688 bytes and the next is due at 214,688.
			long nextReport = callback.getChunkSize();
			boolean stopped = false;
			int count;
			while (!stopped && (count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
				downloaded += count;
				if (downloaded >= nextReport) {
					stopped = callback.reportProgress(downloaded);
					nextReport = downloaded + callback.getChunkSize();
				}
			}
			// Unless the transfer was stopped, a final report is always made, so the callback sees
			// the full count. A true answer to it still counts as stopped: the file is deleted
			// while the method returns normally.
			complete = !stopped && !callback.reportProgress(downloaded);
		} finally {
			out.close();
			in.close();
			connection.disconnect();
			// Runs after an exception too, so a broken-off transfer leaves no partial file behind.
			if (!complete)
				file.delete();
		}
	}
}
