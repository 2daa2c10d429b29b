/*
 * Starts vivo push when constructed. The client is initialized, and on success push is turned on
 * and the registration ID is posted through JPushToken under JPushTokenCallback.VIVO. Exceptions
 * during initialization, and any nonzero state, are posted as failures instead.
 */
package com.ixmevan.push.vivo;

import android.content.Context;

import com.ixmevan.push.JPushToken;
import com.ixmevan.push.JPushTokenCallback;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import java.util.Map;

public class JPushVivoToken {
    public JPushVivoToken(Context context, Map<String, String> meta){
        boolean inited = false;
        try {
            PushClient.getInstance(context).initialize();
            inited = true;
        }catch (Exception e){
            JPushToken.postFailure(e);
        }
        if(inited == false){
            return ;
        }
        PushClient.getInstance(context).turnOnPush(new IPushActionListener(){

            @Override
            public void onStateChanged(int state) {
                // State 0 means success. Any other state is wrapped in an exception whose message
                // includes the code.
                if(state == 0){
                    String regId = PushClient.getInstance(context).getRegId();
                    JPushToken.postToken(JPushTokenCallback.VIVO,regId);
                }else{
                    JPushToken.postFailure(new Exception("state = "+state+", 参考 https://dev.vivo.com.cn/documentCenter/doc/368"));
                }
            }
        });

    }
}
