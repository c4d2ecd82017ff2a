/*
 * Holds one shared static int, PRIZE_BOX_STATE, which is not final.
 */
package com.velvolin.vpn.config;

public class Constants {

    public static int PRIZE_BOX_STATE = 546;
}
