package de.melrato.sbm.entities;

import de.melrato.sbm.Utils;

/**
 * One WiFi network for the camera's set_wifi.cgi. The values that CGI_Utils.setWiFi takes from the
 * camera's params when unset start at -1 (numbers) or null (keys).
 */
public class WiFiEntity {
	private String bssid;
	private String ssid;
	private int mode;
	private int security;
	private int enable;
	private int channel = -1;
	private int authtype = -1;
	private int keyformat;
	private int defkey = -1;
	private String key1;
	private String key2;
	private String key3;
	private String key4;
	private int key1_bits = -1;
	private int key2_bits = -1;
	private int key3_bits = -1;
	private int key4_bits = -1;
	private String key;

	/**
	 * Only enable is given; bssid, ssid and the keys stay null, and mode and security stay 0.
	 */
	public WiFiEntity(int enable) {
		this.enable = enable;
	}

	/**
	 * The phone's current network, which the camera is to join.
	 */
	public WiFiEntity(String bssid, String ssid, int security) {
		this(bssid, ssid, 0, security);
		// Mode 0, and enabled so the camera joins this network.
		this.enable = 1;
	}

	/**
	 * One network of the camera's scan result.
	 */
	public WiFiEntity(String bssid, String ssid, int mode, int security) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.mode = mode;
		this.security = security;
	}

	public String getBssid() {
		return bssid;
	}

	public String getSsid() {
		return ssid;
	}

	public int getMode() {
		return mode;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	/**
	 * The camera's encrypt code, which is the security value.
	 */
	public int getEncrypt() {
		// Same field as getSecurity, so setSecurity changes both.
		return security;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getChannel() {
		return channel;
	}

	public int getAuthtype() {
		return authtype;
	}

	public void setAuthtype(int authtype) {
		this.authtype = authtype;
	}

	public int getKeyformat() {
		return keyformat;
	}

	public void setKeyformat(int keyformat) {
		this.keyformat = keyformat;
	}

	public int getDefkey() {
		return defkey;
	}

	public void setDefkey(int defkey) {
		this.defkey = defkey;
	}

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getKey3() {
		return key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	public String getKey4() {
		return key4;
	}

	public void setKey4(String key4) {
		this.key4 = key4;
	}

	public int getKey1_bits() {
		return key1_bits;
	}

	public void setKey1_bits(int key1_bits) {
		this.key1_bits = key1_bits;
	}

	public int getKey2_bits() {
		return key2_bits;
	}

	public void setKey2_bits(int key2_bits) {
		this.key2_bits = key2_bits;
	}

	public int getKey3_bits() {
		return key3_bits;
	}

	public void setKey3_bits(int key3_bits) {
		this.key3_bits = key3_bits;
	}

	public int getKey4_bits() {
		return key4_bits;
	}

	public void setKey4_bits(int key4_bits) {
		this.key4_bits = key4_bits;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Networks are the same when their BSSIDs are, so a scan lists each once.
	 */
	@Override
	public boolean equals(Object o) {
		// Only the BSSID counts: the same BSSID with another SSID is equal, and two null BSSIDs
		// are equal.
		return o instanceof WiFiEntity && Utils.equalsString(bssid, ((WiFiEntity) o).bssid);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals, so hash sets treat a network by its BSSID.
		return bssid == null ? 0 : bssid.hashCode();
	}
}
