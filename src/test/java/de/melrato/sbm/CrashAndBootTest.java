package de.melrato.sbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.melrato.sbm.activities.SBM_Main;
import de.ralnonor.supportlibrary.crashreport.CrashReportDialog;
import de.ralnonor.supportlibrary.crashreport.UnExHandler;
import de.ralnonor.supportlibrary.log.NLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tagged logging; crash reports mailed to a GreenMail SMTPS server standing in for Gmail's (the hosts file
 * maps smtp.gmail.com to this machine, the build makes its key and the tests trust it); start on boot.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrashAndBootTest {

    private Application app;
    private GreenMail mailServer;
    /**
     * Every activity a test starts, destroyed together in tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Host.cameraPhone(app);
        // Clears any handler left over, so the one tested is the one SBM_Main installs on launch.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Not started here: failedSendIsOfferedAgainAtNextStart needs its first send to find no
        // server.
        mailServer = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        mailServer.setUser("crashreports@mail.example", "crashreports@mail.example", "YOUR_PASSWORD");
    }

    @After
    public void tearDown() {
        Host.destroy(started);
        mailServer.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the app, lets a thread of it die and returns the activity it starts. */
    private Intent crash() throws InterruptedException {
        launch(SBM_Main.class, null);
        // The uncaught exception runs the default handler on this thread before it ends, so after
        // join the dialog's start is already recorded.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        thread.start();
        thread.join();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertReport(MimeMessage mail, String log) throws Exception {
        assertTrue(mail.getSubject().startsWith("de.melrato.sbm logs "));
        Multipart parts = (Multipart) mail.getContent();
        // Four parts matches GMailSender: the text body at index 0, then the three attachments in
        // the order added.
        assertEquals(4, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContent().toString().startsWith("Device support info:"));
        List<String> names = new ArrayList<String>();
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        assertEquals(List.of("mem_info.txt", "cpu_info.txt", "logs.txt"), names);
        BodyPart logPart = parts.getBodyPart(3);
        assertTrue(new String(logPart.getInputStream().readAllBytes()).contains(log));
    }

    @Test
    public void crashShowsDialogWhoseSendMailsTheReport() throws Exception {
        mailServer.start();
        Intent intent = crash();
        CrashReportDialog dialogActivity = launch(CrashReportDialog.class, intent);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Sending finishes the dialog activity at once, before the mail arrives.
        assertTrue(dialogActivity.isFinishing());
        assertTrue(mailServer.waitForIncomingEmail(20000, 1));
        assertReport(mailServer.getReceivedMessages()[0], "logcat stand-in");
        // No child process running logcat may outlive the send by more than 5 s.
        assertTrue(Host.until(() -> ProcessHandle.current().descendants()
                .noneMatch(process -> process.info().commandLine().orElse("").contains("logcat")), 5000));
    }

    @Test
    public void taggedLoggingTakesNewTagsWhileItsTagsAreRead() {
        // A level set for one tag must survive later tag registrations.
        NLog.setLogLevel("quiet tag", NLog.ERROR);
        int added = 0;
        for (String tag : NLog.getClasses()) {
            if (added < 2) {
                // Logging under a new tag inside the loop adds to the tag set; the test passes
                // only if iterating getClasses tolerates that addition.
                NLog.d("tag added while reading " + added++, "read " + tag);
            }
        }
        assertEquals(NLog.ERROR, NLog.getLevel("quiet tag"));
        assertTrue(NLog.getClasses().contains("tag added while reading 1"));
    }

    @Test
    public void failedSendIsOfferedAgainAtNextStart() throws Exception {
        launch(CrashReportDialog.class, crash());
        // With no server listening the send fails, which must set the resend flag within 20 s.
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(UnExHandler.resend_prev_report_KEY, false), 20000));

        mailServer.start();
        // Reset so this launch sets up its handler as a fresh start of the app does.
        Thread.setDefaultUncaughtExceptionHandler(null);
        launch(SBM_Main.class, null);
        Intent resend = shadowOf(app).getNextStartedActivity();
        // With the flag set, starting SBM_Main starts the report dialog again, carrying the flag
        // as an extra.
        assertTrue(resend.getBooleanExtra(UnExHandler.resend_prev_report_KEY, false));
        launch(CrashReportDialog.class, resend);
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(() -> mailServer.getReceivedMessages().length == 1, 20000));
        assertReport(mailServer.getReceivedMessages()[0], "logcat stand-in");
    }

    @Test
    public void sentReportIsNotOfferedAgain() throws Exception {
        // getDir creates a directory at this name; deleting it frees the path so a plain file with
        // the kept log text takes its place.
        File kept = app.getDir("logs.txt", Context.MODE_PRIVATE);
        kept.delete();
        Files.writeString(kept.toPath(), "kept log");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(UnExHandler.resend_prev_report_KEY, true).commit();
        mailServer.start();
        launch(SBM_Main.class, null);
        launch(CrashReportDialog.class, shadowOf(app).getNextStartedActivity());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(() -> mailServer.getReceivedMessages().length == 1, 20000));
        // A successful send has to clear the flag within 5 s of the mail arriving.
        assertTrue(Host.until(() -> !PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(UnExHandler.resend_prev_report_KEY, true), 5000));

        Thread.setDefaultUncaughtExceptionHandler(null);
        launch(SBM_Main.class, null);
        // Drains every started activity and checks none is the report dialog.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(CrashReportDialog.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void resendDialogDeclinesOrRestartsTheApp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(UnExHandler.resend_prev_report_KEY, true).commit();
        launch(SBM_Main.class, null);
        Intent resend = shadowOf(app).getNextStartedActivity();

        CrashReportDialog first = launch(CrashReportDialog.class, resend);
        // Neutral restarts the app: the dialog activity starts SBM_Main.
        Host.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertEquals(new ComponentName(app, SBM_Main.class), restart.getComponent());

        launch(CrashReportDialog.class, resend);
        // Negative declines, and the flag is cleared at once.
        Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(UnExHandler.resend_prev_report_KEY, true));
    }

    @Test
    public void bootStartsTheServiceWhichBindsLocally() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Exactly one receiver is registered for the boot broadcast; calling it directly must
        // start SBMService.
        assertEquals(1, shadowOf(app).getReceiversForIntent(boot).size());
        shadowOf(app).getReceiversForIntent(boot).get(0).onReceive(app, boot);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SBMService.class.getName(), service.getComponent().getClassName());

        SBMService sbmService = Robolectric.setupService(SBMService.class);
        // The binder is the local kind and returns the same service instance, with no IPC in
        // between.
        SBMService.LocalBinder binder = (SBMService.LocalBinder) sbmService.onBind(service);
        assertNotNull(binder);
        assertEquals(sbmService, binder.getService());
    }
}
