/*
 * These tests run SBM_Main and Instructions under Robolectric and check what the screens show. The
 * first test follows SBM_Main from the splash to a grid that holds only the add-manually tile, and
 * on to the walkthrough it starts for a result. The second test steps Instructions forward and
 * back with touch pairs from touch(). The third test ticks the checkbox and presses Back, then
 * passes the Instructions result to SBM_Main, which must then finish.
 */
package de.melrato.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import de.melrato.sbm.activities.Instructions;
import de.melrato.sbm.activities.SBM_Main;
import de.melrato.sbm.entities.CamEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start screen and the first-start walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class StartAndWalkthroughTest {

    @Test
    public void startShowsSplashThenGridWithAddTileAndWalkthrough() {
        Host.wifiToThisMachine(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so the splash and version
        // label can be checked at once.
        ActivityController<SBM_Main> controller = Robolectric.buildActivity(SBM_Main.class).setup();
        SBM_Main main = controller.get();
        View splash = main.findViewById(R.id.splashRL);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("v.1.0", ((TextView) main.findViewById(R.id.versionNumberTV)).getText().toString());

        // The splash has to turn GONE within the 8000 ms limit given to Host.until, or the test
        // fails.
        assertTrue(Host.until(() -> splash.getVisibility() == View.GONE, 8000));
        GridView grid = (GridView) main.findViewById(R.id.simpleGripView);
        assertEquals(1, grid.getAdapter().getCount());
        CamEntity addTile = (CamEntity) grid.getAdapter().getItem(0);
        assertTrue(addTile.getCamera_id().startsWith("addMannuallyCam"));
        assertTrue(Host.screen(grid).contains("[Add manually]"));
        Intent walkthrough = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Instructions.class.getName(), walkthrough.getComponent().getClassName());
        long leaving = System.currentTimeMillis();
        // The search is still sending here, and tearing down must still finish within one second,
        // which the next assertion checks.
        controller.pause().stop().destroy(); // while the search sends
        assertTrue(System.currentTimeMillis() - leaving < 1000);
    }

    @Test
    public void walkthroughStepsBySwipeAndTapThenFinishes() {
        Instructions instructions = Robolectric.buildActivity(Instructions.class).setup().get();
        View surface = instructions.findViewById(R.id.relativeLayout1);
        TextView text = (TextView) instructions.findViewById(R.id.textTV);

        // Down at x 300 and up at x 100 is a 200 px move to the left, which counts as a swipe
        // forward.
        touch(surface, 300, 100); // swipe right to left: step 2
        assertEquals(instructions.getString(R.string.IDS_INTRO_TEXT1), text.getText().toString());
        assertEquals(View.VISIBLE, instructions.findViewById(R.id.fingerIV).getVisibility());
        assertEquals(instructions.getDrawable(R.drawable.in2).getConstantState(), surface.getBackground().getConstantState());
        touch(surface, 100, 300); // swipe left to right: back to step 1
        assertEquals(View.VISIBLE, instructions.findViewById(R.id.relativeLayoutIntro1).getVisibility());
        // Down and up at the same x is a tap, and each tap moves one step forward. After these two
        // taps the walkthrough is on step 3, which shows IDS_INTRO_TEXT2.
        touch(surface, 200, 200); // taps: steps 2, 3, 4, 5
        touch(surface, 200, 200);
        assertEquals(instructions.getString(R.string.IDS_INTRO_TEXT2), text.getText().toString());
        touch(surface, 200, 200);
        assertEquals(View.VISIBLE, instructions.findViewById(R.id.llFrame2).getVisibility());
        touch(surface, 200, 200);
        assertEquals(instructions.getString(R.string.IDS_INTRO_TEXT4), text.getText().toString());
        assertFalse(instructions.isFinishing());
        // Step 5 is the last one shown, so one more tap ends the activity.
        touch(surface, 200, 200); // step 6
        assertTrue(instructions.isFinishing());
    }

    @Test
    public void checkBoxStoresPrefAndBackFinishesMainToo() {
        ActivityController<SBM_Main> controller = Robolectric.buildActivity(SBM_Main.class).setup();
        SBM_Main main = controller.get();
        assertTrue(Host.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 8000));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Instructions is built from the very intent SBM_Main started, so that its result can be
        // passed back to SBM_Main.
        Instructions instructions = Robolectric.buildActivity(Instructions.class, started).setup().get();

        ((CheckBox) instructions.findViewById(R.id.checkBox1)).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(instructions).getBoolean("show_instruction", true));

        instructions.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(instructions.isFinishing());
        assertEquals(Integer.MIN_VALUE, shadowOf(instructions).getResultCode());
        // The code Integer.MIN_VALUE is passed to SBM_Main as the walkthrough's result, and that
        // result must make it finish.
        shadowOf(main).receiveResult(started, shadowOf(instructions).getResultCode(), null);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * The two events share one down time, with the up 100 ms later and y fixed at 200. Only downX
     * and upX then decide whether SBM's gesture code sees a swipe or a tap.
     */
    private static void touch(View view, float downX, float upX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, upX, 200, 0));
    }
}
