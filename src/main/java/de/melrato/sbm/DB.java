/*
 * Keeps camera records in one SQLite table, one row per camera keyed by a text id, and reads and
 * writes them through a single writable connection opened in the constructor. Single values come
 * from getEntry, which reads one column of the first row passing one equality test. getCam builds
 * a CamEntity by calling getEntry once per column, while getCams reads all rows in one pass by
 * column position. Writes insert a full row, replace every column of an existing row, or change
 * one or two columns by id.
 */
package de.melrato.sbm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.melrato.sbm.entities.CamEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.util.ArrayList;

public class DB extends SQLiteOpenHelper{
	private final String TAG = DB.class.getSimpleName();
	private static final String DB_NAME = "smb.db";
	/**
	 * Passed to the helper with the file name; the helper compares it with the version stored in
	 * an existing file to decide between onCreate and onUpgrade.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Opened once in the constructor and shared by every read and write below; getEntry is the
	 * only method that checks it is still open.
	 */
	private SQLiteDatabase dbIntern;
    
	/**
	 * These names feed both createRemotes and every query, so renaming one here changes the schema
	 * and the queries together.
	 */
	private final String cams = "cams";
	private final String camera_id = "camera_id";
	private final String camera_pid = "camera_pid";
	private final String camera_name = "camera_name";
	private final String ip_adress = "ip_adress";
	private final String subnet_mask = "subnet_mask";
	private final String gateway_ip = "gateway_ip";
	private final String dns = "dns";
	private final String sys_software_version = "sys_software_version";
	private final String app_software_version = "app_software_version";
	private final String port = "port";
	private final String dhcp_enabled = "dhcp_enabled";
	private final String user = "user";
	private final String pass = "pass";
	private final String lanMac = "lanmac";
	private final String wifiMac = "wifimac";
	
    public DB(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            // createRemotes is an instance field, assigned after super returns, so it is already
            // set when this call creates the file and runs onCreate on first use.
            dbIntern = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
            try {
				// IF NOT EXISTS lets this statement run against a file that already holds the
				// table; an error is logged here and not passed on to the caller.
				db.execSQL(createRemotes);
            } catch(Exception e){
				Log.e(TAG, "DBErrror: " + e.toString());
            }
    }
    
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
    
    @Override
	public synchronized void close() {
		Log.w(TAG, "InExDB closed");
		// Closes the helper's database, which is the connection dbIntern refers to; after this
		// getEntry returns null.
		super.close();
	}

       
    // --------------------------------- tables ------------------------------------//
    public final String createRemotes = "CREATE TABLE IF NOT EXISTS " + cams + " ( "
		    	+ camera_id + " TEXT PRIMARY KEY,"
		    	+ camera_pid + " TEXT,"
		    	+ camera_name + " TEXT,"
		    	+ ip_adress + " TEXT,"
		    	+ subnet_mask + " TEXT,"
		    	+ gateway_ip + " TEXT,"
		    	+ dns + " TEXT,"
		    	+ sys_software_version + " TEXT,"
		    	+ app_software_version + " TEXT,"
		    	+ port + " INTEGER,"
		    	+ dhcp_enabled + " BOOLEAN,"
		    	+ user + " TEXT,"
		    	+ pass + " TEXT,"
		    	+ lanMac + " TEXT,"
		    	+ wifiMac + " TEXT);";
    
    //-------------------------------------------------------------------------------------------------------------------------------------------------//   
    public boolean hasCam(final String camera_id){
    	// Existence is tested by reading the row's camera_id, which is never NULL.
    	return getEntry(cams, this.camera_id, this.camera_id, camera_id) != null;
    }
    
    public boolean hasCamWithIP(final String ip){
    	// A matching row with no camera_name reports false.
    	return getEntry(cams, camera_name, ip_adress, ip) != null;
    }
    
    /**
     * Returns null for an unknown id; otherwise it runs 15 queries, the existence check plus 14
     * column reads, all on the same id.
     */
    public CamEntity getCam(final String camera_id){
    	CamEntity cam = null;
    	if(!hasCam(camera_id)) 
    		return null;
    	else{
    		cam = new CamEntity();
    		cam.setCamera_id(camera_id);
    		cam.setCamera_pid(getEntry(cams, camera_pid, this.camera_id, camera_id));
    		cam.setCamera_name(getEntry(cams, camera_name, this.camera_id, camera_id));
    		cam.setSubnet_mask(getEntry(cams, subnet_mask, this.camera_id, camera_id));
    		cam.setGateway_ip(getEntry(cams, gateway_ip, this.camera_id, camera_id));
    		cam.setIp_adress(getEntry(cams, ip_adress, this.camera_id, camera_id));
    		cam.setDns(getEntry(cams, dns, this.camera_id, camera_id));
    		cam.setSys_software_version(getEntry(cams, sys_software_version, this.camera_id, camera_id));
    		cam.setApp_software_version(getEntry(cams, app_software_version, this.camera_id, camera_id));
    		String port = getEntry(cams, this.port, this.camera_id, camera_id); 
    		// The port column is INTEGER, so getString returns its digits, for example "8080",
    		// which is parsed to 8080; a NULL port becomes 80.
    		cam.setPort(port == null ? 80 : Integer.valueOf(port));
    		String dhcp = getEntry(cams, dhcp_enabled, this.camera_id, camera_id);
    				// A missing flag defaults to true. SQLite stores the flag as 1 or 0, so it is read
    				// as a number, as getCams does with getInt(10) > 0.
    				cam.setDhcp_enabled( dhcp == null ? true : Integer.valueOf(dhcp) > 0);
    		cam.setUser(getEntry(cams, user, this.camera_id, camera_id));
    		cam.setPass(getEntry(cams, pass, this.camera_id, camera_id));
    		cam.setLanMAC(getEntry(cams, lanMac, this.camera_id, camera_id));
    		cam.setWifiMAC(getEntry(cams, wifiMac, this.camera_id, camera_id));
    	}
    	return cam;
    }
    
    public String getEntry(final String table, final String proj,
            final String where, final String vals) {
        String val = null;
        Cursor cur;
        if ( vals != null && dbIntern != null
                        && dbIntern.isOpen() ) {
                final String[] projection = { proj };

        		cur = null;
                try {
                        cur = dbIntern.query(table, projection, where + " = ?",
                                        new String[] { vals}, null, null, null);
                } catch (final Exception e) {
                        NLog.e(TAG, "Exception in getEntry", e);
                }

                // Only the first row is read; with camera_id as the key, a lookup by id matches at
                // most one row, but a lookup by IP may match several.
                if ( cur != null && cur.moveToFirst()) {
                        val = cur.getString(0);
                }
                // Closed on every path where the query returned a cursor.
                if ( cur != null ) {
                        cur.close();
                }
        }
        return val;
    }
    
    /**
     * Reads every row with no projection, so columns arrive in the order createRemotes declares
     * them: index 0 is camera_id and 14 is wifimac. Adding or reordering columns in createRemotes
     * shifts these indexes. Port at 9 is read with getInt, and dhcp_enabled at 10, stored as 1 or
     * 0, becomes a boolean through > 0. An empty table gives an empty list, since moveToFirst then
     * leaves the cursor after the last row.
     */
    public ArrayList<CamEntity> getCams() {
        final ArrayList<CamEntity> vals = new ArrayList<CamEntity>();
        final Cursor cur = dbIntern.query(cams, null, null, null,
                        null, null, null);

        if ( cur != null ) {
                cur.moveToFirst();
                while ( cur.isAfterLast() == false ) {
                        vals.add(new CamEntity(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3),
                        						cur.getString(4), cur.getString(5), cur.getString(6), cur.getString(7), cur.getString(8), 
                        						cur.getInt(9), cur.getInt(10) > 0, cur.getString(11), cur.getString(12), cur.getString(13), cur.getString(14), true));

                        cur.moveToNext();
                }
                cur.close();
        }

        return vals;
    }
    
    public void insertCam(final CamEntity cam) {
            // The insert works as an upsert keyed on camera_id.
            if ( hasCam(cam.getCamera_id()) == true )
            	updateCam(cam);
            else {
                    // All fifteen columns are written, the key included; a null field is stored as
                    // NULL, which getCam later reads back as port 80 or DHCP on.
                    final ContentValues cv = new ContentValues();
                    cv.put(camera_id, cam.getCamera_id());
                    cv.put(camera_pid, cam.getCamera_pid());
                    cv.put(camera_name, cam.getCamera_name());
                    cv.put(ip_adress, cam.getIp_adress());
                    cv.put(subnet_mask, cam.getSubnet_mask());
                    cv.put(gateway_ip, cam.getGateway_ip());
                    cv.put(dns, cam.getDns());
                    cv.put(sys_software_version, cam.getSys_software_version());
                    cv.put(app_software_version, cam.getApp_software_version());
                    cv.put(port, cam.getPort());
                    // ContentValues holds the Boolean, and SQLite saves it as 1 or 0, the form
                    // both read paths expect.
                    cv.put(dhcp_enabled, cam.isDhcp_enabled());
                    cv.put(user, cam.getUser());
                    cv.put(pass, cam.getPass());
                    cv.put(lanMac, cam.getLanMAC());
                    cv.put(wifiMac, cam.getWifiMAC());
                    dbIntern.insert(cams, null, cv);
            }
    }
       
    /**
     * Deletes every row where column where equals vals; the one-element array carries vals as the
     * ? argument, and no matching row means nothing changes.
     */
    public void deleteEntry(final String table, final String where,
            final String vals) {
        final String[] projection = { vals };
        dbIntern.delete(table, where + " = ?", projection);
    }

    public void deleteCam(final String camera_id) {
            deleteEntry(cams, this.camera_id, camera_id);
    }
    
    /**
     * Rewrites every column except camera_id for the row with the entity's id; with no such row
     * nothing changes, which is why insertCam inserts instead when hasCam is false.
     */
    public void updateCam(final CamEntity cam){
    	final ContentValues cv = new ContentValues();
        cv.put(camera_pid, cam.getCamera_pid());
        cv.put(camera_name, cam.getCamera_name());
        cv.put(ip_adress, cam.getIp_adress());
        cv.put(subnet_mask, cam.getSubnet_mask());
        cv.put(gateway_ip, cam.getGateway_ip());
        cv.put(dns, cam.getDns());
        cv.put(sys_software_version, cam.getSys_software_version());
        cv.put(app_software_version, cam.getApp_software_version());
        cv.put(port, cam.getPort());
        cv.put(dhcp_enabled, cam.isDhcp_enabled());
        cv.put(user, cam.getUser());
        cv.put(pass, cam.getPass());
        cv.put(lanMac, cam.getLanMAC());
        cv.put(wifiMac, cam.getWifiMAC());
        dbIntern.update(cams, cv, camera_id + "=?", new String[] {cam.getCamera_id()});
    }
    
    /**
     * This and the update methods after it change only the named columns of the row with the given
     * id and do nothing when the id is absent.
     */
    public void updateCredentials(final String id, final String us, final String pa){
    	final ContentValues cv = new ContentValues();
        cv.put(user, us);
        cv.put(pass, pa);
        dbIntern.update(cams, cv, camera_id + "=?", new String[] {id});
    }
    
    public void updateIP(final String id, final String ip){
    	final ContentValues cv = new ContentValues();
        cv.put(ip_adress, ip);
        dbIntern.update(cams, cv, camera_id + "=?", new String[] {id});
    }
    
    public void updatePort(final String id, final int p){
    	final ContentValues cv = new ContentValues();
        // The int goes into the INTEGER column, which getCam reads back as a decimal string and
        // parses.
        cv.put(port, p);
        dbIntern.update(cams, cv, camera_id + "=?", new String[] {id});
    }
    
    public void updatePID(final String id, final String pid){
    	final ContentValues cv = new ContentValues();
        cv.put(camera_pid, pid);
        dbIntern.update(cams, cv, camera_id + "=?", new String[] {id});
    }
    
    public void updateWiFiMAC(final String id, final String mac){
    	final ContentValues cv = new ContentValues();
        cv.put(wifiMac, mac);
        dbIntern.update(cams, cv, camera_id + "=?", new String[] {id});
    }
}
