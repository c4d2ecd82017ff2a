package com.velvolin.vpn.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.ui.activity.MainActivity;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.PrefUtils;
import com.orgvpn.R;
import com.talronia.tunnel.DnsConfigWriter;
import com.talronia.tunnel.GuardedProcess;
import com.talronia.tunnel.JniHelper;
import com.talronia.tunnel.ProtectServer;
import com.talronia.tunnel.StatusCallback;
import com.talronia.tunnel.ThreadRunner;
import com.talronia.tunnel.TrafficStatThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * SocksService 和隧道连接的核心类
 */
public class SockService extends VpnService implements StatusCallback {

    /**
     * Held by the service until stopVpn closes it and sets it to null.
     */
    private ParcelFileDescriptor vpnInterface;
    private ProtectServer protectServer;
    private GuardedProcess ovsProcess, dnsProcess, tunProcess;
    private TrafficStatThread trafficStatThread;

    // 服务
    private SockService serviceInstance;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * 默认参数
     */
    private int socksPort = 8639;//sock本地端口
    private int tcpTimeout = 600;//tcp 连接超时时确定
    /**
     * Set true only when a start path runs to its end without an early return or exception; every
     * failure path and stopVpn set it false.
     */
    private boolean running = false;//是否运行
    private boolean bypassLanChina = false; //绕过 国内 lan主机
    /**
     * Becomes true only when the per-app list file exists; stopVpn resets it.
     */
    private boolean perAppProxy = false; //是否进行app代理
    private SShost currentHost; //当前加速的服务器信息

    // ISocksService.Stub的实现
    private final ISocksService.Stub binder = new ISocksService.Stub() {

        @Override
        public void reconnect(SShost host) throws RemoteException {
            restartVpn(host);
        }

        @Override
        public void connect(SShost host) throws RemoteException {
            startVpn(host);
        }

        @Override
        public void disconnect() throws RemoteException {
            stopVpn();
        }

        @Override
        public void setConfig(int locPort, long timeout, boolean bypassLanChina, float rxRate, double dxPrice, String socksConfig) throws RemoteException {

        }

        @Override
        public boolean isRunning() throws RemoteException {
            return SockService.this.isRunning();
        }

        @Override
        public SShost getCurrentHost() throws RemoteException {
            // Returns the last host given to startSocksProcess; stopVpn does not clear it.
            return currentHost;
        }

        @Override
        public boolean isPerAppProxyEnabled() throws RemoteException {
            return perAppProxy;
        }

        @Override
        public void cancelNotification() throws RemoteException {
            stopForegroundNotification();
        }

        @Override
        public void updateNotification(String speed, String alltraffic) throws RemoteException {
            showNotification(speed, alltraffic);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("SockService create");
        serviceInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent with action "stop" disconnects. Any other start just keeps the service
        // alive, and START_STICKY asks the system to recreate the service after it is killed.
        if (intent != null && "stop".equals(intent.getAction())) {
            try {
                binder.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("on bind,intent = " + intent.toString());
        // Only binds carrying this action receive the ISocksService binder; every other bind goes
        // to VpnService's own onBind.
        if (intent != null && "com.velvolin.ACTION.ORGANIC_SOCKS_SERVICE".equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        Logger.warn("on revoke");
        // VPN 权限被撤销
        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent("com.velvolin.action.STOP_VPN_FROM_SERVICE"));
                stopVpn();
                stopSelf();
            }
        });
    }

    private void startSocksProcess(SShost host) throws IOException {
        currentHost = host;
        Logger.info(host.toString());

        String ip = host.getSs_ip();
        String port = host.getSs_port();
        String pass = host.getSs_pwd();
        String method = host.getSs_encry();

        // The stored password is passed through scramblePassword before it is given to the socks
        // client as -k.
        pass = scramblePassword(pass);

        List<String> commands = new ArrayList<>();
        commands.add(getApplicationInfo().nativeLibraryDir + "/libovs.so");
        commands.add("-V");
        commands.add("-u");
        commands.add("-b");
        commands.add("127.0.0.1");
        commands.add("-s");
        commands.add(ip);
        commands.add("-p");
        commands.add(port);
        commands.add("-l");
        commands.add(String.valueOf(socksPort));
        commands.add("-k");
        commands.add(pass);
        commands.add("-m");
        commands.add(method);
        commands.add("-t");
        commands.add(String.valueOf(tcpTimeout));

        // The ACL file argument is added only while bypassLanChina is set; DnsConfigWriter
        // receives the same flag.
        if (bypassLanChina) {
            commands.add("--acl");
            commands.add(getApplicationContext().getFilesDir().getAbsolutePath() + "/bypass-lan-china.acl");
        }

        // The socks client is started without a restart callback, unlike the tunnel process.
        ovsProcess = new GuardedProcess(commands.toArray(new String[0])).start(null);
    }

    // Code to scramble and descramble passwords
    private byte fromHexDigit(byte value) {
        // Maps an ASCII hex digit to its value 0–15. Any other byte becomes 0, so non-hex
        // characters parse as zero nibbles.
        if ((0x30 <= value && value <= 0x39))   // '0'~'9'
            return (byte) (value - 0x30);
        if ((0x61 <= value && value <= 0x66))   // 'a'~'f'
            return (byte) (value - 0x61 + 0x0a);
        if ((0x41 <= value && value <= 0x46))   // 'A'~'F'
            return (byte) (value - 0x41 + 0x0a);
        return 0;
    }

    /**
     * Inverse of fromHexDigit for 0–15, always producing lowercase; values outside that range give
     * byte 0.
     */
    private byte toHexDigit(byte value) {
        if ((0x00 <= value && value <= 0x09))
            return (byte) (0x30 + value);
        if ((0x0a <= value && value <= 0x0f))
            return (byte) (0x61 + value - 0x0a);    // lower case 'a'~'f'
        return 0;
    }

    private int parseHexByte(byte upper, byte lower) {
        // Example: 'a' and '3' give (10 << 4) | 3 = 0xa3 = 163; the mask keeps the result in
        // 0–255.
        return ((fromHexDigit(upper) << 4) | fromHexDigit(lower)) & 0xFF;
    }

    private void writeHexByte(byte value, byte[] buffer, int offset) {
        // Writes the high nibble, then the low nibble. The & 0x0F drops the sign extension a
        // negative byte gets from the shift.
        buffer[offset] = toHexDigit((byte) (((value >> 4) & 0x0F)));
        buffer[offset + 1] = toHexDigit((byte) (value & 0x0f));
    }

    /**
     * 使用这个函数对密码进行加密和解密
     *
     * @param password
     * @return 返回加密后的密码
     */
    private String scramblePassword(String password) {
        // The key changes every 10 seconds: milliseconds are divided by 10000 and multiplied by
        // 10, and the int cast keeps only the low 32 bits. The result therefore depends on the
        // clock when the process is started.
        int key = (int) (System.currentTimeMillis() / 10000 * 10);
        final byte[] bytes = password.getBytes();
        // Passwords shorter than 8 bytes are returned unchanged. For longer ones only the first 8
        // characters are rewritten, and the rest are kept as they are.
        if (bytes.length < 8) {
            return password;
        }

        // The first 8 characters are read as a big-endian 32-bit number; for example "0a1b2c3d…"
        // gives 0x0a1b2c3d before the XOR.
        int num = parseHexByte(bytes[0], bytes[1]) << 24;
        num |= parseHexByte(bytes[2], bytes[3]) << 16;
        num |= parseHexByte(bytes[4], bytes[5]) << 8;
        num |= parseHexByte(bytes[6], bytes[7]);
        num ^= key;

        // The result is written back as lowercase hex into the same 8 positions. Because XOR is
        // its own inverse, applying the same key again restores the original digits.
        writeHexByte((byte) ((num >>> 24) & 0xFF), bytes, 0);
        writeHexByte((byte) ((num >>> 16) & 0xFF), bytes, 2);
        writeHexByte((byte) ((num >>> 8) & 0xFF), bytes, 4);
        writeHexByte((byte) (num & 0xFF), bytes, 6);

        return new String(bytes);
    }

    private void startDnsProcess() throws IOException {
        // The helper gets the path of the config file that writeConfig wrote into the files
        // directory.
        String configFilename = DnsConfigWriter.writeConfig(getFilesDir(), "ovdns.conf", socksPort, bypassLanChina);
        dnsProcess = new GuardedProcess(new String[]{
                getApplicationInfo().nativeLibraryDir + "/libovo.so",
                "-c",
                configFilename,
                "-V"
        }).start(null);
    }

    /**
     * 建立VPN通道的核心方法
     *
     * @return 如果VPN启动起来了，返回true
     * @throws IOException
     */
    private boolean establishTunnel() throws IOException {
        String netAddr = String.format(Locale.ENGLISH, "26.26.26.%s", "1");
        String netifAddr = String.format(Locale.ENGLISH, "26.26.26.%s", "2");
        Builder builder = new Builder();
        builder.setSession("orgvpn")
                .setMtu(1500) //设置mtu
                .addAddress(netAddr, 24)//设置ip和mask
                .addDnsServer("8.8.8.8");//设置dns

        //设置代理请求的路由
        Set<String> privateSets = new HashSet<>();
        // Routes come from the bypass_private_route array. Only entries that split into exactly
        // address and prefix on "/" are added; anything else is skipped silently.
        Resources resources = AppHolder.getAppContext().getResources();
        if (resources != null) {
            Collections.addAll(privateSets, resources.getStringArray(R.array.bypass_private_route));
        }
        if (null != privateSets) {
            StringBuilder buff = new StringBuilder();
            for (String cidr : privateSets) {
                String[] route = cidr.split("/");
                if (2 == route.length) {
                    //当虚拟网络接口路由被分配了指定的ip对象范围内的数据时，
                    // 则将数据资源混入该虚拟网络接口
                    buff.append(route[0]+",");
                    builder.addRoute(route[0], Integer.valueOf(route[1]));
                }
            }
            // 所有在这里绕过和添加的路由
            Logger.info("添加的routes为："+buff.toString().substring(0,buff.lastIndexOf(",")));
        } else {
            // 所有流量都要经过这个tunfd
            builder.addRoute("0.0.0.0", 0);
            // 所有在这里绕过和添加的路由
            Logger.info("添加的routes为： null");
        }

        // 按App代理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && PrefUtils.getBoolean(AppHolder.getAppContext(), "proxy_by_app", false)) {
            Logger.info("代理模式：App代理");
            File file = new File(getFilesDir(), "proxy_apps.txt");
            if (file.exists()) {
                perAppProxy = true;
                // 读取需要代理的App列表
                String json = FileUtils.readFileToString(file, "utf-8");
                Gson gson = new Gson();
                ArrayList<String> proxyApps = gson.fromJson(json, new ArrayList<String>().getClass());
                if (null != proxyApps && proxyApps.size() > 0) {
                    StringBuilder sbProxyApps = new StringBuilder();
                    for (String packageName : proxyApps) {
                        try {
                            // A package that is not installed throws NameNotFoundException. It is
                            // skipped, and the remaining packages are still added.
                            builder.addAllowedApplication(packageName);
                            sbProxyApps.append(packageName + "\t");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.info("被代理app："+sbProxyApps.toString());
                }
            }
        } else {
            Logger.info("代理模式：全局代理");
        }
        // establish() returns null when the VPN has not been prepared or permission was revoked,
        // and that makes the whole start fail.
        vpnInterface = builder.establish();
        if (vpnInterface == null) {
            Logger.error("builder.establish() 失败");
            return false;
        }

        // The descriptor stays owned by vpnInterface. Its number goes to the tunnel on the command
        // line, and sendTunFd also sends it over the "sock_path" socket in the files directory.
        final int fd = vpnInterface.getFd();

        String[] commands = new String[]{getApplicationInfo().nativeLibraryDir + "/libovt.so",
                "--netif-ipaddr", netifAddr,
                "--netif-netmask", "255.255.255.0",
                "--socks-server-addr", "127.0.0.1:" + socksPort,
                "--tunfd", String.valueOf(fd),
                "--tunmtu", String.valueOf(1500),
                "--sock-path", "sock_path",
                "--loglevel", "3",
                "--enable-udprelay",
                "--dnsgw", String.format(Locale.ENGLISH, "%s:%d", "127.0.0.1", socksPort + 53),
        };

        // 进程重启时重新发送 tun fd
        tunProcess = new GuardedProcess(commands).start(new GuardedProcess.RestartCallback() {
            @Override
            public void onRestart() {
                boolean sendfdSuccess = sendTunFd(fd);
                if (!sendfdSuccess) {
                    report(1000, "send fd failed onRestartCallback ");
                }
            }
        });
        // Whether the first send succeeds decides whether establishTunnel reports success.
        return sendTunFd(fd);
    }

    /**
     * 发送 tun fd
     *
     * @param fd
     * @return true发送成功
     */
    private boolean sendTunFd(int fd) {
        if (fd != -1) {
            // Makes up to four attempts, sleeping 1, 2, 3 and 4 seconds before each one, so it can
            // block for about 10 seconds. Here that happens inside a synchronized start method. A
            // descriptor of -1 fails at once.
            for (int i = 1; i < 5; i++) {
                try {
                    Thread.sleep(1000 * i);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // A result of -1 from sendFd counts as failure and leads to the next attempt.
                if (JniHelper.sendFd(fd, new File(getFilesDir(), "sock_path").getAbsolutePath()) != -1) {
                    Logger.warn("SocksService", "send fd to sock path successfully");
                    return true;
                }
            }
        }
        Logger.warn("SocksService", "send fd to sock path failed");
        return false;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        Logger.info("onDestroy");
        super.onDestroy();
    }

    /**
     * 关闭前台通知栏
     */
    public void stopForegroundNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
    }

    /**
     * 显示通知栏
     */
    public void showNotification(String speed, String alltraffic) {
        // 如果还没有通知Builder
        if (null == notificationBuilder) {
            // 点击通知栏关闭
            Intent intentClose = new Intent();
            intentClose.setAction("com.velvolin.action.STOP_VPN_FROM_NOTIFICATION");
            // Tapping the stop action sends the broadcast that OrganicReceiver handles with
            // stopFromNotification.
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(AppHolder.getAppContext(),
                    12345, intentClose, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(AppHolder.getAppContext())
                    .setWhen(0L)
                    // 添加通知栏上面的关闭按钮
                    .addAction(R.drawable.objectbox_stop, AppHolder.getAppContext().getString(R.string.notify_stop), stopPendingIntent)
                    .setColor(android.support.v4.content.ContextCompat.getColor(AppHolder.getAppContext(), R.color.colorNotification))
                    .setTicker(AppHolder.getAppContext().getString(R.string.forward_success))
                    .setShowWhen(false)
                    .setOngoing(true)
                    // 点击通知栏打开主界面
                    .setContentIntent(PendingIntent.getActivity(
                            AppHolder.getAppContext(),
                            0,
                            new Intent(AppHolder.getAppContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                            0))
                    // 设置icon
                    .setSmallIcon(R.drawable.ic_notify);
        }

        // Without a current host nothing is shown. A host exists only after startSocksProcess has
        // run.
        if (null != currentHost) {
            notificationBuilder.setContentTitle(currentHost.getCy_title() + " " + currentHost.getRgn_title() + " " + currentHost.getSs_title());
            notificationBuilder.setContentText(speed);
            // The fixed id 1001 makes each update replace the same notification.
            startForeground(1001, notificationBuilder.build());
        } else {
            Logger.error("selectIp not found");
        }
    }

    /**
     * Only the socks process is always replaced. The stats thread, protect server, DNS helper and
     * tunnel are reused when present and created only when their field is null.
     */
    public synchronized void restartVpn(SShost currentHost) {
        Logger.info("重新启动 VPN");
        running = false;
        //sock 代理
        if (ovsProcess != null) {
            ovsProcess.stop();
            ovsProcess = null;
        }
        try {
            // A non-null intent means user consent is still needed. The method returns with
            // running false and the old socks process already stopped.
            if (VpnService.prepare(this) != null) {
                // vpn服务需要准备
                Logger.warn("vpn service need prepare");
                return;
            }

            if (trafficStatThread == null) {
                trafficStatThread = new TrafficStatThread(null);
                trafficStatThread.start();
            }

            if (protectServer == null) {
                protectServer = new ProtectServer(serviceInstance, serviceInstance);
                protectServer.start();
            }

            if (dnsProcess == null) {
                startDnsProcess();
            }

            if (tunProcess == null) {
                // A tunnel is established only when no tunnel process exists; if that fails,
                // everything is torn down.
                boolean success = establishTunnel();
                if (!success) {
                    stopVpn();
                    return;
                }
            }

            startSocksProcess(currentHost);
        } catch (Exception e) {
            stopVpn();
            running = false;
            Log.e("SUCKIT", "SUCKIT", e);
            return;
        }
        running = true;
    }

    /**
     * 启动VPN服务 ：
     * (1)检查 VpnService.prepare()
     * (2)设置 TUN 和 socks服务的 process，并建立 Tunel
     * (3)将socks配置传递给 libovs.so，将 tun fd 传递给 libovt.so
     */
    public synchronized void startVpn(SShost currentHost) {
        Logger.info("启动VPN");
        try {
            // Starts from a clean state, then creates components in a fixed order: stats thread,
            // protect server, socks client, DNS helper, tunnel.
            stopVpn();
            if (VpnService.prepare(this) != null) {
                //vpn服务需要准备
                Logger.error("vpn service need prepare");
                return;
            }

            trafficStatThread = new TrafficStatThread(null);
            trafficStatThread.start();
            protectServer = new ProtectServer(serviceInstance, serviceInstance);
            protectServer.start();
            startSocksProcess(currentHost);

            startDnsProcess();
            boolean success = establishTunnel();

            if (!success) {
                stopVpn();
                return;
            }
        } catch (Exception e) {
            stopVpn();
            running = false;
            Log.e("SUCKIT", "SUCKIT", e);
            return;
        }
        running = true;
    }

    public synchronized void stopVpn() {

        Logger.info("stop vpn");
        // OrganicReceiver answers this broadcast by calling cancelNotification on the bound
        // service, which removes the foreground notification.
        Intent intent = new Intent();
        intent.setAction("com.velvolin.vpn.action.NOTIFICATION_CANCEL");
        AppHolder.getAppContext().sendBroadcast(intent);
        running = false;
        perAppProxy = false;
        // Teardown runs in this order: protect server, socks client, DNS helper, tunnel process,
        // interface, stats thread. Each field is set to null, so calling this again only resends
        // the broadcast and resets the flags.
        if (protectServer != null) {
            protectServer.shutdown();
            protectServer = null;
        }
        if (ovsProcess != null) {
            ovsProcess.stop();
            ovsProcess = null;
        }
        if (dnsProcess != null) {
            dnsProcess.stop();
            dnsProcess = null;
        }
        if (tunProcess != null) {
            tunProcess.stop();
            tunProcess = null;
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vpnInterface = null;
        }
        if (trafficStatThread != null) {
            trafficStatThread.shutdown();
            trafficStatThread = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void report(int code, String msg) {
        // The code and the message are only logged as a generic warning. Every report leads to a
        // disconnect, which runs on a ThreadRunner worker rather than on the thread that reported.
        Logger.warn("SocksService", "on error");
        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    binder.disconnect();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
