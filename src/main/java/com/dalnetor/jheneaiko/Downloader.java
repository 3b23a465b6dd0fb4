package com.dalnetor.jheneaiko;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP(S) GET, telling a {@link ProgressCallback} how it goes.
 */
public final class Downloader {
	/** Told the size and progress of a download; may stop it. */
	public interface ProgressCallback {
		/** The size of the chunks the body is copied in; asked after setTotalBytes. */
		int getBufferSize();

		/** The length of the body in bytes, 0 when the server does not tell it. */
		void setTotalBytes(long totalBytes);

		/** Called after each chunk with the bytes written so far; true stops the download. */
		boolean onProgress(long progressBytes);
	}

	private Downloader() {
	}

	/**
	 * Downloads fromUri to dest, sending acceptHeader (when not null) as the Accept header. An error
	 * status or a content type in unacceptableMimeTypes throws an IOException before dest is written;
	 * a failure while copying, or a stop asked by the callback, deletes the partial file.
	 */
	public static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		// The cast fails with ClassCastException for URLs that are not http or https.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int status = connection.getResponseCode();
			// Any status outside 2xx throws, including a 3xx that was not followed.
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);

			// The media type alone is compared, without parameters such as charset.
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: "audio/mpeg; charset=UTF-8" gives "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes)
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}

			// getContentLengthLong gives -1 when the length is unknown, which is clamped to 0.
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			byte[] buffer = new byte[callback.getBufferSize()];
			long progressBytes = 0;
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
				// The callback is told after each read, which may be shorter than the buffer.
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// A stop leaves complete false, so the finally deletes the partial file and no
					// exception is thrown.
					if (callback.onProgress(progressBytes))
						return;
				}
				complete = true;
			} finally {
				// Runs after the streams are closed.
				if (!complete)
					dest.delete();
			}
		} finally {
			// Disconnects on every path, including the early throws.
			connection.disconnect();
		}
	}
}
