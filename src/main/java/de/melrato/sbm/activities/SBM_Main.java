/*
 * Shows a grid of network cameras found on the local network by UDP search or kept in the local
 * database, and leads from a tap on a camera through a login check to its live view. After a
 * splash delay, a sender thread repeatedly sends a search request and rechecks which cams still
 * answer, while a listener thread turns search replies into CamEntity objects. Both threads post
 * their results to a main-thread handler, which merges them into the shared camsList and the grid
 * adapter. Tapping a cam runs a manufacturer and credential check on a worker thread. Its result
 * message opens an error or login dialog, a naming and WiFi setup dialog for cams not yet stored,
 * or the live view. Thumbnail streams play for each cam with credentials and are tracked in
 * camsInGrid so they can be stopped on pause, before leaving for the live view and on removal.
 */
package de.melrato.sbm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.melrato.sbm.CGI_Utils;
import de.melrato.sbm.Constants;
import de.melrato.sbm.DB;
import de.melrato.sbm.Networking.HttpClient;
import de.melrato.sbm.R;
import de.melrato.sbm.Utils;
import de.melrato.sbm.camaraview.CameraView;
import de.melrato.sbm.entities.CamEntity;
import de.melrato.sbm.entities.WiFiEntity;
import de.ralnonor.supportlibrary.crashreport.UnExHandler;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.StatusLine;

/**
 * SBMMain must on startup start searching for cams, show the cams with name
 * same as in the accounts and when tap start the Live view of that cam.
 */
public class SBM_Main extends Activity {

	private static final String TAG = SBM_Main.class.getSimpleName();
	/**
	 * Used both as the local port the shared socket binds to and as the destination port of the
	 * search request, so requests and replies share one socket.
	 */
	private final int BROADCAST_PORT = 10000;

	/**
	 * Because the sender sleeps after each send, a burst of five packets takes about five seconds,
	 * after which it waits SEARCH_TIME_CYCLE before rechecking cams.
	 */
	public final int BROADCAST_PACKETS_TO_SEND = 5;
	public final long SLEEP_TIME_SEND_BROADCAST_PACKETS = 1000;// in ms
	public final long SEARCH_TIME_CYCLE = 5000;// in ms
	/**
	 * Minimum time the splash layout stays up before the search starts.
	 */
	public final long SPLASH_TIME = 2000;// in ms
	public final static int RESULT_CODE_HAS_VALUE = 777;
	/**
	 * Result the instructions screen returns to close this screen as well; see onActivityResult.
	 */
	public final static int RESULT_CODE_FINISH = Integer.MIN_VALUE;
	/**
	 * Request codes are taken from a string's hash code, which is fixed for a given string.
	 */
	public final static int REQUEST_CODE_Instructions = "Instructions".hashCode();
	public final static int REQUEST_CODE_EditCam = "EditCam".hashCode();

	/**
	 * Static list of grid entries. ItemsAdapter.getView reads entries from it by position, so it
	 * must hold the same entries in the same order as the adapter; every add and remove here
	 * therefore changes both.
	 */
	public static List<CamEntity> camsList;
	/**
	 * Cams whose thumbnail is currently streaming, mapped to their row holders; filled in getView
	 * and emptied by stopAllCams.
	 */
	private HashMap<CamEntity, ViewHolder> camsInGrid;
	private GridView gridView;
	/**
	 * One socket shared by the listener and sender threads. Whichever thread starts first creates
	 * it under a lock on the activity, and closing it ends the loops of both threads.
	 */
	private DatagramSocket broadcastSocket;
	private TextView versioNumberTV;
	private ItemsAdapter itemsAdapter;
	private CamsSearchHandler handler;
	private SendFrequentBroadcastThread sendFrequentBroadcastThread;

	/**
	 * Set when an unmanaged cam is tapped and default credentials are tried first. While it is
	 * set, a failed login or connection reopens the login dialog instead of an error dialog. It is
	 * cleared when the user confirms the login dialog.
	 */
	private static boolean probeToLogIn;
	private DB db;
	private ProgressDialog checkUserProgressDialog;
	private DialogThread loginCheckThread;
	private ListenBroadcastThread listenBroadcastThread;
	/**
	 * Non-null while the contextual action bar is open; a long press starts a new one only when
	 * this is null.
	 */
	protected Object mActionMode;
	private View selectedView;
	/**
	 * When true, init puts an add-manually placeholder entry first in the grid.
	 */
	private static final boolean isVisibleAddManualy = true;
	
	/**
	 * How long, in ms, the wait dialog runs after WiFi settings and a reboot have been sent to the
	 * cam.
	 */
	private static final long WAIT_TILL_REBOOT_TIME = 30000L;
	private AlertDialog connectToWiFiWaitDoalog;
	private ShowSplashScreenAndStart showSplashScreenAndStart;
	private RelativeLayout splashRL;
	private CamEntity selectedCam;
	/**
	 * True from a long press until the action mode ends; while true, taps move the selection
	 * instead of starting a login.
	 */
	private boolean inEditMode;
	/**
	 * Static handles to the main menu's edit and delete items, hidden every time the menu is
	 * prepared.
	 */
	private static MenuItem editButton,deleteButton;
	private SharedPreferences prefs;
	
	/**
	 * Set in onPause and cleared in onResume; while it is set, the sender stops posting progress
	 * indicator messages.
	 */
	private boolean silentSearch;

	/**
	 * Positive button of the currently shown input dialog, enabled only while
	 * the watched text is not empty
	 */
	private Button buttonToEnable;

	/**
	 * Port used when a search reply carries port 0, and for dynamic DNS lookups.
	 */
	private static final int CAM_DEFAULT_DDNS_PORT = 80;

	/** Pref with the address the search is sent to; the broadcast address when unset. */
	public static final String SEARCH_ADDRESS_KEY = "search_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new UnExHandler("activities." + SBM_Main.class.getSimpleName(), getApplicationContext(), true);

		/** set progress icon */
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.IDS_START);
		setContentView(R.layout.search_cams);
		// The title bar spinner requested above stays hidden until doPresearch starts the search;
		// requestWindowFeature must come before setContentView, as the platform requires.
		setProgressBarIndeterminateVisibility(false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		gridView = (GridView) findViewById(R.id.simpleGripView);
		versioNumberTV = (TextView) findViewById(R.id.versionNumberTV);
		splashRL = (RelativeLayout) findViewById(R.id.splashRL);
		// The adapter starts empty; init adds the placeholder, and found cams are added only after
		// they have been probed.
		itemsAdapter = new ItemsAdapter(this, R.layout.cam_item_search);
		gridView.setAdapter(itemsAdapter);
		// The handler is created on the main thread, so messages posted from the worker threads
		// are handled there.
		handler = new CamsSearchHandler(this);
		db = new DB(this);

		try {
			// Shows the installed version name; if the lookup fails, the label is left as it is.
			versioNumberTV.setText("v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			NLog.e(TAG, "versioNumberTV.setText failed:", e);
		}

		checkUserProgressDialog = new ProgressDialog(this);
		// The splash delay, the optional instructions screen, and then init and the search all run
		// from this task, so nothing is searched before it finishes.
		showSplashScreenAndStart = new ShowSplashScreenAndStart();
		showSplashScreenAndStart.execute();
		 NLog.setLogLevel(TAG, 0);
		 NLog.setLogLevel(HttpClient.TAG, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing silentSearch lets the sender show progress again; notifying the adapter rebinds
		// the rows, which restarts the thumbnails stopped in onPause.
		silentSearch = false;
		itemsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NLog.d(TAG, "onPause");
		// Stops all thumbnail streams while the screen is hidden; the search threads keep running
		// but stop posting progress.
		silentSearch = true;
		stopAllCams();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Order matters: streams stop first, closing the socket then ends a listener blocked in
		// receive, and interrupting the sender breaks its sleeps, so both joins can return.
		stopAllCams();
		// Cancelling the splash task stops its onPostExecute from running, so init and the search
		// do not start after the screen is gone.
		if (showSplashScreenAndStart != null) {
			showSplashScreenAndStart.cancel(true);
		}
		if (broadcastSocket != null) {
			broadcastSocket.close();
			broadcastSocket = null;
		}
		try {
			if (listenBroadcastThread != null) {
				listenBroadcastThread.interrupt();
				listenBroadcastThread.join();
			}
			if (sendFrequentBroadcastThread != null) {
				sendFrequentBroadcastThread.interrupt();
				sendFrequentBroadcastThread.join();
			}
		} catch (Exception e) {
			NLog.e(TAG, "onDestroy:", e);
		}

		// With the static list and db set to null, the handler and any late probe tasks ignore
		// results that arrive afterwards.
		if (camsList != null) {
			camsList.clear();
		}
		camsList = null;

		if (itemsAdapter != null) {
			itemsAdapter.clear();
		}
		itemsAdapter = null;

		if (db != null) {
			db.close();
		}
		db = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the instructions screen ends with RESULT_CODE_FINISH, this screen closes too.
		if (requestCode == SBM_Main.REQUEST_CODE_Instructions && resultCode == SBM_Main.RESULT_CODE_FINISH) {
			finish();
		}
	}

	/**
	 * Closing the socket ends the loops of both search threads; a second call does nothing.
	 */
	public void closeSockets() {
		if (broadcastSocket != null && !broadcastSocket.isClosed()) {
			broadcastSocket.close();
		}
	}

	/**
	 * Must run before doPresearch, because it creates the list, the map and the two threads that
	 * doPresearch starts. A Thread can be started only once, so doPresearch needs a fresh init
	 * before each call.
	 */
	private void init() {
		camsList = new ArrayList<CamEntity>();
		camsInGrid = new HashMap<CamEntity, ViewHolder>();
		listenBroadcastThread = new ListenBroadcastThread();
		sendFrequentBroadcastThread = new SendFrequentBroadcastThread();
		if (isVisibleAddManualy) {
			// The placeholder has only an id and no IP address; ItemsAdapter uses the missing IP
			// to show the add-camera tile for it.
			CamEntity addMannuallyCam = new CamEntity();
			addMannuallyCam.setCamera_id("addMannuallyCam" + "addMannuallyCam".hashCode());
			camsList.add(addMannuallyCam);
			if (itemsAdapter != null) {
				itemsAdapter.add(addMannuallyCam);
			}
		}

	}

	private void doPresearch() {
		// Shows the title spinner at once; afterwards the sender switches it on and off around
		// each burst.
		setProgressBarIndeterminateVisibility(true);
		listenBroadcastThread.start();
		sendFrequentBroadcastThread.start();
	}

	/**
	 * Runs on the main thread through the handler. A listed cam gets its name, IP and port copied
	 * from the new report; if any of them changed, its settings are reloaded, the grid is
	 * refreshed and the DB row is updated. A cam not yet listed is probed off the main thread
	 * first.
	 */
	private void addCam(CamEntity newCam) {
		if (newCam != null && newCam.getCamera_id() != null) {
			// The loop below matches the listed entry by camera id; if no entry has the same id,
			// nothing is updated.
			if (camsList.contains(newCam)) {// check for other changes - IP
				// etc..
				for (CamEntity cam : camsList) {
					if (cam.getCamera_id() != null && cam.getCamera_id().equals(newCam.getCamera_id())) {
						boolean someChanges = false;
						if (!cam.getCamera_name().equals(newCam.getCamera_name())) {
							cam.setCamera_name(newCam.getCamera_name());
							someChanges = true;
						}
						if (!cam.getIp_adress().equals(newCam.getIp_adress())) {
							cam.setIp_adress(newCam.getIp_adress());
							someChanges = true;
						}
						if (cam.getPort() != newCam.getPort()) {
							cam.setPort(newCam.getPort());
							someChanges = true;
						}
						if (someChanges) {
							Utils.getCameraParamsAndSettings(cam);
							itemsAdapter.notifyDataSetChanged();
							db.updateCam(cam);
						}
						// Only the first entry with this id is updated.
						break;
					}
				}
			} else {
				/* new cam - check it's credentials for validation with login */
				NLog.d(TAG, "add new cam:"+newCam.getCamera_id()+";port:"+newCam.getPort());
				// If the same cam is reported again while this probe runs, the probe's own
				// contains check stops it from being added twice.
				new ProbeNewCamAndUpdateView().execute(newCam);
			}
		}
	}

	/**
	 * Marks the cam unmanaged, removes it from both the list and the adapter so they stay aligned,
	 * and stops its thumbnail if one is playing. Called from the handler, the delete dialog and
	 * the WiFi dialogs.
	 */
	private void removeCam(CamEntity cam) {
		cam.setManagedSBM(false);
		camsList.remove(cam);
		itemsAdapter.remove(cam);
		NLog.d(TAG, "removeCam: " + cam.getCamera_name() + " is removed from gridview!");
		ViewHolder vh = camsInGrid.get(cam);
		if (vh != null && vh.videoView != null) {
			vh.videoView.stopPlayback();
			vh.videoView.setVisibility(View.GONE);
			NLog.d(TAG, "removeCam: " + cam.getCamera_name() + " video stopped!");
		}
		camsInGrid.remove(cam);
		itemsAdapter.notifyDataSetChanged();
	}

	private void removeCamsAndNotify(List<CamEntity> cams) {
		for (CamEntity cam : cams) {
			removeCam(cam);
		}
	}

	/**
	 * Checks if the cam answers at all, or with checkuser if the login with
	 * its credentials (or the default ones) succeeds.
	 */
	private boolean isCamOnlineOrCheckUser(CamEntity cam, boolean checkuser) {
		// Both branches send the cam's own credentials when both are set and the default ones
		// otherwise, each on a new CamEntity built from the cam's fields.
		int r;
		if (cam.istManagedSBM()) {
			if (cam.getUser() != null && cam.getPass() != null) {
				r = CGI_Utils.check_user(new CamEntity(cam.getCamera_id(), cam.getCamera_name(), cam.getIp_adress(), cam.getPort(), cam
						.getUser(), cam.getPass()));
			} else {
				r = CGI_Utils.check_user(new CamEntity(cam.getCamera_id(), cam.getCamera_name(), cam.getIp_adress(), cam.getPort(),
						"admin", "melrato"));
			}
		} else {
			if (cam.getUser() != null && cam.getPass() != null) {
				r = CGI_Utils.check_user(new CamEntity(cam.getCamera_id(), cam.getCamera_name(), cam.getIp_adress(), cam.getPort(), cam
						.getUser(), cam.getPass()));
			} else {
				r = CGI_Utils.check_user(new CamEntity(cam.getCamera_id(), cam.getCamera_name(), cam.getIp_adress(), cam.getPort(),
						"admin", "melrato"));
			}
		}

		// Online check: any answer, even a 401, counts as online; only CGI_Utils.ERROR means
		// unreachable.
		if (!checkuser) {
			return (r != CGI_Utils.ERROR);
		}

		// Login check: r=200 passes and r=401 fails. When the defaults worked for a cam with no
		// credentials, they are written onto the cam, so its thumbnail and later requests use
		// them.
		if (r != CGI_Utils.ERROR && r < 400) {
			if (cam.getUser() == null && cam.getPass() == null) {
				cam.setUser("admin");
				cam.setPass("melrato");
			}
		}
		return (r != CGI_Utils.ERROR && r < 400);
	}

	/**
	 * Shown when the manufacturer check gets no answer; OK only closes it.
	 */
	private AlertDialog connectionFailedDialog() {
		return new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.IDS_CONNECTION_ERROR).setMessage(R.string.IDS_ERROR_CAMERA_ADDRESS)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				}).create();
	}

	/**
	 * Shown when the device answers but fails the manufacturer check; OK opens the product page in
	 * a browser.
	 */
	private AlertDialog notMelratoCamDialog() {
		return new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.IDS_ERROR_OCCURED).setMessage(R.string.IDS_WRONG_MANUFACTURER)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.IDS_SBM_PRODUCT_PAGE))));
					}
				}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				}).create();
	}

	/**
	 * After a failed login, OK leads straight into the login dialog for the same cam.
	 */
	private AlertDialog loginFailedDialog(final CamEntity cam) {
		return new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.IDS_ERROR_OCCURED).setMessage(R.string.IDS_ERROR_CAMERA_LOGIN)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						loginIntoCamDialog(cam).show();
					}
				}).create();
	}

	/**
	 * Builds a login dialog filled in with the cam's stored user and password. On OK the entries
	 * are written into the cam and checkUser starts a new check, whose result comes back as a
	 * handler message.
	 */
	private final AlertDialog loginIntoCamDialog(final CamEntity cam) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.login_view, null);
		final EditText usernameET = (EditText) textEntryView.findViewById(R.id.username);
		final EditText passET = (EditText) textEntryView.findViewById(R.id.edittext_password);
		CheckBox cbPasswordStyle = (CheckBox) textEntryView.findViewById(R.id.checkbox_password_style);

		// Checking the box shows the password as plain text; unchecking it masks the password
		// again.
		cbPasswordStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passET.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		Utils.toggleKeyBoard(this, true, usernameET);
		if (cam.getUser() != null) {
			usernameET.setText(cam.getUser());
		}
		if (cam.getPass() != null) {
			passET.setText(cam.getPass());
		}

		return new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setView(textEntryView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/**
						 * User clicked OK so do some stuff
						 */
						cam.setUser(usernameET.getText().toString());
						cam.setPass(passET.getText().toString());
						checkUser(cam);
						// Clearing probeToLogIn means a later failure shows an error dialog
						// instead of reopening this one.
						probeToLogIn = false;
						Utils.toggleKeyBoard(SBM_Main.this, false, usernameET);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/**
						 * User clicked cancel so do some stuff
						 */
						Utils.toggleKeyBoard(SBM_Main.this, false, usernameET);
					}
				}).create();
	}

	/**
	 * Asks for a name for a cam that is not yet stored. On OK, a non-empty name that differs from
	 * the current one is sent to the cam in the background and set locally. OK and Cancel both go
	 * on to initCam, which stores the cam and offers WiFi setup.
	 */
	private final AlertDialog asignCamAliasNameDialog(final CamEntity cam) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.cam_aliasename_view, null);

		TextView curSBM_Name = (TextView) textEntryView.findViewById(R.id.textview_cur_cam_name);
		final EditText newSBMnamET = (EditText) textEntryView.findViewById(R.id.edittext_new_sbm_name);
		// The shared textWatcher enables buttonToEnable, which finishLoginAndStartCam points at
		// this dialog's OK button after showing the dialog.
		newSBMnamET.addTextChangedListener(textWatcher);

		if (cam.getCamera_name() != null) {
			curSBM_Name.setText(cam.getCamera_name());
		}

		Utils.toggleKeyBoard(this, true, newSBMnamET);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setView(textEntryView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/**
						 * User clicked OK so do some stuff
						 */
						Utils.toggleKeyBoard(SBM_Main.this, false, newSBMnamET);
						// Removes all spaces, so "Front Door" becomes "FrontDoor".
						String newName = newSBMnamET.getText().toString().trim().replaceAll(" ", "");
						// "".endsWith(newName) is true only for an empty name, so this passes for
						// any non-empty name that differs from the current one.
						if (!"".endsWith(newName) && !newName.equals(cam.getCamera_name())) {
							new SET_CamAlias().execute(new Pair<CamEntity, String>(cam, newName));
							// The local name is set at once, before the result of the background
							// request is known.
							cam.setCamera_name(newName);
							NLog.d(TAG, "Cam name changed:" + newName);
						}
						initCam(cam);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/**
						 * User clicked cancel so do some stuff
						 */
						initCam(cam);
						Utils.toggleKeyBoard(SBM_Main.this, false, newSBMnamET);
					}
				}).create();
		return alertDialog;
	}

	/**
	 * Shared by the name, password and key fields of several dialogs. It switches whatever button
	 * buttonToEnable points at, so each such dialog must set that field after show, when its
	 * buttons exist.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Disables the button when the text is empty or only spaces, such as three blanks; any
			// other character enables it.
			if (s == null || s.equals("") || String.valueOf(s).replaceAll(" ", "").equals("")) {
				buttonToEnable.setEnabled(false);
			} else {
				buttonToEnable.setEnabled(true);
			}
		}
	};

	/**
	 * Finds the saved network whose id matches the current connection; returns null when no saved
	 * networks are listed or none matches.
	 */
	private WifiConfiguration getCurrentWiFiConfig() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configList = mainWifi.getConfiguredNetworks();
		WifiConfiguration curConf = null;
		if (configList == null) {
			return null;
		}
		for (WifiConfiguration conf : configList) {
			if (conf.networkId == wifi.getConnectionInfo().getNetworkId()) {
				Log.d(TAG, "scan config ssid==" + conf.SSID);
				curConf = conf;
				break;
			}
		}
		return curConf;
	}

	/**
	 * Spinner.getSelectedItemId returns AdapterView.INVALID_ROW_ID, which is Long.MIN_VALUE, when
	 * nothing is selected; that case maps to 0, and any other id is cast to int.
	 */
	private int getId(long id) {
		return (int) ((id == Long.MIN_VALUE) ? 0 : id);
	}

	/**
	 * Builds the WiFi setup dialog for the cam from the phone's current network. A null security
	 * pair gives an info-only dialog, first==1 the layout with four keys, first==0 an open network
	 * with the password fields hidden, and any other value a password form. In the editable forms,
	 * OK sends the settings and a reboot to the cam, drops it from the grid and shows the wait
	 * dialog; Cancel opens the live view instead.
	 */
	private final AlertDialog useLocalWifiConectDialog(final CamEntity cam, final WifiConfiguration currentWiFiConfig,
			final Pair<Integer, String> wifiSecurity) {
		LayoutInflater factory = LayoutInflater.from(this);

		AlertDialog dialog;

		if (wifiSecurity != null) {
			if (wifiSecurity.first == 1) {
				final View wifi_wep_layout = factory.inflate(R.layout.wifi_wep_dialog, null);

				final Spinner spinnerAuthetication = (Spinner) wifi_wep_layout.findViewById(R.id.spinnerAuthetication);
				final Spinner spinnerKeyFormat = (Spinner) wifi_wep_layout.findViewById(R.id.SpinnerKeyFormat);
				final Spinner spinnerDefaultTXKey = (Spinner) wifi_wep_layout.findViewById(R.id.SpinnerDefaultTXKey);
				final Spinner key1Spinner = (Spinner) wifi_wep_layout.findViewById(R.id.key1Spinner);
				final Spinner key2Spinner = (Spinner) wifi_wep_layout.findViewById(R.id.key2Spinner);
				final Spinner key3Spinner = (Spinner) wifi_wep_layout.findViewById(R.id.key3Spinner);
				final Spinner key4Spinner = (Spinner) wifi_wep_layout.findViewById(R.id.key4Spinner);

				final EditText key1ET = (EditText) wifi_wep_layout.findViewById(R.id.key1ET);
				final EditText key2ET = (EditText) wifi_wep_layout.findViewById(R.id.key2ET);
				final EditText key3ET = (EditText) wifi_wep_layout.findViewById(R.id.key3ET);
				final EditText key4ET = (EditText) wifi_wep_layout.findViewById(R.id.key4ET);

				key1ET.addTextChangedListener(textWatcher);
				key2ET.addTextChangedListener(textWatcher);
				key3ET.addTextChangedListener(textWatcher);
				key4ET.addTextChangedListener(textWatcher);

				Utils.toggleKeyBoard(this, true, key1ET);

				dialog = new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.IDS_WIFI_SETTINGS)).setMessage(currentWiFiConfig.SSID).setView(wifi_wep_layout)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Utils.toggleKeyBoard(SBM_Main.this, false, key1ET);
								String bssid = currentWiFiConfig.BSSID;
								// WifiConfiguration keeps a text SSID in double quotes, so "Home"
								// with its quotes becomes Home before it is sent.
								String ssid = currentWiFiConfig.SSID.replaceAll("\"", "");
								WiFiEntity wifi = new WiFiEntity(bssid, ssid, wifiSecurity.first);

								wifi.setAuthtype(getId(spinnerAuthetication.getSelectedItemId()));
								wifi.setKeyformat(getId(spinnerKeyFormat.getSelectedItemId()));
								wifi.setDefkey(getId(spinnerDefaultTXKey.getSelectedItemId()));

								wifi.setKey1(key1ET.getText().toString().trim());
								wifi.setKey2(key2ET.getText().toString().trim());
								wifi.setKey3(key3ET.getText().toString().trim());
								wifi.setKey4(key4ET.getText().toString().trim());

								// Each key's size setting comes from its own spinner, with no
								// selection mapped to 0 by getId.
								wifi.setKey1_bits(getId(key1Spinner.getSelectedItemId()));
								wifi.setKey2_bits(getId(key2Spinner.getSelectedItemId()));
								wifi.setKey3_bits(getId(key3Spinner.getSelectedItemId()));
								wifi.setKey4_bits(getId(key4Spinner.getSelectedItemId()));

								new SetWiFisAndReboot().execute(new Pair<CamEntity, WiFiEntity>(cam, wifi));
								// The cam leaves the grid because it is about to reboot; a later
								// search can add it again.
								removeCam(cam);

								connectToWiFiWaitDoalog = connectToWiFiWait();
								connectToWiFiWaitDoalog.show();
							}
						}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopAllCams();
								Utils.toggleKeyBoard(SBM_Main.this, false, key1ET);
								startLiveScreen(cam);
							}
						}).create();
			} else {
				final View textEntryView = factory.inflate(R.layout.wifi_one_setting_view, null);

				final TextView teSecurity = (TextView) textEntryView.findViewById(R.id.textview_wifi_security);
				final EditText passwordET = (EditText) textEntryView.findViewById(R.id.edittext_password);
				TextView teWifiOneTitle = (TextView) textEntryView.findViewById(R.id.textview_wifi_one_title);
				TextView textview_password_labelTW = (TextView) textEntryView.findViewById(R.id.textview_password_label);
				CheckBox cbPasswordStyle = (CheckBox) textEntryView.findViewById(R.id.checkbox_password_style);
				final Spinner secSpinner = (Spinner) textEntryView.findViewById(R.id.spinnerSecurity);
				final Spinner algorithmSpinner = (Spinner) textEntryView.findViewById(R.id.spinnerAlgorithm);

				secSpinner.setSelection(1);

				teWifiOneTitle.setText(currentWiFiConfig.SSID);

				// An open network needs no key, so the password field, its toggle and both
				// spinners are hidden and only the security text is shown.
				if (wifiSecurity.first == 0) {
					teSecurity.setText(wifiSecurity.second);
					passwordET.setVisibility(View.GONE);
					cbPasswordStyle.setVisibility(View.GONE);
					textview_password_labelTW.setVisibility(View.GONE);
					secSpinner.setVisibility(View.GONE);
					algorithmSpinner.setVisibility(View.GONE);
				} else {
					teSecurity.setText("WPA/WPA2");// hardcoded
					Utils.toggleKeyBoard(this, true, passwordET);
					passwordET.addTextChangedListener(textWatcher);

					cbPasswordStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								passwordET.setInputType(InputType.TYPE_CLASS_TEXT);
							} else {
								passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
						}
					});
				}

				dialog = new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setView(textEntryView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Utils.toggleKeyBoard(SBM_Main.this, false, passwordET);
								String bssid = currentWiFiConfig.BSSID;
								String ssid = currentWiFiConfig.SSID.replaceAll("\"", "");
								WiFiEntity wifiE = new WiFiEntity(bssid, ssid, wifiSecurity.first);

								// Only secured networks get a security code and a key. The first
								// security item with the first algorithm item gives 3, with
								// another algorithm 2; any other security item gives 4 with the
								// first algorithm and 5 otherwise.
								if (wifiSecurity.first != 0) {
									boolean wpa_sec, aes_alg;
									wpa_sec = secSpinner.getSelectedItemId() == 0;
									aes_alg = algorithmSpinner.getSelectedItemId() == 0;

									int security;

									if (wpa_sec) {
										security = aes_alg ? 3 : 2;
									} else {
										security = aes_alg ? 4 : 5;
									}

									wifiE.setSecurity(security);
									String passwd = passwordET.getText().toString();
									wifiE.setKey(passwd);
								}

								new SetWiFisAndReboot().execute(new Pair<CamEntity, WiFiEntity>(cam, wifiE));
								removeCam(cam);

								connectToWiFiWaitDoalog = connectToWiFiWait();
								connectToWiFiWaitDoalog.show();
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopAllCams();
								Utils.toggleKeyBoard(SBM_Main.this, false, passwordET);
								startLiveScreen(cam);
							}
						}).create();
			}

		} else {

			final View textEntryView = factory.inflate(R.layout.wifi_one_setting_view, null);
			final TextView teSecurity = (TextView) textEntryView.findViewById(R.id.textview_wifi_security);
			final EditText passwordET = (EditText) textEntryView.findViewById(R.id.edittext_password);
			TextView view1 = (TextView) textEntryView.findViewById(R.id.textview_wifi_one_title);
			TextView textview_password_labelTW = (TextView) textEntryView.findViewById(R.id.textview_password_label);
			CheckBox cbPasswordStyle = (CheckBox) textEntryView.findViewById(R.id.checkbox_password_style);

			// With no security info, the form only reports that, and OK does nothing but close the
			// dialog.
			teSecurity.setText(R.string.IDS_UNKNOWN);
			cbPasswordStyle.setVisibility(View.GONE);
			passwordET.setVisibility(View.GONE);
			textview_password_labelTW.setText(R.string.IDS_NO_WIFI_CONFIG);

			dialog = new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setView(textEntryView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							stopAllCams();
							Utils.toggleKeyBoard(SBM_Main.this, false, passwordET);
							startLiveScreen(cam);
						}
					}).create();
		}
		return dialog;
	}

	/**
	 * Stores the cam in the DB first, then offers to put the cam on the phone's current network if
	 * that network is known; otherwise nothing more is shown.
	 */
	private void initCam(final CamEntity cam) {
		db.insertCam(cam);
		WifiConfiguration currentWiFiConfig = getCurrentWiFiConfig();
		if (currentWiFiConfig != null) {
			Pair<Integer, String> wifiSecurity = Utils.getWifiConfigurationSecurity(currentWiFiConfig);

			AlertDialog useLocalWifiConectDialog = useLocalWifiConectDialog(cam, currentWiFiConfig, wifiSecurity);
			// Open or unknown security needs no input. Otherwise the keyboard is forced open and
			// OK stays disabled until textWatcher sees text; getButton is read after show because
			// the buttons exist only then.
			if (wifiSecurity == null || wifiSecurity.first == 0) {
				useLocalWifiConectDialog.show();// open network - no password
												// needed
			} else {
				useLocalWifiConectDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				useLocalWifiConectDialog.show();
				buttonToEnable = useLocalWifiConectDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				buttonToEnable.setEnabled(false);
			}
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled and runs the checks on a DialogThread; the
	 * handler closes the dialog when the thread's result message arrives.
	 */
	private void checkUser(final CamEntity cam) {
		checkUserProgressDialog.setCancelable(false);
		checkUserProgressDialog.setTitle(R.string.IDS_CAMERA_LOGIN);
		checkUserProgressDialog.show();
		loginCheckThread = new DialogThread(cam);
		loginCheckThread.start();
	}

	/**
	 * Called on login success. A cam not yet in the DB goes through naming and WiFi setup first. A
	 * stored cam is saved again, remembered as current_cam_id, and opened in the live view after
	 * all thumbnails are stopped.
	 */
	private void finishLoginAndStartCam(CamEntity cam) {
		cam.setManagedSBM(true);
		if (!db.hasCam(cam.getCamera_id())) {
			AlertDialog asignCamAliasNameDialog = asignCamAliasNameDialog(cam);
			asignCamAliasNameDialog.show();
			// OK stays disabled until a name is typed.
			buttonToEnable = asignCamAliasNameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			buttonToEnable.setEnabled(false);
		} else {
			db.insertCam(cam);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("current_cam_id", cam.getCamera_id()).commit();
			setResult(1, null);
			stopAllCams();
			startLiveScreen(cam);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_abar, menu);
		return true;
	}
	
	/**
	 * Runs each time the menu is prepared and hides edit and delete in the main action bar; the
	 * contextual action mode inflates the same menu to offer them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		editButton = menu.findItem(R.id.menu_edit);
		deleteButton = menu.findItem(R.id.menu_delete);
		editButton.setVisible(false);
		deleteButton.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On yes, the cam is deleted from the DB by id and removed from the grid; either answer closes
	 * the action mode.
	 */
	private AlertDialog deleteItemDialog(final CamEntity cam, final ActionMode mode) {
		return new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.IDS_REMOVE_FROM_STORAGE)
				.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						db.deleteCam(cam.getCamera_id());
						removeCam(cam);
						mode.finish();
					}
				}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mode.finish();
					}
				}).create();
	}

	/**
	 * Stops the playback of all thumbnails in the grid.
	 */
	private void stopAllCams() {
		if (camsInGrid != null) {
			for (ViewHolder vh : camsInGrid.values()) {
				vh.videoView.stopPlayback();
				NLog.d(TAG, "videoView stopPlayback:" + vh.videoView);
			}
			// Clearing the map means only a later getView run, for example after
			// notifyDataSetChanged, restarts and records the streams.
			camsInGrid.clear();
		}
	}

	/**
	 * Records the cam as current_cam_id and passes its index in camsList, which is -1 if the cam
	 * is no longer listed.
	 */
	private void startLiveScreen(CamEntity cam) {
		Intent intent = new Intent(this, LiveView.class);
		prefs.edit().putString("current_cam_id", cam.getCamera_id()).commit();
		intent.putExtra("cam_position", camsList.indexOf(cam));
		startActivity(intent);
	}

	/**
	 * just tell the user to wait while the cam reboots into the wifi
	 */
	private AlertDialog connectToWiFiWait() {
		// Starts a task that fills the bar over about WAIT_TILL_REBOOT_TIME and then cancels
		// connectToWiFiWaitDoalog, so the caller must store the returned dialog in that field.
		View progressBarView = LayoutInflater.from(this).inflate(R.layout.wifi_reboot_progress, null);
		ProgressBar progressBar = (ProgressBar) progressBarView.findViewById(R.id.progressBar1);
		new ShowProgressAndFinish().execute(progressBar);
		return new AlertDialog.Builder(this).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setView(progressBarView)
				.setTitle(getString(R.string.IDS_WIFI_SETTINGS)).setMessage(getString(R.string.IDS_REMOVE_CABLE_AND_WAIT)).create();
	}

	/**
	 * Runs on the main thread and dispatches worker results by message id, calling the activity's
	 * private members directly.
	 */
	private static final class CamsSearchHandler extends Handler {

		private final SBM_Main activity;

		public CamsSearchHandler(SBM_Main activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity.db == null) {
				return; // the screen is gone
			}
			switch (msg.what) {
			case R.id.update:
				// camsList is null after onDestroy, so update and cams_not_online messages are
				// dropped then.
				if (camsList != null) {
					activity.addCam((CamEntity) msg.obj);
				}
				break;
			case R.id.update_progress:
				activity.setProgressBarIndeterminateVisibility((Boolean) msg.obj);
				break;
			case R.id.login_failed:
				if (probeToLogIn) {
					activity.loginIntoCamDialog((CamEntity) msg.obj).show();
				} else {
					activity.loginFailedDialog((CamEntity) msg.obj).show();
				}
				break;
			case R.id.login_success:
				activity.finishLoginAndStartCam((CamEntity) msg.obj);
				break;
			case R.id.connection_failed:
				if (probeToLogIn) {
					activity.loginIntoCamDialog((CamEntity) msg.obj).show();
				} else {
					activity.connectionFailedDialog().show();
				}
				break;
			case R.id.cams_not_online:
				if (camsList != null) {
					activity.removeCamsAndNotify((List<CamEntity>) msg.obj);
				}
				break;
			case R.id.not_melrato_cam:
				activity.notMelratoCamDialog().show();
				break;
			default:
				break;
			}
			// Only the three search messages leave the login progress dialog up; cancelling a
			// dialog that is not showing does nothing.
			if (msg.what != R.id.update && msg.what != R.id.update_progress && msg.what != R.id.cams_not_online) {
				activity.checkUserProgressDialog.cancel(); // a login check ended
			}
		}

	}

	/**
	 * Blocks on the shared socket and turns each 88-byte search reply into a CamEntity. Fields are
	 * read in order: a four-byte header, a command byte at PACKET_INDEX_COMMAND, id and name text
	 * from PACKET_INDEX_TEXT, four IPv4 addresses, two four-part versions, a port, and the DHCP
	 * flag in the last byte.
	 */
	private class ListenBroadcastThread extends Thread {

		private String camera_id;
		private String app_software_version;
		private int port;
		private InetAddress ip_adress;
		private InetAddress subnet_mask;
		private InetAddress gateway_ip;
		private InetAddress dns;
		private String sys_software_version;
		private boolean dhcp_enabled;
		private int start_index;
		private String camera_name;
		private CamEntity foundCam;
		/**
		 * Scratch buffer for the first four bytes of each packet, which are compared with the
		 * search header.
		 */
		private byte[] packetIndexCommand = new byte[4];
		private String lan_MAC;
		private String wifiMAC;

		@Override
		public void run() {
			super.run();

			Log.d(TAG, "Start listening for cams ...");
			// The lock ensures that only one of the two threads creates the socket.
			synchronized (SBM_Main.this) {
				if (broadcastSocket == null) {
					try {
						broadcastSocket = new DatagramSocket(BROADCAST_PORT);
					} catch (SocketException e) {
						NLog.e(TAG, "new DatagramSocket(BROADCAST_PORT):", e);
					}
				}
			}
			while (broadcastSocket != null && !broadcastSocket.isClosed()) {
				// A new buffer for each packet, so a shorter packet leaves trailing zeros rather
				// than data from the previous one.
				byte[] receivedBuffer = new byte[88];// total_length = 88
				DatagramPacket dpacket = new DatagramPacket(receivedBuffer, receivedBuffer.length);
				try {
					// Closing the socket in onDestroy or closeSockets makes receive throw, after
					// which the loop condition ends the thread.
					broadcastSocket.receive(dpacket);
				} catch (IOException e) {
					NLog.e(TAG, "broadcastSocket.receive(dpacket): IOException");
				}
				System.arraycopy(receivedBuffer, 0, packetIndexCommand, 0, packetIndexCommand.length);
				// Only packets with the search header and the search-response command are parsed;
				// anything else is ignored.
				if (Arrays.equals(Constants.HEADER_SEARCH_BYTES, packetIndexCommand) && receivedBuffer[Constants.PACKET_INDEX_COMMAND] == Constants.COMMAND_SEARCH_RESP) {
					start_index = Constants.PACKET_INDEX_TEXT;
					// start_index moves past each field as it is read, so after the id it points
					// at the start of the name.
					camera_id = new String(Arrays.copyOfRange(receivedBuffer, start_index, start_index += Constants.CAMERA_ID_LENGTH_TEXT))
							.trim();
					camera_name = Utils.getCamASCIIName(new String(Arrays.copyOfRange(receivedBuffer, start_index,
							start_index += Constants.CAMERA_NAME_LENGTH_TEXT)).trim());
					try {
						ip_adress = InetAddress.getByAddress(Arrays.copyOfRange(receivedBuffer, start_index,
								start_index += 4));
						if (ip_adress.getHostAddress().equals("0.0.0.0")) {
							continue;
						}
						subnet_mask = InetAddress.getByAddress(Arrays.copyOfRange(receivedBuffer, start_index,
								start_index += 4));
						gateway_ip = InetAddress.getByAddress(Arrays.copyOfRange(receivedBuffer, start_index,
								start_index += 4));
						dns = InetAddress.getByAddress(Arrays
								.copyOfRange(receivedBuffer, start_index, start_index += 4));
					} catch (UnknownHostException e) {
						NLog.e(TAG, "InetAddress.getByAddress:", e);
					}

					// The first version byte is read four bytes past the end of the DNS field, and
					// each later byte from the next index. Bytes are appended as signed Java
					// values, so a byte above 127 shows as a negative number.
					sys_software_version = new StringBuilder().append(receivedBuffer[start_index += 4])
							.append(".").append(receivedBuffer[++start_index]).append(".").append(receivedBuffer[++start_index]).append(".")
							.append(receivedBuffer[++start_index]).toString();
					app_software_version = new StringBuilder().append(receivedBuffer[++start_index]).append(".")
							.append(receivedBuffer[++start_index]).append(".").append(receivedBuffer[++start_index]).append(".")
							.append(receivedBuffer[++start_index]).toString();
					// Reads the port from the two bytes after the versions; a port of 0 is
					// replaced by CAM_DEFAULT_DDNS_PORT.
					port = Utils.bytesToShort(receivedBuffer, ++start_index, true);
					if (port == 0) {
						port = CAM_DEFAULT_DDNS_PORT;
					}
					dhcp_enabled = receivedBuffer[receivedBuffer.length - 1] == 1 ? true : false;
					foundCam = new CamEntity(camera_id, null, camera_name, ip_adress.getHostAddress(), subnet_mask.getHostAddress(),
							gateway_ip.getHostAddress(), dns.getHostAddress(), sys_software_version, app_software_version, port,
							dhcp_enabled, null, null, null, null, false);

					/* set mac addresses of WIFI and LAN */
					lan_MAC = Utils.getMacFromArpCache(ip_adress.getHostAddress());
					// The LAN MAC comes from the phone's ARP cache and the WiFi MAC from a request
					// to the cam; either stays unset when not found.
					if (lan_MAC != null) {
						foundCam.setLanMAC(lan_MAC);
					}
					wifiMAC = CGI_Utils.getWiFiMAC(foundCam);
					if (wifiMAC != null) {
						foundCam.setWifiMAC(wifiMAC);
					}

					// A stored cam gets its saved credentials and pid, is marked managed, and has
					// its new IP and port written to the DB. An unknown cam is dropped only when
					// the manufacturer check answers with a mismatch; a null result, meaning no
					// answer, still lets it through.
					if (db != null && foundCam != null && db.hasCam(foundCam.getCamera_id())) {
						CamEntity camDB = db.getCam(foundCam.getCamera_id());
						foundCam.setUser(camDB.getUser());
						foundCam.setPass(camDB.getPass());
						foundCam.setCamera_pid(camDB.getCamera_pid());
						foundCam.setManagedSBM(true);
						db.updateIP(foundCam.getCamera_id(), foundCam.getIp_adress());
						db.updatePort(foundCam.getCamera_id(), foundCam.getPort());
					} else {
						Pair<StatusLine, Boolean> resMelrato = CGI_Utils.check_manufacturer(foundCam);
						if (resMelrato != null && !resMelrato.second) {
							NLog.w(TAG, "Found NOT melrato cam:" + foundCam.toString() + "; LAN_MAC:" + lan_MAC + "WIFI_MAC:" + wifiMAC);
							continue;
						}
					}

					NLog.d(TAG, "Found a cam:" + foundCam.toString() + "; LAN_MAC:" + lan_MAC + "WIFI_MAC:" + wifiMAC);
					// The cam goes to addCam on the main thread; this thread never touches the
					// list itself.
					Message.obtain(SBM_Main.this.handler, R.id.update, foundCam).sendToTarget();

				}
			}
			NLog.d(TAG, "Stop listening for cams ...");
		}

	}

	/**
	 * Two row types: the add-camera tile for entries with no IP, and a camera tile. Views are
	 * recycled per type, as the adapter contract requires, so a reused view carries the holder
	 * fields of its own type.
	 */
	private class ItemsAdapter extends ArrayAdapter<CamEntity> {

		private static final int ITEM_TYPES_COUNT = 2;
		private static final int ITEM_TYPE_CAM = 0;
		private static final int ITEM_TYPE_ADDNEW = 1;

		private LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

		@Override
		public int getViewTypeCount() {
			return ITEM_TYPES_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getIp_adress() == null ? ITEM_TYPE_ADDNEW : ITEM_TYPE_CAM;
		}

		public ItemsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			setNotifyOnChange(true);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			final int type = getItemViewType(position);
			// The entry comes from camsList, not getItem, so the list and the adapter must match
			// position for position.
			final CamEntity cam = camsList.get(position);
			ViewHolder holder;
			if (rowView == null) {
				holder = new ViewHolder();
				switch (type) {
				case ITEM_TYPE_CAM:
					rowView = inflater.inflate(R.layout.cam_item_search, parent, false);
					holder.camName = (TextView) rowView.findViewById(R.id.cam_name);
					holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);
					holder.videoView = (CameraView) rowView.findViewById(R.id.videoview_thumb);
					holder.dummyCam = (ImageView) rowView.findViewById(R.id.dummy_cam);
					holder.newCamTag = (ImageView) rowView.findViewById(R.id.new_sbm_image);
					break;
				case ITEM_TYPE_ADDNEW:
					rowView = inflater.inflate(R.layout.cam_item_search_add, parent, false);
					break;
				}
				// The add tile gets an empty holder; the holder's id and position are set only
				// when a view is inflated, not when it is reused.
				rowView.setTag(holder);
				holder.id = cam.getCamera_id();
				holder.position = position;
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			if (type == ITEM_TYPE_ADDNEW) {
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!inEditMode) {
							Intent intent = new Intent(SBM_Main.this, EditCam.class);
							intent.putExtra("new_cam", true);
							startActivityForResult(intent, REQUEST_CODE_EditCam);
						}
					}
				});
			} else {
				holder.camName.setText(cam.getCamera_name());
				holder.progressBar.setVisibility(View.GONE);

				// Cams not in the DB are marked unmanaged and flagged as new; only stored cams get
				// the long-press menu.
				if (!db.hasCam(cam.getCamera_id())) {
					cam.setManagedSBM(false);
					holder.newCamTag.setVisibility(View.VISIBLE);
					rowView.setOnClickListener(new LogInOnClickListener(cam));
				} else {
					holder.newCamTag.setVisibility(View.GONE);
					rowView.setOnClickListener(new LogInOnClickListener(cam));
					rowView.setOnLongClickListener(new DeleteEditOnLongClickListener(cam));
				}

				// With credentials, the thumbnail is restarted from the stream URL and the holder
				// is recorded in camsInGrid so stopAllCams can stop it; without them, a static
				// image is shown.
				if (cam.getUser() != null && cam.getPass() != null) {
					holder.videoView.stopPlayback();
					holder.videoView.setVisibility(View.GONE);
					holder.videoView.setVisibility(View.VISIBLE);
					holder.dummyCam.setVisibility(View.GONE);
					holder.videoView.setStreamUri(Uri.parse(String.format("http://%s:%s/videostream.cgi?user=%s&pwd=%s",
							cam.getIp_adress(), cam.getPort(), CGI_Utils.encode(cam.getUser()), CGI_Utils.encode(cam.getPass()))));
					holder.videoView.startPlayback();
					camsInGrid.put(cam, holder);
				} else {
					holder.videoView.setVisibility(View.GONE);
					holder.dummyCam.setVisibility(View.VISIBLE);
					NLog.d(TAG, cam.getCamera_name() + "USER or PASS NULL!");
				}
			}
			return rowView;
		}
	}

	/**
	 * Row views for a camera tile; the add tile leaves these fields null.
	 */
	static class ViewHolder {
		public TextView camName;
		public ProgressBar progressBar;
		public String id;
		public CameraView videoView;
		public ImageView dummyCam;
		public int position;
		public ImageView newCamTag;
	}
	
	private class DeleteEditOnLongClickListener implements View.OnLongClickListener{

		private CamEntity cam;

		public DeleteEditOnLongClickListener(CamEntity cam) {
			this.cam = cam;
		}

		@Override
		public boolean onLongClick(View view) {
			// Edit mode is set on every long press, but the action mode starts only when none is
			// open and the cam is managed; returning false otherwise lets the press fall through.
			inEditMode = true;
			selectedCam = cam;
			if (mActionMode == null && selectedCam != null && selectedCam.istManagedSBM()) {
				mActionMode = SBM_Main.this.startActionMode(new MyActionModeCallback());
				selectedView = view;
				selectedView.setSelected(true);
				selectedView.setBackgroundResource(R.color.smb_grey);
				return true;
			}
			return false;
		}
	}

	/**
	 * Tap on a cam row. In edit mode it moves the highlight to this row and makes its cam the
	 * selected one; otherwise it starts a login check, using default credentials first for an
	 * unmanaged cam.
	 */
	private class LogInOnClickListener implements View.OnClickListener {

		private CamEntity cam;

		public LogInOnClickListener(CamEntity cam) {
			this.cam = cam;
		}

		@Override
		public void onClick(View v) {
			if (inEditMode) {
				selectedCam = cam;
				selectedView.setSelected(false);
				selectedView.setBackgroundResource(R.layout.shape_round_transparent);
				selectedView = v;
				selectedView.setSelected(true);
				selectedView.setBackgroundResource(R.color.smb_grey);
			} else {
				if (!cam.istManagedSBM()) {
					// Marks this as a first try with defaults, so a failure asks for credentials
					// instead of showing an error.
					probeToLogIn = true;
					cam.setUser("admin");
					cam.setPass("melrato");
				}
				checkUser(cam);
			}
		}
	}

	/**
	 * Checks the login of a newly found cam in the background, then adds it to the list and the
	 * adapter. A cam whose check fails keeps no credentials, so its tile shows the static image
	 * instead of a stream.
	 */
	private class ProbeNewCamAndUpdateView extends AsyncTask<CamEntity, Void, Boolean> {

		private CamEntity cam;

		@Override
		protected Boolean doInBackground(CamEntity... params) {
			cam = params[0];
			return cam == null ? false : isCamOnlineOrCheckUser(cam, true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				NLog.d(TAG, "SET NULL Credentials:" + cam.getCamera_name() + ";" + cam.istManagedSBM() + ";" + cam.getUser());
				cam.setUser(null);
				cam.setPass(null);
			}
			// onPostExecute already runs on the main thread, so the runnable runs at once; the
			// null check skips the add after onDestroy.
			SBM_Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (camsList != null && !camsList.contains(cam)) {
						camsList.add(cam);
						Utils.getCameraParamsAndSettings(cam);
						itemsAdapter.add(cam);
						itemsAdapter.notifyDataSetChanged();
					}
				}
			});
			super.onPostExecute(result);
		}

	}

	/**
	 * Contextual actions for the selected cam; the menu is inflated only for a managed cam.
	 */
	private class MyActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (selectedCam.istManagedSBM()) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.search_abar, menu);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete:
				deleteItemDialog(selectedCam, mode).show();
				return true;
			case R.id.menu_edit:
				mode.finish(); // Action picked, so close the CAB
				Intent intent = new Intent(SBM_Main.this, EditCam.class);
				intent.putExtra("new_cam", false);
				// Passes the cam's index in camsList to the edit screen.
				intent.putExtra("cam_position", camsList.indexOf(selectedCam));
				startActivity(intent);
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaves edit mode, clears the highlight and rebinds the grid.
			inEditMode = false;
			mActionMode = null;
			selectedView.setSelected(false);
			selectedView.setBackgroundResource(R.layout.shape_round_transparent);
			itemsAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Resolves the target, builds the request, then loops while the shared socket is open. With
	 * WiFi up it sends a burst of BROADCAST_PACKETS_TO_SEND requests, waits SEARCH_TIME_CYCLE and
	 * rechecks the cams; without WiFi it rechecks and waits five seconds. An interrupt during any
	 * sleep ends the thread.
	 */
	private class SendFrequentBroadcastThread extends Thread {

		private InetAddress inetGroup;
		private final String BROADCAST_ADDRESS = "255.255.255.255";
		private byte[] broadcastData;
		private DatagramPacket broadcastPacket;
		private Message message;

		@Override
		public void run() {
			super.run();
			if (inetGroup == null) {
				try {
					// The pref lets the search go to a fixed address; by default it goes to the
					// limited broadcast address. If resolution fails, inetGroup stays null.
					inetGroup = InetAddress.getByName(prefs.getString(SEARCH_ADDRESS_KEY, BROADCAST_ADDRESS));
				} catch (UnknownHostException e) {
					NLog.e(TAG, "InetAddress.getByName:", e);
				}
			}
			if (broadcastData == null) {
				// A 27-byte request: the header text, the text length as a 32-bit value at
				// PACKET_INDEX_TEXT_LENGTH, the command at PACKET_INDEX_COMMAND, and a 1 in the
				// last byte.
				broadcastData = new byte[27];
				Utils.fillBufferWithHeader(broadcastData, "MO_I");
				Utils.intToBytes(broadcastData, Constants.PACKET_INDEX_TEXT_LENGTH, Constants.PACKET_INT32_STEP);
				broadcastData[27 - 1] = 1;
				Utils.shortToBytes(broadcastData, Constants.PACKET_INDEX_COMMAND, Constants.COMMAND_SEARCH_REQ);
			}
			if (broadcastPacket == null) {
				// Built once and reused for every send.
				broadcastPacket = new DatagramPacket(broadcastData, broadcastData.length, inetGroup, BROADCAST_PORT);
			}

			synchronized (SBM_Main.this) {
				if (broadcastSocket == null) {
					try {
						broadcastSocket = new DatagramSocket(BROADCAST_PORT);
					} catch (SocketException e) {
						NLog.e(TAG, "new DatagramSocket(BROADCAST_PORT):", e);
					}
				}
			}

			while (broadcastSocket != null && !broadcastSocket.isClosed()) {
				if (Utils.isWiFiConnected(SBM_Main.this)) {
					NLog.d(TAG, "Start sending broadcast ...");
					// Progress on and off messages frame each burst but are skipped while the
					// screen is paused.
					if(!silentSearch){
						message = Message.obtain(handler, R.id.update_progress, true);
						message.sendToTarget();
					}
					for (int i = 0; i < BROADCAST_PACKETS_TO_SEND; i++) {
						try {
							broadcastSocket.send(broadcastPacket);
							// The sleep after each send spaces the packets one second apart.
							Thread.sleep(SLEEP_TIME_SEND_BROADCAST_PACKETS);
						} catch (IOException e) {
							NLog.e(TAG, "SendBroadcastThread: IOException");
						} catch (InterruptedException e) {
							NLog.e(TAG, "SendBroadcastThread: InterruptedException");
							return; // the screen is gone
						} catch (NullPointerException e) {
							NLog.e(TAG, "SendBroadcastThread already null: NullPointerException");
						}
					}
					NLog.d(TAG, "Stop send broadcast ...");
					if(!silentSearch){
						message = Message.obtain(handler, R.id.update_progress, false);
						message.sendToTarget();
					}
					try {
						sleep(SEARCH_TIME_CYCLE);
					} catch (InterruptedException e) {
						NLog.e(TAG, "SendFrequentBroadcastThread interrupted: InterruptedException");
						return;
					}
					/* here check if cam is still online*/
					checkCams();
					checkDBCams();
				} else {
					checkCams();// now wait for WIFI to turn on
					checkDBCams();

					try {
						// Five seconds between checks while WiFi is off.
						Thread.sleep(SLEEP_TIME_SEND_BROADCAST_PACKETS * 5);
					} catch (InterruptedException e) {
						NLog.e(TAG, "SendBroadcastThread: InterruptedException");
						return;
					}
				}
			}

		}

		/**
		 * Runs on this thread, so it loops over a copy of camsList, which the main thread may
		 * change meanwhile. Entries with no name are skipped. Cams that give no answer at all are
		 * collected and sent in one cams_not_online message, which removes them on the main
		 * thread.
		 */
		private void checkCams() {
			List<CamEntity> removedCams = new ArrayList<CamEntity>();
			try {
				for (CamEntity cam : new ArrayList<CamEntity>(camsList)) {
					if(cam.getCamera_name()!=null){
						if (!isCamOnlineOrCheckUser(cam, false)) {
							NLog.d(TAG, cam.getCamera_name() + " went OFFLINE!");
							removedCams.add(cam);
						}
					}
				}
			} catch (Exception e) {
				// Any error in the loop is logged, and the cams found offline up to that point are
				// still reported.
				NLog.e(TAG, "checkCams:" + e);
			}
			if (!removedCams.isEmpty()) {
				message = Message.obtain(handler, R.id.cams_not_online, removedCams);
				message.sendToTarget();
			}

		}

		/**
		 * Checks every stored cam. If WiFi is off or the stored address does not answer, a cam
		 * with a pid is looked up by dynamic DNS on port 80 and posted as an update when check_dns
		 * accepts it. A reachable cam whose address is a dynamic DNS name is posted only when that
		 * name resolves; any other reachable cam is posted directly. Updates go to addCam, which
		 * merges or probes them.
		 */
		private void checkDBCams() {
			if (db != null) {
				List<CamEntity> camlistDB = db.getCams();
				for (CamEntity cam : camlistDB) {// here also check dns and
													// place the db address
					if (!Utils.isWiFiConnected(SBM_Main.this) || !isCamOnlineOrCheckUser(cam, false)) {
						if (cam.getCamera_pid() != null) {
							Pair<StatusLine, String> ddnsStatus = HttpClient.resolveDNS(String.format("http://%s:%s", cam
									.getCamera_pid() + ".nwsvr.com",
									CAM_DEFAULT_DDNS_PORT));
							// A resolved address is stored only for a status below 400. check_dns
							// then decides; on failure the DDNS address is cleared and the cam is
							// skipped.
							if (ddnsStatus != null && ddnsStatus.second != null && ddnsStatus.first.getStatusCode() < 400) {
								cam.setDdns_address(ddnsStatus.second);
							}
							if (!CGI_Utils.check_dns(cam)) {
								cam.setDdns_address(null);
								continue;
							} else {
								message = Message.obtain(handler, R.id.update, cam);
								message.sendToTarget();
							}
						}
					} else {// if ONLINE
						if (cam.getIp_adress().contains(".nwsvr.com")) {
							Pair<StatusLine, String> ddnsStatus = HttpClient.resolveDNS(String.format("http://%s:%s",
									cam.getIp_adress(), cam.getPort() == 0 ? CAM_DEFAULT_DDNS_PORT : cam.getPort()));
							if (ddnsStatus != null && ddnsStatus.second != null && ddnsStatus.first.getStatusCode() < 400) {
								cam.setDdns_address(ddnsStatus.second);
								message = Message.obtain(handler, R.id.update, cam);
								message.sendToTarget();
							} else {
								continue;
							}
						} else {
							message = Message.obtain(handler, R.id.update, cam);
							message.sendToTarget();
						}
					}
				}// end for
			}// end if
		}// end function
	}

	/**
	 * Runs one login check off the main thread and sends exactly one result message: a connection
	 * failure when the manufacturer check gets no answer, a wrong-manufacturer message on a
	 * mismatch, a login failure when the credentials are refused, and otherwise login success
	 * after fetching the pid and, if missing, the params.
	 */
	private class DialogThread extends Thread {
		private CamEntity cam;
		private Message message;

		/**
		 * A missing user or password is filled with the defaults on the calling thread, before
		 * run, and stays on the cam.
		 */
		public DialogThread(CamEntity cam) {
			this.cam = cam;
			if (cam.getUser() == null) {
				cam.setUser("admin");
			}
			if (cam.getPass() == null) {
				cam.setPass("melrato");
			}
		}

		@Override
		public void run() {
			Pair<StatusLine, Boolean> resMelrato = CGI_Utils.check_manufacturer(cam);
			if (resMelrato == null) {
				message = Message.obtain(handler, R.id.connection_failed, cam);
			} else if (!resMelrato.second) {
				message = Message.obtain(handler, R.id.not_melrato_cam, cam);
			} else if (!isCamOnlineOrCheckUser(cam, true)) {
				message = Message.obtain(handler, R.id.login_failed, cam);
			} else {
				String pid = CGI_Utils.getPID(cam);
				// A null pid leaves the cam's existing pid unchanged.
				if (pid != null) {
					cam.setCamera_pid(pid);
				}
				if (cam.getParams() == null) {
					cam.setParams(CGI_Utils.getParams(cam));
				}
				message = Message.obtain(handler, R.id.login_success, cam);
			}
			message.sendToTarget();
		}

	}

	/**
	 * Sends the new alias to the cam in the background; the result is only logged.
	 */
	private class SET_CamAlias extends AsyncTask<Pair<CamEntity, String>, Void, StatusLine> {

		@Override
		protected StatusLine doInBackground(Pair<CamEntity, String>... params) {
			CamEntity cam = params[0].first;
			String name = params[0].second;
			Log.d(TAG, "cam==" + cam.toString() + " new name==" + name);
			return CGI_Utils.setAllias(cam, name);
		}

		@Override
		protected void onPostExecute(StatusLine result) {
			NLog.D(TAG, "SET_CamAlias result==" + String.valueOf(result));
			// No status, or a status above 400, counts as failed.
			if (result == null || result.getStatusCode() > 400) {
				NLog.D(TAG, "SET_CamAlias failed.");
			} else {
				NLog.D(TAG, "SET_CamAlias worked.");
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Sends the WiFi settings and then the reboot, so the cam restarts with the new network
	 * settings; neither result is checked.
	 */
	private class SetWiFisAndReboot extends AsyncTask<Pair<CamEntity, WiFiEntity>, Void, StatusLine> {

		private CamEntity cam;

		@Override
		protected StatusLine doInBackground(Pair<CamEntity, WiFiEntity>... params) {
			cam = params[0].first;
			WiFiEntity wifi = params[0].second;
			CGI_Utils.setWiFi(cam, wifi);
			CGI_Utils.reboot(cam);
			return null;
		}
	}

	/**
	 * Fills the wait dialog's progress bar over about WAIT_TILL_REBOOT_TIME, then cancels
	 * connectToWiFiWaitDoalog.
	 */
	private class ShowProgressAndFinish extends AsyncTask<ProgressBar, Integer, Void> {

		private ProgressBar pBar;

		@Override
		protected Void doInBackground(ProgressBar... params) {
			pBar = params[0];
			long i = 0;
			// Steps of 10 ms: i goes 10, 20, and so on up to 30010, publishing i/10, so the
			// progress runs from 1 to 3001 over about 30 s. An interrupt only cuts one sleep
			// short.
			while (i <= WAIT_TILL_REBOOT_TIME) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					NLog.e(TAG, "ShowProgressAndFinish:", e);
				}
				i += 10;
				publishProgress((int) (i / 10));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			SBM_Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cancels whatever dialog the field holds when the wait ends.
					connectToWiFiWaitDoalog.cancel();
				}
			});
		}

	}

	
	/**
	 * Keeps the splash up for SPLASH_TIME, opens the instructions screen unless the
	 * show_instruction pref is false, and then starts the search on the main thread.
	 */
	private class ShowSplashScreenAndStart extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(SPLASH_TIME);
			} catch (InterruptedException e) {
				NLog.e(TAG, "ShowSplashScreenAndStart failed in sleep",e);
			}
			if(prefs.getBoolean("show_instruction", true)){
				// Started from the worker thread; the extra second of sleep delays the search
				// start after the instructions screen is opened.
				startActivityForResult(new Intent(SBM_Main.this,Instructions.class),REQUEST_CODE_Instructions);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					NLog.e(TAG, "ShowSplashScreenAndStart failed in sleep",e);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SBM_Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Order: init creates the list and the threads, doPresearch starts them, and
					// then the splash is hidden.
					init();
					doPresearch();
					splashRL.setVisibility(View.GONE);
				}
			});
		}

	}
	
}
