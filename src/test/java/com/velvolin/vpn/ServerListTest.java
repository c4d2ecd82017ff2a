/*
 * Covers SSListActivity, which lists the stored hosts after a Smart row, and which host
 * SockServiceManager connects to. Hosts are put into the ObjectBox store with TestApp.storeHost. A
 * tap saves the choice in the key_vpn_select_ip preference and posts a VPNEvent, which the test
 * collects by subscribing itself to the EventBus. For connecting, FakeService is registered as the
 * service bound for SockService, so the host passed to connect or reconnect can be read back. row
 * is shared with PerAppProxyTest to lay out any RecyclerView before its rows are read.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.orgvpn.R;
import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.manager.SockServiceManager;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.service.ISocksService;
import com.velvolin.vpn.service.SockService;
import com.velvolin.vpn.ui.activity.SSListActivity;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.PrefUtils;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The server list and the server choice of a connect. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    /**
     * Codes of every VPNEvent received while this instance is registered, in arrival order.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        TestApp.reset();
    }

    /**
     * Receives posts only in tests that called register(this).
     */
    @Subscribe
    public void onVpnEvent(VPNEvent event) {
        codes.add(event.getCode());
    }

    /** Lays the list out so its rows exist, and returns the row at the position. */
    static View row(RecyclerView list, int position) {
        // Exact 480 by 1600 pixel specs give the list a size so layout creates view holders; a
        // position that does not fit in 1600 px has no holder, and
        // findViewHolderForAdapterPosition then returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_vps_title)).getText().toString();
    }

    @Test
    public void listsServersAndTapSavesChoice() {
        TestApp.storeHost("127.0.0.4", "JP", 0, 80);
        TestApp.storeHost("127.0.0.5", "US", 0, 40);
        EventBus.getDefault().register(this);
        ActivityController<SSListActivity> controller = Robolectric.buildActivity(SSListActivity.class).setup();
        SSListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.vpn_server_list_view);
        // Two stored hosts plus the Smart row at position 0 make three rows: Smart, then JP, then
        // US.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Smart", title(list, 0));
        assertEquals("JP", title(list, 1));
        assertEquals("US", title(list, 2));

        // Tapping US must save its address, finish the activity and post exactly one event, with
        // code 7.
        row(list, 2).performClick();
        assertEquals("127.0.0.5", PrefUtils.getString(activity, "key_vpn_select_ip"));
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList(7), codes);

        // A closed list no longer answers taps: the next list's tap asks to connect once.
        controller.pause().stop().destroy();
        // The first activity is destroyed before the second is built, so the one further 7 can
        // only come from the new list.
        list = Robolectric.buildActivity(SSListActivity.class).setup().get().findViewById(R.id.vpn_server_list_view);
        row(list, 0).performClick();
        // The Smart row saves the word smart rather than an address.
        assertEquals("smart", PrefUtils.getString(activity, "key_vpn_select_ip"));
        assertEquals(Arrays.asList(7, 7), codes);
    }

    @Test
    public void refreshReloadsFromListFiles() throws IOException {
        // This host must not survive the refresh: afterwards no stored host has its address.
        TestApp.storeHost("127.0.0.9", "US", 0, 10);
        Application app = RuntimeEnvironment.getApplication();
        // ss_list and ss_key are copied from the assets into the files dir, where the refresh
        // reads them.
        for (String name : new String[]{"ss_list", "ss_key"}) {
            FileUtils.copyInputStreamToFile(app.getAssets().open(name), new File(app.getFilesDir(), name));
        }
        SSListActivity activity = Robolectric.buildActivity(SSListActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.vpn_server_list_view);
        // Before refresh, the list shows Smart plus the one stored host.
        assertEquals(2, list.getAdapter().getItemCount());

        // lt_main_image starts the refresh, which shows a progress dialog until it ends.
        activity.findViewById(R.id.lt_main_image).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        }, 10000);
        List<SShost> stored = AppHolder.getBoxStore().boxFor(SShost.class).getAll();
        assertFalse(stored.isEmpty());
        for (SShost host : stored) {
            assertFalse("127.0.0.9".equals(host.getSs_ip()));
        }
        // After refresh, the list shows every stored host plus the Smart row.
        assertEquals(stored.size() + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void connectTakesSmartSavedOrFastestForGoneChoice() {
        TestApp.storeHost("127.0.0.4", "JP", 1, 5);
        TestApp.storeHost("127.0.0.5", "US", 0, 90);
        TestApp.storeHost("127.0.0.6", "US", 0, 30);
        Application app = RuntimeEnvironment.getApplication();
        final FakeService service = new FakeService();
        // Binding to SockService in this application now yields this FakeService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SockService.class), service);
        MainScreenTest.startMain();
        // The wait below ends once the manager holds the bound service.
        SockServiceManager.getInstance().connect(null);
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SockServiceManager.getInstance().getService() != null;
            }
        }, 10000);

        assertEquals("127.0.0.6", connect(service, "smart"));
        assertEquals("127.0.0.5", connect(service, "127.0.0.5"));
        assertEquals("127.0.0.6", connect(service, "127.0.0.77"));

        // A tap on Smart in the list while connected restarts on the fastest host.
        PrefUtils.put(AppHolder.getAppContext(), "key_vpn_select_ip", "smart");
        // Code 10 ends in reconnect, which records its host in restarted rather than host.
        EventBus.getDefault().post(new VPNEvent(10));
        assertEquals("127.0.0.6", service.restarted.getSs_ip());
    }

    /** Posts the connect step with a saved choice; returns the address SockService was given. */
    private static String connect(final FakeService service, String choice) {
        // Cleared first so the wait sees only the host from this connect.
        service.host = null;
        PrefUtils.put(AppHolder.getAppContext(), "key_vpn_select_ip", choice);
        EventBus.getDefault().post(new VPNEvent(5));
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.host != null;
            }
        }, 10000);
        return service.host.getSs_ip();
    }

    /** The bound SockService: records the host it is asked to connect to. */
    static class FakeService extends ISocksService.Stub {
        /**
         * Both fields are written by the service calls and read by the wait condition; volatile
         * makes each write visible to the reading thread.
         */
        volatile SShost host;
        volatile SShost restarted;

        @Override
        public void connect(SShost host) {
            this.host = host;
        }

        @Override
        public void reconnect(SShost host) {
            restarted = host;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void setConfig(int locPort, long timeout, boolean bypassLanChina, float rxRate, double dxPrice,
                              String socksConfig) {
        }

        /**
         * Running means connect has been given a host since it was last cleared.
         */
        @Override
        public boolean isRunning() {
            return host != null;
        }

        @Override
        public SShost getCurrentHost() {
            return host;
        }

        @Override
        public boolean isPerAppProxyEnabled() {
            return false;
        }

        @Override
        public void cancelNotification() {
        }

        @Override
        public void updateNotification(String speed, String alltraffic) {
        }
    }
}
