/*
 * Adds session control to the message methods. Login, automatic login and logout go to AppIxmevan,
 * and the listener methods register page callbacks with the UniLoginListener singleton. login,
 * autoLogin and logout each call updateContext first; it hands the page's Context to UniHelper so
 * AppIxmevan has a helper to use. When updateContext fails, the AppIxmevan call is skipped.
 * Listener callbacks stay alive and fire on each login state change or notification, while login's
 * own callback only ever carries errors.
 */
package com.ixmevan.im.uniapp;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.AppIxmevan;
import com.ixmevan.im.JIMLogoutListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class JIModule extends JIMessage {

    /**
     * Must succeed before any AppIxmevan call. It returns false silently when there is no Weex
     * instance. It reports an error when the context is null. Otherwise it hands the context to
     * UniHelper, which registers itself as the app helper.
     */
    private boolean updateContext(UniJSCallback call){
        if(mWXSDKInstance==null){
            return false;
        }

        Context context = mWXSDKInstance.getContext();
        if(context==null){
            if(call!=null){
                JSONObject json = new JSONObject();
                json.put("error","无法获取 Context = mWXSDKInstance.getContext()");
                call.invoke(json);
            }
            return false;
        }

        UniHelper.getInstance().updateContext(context);
        return true;
    }


    /**
     * 登录
     * @param json host,port,domain,resource,username,password
     * @param callback 错误回调
     */
    @UniJSMethod(uiThread = true)
    public void login(JSONObject json,UniJSCallback callback) {
        // This method's null check reports its error in English, unlike the message methods.
        if(json == null){
            if(callback!=null) {
                JSONObject error = new JSONObject();
                error.put("error", "Json cannot be empty");
                callback.invoke(error);
            }
            return ;
        }

        if(updateContext(callback)){
             // Missing string fields are passed as null and a missing port as 0 by getIntValue;
             // the login outcome arrives only through the login listener events.
             AppIxmevan.login(json.getString("host"),json.getIntValue("port"),
                     json.getString("domain"),json.getString("resource"),
                     json.getString("username"),json.getString("password")
             );
        }
    }

    /**
     * 自动登录
     * @param callback 回调 code "1" or "0"
     */
    @UniJSMethod(uiThread = true)
    public void autoLogin(UniJSCallback callback){
        if(updateContext(callback)){
            boolean result = AppIxmevan.autoLogin();
            if(callback != null) {
                JSONObject json = new JSONObject();
                // The result is sent as the string "1" or "0".
                json.put("code",result?"1":"0");
                callback.invoke(json);
            }
        }

    }

    /**
     * 注销
     * @param callback 回调 {"success":"ok"} 或 {"error":"xxxx"}
     */
    @UniJSMethod(uiThread = true)
    public void logout(UniJSCallback callback){
        if(updateContext(callback)){
            AppIxmevan.logout(new JIMLogoutListener(){
                @Override
                public void logoutSuccess() {
                    if(callback != null) {
                        JSONObject json = new JSONObject();
                        json.put("success","ok");
                        callback.invoke(json);
                    }
                }

                @Override
                public void logoutFail(Exception e) {
                    if(callback != null) {
                        JSONObject json = new JSONObject();
                        // If the exception has no message the "error" value is null.
                        json.put("error",e.getMessage());
                        callback.invoke(json);
                    }
                }
            });
        }
    }



    /**
     * 登录正在发起中
     * @param listenerId 自定义监听ID号码唯一
     * @param callback 回调Json格式 {"message":"xxxx"}
     */
    @UniJSMethod(uiThread = true)
    public void loginListenerLogging(String listenerId,UniJSCallback callback){
        // The first UniLoginListener.getInstance call builds the singleton, whose constructor
        // attaches the login and notification listeners; until then no login events are forwarded.
        UniLoginListener.getInstance().addEvent(UniLoginListener.LoginListenerLogging,listenerId,callback);
    }

    @UniJSMethod(uiThread = true)
    public void removeLoginListenerLogging(String listenerId){
        UniLoginListener.getInstance().removeEvent(UniLoginListener.LoginListenerLogging,listenerId);
    }

    /**
     * 登录成功监听
     * @param listenerId 自定义监听ID号码唯一
     * @param callback 回调Json格式 {"username":"xxxx","loginInfo":"xxxx"}
     */
    @UniJSMethod(uiThread = true)
    public void loginListenerSuccess(String listenerId,UniJSCallback callback){
        UniLoginListener.getInstance().addEvent(UniLoginListener.LoginListenerSuccess,listenerId,callback);
    }

    @UniJSMethod(uiThread = true)
    public void removeLoginListenerSuccess(String listenerId){
        UniLoginListener.getInstance().removeEvent(UniLoginListener.LoginListenerSuccess,listenerId);
    }

    /**
     * 登录失败监听
     * @param listenerId 自定义监听ID号码唯一
     * @param callback 回调Json格式 {"message":"xxxx","code":"xxxx"}
     */
    @UniJSMethod(uiThread = true)
    public void loginListenerFail(String listenerId,UniJSCallback callback){
        UniLoginListener.getInstance().addEvent(UniLoginListener.LoginListenerFail,listenerId,callback);
    }

    @UniJSMethod(uiThread = true)
    public void removeLoginListenerFail(String listenerId){
        UniLoginListener.getInstance().removeEvent(UniLoginListener.LoginListenerFail,listenerId);
    }


    @UniJSMethod(uiThread = true)
    public void notificationMessageListener(String listenerId,UniJSCallback callback){
        // Notifications are kept in the login listener map under type 4 and each arrives as
        // {"message": json text}.
        UniLoginListener.getInstance().addEvent(UniLoginListener.LoginListenerNotificationMessage,listenerId,callback);
    }

    @UniJSMethod(uiThread = true)
    public void removeNotificationMessageListener(String listenerId){
        UniLoginListener.getInstance().removeEvent(UniLoginListener.LoginListenerNotificationMessage,listenerId);
    }

    @UniJSMethod(uiThread = true)
    public void print(String msg){
        // Prints to standard output for debugging.
        System.out.println("print ====="+msg);
    }

    @UniJSMethod(uiThread = true)
    public void test(){
        // Dumps the whole listener map to standard output, building the singleton first if needed.
        UniLoginListener.getInstance().test();
        System.out.println("Test print");
    }



}
