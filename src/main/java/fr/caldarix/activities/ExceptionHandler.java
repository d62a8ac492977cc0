/*
 * Handles an uncaught exception on a thread. It builds a text report from the stack trace, Build
 * device and firmware fields and ICUtils' device id, then starts ErrorActivity with that report in
 * the "error" extra and kills its own process. The Activity given to the constructor supplies the
 * context both for the device id and for starting ErrorActivity.
 */
package fr.caldarix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import fr.caldarix.utils.ICUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity myContext;

	public ExceptionHandler(Activity context) {
		myContext = context;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));

		String stacktrace = stackTrace.toString();
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String id = Build.ID;
		String product = Build.PRODUCT;
		final String DEVICEUID = ICUtils.deviceuid(myContext);

		String sdk = Build.VERSION.SDK;
		String release = Build.VERSION.RELEASE;
		String incremental = Build.VERSION.INCREMENTAL;

		Intent intent = new Intent(myContext, ErrorActivity.class);
		intent.putExtra(
				"error",
				"" + "************ CAUSE OF ERROR ************\n\n" + stacktrace
						+ "\n************ DEVICE INFORMATION ***********\n"
						+ "Brand: " + brand + "\n" + "Device: " + device + "\n"
						+ "Model: " + model + "\n" + "Id: " + id + "\n"
						+ "Product: " + product + "\n" + "DEVICEUID: " + DEVICEUID
						+ "\n" + "\n************ FIRMWARE ************\n"
						+ "SDK: " + sdk + "\n" + "Release: " + release + "\n"
						+ "Incremental: " + incremental + "\n");

		myContext.startActivity(intent);

		// The process is killed right after ErrorActivity is requested; System.exit runs only if
		// the kill has not yet taken effect.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

    private final String LINE_SEPARATOR = "\n";
}
