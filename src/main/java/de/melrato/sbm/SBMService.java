/*
 * A bound service that does no work of its own: onBind hands out a binder through which callers in
 * the same process reach the running instance, and creation and destruction are only logged.
 */
package de.melrato.sbm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.ralnonor.supportlibrary.log.NLog;

public class SBMService extends Service{
	private final static String TAG = SBMService.class.getSimpleName();
	
	private LocalBinder mBinder = new LocalBinder(); 

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		NLog.d(TAG, "SBMService started ...");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		NLog.d(TAG, "SBMService stoped ...");
		super.onDestroy();
	}

	public class LocalBinder extends Binder {
		public SBMService getService() {
			return SBMService.this;
		}
	}
}
