package de.melrato.sbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.melrato.sbm.activities.SBM_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CameraStandIn;

/**
 * Starts the app as Android does: Robolectric, the host, launches SBM_Main, keeps the main looper
 * turning for -Dsbm.seconds while the app's threads run, and prints what the screen shows. A camera
 * stand-in runs on this machine, the search goes to it and WiFi counts as connected.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Long.getLong gives 20 when -Dsbm.seconds is unset or is not a whole number.
        long seconds = Long.getLong("sbm.seconds", 20);
        // Port 0 lets the system pick a free port; getPort reports the one it bound.
        CameraStandIn camera = new CameraStandIn(0, "SBMCAM000001", "Nursery", "sbm000001");
        System.out.println("== camera stand-in 'Nursery' on 127.0.0.1:" + camera.getPort());
        // Runs before setup() so SBM_Main's first onCreate and onResume already see it.
        Host.wifiToThisMachine(RuntimeEnvironment.getApplication());
        ActivityController<SBM_Main> main = Robolectric.buildActivity(SBM_Main.class).setup();
        System.out.println("== SBM_Main started, splash:");
        System.out.print(Host.screen(main.get().getWindow().getDecorView()));
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Host.run(1000);
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // printed once.
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            if (started != null) {
                System.out.println("== SBM_Main started " + started.getComponent().getShortClassName());
            }
        }
        Activity activity = main.get();
        System.out.println("== SBM_Main after " + seconds + " s:");
        System.out.print(Host.screen(activity.getWindow().getDecorView()));
        main.pause().stop().destroy();
        camera.close();
    }
}
