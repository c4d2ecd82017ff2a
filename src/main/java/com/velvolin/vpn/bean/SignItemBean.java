/*
 * One sign-in day. day and credit are fixed at construction, while checkStatus starts at 0 and is
 * the only field that changes afterwards.
 */
package com.velvolin.vpn.bean;

/**
 * 签到表中的一天；checkStatus 由签到对话框设置
 */
public class SignItemBean {

    private int day;
    private int credit;
    private int checkStatus;

    public SignItemBean(int day, int credit) {
        this.day = day;
        this.credit = credit;
    }

    public int getDay() {
        return day;
    }

    public int getCredit() {
        return credit;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
    }
}
