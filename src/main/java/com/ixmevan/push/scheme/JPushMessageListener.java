package com.ixmevan.push.scheme;

/**
 * The JSON object always includes the "remote" key, whether the message is local or remote.
 */
public interface JPushMessageListener {
    // 返回推送结果，JSON格式的字符串，自行解析
    // remote 为 "0" 表示本地推送，"1" 表示远程推送

    void onReceivedMessage(String message);
}
