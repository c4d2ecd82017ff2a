// Stands in for a user starting the app on a phone: Robolectric runs it from the manifest's launcher,
// against the config server stand-in, until MainActivity shows.
package com.orgvpn.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orgvpn.server.ConfigServer;
import com.velvolin.vpn.bean.Shost;
import com.velvolin.vpn.config.ServerUrls;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.ui.activity.MainActivity;
import com.velvolin.vpn.util.AppHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private static final long TIMEOUT_MS = 60000;

    @Test
    public void start() throws Exception {
        File hosts = new File("stubs/server/hosts.json");
        ConfigServer server = new ConfigServer(hosts, new File("stubs/server/version.json"), 0);
        try {
            ServerUrls.ORGVPN_CONFIG_URL = server.url(ConfigServer.LIST_PATH);
            ServerUrls.UPDATE_INFO_URL = server.url(ConfigServer.VERSION_PATH);
            run(server, hosts);
        } finally {
            server.stop();
        }
    }

    private void run(ConfigServer server, File hosts) throws Exception {
        // Frames follow the clock rather than every idle, so the app's endless animations cannot
        // keep an idle from ending.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();

        // The launcher's part: the activity the manifest names for MAIN/LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertFalse("no launcher activity in the manifest", found.isEmpty());
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(app.getPackageName(), name);
        Activity welcome = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher)
                .setup().get();

        // Until the app starts MainActivity: tap Allow on each permission request, run the main looper.
        ShadowActivity.PermissionsRequest answered = null;
        Intent next = null;
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (next == null && !welcome.isFinishing() && System.currentTimeMillis() < deadline) {
            ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            step();
            // Other started intents are the system's permission screen, answered above.
            for (Intent started; (started = shadowOf(welcome).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    next = started;
                }
            }
        }
        File welcomePng = screenshot(welcome, "welcome");
        System.out.println("welcome screen: " + welcomePng);
        assertNotNull("MainActivity was not started within " + TIMEOUT_MS + " ms", next);

        // Robolectric only records started activities, so the captured intent is launched here by
        // hand, where a phone's system would start it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity asks for the version info; let its answer arrive.
        deadline = System.currentTimeMillis() + 5000;
        while (server.hits(ConfigServer.VERSION_PATH) == 0 && System.currentTimeMillis() < deadline) {
            step();
        }
        for (int i = 0; i < 20; i++) {
            step();
        }
        File mainPng = screenshot(main, "main");
        System.out.println("main screen: " + mainPng);

        List<SShost> stored = AppHolder.getBoxStore().boxFor(SShost.class).getAll();
        System.out.println("hosts stored: " + stored.size());
        Set<String> storedHosts = new TreeSet<>();
        for (SShost host : stored) {
            System.out.println("  " + host);
            storedHosts.add(host.getSs_ip() + " " + host.getSs_title());
        }
        String json = new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8);
        List<Shost> input = new Gson().fromJson(json, new TypeToken<List<Shost>>() {
        }.getType());
        Set<String> inputHosts = new TreeSet<>();
        for (Shost host : input) {
            inputHosts.add(host.getSs_ip() + " " + host.getSs_title());
        }
        assertTrue("the server list was not asked for", server.hits(ConfigServer.LIST_PATH) > 0);
        assertEquals("hosts stored", inputHosts, storedHosts);
    }

    /**
     * Lets 50 ms pass as on a phone: real time for the app's threads, and the same on the main
     * looper's clock, whose frames (paused Choreographer) then follow at the display's rate.
     */
    private static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    private static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
