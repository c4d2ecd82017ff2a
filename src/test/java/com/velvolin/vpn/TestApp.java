/*
 * Resets the static state that one Robolectric sandbox carries from test to test, and holds the
 * helpers the tests share. reset() points the server URLs at a closed loopback port, nulls each
 * listed singleton's instance and EventBus's default instance by reflection, and zeroes the
 * traffic counters, so it must run before a test touches those classes. idleUntil() drives the
 * main looper alongside real time, and storeHost() writes a host row to the box store the app
 * reads.
 */
package com.velvolin.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talronia.tunnel.TrafficStats;
import com.velvolin.vpn.config.Constants;
import com.velvolin.vpn.config.ServerUrls;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.receiver.OrganicReceiver;
import com.velvolin.vpn.util.AppHolder;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared test support: one Robolectric sandbox keeps static state between tests, so each test
 * starts from fresh singletons and a fresh event bus.
 */
public final class TestApp {

    /**
     * Each class named here must have a static field called instance; a missing class or field
     * makes reset() fail with an AssertionError. Nulling the field keeps the next test from
     * getting the previous test's object through it.
     */
    private static final String[] SINGLETONS = {
            "com.velvolin.vpn.task.InitSequence", "com.velvolin.vpn.task.ProcessSequence",
            "com.velvolin.vpn.task.UserManager", "com.velvolin.vpn.task.ProxyAppManager",
            "com.velvolin.vpn.task.UpdateManager", "com.velvolin.vpn.task.PrizeManager",
            "com.velvolin.vpn.manager.AdManager", "com.velvolin.vpn.manager.SockServiceManager",
            "com.velvolin.vpn.manager.PrizeTimeStore", "com.velvolin.vpn.manager.RegionFlagLoader"};

    private TestApp() {
    }

    /** Call first in each test's setup. */
    public static void reset() {
        // RippleView repeats forever: frames come only as the clock moves, or idle() never ends.
        ShadowChoreographer.setPaused(true);
        // No test calls the addresses the app names: its server is at a closed local port.
        String closed = closedUrl();
        // All three URLs share the port freed in closedUrl(), so a request to them normally meets
        // a refused connection on loopback instead of reaching a real host.
        ServerUrls.ORGVPN_CONFIG_URL = closed + "orgvpn_config";
        ServerUrls.UPDATE_INFO_URL = closed + "get_update_info";
        ServerUrls.BASE_URL = closed;
        try {
            for (String name : SINGLETONS) {
                setStatic(Class.forName(name), "instance", null);
            }
            setStatic(EventBus.class, "defaultInstance", null);
            // Traffic counters, as in a fresh process.
            for (String name : new String[]{"txRate", "rxRate", "txTotal", "rxTotal",
                    "lastTxTotal", "lastRxTotal", "lastTime"}) {
                // Zero goes in boxed as a Long, so each of these fields must be declared long or
                // Long; an int field would make Field.set throw IllegalArgumentException, which
                // the catch below does not take.
                setStatic(TrafficStats.class, name, 0L);
            }
            setStatic(TrafficStats.class, "dirty", true);
            setStatic(OrganicReceiver.class, "dxTotal", 0L);
            // A spin cut short by a failed test leaves it changed.
            setStatic(Constants.class, "PRIZE_BOX_STATE", 546);
        } catch (ReflectiveOperationException e) {
            // A renamed class or field then shows up as a test error at once, not as a sandbox
            // that is only partly reset.
            throw new AssertionError(e);
        }
    }

    /** A URL on a local port that nothing listens on. */
    static String closedUrl() {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket before the
        // URL is used, so the port is left with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> cls, String name, Object value)
            throws ReflectiveOperationException {
        // getDeclaredField looks only at cls itself, not at its superclasses, and set(null, …)
        // works only on a static field; an instance field would throw NullPointerException.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, giving background threads real time and
     * moving the looper's clock, so that frames come and the view traversal's sync barrier lifts.
     */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) {
        // The deadline is wall-clock time, not looper time, so a 5000 ms timeout allows at most
        // about 250 rounds of 20 ms sleep plus 20 ms of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error rather than an Exception,
                    // so it passes the catch below unwrapped.
                    fail("condition not reached in " + timeoutMs + " ms");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            // An exception from the condition itself, or an interrupted sleep, ends the wait here
            // as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Stores a host as the ping loaders do. */
    public static SShost storeHost(String ip, String code, int conn, long ping) {
        // The IP fills both ss_ip and ss_ping, and the code fills both cy_code and cy_title. Port,
        // password and cipher are fixed, so every stored host differs only in ip, code, conn and
        // ping.
        SShost host = new SShost();
        host.setSs_ip(ip);
        host.setSs_ping(ip);
        host.setCy_code(code);
        host.setCy_title(code);
        host.setRgn_title("Local");
        host.setSs_title(code + "-1");
        host.setSs_port("8388");
        host.setSs_pwd("5f3a9c1e");
        host.setSs_encry("aes-256-cfb");
        host.setSs_conn(conn);
        host.setSs_ping_value(ping);
        // The application's box store must already exist. The object returned is the same one
        // handed to put.
        AppHolder.getBoxStore().boxFor(SShost.class).put(host);
        return host;
    }
}
