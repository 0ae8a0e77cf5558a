/*
 * Base AsyncTask with no parameters, progress or result that reports whether it is running;
 * doInBackground throws unless a subclass overrides it.
 */
package ru.talvovan.app_288000059642.utils;

import android.os.AsyncTask;

public class BaseAsyncTask extends AsyncTask<Void, Void, Void> {


	public boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	public boolean isReady() {
		return true;
	}

	// subclasses supply the actual work
	@Override
	protected Void doInBackground(Void... params) {
		throw new AbstractMethodError();
	}

}
