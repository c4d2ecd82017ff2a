/*
 * Calls InetAddress.parseNumericAddress through reflection and returns its result. It returns
 * null, after logging, when the method is missing or inaccessible or when it throws; a host name
 * instead of a literal, for example, arrives wrapped in InvocationTargetException.
 */
package com.talronia.tunnel;

import com.velvolin.vpn.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

class NumericAddressParser {

  public static InetAddress parse(String address) {
    InetAddress ret = null;
    try {
      Method method = InetAddress.class.getMethod("parseNumericAddress", String.class);
      ret = (InetAddress) method.invoke(null, address);
    } catch (NoSuchMethodException e) {
      Logger.error("NetworkUtil", "InetAddress class has no parseNumericAddress method", e);
    } catch (IllegalAccessException e) {
      Logger.error("NetworkUtil", "InetAddress class has no parseNumericAddress method", e);
    } catch (InvocationTargetException e) {
      Logger.error("NetworkUtil", "InetAddress class has no parseNumericAddress method", e);
    }
    return ret;
  }

}
