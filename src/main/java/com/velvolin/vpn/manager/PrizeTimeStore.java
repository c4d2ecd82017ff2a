/*
 * Stores the next prize timestamp in preferences under key_prize_next_time, behind a lazily
 * created synchronized singleton.
 */
package com.velvolin.vpn.manager;

import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.PrefUtils;

public class PrizeTimeStore {

    private static PrizeTimeStore instance = null;

    private PrizeTimeStore() {
    }

    public static synchronized PrizeTimeStore getInstance() {
        if (instance == null) {
            instance = new PrizeTimeStore();
        }
        return instance;
    }

    public long getNextTime() {
        // With nothing stored, the default is the current time, so PrizeCountdown reports zero
        // remaining.
        return PrefUtils.getLong(AppHolder.getAppContext(), "key_prize_next_time", System.currentTimeMillis());
    }

    public void setNextTime(long ts) {
        // Logs the current time beside ts, so the gap between them can be read from the log.
        Logger.info("System.currentTimeMillis: " + System.currentTimeMillis() + "\nts: " + ts );
        PrefUtils.putLong(AppHolder.getAppContext(), "key_prize_next_time", ts);
    }


}
