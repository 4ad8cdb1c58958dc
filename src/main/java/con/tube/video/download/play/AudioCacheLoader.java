package con.tube.video.download.play;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the FILENAME file in the app's files directory and broadcasts
 * LOADED with the FILENAME and the AUDIO_CACHE (an empty cache when there is no file yet), or
 * CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("con.tube.video.download.play.extra.FILENAME");
		String action = "con.tube.video.download.play.AudioCacheLoader.broadcast.LOADED";
		AudioCacheMap cache = null;
		Parcel parcel = Parcel.obtain();
		try {
			FileInputStream in = openFileInput(filename);
			try {
				byte[] data = new byte[(int)getFileStreamPath(filename).length()];
				new DataInputStream(in).readFully(data);
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			finally {
				in.close();
			}
		}
		catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		}
		catch (IOException | RuntimeException e) {
			action = "con.tube.video.download.play.AudioCacheLoader.broadcast.ERROR";
		}
		finally {
			parcel.recycle();
		}
		if (cancelled) {
			action = "con.tube.video.download.play.AudioCacheLoader.broadcast.CANCELLED";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("con.tube.video.download.play.extra.FILENAME", filename);
		if (cache != null) {
			broadcast.putExtra("con.tube.video.download.play.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
