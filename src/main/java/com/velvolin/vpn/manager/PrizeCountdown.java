/*
 * Computes the time left until PrizeTimeStore's next prize time, clamped at zero. For example, a
 * next time 5,500 ms ahead gives 5,500 millis and 5 seconds, since integer division drops the
 * remainder.
 */
package com.velvolin.vpn.manager;

public class PrizeCountdown {

    public static long getRemainingMillis() {
        long remainmill = PrizeTimeStore.getInstance().getNextTime() - System.currentTimeMillis();
        if (remainmill <= 0) {
            remainmill = 0;
        }
        return remainmill;
    }

    public static long getRemainingSeconds() {
        long remainseconds = getRemainingMillis() / 1000;
        if (remainseconds <= 0) {
            remainseconds = 0;
        }
        return remainseconds;
    }
}
