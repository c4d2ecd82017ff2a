/*
 * Integer codes for StatusCallback.report; VPN_ERROR and TRAFFIC_ERROR are sent after repeated
 * socket failures.
 */
package com.talronia.tunnel;

class MessageCodes {

  public static int VPN_ERROR = 1000;

  public static int TRAFFIC_ERROR = 1001;

  public static int CODE_2001 = 2001;
  public static int CODE_2002 = 2002;
  public static int CODE_2003 = 2003;
  public static int CODE_2004 = 2004;
  public static int CODE_2005 = 2005;
  public static int CODE_2006 = 2006;
}
