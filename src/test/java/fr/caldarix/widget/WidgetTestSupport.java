package fr.caldarix.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import fr.caldarix.TestSupport;
import fr.caldarix.activities.ICSplashActivity;

/**
 * For the widget tests: the API stand-in, a proxy rule that keeps every outside address (the
 * station graph on www.caldarix.fr) on the stand-in so no test leaves the machine, and a way to
 * run the updater services the widgets start.
 */
final class WidgetTestSupport {

	private static ProxySelector previous;

	private WidgetTestSupport() {
	}

	/** Starts the stand-in and sends every non-loopback URL through it as a proxy (it refuses them). */
	static void start() {
		final int port = URI.create(TestSupport.api()).getPort();
		previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String host = uri.getHost();
				if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
					return Collections.singletonList(Proxy.NO_PROXY);
				}
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	static void stop() {
		ProxySelector.setDefault(previous);
	}

	/** The user has opened the app once before placing a widget: the splash stores the language and opens the databases. */
	static void openAppOnce() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildActivity(ICSplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(app).clearNextStartedActivities();
	}

	/**
	 * The next start of the given service. Robolectric hands an explicit APPWIDGET_UPDATE to every
	 * provider whose filter matches, so starts of the other widget's service are passed over.
	 */
	static Intent nextService(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError("no start of " + cls.getSimpleName());
	}

	/** Runs an IntentService on the intent until it has handled it (its worker stops it). */
	static <T extends Service> T run(Class<T> cls, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		final T service = controller.get();
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		controller.destroy();
		return service;
	}
}
