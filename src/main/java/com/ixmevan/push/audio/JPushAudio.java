/*
 * Loads a per-package JSON config from the raw resource naudio into notification channels keyed by
 * channel ID, and plays a channel's sound on request. play calls initAudio, which reads the
 * resource into one string and hands it to analyseJson. Both skip the work once the map is
 * non-empty, so loading happens until the first success. The channel map lives in the singleton
 * and is exposed through getAppns. The JSON needs a top-level key equal to the package name,
 * holding a "channels" object whose entries each give a name, a description and a sound.
 */
package com.ixmevan.push.audio;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.push.R;
import com.ixmevan.push.notification.JNotificationChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JPushAudio {

    /**
     * Concurrent map, filled only while it is still empty.
     */
    private final Map<String,JNotificationChannel> appns = new ConcurrentHashMap<>();

    private static JPushAudio instance;

    public static JPushAudio getInstance(){
        if(instance == null){
            synchronized(JPushAudio.class) {
                if (instance == null) {
                    instance = new JPushAudio();
                }
            }
        }
        return instance;
    }

    private JPushAudio(){

    }

    public Map<String,JNotificationChannel> getAppns(){
        return appns;
    }

    /**播放指定id的声音*/
    public static boolean play(Context context,String channelID){
        // Returns false for null arguments, an empty config or an unknown channel ID. Otherwise
        // the result comes from the channel's playSound.
        if(context == null || channelID == null){
            return false;
        }
        initAudio(context);

        JPushAudio instance = getInstance();
        if(instance.appns.isEmpty()){
            return false;
        }

        JNotificationChannel jNotificationChannel = instance.appns.get(channelID);
        return jNotificationChannel != null && jNotificationChannel.playSound(context);
    }


    /**解析Json配置*/
    private void analyseJson(Context context,String json){
        // A blank json or an already-filled map leaves everything unchanged.
        if(context == null || TextUtils.isEmpty(json) ){
            return;
        }
        if(!appns.isEmpty()){
            return;
        }
        JSONObject jsonObject;
        JSONObject channels;
        String channelID;
        JSONObject channelObject;
        String name;
        String description;
        String soundFileName;
        JNotificationChannel jNotificationChannel;

        String packageName = context.getPackageName();
        // Malformed JSON makes fastjson throw, and initAudio swallows the exception.
        jsonObject = JSONObject.parseObject(json);
        if(jsonObject == null){
            return;
        }
        // Expected shape:
        // {"<package>":{"channels":{"c1":{"name":"N","description":"D","sound":"ding"}}}}.
        jsonObject = jsonObject.getJSONObject(packageName);
        if(jsonObject == null){
            return;
        }
        channels = jsonObject.getJSONObject("channels");
        if(channels == null){
            return;
        }

        for (Map.Entry<String, Object> objectEntry : channels.entrySet()) {
            channelID = objectEntry.getKey();
            Object channelData = objectEntry.getValue();
            // Channel entries that are not JSON objects are skipped.
            if(!(channelData instanceof JSONObject)){
                continue;
            }

            channelObject = (JSONObject) channelData;
            name = channelObject.getString("name");
            description = channelObject.getString("description");
            soundFileName = channelObject.getString("sound");
            // All three fields are required, and a channel missing any of them is dropped.
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(description) || TextUtils.isEmpty(soundFileName)){
                continue;
            }

            // getIdentifier returns 0 when no raw resource has that name, e.g. "ding" must match a
            // file res/raw/ding.* bundled with the app.
            int soundResID = context.getResources().getIdentifier(soundFileName,"raw", packageName);
            if(soundResID == 0){
                continue;
            }

            String soundUrl = "android.resource://" + packageName + "/raw/" + soundResID;
            jNotificationChannel = new JNotificationChannel();
            jNotificationChannel.setChannelID(channelID);
            jNotificationChannel.setName(name);
            jNotificationChannel.setDescription(description);
            jNotificationChannel.setSoundUrl(soundUrl);
            appns.put(channelID,jNotificationChannel);
        }
    }

    public static void initAudio(Context context){
        if(context == null){
            return;
        }
        if(!(JPushAudio.getInstance().appns.isEmpty())){
            return;
        }
        try {
            // Any exception while reading or parsing is swallowed, so the map stays empty and the
            // next call retries.
            InputStream inputStream = context.getResources().openRawResource(R.raw.naudio);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String json = "";
            // readLine strips line breaks, so the lines are concatenated with nothing between
            // them.
            while ((line = bufferedReader.readLine()) != null){
                json+= line;
            }
            inputStream.close();
            bufferedReader.close();

            JPushAudio.getInstance().analyseJson(context, json);
        }catch (Exception e){
        }
    }

}
