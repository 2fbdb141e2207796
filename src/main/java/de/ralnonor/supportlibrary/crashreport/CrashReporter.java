/*
 * Collects crash diagnostics and e-mails them on a background AsyncTask. generateLogsAndSendEmail
 * stores its arguments in static fields and starts the task, which reads them when it runs. A
 * fresh report captures logcat into the cache dir for a fixed wait. In both modes the task
 * attaches memory info, CPU info and the log file. A successful send clears the resend flag in the
 * default shared preferences. A failed one sets the flag and, for a fresh report, copies the log
 * to internal storage so it can be resent later.
 */
package de.ralnonor.supportlibrary.crashreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import de.ralnonor.supportlibrary.log.BasicInfo;
import de.ralnonor.supportlibrary.log.NLog;
import de.ralnonor.supportlibrary.mail.GMailSender;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CrashReporter {

    public final static String TAG = CrashReporter.class
            .getSimpleName();

    private static final int LOG_FILE_SIZE = 200;
    private static final long TIME_TO_WAIT_FOR_LOGS = 5000;

    public static final String log_temp_filename = "logs.txt";
    public static final String cpu_info_temp_filename = "cpu_info.txt";
    public static final String mem_info_temp_filename = "mem_info.txt";
    /**
     * Static values handed from generateLogsAndSendEmail to the task; a later call before the task
     * runs overwrites them.
     */
    private static long startTime;
    private static boolean sendLastRepost;

    public static void generateLogsAndSendEmail(Context ctx,
                                                long startTime, boolean sendlastReport) {
        CrashReporter.sendLastRepost = sendlastReport;
        CrashReporter.startTime = startTime;
        // The context becomes params[0] in doInBackground.
        new GenerateLogsAndSendEmailTask().execute(ctx);
    }

    private static class GenerateLogsAndSendEmailTask extends
            AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            Context context = params[0];
            // With a null context nothing is captured or sent, and the resend flag stays as it
            // was.
            if (context != null) {
                // Location where a log that failed to send is kept for a later resend.
                File internLogFile = context.getDir(log_temp_filename,
                        Context.MODE_PRIVATE);
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The start time is 0 on a resend.
                String body = BasicInfo.generateBasicInfo(context, startTime);
                // Subject is the package name, " logs " and the current date.
                String subject = context.getPackageName() + " logs "
                        + new Date().toString();
                File logfile;
                // A resend keeps this internal path as the attachment; only a fresh capture
                // replaces it.
                String logFilePath = internLogFile.getAbsolutePath();
                if (!sendLastRepost) {
                    // Removes the log from an earlier capture before logcat writes a new one.
                    Utils.deleteFile(context.getCacheDir() + "/"
                            + log_temp_filename);
                    logfile = new File(context.getCacheDir(),
                            log_temp_filename);
                    logFilePath = logfile.getAbsolutePath();
                    try {
                        // logcat -r takes a rotation size in kilobytes; logcat keeps running, so
                        // it gets the fixed 5000 ms to write the file and is then stopped.
                        Process logcat = Runtime.getRuntime().exec(
                                "logcat -r " + LOG_FILE_SIZE + " -f "
                                        + logFilePath);
                        try {
                            Thread.sleep(TIME_TO_WAIT_FOR_LOGS);
                        } finally {
                            logcat.destroy();
                        }
                    } catch (IOException e) {
                        // Capture errors are only logged, and the mail is still attempted with
                        // whatever file exists at logFilePath.
                        NLog.E(TAG, "IOException", e);
                    } catch (InterruptedException e) {
                        NLog.E(TAG, "InterruptedException", e);
                    }
                }
                GMailSender sender = new GMailSender(getSenderEmail(), getPass());
                try {
                    // The two /proc files are attached under the temp names declared above.
                    sender.addAttachment("/proc/meminfo", mem_info_temp_filename);
                    sender.addAttachment("/proc/cpuinfo", cpu_info_temp_filename);
                    sender.addAttachment(logFilePath, log_temp_filename);
                    // The sender address is also passed as the From address, and the recipient
                    // address comes from its own getter.
                    sender.sendMail(subject, body, getSenderEmail(),
                            getRecepientEmail());
                    // A successful send clears the flag, so no resend prompt appears at the next
                    // start.
                    prefs.edit()
                            .putBoolean(UnExHandler.resend_prev_report_KEY,
                                    false).commit();
                } catch (Exception e) {
                    NLog.E(TAG,
                            "Exception in sendEmail -> probably no internet connection",
                            e);

                    // Any failure, including a missing network, sets the flag, and the next
                    // UnExHandler construction opens the resend dialog.
                    prefs.edit()
                            .putBoolean(UnExHandler.resend_prev_report_KEY,
                                    true).commit();
                    // On a resend the internal file is already the source, so it is not
                    // overwritten with itself.
                    if (!sendLastRepost) {
                        Utils.deleteFile(internLogFile.getAbsolutePath());
                        // Copy logs to internal storage
                        Utils.copyFileFromTo(logFilePath,
                                internLogFile.getAbsolutePath());
                    }
                }
            }
            return null;
        }

        private String getPass() {
            return "YOUR_PASSWORD";
        }

        private String getSenderEmail() {
            return "crashreports@mail.example";
        }

        private String getRecepientEmail() {
            return "crashreports@mail.example";
        }
    }
}
