/*
 * Checks the JSON that DnsConfigWriter writes in both modes. Global mode sends every query to two
 * remote servers over TCP through the local SOCKS port. China mode asks three local servers over
 * UDP, keeps the remote ones as alternatives and names the IP and domain list files. The write
 * helper runs first in each test and checks what both modes share, such as the bind address.
 */
package com.talronia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvolin.vpn.TestApp;
import com.velvolin.vpn.util.AppHolder;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DnsConfigWriterTest {

  private File dir;

  @Before
  public void setUp() {
    TestApp.reset();
    dir = AppHolder.getAppContext().getFilesDir();
  }

  private JSONObject write(boolean china) throws Exception {
    // writeConfig must return the file name it was given. The 1080 passed here is the SOCKS port
    // that reappears in Socks5Address.
    assertEquals("dns.conf", DnsConfigWriter.writeConfig(dir, "dns.conf", 1080, china));
    JSONObject config = new JSONObject(FileUtils.readFileToString(new File(dir, "dns.conf"), "utf-8"));
    assertEquals("127.0.0.1:1133", config.getString("BindAddress"));
    return config;
  }

  private static void assertServer(JSONObject s, String address, boolean throughSocks) throws Exception {
    assertEquals(address + ":53", s.getString("Address"));
    assertEquals(throughSocks ? "tcp" : "udp", s.getString("Protocol"));
    // optString yields "" when Socks5Address is absent, so a direct UDP server passes whether the
    // key is missing or empty.
    assertEquals(throughSocks ? "127.0.0.1:1080" : "", s.optString("Socks5Address"));
  }

  @Test
  public void globalModeResolvesOnlyRemotelyThroughSocks() throws Exception {
    JSONObject config = write(false);
    JSONArray primary = config.getJSONArray("PrimaryDNS");
    assertEquals(2, primary.length());
    assertServer(primary.getJSONObject(0), "8.8.8.8", true);
    assertServer(primary.getJSONObject(1), "208.67.222.222", true);
    assertTrue(config.getBoolean("OnlyPrimaryDNS"));
    // Global mode must write neither an AlternativeDNS list nor an IPNetworkFile entry.
    assertFalse(config.has("AlternativeDNS"));
    assertFalse(config.has("IPNetworkFile"));
  }

  @Test
  public void chinaModeUsesLocalServersFirstAndRemoteAsAlternative() throws Exception {
    JSONObject config = write(true);
    JSONArray primary = config.getJSONArray("PrimaryDNS");
    assertEquals(3, primary.length());
    // Only the first and last of the three local servers are compared; the middle one is counted
    // but not checked.
    assertServer(primary.getJSONObject(0), "119.29.29.29", false);
    assertServer(primary.getJSONObject(2), "180.168.255.118", false);
    JSONArray alternative = config.getJSONArray("AlternativeDNS");
    assertEquals(2, alternative.length());
    assertServer(alternative.getJSONObject(0), "8.8.8.8", true);
    assertEquals("china_ip_list.txt", config.getString("IPNetworkFile"));
    assertEquals("gfwlist.txt", config.getString("DomainFile"));
    // optBoolean reads a missing key as false, so the flag may be either absent or false.
    assertFalse(config.optBoolean("OnlyPrimaryDNS"));
  }
}
