package de.melrato.sbm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.melrato.sbm.CGI_Utils;
import de.melrato.sbm.R;
import de.melrato.sbm.Utils;
import de.melrato.sbm.entities.CamEntity;
import de.melrato.sbm.entities.WiFiEntity;
import de.ralnonor.supportlibrary.log.NLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WiFisList extends Activity {

    /**
     * Debug tag
     */
    private static final String TAG = WiFisList.class.getSimpleName();

    // Scan interval and wait time till the cam has rebooted.
    private static final long SCAN_TIME = 5000;
    private static final long WAIT_TILL_REBOOT_TIME = 30000;

    private boolean searchWiFis = true;

    private ListView listView;
    private ItemsAdapter itemsAdapter;

    /**
     * The networks this screen lists; each instance has its own, next to its adapter.
     */
    private List<WiFiEntity> wifiList;
    /**
     * The handler is created in onCreate. It is bound to the main thread's looper because onCreate
     * runs there.
     */
    private static WiFiSearchHandler handler;
    private SearchWiFisThread searchWiFisThread;
    private AlertDialog connectToWiFiWaitDoalog;

    /**
     * current selected camera
     */
    private CamEntity cam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.wifi_settings);
        setProgressBarIndeterminateVisibility(true);

        // get current cam
        final int camPosition = getIntent().getIntExtra("cam_position", -1);
        // Without a cam_position extra, cam stays null and is passed as null to every CGI_Utils
        // call.
        if (camPosition != -1) {
            cam = SBM_Main.camsList.get(camPosition);
        }

        // discover ListView from layout.
        listView = (ListView) findViewById(R.id.wifisListView);
        // A adapter used for a ListView.
        itemsAdapter = new ItemsAdapter(this, R.layout.wifi_item);

        // wifi list
        wifiList = new ArrayList<WiFiEntity>();

        // set adapter
        listView.setAdapter(itemsAdapter);
        // set handler
        handler = new WiFiSearchHandler(this);
        //start thread.
        searchWiFisThread = new SearchWiFisThread();
        searchWiFisThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared first so the loop does not start another pass after the interrupt.
        // The interrupt ends a sleep at once; join() then waits only for a request under way.
        searchWiFis = false;
        searchWiFisThread.interrupt();
        try {
            searchWiFisThread.join();
        } catch (InterruptedException e) {
			NLog.W(TAG, "onDestroy:", e);
        }
    }

    /**
     * A handler for showing wifi on a cam and updata GUI.
     */
    private static final class WiFiSearchHandler extends Handler {
        private final WiFisList activity;

        public WiFiSearchHandler(final WiFisList activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.update:
                    // msg.obj is always the list built by SearchWiFisThread, so this unchecked
                    // cast matches what the sender puts in.
                    activity.showWifisAndUpdateGUI((List<WiFiEntity>) msg.obj);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Show found WiFis and update gui.
     *
     * @param wifis A list of found WiFis.
     */
    public void showWifisAndUpdateGUI(List<WiFiEntity> wifis) {
        WiFiEntity wiFiEntity;
        if ((wifis == null) || (wifis.isEmpty())) {
            return;
        }

        for (Iterator<WiFiEntity> iterator = wifis.iterator(); iterator.hasNext(); ) {
            wiFiEntity = iterator.next();
            // Duplicates are filtered with WiFiEntity.equals. Networks found on earlier scans stay
            // listed even if a later scan no longer reports them.
            if (!wifiList.contains(wiFiEntity)) {
                wifiList.add(wiFiEntity);
                itemsAdapter.add(wiFiEntity);
                // The adapter already notifies on each add because of setNotifyOnChange(true), so
                // this call repeats that notification.
                itemsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A alert dialog showing to user when device is being setting wifi and rebooting till ready for using.
     * This dialog contains ProgressBar and execute method with the valuse of WAIT_TILL_REBOOT_TIME
     * after execute return a result to the caller and finish itself.
     */
    private AlertDialog connectToWiFiWait() {
        // The wait progressView.
        final View progressView
                = LayoutInflater.from(this).inflate(R.layout.wifi_reboot_progress, null);
        // get instance of progressBar
        final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar1);

        // The countdown starts before the dialog is built. Its finish handler runs on the main
        // thread after this method returns and the caller has stored the dialog.
        ShowProgressAndFinish finishTask = new ShowProgressAndFinish();
        finishTask.execute(progressBar);

        return new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(progressView)
                .setTitle(getString(R.string.IDS_WIFI_SETTINGS))
                .setMessage(getString(R.string.IDS_REMOVE_CABLE_AND_WAIT))
                .create();
    }

    /**
     * A method for mapping an invalid Spinner selection, returned
     * as Long.MIN_VALUE, to 0.
     *
     * @return int value.
     */
    private int getId(long res) {
        // An empty Spinner reports INVALID_ROW_ID, which is Long.MIN_VALUE. This maps it to 0, for
        // example Long.MIN_VALUE becomes 0 and 2 stays 2.
        return res == Long.MIN_VALUE ? 0 : (int) res;
    }
    /**
     * A alert dialog for handling wep wifi setting only.
     */
    private AlertDialog connectToWIFiWEPDialog(final WiFiEntity wifi) {
        LayoutInflater factory = LayoutInflater.from(this);
        // wifi.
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

        // This can set the auth type from a matching system network, but the OK handler later
        // overwrites it with the spinner selection. The return value is not used.
        setParamsFromPreConfiguredWifi(wifi);

        Utils.toggleKeyBoard(this, true, key1ET);

        return new AlertDialog.Builder(this).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.IDS_WIFI_SETTINGS))
                .setMessage(wifi.getSsid())
                .setView(wifi_wep_layout)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setProgressBarIndeterminateVisibility(false);
                        wifi.setAuthtype(getId(spinnerAuthetication.getSelectedItemId()));
                        wifi.setKeyformat(getId(spinnerKeyFormat.getSelectedItemId()));
                        wifi.setDefkey(getId(spinnerDefaultTXKey.getSelectedItemId()));
                        wifi.setKey1(key1ET.getText().toString().trim());
                        wifi.setKey2(key2ET.getText().toString().trim());
                        wifi.setKey3(key3ET.getText().toString().trim());
                        wifi.setKey4(key4ET.getText().toString().trim());
                        wifi.setKey1_bits(getId(key1Spinner.getSelectedItemId()));
                        wifi.setKey2_bits(getId(key2Spinner.getSelectedItemId()));
                        wifi.setKey3_bits(getId(key3Spinner.getSelectedItemId()));
                        wifi.setKey4_bits(getId(key4Spinner.getSelectedItemId()));
                        // execute task with async
                        new SetWiFisAndReboot().execute(new WiFiEntity[]{wifi});
                        // reset input view state
                        Utils.toggleKeyBoard(WiFisList.this, false, key1ET);
                        // Diaplay popup Dialog to the user that handle wifi setting
                        connectToWiFiWaitDoalog = connectToWiFiWait();
                        connectToWiFiWaitDoalog.show();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.toggleKeyBoard(WiFisList.this, false, key1ET);
                    }
                })
                .create();
    }

    /**
     * Reading configured wifis from system configuration and set the values re-found into the source wifiEntity
     * which the new values will pushed into.
     */
    private WiFiEntity setParamsFromPreConfiguredWifi(WiFiEntity camWifi) {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks() can return null, for example when WiFi is off.
        List<WifiConfiguration> configuredWifis = wifiManager.getConfiguredNetworks();
        if (configuredWifis == null) {
            return camWifi;
        }

        for (WifiConfiguration config : configuredWifis) {
            // The camera BSSID is compared without regard to case. Bit 0 is checked before bit 1,
            // so a configuration that allows both gives auth type 0.
            if (camWifi.getBssid().equalsIgnoreCase(config.BSSID)) {
                if(config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN)) {
                    camWifi.setAuthtype(0);
                } else if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
                    camWifi.setAuthtype(1);
                }
            }
        }
        return camWifi;
    }

    /**
     * A alert dialog for handling open and password protected wifi setting.
     */
    private AlertDialog connectToWiFiDialog(final WiFiEntity wifi) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.wifi_one_setting_view, null);
        // ssid text view
        final TextView teWifiOneTitle = (TextView) textEntryView.findViewById(R.id.textview_wifi_one_title);
        // security text view.
        final TextView teSecurity = (TextView) textEntryView.findViewById(R.id.textview_wifi_security);
        // passward info
        final TextView tePassLable = (TextView) textEntryView.findViewById(R.id.textview_password_label);
        // password edit text view.
        final EditText passwordET = (EditText) textEntryView.findViewById(R.id.edittext_password);
        // password style check box
        final CheckBox cbPasswordStyle = (CheckBox) textEntryView.findViewById(R.id.checkbox_password_style);


        // Encrypt value 0 means no password field is shown, and the OK handler then leaves the key
        // unchanged.
        if (wifi.getEncrypt() == 0) {
            passwordET.setVisibility(View.GONE);
            tePassLable.setVisibility(View.GONE);
            cbPasswordStyle.setVisibility(View.GONE);
        } else {
            cbPasswordStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        passwordET.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
        }

        teWifiOneTitle.setText(wifi.getSsid());
        teSecurity.setText(Utils.getWifiSecurity(wifi.getEncrypt()));
        Utils.toggleKeyBoard(this, true, passwordET);
        return new AlertDialog.Builder(this).setCancelable(false)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setView(textEntryView)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The key is not trimmed here, unlike the WEP keys, so leading and
                                // trailing spaces are kept.
                                if (wifi.getEncrypt() != 0) {
                                    wifi.setKey(passwordET.getText().toString());
                                }
                                setProgressBarIndeterminateVisibility(false);
                                // execute wifi setting task with Async.
                                new SetWiFisAndReboot().execute(new WiFiEntity[]{wifi});
                                // Hide input method.
                                Utils.toggleKeyBoard(WiFisList.this, false, passwordET);

                                // Diaplay popup Dialog to the user that handle wifi setting
                                connectToWiFiWaitDoalog = connectToWiFiWait();
                                connectToWiFiWaitDoalog.show();
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.toggleKeyBoard(WiFisList.this, false, passwordET);
                            }
                        })
                .create();
    }

    static class ViewHolder {
        public TextView wifiName;
        public Button connectButton;
    }

    /**
     * Adapter for the list of found wifis.
     *
     */
    private class ItemsAdapter extends ArrayAdapter<WiFiEntity> {
        private LayoutInflater inflater
                = ((Activity) getContext()).getLayoutInflater();

        public ItemsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            setNotifyOnChange(true);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final WiFiEntity wifi = getItem(position);
            ViewHolder holder;
            // reuse views
            if (rowView == null) {

                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.wifi_item, parent, false);
                holder.wifiName = (TextView) rowView.findViewById(R.id.item_name);
                holder.connectButton = (Button) rowView.findViewById(R.id.connectButton);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // show ssid
            holder.wifiName.setText(wifi.getSsid());
            // Rows are recycled, so a fresh listener is set on each bind. Otherwise a reused row
            // would connect to the network it showed before.
            holder.connectButton.setOnClickListener(new MyOnClickListener(wifi));
            return rowView;
        }

        /**
         * Inner on click listener.
         */
        private class MyOnClickListener implements View.OnClickListener {

            private WiFiEntity wifi;

            public MyOnClickListener(WiFiEntity wifi) {
                this.wifi = wifi;
            }

            public void onClick(View v) {
                wifi.setEnable(1);
                // Security 0 connects at once with no input. Security 1 opens the WEP dialog, and
                // any other value opens the password dialog.
                switch (wifi.getSecurity()) {
                    case 0:
                        // execute task with async
                        new SetWiFisAndReboot().execute(new WiFiEntity[]{wifi});
                        setProgressBarIndeterminateVisibility(false);
                        // Diaplay popup Dialog to the user that handle wifi setting
                        connectToWiFiWaitDoalog = connectToWiFiWait();
                        connectToWiFiWaitDoalog.show();
                        break;
                    case 1:
                        connectToWIFiWEPDialog(wifi).show();
                        break;
                    default:
                        connectToWiFiDialog(wifi).show();
                        break;
                }
            }
        }
    }

    /**
     * A thread to scan and obtain a list of wifis from the camera.
     */
    private class SearchWiFisThread extends Thread {

        @Override
        public void run() {
            super.run();
            // searchWiFis is written from the UI thread and read here without synchronization. The
            // loop ends only after the current scan, sleep and fetch have completed.
            while (searchWiFis) {

                CGI_Utils.scanWiFi(cam);
                try {
                    // The scan is given SCAN_TIME to complete before its results are read. An
                    // interrupt from onDestroy ends the thread.
                    Thread.sleep(SCAN_TIME);
                } catch (InterruptedException e) {
                    Log.w(TAG, "ScanWiFis SearchWiFisThread:", e);
                    return;
                }
                List<WiFiEntity> wifis = CGI_Utils.getWiFis(cam);
                // The results go to the static handler, which delivers them on the main thread.
                // The list may be null or empty, and showWifisAndUpdateGUI ignores that case.
                final Message message = Message.obtain(handler, R.id.update, wifis);
                message.sendToTarget();
            }
        }
    }

    /**
     * A async task which set wifi and reboot the selected cam with
     * params camera and wifiEntity.
     */
    private class SetWiFisAndReboot extends AsyncTask<WiFiEntity, Void, Void> {

        protected void onPreExecute() {
            // This stops the scan loop before the camera is reconfigured, so no scan or getWiFis
            // request runs against a camera that is rebooting. The thread exits after its current
            // sleep and fetch.
            searchWiFis = false;
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(WiFiEntity... wifi) {
            // The settings are sent before the reboot. Reversing the order would reboot the camera
            // without the new WiFi values.
            CGI_Utils.setWiFi(cam, wifi[0]);
            CGI_Utils.reboot(cam);
            return null;
        }
    }

    /**
     * A async task wifi show progress only and finish the activity on post execute,
     * two param (ProgressBar and null).
     */
    private class ShowProgressAndFinish extends AsyncTask<ProgressBar, Integer, Void> {

        private ProgressBar pBar;

        @Override
        protected Void doInBackground(ProgressBar... params) {
            pBar = params[0];
            long waitCounter = 0;
            // This waits about WAIT_TILL_REBOOT_TIME in 10 ms steps. An interrupt is only logged,
            // so the loop runs on until the counter passes the limit.
            while (waitCounter <= WAIT_TILL_REBOOT_TIME) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    NLog.E(TAG, "ShowProgressAndFinish:", e);
                }
                // Each pass sleeps 10 ms and adds 10 to the counter, so the published value is
                // elapsed milliseconds divided by 10. The loop runs until the counter passes
                // 30000, which gives about 3001 updates ending at 3001. The progress bar from the
                // layout must use a max near 3000 for this to fill it.
                publishProgress((int) ((waitCounter += 10) / 10));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // change progress
            pBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // finish activity
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This relies on connectToWiFiWaitDoalog already being assigned. The callers
                    // assign it right after connectToWiFiWait() returns and before this task can
                    // finish.
                    connectToWiFiWaitDoalog.cancel();
                    // The result code is Integer.MIN_VALUE with no data intent. Whoever started
                    // this activity sees that value instead of RESULT_OK or RESULT_CANCELED.
                    setResult(Integer.MIN_VALUE, null);
                    finish();
                }
            });
            super.onPostExecute(result);
        }
    }
}
