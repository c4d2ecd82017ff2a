/*
 * Drives MainActivity through three connect and disconnect rounds, checking what reaches the
 * programs, the VPN builder, the connected page and the notification. The programs libovs.so,
 * libovo.so and libovt.so log their arguments and lifecycle events to files in the app's files
 * dir, and the test steers them through files there as well: traffic_input feeds counters, a .exit
 * file sets when a run ends, and proxy_apps.txt lists the apps to proxy. The flipper shows child 1
 * while connected and child 0 otherwise.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.orgvpn.R;
import com.orgvpn.device.Device;
import com.orgvpn.device.ShadowVpnServiceBuilder;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.activity.MainActivity;
import com.velvolin.vpn.util.PrefUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 3, 4, 5 and 14 through the device and program stand-ins: a tap on the VPN tab's status
 * circle connects, tun2socks' counters reach the notification and the points, a program that exits
 * after a second is started again, and the connected page's button or the notification's stop
 * disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private static final String[] PROGRAMS = {"libovs.so", "libovo.so", "libovt.so"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File files;
    private ViewFlipper flipper;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        Device.install();
        files = RuntimeEnvironment.getApplication().getFilesDir();
        UserManager.getInstance().createUser();
        // The 42 reappears on the connected page as "Ping: 42ms".
        TestApp.storeHost("127.0.0.1", "US", 0, 42);
    }

    @Test
    public void connect() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.setup().get();
        // Half a second of main-looper time lets work posted during start-up run before the views
        // are looked up and tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        flipper = activity.findViewById(R.id.main_flipper);
        int points = tapToConnect();
        // Each program writes its arguments once its JVM is up.
        TestApp.idleUntil(() -> !lines("libovs.so.args").isEmpty()
                && !lines("libovo.so.args").isEmpty(), 20000);

        List<String> ss = lines("libovs.so.args");
        // The first eleven arguments and then items 12 to 15 are compared. Item 11, the value
        // right after -k, is left out of the check.
        assertEquals(Arrays.asList("-V", "-u", "-b", "127.0.0.1", "-s", "127.0.0.1", "-p", "8388",
                "-l", "8639", "-k"), ss.subList(0, 11));
        assertEquals(Arrays.asList("-m", "aes-256-cfb", "-t", "600"), ss.subList(12, 16));
        assertEquals(Arrays.asList("-c", "ovdns.conf", "-V"), lines("libovo.so.args"));
        assertTrue(new File(files, "ovdns.conf").exists());
        List<String> tun = lines("libovt.so.args");
        // From tun2socks' arguments only the value after --sock-path is checked, and it must be
        // the relative name sock_path.
        assertEquals("sock_path", tun.get(tun.indexOf("--sock-path") + 1));
        // In the first round tun2socks' log must hold exactly one start followed by one handoff.
        assertEquals(Arrays.asList("start", "handoff"), events("libovt.so.log", 0));

        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals("orgvpn", builder.getSession());
        String[] routes = activity.getResources().getStringArray(R.array.bypass_private_route);
        // Routes are compared as sets, so order and duplicates in the builder make no difference.
        assertEquals(new HashSet<>(Arrays.asList(routes)), new HashSet<>(builder.getRoutes()));
        assertTrue(builder.getAllowedApplications().isEmpty());
        assertNotNull(((ImageView) activity.findViewById(R.id.region_flag_iv)).getDrawable());
        assertEquals("Ping: 42ms", text(R.id.info_tv));
        assertEquals("All APPs Proxy", text(R.id.proxy_apps_tv));

        // tun2socks reports 1.5 MB sent and 0.6 MB received: the speed shows, two points go.
        write("traffic_input", "1500000 600000");
        TestApp.idleUntil(() -> {
            Notification n = notification();
            // Until the notification exists the text is "", and a missing EXTRA_TEXT concatenates
            // to "null". Neither starts with the arrow, so polling goes on.
            String speed = n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT) + "";
            // The all-zero speed line is skipped as well, so only a speed derived from the
            // counters ends the wait.
            return speed.startsWith("↑ ") && !speed.equals("↑ 0 B/s, ↓ 0 B/s");
        }, 20000);
        // points is the balance read just before this round's tap, so any charge other than two
        // keeps the wait going until it times out.
        TestApp.idleUntil(() -> UserManager.getInstance().getUser().getPoint() == points - 2, 20000);

        activity.findViewById(R.id.main_btn_tv).performClick();
        TestApp.idleUntil(() -> flipper.getDisplayedChild() == 0, 20000);
        waitForProgramsStopped();

        // Again with proxy_by_app on. tun2socks' first start exits after 1.2 s, the DNS
        // forwarder's at once.
        PrefUtils.putBoolean(activity, "proxy_by_app", true);
        write("proxy_apps.txt", "[\"com.orgvpn\"]");
        write("libovt.so.exit", "1.2");
        write("libovo.so.exit", "0");
        // Removing the counters file means no traffic is reported this round. The file must exist
        // at this point, because Files.delete throws otherwise.
        Files.delete(new File(files, "traffic_input").toPath());
        // The log lengths taken before the tap mark where this round's events begin, so events()
        // skips earlier rounds.
        int tunLog = lines("libovt.so.log").size();
        int dnsLog = lines("libovo.so.log").size();
        tapToConnect();
        assertEquals(Collections.singletonList("com.orgvpn"),
                ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications());
        assertEquals("1 APPs Proxy", text(R.id.proxy_apps_tv));
        // tun2socks is started again and handed the fd again; the DNS forwarder is not started
        // again.
        TestApp.idleUntil(() -> events("libovt.so.log", tunLog).size() == 4, 20000);
        assertEquals(Arrays.asList("exit", "start", "handoff", "handoff"),
                events("libovt.so.log", tunLog));
        // A second of waiting gives any restart of the DNS forwarder time to show up in its log
        // before the log is checked.
        Thread.sleep(1000);
        assertEquals(Collections.singletonList("exit"), events("libovo.so.log", dnsLog));

        TestApp.idleUntil(() -> notification() != null, 20000);
        notification().actions[0].actionIntent.send();
        TestApp.idleUntil(() -> flipper.getDisplayedChild() == 0, 20000);
        waitForProgramsStopped();

        // Back to global mode: all apps are proxied again.
        PrefUtils.putBoolean(activity, "proxy_by_app", false);
        tapToConnect();
        // proxy_apps.txt still lists one app here, yet the label must read All APPs, so the pref
        // alone decides the mode.
        assertEquals("All APPs Proxy", text(R.id.proxy_apps_tv));
        activity.findViewById(R.id.main_btn_tv).performClick();
        TestApp.idleUntil(() -> flipper.getDisplayedChild() == 0, 20000);
        waitForProgramsStopped();
    }

    @After
    public void tearDown() {
        // Ends the VPN tab's EventBus subscription, as leaving the app would.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Taps the VPN tab's status circle, waits for the connected page; returns prior points. */
    private int tapToConnect() throws InterruptedException {
        // The user made in setUp must have points. The balance is returned so the caller can
        // measure the charge for this round.
        int points = UserManager.getInstance().getUser().getPoint();
        assertTrue(points > 0);
        activity.findViewById(R.id.rl_shadow).performClick();
        TestApp.idleUntil(() -> flipper.getDisplayedChild() == 1, 20000);
        return points;
    }

    /** The first words of a stand-in's log lines from line FROM on. */
    private List<String> events(String name, int from) {
        List<String> events = new ArrayList<>();
        List<String> log = lines(name);
        // subList from FROM skips earlier rounds' lines. A FROM beyond the log's length throws
        // IndexOutOfBoundsException.
        for (String line : log.subList(from, log.size())) {
            events.add(line.split(" ")[0]);
        }
        return events;
    }

    private Notification notification() {
        NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while nothing is posted under id 1001, which the polling callers treat as
        // not yet shown.
        return shadowOf(nm).getNotification(1001);
    }

    private void waitForProgramsStopped() throws InterruptedException {
        for (String program : PROGRAMS) {
            for (String line : lines(program + ".log")) {
                // Each "start pid N" line gives the pid of one run; "start pid " is ten characters
                // long, hence substring(10).
                if (line.startsWith("start pid ")) {
                    long pid = Long.parseLong(line.substring(10));
                    // A pid with no process handle counts as stopped, as does one that is no
                    // longer alive, so pids from earlier rounds pass at once.
                    TestApp.idleUntil(() -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive)
                            .orElse(false), 20000);
                }
            }
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(files, name).toPath(), text);
    }

    private List<String> lines(String name) {
        try {
            // A file that is not written yet reads as an empty list, so the polls keep waiting
            // until the program writes it.
            return Files.readAllLines(new File(files, name).toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
