/*
 * Holds one camera's identity, network settings, login data and per-camera state such as a TCP
 * link and speak/hear flags. The two argument constructors fill the identity and connection
 * fields, and the longer one also fills the network and version fields. Everything else, including
 * the DDNS address and the three string maps, is set through setters. Two instances count as equal
 * when their camera ids match, and getIp_adress prefers the DDNS address over the stored IP once
 * one is set.
 */
package de.melrato.sbm.entities;

import de.melrato.sbm.TCP;
import de.melrato.sbm.Utils;

import java.util.HashMap;

public class CamEntity {
	private String camera_id;
	private String camera_pid;
	private String camera_name;
	private String ip_adress;
	private String subnet_mask;
	private String gateway_ip;
	private String dns;
	private int port;
	private String user;
	private String pass;
	private String sys_software_version;
	private String app_software_version;
	private boolean dhcp_enabled;
	private String lanMAC;
	private String wifiMAC;
	private boolean managed_sbm;
	/**
	 * When non-null, this replaces ip_adress as the address returned by getIp_adress.
	 */
	private String ddns_address;
	
	private boolean should_speak;
	private boolean should_hear;
	/**
	 * A connection object kept with the camera; this class only stores and returns it.
	 */
	private TCP mTCP;
	
	/**
	 * All three maps are stored as passed in, not copied, so changes made through the caller's
	 * reference show up here too.
	 */
	private HashMap<String, String> cam_params;
	
	private HashMap<String, String> params;
	private HashMap<String, String> misc;
	
	/**
	 * Leaves every field null, false or zero, to be filled through setters.
	 */
	public CamEntity() {
		
	}
	/**
	 * Sets only the id, name, address, port and credentials; the other strings stay null and both
	 * flags stay false.
	 */
	public CamEntity(String camera_id, String camera_name, String ip_adress,
			int port, String user, String pass) {
		super();
		this.camera_id = camera_id;
		this.camera_name = camera_name;
		this.ip_adress = ip_adress;
		this.port = port;
		this.user = user;
		this.pass = pass;
	}

	/**
	 * Fills every field except the DDNS address, the maps, the TCP link and the speak/hear flags.
	 */
	public CamEntity(String camera_id, String camera_pid, String camera_name,
			String ip_adress, String subnet_mask, String gateway_ip,
			String dns, String sys_software_version,
			String app_software_version, int port, boolean dhcp_enabled,
			String user, String pass, String lanMAC, String wifiMAC, boolean managed_sbm) {
		super();
		this.camera_id = camera_id;
		this.camera_pid = camera_pid;
		this.camera_name = camera_name;
		this.ip_adress = ip_adress;
		this.subnet_mask = subnet_mask;
		this.gateway_ip = gateway_ip;
		this.dns = dns;
		this.sys_software_version = sys_software_version;
		this.app_software_version = app_software_version;
		this.port = port;
		this.dhcp_enabled = dhcp_enabled;
		this.user = user;
		this.pass = pass;
		this.lanMAC = lanMAC;
		this.wifiMAC = wifiMAC;
		this.managed_sbm = managed_sbm;
	}

	public String getCamera_id() {
		return camera_id;
	}

	public void setCamera_id(String camera_id) {
		this.camera_id = camera_id;
	}
	
	public String getCamera_pid() {
		return camera_pid;
	}

	public void setCamera_pid(String camera_pid) {
		this.camera_pid = camera_pid;
	}

	public String getCamera_name() {
		return camera_name;
	}

	public void setCamera_name(String camera_name) {
		this.camera_name = camera_name;
	}

	/**
	 * Returns the DDNS address whenever it is non-null, even if it is empty, and otherwise falls
	 * back to ip_adress. While a DDNS address is set, setIp_adress does not change the result.
	 */
	public String getIp_adress() {
		return ddns_address==null?ip_adress:ddns_address;
	}

	public void setIp_adress(String ip_adress) {
		this.ip_adress = ip_adress;
	}

	public String getSubnet_mask() {
		return subnet_mask;
	}

	public void setSubnet_mask(String subnet_mask) {
		this.subnet_mask = subnet_mask;
	}

	public String getGateway_ip() {
		return gateway_ip;
	}

	public void setGateway_ip(String gateway_ip) {
		this.gateway_ip = gateway_ip;
	}

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
	}

	public String getSys_software_version() {
		return sys_software_version;
	}

	public void setSys_software_version(String sys_software_version) {
		this.sys_software_version = sys_software_version;
	}

	public String getApp_software_version() {
		return app_software_version;
	}

	public void setApp_software_version(String app_software_version) {
		this.app_software_version = app_software_version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDhcp_enabled() {
		return dhcp_enabled;
	}

	public void setDhcp_enabled(boolean dhcp_enabled) {
		this.dhcp_enabled = dhcp_enabled;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}
	
	public String getLanMAC() {
		return lanMAC;
	}

	public void setLanMAC(String lanMAC) {
		this.lanMAC = lanMAC;
	}
	
	public String getWifiMAC() {
		return wifiMAC;
	}

	public void setWifiMAC(String wifiMAC) {
		this.wifiMAC = wifiMAC;
	}
	
	public void setManagedSBM(boolean managed) {
		managed_sbm = managed;
	}
	
	/**
	 * Reads the flag set by setManagedSBM or by the long constructor.
	 */
	public boolean istManagedSBM() {
		return managed_sbm;
	}

	/**
	 * Compares only camera_id, so two entries with different addresses or names but the same id
	 * are equal. Null or any object that is not a CamEntity gives false.
	 */
	@Override
	public boolean equals(Object o) {
	    if (o==null || !(o instanceof CamEntity)) return false;
	    return Utils.equalsString(camera_id, ((CamEntity)o).getCamera_id());
	}

	/** Follows equals, so hash maps and sets find a camera by its id. */
	@Override
	public int hashCode() {
	    return camera_id == null ? 0 : camera_id.hashCode();
	}

	public String getDdns_address() {
		return ddns_address;
	}

	public void setDdns_address(String ddns_address) {
		this.ddns_address = ddns_address;
	}
	
	public HashMap<String, String> getCam_params() {
		return cam_params;
	}

	public void setCam_params(HashMap<String, String> cam_params) {
		this.cam_params = cam_params;
	}
	public HashMap<String, String> getParams() {
		return params;
	}
	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}
	
	
	
	public HashMap<String, String> getMisc() {
		return misc;
	}
	public void setMisc(HashMap<String, String> misc) {
		this.misc = misc;
	}
	
	@Override
	public String toString() {
		// Uses the raw ip_adress field, so the output can differ from getIp_adress when a DDNS
		// address is set.
		return "CamID:" + this.camera_id + ",camName:" + this.camera_name + ",camIP:" + this.ip_adress;
	}
	public TCP getTCP() {
		return mTCP;
	}
	public void setTCP(TCP tcp) {
		mTCP = tcp;
	}
	public boolean isShould_hear() {
		return should_hear;
	}
	public void setShould_hear(boolean should_hear) {
		this.should_hear = should_hear;
	}
	public boolean isShould_speak() {
		return should_speak;
	}
	public void setShould_speak(boolean should_speak) {
		this.should_speak = should_speak;
	}	
	
	
}
