/*
 * Receives transmit and receive totals from another process over a local socket at files/stat_path
 * and passes them to TrafficStats. A Timer calls refreshRates every second from the start of run.
 * Each connection must send 16 bytes and gets a single 0 byte back once the totals are recorded.
 * Bind and accept failures retry through retryBind with a growing delay and report TRAFFIC_ERROR
 * after too many. shutdown stops the timer and the server.
 */
package com.talronia.tunnel;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class  TrafficStatThread extends Thread {

  private StatusCallback callback = null;

  private File statPath = null;

  private Timer timer = null;

  private boolean scheduled = false;

  private volatile boolean running = true;

  private volatile LocalServerSocket serverSocket = null;

  private volatile int failCount = 0;

  public TrafficStatThread(StatusCallback callback) {
    this.callback = callback;
    statPath = new File(AppHolder.getAppContext().getFilesDir(),  "stat_path");
  }

  @Override
  public void run() {
    scheduleTraffic();
    bindAndAccept();
  }

  public synchronized void shutdown() {
    running = false;
    // Closing the socket unblocks accept; retryBind then sees running as false, ending the loop.
    closeServerSocket();
    if (timer != null) {
      timer.cancel();
      timer = null;
      scheduled = false;
    }
  }

  private synchronized void closeServerSocket() {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      serverSocket = null;
    }
  }

  private void bindAndAccept() {
    // A socket file left at this path would make the bind fail, so it is deleted first.
    statPath.delete();
    LocalSocket ls = new LocalSocket();
    try {
      ls.bind(new LocalSocketAddress(statPath.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
      serverSocket = new LocalServerSocket(ls.getFileDescriptor());
    } catch (IOException e) {
      Logger.error("TrafficThread", "unable to bind", e);
      try {
        ls.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      retryBind();
      return;
    }
    // One worker, so the TrafficStats updates are applied one at a time.
    ExecutorService executor = Executors.newFixedThreadPool(1);
    while (running) {
      try {
        final LocalSocket client = serverSocket.accept();
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              InputStream istream = client.getInputStream();
              OutputStream ostream = client.getOutputStream();
              byte[] buf = new byte[16];
              // One read must return exactly 16 bytes; a shorter read or end of stream is rejected
              // with no reply, and the totals stay unchanged.
              if (istream.read(buf) != 16) {
                throw new IOException("unexpected traffic stat length");
              }
              ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
              // The transmit total is bytes 0–7 and the receive total is bytes 8–15, least
              // significant byte first; bytes 00 04 followed by six zeros give tx = 1024.
              long tx = bb.getLong(0);
              long rx = bb.getLong(8);
              TrafficStats.update(tx, rx);
              // 告诉对方我们收到了信息
              ostream.write(0);
              // 关闭socket
              istream.close();
              ostream.close();
            } catch (IOException e) {
              e.printStackTrace();
              Logger.error("TrafficThread", "error when receive traffic stat", e);
            } finally {
              try {
                client.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        });
      } catch (IOException e) {
        Logger.error("TrafficThread", "error when accept socket", e);
        // An accept failure closes this round's socket and pool; retryBind then binds again, or
        // ends the thread if running is false.
        closeServerSocket();
        executor.shutdown();
        retryBind();
        return;
      }
    }
    executor.shutdown();
    // Reached when running is seen false between accepts; shutdown may already have closed the
    // socket, which the null check tolerates.
    closeServerSocket();
  }

  private void retryBind() {
    try {
      // 等待一会再说
      int timeout = 500;
      // Waits 500 ms at failCount 0 up to 1500 ms at 5. failCount only rises, so once it is 6 the
      // next failure waits 1700 ms and reports TRAFFIC_ERROR instead of binding again.
      timeout += 200 * failCount;
      sleep(timeout);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // 如果干活的标志没撤销，那就接着干
    if (running) {
      if (failCount > 5) {
        if (callback != null) {
          callback.report(MessageCodes.TRAFFIC_ERROR, null);
        }
      } else {
        // 次数+1
        failCount++;
        // 给你个机会吧
        bindAndAccept();
      }
    }
  }

  private synchronized void scheduleTraffic() {
    // The flag stops a second call from adding another task, and checking running stops a call
    // after shutdown from restarting the timer.
    if (!scheduled && running) {
      if (timer == null) {
        timer = new Timer();
      }
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          TrafficStats.refreshRates();
        }
      }, 0, 1000);
      scheduled = true;
    }
  }

}
