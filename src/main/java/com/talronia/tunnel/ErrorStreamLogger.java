/*
 * Thread that copies a process stream line by line into the error log under a given tag until end
 * of stream or a read failure, then closes the stream.
 */
package com.talronia.tunnel;

import com.velvolin.vpn.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 在指定进程中启动error stream logger，可在{@link com.velvolin.vpn.util.Logger}中查看日志，完成后不需要手动调用其他方法。
 */
class ErrorStreamLogger extends Thread {

  private InputStream stream = null;

  private String tag = null;

  public ErrorStreamLogger(InputStream stream, String tag) {
    this.stream = stream;
    this.tag = tag;
  }

  @Override
  public void run() {
    BufferedReader bf = new BufferedReader(new InputStreamReader(stream));
    String line = null;
    try {
      while ((line = bf.readLine()) != null) {
        Logger.error(tag, "error stream line: " + line);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
