/*
 * Holds one server entry as a row persisted through the ObjectBox metadata in SShost_ and
 * SShostCursor: country, region and server titles, address, password, port, cipher, ping host, a
 * ping value and a connection state. The same object can pass between Android components as a
 * Parcelable. writeToParcel writes it field by field, and the Parcel constructor reads it back in
 * the same order. Its natural ordering puts a lower ss_conn first and, among equal ss_conn, a
 * lower ss_ping_value first.
 */
package com.velvolin.vpn.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.objectbox.annotation.Entity;

@Entity
public class SShost implements Parcelable, Comparable<SShost> {

    /**
     * SShostCursor.put sets this to the id the store returns, so after saving the object knows its
     * row.
     */
    private long id;//主键 唯一

    private String cy_code;// 国家标识
    private String cy_title;// 国家名称
    private String rgn_title;// 地区名称
    private String ss_title;// 服务器名称
    private String ss_ip;// 服务器IP
    private String ss_pwd;// 密码
    private String ss_port;// 服务器端口
    private String ss_encry;// shadowsocks加密方式
    private String ss_ping;// 节点IP

    private long ss_ping_value;//节点IP ping值，用来作为参数排序

    private int ss_conn;//连接状态，排序时优先比较


    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSs_ping_value() {
        return ss_ping_value;
    }

    public void setSs_ping_value(long ss_ping_value) {
        this.ss_ping_value = ss_ping_value;
    }

    public int getSs_conn() {
        return ss_conn;
    }

    public void setSs_conn(int ss_conn) {
        this.ss_conn = ss_conn;
    }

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


    @Override
    public String toString() {
        // Password, port, cipher, country code and ping host are left out of this text. The three
        // titles are joined by single spaces, and the other parts are separated by tabs.
        return "id:" + id + "\ttitle:" + cy_title + " " + rgn_title + " " + ss_title + "\tss_ip:" + ss_ip + "\tss_conn:" + ss_conn + "\tss_ping_value:" + ss_ping_value;
    }

    @Override
    public int compareTo(SShost ss) {


        // For example, ss_conn values 0 and 1 give 0 - 1 = -1, placing the first host ahead. With
        // equal ss_conn and ping values 120 and 80 the result is 40, so the 80 host sorts first.
        if (ss.getSs_conn() == getSs_conn()) {
            return (int) (getSs_ping_value() - ss.getSs_ping_value());
        } else {
            return getSs_conn() - ss.getSs_conn();
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in SShost(Parcel). Adding or moving a field in
        // one place but not the other shifts every later value.
        dest.writeLong(this.id);
        dest.writeString(this.cy_code);
        dest.writeString(this.cy_title);
        dest.writeString(this.rgn_title);
        dest.writeString(this.ss_title);
        dest.writeString(this.ss_ip);
        dest.writeString(this.ss_pwd);
        dest.writeString(this.ss_port);
        dest.writeString(this.ss_encry);
        dest.writeString(this.ss_ping);
        dest.writeLong(this.ss_ping_value);
        dest.writeInt(this.ss_conn);
    }

    /**
     * The USE_NO_ARG_CONSTRUCTOR flag in MyObjectBox relies on this constructor when the store
     * builds objects.
     */
    public SShost() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them.
     */
    protected SShost(Parcel in) {
        this.id = in.readLong();
        this.cy_code = in.readString();
        this.cy_title = in.readString();
        this.rgn_title = in.readString();
        this.ss_title = in.readString();
        this.ss_ip = in.readString();
        this.ss_pwd = in.readString();
        this.ss_port = in.readString();
        this.ss_encry = in.readString();
        this.ss_ping = in.readString();
        this.ss_ping_value = in.readLong();
        this.ss_conn = in.readInt();
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field to rebuild SShost objects
     * and arrays from a Parcel.
     */
    public static final Creator<SShost> CREATOR = new Creator<SShost>() {
        @Override
        public SShost createFromParcel(Parcel source) {
            return new SShost(source);
        }

        @Override
        public SShost[] newArray(int size) {
            return new SShost[size];
        }
    };
}
