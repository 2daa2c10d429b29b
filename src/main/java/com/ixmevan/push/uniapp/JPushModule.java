/*
 * Exposes push, notification and sound features to uni-app JavaScript as a module whose annotated
 * methods run on the UI thread. The listener methods store callbacks in JPushHelper under an event
 * name and a caller-chosen id. initPushService starts token retrieval with
 * JPushHelper.tokenCallback so that results reach those listeners. Audio queries read the ringer
 * mode and the music stream volume from AudioManager, and notification methods delegate to
 * JNotificationManager and JPushAudio. Replies are JSON objects with flags given as the strings
 * "1" and "0", and failures are reported under an "error" key.
 */
package com.ixmevan.push.uniapp;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.push.JPushToken;
import com.ixmevan.push.audio.JPushAudio;
import com.ixmevan.push.notification.JNotificationChannel;
import com.ixmevan.push.notification.JNotificationManager;
import com.taobao.weex.bridge.JSCallback;

import java.util.Collection;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class JPushModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void initPushService(){
        // Listeners are looked up only when a token arrives, so pushListenerToken can be called
        // before or after this, as long as it runs before delivery.
        JPushToken.initService(mWXSDKInstance.getContext(),JPushHelper.tokenCallback);
    }

    /**
     * token 通知
     */
    @UniJSMethod(uiThread = true)
    public void pushListenerToken(String id, JSCallback callback){
        // Registering the same id again replaces the previous token callback.
        JPushHelper.addEvent(JPushHelper.tokenEvent,id,callback);
    }
    @UniJSMethod(uiThread = true)
    public void removePushListenerToken(String id){
        JPushHelper.removeEvent(JPushHelper.tokenEvent,id);
    }

    /**
     * android 推送接收到通知
     */
    @UniJSMethod(uiThread = true)
    public void triggerListenerNotification(String id,JSCallback callback){
        JPushHelper.addEvent(JPushHelper.TriggerListenerNotification,id,callback);
    }
    @UniJSMethod(uiThread = true)
    public void removeTriggerListenerNotification(String id){
        JPushHelper.removeEvent(JPushHelper.TriggerListenerNotification,id);
    }


    private boolean isOpenMuted(){
        AudioManager audio = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // 非正常铃声模式（静音或振动）视为静音
        int ringerMode = audio.getRingerMode();
        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    @UniJSMethod(uiThread = true)
    public void isMuted(JSCallback callback){
        if( callback != null){
            JSONObject object = new JSONObject();
            try{
                object.put("code",isOpenMuted()?"1":"0");
            }catch (Exception e){
                object.put("error",e.getMessage());
            }
            callback.invoke(object);
        }
    }

    /**
     * Checks the ringer mode first, then the music volume. With the ringer normal, a volume of 7
     * out of 15 gives about 0.47, which is below 0.5, so "audible" is "0". A volume of 8 out of 15
     * gives about 0.53 and "1".
     */
    @UniJSMethod(uiThread = true)
    public void isAudible(JSCallback callback){
        if(callback != null){
            JSONObject object = new JSONObject();
            try{
                if(isOpenMuted()){
                    object.put("audible","0");
                    object.put("message","设备被静音了，不好意思我想静静，不要问我静静是谁！");
                }else if(outputVolume()>=0.5){
                    object.put("audible","1");
                    object.put("message","我能听说声音，你想说什么...");
                }else{
                    object.put("audible","0");
                    object.put("message","静音开启不足 50%");
                }
            }catch (Exception e){
                object.put("error",e.getMessage());
            }
            callback.invoke(object);
        }
    }

    /**
     * Returns the music stream level as a fraction of its maximum. Any exception, including a
     * missing audio service, returns 0.
     */
    private float outputVolume(){
        try{
            AudioManager audio = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
            int curVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            return (float)curVolume/maxVolume;
        }catch (Exception e){
            return 0;
        }
    }

    @UniJSMethod(uiThread = true)
    public void audioVolume(JSCallback callback){
        if(callback == null){
            return ;
        }
        JSONObject object = new JSONObject();
        try{
            float volume = outputVolume();
            object.put("max","100");
            object.put("min","0");
            // Scales the fraction to a percent string: a volume of 8 out of 16 gives 0.5, which
            // becomes "50.0". The max and min values are fixed strings and are not read from the
            // device.
            object.put("current",volume*100+"");
        }catch (Exception e){
            object.put("error",e.getMessage());
        }
        callback.invoke(object);
    }

    @UniJSMethod(uiThread = true)
    public void playSound(String channel, UniJSCallback callback){
        // A null channel returns without calling back. An empty string reports an error through
        // the callback instead.
        if(channel == null){
            return ;
        }
        if(TextUtils.isEmpty(channel)){
            if(callback != null){
                JSONObject object = new JSONObject();
                object.put("error","参数channel不能为空");
                callback.invoke(object);
            }
            return ;
        }
        // "code" is "1" only when JPushAudio.play reports success.
        boolean played = JPushAudio.play(mWXSDKInstance.getContext(),channel);
        if(callback != null){
            JSONObject object = new JSONObject();
            object.put("code",played?"1":"0");
            callback.invoke(object);
        }
    }

    @UniJSMethod(uiThread = true)
    public void notificationAudioSounds(UniJSCallback callback){
        if(callback == null){
            return;
        }
        JSONObject object = new JSONObject();
        // initAudio is called before the channel map is read from JPushAudio's instance. The reply
        // maps each channel ID to its name, description and sound URL, and a channel whose fields
        // throw is skipped.
        JPushAudio.initAudio(mWXSDKInstance.getContext());
        Collection<JNotificationChannel> appns = JPushAudio.getInstance().getAppns().values();
        for (JNotificationChannel channel:appns ) {
            try{
                JSONObject json = new JSONObject();
                json.put("name",channel.getName().toString());
                json.put("desc",channel.getDescription());
                json.put("sound",channel.getSoundUrl());

                object.put(channel.getChannelID(),json);
            }catch (Exception e){
            }
        }
        callback.invoke(object);
    }

    @UniJSMethod(uiThread = true)
    public void openSettingsNotification(){
        JNotificationManager.openSetting(mWXSDKInstance.getContext());
    }

    @UniJSMethod( uiThread = true)
    public void notificationEnabled(JSCallback callback){
        if(callback == null){
            return ;
        }
        boolean enabled = JNotificationManager.isEnabled(mWXSDKInstance.getContext());
        JSONObject object = new JSONObject();
        object.put("code",enabled?"1":"0");
        callback.invoke(object);
    }

    @UniJSMethod( uiThread = true)
    public void sendNotification(JSONObject object, JSCallback callback){
        if(object == null ){
            return;
        }
        // Permission is checked before the fields, so a missing permission is reported even when
        // the title is empty.
        if(!JNotificationManager.isEnabled(mWXSDKInstance.getContext())){
            JSONObject j = new JSONObject();
            j.put("error", "通知权限未开启");
            if(callback != null){
                callback.invoke(j);
            }
            return ;
        }
        String title = object.getString("title");
        String content = object.getString("content");
        if( TextUtils.isEmpty(title) || TextUtils.isEmpty(content) ){
            if(callback != null){
                JSONObject j = new JSONObject();
                j.put("error","title 和 content 不能为空");
                callback.invoke(j);
            }
            return ;
        }
        // data and channel are optional, and the sound plays only when channel is non-null. The
        // callback is invoked only on failure.
        String data = object.getString("data");

        String channel = object.getString("channel");

        // If showing the notification throws, the sound is skipped and the exception message is
        // reported.
        try {
            JNotificationManager.showDefaultNotification(mWXSDKInstance.getContext(),title,content,data);
            if(channel != null){
                JPushAudio.play(mWXSDKInstance.getContext(),channel);
            }
        }catch (Exception e){
            if(callback != null){
                JSONObject j = new JSONObject();
                j.put("error",e.getMessage());
                callback.invoke(j);
            }
        }

    }

    // 测试函数
    @UniJSMethod(uiThread = true)
    public void print(String msg){
        System.out.println("====="+ msg);
    }
}
