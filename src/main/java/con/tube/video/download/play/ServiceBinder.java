package con.tube.video.download.play;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients through a weak reference, so the binder does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
