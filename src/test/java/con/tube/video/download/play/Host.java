package con.tube.video.download.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the host's part under Robolectric, which only records what the app asks of the system:
 * creates AudioService and hands its binder to bindService, and runs the services that the app
 * starts, keeping one instance of each service that is not an IntentService. Every MediaPlayer data source gets ten seconds of media.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Service audio = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class.getName(), audio);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(services.get(type.getName()));
	}

	/** Runs an IntentService's work on the caller's thread, as its worker thread would. */
	static void handle(IntentService service, Intent intent) throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** Runs every started service, and what they start in turn, until none is left. */
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
						.create().get();
				if (!(service instanceof IntentService)) {
					services.put(name, service);
				}
			}
			if (service instanceof IntentService) {
				handle((IntentService) service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
