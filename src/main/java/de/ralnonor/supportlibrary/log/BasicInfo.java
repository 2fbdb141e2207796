/*
 * Builds a plain-text support report of device, build, storage and app-install details as
 * "label:value" lines. generateBasicInfo appends each line itself, pulling values from Build
 * constants, system services, the package manager and three storage helpers. Each storage helper
 * makes its own StatFs query on the system root or external storage directory and scales block
 * counts to whole megabytes. The Ethernet MAC comes from a sysfs file read through
 * loadFileAsString, which returns null on failure so that line is dropped. Failures are logged
 * through NLog under this class's tag.
 */
package de.ralnonor.supportlibrary.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class BasicInfo
{

	/**
	 * Ends every report line; two in a row leave a blank line between sections.
	 */
	@SuppressWarnings("javadoc")
	public static final String NL = "\n";

	public static final String TAG = BasicInfo.class.getSimpleName();
	/**
	 * Set to the default shared preferences of whichever Context was last passed to
	 * generateBasicInfo; being static, it is shared by all callers.
	 */
	private static SharedPreferences prefs;

	/**
	 * Each label already ends in a colon, so the value is appended directly with no space, e.g.
	 * "Build_MODEL:" followed by the model string.
	 */
	private static final String Build_MANUFACTURER_KEY = "Build_MANUFACTURER:";
	private static final String Build_MODEL_KEY = "Build_MODEL:";
	private static final String Build_VERSION_RELEASE_KEY = "Build_VERSION_RELEASE:";
	private static final String Kernal_Version_KEY = "Kernel version:";
	private static final String Display_Resolution_KEY = "Display resolution:";
	private static final String WIFI_MAC_KEY = "WiFi MAC:";
	private static final String ETHERNET_MAC_KEY = "Ethernet MAC:";
	private static final String CPU_INFO_KEY = "CPU info:";
	private static final String RAM_INFO_KEY = "RAM info(/proc/meminfo):";
	private static final String PACKAGE_INFO_KEY = "Install location (Package info):";
	private static final String DISK_INFO_INTERNAL_KEY = "DISK info INTERNAL(total/free/busy) in MB:";
	private static final String DISK_INFO_EXTERNAL_KEY = "DISK info EXTERNAL(total/free/busy) in MB:";
	private static final String Build_BOARD_KEY = "Build_BOARD:";
	private static final String Build_BOOTLOADER_KEY = "Build_BOOTLOADER:";
	private static final String Build_BRAND_KEY = "Build_BRAND:";
	private static final String Build_CPU_ABI_KEY = "Build_CPU_ABI:";
	private static final String Build_CPU_ABI2_KEY = "Build_CPU_ABI2:";
	private static final String Build_DEVICE_KEY = "Build_DEVICE:";
	private static final String Build_DISPLAY_KEY = "Build_DISPLAY:";
	private static final String Build_FINGERPRINT_KEY = "Build_FINGERPRINT:";
	private static final String Build_HOST_KEY = "Build_HOST:";
	private static final String Build_HARDWARE_KEY = "Build_HARDWARE:";
	private static final String Build_ID_KEY = "Build_ID:";
	private static final String Build_PRODUCT_KEY = "Build_PRODUCT:";
	private static final String Build_TAGS_KEY = "Build_TAGS:";
	private static final String Build_TIME_KEY = "Build_TIME:";
	private static final String Build_TYPE_KEY = "Build_TYPE:";
	private static final String Build_UNKNOWN_KEY = "Build_UNKNOWN:";
	private static final String Build_USER_KEY = "Build_USER:";
	private static final String Build_VERSION_CODENAME_KEY = "Build_VERSION_CODENAME:";
	private static final String Build_VERSION_INCREMENTAL_KEY = "Build_VERSION_INCREMENTAL:";
	private static final String Build_VERSION_SDK_INT_KEY = "Build_VERSION_SDK_INT:";
	private static final String Build_RADIOVERSION_KEY = "Build_RADIOVERSION:";
	private static final String Build_SERIAL_KEY = "Build_SERIAL:";

	private static final String ANDROID_ID_KEY = "Android ID:";
	private static final String DeviceId_KEY = "IMEI(DeviceId):";
	private static final String FIRST_START_KEY = "FIRST_START:";

	/**
	 * get Basic Info
	 *
	 * @param con
	 * @param startTime
	 *            Time of app start. 0 = undefined
	 * @return String which contain relevant data
	 */
	@SuppressLint("SimpleDateFormat")
	public static String generateBasicInfo(final Context con, final long startTime)
	{
		String res = "Device support info:" + NL + NL;
		prefs = PreferenceManager.getDefaultSharedPreferences(con);

		// A start time of 0 means undefined, and then the start-time line is left out.
		if (startTime != 0)
		{
			// java.sql.Date extends java.util.Date and keeps the full millisecond value, so the
			// formatter still prints the time of day.
			final Date st = new java.sql.Date(startTime);
			// With no locale given, day and month names follow the device's default locale; the
			// pattern prints weekday, day, month, four-digit year, 24-hour time and numeric zone
			// offset.
			final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
			final String time_strStartTime = sdf.format(st);
			res = res + "App start time: " + time_strStartTime + NL;
		}
		// Misc Data
		res = res + Build_MANUFACTURER_KEY + Build.MANUFACTURER + NL;
		res = res + Build_MODEL_KEY + Build.MODEL + NL;
		res = res + Build_VERSION_RELEASE_KEY + Build.VERSION.RELEASE + NL;
		res = res + ANDROID_ID_KEY + Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID) + NL;
		res = res + DeviceId_KEY + ((TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() + NL;
		res = res + Kernal_Version_KEY + System.getProperty("os.version") + NL;
		// Prints the default display's width and height in pixels, e.g. "Display
		// resolution:1080x1920".
		res = res + Display_Resolution_KEY + ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() + "x" + ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() + NL;

		// MAC adress
		final WifiManager wifiMgr = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);

		// Each link of the call chain is checked so the Wi-Fi line is added only when a MAC string
		// is actually returned.
		if (wifiMgr != null && wifiMgr.getConnectionInfo() != null && wifiMgr.getConnectionInfo().getMacAddress() != null)
		{
			res = res + WIFI_MAC_KEY + wifiMgr.getConnectionInfo().getMacAddress() + NL;
		}
		// Null when the sysfs file cannot be read; the Ethernet line is then omitted.
		final String eMAC = getMacAddressETHERNET0();
		if (eMAC != null)
		{
			res = res + ETHERNET_MAC_KEY + eMAC + NL;
		}

		final PackageManager packageManager = con.getPackageManager();
		final String packageName = con.getPackageName();
		// Flags 0 request no optional PackageInfo sections; applicationInfo is filled regardless.
		int flags = 0;
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = packageManager.getPackageInfo(packageName, flags);
		} catch (final PackageManager.NameNotFoundException e)
		{
			NLog.E(TAG, "NameNotFoundException in generateBasicInfo", e);
		}
		final ApplicationInfo appInfo = packageInfo.applicationInfo;
		final String sourceDir = appInfo.sourceDir;

		// sourceDir is the path of the installed APK, from which the install location can be read.
		res = res + PACKAGE_INFO_KEY + sourceDir + NL;
		// Prints total/free/busy in MB, e.g. "2048/512/1536"; each figure comes from a separate
		// StatFs query, so the three are not one snapshot.
		res = res + DISK_INFO_INTERNAL_KEY + TotalMemory(true) + "/" + FreeMemory(true) + "/" + BusyMemory(true) + NL;
		res = res + DISK_INFO_EXTERNAL_KEY + TotalMemory(false) + "/" + FreeMemory(false) + "/" + BusyMemory(false) + NL;
		// Blank line separating the misc section from the Build constants below.
		res = res + NL;
		// Build Informations
		res = res + Build_BOARD_KEY + Build.BOARD + NL;
		res = res + Build_BOOTLOADER_KEY + Build.BOOTLOADER + NL;
		res = res + Build_BRAND_KEY + Build.BRAND + NL;
		res = res + Build_CPU_ABI_KEY + Build.CPU_ABI + NL;
		res = res + Build_CPU_ABI2_KEY + Build.CPU_ABI2 + NL;
		res = res + Build_DEVICE_KEY + Build.DEVICE + NL;
		res = res + Build_DISPLAY_KEY + Build.DISPLAY + NL;
		res = res + Build_FINGERPRINT_KEY + Build.FINGERPRINT + NL;
		res = res + Build_HOST_KEY + Build.HOST + NL;
		res = res + Build_HARDWARE_KEY + Build.HARDWARE + NL;
		res = res + Build_ID_KEY + Build.ID + NL;
		res = res + Build_PRODUCT_KEY + Build.PRODUCT + NL;
		res = res + Build_TAGS_KEY + Build.TAGS + NL;
		res = res + Build_TIME_KEY + Build.TIME + NL;
		res = res + Build_TYPE_KEY + Build.TYPE + NL;
		res = res + Build_UNKNOWN_KEY + android.os.Build.UNKNOWN + NL;
		res = res + Build_USER_KEY + Build.USER + NL;
		res = res + Build_VERSION_CODENAME_KEY + Build.VERSION.CODENAME + NL;
		res = res + Build_VERSION_INCREMENTAL_KEY + Build.VERSION.INCREMENTAL + NL;
		res = res + Build_VERSION_SDK_INT_KEY + Build.VERSION.SDK_INT + NL;

		return res;
	}

	/**
	 * true selects Environment.getRootDirectory(), the system partition; false selects external
	 * storage. Block count times block size, divided by 1048576 (bytes per MB), truncated by
	 * integer division.
	 */
	private static long TotalMemory(final boolean internal)
	{

		StatFs statFs;

		if (internal)
		{
			statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		} else
		{
			statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		long total = 0;
		if (statFs != null)
		{
			// Casting to long before multiplying keeps the product from overflowing int: 4,000,000
			// blocks × 4096 bytes is 16,384,000,000, which becomes 15625 MB.
			total = (long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576;
		}

		return total;

	}

	/**
	 * Uses available blocks, meaning blocks an app may still use, not the raw free count, so
	 * reserved blocks are excluded.
	 */
	private static long FreeMemory(final boolean internal)
	{
		StatFs statFs;
		if (internal)
		{
			statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		} else
		{

			statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		long free = 0;
		if (statFs != null)
		{
			// Same long cast and 1048576 divisor as in TotalMemory.
			free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576;
		}
		return free;

	}

	/**
	 * Total minus available, each truncated to MB first, so it equals TotalMemory minus FreeMemory
	 * for the same filesystem state, e.g. 2048 - 512 = 1536. Reserved blocks therefore count as
	 * busy.
	 */
	private static long BusyMemory(final boolean internal)
	{
		long Busy = 0;

		StatFs statFs;
		if (internal)
		{
			statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		} else
		{
			statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		if (statFs != null)
		{
			final long Total = (long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576;
			final long Free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576;
			Busy = Total - Free;
		}
		return Busy;
	}

	/**
	 * Kernel procfs files holding CPU and memory details, exposed as public paths.
	 */
	@SuppressWarnings("javadoc")
	public static final String cpuinfoPATH = "/proc/cpuinfo";
	@SuppressWarnings("javadoc")
	public static final String meminfoPATH = "/proc/meminfo";

	/**
	 * Reads the whole file in 1024-character chunks; returns the text, or null if the file is
	 * missing or reading fails, after logging a warning with the path appended directly to the
	 * message.
	 */
	private static String loadFileAsString(final String filePath)
	{
		String result = null;
		final StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new FileReader(filePath));
			final char[] buf = new char[1024];
			int numRead = 0;
			// read returns -1 at end of file and may fill fewer than 1024 characters, so only the
			// first numRead characters are copied.
			while ((numRead = reader.read(buf)) != -1)
			{
				final String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			// Assigned only after a complete read and close, so a failure partway through yields
			// null rather than partial text.
			result = fileData.toString();
		} catch (final FileNotFoundException e)
		{
			NLog.W(TAG, "FileNotFoundException in loadFileAsString" + filePath);
		} catch (final IOException e)
		{
			NLog.W(TAG, "IOException in loadFileAsString" + filePath);
		}
		return result;
	}

	private static String getMacAddressETHERNET0()
	{
		String res = loadFileAsString("/sys/class/net/eth0/address");
		// A MAC in colon-separated hex is 17 characters; anything past that, such as a trailing
		// newline, is cut and the rest upper-cased. Content of 17 characters or fewer is returned
		// unchanged.
		if (res != null && res.length() > 17)
		{
			res = res.substring(0, 17).toUpperCase();

		}
		return res;
	}
}
