/*
 * Forwards the IM core's login and notification events to page callbacks. The singleton's
 * constructor attaches one JIMLoginListener to AppIxmevan and one notification listener to
 * Messenger. Each listener turns an event into a JSONObject and passes it to sendEvent with one of
 * four int types. Callbacks live in a static two-level map keyed first by "type_" plus the type,
 * then by listener id. They are invoked with invokeAndKeepAlive, so they keep receiving later
 * events.
 */
package com.ixmevan.im.uniapp;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.AppIxmevan;
import com.ixmevan.im.JIMException;
import com.ixmevan.im.JIMLoginListener;
import com.ixmevan.im.Messenger;
import com.ixmevan.im.message.NotificationMessageListener;
import com.ixmevan.im.sasl.SASLJsonMechanism;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;

public class UniLoginListener {


    private static UniLoginListener loginManager;
    /**
     * The int codes become map keys through type(), e.g. 2 becomes "type_2".
     */
    public static int LoginListenerLogging = 1;
    public static int LoginListenerSuccess = 2;
    public static int LoginListenerFail = 3;
    public static int LoginListenerNotificationMessage = 4;
    /**
     * The inner map for a type is created only when its first listener is added.
     */
    public static HashMap<String,HashMap<String,JSCallback>> loginListeners = new HashMap<>();

    /**
     * Runs once, on the first getInstance call. It adds the login listener to AppIxmevan and sets
     * the Messenger notification listener.
     */
    private UniLoginListener(){

        JIMLoginListener loginListener = new JIMLoginListener() {

            @Override
            public void logging() {
                JSONObject msg = new JSONObject();
                msg.put("message","正在发起登录...");

                sendEvent(LoginListenerLogging,msg);
            }

            @Override
            public void loginSuccess(String username, String password) {
                // The payload carries username and loginInfo only when each is non-empty, so a
                // success can send an empty object.
                JSONObject msg = new JSONObject();
                if(!TextUtils.isEmpty(username)) {
                    msg.put("username", username);
                }

                String loginInfo = getSuccessData();
                if(!TextUtils.isEmpty(loginInfo)){
                    msg.put("loginInfo",loginInfo);
                }
                sendEvent(LoginListenerSuccess,msg);
            }

            @Override
            public void loginFail(JIMException.LoginException e) {
                // A null exception sends no event; otherwise the code is always included and the
                // message only when non-empty.
                if(e!=null) {
                    JSONObject msg = new JSONObject();
                    if(!TextUtils.isEmpty(e.getMessage())) {
                        msg.put("message", e.getMessage());
                    }
                    msg.put("code",e.getCode());
                    sendEvent(LoginListenerFail,msg);
                }
            }


        };


        AppIxmevan.getInstance().addLoginListener(loginListener);

        Messenger.getInstance().setNotificationListener(new NotificationMessageListener() {
            @Override
            public void onReceivedMessage(String msgJson) {
                if(msgJson==null)return;
                JSONObject msg = new JSONObject();
                // The notification is passed on as a JSON string under "message", not parsed into
                // an object.
                msg.put("message", msgJson);

                sendEvent(LoginListenerNotificationMessage,msg);
            }
        });
    }

    /**
     * An absent successData becomes "", which the success handler then leaves out.
     */
    private String getSuccessData(){
        if( SASLJsonMechanism.successData!=null){
            return  SASLJsonMechanism.successData;
        }

        return "";
    }

    public static UniLoginListener getInstance() {
        if (loginManager == null) {
            // The monitor is the UniLoginManager class object.
            synchronized (UniLoginManager.class) {
                if (loginManager == null) {
                    loginManager = new UniLoginListener();
                }
            }
        }
        return loginManager;
    }

    private String type(int type){
        return "type_"+type;
    }

    public void addEvent(int type, String listenerId, UniJSCallback call){
        // Empty ids and null callbacks are ignored; reusing an id replaces its callback.
        if(TextUtils.isEmpty(listenerId) || call==null){
            return;
        }

        String pKey = type(type);
        HashMap<String,JSCallback> listeners =loginListeners.get(pKey);
        if(listeners==null){
            listeners = new HashMap<>();
        }

        listeners.put(listenerId,call);
        loginListeners.put(pKey,listeners);
    }

    public void sendEvent(int type,JSONObject json){
        if(json==null){
            return ;
        }

        String pKey = type(type);
        HashMap<String,JSCallback> listeners =loginListeners.get(pKey);

        if(listeners==null){
            return;
        }

        for(JSCallback call : listeners.values()){
            // invokeAndKeepAlive keeps each callback registered so it can fire again on later
            // events.
            call.invokeAndKeepAlive(json);
        }
    }



    public void removeEvent(int type,String listenerId){
        if(TextUtils.isEmpty(listenerId)){
            return ;
        }

        String pKey = type(type);
        HashMap<String,JSCallback> listeners =loginListeners.get(pKey);
        if(listeners!=null){
            // The inner map stays in place even after its last listener is removed.
            listeners.remove(listenerId);
        }
    }

    public void test(){
        System.out.println("....."+loginListeners);
    }
}
