package com.velvolin.vpn.config;

/**
 * 正在准备
 * 准备好了
 * 发生错误
 */
public enum LoadState {
    /**
     * Posted inside LoadStateEvent by AdManager while the reward ad loads.
     */
    Preparing,
    Prepared,
    Failed
}
