package com.velvolin.vpn.config;

public class Constants {

    /**
     * Not final, so code elsewhere can reassign it at run time.
     */
    public static int BASE_CODE = 546;
}
