package con.tube.video.download.play;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its statistics page, /7.html beside the stream, whose body (bare
 * or inside an HTML page) is one line: current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate and song title, separated by commas. The callback gets the parsed
 * StreamStats, or the stream's uri with NO_ANSWER or NO_STATS.
 */
public class MetadataTask extends TrackInfoTask<String, StreamStats> {
	/** The server could not be reached or did not answer in time. */
	static final int NO_ANSWER = -1;
	/** The server's page holds no statistics line. */
	static final int NO_STATS = -3;
	private static final int TIMEOUT = 10000;

	public interface MetadataCallback {
		void onStats(StreamStats stats);

		void onError(String uri, int error);
	}

	private final MetadataCallback callback;
	private String uri;
	private int error;

	public MetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamStats doInBackground(String... params) {
		uri = params[0];
		StringBuilder body = new StringBuilder();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = NO_STATS;
					return null;
				}
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				for (int n; (n = reader.read(buffer)) != -1; ) body.append(buffer, 0, n);
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = NO_ANSWER;
			return null;
		}
		// The page's body with its markup dropped.
		String line = body.toString().replaceAll("(?is).*<body[^>]*>|</body>.*|<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			error = NO_STATS;
			return null;
		}
		try {
			return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			error = NO_STATS;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamStats stats) {
		if (stats != null) callback.onStats(stats);
		else callback.onError(uri, error);
	}
}
