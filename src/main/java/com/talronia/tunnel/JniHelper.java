/*
 * Process and descriptor plumbing in plain Java. terminate signals a child process and waitFor
 * polls its exit status until a deadline. close hands a raw descriptor number to
 * ParcelFileDescriptor so that closing the wrapper releases it. sendFd passes a descriptor over a
 * filesystem Unix socket and treats any one-byte reply as success.
 */
package com.talronia.tunnel;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import com.velvolin.vpn.util.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 进程与文件描述符的辅助方法（纯 Java 实现）
 */
public class JniHelper {

  /**
   * 向进程发送 SIGTERM（pid 取自 Android 进程对象的 pid 字段）
   */
  public static void terminate(Process process) throws Exception {
    // The pid is read by reflection from the concrete Process class; if that class has no such
    // field, NoSuchFieldException reaches the caller.
    Field field = process.getClass().getDeclaredField("pid");
    field.setAccessible(true);
    android.os.Process.sendSignal(field.getInt(process), 15);
  }

  /**
   * 最多等待 timeoutMs 毫秒，返回进程是否已退出
   */
  public static boolean waitFor(Process process, long timeoutMs) throws InterruptedException {
    // This polls rather than blocks, because exitValue throws while the process runs. Each miss
    // sleeps 10 ms, so a timeoutMs of 50 gives about five checks, and 0 still checks once before
    // returning false.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      try {
        process.exitValue();
        return true;
      } catch (IllegalThreadStateException e) {
        if (System.currentTimeMillis() >= deadline) {
          return false;
        }
        Thread.sleep(10);
      }
    }
  }

  /**
   * 关闭本进程中的文件描述符
   */
  public static void close(int fd) {
    try {
      // adoptFd takes ownership of the number, so closing the wrapper closes the descriptor
      // itself.
      ParcelFileDescriptor.adoptFd(fd).close();
    } catch (Exception e) {
      Logger.error("JniHelper", "close fd " + fd + " failed", e);
    }
  }

  /**
   * 通过文件系统上的本地 socket 发送 fd：附带 fd 写一个字节，再读一个字节的回复
   *
   * @return 成功为 0，失败为 -1
   */
  public static int sendFd(int fd, String path) {
    LocalSocket socket = new LocalSocket();
    ParcelFileDescriptor dup = null;
    try {
      socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
      // fromFd works on a duplicate, so closing dup in finally leaves the caller's fd open.
      dup = ParcelFileDescriptor.fromFd(fd);
      socket.setFileDescriptorsForSend(new FileDescriptor[]{dup.getFileDescriptor()});
      // The descriptor travels as ancillary data with this single byte, so nothing carries it
      // until a write happens.
      socket.getOutputStream().write(1);
      // End of stream means the peer closed without replying, which is reported as -1; any byte
      // value counts as success.
      return socket.getInputStream().read() == -1 ? -1 : 0;
    } catch (Exception e) {
      Logger.error("JniHelper", "send fd to " + path + " failed", e);
      return -1;
    } finally {
      try {
        if (dup != null) {
          dup.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
