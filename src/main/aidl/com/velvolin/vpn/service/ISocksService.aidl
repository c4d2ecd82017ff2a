package com.velvolin.vpn.service;

import com.velvolin.vpn.model.SShost;

/** SockService 的 binder 接口 */
interface ISocksService {
    void disconnect(in SShost host);
    void connect(in SShost host);
    void start();
    void setConfig(int locPort, long timeout, boolean bypassLanChina, float rxRate, double dxPrice, String socksConfig);
    boolean isRunning();
    SShost getCurrentHost();
    boolean isConnected();
    void stop();
    void setProxyAuth(String speed, String alltraffic);
}
