/*
 * Drives AudioCacheService with start commands and direct calls against the test server.
 * Robolectric only records the services it starts, so each IntentService is built and run by hand.
 * command wraps an action in an intent with a fresh start id and idles the main looper; runStarted
 * pops the next recorded service intent, checks its class and hands it to run; sent scans every
 * broadcast kept since the last clear. The tests then check cache states, files on disk and
 * broadcasts.
 */
package con.tube.video.download.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String P = "con.tube.video.download.play.";
	final Application app = RuntimeEnvironment.getApplication();
	final String uri = TestServer.URL + "/tone.wav";
	AudioCacheService svc;
	int id;

	@Before
	public void startService() throws Exception {
		TestServer.start();
		svc = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	void command(String action, String extra, String value) {
		// ++id gives each command a new start id, starting at 1 in each test instance.
		svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, ++id);
		// Idles the main looper so that work the command posts there runs before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the IntentService the cache service started, as the system would. */
	void runStarted(Class<? extends IntentService> cls) throws Exception {
		// Pops the oldest recorded start; a null result fails at getComponent.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		run(Robolectric.buildService(cls, i).create().get(), i);
	}

	void run(IntentService s, Intent i) throws Exception {
		Host.handle(s, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean sent(String action) {
		// Looks through every broadcast since the last clear, so one sent by an earlier step still
		// counts.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((P + "AudioCache.broadcast." + action).equals(i.getAction())) return true;
		}
		return false;
	}

	@Test
	public void downloadSaveLoadDelete() throws Exception {
		command("DOWNLOAD", "FROM_URI", uri);
		runStarted(FileDownloader.class);
		File f = new File(svc.getFilePath(uri));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tone.wav")), Files.readAllBytes(f.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getStatus(uri));
		assertTrue(sent("DOWNLOADED"));
		// A second download of a cached uri answers ALREADY_IN_CACHE and starts no service.
		command("DOWNLOAD", "FROM_URI", uri);
		assertTrue(sent("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		command("SAVE_CACHE", "FILENAME", "t1.dat");
		runStarted(AudioCacheSaver.class);
		assertTrue(sent("SAVED"));
		// A fresh service instance does not see the entry until LOAD_CACHE reads the saved file
		// back.
		svc = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(svc.isCached(uri));
		command("LOAD_CACHE", "FILENAME", "t1.dat");
		runStarted(AudioCacheLoader.class);
		assertTrue(sent("LOADED"));
		assertTrue(svc.isCached(uri));
		assertEquals(f.getPath(), svc.getFilePath(uri));
		command("DELETE", "FROM_URI", uri);
		// DELETE is not finished after one idle, so this polls up to 50 times at 50 ms, about 2.5
		// s, idling the looper each time.
		for (int k = 0; k < 50 && !sent("DELETED"); k++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(sent("DELETED"));
		assertFalse(f.exists());
		assertFalse(svc.isCached(uri));
	}

	@Test
	public void errorsOverwriteAndCancel() throws Exception {
		String html = TestServer.URL + "/page.html";
		// An HTML page as a download ends in ERROR with no file left behind.
		svc.requestDownload(html, false, false);
		runStarted(FileDownloader.class);
		assertEquals(CacheItem.CacheState.ERROR, svc.getStatus(html));
		assertTrue(sent("ERROR"));
		assertFalse(new File(svc.getFilePath(html)).exists());
		svc.requestDownload(uri, true, false);
		// Passing true as the second argument puts OVERWRITE on the started downloader intent.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));
		// Cleared first so the empty check below sees only what the cancel sends; a cancel for a
		// uri that is not downloading sends nothing.
		shadowOf(app).clearBroadcastIntents();
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", TestServer.URL + "/stream");
		run(Robolectric.buildService(FileDownloader.class).create().get(), cancel);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void aQueuedDownloadThatIsCancelledIsNotDownloaded() throws Exception {
		command("DOWNLOAD", "FROM_URI", uri);
		Intent download = shadowOf(app).getNextStartedService();
		// The cancel starts its own downloader intent, delivered through onStartCommand before the
		// queued download is handled; that download must then be skipped.
		svc.cancelDownload(uri);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		run(downloader, download);
		assertEquals(CacheItem.CacheState.CANCELLED, svc.getStatus(uri));
		assertFalse(new File(svc.getFilePath(uri)).exists());
	}
}
