package fr.caldarix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import stubs.apiserver.ApiServer;

/**
 * Shared by the tests: one API stand-in per test JVM, and a wait that lets the app's background
 * tasks (real threads) finish while the main looper runs their onPostExecute.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the API stand-in once and points the app at it (caldarix.api.base). */
	public static synchronized String api() {
		String base = System.getProperty("caldarix.api.base");
		if (base == null) {
			try {
				base = ApiServer.start(0).baseUrl();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("caldarix.api.base", base);
		}
		return base;
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not met in 10 s");
	}
}
