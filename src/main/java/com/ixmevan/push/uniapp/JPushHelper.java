/*
 * Routes push events to JavaScript listeners through a static two-level map from event name to
 * listener id to callback. addEvent and removeEvent maintain the map. tokenCallback and
 * messageCallBack turn incoming token results and push messages into JSON and hand them to
 * sendEvent, which calls each callback registered under that event name. The static initializer
 * registers messageCallBack with JPushDataHelper when the class loads.
 */
package com.ixmevan.push.uniapp;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.push.JPushTokenCallback;
import com.ixmevan.push.scheme.JPushDataHelper;
import com.ixmevan.push.scheme.JPushMessageListener;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;

public class JPushHelper {

    /**
     * addEvent creates an inner map the first time an event name is used. Inner maps stay in place
     * after removeEvent empties them.
     */
    public static  HashMap<String, HashMap<String,JSCallback>> eventCallback = new HashMap<>();

    public static String tokenEvent = "JPushToken";

    public static String TriggerListenerNotification = "TriggerListenerNotification";

    /**
     * Only null fields are left out of the token payload. onMetaData and onFailure do nothing, so
     * failures never reach JavaScript listeners.
     */
    public static  JPushTokenCallback tokenCallback = new JPushTokenCallback() {
        @Override
        public void onSuccess(String device, String version, String token, boolean isNewToken) {

            JSONObject object = new JSONObject();
            if(device != null) object.put("device",device);
            if(version != null) object.put("version",version);
            if(token != null) object.put("token",token);

            sendEvent(tokenEvent,object);

        }

        @Override
        public void onMetaData(String key, String value) {
        }

        @Override
        public void onFailure(Exception e) {}
    };

    /**
     * Text that is not a JSON object makes parseObject throw, and that message is dropped without
     * notice.
     */
    public static JPushMessageListener messageCallBack = message -> {
        if(message == null){
            return;
        }
        try{
            JSONObject object = JSONObject.parseObject(message);
            sendEvent(TriggerListenerNotification,object);
        }catch (Exception e){

        }
    };

    static {
        JPushDataHelper.getInstance().setMessageListener(messageCallBack);
    }

    public static void addEvent(String event, String id, JSCallback callback) {
        if(TextUtils.isEmpty(event) || TextUtils.isEmpty(id) || callback == null){
            return ;
        }
        HashMap<String,JSCallback> events = eventCallback.get(event);
        if(events == null){
            events = new HashMap<>();
        }
        // Registering an id that already exists under the same event replaces its earlier
        // callback.
        events.put(id,callback);
        eventCallback.put(event,events);
    }

    public static void removeEvent(String event,String id){
        if(TextUtils.isEmpty(event) || TextUtils.isEmpty(id) ){
            return ;
        }
        HashMap<String,JSCallback> events = eventCallback.get(event);
        if(events != null){
            events.remove(id);
        }
    }

    public static void sendEvent(String event, JSONObject object){
        try{
            if(TextUtils.isEmpty(event) || object == null ){
                return ;
            }
            HashMap<String,JSCallback> events = eventCallback.get(event);
            if(events != null){
                for ( JSCallback callback: events.values()) {
                    // invokeAndKeepAlive keeps the callback usable for later events. A callback
                    // that throws ends the loop, so any listeners after it miss this event.
                    callback.invokeAndKeepAlive(object);
                }
            }
        }catch (Exception e){
        }
    }

}
