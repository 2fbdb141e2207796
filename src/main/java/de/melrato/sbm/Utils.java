/*
 * Gathers static helpers: little-endian packing of 16- and 32-bit values in frame buffers, network
 * and keyboard checks through Android system services, mapping of camera resolution, frame-rate
 * and mode codes to spinner positions and string resources, AsyncTasks that read or set camera
 * parameters through CGI_Utils off the UI thread, and audio and image conversion. The one piece of
 * shared state is the AudioTrack that playPCM creates on first use and keeps. Each code array and
 * its NAMES array must stay in the same order, because a position found in one indexes the other.
 */
package de.melrato.sbm;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.melrato.sbm.entities.CamEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Byte, network, audio and camera setting helpers shared by the activities, TCP and the entities.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/** Seek bar maximum of the brightness controls in the layouts. */
	public static final int BRIGHTNESS_PROGRESS_MAX = 100;

	/**
	 * Indexes in these code arrays are spinner positions, and each NAMES array holds the label for
	 * the code at the same index.
	 */
	private static final int[] RESOLUTIONS = { Constants.RES_VGA, Constants.RES_QVGA, Constants.RES_QQVGA };
	private static final int[] RESOLUTION_NAMES = { R.string.IDS_RES_VGA, R.string.IDS_RES_QVGA, R.string.IDS_RES_QQVGA };
	private static final int[] FPSS = { Constants.FPS_MAXSPPED, Constants.FPS_10, Constants.FPS_5 };
	private static final int[] MODES = { Constants.MODE_50Hz, Constants.MODE_60Hz, Constants.MODE_OUTDOORE };
	private static final int[] MODE_NAMES = { R.string.IDS_MODE_50HZ, R.string.IDS_MODE_60HZ, R.string.IDS_MODE_OUTDOOR };
	/**
	 * Indexed by the camera's encrypt code, so getWifiSecurity turns code 4 into "WPA2 AES".
	 */
	private static final String[] WIFI_SECURITIES = { "None", "WEP", "WPA TKIP", "WPA AES", "WPA2 AES", "WPA2 TKIP" };

	private static final int SAMPLE_RATE = 8000;
	/**
	 * Built by the first playPCM call and reused by every later one, under playPCM's class lock.
	 */
	private static AudioTrack audioTrack;

	/**
	 * Copies exactly the first four bytes of the header's default-charset encoding, so the header
	 * must encode to at least four bytes, or arraycopy throws IndexOutOfBoundsException.
	 */
	public static void fillBufferWithHeader(byte[] buffer, String header) {
		System.arraycopy(header.getBytes(), 0, buffer, 0, 4);
	}

	/**
	 * Low byte first, so (short) 0xFF becomes FF 00 at offset and offset + 1.
	 */
	public static void shortToBytes(byte[] buffer, int offset, short value) {
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
	}

	/**
	 * Low byte first; -2 is stored as FE FF FF FF, which bytesToInt turns back into -2.
	 */
	public static void intToBytes(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static int bytesToInt(byte[] buffer, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The mask keeps a byte such as FE from sign-extending to FFFFFFFE, which would set
			// every higher bit in the OR.
			value |= (buffer[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Unsigned 16 bits, big-endian (network byte order) when bigEndian is set, else little-endian.
	 */
	public static int bytesToShort(byte[] buffer, int offset, boolean bigEndian) {
		// Bytes 1F 90 give 0x1F90 = 8080 big-endian and 0x901F little-endian.
		int first = buffer[offset] & 0xFF;
		int second = buffer[offset + 1] & 0xFF;
		return bigEndian ? (first << 8) | second : (second << 8) | first;
	}

	public static boolean equalsString(String a, String b) {
		// Two nulls are equal; null and any string are not.
		return a == null ? b == null : a.equals(b);
	}

	public static String getCamASCIIName(String name) {
		// Drops every character outside 0x20..0x7E, such as tabs, line breaks and letters like ü,
		// so a name made only of those becomes empty.
		return name.replaceAll("[^\\x20-\\x7E]", "");
	}

	/**
	 * Reads the kernel ARP table, whose columns are IP address, HW type, flags and HW address, and
	 * returns the fourth column of the first row for this IP; null for a null IP or no match.
	 */
	public static String getMacFromArpCache(String ip) {
		if (ip == null) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split(" +");
					// Splitting on runs of spaces gives the columns; the pattern checks only for
					// six colon-separated pairs, which rules out the header row and incomplete
					// entries.
					if (parts.length >= 4 && ip.equals(parts[0]) && parts[3].matches("..:..:..:..:..:..")) {
						return parts[3];
					}
				}
			} finally {
				// Also runs when the loop returns a match early.
				reader.close();
			}
		} catch (IOException e) {
			// A missing or unreadable file is logged and ends in the same null as no match.
			NLog.w(TAG, "getMacFromArpCache:", e);
		}
		return null;
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the WiFi network whether or not it is the active one; no WiFi info counts as not
		// connected.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	public static void toggleKeyBoard(Context context, boolean show, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The phone's network as the camera's WiFi dialog needs it: 0 open, 1 WEP, 2 WPA/WPA2, with
	 * its name; null when it is none of these.
	 */
	public static Pair<Integer, String> getWifiConfigurationSecurity(WifiConfiguration config) {
		// WPA is tested first, so a configuration with a WPA key management and also a WEP key
		// counts as WPA.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return new Pair<Integer, String>(2, "WPA/WPA2");
		}
		// WEP is detected by a key in the first slot, and open only when NONE is allowed and no
		// WEP key is set; a configuration with just KeyMgmt.NONE gives (0, "None").
		if (config.wepKeys[0] != null) {
			return new Pair<Integer, String>(1, WIFI_SECURITIES[1]);
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
			return new Pair<Integer, String>(0, WIFI_SECURITIES[0]);
		}
		return null;
	}

	public static String getWifiSecurity(int encrypt) {
		// Codes outside the table, such as 7 or -1, come back as their number in text instead of
		// throwing.
		return encrypt >= 0 && encrypt < WIFI_SECURITIES.length ? WIFI_SECURITIES[encrypt] : String.valueOf(encrypt);
	}

	/**
	 * Starts three AsyncTasks and returns at once; each stores its CGI_Utils result through its
	 * own CamEntity setter on a background thread, so the values may not be there yet when this
	 * returns.
	 */
	public static void getCameraParamsAndSettings(CamEntity cam) {
		new GET_CamParams().execute(cam);
		new GET_Params().execute(cam);
		new GET_Mics().execute(cam);
	}

	public static class GET_CamParams extends AsyncTask<CamEntity, Void, Void> {
		@Override
		protected Void doInBackground(CamEntity... params) {
			params[0].setCam_params(CGI_Utils.getCamaraParams(params[0]));
			return null;
		}
	}

	public static class GET_Params extends AsyncTask<CamEntity, Void, Void> {
		@Override
		protected Void doInBackground(CamEntity... params) {
			params[0].setParams(CGI_Utils.getParams(params[0]));
			return null;
		}
	}

	public static class GET_Mics extends AsyncTask<CamEntity, Void, Void> {
		@Override
		protected Void doInBackground(CamEntity... params) {
			params[0].setMisc(CGI_Utils.getMics(params[0]));
			return null;
		}
	}

	/**
	 * The views and the recorder are made for 4:3 VGA frames, so any other resolution is set to VGA.
	 */
	public static class checkAndSetResolution extends AsyncTask<CamEntity, Void, Void> {
		@Override
		protected Void doInBackground(CamEntity... params) {
			HashMap<String, String> camParams = CGI_Utils.getCamaraParams(params[0]);
			// Map values are strings, so VGA's code is compared as text; when the params cannot be
			// read (null) nothing is sent.
			if (camParams != null && !String.valueOf(Constants.RES_VGA).equals(camParams.get(Constants.RESOLUTION))) {
				CGI_Utils.setCameraParam(params[0], Constants.RESOLUTION_KEY_PARAMS, Constants.RES_VGA);
			}
			return null;
		}
	}

	public static int getBrightnesForCam(int progress) {
		// Maps progress 0..100 to 0..MAX_BRIGHTNES; the float keeps 50 at half of MAX_BRIGHTNES
		// rounded to the nearest integer instead of truncated by integer division.
		return Math.round(progress * (float) Constants.MAX_BRIGHTNES / BRIGHTNESS_PROGRESS_MAX);
	}

	public static int getBrightnesFromCam(int brightness) {
		// Both directions round, so a round trip can end one step away from where it started.
		return Math.round(brightness * (float) BRIGHTNESS_PROGRESS_MAX / Constants.MAX_BRIGHTNES);
	}

	/**
	 * Returns the first index holding the value, or 0 when none does, so an unknown code selects
	 * the first entry and its label instead of failing.
	 */
	private static int positionOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return 0;
	}

	public static int getResolutionPosition(int resolution) {
		return positionOf(RESOLUTIONS, resolution);
	}

	public static int getResolutionFromPosition(int position) {
		// Valid positions are 0..2; others throw ArrayIndexOutOfBoundsException, as in the
		// frame-rate and mode lookups.
		return RESOLUTIONS[position];
	}

	public static String getResolution(Context context, int resolution) {
		return context.getString(RESOLUTION_NAMES[getResolutionPosition(resolution)]);
	}

	public static int getFPSPosition(int fps) {
		return positionOf(FPSS, fps);
	}

	public static int getFPSFromPosition(int position) {
		return FPSS[position];
	}

	public static int getModePosition(int mode) {
		return positionOf(MODES, mode);
	}

	public static int getModeFromPosition(int position) {
		return MODES[position];
	}

	public static String getMode(Context context, int mode) {
		return context.getString(MODE_NAMES[getModePosition(mode)]);
	}

	/**
	 * Plays 16-bit mono PCM at 8000 Hz.
	 */
	public static synchronized void playPCM(byte[] pcm) {
		// The buffer is sized once, at least as large as the first chunk; play starts before the
		// first write so queued data plays as it arrives.
		if (audioTrack == null) {
			int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, pcm.length), AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		// In stream mode the write blocks until the data is queued; the method's lock keeps
		// concurrent callers from interleaving chunks.
		audioTrack.write(pcm, 0, pcm.length);
	}

	public static byte[] getNV21(int width, int height, Bitmap bitmap) {
		int[] argb = new int[width * height];
		// The bitmap must hold at least width by height pixels; rows are packed with a stride of
		// width.
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		return getNV21(width, height, argb);
	}

	/**
	 * ARGB pixels to NV21: the Y plane, then V and U interleaved for each 2x2 block.
	 */
	public static byte[] getNV21(int width, int height, int[] argb) {
		// Y needs width*height bytes and chroma half that; 640x480 gives 307200 + 153600 = 460800
		// bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		int uvIndex = width * height;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int pixel = argb[j * width + i];
				int r = (pixel >> 16) & 0xFF;
				int g = (pixel >> 8) & 0xFF;
				int b = pixel & 0xFF;
				// Integer BT.601 studio-range luma: white gives ((220*255+128)>>8)+16 = 219+16 =
				// 235 and black gives 16; alpha is ignored.
				int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				nv21[j * width + i] = (byte) Math.max(0, Math.min(255, y));
				// Chroma comes from the top-left pixel of each 2x2 block, not an average. The
				// bound matters for odd sizes: at 3x2 the array has 9 bytes and chroma starts at
				// 6, so the sample at column 2 would need bytes 8 and 9 and is skipped.
				if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < nv21.length) {
					int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
					// NV21 puts V before U in each pair.
					nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
					nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
				}
			}
		}
		return nv21;
	}
}
