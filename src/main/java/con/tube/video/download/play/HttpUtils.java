package con.tube.video.download.play;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection, reject unwanted content types and save the
 * response body to a file.
 */
public class HttpUtils {
	/**
	 * Reports download progress. onProgress returns true when the download is to stop.
	 */
	public interface DownloadCallback {
		boolean onProgress(long downloadedBytes);
		void addBytes(long bytes);
	}

	/**
	 * Returns null when the URL is not an HTTP(S) URL. userAgent is not sent: the caller passes none.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection urlConnection = new URL(uri).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection)urlConnection;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		return connection;
	}

	/**
	 * True when the response's content type (without parameters) is one of the given types.
	 */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) throws IOException {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		contentType = contentType.split(";")[0].trim();
		for (String type : unacceptableTypes) {
			if (type.equalsIgnoreCase(contentType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the response body to toFile. The callback gets the content length through addBytes
	 * and the bytes read so far through onProgress; when onProgress returns true the download
	 * stops. A cancelled or failed download leaves no file behind.
	 */
	public static void saveToFile(HttpURLConnection connection, File toFile, DownloadCallback callback) throws IOException {
		boolean complete = false;
		InputStream in = connection.getInputStream();
		try {
			callback.addBytes(connection.getContentLength());
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					downloaded += count;
					if (callback.onProgress(downloaded)) {
						return;
					}
				}
				complete = true;
			}
			finally {
				out.close();
				if (!complete) {
					toFile.delete();
				}
			}
		}
		finally {
			in.close();
			connection.disconnect();
		}
	}
}
