/*
 * Single-method callback interface with no arguments and no result.
 */
package com.velvolin.vpn.ui.listener;

public interface Callback {

  public void run();

}
