package con.tube.video.download.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The same prefix starts both the extra keys and the broadcast actions.
	 */
	static final String P = "con.tube.video.download.play.SetRingtoneService.";
	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service as the system would for a player's request; returns the broadcast action. */
	String set(AudioItem item, int type) throws Exception {
		Intent i = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", type);
		// Each call builds a new service instance, so no state carries over between requests.
		SetRingtoneService s = Robolectric.buildService(SetRingtoneService.class, i).create().get();
		Host.handle(s, i);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Stripping the prefix turns
		// "con.tube.video.download.play.SetRingtoneService.RINGTONE_SET" into "RINGTONE_SET".
		return sent.get(sent.size() - 1).getAction().replace(P, "");
	}

	@Test
	public void setsTheDefaultSoundOfEachTypeOrReportsAnError() throws Exception {
		TestServer.start();
		assertEquals("RINGTONE_SET", set(new AudioItem("tone.wav", "Tone", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION));
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(String.valueOf(notification), notification != null && notification.toString().startsWith("content://media/"));
		// The alarm is unset at this point, so a non-null uri after the next call shows that the
		// service set it.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals("RINGTONE_SET", set(new AudioItem(TestServer.URL + "/tone.wav", "Remote", "", AudioItem.Type.REMOTE_FILE), RingtoneManager.TYPE_ALARM));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// Each ringtone type gets its own uri rather than sharing the notification's.
		assertNotEquals(notification, alarm);
		assertEquals("ERROR", set(new AudioItem("/no/such/file.mp3", "Gone", "", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
