/*
 * Checks whether a node answers within one second and how long the answer took, and wraps the
 * outcome in PingResult. conn is 0 for reachable and 1 for unreachable, so lower values rank
 * better when hosts are compared.
 */
package com.velvolin.vpn.util;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 测试节点是否可达并测量延迟
 */
public class PingUtil {

    private static final int TIMEOUT_MS = 1000;

    public static class PingResult {
        /** 0 可达，1 不可达；越小越好 */
        private int conn;
        /** 延迟，毫秒 */
        private long pingValue;

        private PingResult(int conn, long pingValue) {
            this.conn = conn;
            this.pingValue = pingValue;
        }

        public int getConn() {
            return conn;
        }

        public long getPingValue() {
            return pingValue;
        }

        public boolean isAvailable() {
            return conn == 0;
        }
    }

    /**
     * 用 InetAddress.isReachable（ICMP 或 TCP echo）测试 pingIp，为空时测试 ip
     */
    public static PingResult ping(String ip, String pingIp) {
        // A dedicated ping address is used when it is set; otherwise the node's own ip is probed.
        String target = TextUtils.isEmpty(pingIp) ? ip : pingIp;
        try {
            InetAddress address = InetAddress.getByName(target);
            long start = System.currentTimeMillis();
            // Only the isReachable call is timed, after the name has been resolved, so a reply
            // after 35 ms gives PingResult(0, 35).
            if (address.isReachable(TIMEOUT_MS)) {
                return new PingResult(0, System.currentTimeMillis() - start);
            }
        } catch (IOException e) {
            Logger.warn("PingUtil", target + ": " + e);
        }
        // Targets that time out, cannot be reached or cannot be resolved (UnknownHostException is
        // an IOException) all end here with conn 1 and the full 1000 ms timeout as their delay.
        return new PingResult(1, TIMEOUT_MS);
    }
}
