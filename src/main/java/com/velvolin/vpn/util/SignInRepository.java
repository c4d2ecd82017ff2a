/*
 * Builds the seven-day sign-in table, pairing each day number, starting at 1, with its credit
 * reward.
 */
package com.velvolin.vpn.util;

import com.velvolin.vpn.bean.SignItemBean;

import java.util.ArrayList;

/**
 * 七天签到表：第 1~7 天及每天的奖励积分
 */
public class SignInRepository {

    private static final int[] CREDITS = {50, 80, 100, 150, 200, 250, 300};

    public static ArrayList<SignItemBean> getSignItems() {
        ArrayList<SignItemBean> items = new ArrayList<>();
        for (int i = 0; i < CREDITS.length; i++) {
            // Day numbers start at 1, so index 2 becomes day 3 with 100 credits. Each call returns
            // a new list.
            items.add(new SignItemBean(i + 1, CREDITS[i]));
        }
        return items;
    }
}
