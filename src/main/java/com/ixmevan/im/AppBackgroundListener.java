package com.ixmevan.im;

/**
 * APP运行在后台 的监听
 */
public interface AppBackgroundListener {

    /**
     * APP运行到前台
     */
    void onForeground();

    /**
     * APP运行到后台
     */
    void onBackground();

}
