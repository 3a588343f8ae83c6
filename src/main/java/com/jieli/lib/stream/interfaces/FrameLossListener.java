package com.jieli.lib.stream.interfaces;

/**
 *
 * 类说明： 丢包监听器
 */

public interface FrameLossListener {
    /**
     * 开始
     */
    void onStart();

    /**
     * 有丢帧
     */
    void onLoss();

    /**
     * 丢很多包，帧不完整
     */
    void onTotalLoss();
}
