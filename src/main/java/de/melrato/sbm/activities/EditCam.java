/*
 * Lets the user add a new camera or edit one taken from SBM_Main.camsList, then saves it to the
 * local DB and pushes changed settings to the device. onCreate picks the mode from intent extras
 * and starts background fetches for any missing setting groups. onStart fills the form from the
 * camera and requests a snapshot, which comes back through imagesReceived. The static cam and the
 * two static sensitivities are shared with the alarm settings screens: they write a sensitivity,
 * onResume and doSave read it, and onDestroy resets both to -1. doSave starts AsyncTasks for
 * changed device settings, writes the DB and finishes without waiting for those tasks.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import de.melrato.sbm.CGI_Utils;
import de.melrato.sbm.DB;
import de.melrato.sbm.R;
import de.melrato.sbm.Utils;
import de.melrato.sbm.entities.CamEntity;
import de.melrato.sbm.entities.WiFiEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.util.Date;
import java.util.List;

import org.apache.http.StatusLine;

public class EditCam extends Activity implements Camera.CameraImageCallback {

	private static final String TAG = EditCam.class.getSimpleName();
	/**
	 * Static so the alarm settings screens and the background tasks can reach it;
	 * MovementAlarmSettings builds its stream URL from it, so it must be set before that screen
	 * opens.
	 */
	public static CamEntity cam;
	private DB db;
	private boolean newCam;
	private int camPosition;
	private MenuItem actionButton;
	private ImageView camImage;
	private EditText addressET, portET, userET, passET, aliasET;
	private CheckBox showPassCB;
	/**
	 * Each code is derived from a fixed string's hash; the codes only need to differ from one
	 * another so onActivityResult can tell which screen returned.
	 */
	public static final int REQUEST_CODE_WIFisList = "WIFisList".hashCode();
	public static final int REQUEST_CODE_MovementAlarmSettings = "MovementAlarmSettings"
			.hashCode();
	public static final int REQUEST_CODE_AudioAlarmSettings = "AudioAlarmSettings"
			.hashCode();
	private Switch movementAlarmSwitch;
	private Switch wifiSwitch;
	private Switch audioAlarmSwitch;
	private Spinner dhcpSpinner;
	protected Object mActionMode;
	/**
	 * Written by the alarm settings screens. Any value of 0 or more marks a pending change that is
	 * applied in doSave and that forces the matching switch on in onResume.
	 */
	static int movementAlarmSensitivity = -1, audioAlarmSensitivity = -1; // -1: not set
	
	/**
	 * Sizes are in dp; imagesReceived converts them to pixels for the current screen density.
	 */
	private static final int THUMBNAIL_WIDTH = 133;
	private static final int THUMBNAIL_HEIGHT = 100;
	    
	/**
	 * One shared instance is attached to all five text fields in setListners.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
                if (s != null && !s.equals("")) {
                        String.valueOf(s).replaceAll(" ", "").equals("");
                }

        }
	};
	    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_cam);
		aliasET = (EditText) findViewById(R.id.aliasET);
		camImage = (ImageView) findViewById(R.id.camImage);
		userET = (EditText) findViewById(R.id.userET);
		passET = (EditText) findViewById(R.id.passET);

		showPassCB = (CheckBox) findViewById(R.id.showPassCB);
		addressET = (EditText) findViewById(R.id.adressET);
		portET = (EditText) findViewById(R.id.portNRET);
		dhcpSpinner = (Spinner) findViewById(R.id.dhcpSpinner);
		wifiSwitch = (Switch) findViewById(R.id.wifiSwitch);
		movementAlarmSwitch = (Switch) findViewById(R.id.movementAlarmSwitch);
		audioAlarmSwitch = (Switch) findViewById(R.id.audioAlarmSwitch);
		setListners();
		db = new DB(this);

		// A missing "new_cam" extra defaults to false, so the screen opens in edit mode.
		newCam = getIntent().getBooleanExtra("new_cam", false);
		if (!newCam) {
			// -1 means no position was passed; in that case cam is not reassigned here and keeps
			// whatever it already held.
			camPosition = getIntent().getIntExtra("cam_position", -1);

			if (camPosition != -1) {
				cam = SBM_Main.camsList.get(camPosition);
				if (cam != null) {
					// Each null setting group is fetched in the background. If params is still
					// null when onStart runs, the switches keep their layout state and the address
					// field stays editable.
					if (cam.getCam_params() == null)
						new Utils.GET_CamParams().execute(cam);
					if (cam.getParams() == null)
						new Utils.GET_Params().execute(cam);
					if (cam.getMisc() == null)
						new Utils.GET_Mics().execute(cam);
				}

			}
		} else {
			// A new camera has no device settings yet, so the switches are locked. Spinner
			// position 1 is static addressing, which the spinner listener also uses to enable the
			// address field.
			wifiSwitch.setEnabled(false);
			movementAlarmSwitch.setEnabled(false);
			audioAlarmSwitch.setEnabled(false);
			dhcpSpinner.setSelection(1);// static
			dhcpSpinner.setEnabled(false);
			addressET.setEnabled(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!newCam && cam != null) {
			// The user and password are encoded before they go into the query string; the frames
			// arrive in imagesReceived through the callback this activity implements.
			new Camera.CameraImageTask(this)
					.execute(Uri.parse(String.format("http://%s:%s/videostream.cgi?user=%s&pwd=%s", 	
								cam.getIp_adress(), cam.getPort(),CGI_Utils.encode(cam.getUser()), CGI_Utils.encode(cam.getPass()))));
			aliasET.setText(cam.getCamera_name());
			addressET.setText(cam.getIp_adress());
			portET.setText(cam.getPort() + "");
			// A null user or password is shown as the built-in default credentials, so saving an
			// untouched form stores them.
			userET.setText(cam.getUser() == null ? "admin" : cam.getUser());
			passET.setText(cam.getPass() == null ? "melrato" : cam.getPass());
			if (cam.getParams() != null) {
				// wifi
				if (cam.getParams().containsKey("wifi_enable")) {

					// Param values are strings, and only "1" counts as on. Because setListners
					// already ran, a state change here also fires the WiFi listener and sends the
					// value to the device.
					wifiSwitch
							.setChecked("1".equals(cam.getParams().get(
									"wifi_enable")));
				} else {
					wifiSwitch.setChecked(false);
				}
				// alarm_motion

				if (cam.getParams().containsKey("alarm_motion_armed")) {
					   
					NLog.d(TAG, "alarm_motion_armed:"
							+ cam.getParams().get("alarm_motion_armed"));
					 movementAlarmSwitch.setChecked(
							"1".equals(cam.getParams().get("alarm_motion_armed"))
							);
				} else {
					 movementAlarmSwitch.setChecked(false);
				}

				// alarm_sounddetect_armed
				if (cam.getParams().containsKey("alarm_sounddetect_armed")) {
					 NLog.d(TAG, "alarm_sounddetect_armed:"	+
							cam.getParams().get("alarm_sounddetect_armed"));
					 audioAlarmSwitch.setChecked("1".equals(cam.getParams()
									.get( "alarm_sounddetect_armed")));
				} else {
					 audioAlarmSwitch.setChecked(false);
				}
				// The address field is locked only once the device params are known.
				addressET.setEnabled(false);
			}
		}

	}
	
	  @Override
      protected void onPause() {
              super.onPause();
              // The keyboard is hidden for each field, because any one of them may hold focus when
              // the screen is left.
              Utils.toggleKeyBoard(this, false, aliasET);
              Utils.toggleKeyBoard(this, false, userET);
              Utils.toggleKeyBoard(this, false, passET);
              Utils.toggleKeyBoard(this, false, addressET);
              Utils.toggleKeyBoard(this, false, portET);
      }
	  
	@Override
	protected void onResume() {
		super.onResume();
		// This runs again after returning from an alarm settings screen, so a sensitivity chosen
		// there turns its alarm on. The listeners on these two switches do nothing, so checking
		// them has no further effect.
		if (audioAlarmSensitivity >= 0)
			audioAlarmSwitch.setChecked(true);

		if (movementAlarmSensitivity >= 0)
			movementAlarmSwitch.setChecked(true);
	}

	@Override
	protected void onDestroy() {
        // The statics outlive this instance, so they are reset here; otherwise the next edit
        // session would treat a stale sensitivity as a pending change.
        movementAlarmSensitivity = audioAlarmSensitivity = -1;
        super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cam_details_abar, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The save item is looked up again each time the menu is prepared.
		actionButton = menu.findItem(R.id.menu_save);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Integer.MIN_VALUE returned from the WiFi list closes this screen as well.
		if (requestCode == REQUEST_CODE_WIFisList
				&& resultCode == Integer.MIN_VALUE) {
			finish();
		} else {

			// A returned sensitivity is only logged here; it is stored into params in doSave.
			if (requestCode == REQUEST_CODE_AudioAlarmSettings
					&& audioAlarmSensitivity >= 0)
				NLog.w(TAG, "audioAlarmSensitivity:" + audioAlarmSensitivity);

			if (requestCode == REQUEST_CODE_MovementAlarmSettings
					&& movementAlarmSensitivity >= 0)
				NLog.w(TAG, "movementAlarmSensitivity:"
						+ movementAlarmSensitivity);
		}
	}

	private void setListners() {

		showPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// The plain text class shows the characters; adding the password variation
					// masks them again.
					passET.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					passET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
				}
			}
		});

		dhcpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only position 1 (static addressing) lets the user type an address.
				addressET.setEnabled(position == 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// For an existing camera, a toggle is sent to the device at once and mirrored into
				// params as "1" or "0". If params is null, nothing is sent or stored.
				if (!newCam) {

					WiFiEntity wifiDummy = null;
					if (isChecked) {
						if (cam.getParams() != null) {
							wifiDummy = new WiFiEntity(1);
							cam.getParams().put("wifi_enable", "1");
						}

					} else {
						if (cam.getParams() != null) {
							wifiDummy = new WiFiEntity(0);
							cam.getParams().put("wifi_enable", "0");
						}
					}
					if (cam.getParams() != null) {
						new SetWiFi().execute(wifiDummy);
					}

				}
			}
		});

		movementAlarmSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});

		audioAlarmSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});
		
		
        aliasET.addTextChangedListener(textWatcher);
        addressET.addTextChangedListener(textWatcher);
        portET.addTextChangedListener(textWatcher);
        userET.addTextChangedListener(textWatcher);
        passET.addTextChangedListener(textWatcher);

	}

	public void startWifiSetupSettings(View v) {
		// The position is passed on so the WiFi list can look up the same camera in the shared
		// list.
		if (!newCam && wifiSwitch.isChecked()) {
			Intent intent = new Intent(this, WiFisList.class);
			intent.putExtra("cam_position", camPosition);
			startActivityForResult(intent, REQUEST_CODE_WIFisList);
		}
	}

	public void startMovementAlarmSettings(View v) {
		if (!newCam && movementAlarmSwitch.isChecked()) {
			Intent i = new Intent(this,
					de.melrato.sbm.activities.MovementAlarmSettings.class);
			// A sensitivity chosen earlier in this session wins over the stored one. The stored
			// value must parse as a decimal integer, because Integer.valueOf throws on a missing
			// or non-numeric entry.
			if (movementAlarmSensitivity >= 0) {
				i.putExtra("value", movementAlarmSensitivity);
			}
			else if (cam!=null && cam.getParams() != null) {
				i.putExtra(
						"value",
						Integer.valueOf(cam.getParams().get(
								"alarm_motion_sensitivity")));
			}

			// If neither branch ran, no "value" extra is sent and MovementAlarmSettings starts
			// from its default of 0.
			startActivityForResult(i, REQUEST_CODE_MovementAlarmSettings);
		}
	}

	/**
	 * Same flow as the movement screen, but using the sound detection keys and the audio
	 * sensitivity.
	 */
	public void startAudioAlarmSettings(View v) {
		if (!newCam && audioAlarmSwitch.isChecked()) {
			Intent i = new Intent(this,
					de.melrato.sbm.activities.AudioAlarmSettings.class);
			if (audioAlarmSensitivity >= 0)
				i.putExtra("value", audioAlarmSensitivity);
			else  if (cam!=null && cam.getParams() != null) {
				i.putExtra(
						"value",
						Integer.valueOf(cam.getParams().get(
								"alarm_sounddetect_sensitivity")));
			}
			startActivityForResult(i, REQUEST_CODE_AudioAlarmSettings);
		}
	}
	
	@Override
	public void imagesReceived(List<Bitmap> imageList) {
                // Only the first bitmap is used; a null, empty or null-first list leaves the
                // current image unchanged. Example: at density 2.0, 133 x 100 dp becomes 266 x 200
                // px, and the int casts drop any fraction. Filter false means the scaling does no
                // smoothing.
                if (imageList != null && imageList.size() != 0 && imageList.get(0) != null) {
                    float thumbnailPixelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_WIDTH, 
                            getResources().getDisplayMetrics());
                    float thumbnailPixelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_HEIGHT, 
                            getResources().getDisplayMetrics());
                    Bitmap thumbnail = Bitmap.createScaledBitmap(imageList.get(0), (int) thumbnailPixelWidth, (int) thumbnailPixelHeight, false);
                    camImage.setImageBitmap(thumbnail);
                }
	}
	
	public void doSave(MenuItem mi) {
                // The name is trimmed and all spaces are removed, so "Front Door " becomes
                // "FrontDoor".
                String newName = aliasET.getText().toString().trim().replaceAll(" ", "");
                // create new camera
                if (newCam) {
                        // The new id is the current time in milliseconds as a string. An empty
                        // port becomes 80, and a non-numeric port makes Integer.valueOf throw.
                        cam = new CamEntity(String.valueOf(new Date().getTime()), newName, addressET.getText().toString().trim(), Integer.valueOf(portET.getText().toString().equals("") ? "80" : portET.getText().toString()), userET.getText().toString().trim(),
                                        passET.getText().toString().trim());
                } else {
                        // changing params of existing
                        if (cam != null && cam.getCamera_name() != null && !newName.equals(cam.getCamera_name())) {
                                cam.setCamera_name(newName);
                                // SET_CamAlias also writes the DB again if the device accepts the
                                // new name.
                                new SET_CamAlias().execute(newName);
                        }
                        if (cam != null && cam.getUser() != null
                                        && !userET.getText().toString().trim().equals(cam.getUser()))
                                cam.setUser(userET.getText().toString().trim());
                        if (cam != null && cam.getPass() != null
                                        && !passET.getText().toString().trim().equals(cam.getPass()))
                                cam.setPass(passET.getText().toString().trim());
                        if (cam != null && cam.getIp_adress() != null
                                        && !addressET.getText().toString().trim().equals(cam.getIp_adress()))
                                cam.setIp_adress(addressET.getText().toString().trim());
                        // Uses the same empty-means-80 rule as for a new camera.
                        int port = Integer.valueOf(portET.getText().toString().equals("") ? "80" : portET.getText().toString());
                        if (cam != null && cam.getPort() != port)
                                cam.setPort(port);

                        // A missing key compares as off. WiFi is sent on its own request; alarm
                        // flags and sensitivities are collected in params and sent together in one
                        // request.
                        if (cam != null && cam.getParams() != null) {
                                // wifi

                                if (wifiSwitch.isChecked() != "1".equals(cam.getParams().get(
                                                "wifi_enable")))
                                        new SetWiFi().execute(new WiFiEntity(wifiSwitch.isChecked() ? 1 : 0));
                                // alarm_motion
                                boolean changes = false;
                                if (movementAlarmSwitch.isChecked() != "1".equals(cam
                                                .getParams().get("alarm_motion_armed"))) {
                                        cam.getParams()
                                                        .put("alarm_motion_armed",
                                                                        movementAlarmSwitch.isChecked() ? "1" : "0");
                                        changes = true;
                                }
                                // alarm_sounddetect_armed
                                if (audioAlarmSwitch.isChecked() != "1".equals(cam.getParams()
                                                .get("alarm_sounddetect_armed"))) {
                                        cam.getParams().put("alarm_sounddetect_armed",
                                                        audioAlarmSwitch.isChecked() ? "1" : "0");
                                        changes = true;
                                }

                                // Any sensitivity other than -1 counts as a change, even if it
                                // matches the stored value.
                                if (audioAlarmSensitivity != -1) {
                                        changes = true;
                                        cam.getParams().put("alarm_sounddetect_sensitivity",
                                                        String.valueOf(audioAlarmSensitivity));
                                }

                                if (movementAlarmSensitivity != -1) {
                                        changes = true;
                                        cam.getParams().put("alarm_motion_sensitivity",
                                                        String.valueOf(movementAlarmSensitivity));
                                }

                                if (changes)
                                        new SET_AlarmParams().execute(cam);

                        }
                }
                if (newCam) {
                        // A new camera is skipped if one with the same IP is already stored, while
                        // an existing camera always goes through insertCam again.
                        if (!db.hasCamWithIP(cam.getIp_adress())) {
                                db.insertCam(cam);
                        } else {
                                NLog.d(TAG, "Camera already exists -> not insertet into DB !");
                        }
                } else {
                        db.insertCam(cam);
                }

                // The screen closes at once; any tasks started above keep running and work on the
                // static cam.
                finish();
	}
	

	/**
	 * Sends wifi[0] for the static cam; the returned status is not used.
	 */
	private class SetWiFi extends AsyncTask<WiFiEntity, Void, StatusLine> {
                @Override
                protected StatusLine doInBackground(WiFiEntity... wifi) {
                        return CGI_Utils.setWiFi(cam, wifi[0]);
                }

                @Override
                protected void onPostExecute(final StatusLine result) {
                        super.onPostExecute(result);
                }
	}

	/**
	 * A null result or a status of 400 or higher leaves the DB untouched. On success, the name is
	 * set from the field's trimmed text, which still has its inner spaces, and the camera is saved
	 * again.
	 */
	private class SET_CamAlias extends AsyncTask<String, Void, StatusLine> {
                @Override
                protected StatusLine doInBackground(String... params) {
                        return CGI_Utils.setAllias(cam, params[0]);
                }

                @Override
                protected void onPostExecute(final StatusLine result) {
                        if (result != null && result.getStatusCode() < 400) {
                                cam.setCamera_name(aliasET.getText().toString().trim());
                                db.insertCam(cam);
                        }
                        super.onPostExecute(result);
                }
	}

	/**
	 * Sends the whole entity, so every param value stored in doSave goes out in one call.
	 */
	private class SET_AlarmParams extends AsyncTask<CamEntity, Void, StatusLine> {
                @Override
                protected StatusLine doInBackground(CamEntity... params) {
                        return CGI_Utils.setAlarmParams(params[0]);
                }

                @Override
                protected void onPostExecute(final StatusLine result) {
                        super.onPostExecute(result);
                }
	}
}
