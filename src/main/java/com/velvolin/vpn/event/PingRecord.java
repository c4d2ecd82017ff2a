package com.velvolin.vpn.event;

public class PingRecord {

    private PingStatus status;
    private long pingTime;

    /**
     * pingTime starts at zero; callers set it separately after building the record.
     */
    public PingRecord(PingStatus status) {
        this.status = status;
    }

    public PingStatus getStatus() {
        return status;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    public enum PingStatus {
        PingStart,
        PingSuccess,
        PingFailed
    }
}
