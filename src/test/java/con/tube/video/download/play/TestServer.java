package con.tube.video.download.play;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Not a test: the HTTP server the track arrays point at, on 127.0.0.1:8089. start() is idempotent
 * (also across Robolectric sandboxes: a port already bound counts as started). Serves /tone.wav
 * (the asset's bytes, audio/wav), /stream (audio/mpeg), /playlist.m3u (a remote file and a live
 * stream), /7.html (stream stats, in the HTML page that SHOUTcast v1 servers send) and /page.html
 * (an HTML page); any other path is a 404.
 */
public final class TestServer {
	public static final String URL = "http://127.0.0.1:8089";
	public static final String STATS = "3,1,9,100,5,128,Artist - Song, live";
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		} catch (BindException e) {
			return;
		}
		byte[] stream = new byte[64000];
		for (int i = 0; i < stream.length; i++) stream[i] = (byte) i;
		serve("/tone.wav", "audio/wav", Files.readAllBytes(Paths.get("src/main/assets/tone.wav")));
		serve("/stream", "audio/mpeg", stream);
		serve("/playlist.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Remote tone\ntone.wav\n"
				+ "#EXTINF:-1,Live\n" + URL + "/stream\n").getBytes("UTF-8"));
		serve("/7.html", "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + STATS
				+ "</body></html>").getBytes("UTF-8"));
		serve("/page.html", "text/html; charset=utf-8", "<!DOCTYPE html><html><body>hi</body></html>".getBytes("UTF-8"));
		server.start();
	}

	private static void serve(String path, String type, byte[] body) {
		server.createContext(path, x -> {
			if (!x.getRequestURI().getPath().equals(path)) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			x.getResponseHeaders().add("Content-Type", type);
			x.sendResponseHeaders(200, body.length);
			OutputStream out = x.getResponseBody();
			out.write(body);
			out.close();
		});
	}
}
