/*
 * Posts one alert that opens the live view, turning the screen on briefly first, and can later
 * withdraw it. Every alert uses the same notification id, so a new one replaces the old. Each
 * PendingIntent built for an alert is kept in a static set so that cancelPIntents can cancel all
 * of them. Playing a tone and fetching preferences stand apart from that path.
 */
package de.melrato.sbm;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.melrato.sbm.activities.LiveView;

import java.util.HashSet;

public class Notifications {
	public static final long CHECK_INTERVAL = 10000;
	/**
	 * Milliseconds that both wake locks in wakeUpScreen are held: 5000 ms, or five seconds.
	 */
	public static final long SCREEN_UPTIME = 5000;
	/**
	 * Serves as the notification id for posting and for every cancel, so at most one alert from
	 * this class is shown at a time.
	 */
	public static final int REQUEST_NOTIFICATION = 23;
	protected final static String kLogTag = "smb_service";
	private static int msg_count = 1;
	/**
	 * Static, so it lives as long as the process and is shared by all callers.
	 */
	private static HashSet<PendingIntent> pIntents = new HashSet<PendingIntent>();
	
	public static void generateNotification(Context context, String title, String msg, String ticker){
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(msg)
			    .setTicker(ticker)
				.setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Set resultIntent
		Intent resultIntent = new Intent(context, LiveView.class);
		// CLEAR_TOP closes any activities above an existing LiveView in its task, so a tap does
		// not stack them.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call address the same pending intent
		// for LiveView, updating it in place.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		pIntents.add(resultPendingIntent);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setSound(soundUri);
		// The old alert is cancelled and the screen woken before the new one is posted under the
		// same id.
		mNotificationManager.cancel(REQUEST_NOTIFICATION);
		wakeUpScreen(SCREEN_UPTIME, context);
		mNotificationManager.notify(REQUEST_NOTIFICATION, mBuilder.build());
	}
	
	/**
	 * Does nothing when there is no default notification tone or it cannot be loaded. Each call
	 * gets a fresh Ringtone, so isPlaying checks only that new instance.
	 */
	public static void playNotificationSound(Context context){    
		 Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		 if(notification != null){
			 Ringtone r = RingtoneManager.getRingtone(context, notification);
			 if(r != null){
			    if(!r.isPlaying()) {
			         r.setStreamType(AudioManager.STREAM_NOTIFICATION);
			    	
			         r.play();
			    }
			 }
		 }
	}
	
	public static SharedPreferences getPrefs(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return  sharedPrefs;
	}

	/**
	 * Cancelled pending intents no longer open LiveView when an old alert is tapped; the set keeps
	 * its entries.
	 */
	public static void cancelPIntents(Context context){
		for(PendingIntent pi: pIntents){
			pi.cancel();
		}

		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// The alert whose content intent was just cancelled goes too.
		nMgr.cancel(REQUEST_NOTIFICATION);
	}
	
	@SuppressLint("Wakelock")
	protected static void wakeUpScreen(long upTime, Context c){
		PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
	    boolean isScreenOn = pm.isScreenOn();
	    if (!isScreenOn) {
		    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"MyLock");
		    wl.acquire(upTime);
		    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyCpuLock");
		    wl_cpu.acquire(upTime);
	    }
	}
}
