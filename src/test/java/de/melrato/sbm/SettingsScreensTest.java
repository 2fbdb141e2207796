package de.melrato.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import de.melrato.sbm.activities.AudioAlarmSettings;
import de.melrato.sbm.activities.EditCam;
import de.melrato.sbm.activities.MovementAlarmSettings;
import de.melrato.sbm.activities.Overview;
import de.melrato.sbm.activities.SBM_Main;
import de.melrato.sbm.activities.WiFisList;
import de.melrato.sbm.entities.CamEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;

/** EditCam, WiFisList, the alarm screens and Overview against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Application app;
    private CameraStandIn nursery;
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    /**
     * Set by launchMain and read by editFromMain, so findStored or launchMain has to run before
     * editFromMain.
     */
    private SBM_Main main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.cameraPhone(app);
        nursery = new CameraStandIn(0, "SBMCAM000001", "Nursery", "sbm000001");
    }

    @After
    public void tearDown() {
        Host.destroy(started);
        nursery.close();
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup brings the activity to resumed and visible before it is returned, and started
        // keeps the controller for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    private GridView launchMain() {
        main = launch(SBM_Main.class, null).get();
        return (GridView) main.findViewById(R.id.simpleGripView);
    }

    /** The position of the stored stand-in's tile once it is there with the camera's settings, else -1. */
    private int storedTile(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CamEntity cam = (CamEntity) grid.getAdapter().getItem(i);
            // All three settings maps must be loaded and the tile laid out, since tests read them
            // and click the child at this position.
            if (nursery.id.equals(cam.getCamera_id()) && cam.istManagedSBM() && cam.getParams() != null
                    && cam.getCam_params() != null && cam.getMisc() != null && grid.getChildAt(i) != null) {
                return i;
            }
        }
        return -1;
    }

    /** SBM_Main with the stand-in stored; returns the position of its tile. */
    private int findStored() {
        Host.store(app, Host.stored(nursery, "127.0.0.1", nursery.getPort()));
        GridView grid = launchMain();
        // Discovery and the reading of the settings run on the app's threads, so this waits up to
        // 20 s; the second storedTile call finds the position again to return it.
        assertTrue(Host.until(() -> storedTile(grid) >= 0, 20000));
        return storedTile(grid);
    }

    /** Long press on the stored camera's tile, Edit: the EditCam that SBM_Main opens. */
    private ActivityController<EditCam> editFromMain() throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.simpleGripView);
        // The long press must be handled and open the action mode; SBM_Main keeps it in the
        // private mActionMode, which is read by reflection to run its Edit item.
        assertTrue(grid.getChildAt(storedTile(grid)).performLongClick());
        Field field = SBM_Main.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(main)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // Edit only records EditCam's Intent, so it is launched here, and each call opens a new
        // EditCam.
        return launch(EditCam.class, shadowOf(main).getNextStartedActivity());
    }

    /** Save in EditCam's menu, as its action bar shows it. */
    private static void save(Activity editCam) {
        // The PopupMenu only supplies an empty Menu: onCreateOptionsMenu fills it with EditCam's
        // items and performIdentifierAction runs Save, which must report it was handled.
        Menu menu = new PopupMenu(editCam, editCam.findViewById(R.id.aliasET)).getMenu();
        editCam.onCreateOptionsMenu(menu);
        assertTrue(menu.performIdentifierAction(R.id.menu_save, 0));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void cameraAddedByHandIsStoredOnceWithPort80ForAnEmptyPort() {
        GridView grid = launchMain();
        assertTrue(Host.until(() -> grid.getChildCount() > 0, 10000));
        // The first tile must open EditCam for a result with new_cam set to true.
        grid.getChildAt(0).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(add.getBooleanExtra("new_cam", false));
        // The same camera is typed and saved in two EditCam instances, and only one row may be
        // stored.
        for (int i = 0; i < 2; i++) {
            EditCam editCam = launch(EditCam.class, add).get();
            setText(editCam, R.id.aliasET, "Garden Cam");
            setText(editCam, R.id.adressET, "127.0.0.9");
            // An empty port must be stored as 80.
            setText(editCam, R.id.portNRET, "");
            setText(editCam, R.id.userET, "admin");
            setText(editCam, R.id.passET, "melrato");
            save(editCam);
            assertTrue(editCam.isFinishing());
        }
        DB db = new DB(app);
        assertEquals(1, db.getCams().size());
        CamEntity stored = db.getCams().get(0);
        // The space in the alias is dropped, so Garden Cam is stored as GardenCam.
        assertEquals("GardenCam", stored.getCamera_name());
        assertEquals("127.0.0.9", stored.getIp_adress());
        assertEquals(80, stored.getPort());
        db.close();
        // an address typed with a space gets no answer instead of ending the thread that asks
        assertEquals(-1, CGI_Utils.check_user(new CamEntity("1", "Garden", "garden cam", 80, "admin", "melrato")));
    }

    @Test
    public void editSavesNameCredentialsAndPort() throws Exception {
        findStored();
        EditCam editCam = editFromMain().get();
        assertEquals("Nursery", ((TextView) editCam.findViewById(R.id.aliasET)).getText().toString());
        ImageView thumbnail = (ImageView) editCam.findViewById(R.id.camImage);
        // The thumbnail must become a bitmap within 10 s.
        assertTrue(Host.until(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 10000));
        setText(editCam, R.id.aliasET, "Crib");
        save(editCam);
        assertTrue(Host.until(() -> "Crib".equals(nursery.name), 5000));

        // the alias goes out in the background with the camera's settings then, so these come after it
        editCam = editFromMain().get();
        // Password and port go to the DB and are read back right after save, without waiting.
        setText(editCam, R.id.passET, "newpass");
        setText(editCam, R.id.portNRET, "8181");
        save(editCam);
        DB db = new DB(app);
        CamEntity stored = db.getCam(nursery.id);
        assertEquals("Crib", stored.getCamera_name());
        assertEquals("newpass", stored.getPass());
        assertEquals(8181, stored.getPort());
        editCam = editFromMain().get();
        // A port cleared on edit is stored as 80, as for a new camera.
        setText(editCam, R.id.portNRET, "");
        save(editCam);
        assertEquals(80, db.getCam(nursery.id).getPort());
        db.close();
        // None of these saves touched the alarms, so no set_alarm.cgi request may have come in.
        assertFalse(nursery.requests.stream().anyMatch(r -> r.startsWith("set_alarm.cgi")));
    }

    @Test
    public void wifiSwitchOnAndOffReachesTheCamera() throws Exception {
        findStored();
        EditCam editCam = editFromMain().get();
        CompoundButton wifi = (CompoundButton) editCam.findViewById(R.id.wifiSwitch);
        assertFalse(wifi.isChecked());
        wifi.setChecked(true);
        assertTrue(Host.until(() -> "1".equals(nursery.params.get("wifi_enable")), 5000));
        wifi.setChecked(false);
        assertTrue(Host.until(() -> "0".equals(nursery.params.get("wifi_enable")), 5000));
    }

    @Test
    public void alarmSwitchesAndSensitivitiesAreSentOnSave() throws Exception {
        findStored();
        ActivityController<EditCam> controller = editFromMain();
        EditCam editCam = controller.get();
        ((CompoundButton) editCam.findViewById(R.id.movementAlarmSwitch)).setChecked(true);
        ((CompoundButton) editCam.findViewById(R.id.audioAlarmSwitch)).setChecked(true);

        // The movement row opens MovementAlarmSettings for a result; its bar starts at 5, and
        // moving it to 8 updates the label at once.
        editCam.findViewById(R.id.movementAlarmTouchableLL).performClick();
        Intent movement = shadowOf(editCam).getNextStartedActivityForResult().intent;
        assertEquals(MovementAlarmSettings.class.getName(), movement.getComponent().getClassName());
        MovementAlarmSettings movementScreen = launch(MovementAlarmSettings.class, movement).get();
        SeekBar motion = (SeekBar) movementScreen.findViewById(R.id.seekBarMoution);
        assertEquals(5, motion.getProgress());
        Host.slide(motion, 8);
        assertEquals("8", ((TextView) movementScreen.findViewById(R.id.seekProgressTV)).getText().toString());

        // The audio screen opens the same way, and its bar is set to 3.
        editCam.findViewById(R.id.audioAlarmTouchableLL).performClick();
        AudioAlarmSettings audioScreen = launch(AudioAlarmSettings.class,
                shadowOf(editCam).getNextStartedActivityForResult().intent).get();
        SeekBar sound = (SeekBar) audioScreen.findViewById(R.id.seekBarAudioAlarm);
        Host.slide(sound, 3);

        // EditCam is paused and resumed, as when the settings screens close, before Save sends the
        // alarm values.
        controller.pause().resume();
        save(editCam);
        // Sensitivity 3 for sound is waited for, then both armed flags and motion sensitivity 8
        // are checked.
        assertTrue(Host.until(() -> "3".equals(nursery.params.get("alarm_sounddetect_sensitivity")), 5000));
        assertEquals("1", nursery.params.get("alarm_motion_armed"));
        assertEquals("8", nursery.params.get("alarm_motion_sensitivity"));
        assertEquals("1", nursery.params.get("alarm_sounddetect_armed"));
    }

    /**
     * The Intent of the last WiFisList opened, kept so its result can be handed back to EditCam.
     */
    private Intent wifisIntent;

    /**
     * The WiFi switch is turned on before the WiFi row is clicked, and the row must open
     * WiFisList.
     */
    private WiFisList openWiFisList(EditCam editCam) {
        ((CompoundButton) editCam.findViewById(R.id.wifiSwitch)).setChecked(true);
        editCam.findViewById(R.id.wifiTouchableLL).performClick();
        wifisIntent = shadowOf(editCam).getNextStartedActivityForResult().intent;
        assertEquals(WiFisList.class.getName(), wifisIntent.getComponent().getClassName());
        return launch(WiFisList.class, wifisIntent).get();
    }

    /**
     * The connect button of the row whose item_name equals ssid; it gives null if no laid-out row
     * shows it.
     */
    private static Button connectButton(ListView list, String ssid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ssid.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
                return (Button) row.findViewById(R.id.connectButton);
            }
        }
        return null;
    }

    @Test
    public void wifiListConnectsThroughThePasswordDialogAndClosesWithEditCam() throws Exception {
        findStored();
        EditCam editCam = editFromMain().get();
        WiFisList wifis = openWiFisList(editCam);
        ListView list = (ListView) wifis.findViewById(R.id.wifisListView);
        // The list must show two networks; another 6 s gives time for a second scan, which must
        // leave the count at 2.
        assertTrue(Host.until(() -> list.getChildCount() == 2, 10000));
        Host.run(6000); // a second scan lists nothing twice
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(nursery.requests.stream().filter(r -> r.startsWith("get_wifi_scan_result.cgi")).count() >= 2);

        connectButton(list, "HomeNet").performClick();
        assertEquals("WPA2 AES", ((TextView) dialog().findViewById(R.id.textview_wifi_security)).getText().toString());
        ((EditText) dialog().findViewById(R.id.edittext_password)).setText("home-secret");
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(() -> nursery.reboots == 1, 5000));
        assertEquals("HomeNet", nursery.params.get("wifi_ssid"));
        assertEquals("4", nursery.params.get("wifi_encrypt"));
        assertEquals("home-secret", nursery.params.get("wifi_wpa_psk"));
        assertEquals("1", nursery.params.get("wifi_enable"));

        // After the reboot WiFisList must finish by itself within 35 s; its result code,
        // Integer.MIN_VALUE here, passed to EditCam must finish EditCam too.
        assertTrue(Host.until(wifis::isFinishing, 35000));
        assertEquals(Integer.MIN_VALUE, shadowOf(wifis).getResultCode());
        shadowOf(editCam).receiveResult(wifisIntent, shadowOf(wifis).getResultCode(), null);
        assertTrue(editCam.isFinishing());
    }

    @Test
    public void openNetworkConnectsAtOnce() throws Exception {
        findStored();
        WiFisList wifis = openWiFisList(editFromMain().get());
        ListView list = (ListView) wifis.findViewById(R.id.wifisListView);
        assertTrue(Host.until(() -> list.getChildCount() == 2, 10000));
        // OpenNet shows no password dialog: one click sends the network and reboots the camera.
        connectButton(list, "OpenNet").performClick();
        assertTrue(Host.until(() -> nursery.reboots == 1, 5000));
        assertEquals("OpenNet", nursery.params.get("wifi_ssid"));
        assertEquals("0", nursery.params.get("wifi_encrypt"));
        assertTrue(Host.until(wifis::isFinishing, 35000));
    }

    @Test
    public void overviewSendsItsChoicesAndControlsToTheCamera() {
        nursery.misc.put("led_mode", "1"); // on, as 0 is
        int position = findStored();
        // Overview finds the camera by the grid position that findStored returns.
        Overview overview = launch(Overview.class, new Intent(app, Overview.class).putExtra("cam_position", position)).get();
        assertEquals(app.getString(R.string.IDS_RES_QVGA), ((TextView) overview.findViewById(R.id.resolutionTV)).getText().toString());

        // Each pair is a row and the list item to check in the dialog that row opens, confirmed
        // with the positive button.
        int[][] choices = { { R.id.moutionRL, 0 }, { R.id.RelativeLayout04, 1 }, { R.id.RelativeLayout05, 2 } };
        for (int[] choice : choices) {
            overview.findViewById(choice[0]).performClick();
            dialog().getListView().setItemChecked(choice[1], true);
            Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // These choices are sent by themselves, shown by mode 2 arriving, and must not send
        // set_misc.cgi.
        assertTrue(Host.until(() -> "2".equals(nursery.camParams.get("mode")), 5000));
        assertFalse(nursery.requests.stream().anyMatch(r -> r.startsWith("set_misc.cgi")));
        SeekBar brightness = (SeekBar) overview.findViewById(R.id.SeekBar01);
        // Brightness goes to the maximum, contrast to 5, Switch04 off and Switch02 and Switch03
        // on; only flip 3, the last change, is waited for.
        Host.slide(brightness, brightness.getMax());
        SeekBar contrast = (SeekBar) overview.findViewById(R.id.SeekBar02);
        Host.slide(contrast, 5);
        ((CompoundButton) overview.findViewById(R.id.Switch04)).setChecked(false);
        ((CompoundButton) overview.findViewById(R.id.Switch02)).setChecked(true);
        ((CompoundButton) overview.findViewById(R.id.Switch03)).setChecked(true);

        assertTrue(Host.until(() -> "3".equals(nursery.camParams.get("flip")), 5000));
        assertEquals("32", nursery.camParams.get("resolution"));
        assertEquals("60", nursery.camParams.get("fps"));
        assertEquals("2", nursery.camParams.get("mode"));
        assertEquals("255", nursery.camParams.get("brightness"));
        assertEquals("5", nursery.camParams.get("contrast"));
        assertEquals("2", nursery.misc.get("led_mode"));
        // After the frame rate choice, the label must read IDS_10_FPS.
        assertEquals(app.getString(R.string.IDS_10_FPS), ((TextView) overview.findViewById(R.id.fpsTV)).getText().toString());
    }
}
