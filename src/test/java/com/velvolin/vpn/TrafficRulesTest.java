/*
 * Checks the traffic accounting path. TrafficStats turns cumulative tx/rx counters into rates and
 * broadcasts them under the Traffic action. The receiver registered for that action charges the
 * loaded user one point per megabyte and posts events on the default bus when the points run out.
 * Point tests load a user through UserManager before they send any traffic.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talronia.tunnel.TrafficStats;
import com.velvolin.vpn.bean.User;
import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.event.PointChangedEvent;
import com.velvolin.vpn.task.AsyncTaskRunner;
import com.velvolin.vpn.task.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrafficRulesTest {

    /**
     * 2^20 bytes, the megabyte unit the point tests count in.
     */
    private static final long MB = 1048576L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is last in the list. An empty list throws
        // IndexOutOfBoundsException, so call this only after something has broadcast.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.velvolin.vpn.action.Traffic", intent.getAction());
        return intent;
    }

    @Test
    public void ratesComeFromCumulativeCountersAndAreBroadcast() throws Exception {
        TrafficStats.update(4000000L, 8000000L);
        Intent sent = lastBroadcast();
        assertEquals(4000000L, sent.getLongExtra("txTotal", -1));
        // dxTotal is tx plus rx here: 4000000 + 8000000 = 12000000.
        assertEquals(12000000L, sent.getLongExtra("dxTotal", -1));

        // Moving lastTime back 2000 ms makes the interval about 2 s, so the rates are the counter
        // change over that time: 4000000 / 2 = 2000000 for tx and 8000000 / 2 = 4000000 for rx.
        // The lower bounds allow for the few ms that pass before refreshRates runs.
        TestApp.setStatic(TrafficStats.class, "lastTime", System.currentTimeMillis() - 2000);
        assertTrue(TrafficStats.refreshRates());
        sent = lastBroadcast();
        long tx = sent.getLongExtra("txRate", -1);
        long rx = sent.getLongExtra("rxRate", -1);
        assertTrue("tx " + tx, tx > 1950000L && tx <= 2000000L);
        assertTrue("rx " + rx, rx > 3900000L && rx <= 4000000L);
        assertEquals(8000000L, sent.getLongExtra("rxTotal", -1));
        // After the refresh, the broadcast dxTotal is 0 while the totals keep their values.
        assertEquals(0L, sent.getLongExtra("dxTotal", -1));

        // No new counters: the rates fall to zero.
        Thread.sleep(2);
        assertTrue(TrafficStats.refreshRates());
        assertEquals(0L, lastBroadcast().getLongExtra("txRate", -1));
        assertEquals(0L, TrafficStats.rxRate);
    }

    /**
     * The empty callback is not used. The test polls getUser() through idleUntil, for up to 5 s.
     * The points are then set on the very User object UserManager holds, which is the object the
     * receiver charges.
     */
    private User loadUser(int points) {
        UserManager.getInstance().loadUser(new AsyncTaskRunner.ResultCallback<User>() {
            @Override
            public void onResult(User result) {
            }
        });
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserManager.getInstance().getUser() != null;
            }
        }, 5000);
        User user = UserManager.getInstance().getUser();
        user.setPoint(points);
        return user;
    }

    /** Sends traffic as TrafficStats does, to the receiver the manifest registers. */
    private void traffic(long dxTotal) {
        app.sendBroadcast(new Intent("com.velvolin.vpn.action.Traffic").putExtra("dxTotal", dxTotal));
        // idle() runs the main looper until it is empty, so the receiver has handled the broadcast
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onePointPerMegabyteWithTheRemainderCarried() {
        User user = loadUser(5);
        // Worked example: 5 points and 1.5 MB costs 1 point and carries 0.5 MB, leaving 4. Adding
        // 0.4 MB makes 0.9 MB carried, still 4. Adding 0.2 MB makes 1.1 MB, one more point,
        // leaving 3 with 0.1 MB carried.
        traffic(MB + MB / 2);
        assertEquals(4, user.getPoint());
        traffic(MB * 4 / 10);
        assertEquals(4, user.getPoint());
        traffic(MB * 2 / 10);
        assertEquals(3, user.getPoint());
    }

    public static class Events {
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void onVpnEvent(VPNEvent e) {
            got.add("code " + e.getCode());
        }

        @Subscribe
        public void onPointChanged(PointChangedEvent e) {
            got.add("points " + e.getPoint());
        }
    }

    @Test
    public void pointsReachingZeroAskForDisconnect() {
        User user = loadUser(2);
        Events events = new Events();
        EventBus.getDefault().register(events);
        // 3 MB against 2 points would go below zero. The points stop at 0, and the bus must get
        // VPNEvent code 3 before PointChangedEvent 0.
        traffic(3 * MB);
        assertEquals(0, user.getPoint());
        assertEquals("[code 3, points 0]", events.got.toString());
    }
}
