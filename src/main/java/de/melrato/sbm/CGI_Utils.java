/*
 * Builds HTTP GET requests to a camera's CGI endpoints from a CamEntity's address, port and
 * credentials, sends each through HttpClient.GETWithStatus, and turns the reply into a StatusLine,
 * a flag, an integer, a string or a map. Most bodies are lines of the form var key='value'; the
 * getters strip "var ", split on ";\n" and "=" through getKeyValues, while the Wi-Fi scan result
 * is read four entries per network by getWiFisData. Setters hand back only the StatusLine, so the
 * caller judges success from its code. check_manufacturer combines getRandomString and md5 into a
 * salted challenge, and setWiFi fills any field the WiFiEntity leaves unset from cam.getParams().
 */
package de.melrato.sbm;

import android.util.Log;
import android.util.Pair;

import de.melrato.sbm.Networking.HttpClient;
import de.melrato.sbm.entities.CamEntity;
import de.melrato.sbm.entities.WiFiEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.StatusLine;

public class CGI_Utils {

    /**
     * Number of characters in every salt made by getRandomString.
     */
    public static final int MAX_LENGTH = 10;
    /**
     * Returned by check_user when no privilege level could be read; its other results are an HTTP
     * status of 400 or above or the parsed "pri" value.
     */
    public static final int ERROR = -1;

    private static final String TAG = CGI_Utils.class.getSimpleName();
    /**
     * Alphabet for the salt: ten digits and 26 lowercase letters, 36 symbols, so a ten-character
     * salt has 36^10 possible values.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    /** The value as it goes into a URL's query, so that any character reaches the camera as it is. */
    public static String encode(String value) {
        try {
            // A null value passes through as null, which String.format then writes as the text
            // "null" in the query; for example "a b&c" becomes "a+b%26c", so the ampersand cannot
            // start a new parameter.
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch falls back to
            // the raw value only in theory.
            return value;
        }
    }

    /**
     * Sends a fresh random salt and compares the body with the MD5 of the salt followed by a fixed
     * key; the Boolean is true only on an exact match. Returns null for a null cam, no reply, or a
     * reply without status or body, so callers must tell null apart from false; on a mismatch the
     * StatusLine is still returned.
     */
    public static Pair<StatusLine, Boolean> check_manufacturer(CamEntity cam) {

        Pair<StatusLine, Boolean> manufacturer = null;

        if (cam != null) {

            String generated = getRandomString();
            Pair<StatusLine, String> res = HttpClient.GETWithStatus(String.format("http://%s:%s/get_manufacturer_key.cgi?salt=%s", cam.getIp_adress(), cam.getPort(), generated));

            if (res != null) {

                if (res.first != null && res.second != null) {

                    String m = (generated + "Examplecorp"); // salt followed by the manufacturer key
                    String md5m = md5(m);
                    // Newlines are removed because md5 yields exactly 32 lowercase hex characters;
                    // any other whitespace or uppercase hex in the body makes the result false.
                    manufacturer = new Pair<StatusLine, Boolean>(res.first, md5m.equals(res.second.replaceAll("\n", "")));
                }
            }
        }
        return manufacturer;
    }

    /**
     * True only when the root page answers with a status below 400 and its body does not contain
     * "offline"; a null cam, no reply, or a missing status or body gives false. Example: status
     * 200 with a body containing "offline" gives false, status 404 gives false whatever the body.
     */
    public static boolean check_dns(CamEntity cam) {

        boolean res = false;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s", cam.getIp_adress(), cam.getPort()));

            if (r != null) {
                if (r.first != null && r.second != null) {

                    res = ((r.first.getStatusCode() >= 400) ? false : ((r.second.contains("offline")) ? false : true));
                }
            }
        }
        return res;
    }


    /**
     * Yields the privilege level read from "pri", the HTTP status itself when it is 400 or above,
     * or ERROR for a null cam, a blank address, no reply, or a body without "pri". Example: status
     * 200 with body "var pri=2;\n" gives 2, status 401 gives 401.
     */
    public static int check_user(CamEntity cam) {

        int res = ERROR;

        // A null, empty or whitespace-only address is rejected before any request is made.
        if (cam != null && cam.getIp_adress() != null && !cam.getIp_adress().trim().equals("")) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/check_user.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {

                if (r.first != null && r.second != null) {
                    if (r.first.getStatusCode() >= 400) {

                        res = r.first.getStatusCode();
                    } else {

                        // Removing every "var " turns "var pri=2;\nvar x=1;\n" into
                        // "pri=2;\nx=1;\n", which getKeyValues can split into key and value.
                        HashMap<String, String> keyValues = getKeyValues(r.second.replaceAll("var ", ""), ";\n");

                        if (keyValues != null && keyValues.containsKey("pri")) {
                            // The value must be a decimal integer string, since Integer.valueOf
                            // throws NumberFormatException otherwise.
                            res = Integer.valueOf(keyValues.get("pri"));
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Reads "pid" from get_smarteye.cgi; cam must be non-null here, and the result is null when
     * the status is missing or 400 or above, the body is null, or the key is absent.
     */
    public static String getPID(CamEntity cam) {

        Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/get_smarteye.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

        String res = null;

        if (r != null) {
            if (r.first != null && r.first.getStatusCode() < 400) {
                if (r.second != null) {
                    HashMap<String, String> keyValues = getKeyValues(r.second.replaceAll("var ", ""), ";\n");
                    if (keyValues != null && keyValues.containsKey("pid")) {
                        res = keyValues.get("pid");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same pattern as getPID for the "mac" key of get_wifi_mac.cgi, with null for a null cam.
     */
    public static String getWiFiMAC(CamEntity cam) {

        String res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/get_wifi_mac.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {
                if (r.first != null && r.first.getStatusCode() < 400) {
                    if (r.second != null) {
                        HashMap<String, String> keyValues = getKeyValues(r.second.replaceAll("var ", ""), ";\n");
                        if (keyValues != null && keyValues.containsKey("mac")) {
                            res = keyValues.get("mac");
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the whole parsed map of get_misc.cgi, or null on a null cam, failed status or null
     * body; getKeyValues also yields null for an empty body and an empty map when no entry has
     * exactly one "=".
     */
    public static HashMap<String, String> getMics(CamEntity cam) {

        HashMap<String, String> res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/get_misc.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {
                if (r.first != null && r.first.getStatusCode() < 400) {
                    if (r.second != null) {
                        res = getKeyValues(r.second.replaceAll("var ", ""), ";\n");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same parsing as getMics for get_camera_params.cgi.
     */
    public static HashMap<String, String> getCamaraParams(CamEntity cam) {

        HashMap<String, String> res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/get_camera_params.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {
                if (r.first != null && r.first.getStatusCode() < 400) {
                    if (r.second != null) {
                        res = getKeyValues(r.second.replaceAll("var ", ""), ";\n");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same parsing as getMics for get_params.cgi; the keys read back here are the names setWiFi
     * and setAlarmParams look up in cam.getParams().
     */
    public static HashMap<String, String> getParams(CamEntity cam) {

        HashMap<String, String> res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/get_params.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {
                if (r.first != null && r.first.getStatusCode() < 400) {
                    if (r.second != null) {
                        res = getKeyValues(r.second.replaceAll("var ", ""), ";\n");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Only the status is kept and the body is ignored; the networks found are read by getWiFis
     * from get_wifi_scan_result.cgi. Null when cam is null or no reply arrives.
     */
    public static StatusLine scanWiFi(CamEntity cam) {

        StatusLine res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/wifi_scan.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {

                res = r.first;
            }
        }
        return res;
    }

    /**
     * The body is handed over with its "var " prefixes intact, because getWiFisData relies on them
     * to skip header entries.
     */
    public static List<WiFiEntity> getWiFis(CamEntity cam) {

        List<WiFiEntity> res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/get_wifi_scan_result.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            if (r != null) {
                if (r.first != null && r.first.getStatusCode() < 400) {
                    if (r.second != null) {

                        res = getWiFisData(r.second, ";\n");
                    }
                }
            }
        }
        return res;
    }

    /**
     * An int of -1 marks an unset field; any other value wins, otherwise the camera's current
     * parameter, otherwise the default. Example: channel -1 with wifi_channel "6" gives "6", and
     * with no wifi_channel gives "5".
     */
    private static String chooseValue(int set, HashMap<String, String> params, String search, String def) {

        if (set != -1) {

            return String.valueOf(set);
        } else {

            if (params.get(search) != null) {

                return params.get(search);
            }
        }
        return def;
    }

    /**
     * A null String marks an unset field; an empty string counts as set and is sent as it is.
     */
    private static String chooseValue(String set, HashMap<String, String> params, String search, String def) {

        if (set == null) {

            if (params.get(search) != null) {

                return params.get(search);
            } else {

                return def;
            }
        }
        return set;
    }

    /**
     * Sends set_wifi.cgi with enable, ssid, mode, security, keyformat and key taken straight from
     * the entity, and channel, defkey, authtype, the four keys and their bit sizes resolved
     * through chooseValue. Returns null if cam, its params or the entity is null, or if no reply
     * arrives.
     */
    public static StatusLine setWiFi(CamEntity cam, WiFiEntity wifiEntity) {

        StatusLine res = null;

        if (cam != null) {

            HashMap<String, String> params = cam.getParams();

            if (params != null && wifiEntity != null) {

                String channel = chooseValue(wifiEntity.getChannel(), params, "wifi_channel", "5");
                String defkey = chooseValue(wifiEntity.getDefkey(), params, "wifi_defkey", "0");
                String authtype = chooseValue(wifiEntity.getAuthtype(), params, "wifi_authtype", "0");
                String key1 = chooseValue(wifiEntity.getKey1(), params, "wifi_key1", "");
                String key2 = chooseValue(wifiEntity.getKey2(), params, "wifi_key2", "");
                String key3 = chooseValue(wifiEntity.getKey3(), params, "wifi_key3", "");
                String key4 = chooseValue(wifiEntity.getKey4(), params, "wifi_key4", "");
                String key1_bits = chooseValue(wifiEntity.getKey1_bits(), params, "wifi_key1_bits", "0");
                String key2_bits = chooseValue(wifiEntity.getKey2_bits(), params, "wifi_key2_bits", "0");
                String key3_bits = chooseValue(wifiEntity.getKey3_bits(), params, "wifi_key3_bits", "0");
                String key4_bits = chooseValue(wifiEntity.getKey4_bits(), params, "wifi_key4_bits", "0");

                // Free-text fields (ssid, keys, wpa_psk, user, password) go through encode;
                // numeric fields are formatted as they are, and a null key becomes an empty
                // wpa_psk instead of the text "null".
                String setURL = String.format("http://%s:%s/set_wifi.cgi?enable=%s&ssid=%s&channel=%s&mode=%s&encrypt=%s&authtype=%s&keyformat=%s&defkey=%s&key1=%s&key2=%s&key3=%s&key4=%s&key1_bits=%s&key2_bits=%s&key3_bits=%s&key4_bits=%s&wpa_psk=%s&user=%s&pwd=%s",
                        cam.getIp_adress(), cam.getPort(),
                        wifiEntity.getEnable(),
                        encode(wifiEntity.getSsid()),
                        channel,
                        wifiEntity.getMode(),
                        wifiEntity.getSecurity(),
                        authtype,
                        wifiEntity.getKeyformat(),
                        defkey,
                        encode(key1),
                        encode(key2),
                        encode(key3),
                        encode(key4),
                        key1_bits,
                        key2_bits,
                        key3_bits,
                        key4_bits,
                        (wifiEntity.getKey() == null) ? "" : encode(wifiEntity.getKey()),
                        encode(cam.getUser()),
                        encode(cam.getPass()));

                // log only the endpoint, the query carries keys and credentials
                NLog.d(TAG, "setWIFI request:" + setURL.substring(0, setURL.indexOf('?')));

                Pair<StatusLine, String> r = HttpClient.GETWithStatus(setURL);

                if (r != null) {

                    res = r.first;
                }
            }
        }
        return res;
    }

    /**
     * Writes led_mode through set_misc.cgi and returns only the status, null for a null cam or no
     * reply.
     */
    public static StatusLine setLED(CamEntity cam, int LEDMode) {

        StatusLine res = null;

        if (cam != null) {

            String setURL = String.format("http://%s:%s/set_misc.cgi?led_mode=%s&user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), LEDMode + "", encode(cam.getUser()), encode(cam.getPass()));

            // As in setWiFi, only the part before '?' is logged so the credentials stay out of the
            // log.
            Log.d(TAG, "setLED request:" + setURL.substring(0, setURL.indexOf('?')));

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(setURL);

            if (r != null) {

                res = r.first;
            }
        }
        return res;
    }

    /**
     * Writes ptz_patrol_rate through set_misc.cgi, the same endpoint setLED uses with a different
     * key.
     */
    public static StatusLine setCamSpeed(CamEntity cam, int speed) {

        StatusLine res = null;

        if (cam != null) {

            String setURL = String.format("http://%s:%s/set_misc.cgi?ptz_patrol_rate=%s&user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), speed + "", encode(cam.getUser()), encode(cam.getPass()));

            Log.d(TAG, "setCamSpeed request:" + setURL.substring(0, setURL.indexOf('?')));

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(setURL);

            if (r != null) {

                res = r.first;
            }
        }
        return res;
    }

    /**
     * The alias is free text, so it is encoded like the credentials.
     */
    public static StatusLine setAllias(CamEntity cam, String allias) {

        StatusLine res = null;

        if (cam != null) {

            String setURL = String.format("http://%s:%s/set_alias.cgi?alias=%s&user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(allias), encode(cam.getUser()), encode(cam.getPass()));

            Log.d(TAG, "setAllias request:" + setURL.substring(0, setURL.indexOf('?')));

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(setURL);

            if (r != null) {

                res = r.first;
            }
        }
        return res;
    }

    /**
     * Sends camera_control.cgi with param and value formatted as plain integers; which number
     * controls what is left to the caller.
     */
    public static StatusLine setCameraParam(CamEntity cam, int param, int value) {

        StatusLine res = null;

        if (cam != null) {

            String setURL = String.format("http://%s:%s/camera_control.cgi?param=%s&value=%s&user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), param, value, encode(cam.getUser()), encode(cam.getPass()));

            Log.d(TAG, "setCameraParam request:" + setURL.substring(0, setURL.indexOf('?')));

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(setURL);

            if (r != null) {

                res = r.first;
            }
        }
        return res;
    }

    /**
     * Sends the four alarm values stored in cam.getParams() without encoding them; cam.getParams()
     * must be non-null, and a missing key is formatted as the text "null".
     */
    public static StatusLine setAlarmParams(CamEntity cam) {

        StatusLine res = null;

        if (cam != null) {

            String setURL = String.format("http://%s:%s/set_alarm.cgi?motion_armed=%s&motion_sensitivity=%s&sounddetect_armed=%s&sounddetect_sensitivity=%s&user=%s&pwd=%s",
                    cam.getIp_adress(), cam.getPort(),
                    cam.getParams().get("alarm_motion_armed"),
                    cam.getParams().get("alarm_motion_sensitivity"),
                    cam.getParams().get("alarm_sounddetect_armed"),
                    cam.getParams().get("alarm_sounddetect_sensitivity"),
                    encode(cam.getUser()), encode(cam.getPass()));

            NLog.d(TAG, "setAlarmParams request:" + setURL.substring(0, setURL.indexOf('?')));

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(setURL);

            if (r != null) {

                res = r.first;
            }
        }
        return res;
    }

    public static StatusLine reboot(CamEntity cam) {

        StatusLine res = null;

        if (cam != null) {

            Pair<StatusLine, String> r = HttpClient.GETWithStatus(String.format("http://%s:%s/reboot.cgi?user=%s&pwd=%s", cam.getIp_adress(), cam.getPort(), encode(cam.getUser()), encode(cam.getPass())));

            // Logged after the request has returned, whether or not a reply arrived.
            Log.d(TAG, "Reboot cam ...");

            if (r != null) {

                res = r.first;
            }
        }

        return res;
    }

    /**
     * Skips entries beginning with "var " and treats every other entry as the first of four:
     * bssid, ssid, mode, security; i then jumps past the group. Example: "var
     * n=1;\nb[0]='aa:bb';\ns[0]='Home';\nm[0]=0;\nc[0]=3;\n" skips the first entry and yields one
     * WiFiEntity(aa:bb, Home, 0, 3). Each group must be complete, and null or empty input gives
     * null.
     */
    private static List<WiFiEntity> getWiFisData(String source, String delimiter) {

        List<WiFiEntity> res = null;

        if (source != null && !"".equals(source)) {

            String[] splittedData = source.split(delimiter);

            if (splittedData != null && splittedData.length != 0) {

                res = new ArrayList<WiFiEntity>();

                for (int i = 0; i < splittedData.length; i++) {
                    if (splittedData[i] != null && !splittedData[i].startsWith("var ")) {

                        // each network is described by four consecutive entries: bssid, ssid, mode, security
                        String bssid = getValue(splittedData[i]);
                        String ssid = getValue(splittedData[i + 1]);
                        int mode = getValueInteger(getValue(splittedData[i + 2]));
                        int security = getValueInteger(getValue(splittedData[i + 3]));

                        res.add(new WiFiEntity(bssid, ssid, mode, security));

                        i += 3;
                    }
                }
            }
        }

        return res;
    }

    /**
     * The part after "=" with every single quote removed; null when the entry has no "=" or more
     * than one, for example a value that itself contains "=".
     */
    private static String getValue(String splittedData) {

        String res = null;

        String[] keyValue = splittedData.split("=");

        if (keyValue != null && keyValue.length == 2) {

            res = keyValue[1].replaceAll("'", "");
        }
        return res;
    }

    /**
     * A missing value counts as 0; any other value must parse as an integer.
     */
    private static int getValueInteger(String value) {

        if (value == null) {
            return 0;
        } else {
            return Integer.valueOf(value);
        }
    }


    /**
     * The delimiter is a regular expression, and split drops trailing empty entries. Only entries
     * with exactly one "=" are kept, a later duplicate key overwrites an earlier one, and quotes
     * are stripped from values. Example: "pri=2;\nalias='cam'" gives {pri=2, alias=cam}. Null or
     * empty input gives null.
     */
    private static HashMap<String, String> getKeyValues(String source, String delimiter) {

        HashMap<String, String> res = null;

        if (source != null && !"".equals(source)) {

            String[] splittedData = source.split(delimiter);

            if (splittedData != null && splittedData.length != 0) {

                res = new HashMap<String, String>();

                for (int i = 0; i < splittedData.length; i++) {
                    if (splittedData[i] != null) {

                        String[] keyValues = splittedData[i].split("=");

                        if (keyValues != null && keyValues.length == 2) {

                            res.put(keyValues[0], keyValues[1].replaceAll("'", ""));
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Each of the MAX_LENGTH characters is drawn independently and uniformly from the 36-symbol
     * alphabet, using a new SecureRandom per call.
     */
    public static String getRandomString() {

        final SecureRandom generator = new SecureRandom();

        final StringBuilder randomStringBuilder = new StringBuilder();

        int randomLength = MAX_LENGTH;

        char tempChar;

        for (int i = 0; i < randomLength; i++) {

            tempChar = ALLOWED_CHARACTERS.charAt(generator.nextInt(ALLOWED_CHARACTERS.length()));

            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset; null if MD5 is
     * unavailable, and a null input throws. The salts used by check_manufacturer are ASCII, so the
     * charset does not change their digest.
     */
    public static String md5(String s) {

        String md5Res = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            // OR-ing with 0x100 always gives a three-digit hex string whose first digit is
            // dropped: byte 0x0A becomes 0x10A, "10a", then "0a", so the result is always 32
            // characters.
            for (int i = 0; i < array.length; ++i) {
                // two lowercase hex digits per byte, zero padded
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            md5Res = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, e);
        }

        return md5Res;
    }
}
