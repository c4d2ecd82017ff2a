/*
 * Drives MainActivity under Robolectric to check its tab labels, the toolbar points label, the
 * network banner, the connection test dialog and the support and feedback buttons. Each test
 * starts from TestApp.reset and reaches the screen through startMain, which loads the user, then
 * builds the activity and lets one frame run. The connection test sets ServerUrls.BASE_URL, a
 * static the app reads, first to a local HTTP server and then to TestApp.closedUrl. The same
 * button therefore yields a timing text and then the failure text.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.orgvpn.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvolin.vpn.config.ServerUrls;
import com.velvolin.vpn.event.NetworkStateEvent;
import com.velvolin.vpn.event.PointChangedEvent;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.activity.MainActivity;
import com.velvolin.vpn.ui.dialog.CommonDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Jobs 2 (main screen), 7 (connection test) and 13 (more) on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Package-visible so ServerListTest can reach the same started screen; it returns the activity
     * after the main looper has idled for 50 ms.
     */
    static MainActivity startMain() {
        // A user loaded before the start keeps a late load from rewriting the toolbar's points.
        UserManager.getInstance().loadUser(null);
        // The wait ends only once UserManager holds a user, so the activity is never built before
        // getUser is non-null.
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserManager.getInstance().getUser() != null;
            }
        }, 10000);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // get() returns it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A frame lays out the pager, which then adds the tab pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return main;
    }

    @Test
    public void tabsPointsAndNetworkBanner() {
        MainActivity main = startMain();
        TabLayout tabs = main.findViewById(R.id.tab);
        // Both the order and the labels are checked: index 0 is VPN, 1 is Points, 2 is More.
        assertEquals(3, tabs.getTabCount());
        assertEquals("VPN", tabs.getTabAt(0).getText().toString());
        assertEquals("Points", tabs.getTabAt(1).getText().toString());
        assertEquals("More", tabs.getTabAt(2).getText().toString());

        TextView points = main.findViewById(R.id.lt_main_title_right);
        // The label starts as the user's point count through String.valueOf, so 1200 shows as
        // "1200" with no grouping.
        assertEquals(String.valueOf(UserManager.getInstance().getUser().getPoint()), points.getText().toString());
        // The looper is idled after each post so any delivery queued on the main thread has run
        // before the view is read.
        EventBus.getDefault().post(new PointChangedEvent(4321));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4321", points.getText().toString());

        View banner = main.findViewById(R.id.tv_network_status);
        // NetworkStateEvent(false, true) must make the banner VISIBLE, and (true, false) must make
        // it GONE rather than INVISIBLE; the same view is read both times.
        EventBus.getDefault().post(new NetworkStateEvent(false, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        EventBus.getDefault().post(new NetworkStateEvent(true, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void connectionTestShowsTimeOrFailure() throws IOException {
        // Port 0 lets the system choose a free port on the loopback address; the real port is read
        // back when BASE_URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length 2 matches the two bytes of "ok", so the client gets a complete
                // fixed-length body.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        });
        server.start();
        try {
            ServerUrls.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            MainActivity main = startMain();
            // Only the shape is checked, for example "Connected in 37 ms"; the measured time
            // itself can be any number of digits.
            assertTrue(runConnectionTest(main).matches("Connected in \\d+ ms"));
            ServerUrls.BASE_URL = TestApp.closedUrl();
            // With the closed URL the dialog must show exactly the vpn_connect_test_no_connect
            // string.
            assertEquals(main.getString(R.string.vpn_connect_test_no_connect), runConnectionTest(main));
        } finally {
            // stop(0) closes the server at once, whether or not the assertions passed.
            server.stop(0);
        }
    }

    /** Taps the connected page's test button; returns the result text after OK closed the dialog. */
    private String runConnectionTest(MainActivity main) {
        // The dialog shown before the tap is remembered so the wait below cannot be ended by it,
        // for example by the dialog from the first call when this runs a second time.
        final Dialog before = ShadowDialog.getLatestDialog();
        // The lookup goes through main_online first, so the button found is the one on that page.
        main.findViewById(R.id.main_online).findViewById(R.id.item_connection_test_btn).performClick();
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // All three conditions must hold: a different dialog, of type CommonDialog, still
                // on screen.
                return d != before && d instanceof CommonDialog && d.isShowing();
            }
        }, 10000);
        Dialog result = ShadowDialog.getLatestDialog();
        String text = ((TextView) result.findViewById(R.id.tv_common_dialog_message)).getText().toString();
        // OK must dismiss the dialog, so a later call starts with no result dialog showing.
        result.findViewById(R.id.add_OK).performClick();
        assertFalse(result.isShowing());
        return text;
    }

    @Test
    public void supportUsAndFeedback() {
        MainActivity main = startMain();
        // The shadow records activities the app starts; getNextStartedActivity takes them one at a
        // time and returns null when none is left.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        main.findViewById(R.id.iv_support_us).performClick();
        // With no store package installed, the tap shows a toast and starts nothing.
        assertEquals("You did not have Google Play installed", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());

        // A PackageInfo with a matching ApplicationInfo is enough for the package manager shadow
        // to report the store package as installed.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(main.getPackageManager()).installPackage(store);
        main.findViewById(R.id.iv_support_us).performClick();
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.orgvpn", view.getDataString());

        main.findViewById(R.id.iv_feedback).performClick();
        // Feedback is sent through a chooser; the ACTION_SEND intent it wraps is carried in
        // EXTRA_INTENT.
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(log.getPath().endsWith("/.orgVPN/log.txt"));
    }
}
