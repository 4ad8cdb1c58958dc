/*
 * Serialises the cache into a Parcel and writes the parcel's raw bytes, which AudioCacheLoader
 * unmarshalls back into the same format. Every outcome broadcast carries the filename, so a
 * receiver can tell which save ended.
 */
package con.tube.video.download.play;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap extra to the FILENAME file in the app's files directory and broadcasts
 * SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("con.tube.video.download.play.extra.AUDIO_CACHE");
		String action = "con.tube.video.download.play.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			action = "con.tube.video.download.play.AudioCacheSaver.broadcast.ERROR";
		}
		finally {
			// The parcel goes back to the pool whether the write succeeded or failed.
			parcel.recycle();
		}
		// The flag is checked after the write, so a service destroyed while writing reports
		// CANCELLED even if the file was fully written.
		if (cancelled) {
			action = "con.tube.video.download.play.AudioCacheSaver.broadcast.CANCELLED";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
