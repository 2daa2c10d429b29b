/*
 * Blank activity opened when a notification from showDefaultNotification is tapped. It turns the
 * intent's extras into a JSON string marked remote "0", closes itself at once, and passes the
 * string to JPushDataHelper. The helper delivers it to the listener or keeps it until one is set.
 * If push is not initialized, closing also starts the app's launcher activity.
 */
package com.ixmevan.push.scheme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.push.JPushToken;

/**
 * 通知栏点击事件回调
 */
public class JPendingReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A window feature must be requested before setContentView; if this fails, the title
            // bar simply stays.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
            
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String data = getIntentData(getIntent());
        // 弹起主Activity
        onBackPressed();
        // finish only schedules closing, so onCreate keeps running after onBackPressed and the
        // message is still handed on.
        if (data != null){
            JPushDataHelper.getInstance().setMessageData(data);
        }
    }

    @Override
    public void onBackPressed() {
        // 推送未初始化时启动主activity
        if (!JPushToken.isInitialized()){
            Intent launcherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            super.startActivity(launcherIntent);
        }

        super.finish();
        // 关闭时不播放过渡动画
        super.overridePendingTransition(0,0);
    }
    // 获取本地通知消息
    private String getIntentData(Intent intent){
        if (intent == null){
            return null;
        }
        JSONObject json = new JSONObject();
        // 0 本地推送 1 远程推送
        json.put("remote", "0");
        // Only non-empty extras are copied. For example, title "Hi", empty content and no data
        // give an object holding just remote "0" and title "Hi".
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String data = intent.getStringExtra("data");
        if (!TextUtils.isEmpty(title)) {
            json.put("title", title);
        }
        if (!TextUtils.isEmpty(content)) {
            json.put("content", content);
        }
        if (!TextUtils.isEmpty(data)) {
            json.put("data", data);
        }
        if (!json.isEmpty()){
            return json.toString();
        }
        return null;
    }
}
