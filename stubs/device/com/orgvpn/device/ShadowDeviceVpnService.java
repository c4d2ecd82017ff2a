// Stands in for the device's VpnService.protect(int).
package com.orgvpn.device;

import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's VpnService.protect(int): the socket is kept out of the tunnel (recorded
 * here) and true is answered, or false after setProtectResult(false). Robolectric's own answer is
 * false. prepare() stays Robolectric's.
 */
@Implements(VpnService.class)
public class ShadowDeviceVpnService extends ShadowVpnService {

    private static final List<Integer> protectedFds = new ArrayList<>();

    private static volatile boolean protectResult = true;

    @Implementation
    protected boolean protect(int fd) {
        synchronized (protectedFds) {
            protectedFds.add(fd);
        }
        // Answers protectResult for any fd, even one that is not an open socket. Android returns
        // false when protecting fails.
        return protectResult;
    }

    /** What protect(int) answers from now on (true until install() or this says otherwise). */
    public static void setProtectResult(boolean result) {
        protectResult = result;
    }

    /** The descriptors protect(int) was given. */
    public static List<Integer> getProtectedFds() {
        synchronized (protectedFds) {
            return new ArrayList<>(protectedFds);
        }
    }

    static void clear() {
        synchronized (protectedFds) {
            protectedFds.clear();
        }
        protectResult = true;
    }
}
