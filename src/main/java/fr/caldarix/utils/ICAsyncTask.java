package fr.caldarix.utils;

import android.os.AsyncTask;

/**
 * Base class of the app's background tasks. startTask runs the task on the shared thread pool, so
 * several tasks can run at the same time.
 */
public class ICAsyncTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	/**
	 * Starts the task on AsyncTask.THREAD_POOL_EXECUTOR.
	 */
	public void startTask() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
