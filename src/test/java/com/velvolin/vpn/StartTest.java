/*
 * Runs the launch path from WelcomeActivity to MainActivity against a local ConfigServer that
 * serves the host and version files under stubs/server. launchAndAllow grants the storage request
 * made on start and drops the permission screen from the started queue. startUntilMain then waits
 * for the intent that opens MainActivity. Afterwards the test checks the stored hosts, the files
 * the start writes, the log header and the full progress bar.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ProgressBar;

import com.orgvpn.R;
import com.orgvpn.server.ConfigServer;
import com.velvolin.vpn.config.ServerUrls;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.ui.activity.MainActivity;
import com.velvolin.vpn.ui.activity.WelcomeActivity;
import com.velvolin.vpn.util.AppHolder;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** The start from the launcher to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void startStoresServerListAndOpensMain() throws Exception {
        ConfigServer server = new ConfigServer(new File("stubs/server/hosts.json"),
                new File("stubs/server/version.json"), 0);
        WelcomeActivity welcome;
        try {
            // The config URL is set before launch, and the server is stopped in finally whether
            // the start succeeded or not.
            ServerUrls.ORGVPN_CONFIG_URL = server.url(ConfigServer.LIST_PATH);
            welcome = startUntilMain();
        } finally {
            server.stop();
        }
        // The hosts of stubs/server/hosts.json, both reachable loopback addresses.
        Set<String> expected = new TreeSet<>();
        // Each entry is address:port title, collected in a TreeSet so the storage order does not
        // matter.
        expected.add("127.0.0.4:8388 Tokyo 1");
        expected.add("127.0.0.5:8389 New York 1");
        Set<String> stored = new TreeSet<>();
        for (SShost host : AppHolder.getBoxStore().boxFor(SShost.class).getAll()) {
            stored.add(host.getSs_ip() + ":" + host.getSs_port() + " " + host.getSs_title());
        }
        assertEquals(expected, stored);
        Context app = RuntimeEnvironment.getApplication();
        // The start must also have written proxy_apps.txt and bypass-lan-china.acl into the files
        // dir.
        assertTrue(new File(app.getFilesDir(), "proxy_apps.txt").exists());
        assertTrue(new File(app.getFilesDir(), "bypass-lan-china.acl").exists());
        String log = FileUtils.readFileToString(
                new File(Environment.getExternalStorageDirectory(), ".orgVPN/log.txt"), "utf-8");
        // The whole log is the failure message when its first line is not the version line.
        assertTrue(log, log.startsWith("App Version: 1.0\n"));
        // The progress bar must have reached 100 by the time MainActivity is started.
        assertEquals(100, ((ProgressBar) welcome.findViewById(R.id.progress_init)).getProgress());
    }

    /** Launches WelcomeActivity and taps Allow on its storage request. */
    static WelcomeActivity launchAndAllow() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The last request is read from the shadow and its permissions granted before the
        // callback, so checks made there see them held.
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is delivered by calling the callback directly, with one GRANTED entry.
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The system's permission screen.
        shadowOf(welcome).clearNextStartedActivities();
        return welcome;
    }

    /** Starts as launchAndAllow and runs until MainActivity is started. */
    static WelcomeActivity startUntilMain() throws Exception {
        final WelcomeActivity welcome = launchAndAllow();
        // Started intents are taken one at a time, so any before MainActivity's are consumed and
        // skipped; 20000 is the wait's limit.
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(welcome).getNextStartedActivity();
                // An intent without a component does not count, even if it comes first.
                return next != null && next.getComponent() != null
                        && MainActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }, 20000);
        return welcome;
    }
}
