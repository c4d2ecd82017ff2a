// Stands in for the phone around the app: VPN permission, nativeLibraryDir, SockService's binding.
package com.orgvpn.device;

import android.app.Application;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the parts of the phone that the shadows of this package don't cover: the user's OK
 * on the VPN permission dialog, the app's nativeLibraryDir (pointed at the program stand-ins of
 * stubs/programs) and the system's binding of SockService. The tests and the start call install()
 * once the application exists.
 */
public final class Device {

    /** Folder of the program stand-ins; the system property orgvpn.programs overrides it. */
    public static final String PROGRAMS =
            new File(System.getProperty("orgvpn.programs", "stubs/programs")).getAbsolutePath();

    private Device() {
    }

    public static void install() {
        // The user has tapped OK on the VPN dialog: prepare() answers null from now on.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = PROGRAMS;
        // The system binds a service of the manifest: it creates it and hands its onBind binder to
        // the ServiceConnection (SockServiceManager binds SockService this way).
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowDeviceVpnService.clear();
        ShadowVpnServiceBuilder.clear();
    }
}
