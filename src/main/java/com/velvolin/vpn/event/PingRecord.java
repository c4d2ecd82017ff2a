package com.velvolin.vpn.event;

public class PingRecord {

    private PingStatus status;
    private long timestamp;

    /**
     * timestamp starts at zero; callers set it separately after building the record.
     */
    public PingRecord(PingStatus status) {
        this.status = status;
    }

    public PingStatus getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public enum PingStatus {
        PingStart,
        PingSuccess,
        PingFailed
    }
}
