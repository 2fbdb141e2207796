/*
 * Shows the live stream of EditCam.cam together with a seek bar for motion sensitivity. The bar
 * starts at the "value" extra, or 0 if it is missing. Releasing the bar writes its progress into
 * EditCam.movementAlarmSensitivity, which EditCam reads in onResume and doSave.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import de.melrato.sbm.CGI_Utils;
import de.melrato.sbm.R;
import de.melrato.sbm.camaraview.CameraView;

public class MovementAlarmSettings extends Activity {

	private TextView seekProgressTV;
	private CameraView videoView;
	private SeekBar seekBarMoution;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movement_alarm_setttings);
		videoView = (CameraView) findViewById(R.id.videoView);
		seekBarMoution = (SeekBar) findViewById(R.id.seekBarMoution);
		seekProgressTV = (TextView) findViewById(R.id.seekProgressTV);
		// EditCam.cam must be non-null here; the user and password are encoded for the query
		// string.
		videoView.setStreamUri(Uri.parse(String.format("http://%s:%s/videostream.cgi?user=%s&pwd=%s", 
				EditCam.cam.getIp_adress(), EditCam.cam.getPort(), CGI_Utils.encode(EditCam.cam.getUser()), CGI_Utils.encode(EditCam.cam.getPass()))));
		videoView.startPlayback();
		
		seekBarMoution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is stored only when the touch ends, while the label follows every
				// change.
				EditCam.movementAlarmSensitivity = seekBar.getProgress();
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekProgressTV.setText(String.valueOf(progress));
			}
		});
		int moutionSensitivity = 0;
		moutionSensitivity = getIntent().getIntExtra("value", 0);
		// Setting the progress in code does not store it, so leaving without touching the bar
		// keeps EditCam's value at -1 (unchanged).
		seekBarMoution.setProgress(moutionSensitivity);
		seekProgressTV.setText(String.valueOf(moutionSensitivity));
	}
	
	
	@Override
	protected void onDestroy() {
		// The stream is stopped so playback does not outlive the screen.
		videoView.stopPlayback();
		super.onDestroy();
	}


}
