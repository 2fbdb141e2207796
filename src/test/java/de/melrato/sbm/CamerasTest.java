/*
 * Drives SBM_Main under Robolectric against two CameraStandIn cameras created for each test and
 * closed afterwards, finding tiles in its grid by camera name and polling with Host.until while
 * discovery and login run in the background. The tests cover discovery and removal, updating a
 * stored camera, the login dialog, naming a new camera and sending it the phone's WiFi, and the
 * edit and delete action mode. Assertions read SBM_Main.camsList, the DB and the cameras' own
 * fields, and several rely on grid adapter positions matching camsList indexes.
 */
package de.melrato.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import de.melrato.sbm.activities.EditCam;
import de.melrato.sbm.activities.LiveView;
import de.melrato.sbm.activities.SBM_Main;
import de.melrato.sbm.entities.CamEntity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CameraStandIn;

/** Finding, logging in to, registering, opening, deleting and editing cameras through SBM_Main, against camera stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    private CameraStandIn nursery;
    private CameraStandIn kitchen;
    private ActivityController<SBM_Main> controller;
    private SBM_Main main;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        Host.cameraPhone(RuntimeEnvironment.getApplication());
        nursery = new CameraStandIn(0, "SBMCAM000001", "Nursery", "sbm000001");
        kitchen = new CameraStandIn(0, "SBMCAM000002", "Kitchen", "sbm000002");
    }

    @After
    public void tearDown() {
        // A test that destroys the activity itself sets controller to null so it is not destroyed
        // twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        nursery.close();
        kitchen.close();
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and a visible window.
        controller = Robolectric.buildActivity(SBM_Main.class).setup();
        main = controller.get();
        grid = (GridView) main.findViewById(R.id.simpleGripView);
    }

    /**
     * Adapter position of the camera with that name, or -1; tests also use it as a camsList index
     * and a grid child index.
     */
    private int tile(String name) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((CamEntity) adapter.getItem(i)).getCamera_name())) {
                return i;
            }
        }
        return -1;
    }

    private View tileView(String name) {
        // Waits for both the entry and its child view; getChildAt counts visible children, so the
        // child index equals the adapter position only while the grid is scrolled to the top.
        assertTrue(Host.until(() -> tile(name) >= 0 && grid.getChildAt(tile(name)) != null, 15000));
        return grid.getChildAt(tile(name));
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts, so a dismissed latest dialog reads as none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static boolean dialogWith(int viewId) {
        // Tells dialogs apart by a view their layouts hold: username for login,
        // edittext_new_sbm_name for naming, spinnerSecurity for WiFi.
        return dialog() != null && dialog().findViewById(viewId) != null;
    }

    @Test
    public void findsCamerasLeavesForeignOutAndRemovesSilentOnes() throws Exception {
        CameraStandIn foreign = new CameraStandIn(0, "OTHERCAM0001", "Foreign", "other0001");
        // A different manufacturer key is expected to keep this camera out of the grid, checked
        // again after a further 3 s.
        foreign.manufacturerKey = "Othercorp";
        try {
            launch();
            View nurseryTile = tileView("Nursery");
            tileView("Kitchen");
            // A reachable camera shows its thumbnail view instead of the placeholder.
            assertEquals(View.VISIBLE, nurseryTile.findViewById(R.id.videoview_thumb).getVisibility());
            assertEquals(View.GONE, nurseryTile.findViewById(R.id.dummy_cam).getVisibility());
            assertTrue(Host.screen(grid).contains("[Kitchen]"));
            Host.run(3000);
            assertEquals(-1, tile("Foreign"));

            kitchen.close();
            // After a camera stops answering its tile has to disappear within 45 s, while the
            // other stays.
            assertTrue(Host.until(() -> tile("Kitchen") < 0, 45000));
            assertTrue(tile("Nursery") >= 0);
        } finally {
            foreign.close();
        }
    }

    @Test
    public void storedCameraFoundAtNewPortIsUpdatedAndOpensLiveView() {
        // The stored entry has port 1234, so finding the camera at its real port must rewrite the
        // port in the DB and mark it DHCP-enabled.
        Host.store(RuntimeEnvironment.getApplication(), Host.stored(nursery, "127.0.0.1", 1234));
        launch();
        View tile = tileView("Nursery");
        DB db = new DB(main);
        assertTrue(Host.until(() -> db.getCam(nursery.id).getPort() == nursery.getPort(), 5000));
        assertTrue(db.getCam(nursery.id).isDhcp_enabled());

        tile.performClick();
        assertTrue(Host.until(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveView.class.getName(), live.getComponent().getClassName());
        // cam_position indexes SBM_Main.camsList, checked by the camera id found there.
        assertEquals(nursery.id, SBM_Main.camsList.get(live.getIntExtra("cam_position", -1)).getCamera_id());
        db.close();

        tile.performClick();
        // Destroying during the second click's login check and then running the loop 2 s lets that
        // pending work finish against a destroyed activity inside this test.
        controller.pause().stop().destroy(); // before its login check ends
        controller = null;
        Host.run(2000);
    }

    @Test
    public void wrongPasswordOpensLoginDialogWhoseRetryWorks() {
        // The camera now wants a password the app lacks, so the click leads to the login dialog,
        // pre-filled with user admin.
        nursery.pass = "secret";
        launch();
        tileView("Nursery").performClick();
        assertTrue(Host.until(() -> dialogWith(R.id.username), 10000));
        AlertDialog login = dialog();
        assertEquals("admin", ((EditText) login.findViewById(R.id.username)).getText().toString());
        ((EditText) login.findViewById(R.id.edittext_password)).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful retry goes on to the naming dialog, and the entered password stays on the
        // camera entry.
        assertTrue(Host.until(() -> dialogWith(R.id.edittext_new_sbm_name), 10000));
        assertEquals("secret", SBM_Main.camsList.get(tile("Nursery")).getPass());
    }

    @Test
    public void newCameraIsNamedStoredAndSentToThePhonesWiFi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps the SSID quoted; the camera must receive it without the quotes.
        home.SSID = "\"HomeNet\"";
        home.BSSID = "00:1a:2b:3c:4d:02";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Makes the added configuration the phone's current connection.
        shadowOf(info).setNetworkId(wifi.addNetwork(home));
        shadowOf(wifi).setConnectionInfo(info);
        launch();

        tileView("Nursery").performClick();
        assertTrue(Host.until(() -> dialogWith(R.id.edittext_new_sbm_name), 10000));
        AlertDialog alias = dialog();
        View ok = alias.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText name = (EditText) alias.findViewById(R.id.edittext_new_sbm_name);
        // A blank name keeps OK disabled; a real name enables it.
        name.setText("   ");
        assertFalse(ok.isEnabled());
        name.setText("Crib");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The new name must reach the camera within 5 s, and the camera is stored with its pid.
        assertTrue(Host.until(() -> "Crib".equals(nursery.name), 5000));
        DB db = new DB(main);
        assertTrue(db.hasCam(nursery.id));
        assertEquals("sbm000001", db.getCam(nursery.id).getCamera_pid());
        db.close();

        assertTrue(Host.until(() -> dialogWith(R.id.spinnerSecurity), 5000));
        AlertDialog wpa = dialog();
        View join = wpa.getButton(DialogInterface.BUTTON_POSITIVE);
        // On a WPA network join stays disabled until a password is typed.
        assertFalse(join.isEnabled());
        ((EditText) wpa.findViewById(R.id.edittext_password)).setText("wifi-pass");
        join.performClick();
        assertTrue(Host.until(() -> nursery.reboots == 1, 5000));
        assertEquals("HomeNet", nursery.params.get("wifi_ssid"));
        // A WPA_PSK network reaches the camera as encrypt code 4 with the typed key, enabled, and
        // the camera reboots once.
        assertEquals("4", nursery.params.get("wifi_encrypt"));
        assertEquals("wifi-pass", nursery.params.get("wifi_wpa_psk"));
        assertEquals("1", nursery.params.get("wifi_enable"));
        AlertDialog wait = dialog();
        assertNotNull(wait.findViewById(R.id.progressBar1));
        // The progress dialog shown during the reboot has to close on its own within 35 s.
        assertTrue(Host.until(() -> !wait.isShowing(), 35000));
    }

    @Test
    public void cameraWithItsOwnPasswordIsSentToThePhonesOpenWiFi() {
        // Password and SSID hold &, # and spaces, which would split or cut a CGI query string
        // unless encoded; the camera must receive both unchanged.
        nursery.pass = "attic&pw #1";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe & Co #1\"";
        cafe.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(wifi.addNetwork(cafe));
        shadowOf(wifi).setConnectionInfo(info);
        launch();

        tileView("Nursery").performClick();
        assertTrue(Host.until(() -> dialogWith(R.id.username), 10000));
        ((EditText) dialog().findViewById(R.id.edittext_password)).setText("attic&pw #1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> dialogWith(R.id.edittext_new_sbm_name), 10000));
        ((EditText) dialog().findViewById(R.id.edittext_new_sbm_name)).setText("Loft");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> dialogWith(R.id.spinnerSecurity), 5000));
        // An open network needs no key, so join is pressed without one and the camera gets encrypt
        // code 0.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> nursery.reboots == 1, 5000));
        assertEquals("Cafe & Co #1", nursery.params.get("wifi_ssid"));
        assertEquals("0", nursery.params.get("wifi_encrypt"));
        assertEquals("1", nursery.params.get("wifi_enable"));
        AlertDialog wait = dialog();
        assertTrue(Host.until(() -> !wait.isShowing(), 35000));
    }

    @Test
    public void longPressOnStoredCameraEditsAndDeletesIt() throws Exception {
        Host.store(RuntimeEnvironment.getApplication(), Host.stored(nursery, "127.0.0.1", nursery.getPort()));
        launch();
        View tile = tileView("Nursery");
        assertTrue(tile.performLongClick());
        ActionMode mode = actionMode();
        assertNotNull(mode);
        // Edit opens EditCam for the existing entry, with new_cam false and the tile's position.
        mode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditCam.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("new_cam", true));
        assertEquals(tile("Nursery"), edit.getIntExtra("cam_position", -1));

        Host.run(500);
        tileView("Nursery").performLongClick();
        actionMode().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the delete has taken effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // it still answers, so it may come back at once, but as a new camera
        assertFalse(SBM_Main.camsList.stream().anyMatch(cam -> nursery.id.equals(cam.getCamera_id()) && cam.istManagedSBM()));
        DB db = new DB(main);
        assertFalse(db.hasCam(nursery.id));
        db.close();
    }

    private ActionMode actionMode() {
        try {
            // mActionMode is private, so reflection reads the mode the long press started.
            Field field = SBM_Main.class.getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
