/*
 * Read-only pair of strings. No code here sets them, so both stay null unless filled from outside.
 */
package com.velvolin.vpn.bean;

/**
 * 服务器应答：data 为加密数据，key 为加密的密钥
 */
public class ResponseResult {

    private String data;
    private String key;

    public String getData() {
        return data;
    }

    public String getKey() {
        return key;
    }
}
