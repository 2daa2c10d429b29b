/*
 * Stand-in for the Weex host (not served by any registry): a JS callback. invoke answers once,
 * invokeAndKeepAlive keeps the callback for later answers.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
