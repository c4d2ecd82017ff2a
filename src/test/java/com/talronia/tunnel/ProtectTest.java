/*
 * Exercises the two Unix-domain socket endpoints of the tunnel. ProtectServer receives a socket
 * descriptor as ancillary data and answers with one byte saying whether the VPN service protected
 * it. TrafficStatThread takes a 16-byte counter report on stat_path, and after shutdown it must
 * leave no worker thread running. setUp waits for the protect socket file before any request is
 * sent, and tearDown shuts the server down after each test.
 */
package com.talronia.tunnel;

import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.orgvpn.device.Device;
import com.orgvpn.device.ShadowDeviceVpnService;
import com.velvolin.vpn.TestApp;
import com.velvolin.vpn.service.SockService;
import com.velvolin.vpn.util.AppHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * ss-local's requests on protect_path, to the ProtectServer started as SockService does.
 * Names are short: the socket's path under Robolectric's data dir must stay within 107 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectTest {

  private ProtectServer server;

  private File protectPath;

  @Before
  public void setUp() {
    TestApp.reset();
    Device.install();
    SockService service = Robolectric.buildService(SockService.class).create().get();
    protectPath = new File(AppHolder.getAppContext().getFilesDir(), "protect_path");
    server = new ProtectServer(service, service);
    server.start();
    // The socket file exists only once the server has bound, so waiting for it keeps the first
    // connect from failing.
    TestApp.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return protectPath.exists();
      }
    }, 5000);
  }

  @After
  public void tearDown() {
    server.shutdown();
  }

  /** Sends one byte, with the descriptor in ancillary data when there is one; returns the reply. */
  private int request(FileDescriptor fd) throws Exception {
    // Each request uses its own connection, which is closed in finally whether or not a reply came
    // back.
    LocalSocket ss = new LocalSocket();
    try {
      ss.connect(new LocalSocketAddress(protectPath.getAbsolutePath(),
        LocalSocketAddress.Namespace.FILESYSTEM));
      if (fd != null) {
        // The descriptor goes out as ancillary data with the next write, so it travels together
        // with the single request byte.
        ss.setFileDescriptorsForSend(new FileDescriptor[]{fd});
      }
      ss.getOutputStream().write(1);
      // read returns the reply byte, or -1 when the server closes the connection without
      // answering.
      return ss.getInputStream().read();
    } finally {
      ss.close();
    }
  }

  @Test
  public void protect() throws Exception {
    SocketChannel socket = SocketChannel.open();
    // SocketChannel does not expose its descriptor publicly, so it is fetched through the
    // JDK-internal SelChImpl interface. The private int field fd then gives the number that the
    // VPN service records.
    FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl")
      .getMethod("getFD").invoke(socket);
    Field number = FileDescriptor.class.getDeclaredField("fd");
    number.setAccessible(true);

    assertEquals(0, request(fd));
    // The shadow keeps every protected descriptor number, so exactly one protect call, for this
    // socket's number, must have happened.
    assertEquals(Collections.singletonList(number.getInt(fd)),
      ShadowDeviceVpnService.getProtectedFds());

    // No descriptor: no reply, the connection is just closed.
    assertEquals(-1, request(null));
    // protect refused: 1.
    ShadowDeviceVpnService.setProtectResult(false);
    assertEquals(1, request(fd));
    socket.close();
  }

  /** tun2socks' counters on stat_path, then stop: the thread that took them ends too. */
  @Test
  public void trafficWorkerEnds() throws Exception {
    // Threads that were alive before the worker started are excluded later, so only threads
    // created during this test count.
    final Set<Thread> before = Thread.getAllStackTraces().keySet();
    final File statPath = new File(AppHolder.getAppContext().getFilesDir(), "stat_path");
    TrafficStatThread stats = new TrafficStatThread(null);
    stats.start();
    // stat_path appears once the worker is listening.
    TestApp.idleUntil(() -> statPath.exists(), 5000);
    LocalSocket ss = new LocalSocket();
    ss.connect(new LocalSocketAddress(statPath.getAbsolutePath(),
      LocalSocketAddress.Namespace.FILESYSTEM));
    // Two little-endian 64-bit values, 16 bytes in all, make up one counter report, and the 0 byte
    // read back acknowledges it.
    ss.getOutputStream().write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
      .putLong(1500).putLong(600).array());
    assertEquals(0, ss.getInputStream().read());
    ss.close();
    stats.shutdown();
    TestApp.idleUntil(() -> {
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        // Executors' default thread factory names its threads pool-N-thread-M. The wait passes
        // only when every such thread created since the snapshot has ended.
        if (!before.contains(t) && t.getName().startsWith("pool-")) {
          return false;
        }
      }
      return true;
    }, 5000);
  }
}
