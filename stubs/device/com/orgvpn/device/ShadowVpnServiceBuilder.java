// Stands in for the device's VpnService.Builder and its tun interface.
package com.orgvpn.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's VpnService.Builder (Robolectric's needs
 * InetAddress.parseNumericAddress, which the JVM lacks). It keeps what the code adds; establish()
 * returns a descriptor of a plain temp file in place of the tun interface. Addresses and routes are
 * kept as "address/prefix".
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    private String session;
    private int mtu;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowedApplications = new ArrayList<>();
    private ParcelFileDescriptor tun;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any mtu is kept, even 0 or a negative value; Android's Builder throws
        // IllegalArgumentException for mtu <= 0.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Here and in addRoute the address and prefix are kept unchecked. Android's Builder throws
        // IllegalArgumentException for a bad address or an out-of-range prefix.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    /** Like the device, refuses a package that isn't installed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
        throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            File file = File.createTempFile("tun", null, dir);
            tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastEstablished = this;
        return tun;
    }

    /** The Builder whose establish() ran last, or null. */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    static void clear() {
        lastEstablished = null;
    }

    public String getSession() {
        return session;
    }

    public int getMtu() {
        return mtu;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public List<String> getAllowedApplications() {
        return allowedApplications;
    }

    /** The descriptor establish() returned. */
    public ParcelFileDescriptor getTun() {
        return tun;
    }
}
