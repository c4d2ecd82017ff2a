/*
 * One unit of start-up work; implementations advance their sequence themselves, often from
 * callbacks.
 */
package com.velvolin.vpn.init;

/**
 * 初始化步骤接口
 */
public interface InitStep {

    void execute();
}
