/*
 * Builds endpoint strings by joining each path onto BASE_URL or CLASSES_URL once, when the class
 * initializes. Reassigning a non-final field such as BASE_URL later does not update the strings
 * already derived from it.
 */
package com.velvolin.vpn.config;

public class ServerUrls {

    public static String  BASE_URL = "https://www.server.example";
    public static String ORGVPN_CONFIG_URL = BASE_URL + "/orgvpn_config";

    public static String UPDATE_INFO_URL = BASE_URL + "/get_update_info";

    public static final String CLASSES_URL = BASE_URL + "/classes";

    public static final String VERSION_UPDATE_URL = CLASSES_URL + "/VersionUpdate";

    public static final String FEEDBACK_URL = BASE_URL + "/feedback";

    public static String CONFIG_URL = CLASSES_URL + "/Config";

    public static String USER_URL = CLASSES_URL + "/User2";
}
