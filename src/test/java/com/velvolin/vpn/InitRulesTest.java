/*
 * Covers the start-up rules around WelcomeActivity. Denying the storage permission, either
 * directly or through the rationale dialog, shows a toast, finishes the activity and stores no
 * host. An unreachable config server falls back to the bundled host list. Missing or unreadable
 * list files leave the status at init_failed. Hosts sort by reachability first and delay second.
 * Stored hosts are read back through AppHolder's box store.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.orgvpn.R;
import com.orgvpn.server.ConfigServer;
import com.velvolin.vpn.init.SsListPingLoaderLite;
import com.velvolin.vpn.model.SShost;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;


/** The rules and error paths of the start. */
@RunWith(RobolectricTestRunner.class)
public class InitRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void refusedStoragePermissionClosesWelcome() {
        // Deny in the system dialog.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The first launch asks the system for the permission, and its request code and
        // permissions are replayed here with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertDeniedAndClosed(welcome, 1);

        // After an earlier refusal the rationale comes first, without a system request; then its Deny.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the rationale flag set, the activity shows its own dialog instead of asking the
        // system, so the latest dialog must carry the rationale text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_storage_rationale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // This is a new activity, so a null request from its shadow proves that no system request
        // was made.
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A short idle lets the work queued by the Deny click run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertDeniedAndClosed(welcome, 2);
    }

    private void assertDeniedAndClosed(WelcomeActivity welcome, int toasts) {
        // The toast count runs across the whole test, so it is 1 after the first launch and 2
        // after the second.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
        assertTrue(AppHolder.getBoxStore().boxFor(SShost.class).getAll().isEmpty());
    }

    @Test
    public void unreachableConfigServerFallsBackToAssetList() throws Exception {
        StartTest.startUntilMain();
        // The hosts of src/main/assets/ss_list.
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), storedIps());
    }

    @Test
    public void missingListFilesShowInitFailed() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The loader runs with no list files in the files dir. The welcome screen's status must
        // already read init_failed in red when the next lines check it.
        new SsListPingLoaderLite().execute();
        TextView status = welcome.findViewById(R.id.tv_init);
        assertEquals(app.getString(R.string.init_failed), status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    @Test
    public void listKeyUnderAnotherKeyStoresNoHost() throws Exception {
        // The host list is encrypted with listKey, while ss_key holds listKey encrypted under a
        // different key. The test expects this pair to be unreadable, with nothing stored.
        String listKey = "0123456789abcdef0123456789abcdef";
        String hosts = "[{\"cy_code\":\"JP\",\"ss_ip\":\"127.0.0.6\",\"ss_ping\":\"127.0.0.6\",\"ss_port\":\"8388\"}]";
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "ss_list"), ConfigServer.encrypt(hosts, listKey), "utf-8");
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "ss_key"),
                ConfigServer.encrypt(listKey, "fedcba9876543210fedcba9876543210"), "utf-8");
        WelcomeActivity welcome = StartTest.launchAndAllow();
        // With ss_list present the loader runs right after the acl step; a readable list would be
        // stored, with "Ready" shown, well within 2 s. Undecryptable, it stops the start there
        // with init_failed.
        final long end = System.currentTimeMillis() + 2000;
        // The callable ignores the app's state and turns true only after the 2 s deadline, which
        // makes this a fixed two-second wait within the 5 s limit.
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        }, 5000);
        assertEquals(app.getString(R.string.init_failed),
                ((TextView) welcome.findViewById(R.id.tv_init)).getText().toString());
        assertTrue(storedIps().isEmpty());
        // No next activity means the start stopped at the welcome screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void hostsSortByConnThenPing() {
        SShost fastDown = host(1, 5);
        SShost slowUp = host(0, 300);
        SShost fastUp = host(0, 20);
        List<SShost> hosts = new ArrayList<>(Arrays.asList(fastDown, slowUp, fastUp));
        Collections.sort(hosts);
        // Hosts sort by conn first, then by delay. fastDown has the lowest delay, 5, but conn 1,
        // so it comes after both reachable hosts, which are ordered 20 before 300.
        assertEquals(Arrays.asList(fastUp, slowUp, fastDown), hosts);
    }

    /**
     * Only the two fields the ordering is checked on are set.
     */
    private static SShost host(int conn, long ping) {
        SShost host = new SShost();
        host.setSs_conn(conn);
        host.setSs_ping_value(ping);
        return host;
    }

    private static List<String> storedIps() {
        List<String> ips = new ArrayList<>();
        for (SShost host : AppHolder.getBoxStore().boxFor(SShost.class).getAll()) {
            ips.add(host.getSs_ip());
        }
        // Sorting makes the assertions independent of the order in which the box returns hosts.
        Collections.sort(ips);
        return ips;
    }
}
