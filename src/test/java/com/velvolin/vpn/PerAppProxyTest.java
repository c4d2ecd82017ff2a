/*
 * Checks AppProxySettingActivity and AppPickerDialog against apps installed through the
 * Robolectric package manager shadow. The saved selection is proxy_apps.txt in the files dir, a
 * JSON array of package names. The test writes that file, lets ProxyAppManager read it, then
 * uninstalls one listed app so the grid holds an entry the system no longer knows. Picking another
 * app in the dialog and pressing OK must rewrite the file and keep two grid entries. The on/off
 * switch is checked through the proxy_by_app boolean preference.
 */
package com.velvolin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.orgvpn.R;
import com.velvolin.vpn.task.ProxyAppManager;
import com.velvolin.vpn.ui.activity.AppProxySettingActivity;
import com.velvolin.vpn.ui.dialog.AppPickerDialog;
import com.velvolin.vpn.util.PrefUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/** The per-app proxy screen. */
@RunWith(RobolectricTestRunner.class)
public class PerAppProxyTest {

    /**
     * Set in setUp after TestApp.reset; install and the list file path both use it.
     */
    private Application app;

    @Before
    public void setUp() {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * nonLocalizedLabel gives each package a fixed label, so picker rows can be matched by text
     * such as "Zeta".
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Goes through ServerListTest.row so the list is laid out before a row is read.
     */
    private static String label(RecyclerView list, int position) {
        return ((TextView) ServerListTest.row(list, position).findViewById(R.id.tv_app_picker_label))
                .getText().toString();
    }

    /**
     * Waits for an attached adapter holding exactly count items; checking only for an adapter
     * could end the wait before the items are there.
     */
    private static void waitForAdapter(final RecyclerView list, final int count) {
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        }, 10000);
    }

    @Test
    public void switchGridAndPickerSave() throws IOException {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        install("com.example.gone", "Gone");
        final File apps = new File(app.getFilesDir(), "proxy_apps.txt");
        // Gone is saved while still installed and removed only after getProxyApps has read the
        // file, so the saved list keeps a package the system no longer reports.
        FileUtils.writeStringToFile(apps, "[\"com.example.zeta\",\"com.example.gone\"]", "utf-8");
        ProxyAppManager.getInstance().getProxyApps();
        shadowOf(app.getPackageManager()).removePackage("com.example.gone");
        AppProxySettingActivity activity = Robolectric.buildActivity(AppProxySettingActivity.class).setup().get();

        TextView proxySwitch = activity.findViewById(R.id.proxy_apps_switch_btn);
        // Each tap flips the preference; reading with the opposite default each time proves a
        // value was written rather than defaulted.
        proxySwitch.performClick();
        assertTrue(PrefUtils.getBoolean(app, "proxy_by_app", false));
        proxySwitch.performClick();
        assertFalse(PrefUtils.getBoolean(app, "proxy_by_app", true));

        // A package uninstalled since the list was read shows under its name.
        RecyclerView grid = activity.findViewById(R.id.proxy_apps_gridview);
        // Two entries, one for each saved package, including the uninstalled one.
        waitForAdapter(grid, 2);
        assertEquals("com.example.gone", ((TextView) ServerListTest.row(grid, 0)
                .findViewById(R.id.tv_proxy_app_label)).getText().toString());
        // Tapping a grid entry opens the picker dialog.
        ServerListTest.row(grid, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppPickerDialog);
        RecyclerView picker = dialog.findViewById(R.id.rv_app_picker);
        // The picker lists every installed application, so its expected count comes from the
        // package manager rather than a fixed number.
        waitForAdapter(picker, picker.getContext().getPackageManager().getInstalledApplications(0).size());
        // The selected app comes first although its label sorts last.
        assertEquals("Zeta", label(picker, 0));
        assertEquals("Alpha", label(picker, 1));

        // Row 1 is Alpha; tapping it adds Alpha before OK is pressed.
        ServerListTest.row(picker, 1).performClick();
        dialog.findViewById(R.id.tv_app_picker_ok).performClick();
        assertFalse(dialog.isShowing());
        // The file is read repeatedly until it mentions alpha; only then is the exact content
        // compared.
        TestApp.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                return FileUtils.readFileToString(apps, "utf-8").contains("alpha");
            }
        }, 10000);
        // The saved list becomes Zeta then Alpha; Gone, no longer installed, is not written back.
        assertEquals("[\"com.example.zeta\",\"com.example.alpha\"]", FileUtils.readFileToString(apps, "utf-8"));
        // The grid still shows two entries after the save.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void withoutListFileThePickerListsInstalledApps() {
        // No list file is written in this test, yet the wait passes only when the picker holds
        // every installed application.
        AppPickerDialog dialog = new AppPickerDialog(
                Robolectric.buildActivity(AppProxySettingActivity.class).setup().get());
        dialog.show();
        waitForAdapter((RecyclerView) dialog.findViewById(R.id.rv_app_picker),
                app.getPackageManager().getInstalledApplications(0).size());
    }
}
