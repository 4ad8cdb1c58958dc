/*
 * Runs MetadataTask and MetadataFetchTask against TestServer and a throwaway local HttpServer.
 * get() on each task waits for its background work, and idling the main looper then delivers the
 * callback, which appends to a list. The stats test first reads parsed stream statistics. It then
 * reads the error code reported for a 404, for an HTML page, and for a refused connection. The tag
 * test reads the tags that ShadowMediaMetadataRetriever was given for a URI, and expects null for
 * the stream.
 */
package con.tube.video.download.play;

import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	final List<Object> got = new ArrayList<>();

	/**
	 * Returns the newest entry in got: either a StreamStats, or onError's arguments joined as
	 * "uri|code" so a single assertEquals checks both.
	 */
	Object stats(String streamUri) throws Exception {
		new MetadataTask(new MetadataTask.MetadataCallback() {
			public void onStats(StreamStats s) { got.add(s); }
			public void onError(String uri, int e) { got.add(uri + "|" + e); }
		}).execute(streamUri).get();
		ShadowLooper.idleMainLooper();
		return got.get(got.size() - 1);
	}

	@Test
	public void streamStatsOrErrorCodes() throws Exception {
		TestServer.start();
		StreamStats st = (StreamStats) stats(TestServer.URL + "/stream");
		assertEquals(3, st.currentListeners);
		assertEquals(1, st.status);
		assertEquals(9, st.peakListeners);
		assertEquals(100, st.maxListeners);
		assertEquals(5, st.uniqueListeners);
		assertEquals(128, st.bitrate);
		assertEquals("Artist - Song, live", st.getSongTitle());
		// a server without stats: 404, then an HTML page; then no server at all
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.start();
		// Binding to port 0 lets the system pick a free port, which is read back here to build the
		// URI.
		String live = "http://127.0.0.1:" + s.getAddress().getPort() + "/live";
		assertEquals(live + "|-3", stats(live));
		s.createContext("/7.html", x -> {
			byte[] b = "<!DOCTYPE html><html><head><title>1,2,3,4,5,6,7</title></head><body>Off air</body></html>".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		// Once /7.html answers 200 with an HTML page, the code expected is still -3, the same as
		// for the 404.
		assertEquals(live + "|-3", stats(live));
		s.stop(0);
		// With the server stopped the connection fails, and the code expected becomes -1.
		assertEquals(live + "|-1", stats(live));
	}

	@Test
	public void tagsOfARemoteFileOrNull() throws Exception {
		String uri = TestServer.URL + "/tone.wav";
		DataSource ds = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Art");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		List<TrackInfo> infos = new ArrayList<>();
		new MetadataFetchTask(infos::add).execute(uri).get();
		new MetadataFetchTask(infos::add).execute(TestServer.URL + "/stream").get();
		ShadowLooper.idleMainLooper();
		assertEquals("Art", infos.get(0).artist);
		assertNull(infos.get(0).album);
		assertEquals("1999", infos.get(0).year);
		// The stream gets no tags; its callback still adds null, so index 1 exists and holds null.
		assertNull(infos.get(1));
	}
}
