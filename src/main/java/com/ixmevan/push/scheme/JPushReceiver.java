/*
 * Blank activity opened through a URI whose "data" query parameter carries a JSON object. It adds
 * remote "1", closes itself, and passes the result to JPushDataHelper the same way
 * JPendingReceiver does, starting the launcher activity when push is not initialized.
 */
package com.ixmevan.push.scheme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.push.JPushToken;

public class JPushReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {

        }
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String data = getIntentData(getIntent());
        // 弹起主Activity
        onBackPressed();
        // onBackPressed only schedules finishing, so this still runs.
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


    private String getIntentData(Intent intent){
        if (intent == null){
            return null;
        }
        try {
            Uri uri = intent.getData();
            if (uri == null) {
                return null;
            }
            // The value comes back URL-decoded. A missing or empty parameter, or text that is not
            // a JSON object, gives null, so nothing is delivered though the activity still closes.
            // For example, data={"id":5} becomes an object holding id 5 and remote "1", and any
            // remote key already present is overwritten.
            String data = uri.getQueryParameter("data");
            if (!TextUtils.isEmpty(data)){
                JSONObject json = JSONObject.parseObject(data);
                // 0 本地推送   1 远程推送
                json.put("remote", "1");
                return json.toJSONString();
            }
        }catch (Exception ignored){}

        return null;
    }
}
