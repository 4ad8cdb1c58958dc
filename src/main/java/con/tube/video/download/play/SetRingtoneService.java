/*
 * Copies one track into the shared folder for its sound type and makes it the system default of
 * that type, on the IntentService worker thread. onHandleIntent reads the item, an optional asset
 * folder and the type from extras, opens the source, adds a media store row and gets an output for
 * it, copies the bytes, then sets the default. An IOException or SecurityException anywhere on
 * that path switches the broadcast action from RINGTONE_SET to ERROR; the broadcast carries the
 * default category either way.
 */
package con.tube.video.download.play;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The name given to super names the IntentService's worker thread.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns at once, with no broadcast.
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("con.tube.video.download.play.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("con.tube.video.download.play.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "con.tube.video.download.play.SetRingtoneService.RINGTONE_SET";
		try {
			// Any type other than notification or alarm, including the TYPE_RINGTONE default, goes
			// to the Ringtones folder.
			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) directory = Environment.DIRECTORY_NOTIFICATIONS;
			else if (type == RingtoneManager.TYPE_ALARM) directory = Environment.DIRECTORY_ALARMS;
			// The file name is the text after the last '/', so "sounds/bell.ogg" gives "bell.ogg";
			// with no slash lastIndexOf is -1 and the whole uri is kept.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);

			InputStream in;
			// Asset uris are joined to a non-empty folder, as "tones" + "/" + "bell.ogg"; remote
			// items are read from the URL, and everything else as a local file path.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else if (item.isRemote()) {
				in = new URL(item.uri).openStream();
			} else {
				in = new FileInputStream(item.uri);
			}

			// From API 29 the media store places the file itself; before, the file is written to
			// the shared folder and its path recorded.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Each flag is true only for its own type, so a type outside the three marks none of
			// them.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			OutputStream out = null;
			try {
				if (Build.VERSION.SDK_INT >= 29) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A null insert becomes an IOException, so the cleanup below closes the
					// streams and the outer catch reports ERROR.
					if (uri == null) throw new IOException("Could not add " + name + " to the media store");
					out = getContentResolver().openOutputStream(uri);
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// The mkdirs result is not checked; a folder that cannot be made shows up as a
					// FileNotFoundException from the stream below.
					dir.mkdirs();
					File file = new File(dir, name);
					out = new FileOutputStream(file);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					if (uri == null) throw new IOException("Could not add " + name + " to the media store");
				}
			} catch (IOException | RuntimeException e) {
				in.close();
				if (out != null) out.close();
				throw e;
			}
			try {
				// Copies in 8 KiB chunks until read returns -1; the finally closes both streams
				// even when a read or write throws.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			// Reached only after the whole copy, so the default is set only once every byte is
			// written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			result = "con.tube.video.download.play.SetRingtoneService.ERROR";
		}
		// Sent on success and on both caught failure kinds alike.
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
