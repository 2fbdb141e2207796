/*
 * An activity that shows the crash-report prompt, started by UnExHandler with extras for the
 * package name, the main activity and either the app start time or a resend flag. The flag chooses
 * between two non-cancelable dialogs, so the only way out is a button. Sending hands off to
 * CrashReporter, which runs asynchronously, and then checks connectivity. Restarting launches the
 * app's main activity. Declining in resend mode clears the resend flag in the default shared
 * preferences.
 */
package de.ralnonor.supportlibrary.crashreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.ralnonor.supportlibrary.R;

public class CrashReportDialog extends Activity {

    /**
     * Default shared preferences, used only to clear the resend flag when the user declines a
     * resend.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // UnExHandler always puts the package and main-activity extras, so getExtras() is non-null
        // when it starts this activity. A missing resend flag reads as false and selects the
        // fresh-crash dialog.
        if (getIntent().getExtras().getBoolean(UnExHandler.resend_prev_report_KEY)) {
            // The resend flag is only set when no crash is being handled, so this intent carries
            // no start time.
            resendPrevCrashReportDialog(getIntent().getExtras().getString(UnExHandler.mainActivity_KEY),
                    getIntent().getExtras().getString(UnExHandler.packageName_KEY)).show();
        } else
            crashReportDialog(getIntent().getExtras().getString(UnExHandler.mainActivity_KEY),
                    getIntent().getExtras().getString(UnExHandler.packageName_KEY),
                    getIntent().getExtras().getLong(UnExHandler.appStartTime_KEY, 0)).show();
    }

    /**
     * Dialog for a crash that just happened, offering cancel, send or restart.
     */
    private AlertDialog crashReportDialog(final String mainActivity,final String packageName,final long startTime) {
        return new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_crashed)
                .setMessage(String.format(getString(R.string.app_crashed_content), packageName))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // False makes CrashReporter capture a fresh logcat dump, and startTime
                        // goes into the report body.
                        CrashReporter.generateLogsAndSendEmail(CrashReportDialog.this, startTime,false);
                        // The mail task runs in the background, so this checks the network now
                        // rather than waiting for the send result.
                        showIsConnectedDialogAndFinish();
                    }
                }).setNeutralButton(R.string.restart_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent dialogIntent = new Intent();
                        // mainActivity already starts with "." (UnExHandler adds it), so package
                        // "a.b" and ".Main" give the class name "a.b.Main".
                        dialogIntent.setClassName(getApplicationContext(),getPackageName().concat(mainActivity));
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                        finish();
                    }
                }).create();
    }

    /**
     * Dialog offered at a later start when an earlier report failed to send. It has no cancel
     * button, only send, don't send and restart.
     */
    private AlertDialog resendPrevCrashReportDialog(final String mainActivity,final String packageName) {
        return new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_crashed)
                .setMessage(String.format(getString(R.string.app_crashed_content2), packageName))
                .setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // True skips log capture and sends the copy saved after the failed send. A
                        // start time of 0 is passed because the original one is not kept.
                        CrashReporter.generateLogsAndSendEmail(CrashReportDialog.this, 0,true);
                        showIsConnectedDialogAndFinish();
                    }
                }).setNegativeButton(R.string.dont_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag stops UnExHandler from offering this dialog again at
                        // the next start.
                        prefs.edit().putBoolean(UnExHandler.resend_prev_report_KEY, false).commit();
                        finish();
                    }
                }).setNeutralButton(R.string.restart_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent dialogIntent = new Intent();
                        dialogIntent.setClassName(getApplicationContext(),getPackageName().concat(mainActivity));
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                        finish();
                    }
                }).create();
    }

    /**
     * Shown when there is no network; its only button finishes the activity.
     */
    private AlertDialog notConnectedDialog() {
        return new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.not_connected)
                .setMessage(getString(R.string.connection_failed))
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).create();
    }

    /**
     * Offline, the activity stays open behind the notice until OK is pressed; online, it closes at
     * once.
     */
    private void showIsConnectedDialogAndFinish() {
        if (!Utils.isConnected(getApplicationContext()))
            notConnectedDialog().show();
        else
            finish();
    }
}
