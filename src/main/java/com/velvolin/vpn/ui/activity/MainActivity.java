/*
 * Top-level screen with a tabbed pager, an offline banner and the point count in the toolbar,
 * mostly driven by EventBus events. onCreate registers with the default bus and asks UpdateManager
 * to check for a new version. initData wires the pager to a tab adapter. Subscribers run on the
 * main thread. They update the toolbar point text, jump to the second tab when the get-point
 * button is clicked elsewhere, offer an update dialog, and show, hide or shake the network banner.
 * Back sends the task to the background instead of finishing, and onDestroy unregisters from the
 * bus.
 */
package com.velvolin.vpn.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.velvolin.vpn.bean.NewVersion;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.event.NetworkStateEvent;
import com.velvolin.vpn.event.PointChangedEvent;
import com.velvolin.vpn.event.VersionEvent;
import com.velvolin.vpn.task.UpdateManager;
import com.velvolin.vpn.ui.adapter.MainTabsAdapter;
import com.velvolin.vpn.ui.base.BaseActivity;
import com.velvolin.vpn.util.AppUtil;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private TextView statusText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering before checkUpdate means a VersionEvent posted by the check can find
        // onUpdateEvent.
        EventBus.getDefault().register(this);

        UpdateManager.getInstance().checkUpdate();
    }

    @Override
    protected void initView() {

        viewPager = findView(R.id.view_pager);
        tabLayout = findView(R.id.tab);
        statusText = findView(R.id.tv_network_status);

    }

    @Override
    protected void initData() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Hides the toolbar's main image, which the server list screen uses as its refresh button.
        toolbar.setMainImgVisible(View.GONE);

        MainTabsAdapter adapter = new MainTabsAdapter(getApplicationContext(),
                getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive instead of the default one, so
        // their fragments survive moves between nearby tabs.
        viewPager.setOffscreenPageLimit(2);
        // Tab titles and selection follow the pager and its adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_main;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPointChangedEvent(PointChangedEvent event) {
        // Shows the points as text to the right of the toolbar title.
        toolbar.setMainTitleRightText("" + event.getPoint());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ClickEvent clickEvent) {
        // The event carries a view id; only the get-point button is handled, and other ids are
        // ignored.
        switch (clickEvent.getViewId()) {
            case R.id.get_point_for_free:
                Logger.log("点击了VPNFragment页面的get point for free按钮");
                // Index 1 is the second page. false skips the smooth scroll, and the check avoids
                // re-selecting the page already shown.
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1, false);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(VersionEvent event) {

        final NewVersion version = event.getVersion();

        // Not cancelable, so back or outside taps cannot close it. Yes passes the version's URL
        // and the download directory to UpdateManager, and No only dismisses.
        new AlertDialog.Builder(this)
                .setTitle(R.string.version_update_title)
                .setMessage(version.getDesc())
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.getInstance().downloadApk(version.getUrl(), AppUtil.getDownloadDir());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetEvent(NetworkStateEvent event) {
        // The banner is visible only while the event reports offline.
        if (event.isOnline()) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
        // Shaking is a separate flag from online state, so it can play even when the banner has
        // just been hidden.
        if (event.shouldShake()) {
            Logger.log("抖动");
            YoYo.with(Techniques.Shake).playOn(statusText);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.log("onBackPressed");
        // Moves the whole task to the background instead of finishing, so this activity and its
        // bus registration stay alive. true allows this even when the activity is not the task
        // root.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the default bus would keep a reference to the destroyed activity and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }


}
