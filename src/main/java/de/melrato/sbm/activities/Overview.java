/*
 * Shows one camera's live video stream together with its image and LED settings, and sends each
 * setting the user changes to the camera. The camera entry is picked from SBM_Main.camsList by the
 * "cam_position" intent extra. Its getCam_params and getMisc maps fill the controls through
 * setValues. Every listener writes the new value into those maps first and then starts a
 * background task that calls CGI_Utils. The stream URL is built and playback started in onResume,
 * and playback is stopped in onPause.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.melrato.sbm.CGI_Utils;
import de.melrato.sbm.Constants;
import de.melrato.sbm.R;
import de.melrato.sbm.Utils;
import de.melrato.sbm.camaraview.CameraView;
import de.melrato.sbm.entities.CamEntity;

import org.apache.http.StatusLine;

/**
 * Settings screen for one camera; controls are bound and filled in onCreate, and the video view
 * follows the resume/pause lifecycle.
 */
public class Overview extends Activity {
	
	/**
	 * Taken from SBM_Main.camsList in onCreate. Its parameter maps are read by setValues and
	 * setTextValues, and every listener writes to them before sending a request.
	 */
	private CamEntity cam;
	
	/**
	 * Local keys that choose which branch of singleChoiceDialog's OK handler runs; the camera-side
	 * parameter ids come from the Constants *_KEY_PARAMS values instead.
	 */
	public static final int RESOLUTION_KEY = 0;
	
	public static final int FPS_KEY = 1;
	
	public static final int MODUS_KEY = 2;
	
	private RelativeLayout resolutionRL;
	
	private RelativeLayout fpsRL;
	
	private RelativeLayout modusRL;
	
	private TextView resolutionTV;
	
	private TextView fpsTV;
	
	private TextView modusTV;
	
	private SeekBar brightnesSB ;
	
	private SeekBar contrastSB ;
	
	private Switch  mirrorSwitch ;
	
	private Switch  flipSwitch;
	
	private Switch  ledSwitch ;
	
	private CameraView videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview);
		// With no "cam_position" extra the index is -1, which the list lookup rejects, so callers
		// must always pass a valid position.
		cam = SBM_Main.camsList.get(getIntent().getIntExtra("cam_position", -1));
		mirrorSwitch = (Switch) findViewById(R.id.Switch03);
		flipSwitch = (Switch) findViewById(R.id.Switch02);
		ledSwitch= (Switch) findViewById(R.id.Switch04);
		resolutionTV = (TextView) findViewById(R.id.resolutionTV);
		fpsTV = (TextView) findViewById(R.id.fpsTV);
		modusTV = (TextView) findViewById(R.id.modusTV);
		resolutionRL = (RelativeLayout) findViewById(R.id.moutionRL);
		fpsRL = (RelativeLayout) findViewById(R.id.RelativeLayout04);
		modusRL = (RelativeLayout) findViewById(R.id.RelativeLayout05);
		brightnesSB = (SeekBar) findViewById(R.id.SeekBar01);
		contrastSB = (SeekBar) findViewById(R.id.SeekBar02);
		videoView = (CameraView) findViewById(R.id.videoView);
		resolutionRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored resolution value is turned into a list index so the dialog opens with
				// the current choice preselected; the fps and mode dialogs do the same with their
				// own Utils converters.
				singleChoiceDialog(RESOLUTION_KEY, getString(R.string.IDS_RESOLUTION), getResources().getStringArray(R.array.resolutions),Utils.getResolutionPosition( Integer.valueOf(cam.getCam_params().get("resolution")) ) ).show();
			}
		});
		fpsRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				singleChoiceDialog(FPS_KEY, getString(R.string.IDS_FPS) ,getResources().getStringArray(R.array.fpss),Utils.getFPSPosition(Integer.valueOf(cam.getCam_params().get("fps")))   ).show();
			}
		});
		modusRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				singleChoiceDialog(MODUS_KEY, getString(R.string.IDS_MODE) ,getResources().getStringArray(R.array.modi), Utils.getModePosition( Integer.valueOf(cam.getCam_params().get("mode")))).show();
			}
		});
		
		brightnesSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The slider works on its own scale, so progress is converted to the camera's
				// brightness scale before it is stored and sent; setValues applies the reverse
				// with getBrightnesFromCam.
				int br = Utils.getBrightnesForCam( seekBar.getProgress()); 
				cam.getCam_params().put("brightness", String.valueOf(br));
				// Sent only when the finger is lifted, so a drag produces one request instead of
				// one per progress step.
				new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.BRIGHTNESS_KEY_PARAMS,  br ));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
								
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {				
			}
		});
		contrastSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Contrast needs no conversion: the slider progress is stored, sent and later read
				// back by setValues unchanged.
				cam.getCam_params().put("contrast", String.valueOf(seekBar.getProgress()));
				new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.CONTRAST_KEY_PARAMS,  seekBar.getProgress() ));	
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {				
			}
		});
		
		ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				
				if(isChecked){
					if ("1".equals(cam.getMisc().get("led_mode"))) {
						return; // mode 1 is on too, as setValues shows it
					}
					// The map is updated as soon as the task starts; the request's StatusLine is
					// never checked, so the map holds the new mode even if the camera rejected it.
					new SET_LED().execute(Constants.LED_MODE_1);	
					cam.getMisc().put("led_mode", String.valueOf(Constants.LED_MODE_1));
				}else{
					new SET_LED().execute(Constants.LED_OFF);
					cam.getMisc().put("led_mode", String.valueOf(Constants.LED_OFF));
				}
			}
		});
		flipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Two switches encode one rotation value with four states, so each listener reads
				// the other switch. For example, turning flip on while mirror is already on sends
				// ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image.
				if(isChecked){
					if(mirrorSwitch.isChecked())//beide an
					{
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image));
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image));
					}else{
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_FLIP_VERTICAL));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_FLIP_VERTICAL));
					}
					
				}else{
					if(mirrorSwitch.isChecked())
					{
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_Horizontal_Mirror_Image));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_Horizontal_Mirror_Image));
					}else {
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_ORIGINAL));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_ORIGINAL));
					}
					
				}
			}
		});

		mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Mirror image of the flip listener with the two switches' roles swapped, so both
				// always combine to the same value for the same pair of states.
				if(isChecked){
					if(flipSwitch.isChecked())//beide an
					{
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image));
					}else{
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_Horizontal_Mirror_Image));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_Horizontal_Mirror_Image));
					}
					
				}else{
					if(flipSwitch.isChecked())
					{
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_FLIP_VERTICAL));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_FLIP_VERTICAL));
					}else{
						new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.ROTATION_KEY_PARAMS,  Constants.ROTATION_ORIGINAL));
						cam.getCam_params().put("flip", String.valueOf(Constants.ROTATION_ORIGINAL));
					}
					
				}
			}
		});
		
		// Runs after the listeners are attached. setProgress does not fire onStopTrackingTouch,
		// but setChecked fires onCheckedChanged whenever it changes a switch's state.
		setValues();
	}

	@Override
	protected void onResume() {
		// Rebuilt on every resume, so the current IP, port and credentials are used. User and
		// password go through CGI_Utils.encode before entering the query string.
		videoView.setStreamUri(Uri.parse(String.format("http://%s:%s/videostream.cgi?user=%s&pwd=%s", cam.getIp_adress(),cam.getPort(),CGI_Utils.encode(cam.getUser()),CGI_Utils.encode(cam.getPass())))); //videoview
		videoView.startPlayback(); 
		super.onResume();
	}
	private void setValues() {
		// Each of these map entries must hold an integer string; a missing or non-numeric value
		// makes Integer.valueOf throw.
		int bright = Integer.valueOf(cam.getCam_params().get("brightness"));
		brightnesSB.setProgress(Utils.getBrightnesFromCam(bright));
		
		int contra = Integer.valueOf(cam.getCam_params().get("contrast"));
		contrastSB.setProgress(contra);
		
		int flip = Integer.valueOf(cam.getCam_params().get("flip"));
		setFlip(flip);
		
		// Both LED_MODE_1 and LED_MODE_2 show the switch as on; any other value shows it as off.
		int led = Integer.valueOf(cam.getMisc().get("led_mode"));
		if(led == Constants.LED_MODE_1 || led == Constants.LED_MODE_2)
		{
			ledSwitch.setChecked(true);
		}
		else
		{
			ledSwitch.setChecked(false);
		}
		
		// Kept separate so SET_CamParams.onPostExecute can refresh just the three text fields
		// without touching the sliders and switches.
		setTextValues();
		
	}
	private void setTextValues() {
		int res = Integer.valueOf(cam.getCam_params().get("resolution"));
		resolutionTV.setText(Utils.getResolution(this, res));
		
		int mode = Integer.valueOf(cam.getCam_params().get("mode"));
		modusTV.setText(Utils.getMode(this, mode));

		int fps = Integer.valueOf(cam.getCam_params().get("fps"));
		setFPS(fps);
	}
	/**
	 * Maps the stored rotation value onto the two switches; an unknown value shows both as off,
	 * the same as ROTATION_ORIGINAL.
	 */
	private void setFlip(int flip)
	{
		switch(flip)
		{
			case Constants.ROTATION_ORIGINAL:
				flipSwitch.setChecked(false);
				mirrorSwitch.setChecked(false);
				break;
			case Constants.ROTATION_FLIP_VERTICAL:
				flipSwitch.setChecked(true);
				mirrorSwitch.setChecked(false);
				break;
			case Constants.ROTATION_Horizontal_Mirror_Image:
				flipSwitch.setChecked(false);
				mirrorSwitch.setChecked(true);
				break;
			case Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image:
				flipSwitch.setChecked(true);
				mirrorSwitch.setChecked(true);
				break;
			default:
				flipSwitch.setChecked(false);
				mirrorSwitch.setChecked(false);
				break;
		}
	}
	/**
	 * Only the three known fps values have labels; any other value is shown as full speed.
	 */
	private void setFPS(int fps)
	{
		
		switch(fps)
		{
			case Constants.FPS_MAXSPPED:
				fpsTV.setText(R.string.IDS_FULL_SPEED);
				break;
			case Constants.FPS_10:
				fpsTV.setText(R.string.IDS_10_FPS);
				break;
			case Constants.FPS_5:
				fpsTV.setText(R.string.IDS_5_FPS);
				break;
			default:
				fpsTV.setText(R.string.IDS_FULL_SPEED);
				break;
		}
	}
	
	/**
	 * Builds a single-choice dialog whose OK handler converts the checked position back to a
	 * camera value according to key. checkedItem preselects the current entry.
	 */
	private final Dialog singleChoiceDialog(final int key, String title , String [] dataList, int checkedItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Taps only move the check mark. The choice is read when OK is pressed, so Cancel or
        // dismissing the dialog leaves the maps and the camera untouched.
        builder.setSingleChoiceItems(dataList, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	AlertDialog alert = (AlertDialog) dialog;
            	// getCheckedItemPosition returns ListView.INVALID_POSITION (-1) when nothing is
            	// checked, and that value is passed on to the Utils converter.
            	int position = alert.getListView().getCheckedItemPosition();
            	int value;
            	switch(key)
            	{
            	case RESOLUTION_KEY :  value = Utils.getResolutionFromPosition(position);
            							// Storing the value before starting the task lets
            							// onPostExecute refresh the label from the map once the
            							// request finishes.
            							cam.getCam_params().put("resolution", String.valueOf(value));
            							new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.RESOLUTION_KEY_PARAMS, value));
            							break;
            	case FPS_KEY : value = Utils.getFPSFromPosition(position);
            							cam.getCam_params().put("fps", String.valueOf(value));
            							new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.FPS_KEY_PARAMS, value));
            							break;
           case MODUS_KEY : value = Utils.getModeFromPosition(position);
           							cam.getCam_params().put("mode", String.valueOf(value));
           							new SET_CamParams().execute(new Pair<Integer, Integer>(Constants.MODE_KEY_PARAMS, value));
           							break;
            	}
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        return builder.create();
	}
	
	@Override
	protected void onPause() {
		// Pairs with startPlayback in onResume, so the stream runs only while the screen is in the
		// foreground.
		videoView.stopPlayback(); // stop videoview
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Sends one LED mode per execute call; the returned StatusLine is passed to onPostExecute but
	 * not inspected.
	 */
	private class SET_LED extends AsyncTask<Integer,Void, StatusLine > {

		@Override
		protected StatusLine doInBackground(Integer... params) {
			return CGI_Utils.setLED(cam, params[0]);
		}

		@Override
		protected void onPostExecute(StatusLine result) {
			
			super.onPostExecute(result);
		}
		
	}
	
	private class SET_CamParams extends AsyncTask<Pair<Integer, Integer>,Void, StatusLine > {

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes field writes from the
		 * background step visible to the UI-thread callback.
		 */
		private int param; 
		@Override
		protected StatusLine doInBackground(Pair<Integer, Integer>... params) {
			param = params[0].first;
			// Only the first pair is used, so each execute call must carry exactly one parameter
			// id and its value.
			return CGI_Utils.setCameraParam(cam, params[0].first, params[0].second);
		}

		@Override
		protected void onPostExecute(StatusLine result) {
			// Only resolution, fps and mode have text labels, so only these trigger a refresh. The
			// labels are redrawn from the maps whether or not the request succeeded.
			switch(param)
			{
				case Constants.RESOLUTION_KEY_PARAMS:
				case Constants.FPS_KEY_PARAMS:
				case Constants.MODE_KEY_PARAMS:	setTextValues();
			}
			
			super.onPostExecute(result);
		}
		
	}
}
