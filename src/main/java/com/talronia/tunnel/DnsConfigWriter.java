/*
 * Builds a JSON configuration for a local DNS forwarder, writes it through FileUtil to the given
 * directory and returns the name it was given. A fixed remote server list is sent over TCP through
 * the local SOCKS5 port, and a fixed local list goes over plain UDP. enableChinaIP makes the local
 * list primary with the remote list as the alternative; otherwise the remote list is the only
 * primary. Every address passes through bracketIpv6 before a port is appended.
 */
package com.talronia.tunnel;

import android.text.TextUtils;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsConfigWriter {

  /**
   * 生成dns转发配置文件，并返回文件名（相对路径）
   */
  public static String writeConfig(File path, String name, int socksPort, boolean enableChinaIP) {
    JSONObject config = new JSONObject();
    try {
      int dnsToSocksPort = socksPort + 53;
      config.put("BindAddress", "127.0.0.1:" + dnsToSocksPort)
        .put("RedirectIPv6Record", true)
        .put("DomainBase64Decode", true)
        .put("MinimumTTL", 3600)
        .put("CacheSize", 4096);
      /**
       构造可用的国外ip
       */
      JSONArray remoteDnsArray = new JSONArray();
      String remoteServerList = "8.8.8.8,208.67.222.222";
      String[] remoteServers = remoteServerList.split(",");
      for (int i = 0; i < remoteServers.length; i++) {
        String server = remoteServers[i];
        if (!TextUtils.isEmpty(server)) {
          // Names follow the position in the list rather than the count of servers added, so a
          // skipped empty entry leaves a gap in the numbering.
          remoteDnsArray.put(
            buildDnsServer("remote-" + (i + 1), bracketIpv6(server.trim()), socksPort, true));
        }
      }
      /**
       构造可用的国内ip
       */
      String localServerList = "119.29.29.29,114.114.114.114,180.168.255.118";
      JSONArray localDnsArray = new JSONArray();
      String[] localServers = localServerList.split(",");
      for (int i = 0; i < localServers.length; i++) {
        String server = localServers[i];
        if (!TextUtils.isEmpty(server)) {
          localDnsArray
            .put(buildDnsServer("local-" + (i + 1), bracketIpv6(server.trim()), socksPort, false));
        }
      }
      /**
       如果使用中国模式
       */
      if (enableChinaIP) {
        config.put("IPNetworkFile", "china_ip_list.txt");
        config.put("DomainFile", "gfwlist.txt");
        config.put("DomainBase64Decode", true);
        // Local servers answer first here and remote ones are the alternative; the two files are
        // only named in the config.
        config.put("AlternativeDNS", remoteDnsArray);
        config.put("PrimaryDNS", localDnsArray);
      } else {
        // 使用全局模式
        config.put("PrimaryDNS", remoteDnsArray);
        config.put("OnlyPrimaryDNS", true);
      }
    } catch (JSONException e) {
      // On a JSON error the config is still written with the keys added so far, and the name is
      // still returned.
      e.printStackTrace();
    }
    File file = new File(path, name);
    FileUtil.writeFile(file, config.toString());
    return name;
  }

  /**
   * IPv6 literals get brackets so that appending ':53' yields host:port, for example '::1' becomes
   * '[::1]:53'; when the parser returns null the input comes back unchanged.
   */
  private static String bracketIpv6(String address) {
    InetAddress a = NumericAddressParser.parse(address);
    if (a != null) {
      if (a instanceof Inet6Address) {
        address = "[" + address + "]";
      }
    }
    return address;
  }

  private static JSONObject buildDnsServer(String name, String address, int socks5Port,
    boolean useTcp) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("Name", name)
        .put("Address", address + ":53")
        .put("Timeout", 6)
        .put("EDNSClientSubnet", new JSONObject().put("Policy", "disable"));
      if (useTcp) {
        obj.put("Protocol", "tcp").put("Socks5Address", "127.0.0.1:" + socks5Port);
      } else {
        obj.put("Protocol", "udp");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj;
  }
}
