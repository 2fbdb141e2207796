/*
 * A process-wide uncaught-exception handler that installs itself at construction and keeps the
 * previous default handler. When enabled, a crash records the thread and throwable, starts
 * CrashReportDialog with the package, main activity and start time, then kills the process. When
 * disabled, the crash is passed to the previous handler if there is one. Construction also checks
 * the resend flag in the default shared preferences and, if set, opens the dialog in resend mode
 * without ending the app. The public key strings are shared with CrashReportDialog and
 * CrashReporter as intent extra names and as the preference key.
 */
package de.ralnonor.supportlibrary.crashreport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.ralnonor.supportlibrary.log.NLog;

import java.util.Date;

public class UnExHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = UnExHandler.class.getSimpleName();

    public static String packageName_KEY = "package_name";
    public static String appStartTime_KEY = "start_time";
    public static String mainActivity_KEY = "main_activity";
    public static String resend_prev_report_KEY = "resend_prev_report";


    /**
     * May be null if no default handler was set before construction.
     */
    private final Thread.UncaughtExceptionHandler mDfltExceptionHandler;

    private Context mContext;
    private final String mainActivity;
    private final long appStartTime;
    private boolean enabled;
    private SharedPreferences prefs;
    private Thread brokenThread;
    private Throwable unhandledThrowable;

    /**
     * Installs this handler as the default uncaught exception handler and
     * shows the resend dialog if a previous report could not be sent.
     *
     * @param mainActivityName simple class name of the activity to restart
     */
    public UnExHandler(String mainActivityName, Context context,
                       boolean enabled) {
        this.mContext = context;
        // The leading "." lets CrashReportDialog append this to the package name to form the full
        // class name.
        mainActivity = "." + mainActivityName;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.enabled = enabled;

        // Milliseconds since the epoch at construction, passed to the dialog as the app start
        // time.
        appStartTime = new Date().getTime();

        mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, every thread without its own handler reports uncaught exceptions to this
        // object.
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (prefs.getBoolean(resend_prev_report_KEY, false))
            notifyDialog(false, false);
    }

    /**
     * Uncaught Exception Handler implementation.
     */
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if (!enabled) {
                if (mDfltExceptionHandler != null) {
                    NLog.E(TAG, "UncaughtExceptionHandler is disabled for "
                            + mContext.getPackageName()
                            + " - forwarding uncaught Exception on to default ExceptionHandler");
                    mDfltExceptionHandler.uncaughtException(t, e);
                } else {
                    NLog.E(TAG, "UncaughtExceptionHandler is disabled for "
                            + mContext.getPackageName()
                            + " - no default ExceptionHandler");
                }
            } else {
                // Kept for endApplication, which needs them on the silent path.
                brokenThread = t;
                unhandledThrowable = e;

                NLog.E(TAG, "UncaughtExceptionHandler caught a "
                        + e.getClass().getSimpleName() + " exception for "
                        + mContext.getPackageName() + ". Building report.");

                // endApp true with silentEnd false starts the dialog and then kills the process.
                notifyDialog(true, false);
            }
        } catch (Throwable err) {
            // If building the report throws, the crash still reaches the previous handler when
            // there is one.
            if (mDfltExceptionHandler != null) {
                mDfltExceptionHandler.uncaughtException(t, e);
            }
        }
    }

    private void endApplication(boolean silent) {
        if (silent) {
            // The silent path lets the previous handler finish the crash.
            mDfltExceptionHandler.uncaughtException(brokenThread, unhandledThrowable);
        } else {
            NLog.E(TAG, mContext.getPackageName() + " fatal error : "
                            + unhandledThrowable.getMessage(),
                    unhandledThrowable);

            // Kills this process; the exit code 10 after it only runs if the kill has not yet
            // taken effect.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * endApp false is resend mode, which leaves the app running; endApp true is crash mode, which
     * ends it after starting the dialog.
     */
    private void notifyDialog(boolean endApp,boolean silentEnd) {
        NLog.D(TAG, "Creating Dialog for " + mContext.getPackageName());

        Intent dialogIntent = new Intent(mContext, CrashReportDialog.class);
        // NEW_TASK lets the activity start from a non-Activity context such as the application
        // context.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra(packageName_KEY, mContext.getPackageName());
        dialogIntent.putExtra(mainActivity_KEY, mainActivity);

        // Resend mode sends the flag; crash mode sends the start time. CrashReportDialog picks its
        // dialog by the flag.
        if (!endApp)
            dialogIntent.putExtra(resend_prev_report_KEY, true);
        else
            dialogIntent.putExtra(appStartTime_KEY, appStartTime);

        mContext.startActivity(dialogIntent);

        if (endApp)
            endApplication(silentEnd);
    }
}
