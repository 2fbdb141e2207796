/*
 * Drives LiveView from start to end under Robolectric against two CameraStandIn servers on this
 * machine, built before each test and closed after it. Most tests store a camera, let SBM_Main
 * find it and tap its tile, so LiveView gets the Intent SBM_Main builds. The error tests instead
 * put their camera into SBM_Main.camsList themselves. Each started controller goes into started,
 * which tearDown destroys newest first. Assertions wait in Host.until while the main looper turns,
 * because logins, streams and camera requests run on the app's own threads.
 */
package de.melrato.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.melrato.sbm.activities.LiveView;
import de.melrato.sbm.activities.SBM_Main;
import de.melrato.sbm.entities.CamEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/**
 * LiveView as SBM_Main opens it, against camera stand-ins on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    private Application app;
    private CameraStandIn nursery;
    private CameraStandIn kitchen;
    /**
     * Every controller a test starts, in start order; Host.destroy ends them newest first and then
     * empties the list, so a second tearDown finds nothing left to destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private LiveView live;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.cameraPhone(app);
        nursery = new CameraStandIn(0, "SBMCAM000001", "Nursery", "sbm000001");
        kitchen = new CameraStandIn(0, "SBMCAM000002", "Kitchen", "sbm000002");
    }

    @After
    public void tearDown() {
        // Activities are ended first, then the AudioRecord source that the talk test installs is
        // cleared, so it cannot feed audio to later tests.
        Host.destroy(started);
        ShadowAudioRecord.clearSource();
        nursery.close();
        kitchen.close();
    }

    private static CamEntity stored(CameraStandIn camera, String ip) {
        return Host.stored(camera, ip, camera.getPort());
    }

    /** Stores the cameras, lets SBM_Main find them and opens LiveView from a tap on the first one. */
    private void openFromMain(CameraStandIn... cameras) {
        for (CameraStandIn camera : cameras) {
            Host.store(app, stored(camera, "127.0.0.1"));
        }
        ActivityController<SBM_Main> main = Robolectric.buildActivity(SBM_Main.class).setup();
        started.add(main);
        GridView grid = (GridView) main.get().findViewById(R.id.simpleGripView);
        // Waits until each camera has a managed tile and the grid has laid out one child per
        // adapter item; only then does getChildAt with an adapter position reach the right tile.
        assertTrue(Host.until(() -> Arrays.stream(cameras).allMatch(camera -> tile(grid, camera) >= 0)
                && grid.getChildCount() == grid.getAdapter().getCount(), 20000));
        grid.getChildAt(tile(grid, cameras[0])).performClick();
        // The tap only records LiveView's Intent instead of starting it, so the test polls for it
        // and then launches it itself.
        assertTrue(Host.until(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // SBM_Main is paused first, as it would be when LiveView comes to the front.
        main.pause();
        open(intent);
    }

    /** The grid position of the camera's tile once it is found and stored, else -1. */
    private static int tile(GridView grid, CameraStandIn camera) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CamEntity cam = (CamEntity) grid.getAdapter().getItem(i);
            // Only a camera with a matching id that is also marked managed counts; a found camera
            // without that flag still gives -1, so the wait goes on.
            if (camera.id.equals(cam.getCamera_id()) && cam.istManagedSBM()) {
                return i;
            }
        }
        return -1;
    }

    /** Opens LiveView for a camera list made here, as SBM_Main hands it on. */
    private void openWith(CamEntity cam) {
        // A one-item list with position 0 skips discovery, so a test can hand in a camera it has
        // changed, such as one with a wrong password.
        SBM_Main.camsList = new ArrayList<CamEntity>(Arrays.asList(cam));
        open(new Intent(app, LiveView.class).putExtra("cam_position", 0));
    }

    private void open(Intent intent) {
        // setup runs create, start, resume and visible, so the views exist as soon as this
        // returns; the link to the camera comes later on other threads.
        ActivityController<LiveView> controller = Robolectric.buildActivity(LiveView.class, intent).setup();
        started.add(controller);
        live = controller.get();
    }

    private boolean connected(CameraStandIn camera) {
        // Connected means all three hold: the login succeeded, audioPackets is above zero and a
        // videostream.cgi request came in.
        return camera.authenticated && camera.audioPackets > 0
                && camera.requests.stream().anyMatch(r -> r.startsWith("videostream.cgi"));
    }

    private static boolean dialogSays(int message) {
        // The latest dialog may be null or already dismissed; both give false, so Host.until keeps
        // polling.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && shadowOf(dialog).getMessage().toString().equals(RuntimeEnvironment.getApplication().getString(message));
    }

    @Test
    public void liveViewStreamsAndLogsInOverTheLink() {
        openFromMain(nursery);
        assertEquals("Nursery", ((TextView) live.findViewById(R.id.cam_name_smallTV)).getText().toString());
        assertTrue(Host.until(() -> connected(nursery), 15000));
        // The test expects the video view's background to be cleared within 5 s once the link is
        // up.
        assertTrue(Host.until(() -> live.findViewById(R.id.videoView).getBackground() == null, 5000));

        nursery.close();
        assertTrue(Host.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().endsWith("ListeningThread")), 5000));
    }

    @Test
    public void unreachableCameraWithoutPidAndWrongPasswordShowTheirDialogs() {
        // The stored password no longer matches, so the test expects the login error dialog and no
        // authentication.
        CamEntity wrong = stored(nursery, "127.0.0.1");
        wrong.setPass("wrong");
        openWith(wrong);
        assertTrue(Host.until(() -> dialogSays(R.string.IDS_ERROR_CAMERA_LOGIN), 10000));
        assertFalse(nursery.authenticated);
        live.findViewById(R.id.speakRL).performLongClick(); // no link to talk through
        tearDown();

        CamEntity gone = stored(nursery, "127.0.0.1");
        // With no pid and nothing answering, the test expects the address error, and its positive
        // button must finish LiveView.
        gone.setCamera_pid(null);
        openWith(gone);
        assertTrue(Host.until(() -> dialogSays(R.string.IDS_ERROR_CAMERA_ADDRESS), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper; 100 ms of looper time lets finish run
        // before isFinishing is read.
        Host.run(100);
        assertTrue(live.isFinishing());
    }

    @Test
    public void unreachableCameraWithPidIsReachedThroughItsDdnsName() {
        openWith(stored(nursery, "127.0.0.2"));
        assertTrue(Host.until(() -> dialogSays(R.string.IDS_NWSVR_DDNS_QUESTION), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> connected(nursery), 15000));
        assertEquals("sbm000001.nwsvr.com", LiveView.cam.getIp_adress());
    }

    @Test
    public void photoIsSavedAsPng() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures folder is created empty, so exactly one file there after doPhoto can only
        // be the new photo.
        pictures.mkdirs();
        openFromMain(nursery);
        assertTrue(Host.until(() -> connected(nursery), 15000));
        live.doPhoto(null);
        assertTrue(Host.until(() -> pictures.listFiles().length == 1, 10000));
        File photo = pictures.listFiles()[0];
        assertTrue(photo.getName().startsWith("Nursery_") && photo.getName().endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(CameraStandIn.FRAME_WIDTH, bitmap.getWidth());
        assertEquals(CameraStandIn.FRAME_HEIGHT, bitmap.getHeight());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(photo.getPath()));
        assertTrue(Host.until(() -> nursery.streams.get() == 1, 5000)); // the photo's is closed
        Host.destroy(started);
        assertTrue(Host.until(() -> nursery.streams.get() == 0, 5000));
    }

    @Test
    public void recordingWritesAnMp4WithFrames() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        openFromMain(nursery);
        assertTrue(Host.until(() -> connected(nursery), 15000));
        // doRecord toggles: this call starts recording and the next one stops it and saves the
        // file.
        live.doRecord(null);
        // Three seconds of streaming give the recorder frames, and the recording indicator must be
        // visible the whole time.
        Host.run(3000);
        assertEquals(View.VISIBLE, live.findViewById(R.id.recordingRL).getVisibility());
        live.doRecord(null);
        assertTrue(Host.until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Video saved"), 10000));
        // The regex drops everything up to and including "under: ", so "Video saved under:
        // /m/Nursery_1.mp4" leaves /m/Nursery_1.mp4.
        File video = new File(ShadowToast.getTextOfLatestToast().replaceAll(".*under: ", ""));
        assertTrue(video.getName().startsWith("Nursery_") && video.getParentFile().equals(movies));
        // frames gives 0 while the MP4 cannot be parsed yet, so polling goes on until the file
        // reports at least five frames.
        assertTrue(Host.until(() -> frames(video) >= 5, 10000));

        live.doRecord(null);
        Host.run(1000);
        nursery.close();
        Host.run(1000);
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> "RecordBitmapThread failed:".equals(log.msg)).count());
        live.doRecord(null);
    }

    /**
     * Reads the total frame count of the MP4's video track with jcodec; any exception, for example
     * from a half-written file, counts as 0 frames.
     */
    private static int frames(File video) {
        try {
            return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalFrames();
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void adjustmentsReachTheCamera() {
        openFromMain(nursery);
        // Also waits until the camera's misc map is loaded, because the LED box below ends up in
        // misc's led_mode.
        assertTrue(Host.until(() -> connected(nursery) && LiveView.cam.getMisc() != null, 15000));
        live.doSettings(null);
        assertEquals(View.VISIBLE, live.findViewById(R.id.adjustmentsRL).getVisibility());
        SeekBar brightness = (SeekBar) live.findViewById(R.id.brightnessSB);
        // The brightness bar must start at the value Utils.getBrightnesFromCam maps 128 to.
        assertEquals(Utils.getBrightnesFromCam(128), brightness.getProgress());
        Host.slide(brightness, brightness.getMax());
        SeekBar contrast = (SeekBar) live.findViewById(R.id.contrastSB);
        Host.slide(contrast, 2);
        ((CheckBox) live.findViewById(R.id.ledCheckBox)).setChecked(false);
        ((CheckBox) live.findViewById(R.id.flipCheckBox)).setChecked(true);
        ((CheckBox) live.findViewById(R.id.mirrorCheckBox)).setChecked(true);

        // Only flip, the last change, is waited for; flip and mirror together must give 3, and the
        // unchecked LED box must give led_mode 2.
        assertTrue(Host.until(() -> "3".equals(nursery.camParams.get("flip")), 5000));
        assertEquals("255", nursery.camParams.get("brightness"));
        assertEquals("2", nursery.camParams.get("contrast"));
        assertEquals("2", nursery.misc.get("led_mode"));
    }

    /**
     * A horizontal drag at y 100 as one gesture: down at fromX, one move to toX 400 ms later, and
     * up at 500 ms, all sharing the same down time.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * Two 50 ms taps at (50, 50), the second starting 150 ms after the first, near enough to count
     * as a double tap.
     */
    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 200, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void swipesPanAndTiltSwappedWhenMirrored() {
        openFromMain(nursery);
        assertTrue(Host.until(() -> connected(nursery) && LiveView.cam.getCam_params() != null, 15000));
        View video = live.findViewById(R.id.videoView);
        // A right swipe from 100 to 300 is expected to send decoder_control.cgi command 1 and
        // command 6.
        swipe(video, 100, 300);
        assertTrue(Host.until(() -> nursery.requests.contains("decoder_control.cgi?command=1"), 5000));
        assertTrue(nursery.requests.contains("decoder_control.cgi?command=6"));

        // Requests are cleared so only the second swipe counts; with flip set to 2 in LiveView's
        // copy of the parameters, the same swipe must send command 4 instead of 6.
        nursery.requests.clear();
        LiveView.cam.getCam_params().put("flip", "2");
        swipe(video, 100, 300);
        assertTrue(Host.until(() -> nursery.requests.contains("decoder_control.cgi?command=1"), 5000));
        assertTrue(nursery.requests.contains("decoder_control.cgi?command=4"));
    }

    @Test
    public void doubleTapSplitsIntoManagedCamerasAndBack() {
        openFromMain(nursery, kitchen);
        assertTrue(Host.until(() -> connected(nursery), 15000));
        // A double tap on the video must show at once the grid of managed cameras, two here.
        doubleTap(live.findViewById(R.id.videoView));
        GridView grid = (GridView) live.findViewById(R.id.camsGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        // The adapter count is there at once, but the tiles are laid out on the looper, so the
        // child count is polled.
        assertTrue(Host.until(() -> grid.getChildCount() == 2, 5000));
        assertTrue(Host.screen(grid).contains("[Kitchen]"));

        // The test does not fix the adapter order, so the kitchen tile is found by its item name.
        int kitchenTile = ((CamEntity) grid.getAdapter().getItem(0)).getCamera_name().equals("Kitchen") ? 0 : 1;
        // A double tap on a tile must hide the grid, show that camera's name and connect to it.
        doubleTap(grid.getChildAt(kitchenTile));
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals("Kitchen", ((TextView) live.findViewById(R.id.cam_name_smallTV)).getText().toString());
        assertTrue(Host.until(() -> connected(kitchen), 15000));
    }

    @Test
    public void alarmAfterTheFirstNotifiesWithTheCamerasName() throws Exception {
        openFromMain(nursery);
        assertTrue(Host.until(() -> connected(nursery), 15000));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first alarm must give no notification within 500 ms; only the second one is expected
        // to notify.
        nursery.alarm(1);
        Host.run(500);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        nursery.alarm(1);
        assertTrue(Host.until(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 5000));
        // The text must name the camera, and the content intent must open LiveView.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.IDS_MOTION_DETECTED, "Nursery"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LiveView.class.getName(), opens.getComponent().getClassName());

        // Alarm type 2 must add an audio notification; anyMatch allows the motion notification to
        // still be listed.
        nursery.alarm(2);
        assertTrue(Host.until(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(shown -> app.getString(
                R.string.IDS_AUDIO_DETECTED, "Nursery").equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())), 5000));
    }

    @Test
    public void hearPlaysTheCamerasTone() {
        // ShadowAudioTrack listeners are static, so this one is removed in finally even if an
        // assertion fails; each written buffer is copied into played.
        List<byte[]> played = new ArrayList<byte[]>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data.clone());
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            openFromMain(nursery);
            assertTrue(Host.until(() -> connected(nursery), 15000));
            live.doHear(null);
            // The drawables are compared by constant state, because each getDrawable call returns
            // a new object.
            assertTrue(LiveView.cam.isShould_hear());
            assertEquals(live.getDrawable(R.drawable.ic_action_hear_active).getConstantState(),
                    ((android.widget.ImageView) live.findViewById(R.id.hearIV)).getDrawable().getConstantState());
            assertTrue(Host.until(() -> !played.isEmpty(), 10000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // The first buffer is read as 16-bit little-endian PCM, and a peak above 10000 shows it
        // holds signal and not silence.
        short[] pcm = new short[played.get(0).length / 2];
        java.nio.ByteBuffer.wrap(played.get(0)).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        int peak = 0;
        for (short sample : pcm) {
            peak = Math.max(peak, Math.abs(sample));
        }
        assertTrue("peak " + peak, peak > 10000);
        // The 500 Hz bin must be more than five times each of 250, 750, 1000 and 2000 Hz, so the
        // sound played is a tone near 500 Hz.
        double tone = magnitude(pcm, 500);
        for (int other : new int[] { 250, 750, 1000, 2000 }) {
            assertTrue(other + " Hz", tone > 5 * magnitude(pcm, other));
        }
    }

    /**
     * Magnitude of one DFT bin at 8000 samples a second: the samples are summed against a cosine
     * and a sine of the frequency, and hypot joins the two sums. At 500 Hz the angle turns a full
     * circle every 16 samples.
     */
    private static double magnitude(short[] pcm, int frequency) {
        double re = 0;
        double im = 0;
        for (int n = 0; n < pcm.length; n++) {
            re += pcm[n] * Math.cos(2 * Math.PI * frequency * n / 8000);
            im += pcm[n] * Math.sin(2 * Math.PI * frequency * n / 8000);
        }
        return Math.hypot(re, im);
    }

    @Test
    public void longPressTalksToTheCameraUntilPressedAgain() {
        // Feeds the recorder 2000 samples of a 300 Hz sine at amplitude 12000, then 2000 silent
        // samples, over and over, with the low byte first.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // i + 1 < size leaves an odd last byte unwritten; sample keeps counting across
                // calls, so the tone and silence pattern carries on from one read to the next.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short value = (sample / 2000) % 2 == 0 ? (short) (12000 * Math.sin(2 * Math.PI * 300 * sample / 8000)) : 0;
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    // Sleeps for as long as the samples last at 8000 a second, so 640 bytes are
                    // 320 samples and 40 ms, and recording runs in real time.
                    Thread.sleep(1000L * size / 2 / 8000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        openFromMain(nursery);
        assertTrue(Host.until(() -> connected(nursery), 15000));
        View speak = live.findViewById(R.id.speakRL);
        speak.performLongClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.speakNowTV).getVisibility());
        assertTrue(Host.until(() -> nursery.heardSamples > 8000 && nursery.heardPeak > 8000, 10000));

        speak.performLongClick();
        assertTrue(Host.until(() -> !nursery.talking, 10000));
        assertEquals(View.GONE, live.findViewById(R.id.speakNowTV).getVisibility());
        Host.run(500);
        long heard = nursery.heardSamples;
        Host.run(1000);
        assertEquals(heard, nursery.heardSamples);
    }

    @Test
    public void adpcmCodecRoundTripsAndCarriesItsState() {
        // 640 samples of a 400 Hz sine at amplitude 10000, stored low byte first in 1280 bytes.
        byte[] pcm = new byte[1280];
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (10000 * Math.sin(2 * Math.PI * 400 * i / 8000));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        // rvalprev and rindex are static, shared by every test in this JVM, and are set to 0
        // before encoding.
        Adpcm.rvalprev = 0;
        Adpcm.rindex = 0;
        // Each half of 320 samples is encoded into 160 bytes, which is four bits a sample, and
        // each call gets a new AdpcmState.
        byte[] first = new byte[160];
        byte[] second = new byte[160];
        Adpcm.encode(new Adpcm.AdpcmState(), Arrays.copyOfRange(pcm, 0, 640), 0, 640, first, 0, app);
        Adpcm.encode(new Adpcm.AdpcmState(), Arrays.copyOfRange(pcm, 640, 1280), 0, 640, second, 0, app);

        // One state is used for both halves, so the second half is decoded from where the first
        // one stopped.
        Adpcm.AdpcmState state = new Adpcm.AdpcmState();
        byte[] decoded = new byte[1280];
        System.arraycopy(Adpcm.decode(state, first, 160, app), 0, decoded, 0, 640);
        System.arraycopy(Adpcm.decode(state, second, 160, app), 0, decoded, 640, 640);
        short[] in = new short[640];
        short[] out = new short[640];
        java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(in);
        java.nio.ByteBuffer.wrap(decoded).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        // The first 40 samples are skipped to give the decoder time to settle from its zero start;
        // after that, every sample must be within 1500 of the input.
        for (int i = 40; i < in.length; i++) {
            assertTrue("sample " + i + ": " + in[i] + " vs " + out[i], Math.abs(in[i] - out[i]) < 1500);
        }
        // The second half alone with a fresh state must miss the input, which starts at sample
        // 320, by more than 1500 somewhere in its first 20 samples; this shows the carried state
        // is needed.
        short[] fresh = new short[320];
        java.nio.ByteBuffer.wrap(Adpcm.decode(new Adpcm.AdpcmState(), second, 160, app))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(fresh);
        int freshError = 0;
        for (int i = 0; i < 20; i++) {
            freshError = Math.max(freshError, Math.abs(fresh[i] - in[320 + i]));
        }
        assertTrue("without the carried state: " + freshError, freshError > 1500);
    }
}
