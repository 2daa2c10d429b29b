/*
 * Process-wide singleton that hands push messages to the app's listener. A message set before any
 * listener exists is held and delivered as soon as one is set. Only one message is held, so a
 * newer one replaces an undelivered one.
 */
package com.ixmevan.push.scheme;

public class JPushDataHelper {

    private static JPushDataHelper dataHelper;

    private JPushMessageListener messageListener;

    private String messageData;

    public static JPushDataHelper getInstance(){
        if (dataHelper == null){
            synchronized (JPushDataHelper.class){
                if (dataHelper == null){
                    dataHelper = new JPushDataHelper();
                }
            }
        }
        return dataHelper;
    }

    private JPushDataHelper(){
    }

    private void postData(){
        // Clearing after delivery makes each message reach the listener only once.
        if (messageListener != null && messageData != null){
            messageListener.onReceivedMessage(messageData);
            messageData = null;
        }
    }
    /**
     * 设置监听回调
     * @param listener 监听器
     */
    public void setMessageListener(JPushMessageListener listener){
        messageListener = listener;
        postData();
    }

    public void setMessageData(String messageData) {
        this.messageData = messageData;
        postData();
    }
}
