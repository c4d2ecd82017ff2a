/*
 * Exercises MainActivity's Points page: the prize box and its countdown, the three digit pickers
 * that show a prize, the reward-ad button and the daily sign-in dialog with its streak
 * preferences. setUp builds the activity, lets a frame lay out the pager, finds the
 * PointsFragment's view, and waits for the user because points are read from UserManager. Time
 * moves through idle, which steps the main looper in 10 ms slices. The prize test also sleeps on
 * the real clock for its wall-clock check. Sign-in results are read back from the
 * key_last_sign_in_* preferences.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orgvpn.R;
import com.velvolin.vpn.manager.PrizeCountdown;
import com.velvolin.vpn.manager.PrizeTimeStore;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.activity.MainActivity;
import com.velvolin.vpn.ui.dialog.CreditResultDialog;
import com.velvolin.vpn.ui.dialog.DailySignDialog;
import com.velvolin.vpn.ui.fragment.PointsFragment;
import com.velvolin.vpn.ui.widget.AutoPickerView;
import com.velvolin.vpn.ui.widget.ItemView;
import com.velvolin.vpn.ui.widget.PrizePickerView;
import com.velvolin.vpn.ui.widget.SignScrollView;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.DateUtil;
import com.velvolin.vpn.util.PrefUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 9 (prize box), 10 (reward ad) and 11 (daily sign-in) on MainActivity's Points tab. */
@RunWith(RobolectricTestRunner.class)
public class PointsTabTest {

    /**
     * Kept so tests can pause, resume, stop or destroy the activity and rerun its lifecycle
     * callbacks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Stays null if no PointsFragment is found after the first frame, and every test that reads it
     * then fails with a NullPointerException.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(100); // a frame lays out the ViewPager, which adds the pages
        // If more than one fragment matched, the last one's view would be kept.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PointsFragment) {
                page = ((PointsFragment) f).getView();
            }
        }
        // BaseActivity loads the user.
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserManager.getInstance().getUser() != null;
            }
        }, 3000);
    }

    /**
     * Relies on setUp's wait having found a user, otherwise getUser returns null here.
     */
    private static int points() {
        return UserManager.getInstance().getUser().getPoint();
    }

    /**
     * Moves the main looper clock in 10 ms steps: with the Choreographer paused, each step lets a
     * frame lift the layout's sync barrier, which otherwise holds the posts behind it.
     */
    static void idle(long ms) {
        // The loop runs ms/10 + 1 times, so idle(100) advances 110 ms and idle(1000) advances 1010
        // ms.
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Only an exact text match ends the wait; "00:01 " with a trailing space would not.
     */
    private static void waitText(final TextView view, final String text) {
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        }, 3000);
    }

    private TextView prizeButton() {
        return page.findViewById(R.id.tv_prize_btn);
    }

    /**
     * Reads AutoPickerView's private items list and selectedIndex by reflection and returns the
     * item at that index, the digit on show; renaming either field breaks this helper.
     */
    private static String shownDigit(View picker) throws Exception {
        Field items = AutoPickerView.class.getDeclaredField("items");
        Field index = AutoPickerView.class.getDeclaredField("selectedIndex");
        items.setAccessible(true);
        index.setAccessible(true);
        return (String) ((List<?>) items.get(picker)).get(index.getInt(picker));
    }

    @Test
    public void prizeBoxFromVpnTabLandsPrizeAndStartsCountdown() throws Exception {
        int before = points();
        View box = page.findViewById(R.id.prize_box);
        // Before any draw, the button shows the prize range.
        assertEquals("+100~1000", prizeButton().getText().toString());
        // item_extra lies outside the Points page; tapping it must switch the pager to page 1.
        main.findViewById(R.id.item_extra).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        // The prize counts only when it comes more than 1000 ms (wall clock) after the tap.
        Thread.sleep(1100);
        // After 1010 ms of looper time the box is still disabled and the range text unchanged, so
        // the prize has not landed yet.
        idle(1000);
        assertFalse(box.isEnabled());
        assertEquals("+100~1000", prizeButton().getText().toString());
        // A further 1310 ms lets the draw finish and the result dialog appear.
        idle(1300);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CreditResultDialog && dialog.isShowing());
        // The credit text is parsed as a plain integer and must lie in 100..1000 and be added to
        // the points exactly once.
        int prize = Integer.parseInt(((TextView) dialog.findViewById(R.id.credit)).getText().toString());
        assertTrue(prize >= 100 && prize <= 1000);
        assertEquals(before + prize, points());
        String digits = shownDigit(page.findViewById(R.id.auto_pick_hundred_view))
                + shownDigit(page.findViewById(R.id.auto_pick_decade_view))
                + shownDigit(page.findViewById(R.id.auto_pick_unit_view));
        // The pickers show the prize as three digits: 356 gives 3, 5, 6; 40 is padded to 040; 1000
        // becomes 000 because of the modulo.
        assertEquals(String.format("%03d", prize % 1000), digits);

        // The fresh countdown must have 116 to 119 seconds left, which the button shows as 01:56
        // to 01:59.
        long left = PrizeCountdown.getRemainingSeconds();
        assertTrue(left > 115 && left < 120);
        assertTrue(prizeButton().getText().toString().matches("01:5\\d"));
        assertFalse(box.isEnabled());
    }

    @Test
    public void prizeCountdownShowsTimeLeftThenReopensTheBox() {
        View box = page.findViewById(R.id.prize_box);
        // A next time 5 s in the past means no countdown; pause and resume make the page read the
        // store again, giving 0 seconds and an enabled box.
        PrizeTimeStore.getInstance().setNextTime(System.currentTimeMillis() - 5000);
        controller.pause().resume();
        assertEquals(0, PrizeCountdown.getRemainingSeconds());
        assertEquals("+100~1000", prizeButton().getText().toString());
        assertTrue(box.isEnabled());

        // 2500 ms ahead shows as 00:02 in whole seconds, then counts down to 00:01 and back to the
        // range text, after which the box is enabled again.
        PrizeTimeStore.getInstance().setNextTime(System.currentTimeMillis() + 2500);
        controller.pause().resume();
        assertEquals("00:02", prizeButton().getText().toString());
        assertFalse(box.isEnabled());
        waitText(prizeButton(), "00:01");
        waitText(prizeButton(), "+100~1000");
        assertTrue(box.isEnabled());

        // Leaving the app releases the box.
        controller.pause().stop().destroy();
        // The box must no longer be registered on the EventBus once the activity is destroyed.
        assertFalse(EventBus.getDefault().isRegistered(box));
    }

    @Test
    public void prizeLandsAsItsDigitsOnIdlePickers() throws Exception {
        // A new picker, separate from the page's, so its digits are untouched by earlier tests.
        PrizePickerView picker = new PrizePickerView(main);
        // A one-element array lets the anonymous listener increase a counter the test can read.
        final int[] done = {0};
        picker.setOnPickerSelectListener(new PrizePickerView.PickerListener() {
            @Override
            public void onPickerComplete() {
                done[0]++;
            }
        });
        // 507 splits into hundreds 5, tens 0 and units 7 across the three pickers.
        picker.setSelectDisplayNum(507);
        assertEquals("507", shownDigit(picker.findViewById(R.id.auto_pick_hundred_view))
                + shownDigit(picker.findViewById(R.id.auto_pick_decade_view))
                + shownDigit(picker.findViewById(R.id.auto_pick_unit_view)));
        // 93 has no hundreds digit, so that picker shows 0; done is 2 right after the two calls,
        // so each call completes once without idling the looper.
        picker.setSelectDisplayNum(93);
        assertEquals("0", shownDigit(picker.findViewById(R.id.auto_pick_hundred_view)));
        assertEquals(2, done[0]);
    }

    @Test
    public void watchAdsEnabledOnceLoadedAndAddsPoints() {
        // The button is read from the ItemView, but the click below is performed on the ItemView
        // itself.
        TextView button = ((ItemView) page.findViewById(R.id.watch_ads_view)).getBtnView();
        assertTrue(button.isEnabled());
        assertEquals(main.getString(R.string.ads_video_points), button.getText().toString());
        int before = points();
        page.findViewById(R.id.watch_ads_view).performClick();
        int won = points() - before;
        // The award may be anything in 150..700; the message reports the actual amount when it
        // falls outside.
        assertTrue("won " + won, won >= 150 && won <= 700);
        // The next ad is loading: disabled until it has loaded.
        assertFalse(button.isEnabled());
        // After 110 ms of looper time the next ad has loaded and the button is enabled again.
        idle(100);
        assertTrue(button.isEnabled());
    }

    /**
     * Fails unless a DailySignDialog is showing 110 ms after the tap on the page.
     */
    private DailySignDialog openSignDialog() {
        page.findViewById(R.id.daily_sign_view).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DailySignDialog && dialog.isShowing());
        return (DailySignDialog) dialog;
    }

    /** Signs in through the dialog; returns the points added. */
    private int signIn() {
        // The wait ends only when points change, so a sign-in that adds nothing never meets this
        // condition.
        final int before = points();
        openSignDialog().findViewById(R.id.tv_go).performClick();
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return points() != before;
            }
        }, 3000);
        return points() - before;
    }

    /**
     * A missing key reads as 0, which is what an untouched sign-in state gives.
     */
    private static int pref(String key) {
        return PrefUtils.getInt(AppHolder.getAppContext(), key, 0);
    }

    @Test
    public void dailySignInOncePerDay() {
        DailySignDialog dialog = openSignDialog();
        SignScrollView strip = dialog.findViewById(R.id.view_sign_scroll);
        StringBuilder credits = new StringBuilder();
        // Each strip child is a group whose first child is the credit text; the seven days read 50
        // 80 100 150 200 250 300.
        for (int i = 0; i < strip.getChildCount(); i++) {
            credits.append(((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(0)).getText()).append(' ');
        }
        assertEquals("50 80 100 150 200 250 300 ", credits.toString());
        dialog.dismiss();

        // A first sign-in counts as day 1 and earns 50; both counters become 1 and the stored time
        // falls on today.
        assertEquals(50, signIn());
        assertEquals(1, pref("key_last_sign_in_counts"));
        assertEquals(1, pref("key_last_sign_in_total_counts"));
        assertTrue(DateUtil.isToday(PrefUtils.getLong(AppHolder.getAppContext(), "key_last_sign_in_time", 0L)));

        int before = points();
        // On a second sign-in the same day the dialog shows the already-signed text, closes on
        // tap, and leaves points and the total count unchanged.
        dialog = openSignDialog();
        TextView status = dialog.findViewById(R.id.tv_daily_sign_status);
        assertEquals(main.getString(R.string.credit_daily_check_in_tips_already), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        dialog.findViewById(R.id.tv_go).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertEquals(before, points());
        assertEquals(1, pref("key_last_sign_in_total_counts"));
    }

    @Test
    public void signInStreakAcrossDays() {
        // One day in milliseconds: 86 400 000.
        long day = 24L * 3600 * 1000;
        // A streak of 3 signed yesterday makes this day 4, which earns 150, the fourth credit in
        // the strip.
        PrefUtils.putInt(AppHolder.getAppContext(), "key_last_sign_in_counts", 3);
        PrefUtils.putLong(AppHolder.getAppContext(), "key_last_sign_in_time", System.currentTimeMillis() - day);
        assertEquals(150, signIn());
        assertEquals(4, pref("key_last_sign_in_counts"));

        // A gap of three days breaks the streak, so the count restarts at 1 and the credit at 50.
        PrefUtils.putLong(AppHolder.getAppContext(), "key_last_sign_in_time", System.currentTimeMillis() - 3 * day);
        assertEquals(50, signIn());
        assertEquals(1, pref("key_last_sign_in_counts"));

        // A streak already at 7, the strip's length, stays at 7 after another next-day sign-in.
        PrefUtils.putInt(AppHolder.getAppContext(), "key_last_sign_in_counts", 7);
        PrefUtils.putLong(AppHolder.getAppContext(), "key_last_sign_in_time", System.currentTimeMillis() - day);
        signIn();
        assertEquals(7, pref("key_last_sign_in_counts"));
    }

    @Test
    public void signInOfflineShowsNetworkError() {
        int before = points();
        DailySignDialog dialog = openSignDialog();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is set only after the dialog is open, so only the tap meets the
        // offline state.
        shadowOf(cm).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.tv_go).performClick();
        idle(1000);
        // Offline, the tap shows the network toast, closes the dialog and records no sign-in at
        // all.
        assertEquals(main.getString(R.string.common_error_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(before, points());
        assertEquals(0, pref("key_last_sign_in_total_counts"));
    }
}
