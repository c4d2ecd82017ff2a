/*
 * Read-only holder for a version record. No code here sets its fields, so they stay null or 0
 * unless filled from outside, such as by a JSON parser.
 */
package com.velvolin.vpn.bean;

/**
 * 版本信息（解密后的 JSON）：vc 版本号，desc 更新说明，url 下载地址
 */
public class NewVersion {

    private int vc;
    private String desc;
    private String url;

    public int getVc() {
        return vc;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
