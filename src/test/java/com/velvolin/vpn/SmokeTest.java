package com.velvolin.vpn;

import static org.junit.Assert.assertNotNull;

import com.velvolin.vpn.ui.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mainOpens() {
        TestApp.reset();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(com.orgvpn.R.id.view_pager));
    }
}
