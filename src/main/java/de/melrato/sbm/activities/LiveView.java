/*
 * Shows the live stream of one IP camera, or a grid of all managed cameras, and drives the camera
 * from the screen. Logging in runs on a background thread, which posts a result message to the
 * handler; on success the stream and the TCP link start, otherwise one of several dialogs appears.
 * Talk, listen, photo, recording and picture adjustments act on the static cam, and the
 * adjustments are sent as CGI requests by small background tasks. Swipes on the video become pan
 * and tilt commands, and double taps switch between single and grid view. The talking, recording
 * and adjustments flags together decide whether the action panel stays visible.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.melrato.sbm.CGI_Utils;
import de.melrato.sbm.Constants;
import de.melrato.sbm.DB;
import de.melrato.sbm.Networking.HttpClient;
import de.melrato.sbm.R;
import de.melrato.sbm.TCP;
import de.melrato.sbm.Utils;
import de.melrato.sbm.camaraview.CameraView;
import de.melrato.sbm.entities.CamEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

/**
 * imagesReceived is the callback that Camera.CameraImageTask calls with the frames it grabbed for
 * a photo.
 */
public class LiveView extends Activity implements Camera.CameraImageCallback {

	public static final String TAG = LiveView.class.getSimpleName();
	/**
	 * Static, so the background tasks, the listeners and the split-mode double tap all read and
	 * replace the same camera. It holds the camera currently shown in single view.
	 */
	public static CamEntity cam;
	private SharedPreferences prefs;

	private int camPosition;
	private int orientation;

	private RelativeLayout oneCamRL;
	private RelativeLayout sbm_mainRL;
	private CameraView videoView;
	private TCP tcp;

	private GridView camsGridView;
	/**
	 * Every grid row that has started a stream, so stopCamsInGrid can stop them all. The set is
	 * created afresh each time an ItemsAdapter is built.
	 */
	private HashSet<ViewHolder> camsInGrid;
	private RelativeLayout footerCamOneRL;
	private TextView camNameTV;

	private DB db;
	private GestureDetector mGestureDetector;

	private RelativeLayout speakRL;
	private RelativeLayout hearRL;
	private RelativeLayout photoRL;
	private RelativeLayout recordRL;
	private RelativeLayout settingsRL;

	private ImageView recordIV;
	private ImageView hearIV;
	
	private RelativeLayout adjustmentsRL;
	private SeekBar brightnesSB;
	private SeekBar contrastSB;
	private CheckBox ledCB;
	private CheckBox flipCB;
	private CheckBox mirrorCB;
	
	private AudioManager audioManager;

	private ItemsAdapter itemsAdapter;

	// number of progress steps before recording stops
	private static final int RECORD_VIDEO_TIME = 240;
	/**
	 * Sleep between two progress steps. With 240 steps this caps a recording at about 240 × 500 ms
	 * = 120 s.
	 */
	private static final long RECORD_VIDEO_DISPLAY_FREQUENCY = 500; //ms
	
	private RelativeLayout recordingRL;
	private ProgressBar recordProgressBar;
	private TextView speakNowTV;
	
	private String currentVideoPath;
	
	private boolean isTalking;
	/**
	 * Written on the UI thread by doRecord and read by the RecordVideoTask loop on a worker
	 * thread, so volatile makes the stop request visible to that loop.
	 */
	private volatile boolean isRecording;
	private boolean inAdjustments;

	/**
	 * Shared by all instances; lastSoundID lets the next shutter click stop the one still playing.
	 */
	private static SoundPool soundPool;
	private static int soundID;
	private static int lastSoundID;
	private static int sound;

	/**
	 * Starts in single view; setSplitView sets it from the number of managed cameras and a
	 * split-mode double tap sets it back.
	 */
	protected SplitState splitState = SplitState.oneView;
	private RelativeLayout actionPanelRL;
	
	private enum SplitState {
		oneView, twoViews, threeViews, fourViews, multippleViews
	}
	
	/**
	 * Built in onCreate on the UI thread, so messages sent from ConnectToCamThread are handled on
	 * the UI thread.
	 */
	private LiveView.SBMHandler handler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbm);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		db = new DB(this);
		handler = new LiveView.SBMHandler(this);

		sbm_mainRL = (RelativeLayout) findViewById(R.id.sbm_mainRL);
		oneCamRL = (RelativeLayout) findViewById(R.id.oneCamRL);
		videoView = (CameraView) findViewById(R.id.videoView);

		camNameTV = (TextView) findViewById(R.id.cam_name_smallTV);

		footerCamOneRL = (RelativeLayout) findViewById(R.id.footerCamOneRL);

		hearRL = (RelativeLayout) findViewById(R.id.hearRL);
		speakRL = (RelativeLayout) findViewById(R.id.speakRL);
		photoRL = (RelativeLayout) findViewById(R.id.photoRL);
		recordRL = (RelativeLayout) findViewById(R.id.recordRL);
		settingsRL = (RelativeLayout) findViewById(R.id.settingsRL);

		recordIV = (ImageView) findViewById(R.id.recordIV);
		hearIV = (ImageView) findViewById(R.id.hearIV);

		camsGridView = (GridView) findViewById(R.id.camsGridView);

		// Locked to portrait only while the activity is being created; onResume releases the lock.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		orientation = getResources().getConfiguration().orientation;

		actionPanelRL = (RelativeLayout) findViewById(R.id.actionPanelRL);
		speakNowTV = (TextView) findViewById(R.id.speakNowTV);
		recordProgressBar = (ProgressBar) findViewById(R.id.recordProgressBar);
		recordingRL = (RelativeLayout) findViewById(R.id.recordingRL);
		adjustmentsRL = (RelativeLayout) findViewById(R.id.adjustmentsRL);
		
		brightnesSB = (SeekBar) findViewById(R.id.brightnessSB);
		contrastSB = (SeekBar) findViewById(R.id.contrastSB);
		ledCB = (CheckBox) findViewById(R.id.ledCheckBox);
		flipCB = (CheckBox) findViewById(R.id.flipCheckBox);
		mirrorCB = (CheckBox) findViewById(R.id.mirrorCheckBox);

		mGestureDetector = new GestureDetector(this, new GestureListener());
		setListner();

		// A missing extra gives -1, and cam then keeps whatever camera the static field already
		// holds.
		camPosition = getIntent().getIntExtra("cam_position", -1);
		if (camPosition != -1 && SBM_Main.camsList != null) {
			cam = SBM_Main.camsList.get(camPosition);

			if (cam != null) {
				// These fetches run in the background and fill the cam maps later, which is why
				// the adjustment listeners check the maps for null first.
				if (cam.getCam_params() == null) {
					new Utils.GET_CamParams().execute(cam);
					new Utils.checkAndSetResolution().execute(cam);
				}

				if (cam.getParams() == null) {
					new Utils.GET_Params().execute(cam);
				}
				if (cam.getMisc() == null) {
					new Utils.GET_Mics().execute(cam);
				}
			}

		}

		boolean showVolumeGainSwitch = false;

		ToggleButton tb = (ToggleButton) findViewById(R.id.toggleButton1);
		// The local flag is false, so the else branch runs: volume gain is turned on and the
		// toggle is hidden.
		if (showVolumeGainSwitch == true) {

			tb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ToggleButton togB = (ToggleButton) v;
					if (togB.isChecked()) {
						TCP.enableVolumeGain = true;
					} else {
						TCP.enableVolumeGain = false;
					}
				}
			});
		} else {
			TCP.enableVolumeGain = true;
			tb.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when no camera is set. ConnectToCamThread reports its result through the
	 * handler, and a successful login leads to startOneCamView.
	 */
	private void probeAndStartOneCam() {
		if (cam != null) {
			camNameTV.setText(cam.getCamera_name());
			new ConnectToCamThread().start();
		}
	}

	private void startOneCamView() {
		// Called only from the handler after a successful login. tcp must exist before talking can
		// be toggled, because the long-click handler checks it.
		tcp = new TCP(this, cam);
		tcp.startTcp();

		// User and password are encoded before they go into the query string of the stream URL.
		Uri uri = Uri.parse(String.format("http://%s:%s/videostream.cgi?user=%s&pwd=%s",
				cam.getIp_adress(), cam.getPort(), CGI_Utils.encode(cam.getUser()), CGI_Utils.encode(cam.getPass())));
		videoView.setStreamUri(uri);
		videoView.setHandler(handler);
		videoView.startPlayback();
	}

	private void setListner() {

		// A long press turns talking on or off. It is ignored while recording, or before
		// startOneCamView has created tcp.
		speakRL.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (!isRecording && tcp != null) {
					if (isTalking) {
						stopTalking();

						cam.setShould_speak(false);
						tcp.startOrStopTalk(false);
					}
					else {
						actionPanelRL.setVisibility(View.VISIBLE);
						speakNowTV.setVisibility(View.VISIBLE);

						// isTalking is false in this branch, so the toggle sets it to true.
						isTalking = !isTalking;
						cam.setShould_speak(true);
						tcp.startOrStopTalk(true);
					}
				}

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// camera parameter keys: 1 brightness, 2 contrast, 5 flip
		brightnesSB
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing is sent until GET_CamParams has filled the map. The stored value
						// is the camera-scale brightness, which setAdjustmentValues maps back with
						// getBrightnesFromCam.
						if (cam.getCam_params() != null) {
							int brightness = Utils
									.getBrightnesForCam(seekBar.getProgress());
							cam.getCam_params().put("brightness",
									String.valueOf(brightness));
							new SET_CamParams()
									.execute(new Pair<Integer, Integer>(
											Constants.BRIGHTNESS_KEY_PARAMS,
											brightness));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		contrastSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Contrast is sent exactly as the seek bar shows it, with no mapping in either
				// direction.
				if (cam.getCam_params() != null) {
					cam.getCam_params().put("contrast",
							String.valueOf(seekBar.getProgress()));
					new SET_CamParams().execute(
							new Pair<Integer, Integer>(
							Constants.CONTRAST_KEY_PARAMS, seekBar.getProgress())
							);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		ledCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (cam != null && cam.getMisc() != null && "1".equals(cam.getMisc().get("led_mode"))) {
						return; // mode 1 is on too, as setAdjustmentValues shows it
					}
					// The local misc map is updated as well, so setAdjustmentValues shows the new
					// state without asking the camera again.
					new SET_LED().execute(Constants.LED_MODE_1);
					if (cam != null && cam.getMisc() != null) {
						cam.getMisc().put("led_mode",
								String.valueOf(Constants.LED_MODE_1));
					}
				} else {
					new SET_LED().execute(Constants.LED_OFF);
					if (cam != null && cam.getMisc() != null) {
						cam.getMisc().put("led_mode",
								String.valueOf(Constants.LED_OFF));
					}
				}

			}
		});

		// flip values: 0 none, 1 flipped, 2 mirrored, 3 flipped and mirrored
		flipCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The two checkboxes together make one rotation value. For example, checking flip
				// while mirror is already checked sends
				// ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image, and unchecking it later
				// sends ROTATION_Horizontal_Mirror_Image.
				if (isChecked) {
					if (mirrorCB.isChecked()) {
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image));
						}
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image)
								);
					} else {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_FLIP_VERTICAL)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_FLIP_VERTICAL));
						}
					}
				} else {
					if (mirrorCB.isChecked()) {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_Horizontal_Mirror_Image)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_Horizontal_Mirror_Image));
						}
					} else {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_ORIGINAL)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_ORIGINAL));
						}
					}
				}

			}
		});

		mirrorCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Mirrors the flip listener with the roles swapped. Either box produces the same
				// combined value for a given pair of states.
				if (isChecked) {
					if (flipCB.isChecked()) {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image));
						}
					} else {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_Horizontal_Mirror_Image)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_Horizontal_Mirror_Image));
						}
					}
				} else {
					if (flipCB.isChecked()) {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_FLIP_VERTICAL)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_FLIP_VERTICAL));
						}
					} else {
						new SET_CamParams().execute(
								new Pair<Integer, Integer>(
								Constants.ROTATION_KEY_PARAMS, Constants.ROTATION_ORIGINAL)
								);
						if (cam != null && cam.getCam_params() != null) {
							cam.getCam_params().put("flip",
									String.valueOf(Constants.ROTATION_ORIGINAL));
						}
					}
				}

			}
		});

		// Besides swipe steering, this listener also feeds the gesture detector that spots a
		// double tap into split view.
		videoView.setOnTouchListener(new CameraDirectionListener());
	}

	private void stopTalking() {
		// The action panel is shared by talking, recording and adjustments. It is hidden only when
		// none of the three still needs it.
		if (!isRecording && !inAdjustments){
			actionPanelRL.setVisibility(View.GONE);
		}
		speakNowTV.setVisibility(View.GONE);
		isTalking = false;
		cam.setShould_speak(false);	
	}

	private void stopRecording() {
		// The video view stops writing first. The toast then reports the path that RecordVideoTask
		// chose.
		videoView.stopRecordVideo();
		isRecording = false;
		recordIV.setImageResource(R.drawable.ic_action_record);
		recordProgressBar.setProgress(0);
		if (!isTalking && !inAdjustments){
			actionPanelRL.setVisibility(View.GONE); 
		}
		recordingRL.setVisibility(View.GONE);
		
		Toast.makeText(LiveView.this, "Video saved in video directory under: " + currentVideoPath , Toast.LENGTH_SHORT).show();
		NLog.d(TAG, "stopRecording currentVideoPath:" + currentVideoPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Releases the portrait lock set in onCreate, so rotation reaches onConfigurationChanged
		// from now on.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
		// A grid that was showing is rebuilt; otherwise the single camera reconnects, because
		// onStop closed both.
		if (splitState != SplitState.oneView) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				camsGridView.setNumColumns(2);
				camsGridView.refreshDrawableState();
			} else {
				camsGridView.setNumColumns(1);
				camsGridView.refreshDrawableState();
			}
			setSplitView();
		} else {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				footerCamOneRL.setVisibility(View.GONE);
				actionPanelRL.setVisibility(View.GONE);
			}
			probeAndStartOneCam();
		}

		// The flags are cleared here because onStop already ended talking and recording and the
		// panels start out closed.
		isTalking = false;
		isRecording = false;
		inAdjustments = false;
		
		NLog.d(TAG, "onResume");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the footer and action panel to give the video more room. In grid mode
		// the streams are stopped and the column count changes, and getView starts a stream again
		// for each row it binds.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			NLog.d("On Config Change", "LANDSCAPE");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			
			footerCamOneRL.setVisibility(View.GONE);
			actionPanelRL.setVisibility(View.GONE);
			
			if (splitState != SplitState.oneView) {
				stopCamsInGrid();
				camsGridView.setNumColumns(2);
			}
		} else {
			NLog.d("On Config Change", "PORTRAIT");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			
			if (splitState != SplitState.oneView) {
				stopCamsInGrid();
				camsGridView.setNumColumns(1);
			} else {
				footerCamOneRL.setVisibility(View.VISIBLE);
				actionPanelRL.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both the single stream and any grid streams stop, so nothing keeps streaming while the
		// activity is not visible.
		stopCam();
		stopCamsInGrid();

		NLog.d(TAG, "onStop");
	}

	private void stopCam() {
		// Talking and recording are finished before tcp closes. stopRecording also shows the
		// saved-file toast.
		videoView.stopPlayback();
		if (isTalking) {
			stopTalking();
		}
		if (isRecording) {
			stopRecording();
		}
		// Listening is switched off on the shared cam, so it starts silent on the next resume.
		cam.setShould_hear(false);
		hearIV.setImageResource(R.drawable.ic_action_hear);
		if (tcp != null) {
			tcp.stopTcp();
		}
	}
	
	private void stopCamsInGrid() {
		NLog.d(TAG, "stopCamsInGrid");
		if (camsInGrid != null) {
			// Each grid view is stopped and hidden, then the set is emptied so the next adapter
			// starts from nothing.
			for (ViewHolder vh : camsInGrid) {
				if ((vh != null) && (vh.videoView != null)) {
					vh.videoView.stopPlayback();
					vh.videoView.setVisibility(View.GONE);
				}
			}
			camsInGrid.clear();
		}
	}

	/***************************** ONE VIEW METHODS ************************************/

	
	public void doHear(View v) {
		// Toggles listening on the shared cam and swaps the icon to match. It is ignored while
		// recording.
		if (!isRecording) {
			cam.setShould_hear(!cam.isShould_hear());

			if (cam.isShould_hear()) {
				hearIV.setImageResource(R.drawable.ic_action_hear_active);
			} else {
				hearIV.setImageResource(R.drawable.ic_action_hear);
			}
		}
	}

	public void doPhoto(View v) {
		if (!isRecording) {
			shootSound();
			Camera.CameraImageTask task = new Camera.CameraImageTask(this);
			// The task reads the stream URL in the background and passes the frames to
			// imagesReceived, which saves the first one. The fade animation gives the flash
			// effect.
			task.execute(Uri.parse(String.format("http://%s:%s/videostream.cgi?user=%s&pwd=%s",
					cam.getIp_adress(), cam.getPort(), CGI_Utils.encode(cam.getUser()),
					CGI_Utils.encode(cam.getPass()))));
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.fade_anim);
			sbm_mainRL.startAnimation(myFadeInAnimation);
		}
	}

	public void doRecord(View v) {
		// Stopping only clears the flag. The RecordVideoTask loop sees this within one 500 ms
		// sleep, ends, and its onPostExecute calls stopRecording.
		if (isRecording) {
			isRecording = false;
		} else {
			recordIV.setImageResource(R.drawable.ic_action_record_active);
			recordProgressBar.setProgress(0);
			actionPanelRL.setVisibility(View.VISIBLE);
			recordingRL.setVisibility(View.VISIBLE);
			// isRecording becomes true only once the task runs in the background, not here.
			new RecordVideoTask().execute();
		}
		
	}

	public void doSettings(View v) {
		// Ignored while recording. The second branch loads the current camera values into the
		// controls before showing them.
		if (!isRecording) {
			if (inAdjustments){
				adjustmentsRL.setVisibility(View.GONE);
				if (!isTalking && !isRecording){
					actionPanelRL.setVisibility(View.GONE);
				}
				inAdjustments = false;
			}
			else {
				setAdjustmentValues();
				actionPanelRL.setVisibility(View.VISIBLE);
				adjustmentsRL.setVisibility(View.VISIBLE);
				inAdjustments = true;
			}
		}
	}

	private void shootSound() {
		// The sound pool is set up off the UI thread. The click plays later, from the
		// load-complete callback.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (soundPool == null) {
					// One stream at a time on the alarm stream. The pool is created once and kept
					// in the static field.
					soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
				}
				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				}
				// Stops the click started by the previous photo, if it is still playing.
				soundPool.stop(lastSoundID);
				// getPath strips the file scheme, leaving the plain file-system path that
				// SoundPool.load takes.
				sound = soundPool.load(Uri.parse(
						"file:///system/media/audio/ui/camera_click.ogg")
						.getPath(), 1);

				// The listener is set after load starts and plays the sample once loading
				// finishes; the play volume is read from the alarm stream each time.
				soundPool
						.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

							@Override
							public void onLoadComplete(SoundPool soundPool,
									int sampleId, int status) {
								soundID = soundPool.play(
										sound,
										audioManager
												.getStreamVolume(AudioManager.STREAM_ALARM),
										audioManager
												.getStreamVolume(AudioManager.STREAM_ALARM),
										0, 0, 1);
								lastSoundID = soundID;
							}
						});

				return null;
			}

		};

		task.execute();
	}

	/***************************** SPLIT VIEW METHODS ************************************/

	private void setSplitView() {

		// Needs at least two cameras in the list and at least two of them managed. Otherwise
		// nothing changes and the single view keeps running.
		if (SBM_Main.camsList != null && SBM_Main.camsList.size() >= 2) {

			ArrayList<CamEntity> managedCams = null;

			for (CamEntity camEntity : SBM_Main.camsList) {
				if (camEntity.istManagedSBM()) {
					if (managedCams == null) {
						managedCams = new ArrayList<CamEntity>();
					}
					managedCams.add(camEntity);
				}
			}

			// For example, five managed cameras give five grid rows and the state multippleViews.
			if (managedCams != null && managedCams.size() >= 2) {
				// stop single view
				stopCam();
				// show grid view and hide single view
				oneCamRL.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				footerCamOneRL.setVisibility(View.GONE);
				actionPanelRL.setVisibility(View.GONE);
				camsGridView.setVisibility(View.VISIBLE);

				// Building the adapter also replaces camsInGrid. Rows start their streams as
				// getView binds them.
				itemsAdapter = new ItemsAdapter(this, R.layout.cam_in_live_view_grid);
				camsGridView.setAdapter(itemsAdapter);
				// start all cams in grid
				for (CamEntity camEntity : managedCams) {
					itemsAdapter.add(camEntity);
				}
				
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					camsGridView.setNumColumns(1);
				} else {
					camsGridView.setNumColumns(2);
				}
				itemsAdapter.notifyDataSetChanged();

				// 2, 3 and 4 cameras map to their own states; any larger count becomes
				// multippleViews.
				switch (managedCams.size()) {
				case 2: {
					splitState = SplitState.twoViews;
					break;
				}
				case 3: {
					splitState = SplitState.threeViews;
					break;
				}
				case 4: {
					splitState = SplitState.fourViews;
					break;
				}
				default:
					splitState = SplitState.multippleViews;
					break;
				}
			}
		}
	}

	/***************************** DIALOG METHODS ************************************/

	private void connectViaInternetAction(){
		// Called from the handler when login returned an error and the camera has a pid, which
		// makes reaching it over the internet possible.
		connectViaInternetDialog().show();
	}
	
	private void connectionFailedAction() {
		connectionFailedDialog().show();
	}

	private void loginFailedAction() {
		loginFailedDialog().show();
	}

	/**
	 * Only informs the user; the activity stays open.
	 */
	private AlertDialog loginFailedDialog() {
		AlertDialog error = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.IDS_ERROR_OCCURED)
				.setMessage(R.string.IDS_ERROR_CAMERA_LOGIN)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();

		return error;
	}

	private AlertDialog connectViaInternetDialog() {
		AlertDialog error = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.IDS_CONNECTION_ERROR)
				.setMessage(R.string.IDS_NWSVR_DDNS_QUESTION)
				.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Builds a DDNS host name from the camera pid, then tries the
								// login again against that address.
								cam.setDdns_address(new StringBuilder().append(cam.getCamera_pid())
										.append(".nwsvr.com").toString());
								
								new CheckUserDDNS().execute();	
							}
						})
				.setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create();
		
		return error;		
	}
	
	private AlertDialog connectionFailedDialog() {
		AlertDialog error = new AlertDialog.Builder(this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.IDS_ERROR_OCCURED)
				.setMessage(R.string.IDS_ERROR_CAMERA_ADDRESS)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Confirming closes the activity, because there is no camera to
								// show.
								finish();
							}
						}).create();
		return error;
	}

	/***************************** SINGLE VALUES METHODS ************************************/
	
	@Override
	public void imagesReceived(List<Bitmap> imageList) {
		// Only the first bitmap is saved; a null or empty list does nothing.
		if (imageList != null && imageList.size() != 0
				&& imageList.get(0) != null) {

			String fileName = new StringBuilder(String.valueOf(cam.getCamera_name()))
					.append(Constants.simpleDateFormat.format(new Date())).append(".png")
					.toString();
			
			// The name is the camera name plus a timestamp, saved as PNG in the public Pictures
			// folder.
			File filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);

			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(filePath);
				imageList.get(0).compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				NLog.e(TAG, "imagesReceived:", e);
				return;
			} catch (IOException e) {
				NLog.e(TAG, "imagesReceived:", e);
				try {
					// The stream is open at this point, because only the constructor throws
					// FileNotFoundException.
					fOut.close(); // opened, as opening throws only FileNotFoundException
				} catch (IOException e1) {
					NLog.e(TAG, "imagesReceived:", e1);
				}
				return;
			}
		
			Toast.makeText(LiveView.this, "Photo saved in picture directory under: " + filePath, Toast.LENGTH_SHORT).show();
			NLog.d(TAG, "ImagesReceived iURI:" + filePath);
		}
	}

	/***************************** UTILITY METHODS ************************************/
	
	private void setFlip(int key) {
		// Turns one rotation value back into the two checkbox states; unknown values count as no
		// rotation. setChecked fires the checkbox listeners when a state changes.
		switch (key) {
		case Constants.ROTATION_ORIGINAL: {
			flipCB.setChecked(false);
			mirrorCB.setChecked(false);
			break;
		}
		case Constants.ROTATION_FLIP_VERTICAL: {
			flipCB.setChecked(true);
			mirrorCB.setChecked(false);
			break;
		}
		case Constants.ROTATION_Horizontal_Mirror_Image: {
			flipCB.setChecked(false);
			mirrorCB.setChecked(true);
			break;
		}
		case Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image: {
			flipCB.setChecked(true);
			mirrorCB.setChecked(true);
			break;
		}
		default:
			flipCB.setChecked(false);
			mirrorCB.setChecked(false);
			break;
		}
	}

	/**
	 * Runs only when both maps are loaded. Each of the four keys must then hold an integer string,
	 * because Integer.valueOf throws on anything else.
	 */
	private void setAdjustmentValues() {
		if (cam != null && cam.getCam_params() != null && cam.getMisc() != null) {
			int brightness = Integer.valueOf(cam.getCam_params().get(
					"brightness"));
			brightnesSB.setProgress(Utils.getBrightnesFromCam(brightness));

			int contrast = Integer.valueOf(cam.getCam_params()
					.get("contrast"));
			contrastSB.setProgress(contrast);

			int flip = Integer.valueOf(cam.getCam_params().get(
					"flip"));
			setFlip(flip);

			// Both LED modes 1 and 2 show as a checked LED box.
			int led = Integer.valueOf(cam.getMisc().get("led_mode"));
			if (led == Constants.LED_MODE_1
					|| led == Constants.LED_MODE_2) {
				ledCB.setChecked(true);
			} else {
				ledCB.setChecked(false);
			}
		}
	}
	
	/***************************** Gesture Detector Adapters ************************************/
	
	private class CameraDirectionListener implements View.OnTouchListener {

		/**
		 * The first-touch point is stored, and (0, 0) means no touch is in progress. prev_command
		 * holds the last command sent, so a command is sent only when it changes.
		 */
		private float downX, downY, firsDownX, firstDownY;
		static final int MIN_DISTANCE = 100;
		protected String command, prev_command;
		private int flip;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The rotation is read on every touch, so steering follows a flip or mirror change at
			// once.
			if (cam.getCam_params() != null) {
				flip = Integer.valueOf(cam.getCam_params()
						.get("flip"));
			}
			// The gesture detector sees every event too, so a double tap still switches to split
			// view.
			mGestureDetector.onTouchEvent(event);
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				downX = event.getX();
				downY = event.getY();

				// The first event only records the start point; every later event is measured
				// against it.
				if (firsDownX == 0 && firstDownY == 0) {
					firsDownX = event.getX();
					firstDownY = event.getY();
					return true;
				} else {
					// For example, moving from (300, 400) to (150, 410) gives deltaX -150, past
					// the 100 px threshold, so with no rotation the command is COMMAND_RIGHT.
					float deltaX = downX - firsDownX;
					float deltaY = downY - firstDownY;

					// mirrored image swaps the horizontal commands, flipped image the vertical ones
					if (Math.abs(deltaX) > MIN_DISTANCE) {
						// Right to left swipe action
						if (deltaX < 0) {
							if (flip == Constants.ROTATION_Horizontal_Mirror_Image || flip == Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image){
								command = Constants.COMMAND_LEFT;
							} else {
								command = Constants.COMMAND_RIGHT;		
							}
						}

						// Left to right swipe action
						if (deltaX > 0) {
							if (flip == Constants.ROTATION_Horizontal_Mirror_Image || flip == Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image){
								command = Constants.COMMAND_RIGHT;
							} else {
								command = Constants.COMMAND_LEFT;
							}
						}
					}
					// Vertical is checked after horizontal, so a diagonal swipe past both
					// thresholds ends up as an up or down command.
					if (Math.abs(deltaY) > MIN_DISTANCE) {
						// Bottom to top swipe action
						if (deltaY < 0) {
							if (flip == Constants.ROTATION_FLIP_VERTICAL || flip == Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image){
								command = Constants.COMMAND_UP;
							} else {
								command = Constants.COMMAND_DOWN;
							}
						}
						// Top to bottom swipe action
						if (deltaY > 0) {
							if (flip == Constants.ROTATION_FLIP_VERTICAL || flip == Constants.ROTATION_FLIP_VERTICAL_AND_Horizontal_Mirror_Image){
								command = Constants.COMMAND_DOWN;
							} else {
								command = Constants.COMMAND_UP;
							}
						}
					}

					break;
				}

			// Lifting or cancelling resets the start point and always queues a stop command.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				firsDownX = 0;
				firstDownY = 0;

				command = Constants.COMMAND_STOP;
				break;
			}

			// Each new command goes out in its own MoveOperation, and a repeat of the last one is
			// dropped. For example, a long right swipe sends RIGHT once, and STOP once on release.
			if (command != null && !command.equals(prev_command)) {
				prev_command = command;

				MoveOperation op = new MoveOperation();
				op.execute(command);
				NLog.d(TAG, "MoveOperation().execute(command):" + command);
			}

			return true;
		}
	}
	
	/**
	 * Used on grid rows; it only passes touches to the row's gesture detector and consumes every
	 * event.
	 */
	private class CameraDTouchListener implements View.OnTouchListener {

		private GestureDetector gDetector;

		public CameraDTouchListener(GestureDetector gDetector) {
			this.gDetector = gDetector;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gDetector.onTouchEvent(event);
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap on the single video tries to switch to the grid.
			setSplitView();
			return true;
		}
	}

	private class GestureListenerInSplitMode extends GestureDetector.SimpleOnGestureListener {
		private CamEntity cam;

		public GestureListenerInSplitMode(CamEntity cam) {
			this.cam = cam;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Grid streams stop before the tapped camera becomes the static cam and goes through
			// the same login path as in onResume.
			splitState = SplitState.oneView;
			stopCamsInGrid();
			camsGridView.setVisibility(View.GONE);
			LiveView.cam = cam;
			oneCamRL.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.VISIBLE);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// The footer comes back only in portrait, matching the landscape layout rules.
				footerCamOneRL.setVisibility(View.VISIBLE);
			}
			probeAndStartOneCam();

			return true;

		}
	}
	
	/***************************** TASK's & HANDLERS ************************************/
	
	private class RecordVideoTask extends AsyncTask<Void, Integer, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// The name is the camera name plus a video timestamp, saved as MP4 in the public
			// Movies folder. The path is kept so stopRecording can report it.
			String fileName = new StringBuilder(String.valueOf(cam.getCamera_name()))
					.append(Constants.simpleDateFormatVideo.format(new Date())).append(".mp4")
					.toString();
			
			currentVideoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + fileName;
					
			videoView.startRecordVideo(currentVideoPath);
			
			// Set here rather than in doRecord, so the flag turns true only once recording has
			// started.
			isRecording = true;
			int i = 0;
			// Ends at the 240th step or when doRecord clears the flag. i runs from 1 to 240, one
			// published step per loop.
			while(isRecording && i++ < RECORD_VIDEO_TIME){
				publishProgress(i);
				try {
					Thread.sleep(RECORD_VIDEO_DISPLAY_FREQUENCY);
				} catch (InterruptedException e) {
					NLog.e(TAG, "RecordVideoTask: sleep failed:", e);
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread with the step just published.
			recordProgressBar.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs in both cases, time limit or user stop, so stopRecording is always reached.
			stopRecording();
			super.onPostExecute(result);
		}
	}
	
	
	private class ItemsAdapter extends ArrayAdapter<CamEntity> {

		private LayoutInflater inflater;

		public ItemsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			// The context must be an Activity, because the inflater is taken from it.
			inflater = ((Activity) getContext()).getLayoutInflater();
			// Each new adapter starts with an empty set of running grid streams.
			camsInGrid = new HashSet<ViewHolder>();
			setNotifyOnChange(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;

			CamEntity cam = getItem(position);

			// A recycled row keeps its holder. id and position are set only when the row is
			// inflated, so on reuse they still belong to the camera the row was first made for.
			if (rowView != null && rowView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) rowView.getTag();
			} else {
				holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.cam_in_live_view_grid,
						parent, false);
				holder.camName = (TextView) rowView
						.findViewById(R.id.cam_name_TV);
				holder.videoView = (CameraView) rowView
						.findViewById(R.id.videoViewInGrid);

				holder.id = cam.getCamera_id();
				holder.position = position;
				rowView.setTag(holder);
			}

			holder.camName.setText(cam.getCamera_name());

			// Stopping, hiding and showing again restarts the view cleanly, because a recycled row
			// may still be playing its earlier camera.
			holder.videoView.stopPlayback();
			holder.videoView.setVisibility(View.GONE);
			holder.videoView.setVisibility(View.VISIBLE);

			holder.videoView.setStreamUri(Uri.parse(String.format(
					"http://%s:%s/videostream.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(),
					CGI_Utils.encode(cam.getUser()), CGI_Utils.encode(cam.getPass()))));
			holder.videoView.startPlayback();

			// Recorded so that stopCamsInGrid can stop this row's stream later.
			camsInGrid.add(holder);

			// Each binding gets its own detector for that row's camera, so a double tap opens that
			// camera in single view.
			GestureDetector gDetector = new GestureDetector(
					new GestureListenerInSplitMode(cam));
			rowView.setOnTouchListener(new CameraDTouchListener(gDetector));

			return rowView;
		}
	}
	
	/**
	 * Holds the activity directly and sends each message id to the matching action.
	 */
	public static final class SBMHandler extends Handler {

		private final LiveView activity;

		public SBMHandler(LiveView activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The what values are resource ids posted by ConnectToCamThread and CheckUserDDNS.
			switch (msg.what) {
			case R.id.connection_failed: {
				activity.connectionFailedAction();
				break;
			}

			case R.id.login_failed: {
				activity.loginFailedAction();
				break;
			}
			case R.id.login_success: {
				activity.startOneCamView();
				break;
			}
			case R.id.connect_via_internet: {
				activity.connectViaInternetAction();
				break;
			}
			default:
				break;
			}

		}
	}

	private class SET_LED extends AsyncTask<Integer, Void, StatusLine> {

		@Override
		protected void onPostExecute(StatusLine result) {

			super.onPostExecute(result);
		}

		@Override
		protected StatusLine doInBackground(Integer... params) {
			// Sends the LED mode for the shared cam. The returned status line is not used.
			return CGI_Utils.setLED(cam, params[0]);
		}
	}

	private class SET_CamParams extends
			AsyncTask<Pair<Integer, Integer>, Void, StatusLine> {

		@Override
		protected void onPostExecute(StatusLine result) {
			super.onPostExecute(result);
		}

		@Override
		protected StatusLine doInBackground(Pair<Integer, Integer>... params) {
			// Each execute carries one key and value pair, taken from the first argument.
			return CGI_Utils.setCameraParam(cam, params[0].first,
					params[0].second);
		}
	}

	private class MoveOperation extends AsyncTask<String, Void, Pair<StatusLine, String>> {

		@Override
		protected Pair<StatusLine, String> doInBackground(String... params) {
			// The command is appended to the decoder_control URL, and the credentials are sent as
			// a Basic authorization header built with UTF-8.
			return HttpClient.GETWithStatus(
					new StringBuilder(
							String.format("http://%s:%s/decoder_control.cgi?command=",
									cam.getIp_adress(),
									cam.getPort(), cam.getUser(),
									cam.getPass())).append(params[0])
							.toString(),
					BasicScheme.authenticate(
							new UsernamePasswordCredentials(cam.getUser(),
									cam.getPass()), "UTF-8", false)
					);
		}

	}
	
	private class ConnectToCamThread extends Thread {
		private Message message;

		@Override
		public void run() {
			// With no cam or no network, the result is connection_failed without contacting the
			// camera.
			if (cam != null && Utils.isConnected(getApplicationContext())) {
				int res = CGI_Utils.check_user(cam);

				// MAC lookup runs for every reachable camera, whatever the login result, before
				// the message is sent.
				setMACs();

				// 1, 2 and 3 mean the login was accepted, -1 that the camera was not reachable
				if (res == 1
						|| res == 2
						|| res == 3) {
					message = Message.obtain(handler,
							R.id.login_success, null);
				} else {
					// Only the error result leads to the internet question, and only when the
					// camera has a pid. Any other failed result is treated as a rejected login.
					if (res == CGI_Utils.ERROR) {
						// a camera that does not answer here may be reached through its DDNS name
						message = Message.obtain(handler, cam.getCamera_pid() != null
								? R.id.connect_via_internet : R.id.connection_failed, null);
					} else {
						message = Message.obtain(handler,
								R.id.login_failed, null);
					}
				}
			} else {
				message = Message.obtain(handler,
						R.id.connection_failed, null);
			}
			// Posts to the UI-thread handler, since this code runs on the worker thread.
			message.sendToTarget();
		}

		/**
		 * Fills only the MACs that are still missing. The LAN MAC comes from the ARP cache and is
		 * kept only on the object, while the WiFi MAC is asked of the camera and saved in the
		 * database.
		 */
		private void setMACs() {

			if (cam.getLanMAC() == null) {
				String lan_MAC = Utils.getMacFromArpCache(cam.getIp_adress());
				if (lan_MAC != null) {
					cam.setLanMAC(lan_MAC);
				}
			}

			if (cam.getWifiMAC() == null) {
				String wifiMAC = CGI_Utils.getWiFiMAC(cam);
				if (wifiMAC != null) {
					cam.setWifiMAC(wifiMAC);
					db.updateWiFiMAC(cam.getCamera_id(), wifiMAC);
				}
			}
		}
	}
	
	private class CheckUserDDNS extends AsyncTask<Void, Void, Integer> {
		Message message;
		@Override
		protected Integer doInBackground(Void... params) {
			// Runs the same login check as ConnectToCamThread, now against the cam with its DDNS
			// address set.
			return CGI_Utils.check_user(cam);
		}

		@Override
		protected void onPostExecute(Integer res) {
			// Unlike the first attempt, every failure here shows the connection-failed dialog,
			// which closes the activity.
			if (res == 1
					|| res == 2
					|| res == 3) {
				message = Message.obtain(handler,
						R.id.login_success, null);
			} else {
				message = Message.obtain(handler,
						R.id.connection_failed, null);
			}
			message.sendToTarget();		
			super.onPostExecute(res);
		}

	}

	static class ViewHolder {
		public TextView camName;
		public String id;
		public int position;
		public CameraView videoView;

		@Override
		public boolean equals(Object o) {
			// Two holders count as equal when their camera ids match, as checked by
			// Utils.equalsString.
			return o != null && o instanceof ViewHolder ? Utils.equalsString(id, ((ViewHolder) o).id) : false;
		}
	}
}
