/*
 * Static registry of page callbacks for message events, keyed by event name and then by listener
 * id. Loading the class installs a Messenger listener that forwards each received message to the
 * callbacks of the received-message event.
 */
package com.ixmevan.im.uniapp;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.Messenger;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class UniMessageHelper {


    public static String ListenerReceivedMessageEvent = "ListenerReceivedMessageEvent";
    public static String ListenerSendMessageStatusEvent = "ListenerSendMessageStatusEvent";

    public static HashMap<String,HashMap<String, JSCallback>> eventCallback;


    static {
        eventCallback = new HashMap<>();

        Messenger.getInstance().setMessageListener(message->{
            sendEvent(ListenerReceivedMessageEvent,message);
        });
    }

    /**
     * Empty names or ids and null callbacks are ignored; reusing an id replaces its callback.
     */
    public static void addEvent(String eventType,String listenerId,JSCallback callback){
        if(TextUtils.isEmpty(eventType)|| TextUtils.isEmpty(listenerId) || callback == null){
            return;
        }

        HashMap<String,JSCallback> callbacks = eventCallback.get(eventType);
        if(callbacks==null){
            callbacks = new HashMap<>();
        }

        callbacks.put(listenerId,callback);
        eventCallback.put(eventType,callbacks);
    }

    public static void removeEvent(String eventType,String listenerId){
        if(TextUtils.isEmpty(eventType)|| TextUtils.isEmpty(listenerId)){
            return;
        }

        HashMap<String,JSCallback> callbacks = eventCallback.get(eventType);
        if(callbacks!=null){
            callbacks.remove(listenerId);
        }
    }

    /**
     * A callback that throws is reported and the others are still called.
     */
    public static void sendEvent(String eventType,JSONObject data){
        try {
            if (TextUtils.isEmpty(eventType) || data == null) {
                return;
            }

            HashMap<String, JSCallback> callbacks = eventCallback.get(eventType);
            if (callbacks == null) {
                return;
            }

            // Copying the values first lets a callback add or remove listeners during dispatch
            // without disturbing the loop.
            for (JSCallback cl : new ArrayList<>(callbacks.values())) {
                try {
                    cl.invokeAndKeepAlive(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch(Exception e){

        }
    }


}
