/*
 * Holds the transmit and receive totals pushed by update and the per-second rates computed by
 * refreshRates, and broadcasts both after each call. update records new totals and marks them
 * dirty. Each timer tick turns the growth since the last tick into rates or, when nothing arrived,
 * drops the rates to zero.
 */
package com.talronia.tunnel;

import android.content.Intent;

import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.ByteFormatter;
import com.velvolin.vpn.util.Logger;

/**
 * Static state written from the stat worker and the timer thread under the class lock.
 */
public class TrafficStats {

  // 流量是否正在产生
  private static volatile boolean dirty = true;

  // 上传流量的比率
  public static long txRate = 0;

  // 下载流量的比率
  public static long rxRate = 0;

  // 总上传流量
  private static long txTotal = 0;

  // 总下载流量
  private static long rxTotal = 0;

  // 最后一次记录的上传流量
  private static long lastTxTotal = 0;

  // 最后一次记录的下载流量
  private static long lastRxTotal = 0;

  // 最后一次计数时间
  private static long lastTime = 0;

  static {
    dirty = true;
  }

  /**
   * 收到新流量统计数据时更新此对象
   */
  public static synchronized void update(long tx, long rx) {
    if (txTotal != tx) {
      txTotal = tx;
      Logger.info("发送：" + ByteFormatter.format(txTotal));
      dirty = true;
    }
    if (rxTotal != rx) {
      rxTotal = rx;
      Logger.info("接收：" + ByteFormatter.format(rxTotal));
      dirty = true;
    }
    broadcastStats();
  }

  /**
   * 更新流量状态并广播
   */
  public static synchronized boolean refreshRates() {
    boolean changed = false;
    long now = System.currentTimeMillis();
    long diff = now - lastTime;
    if (diff != 0) {
      if (dirty) {
        // Rates are bytes per second over the elapsed milliseconds: txTotal 5000, lastTxTotal 3000
        // and diff 2000 give txRate 1000. On the first tick lastTime is 0, so diff spans the whole
        // epoch and the rates come out near zero.
        txRate = ((txTotal - lastTxTotal) * 1000) / diff;
        rxRate = ((rxTotal - lastRxTotal) * 1000) / diff;
        lastTxTotal = txTotal;
        lastRxTotal = rxTotal;
        dirty = false;
        changed = true;
      } else {
        if (txRate != 0) {
          txRate = 0;
          changed = true;
        }
        if (rxRate != 0) {
          rxRate = 0;
          changed = true;
        }
      }
      lastTime = now;
      broadcastStats();
    }
    // True when the rates were recomputed or reset to zero; the timer caller ignores it.
    return changed;
  }

  /**
   * 广播通知
   */
  public static void broadcastStats() {
    Intent intent = new Intent();
    // 定义Intent的Action和数据
    intent.setAction("com.velvolin.vpn.action.Traffic");
    intent.putExtra("txRate", txRate);
    intent.putExtra("rxRate", rxRate);
    intent.putExtra("txTotal", txTotal);
    intent.putExtra("rxTotal", rxTotal);
    // dxTotal is the traffic in both directions since the last rate tick, for example 2000 bytes
    // sent plus 500 bytes received gives 2500.
    intent.putExtra("dxTotal", txTotal - lastTxTotal + rxTotal - lastRxTotal);
    AppHolder.getAppContext().sendBroadcast(intent);
    if ((txTotal - lastTxTotal) < 0 || (rxTotal - lastRxTotal) < 0) {
      Logger.error("流量差值计算有点问题啊");
    }
  }

}
