/*
 * Stand-in for net.gotev uploadservice's UploadService (uploadservice 4.x is not served here). In the
 * library it is the foreground service that runs the uploads; here uploads run on their own threads
 * (see MultipartUploadRequest), and this class is only the Service that
 * kotlin.streams.jdk8.StopForegroundHelper stops the foreground state of.
 */
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UploadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
