/*
 * Supplies the main screen's three pages to a pager. Positions 0, 1 and 2 map to VpnFragment,
 * PointsFragment and MoreFragment, and TITLES holds each page's title resource in the same order.
 */
package com.velvolin.vpn.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvolin.vpn.ui.fragment.MoreFragment;
import com.velvolin.vpn.ui.fragment.PointsFragment;
import com.velvolin.vpn.ui.fragment.VpnFragment;
import com.orgvpn.R;

/**
 * 主页的三个标签页：VPN、积分、更多
 */
public class MainTabsAdapter extends FragmentPagerAdapter {

    /**
     * Its length fixes the page count, so adding a tab needs an entry here and a case in getItem.
     */
    private static final int[] TITLES = {R.string.main_tab_vpn, R.string.main_tab_points,
            R.string.main_tab_more};

    private final Context context;

    public MainTabsAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return VpnFragment.newInstance();
            case 1:
                return PointsFragment.newInstance();
            // Every position from 2 up lands here; getCount keeps positions below 3.
            default:
                return MoreFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is resolved through the context at call time.
        return context.getString(TITLES[position]);
    }
}
