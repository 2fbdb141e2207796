/*
 * Holds settings for a DDNS service and an alarm server, plus two identifiers and a DDNS status
 * string. The only constructor takes a JSON text and reads just the "mid" key from it. Every other
 * field keeps its default until a setter assigns it. A null, empty or unparsable string leaves the
 * object with all fields at their defaults.
 */
package de.melrato.sbm.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class SmarteyeData {
	private String mid;
	private String pid;
	
	private String se_ddns_svr;
	private int se_ddns_port;
	/**
	 * Kept as a long, unlike the int ports; no unit is fixed anywhere in this class.
	 */
	private long se_ddns_interval;
	private String se_ddns_name;
	private String se_ddns_user;
	private String se_ddns_pwd;
	
	private boolean alarm_enabled;
	private String alarm_svr;
	private int alarm_port;
	private String alarm_user;
	private String alarm_pwd;
	
	/**
	 * Kept apart from the configuration fields; nothing in this class sets it except its setter.
	 */
	private String se_ddns_status;
	
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getSe_ddns_svr() {
		return se_ddns_svr;
	}
	public void setSe_ddns_svr(String se_ddns_svr) {
		this.se_ddns_svr = se_ddns_svr;
	}
	public int getSe_ddns_port() {
		return se_ddns_port;
	}
	public void setSe_ddns_port(int se_ddns_port) {
		this.se_ddns_port = se_ddns_port;
	}
	public long getSe_ddns_interval() {
		return se_ddns_interval;
	}
	public void setSe_ddns_interval(long se_ddns_interval) {
		this.se_ddns_interval = se_ddns_interval;
	}
	public String getSe_ddns_name() {
		return se_ddns_name;
	}
	public void setSe_ddns_name(String se_ddns_name) {
		this.se_ddns_name = se_ddns_name;
	}
	public String getSe_ddns_user() {
		return se_ddns_user;
	}
	public void setSe_ddns_user(String se_ddns_user) {
		this.se_ddns_user = se_ddns_user;
	}
	public String getSe_ddns_pwd() {
		return se_ddns_pwd;
	}
	public void setSe_ddns_pwd(String se_ddns_pwd) {
		this.se_ddns_pwd = se_ddns_pwd;
	}
	public boolean isAlarm_enabled() {
		return alarm_enabled;
	}
	public void setAlarm_enabled(boolean alarm_enabled) {
		this.alarm_enabled = alarm_enabled;
	}
	public String getAlarm_svr() {
		return alarm_svr;
	}
	public void setAlarm_svr(String alarm_svr) {
		this.alarm_svr = alarm_svr;
	}
	public int getAlarm_port() {
		return alarm_port;
	}
	public void setAlarm_port(int alarm_port) {
		this.alarm_port = alarm_port;
	}
	public String getAlarm_user() {
		return alarm_user;
	}
	public void setAlarm_user(String alarm_user) {
		this.alarm_user = alarm_user;
	}
	public String getAlarm_pwd() {
		return alarm_pwd;
	}
	public void setAlarm_pwd(String alarm_pwd) {
		this.alarm_pwd = alarm_pwd;
	}
	
	public String getSe_ddns_status() {
		return se_ddns_status;
	}
	public void setSe_ddns_status(String se_ddns_status) {
		this.se_ddns_status = se_ddns_status;
	}

	/**
	 * Parsing runs only for a non-empty string. A missing "mid" key leaves mid null.
	 */
	public SmarteyeData (String data) {
		if (data != null && !data.isEmpty()) {
			JSONObject dataJSON;
			try {
				dataJSON = new JSONObject(data);
				if (dataJSON != null && dataJSON.has("mid")) {
					mid = dataJSON.getString("mid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	
}
