/*
 * Answers any broadcast it receives by logging it and starting SBMService.
 */
package de.melrato.sbm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.ralnonor.supportlibrary.log.NLog;

/**
 * Starts the SBM service after boot
 * 
 */
public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		
		NLog.D(TAG + "/BootReceiver.onReceive", "We are in onReceive of BootReceiver (BroadcastReceiver)");
		// This explicit class intent carries no action or extras from the received intent.
		Intent lIntent = new Intent().setClass(pContext, SBMService.class);
		pContext.startService(lIntent);
	}

}
