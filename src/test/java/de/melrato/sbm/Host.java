package de.melrato.sbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CameraStandIn;

import de.melrato.sbm.activities.SBM_Main;
import de.melrato.sbm.entities.CamEntity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests and the start: keeps the main looper turning while the app's own
 * threads run, and reads what the screen shows.
 */
public class Host {

    static {
        // UnExHandler ends the process after a crash (System.exit); here it must not end the run.
        System.setSecurityManager(new SecurityManager() {
            // Letting every other permission through keeps this manager from refusing anything but
            // the exits below.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only an exit with UnExHandler on the calling stack is refused; every other
                // System.exit still ends the process.
                for (StackTraceElement element : new Throwable().getStackTrace()) {
                    if (element.getClassName().endsWith(".UnExHandler")) {
                        // Throwing here makes System.exit fail in the crashing thread, so the test
                        // run goes on.
                        throw new SecurityException("UnExHandler ended the process with " + status);
                    }
                }
            }
        });
    }

    /** The phone on a connected WiFi whose search goes to this machine, as runs and tests need. */
    public static void wifiToThisMachine(Context context) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Both are set so that code asking for the WiFi entry and code asking for the active
        // network see the same connected WiFi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // commit writes at once, so the address is stored before any activity started afterwards
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SBM_Main.SEARCH_ADDRESS_KEY, "127.0.0.1").commit();
    }

    /** The phone of the camera tests: WiFi to this machine and the walkthrough seen. */
    public static void cameraPhone(Context context) {
        wifiToThisMachine(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_instruction", false).commit();
    }

    /** The stand-in as the app stores a registered camera, at the given address and port. */
    public static CamEntity stored(CameraStandIn camera, String ip, int port) {
        return new CamEntity(camera.id, camera.pid, camera.name, ip, null, null, null, null, null, port, true,
                camera.user, camera.pass, null, null, true);
    }

    /** Stores the camera in the app's DB. */
    public static void store(Context context, CamEntity cam) {
        DB db = new DB(context);
        db.insertCam(cam);
        db.close();
    }

    /** Ends the activities, the last started first. */
    public static void destroy(List<ActivityController<?>> started) {
        // Reverse order: an activity started on top of another ends before the one beneath it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
    }

    /** Clicks a button of the dialog shown last and lets the main looper run its listener. */
    public static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click's listener may post work to the main looper, which runs only while it is
        // turned.
        run(100);
    }

    /** Moves the seek bar to the progress and lets it go, as a finger does. */
    public static void slide(SeekBar seekBar, int progress) {
        // setProgress alone reports a change not made by the user; a listener must be set, as it
        // is fetched and called next.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** Turns the main looper for the given time. */
    public static void run(long millis) {
        // The condition never holds, so the looper turns for the whole time.
        until(() -> false, millis);
    }

    /** Turns the main looper until the condition holds or the time is over; returns the condition. */
    public static boolean until(BooleanSupplier condition, long millis) {
        // The limit is wall-clock time, because the app's own threads run in real time while the
        // looper's clock is moved by hand.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock by 50 ms and then sleeps 50 ms for the other
            // threads, so 1000 ms gives at most about 10 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends at once, reporting false
                // without a last check.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /** The texts of the visible views under the root, one line each, indented by depth. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        print(root, 0, out);
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        // Both INVISIBLE and GONE views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String indent = "  ".repeat(depth);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append('[').append(((TextView) view).getText()).append("]\n");
        }
        // Tiles come from the adapter with no view to reuse, so every item is printed, even one
        // not laid out on screen.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            out.append(indent).append(view.getClass().getSimpleName()).append(" with ")
                    .append(list.getCount()).append(" tiles\n");
            for (int i = 0; i < list.getCount(); i++) {
                out.append(indent).append("  tile ").append(i + 1).append(":\n");
                print(list.getAdapter().getView(i, null, list), depth + 2, out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
