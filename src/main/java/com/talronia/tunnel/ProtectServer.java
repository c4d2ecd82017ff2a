/*
 * Serves a local socket at files/protect_path through which another process hands over socket
 * descriptors for the VPN service to protect. Each connection sends one byte carrying a descriptor
 * as ancillary data. A pool worker calls SockService.protect, replies 0 on success or 1 on
 * failure, and closes its copy of the descriptor. Bind and accept failures go to retryAccept,
 * which waits longer each time and finally reports VPN_ERROR.
 */
package com.talronia.tunnel;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.velvolin.vpn.service.SockService;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通过本地socket接收文件描述符，交给VPN服务进行protect并回复结果；多次绑定失败后通过回调报告错误。
 */
public class ProtectServer extends Thread {

  private final File protectPath;

  private final SockService service;

  private volatile LocalServerSocket serverSocket;

  private volatile boolean running;

  private volatile int failCount;

  private final StatusCallback callback;

  public ProtectServer(SockService service, StatusCallback callback) {
    this.service = service;
    this.callback = callback;
    this.running = true;
    this.failCount = 0;
    protectPath = new File(AppHolder.getAppContext().getFilesDir(),  "protect_path");
  }

  public void run() {
    acceptLoop();
  }

  /**
   * 停止服务
   */
  public void shutdown() {
    running = false;
    closeServerSocket();
  }

  /**
   * 接收程序数据
   */
  private void acceptLoop() {
    // delete file
    protectPath.delete();
    LocalSocket ls = new LocalSocket();
    try {
      ls.bind(new LocalSocketAddress(protectPath.getAbsolutePath(),
        LocalSocketAddress.Namespace.FILESYSTEM));
      serverSocket = new LocalServerSocket(ls.getFileDescriptor());
    } catch (IOException e) {
      e.printStackTrace();
      // 与本地端口绑定失败，稍后重新绑定
      Logger.error("VPNThread", "unable to bind", e);
      try {
        ls.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      retryAccept();
      return;
    }
    // 创建 了固定可重用线程的线程池
    ExecutorService executor = Executors.newFixedThreadPool(4);
    while (running) {
      try {
        // 返回此套接字的连接。
        final LocalSocket client = serverSocket.accept();
        // 为程序处理创建线程
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              // return 通过此套接字输入流
              InputStream istream = client.getInputStream();
              // 返回套接字的输出流
              OutputStream ostream = client.getOutputStream();
              // The descriptor arrives as ancillary data with this byte, so the read must come
              // before getAncillaryFileDescriptors.
              istream.read();
              // 返回在描述符上发送的数组，如果没有，则为null。
              FileDescriptor[] fds = client.getAncillaryFileDescriptors();
              if (fds == null || fds.length == 0) {
                // A connection without a descriptor gets no reply; the finally only closes it.
                return;
              }
              // 通过反射取得描述符的整数值
              int fd = (Integer) FileDescriptor.class.getDeclaredMethod("getInt$").invoke(fds[0]);
              // The finally passes the number to JniHelper.close whether protect returned or
              // threw.
              try {
                // 在保护TCP连接时使用
                if (service.protect(fd)) {
                  ostream.write(0);
                } else {
                  ostream.write(1);
                }
              } finally {
                // 对关闭描述符号进行处理。
                JniHelper.close(fd);
              }
              // 关闭流
              istream.close();
              ostream.close();
            } catch (InvocationTargetException e) {
              Logger.error("VPNThread", "error FileDescriptor class has no getInt$ method", e);
            } catch (IllegalAccessException e) {
              Logger.error("VPNThread", "error FileDescriptor class has no getInt$ method", e);
            } catch (NoSuchMethodException e) {
              Logger.error("VPNThread", "error FileDescriptor class has no getInt$ method", e);
            } catch (IOException e) {
              Logger.error("VPNThread", "error when protect socket", e);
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
        Logger.error("VPNThread", "error when accept socket", e);
        // An accept failure tears down this round's socket and pool; retryAccept then stops if
        // running is false, or else binds again.
        closeServerSocket();
        executor.shutdown();
        retryAccept();
        return;
      }
    }
    executor.shutdown();
  }

  /**
   * 绑定或接收失败后等待并重试
   */
  private void retryAccept() {
    try {
      // The delay is 500 + 200 × failCount ms, so 500 ms at count 0 and 1500 ms at count 5.
      // failCount only rises, so once it reaches 6 the next failure waits 1700 ms and reports
      // VPN_ERROR.
      int timeout = 500;
      timeout += 200 * failCount;
      sleep(timeout);
    } catch (InterruptedException e) {
      Logger.info("VPNThread", "exception", e);
    }
    if (running) {
      if (failCount > 5) {
        if (callback != null) {
          callback.report(MessageCodes.VPN_ERROR, null);
        }
      } else {
        failCount++;
        // The retry calls acceptLoop from here, so each retry runs one call level deeper on this
        // same thread.
        acceptLoop();
      }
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

}
