package com.velvolin.vpn.service;

import com.velvolin.vpn.model.SShost;

/** SockService 的 binder 接口 */
interface ISocksService {
    void reconnect(in SShost host);
    void connect(in SShost host);
    void disconnect();
    void setConfig(int locPort, long timeout, boolean bypassLanChina, float rxRate, double dxPrice, String socksConfig);
    boolean isRunning();
    SShost getCurrentHost();
    boolean isPerAppProxyEnabled();
    void cancelNotification();
    void updateNotification(String speed, String alltraffic);
}
