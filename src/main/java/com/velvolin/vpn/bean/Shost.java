/*
 * Plain data holder of nine String fields with cy_, rgn_ and ss_ prefixes, each behind a getter
 * and setter that do no checks. Every field starts null, so callers must handle null and empty
 * values themselves.
 */
package com.velvolin.vpn.bean;

public class Shost {

    private String cy_code;
    private String cy_title;
    private String rgn_title;
    private String ss_title;
    private String ss_ip;
    private String ss_pwd;
    /**
     * Kept as text like every other field, so a caller that needs a number must parse it and
     * handle malformed input.
     */
    private String ss_port;
    private String ss_encry;
    /**
     * Also stored as a String rather than a number.
     */
    private String ss_ping;

    public String getCy_code() {
        return cy_code;
    }

    public void setCy_code(String cy_code) {
        this.cy_code = cy_code;
    }

    public String getCy_title() {
        return cy_title;
    }

    public void setCy_title(String cy_title) {
        this.cy_title = cy_title;
    }

    public String getRgn_title() {
        return rgn_title;
    }

    public void setRgn_title(String rgn_title) {
        this.rgn_title = rgn_title;
    }

    public String getSs_title() {
        return ss_title;
    }

    public void setSs_title(String ss_title) {
        this.ss_title = ss_title;
    }

    public String getSs_ip() {
        return ss_ip;
    }

    public void setSs_ip(String ss_ip) {
        this.ss_ip = ss_ip;
    }

    public String getSs_pwd() {
        return ss_pwd;
    }

    public void setSs_pwd(String ss_pwd) {
        this.ss_pwd = ss_pwd;
    }

    public String getSs_port() {
        return ss_port;
    }

    public void setSs_port(String ss_port) {
        this.ss_port = ss_port;
    }

    public String getSs_encry() {
        return ss_encry;
    }

    public void setSs_encry(String ss_encry) {
        this.ss_encry = ss_encry;
    }

    public String getSs_ping() {
        return ss_ping;
    }

    public void setSs_ping(String ss_ping) {
        this.ss_ping = ss_ping;
    }
}
