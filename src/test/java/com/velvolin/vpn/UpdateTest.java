/*
 * Runs MainActivity's start-up update check against a local ConfigServer that serves a version
 * file written for each test; the app's own versionCode is 10. A newer vc shows a dialog. Tapping
 * its positive button either queues a DownloadManager request or, for a link the download manager
 * refuses, starts an activity. The completion path must unregister its receiver and must not open
 * a file that is not signed like the app. tearDown stops the server, so every test must start one
 * through startWithVersion.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.orgvpn.server.ConfigServer;
import com.velvolin.vpn.config.ServerUrls;
import com.velvolin.vpn.ui.activity.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.concurrent.Callable;

/** The update check at MainActivity's start, against the config server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Robolectric's DownloadManager only records requests, so this address is compared against the
     * request and is never fetched.
     */
    private static final String APK_URL = "http://127.0.0.1:1/app.apk";
    private ConfigServer server;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves version info with the given versionCode (the app's is 10) and starts MainActivity. */
    private void startWithVersion(int vc) throws Exception {
        startWithVersion(vc, APK_URL);
    }

    private void startWithVersion(int vc, String url) throws Exception {
        File version = File.createTempFile("version", ".json");
        version.deleteOnExit();
        FileUtils.writeStringToFile(version, "{\"vc\": " + vc + ", \"desc\": \"Faster servers\", \"url\": \""
                + url + "\"}", "utf-8");
        // The relative path resolves against the working directory, so the tests must run from the
        // project root. The URL is replaced after reset() and before the activity starts, because
        // the check runs at start.
        server = new ConfigServer(new File("stubs/server/hosts.json"), version, 0);
        ServerUrls.UPDATE_INFO_URL = server.url(ConfigServer.VERSION_PATH);
        // setup() drives the activity through create, start, postCreate, resume and visible, which
        // launches its start-up work.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits for the update dialog and taps its download button. */
    private AlertDialog tapDownload() {
        // The version request completes asynchronously, so the test polls up to 5 s for the
        // dialog.
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PointsTabTest.idle(100);
        return dialog;
    }

    @Test
    public void newerVersionDownloadsButInstallsOnlyLikeSignedApk() throws Exception {
        startWithVersion(11);
        AlertDialog dialog = tapDownload();
        assertEquals("Faster servers", shadowOf(dialog).getMessage().toString());

        Application app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is expected; a duplicate check or a second tap would show as 2.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(APK_URL, shadowOf(request).getUri().toString());

        // The download is not an APK signed like the app.
        FileUtils.writeStringToFile(new File(shadowOf(request).getDestination().getPath()), "not an apk", "utf-8");
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A completion receiver must be registered before the broadcast and must be gone after it,
        // so it handles a single completion.
        assertNotEquals(0, completeReceivers(app));
        app.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        PointsTabTest.idle(100);
        assertEquals(0, completeReceivers(app));
        // Drains every started activity. An ACTION_VIEW among them would mean the file was handed
        // on to be opened.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
                started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    @Test
    public void linkTheDownloadManagerRefusesOpensInANewTask() throws Exception {
        // DownloadManager.Request accepts only HTTP and HTTPS URIs and throws
        // IllegalArgumentException for others. The test expects the app to open this link directly
        // instead.
        startWithVersion(11, "market://details?id=com.orgvpn");
        tapDownload();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.orgvpn", view.getDataString());
        assertNotEquals(0, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static int completeReceivers(Application app) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Counts registrations, not distinct receivers, so one receiver registered twice
            // counts 2.
            n += w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void versionNotNewerShowsNoDialog() throws Exception {
        // A vc equal to the app's 10 is not newer. The test waits for exactly one version request
        // to be answered, then gives 300 ms of real time and a looper idle, so that a late dialog
        // would already have appeared before asserting there is none.
        startWithVersion(10);
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits(ConfigServer.VERSION_PATH) == 1;
            }
        }, 5000);
        Thread.sleep(300);
        PointsTabTest.idle(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
