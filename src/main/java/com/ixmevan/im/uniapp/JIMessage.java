/*
 * Exposes messaging to a uni-app page. Calls can register or drop listeners in UniMessageHelper's
 * shared maps, send text messages through Messenger, and save photo or voice messages with
 * attached files. They can also delete or page through stored history in MessengerDatabase, and
 * replace the files of an existing message. Each public method that takes a JSON argument checks
 * it first. A failed check invokes the callback with an object holding a single "error" key and
 * returns. Results go back through that same callback.
 */
package com.ixmevan.im.uniapp;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ixmevan.im.Messenger;
import com.ixmevan.im.MessengerDatabase;
import com.ixmevan.im.message.MessageFile;
import com.ixmevan.im.message.MessageFileMedia;
import com.ixmevan.im.message.MessageMedia;
import com.ixmevan.im.message.MessagePhotoMedia;
import com.ixmevan.im.message.MessageVoiceMedia;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class JIMessage extends UniModule {

    /**
     * 监听消息发送状态回调
     * @param listenerId 监听器ID
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void listenerSendMessageStatus(String listenerId,final JSCallback callback) {
        // The listenerId keys the callback within this event, so registering again with the same
        // id replaces the earlier callback instead of adding a second one.
        UniMessageHelper.addEvent(UniMessageHelper.ListenerSendMessageStatusEvent,listenerId,callback);
    }

    /**
     * 取消监听消息发送状态回调
     * @param listenerId 监听事件Id
     */
    @UniJSMethod(uiThread = true)
    public void removeListenerSendMessageStatus(String listenerId){
        // Removing an id that was never registered does nothing.
        UniMessageHelper.removeEvent(UniMessageHelper.ListenerSendMessageStatusEvent,listenerId);
    }

    /**
     * 添加收到消息监听者,以后台回调来通知
     * @param listenerId 自定义字符串监听ID(防止重复)
     * @param callback 监听结果
     *
     */
    @UniJSMethod(uiThread = true)
    public void listenerReceivedMessage(String listenerId,final JSCallback callback) {
        // Touching UniMessageHelper's static fields loads that class, and its static block
        // installs the Messenger listener that fans each received message out to every callback
        // under this event.
        UniMessageHelper.addEvent(UniMessageHelper.ListenerReceivedMessageEvent,listenerId,callback);
    }

    /**
     * 删除监听收到消息
     * @param listenerId 自定义字符串监听ID
     */
    @UniJSMethod(uiThread = true)
    public void removeListenerReceivedMessage(String listenerId){
        UniMessageHelper.removeEvent(UniMessageHelper.ListenerReceivedMessageEvent,listenerId);
    }




    /**
     * Does nothing without a callback or with an empty message, so callers may pass a null
     * callback; otherwise the page receives {"error": error}.
     */
    private void callError(String error, UniJSCallback call){
        if(call==null || TextUtils.isEmpty(error)){
            return;
        }

        JSONObject json=new JSONObject();
        json.put("error",error);
        call.invoke(json);
    }

    /**
     *  判断key 取得的是JSONObject 还是 String
     * @param jsonObject 来源JSONObject
     * @param key key
     * @return 字符串/json String/JSONObject
     */
    private String getJsonOrStr(JSONObject jsonObject, String key){
        if(jsonObject == null || key == null){
            return null;
        }

        String value = null;
        // A String value is returned unchanged and a nested JSONObject is serialized, so
        // {"message":{"a":1}} yields the text {"a":1}; an absent key or any other type, such as
        // {"message":5}, yields null.
        Object sub = jsonObject.get(key);
        if(sub==null){
            return null;
        }

        if(sub instanceof String){
            value = (String)sub;
        }else if(sub instanceof JSONObject){
            value = ((JSONObject)sub).toJSONString();
        }

        return value;
    }

    /**
     * 发送消息
     * @param json Object json数据结构 username,msgId,message
     * @param call 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void sendMessage(JSONObject json,UniJSCallback call){
        // Without any arguments there is nothing to send, so the page gets an error instead.
        if(json==null){
            callError("参数不能为空",call);
            return ;
        }

        String to = json.getString("username");
        if(TextUtils.isEmpty(to)){
            callError("username 不能为空",call);
            return ;
        }

        // The message may be plain text or a JSON object; any other type makes getJsonOrStr return
        // null and the call stops here.
        String message = getJsonOrStr(json,"message");

        if(message==null){
            callError("message 不能为空并且只支持Json和字符串格式",call);
            return ;
        }

        //带msgId时按指定的消息ID发送
        String msgId = json.getString("msgId");
        // With a msgId the private overload lets Messenger build the message under that id and
        // returns Messenger's JSON for it.
        if(!TextUtils.isEmpty(msgId)){
            sendMessage(to,msgId,message,json,call);
            return ;
        }


        // Without a msgId the message object is built here and handed to Messenger, and the
        // callback gets its toJson taken after sendMessage returns.
        MessageMedia msg = new MessageMedia();
        msg.username = to;
        msg.text = message;
        msg.desc = true;

        Messenger.getInstance().sendMessage(msg);

        if(call!=null){
            call.invoke(msg.toJson());
        }
    }



    /**
     * 发送消息 消息ID不能空
     * @param to 要发送的用户
     * @param msgId 消息ID从json读取
     * @param message 消息内容
     * @param json 发送的消息
     */
    private void sendMessage(String to,String msgId, String message,JSONObject json,UniJSCallback call){
        // Messenger's result is passed back unchanged; a null result becomes an empty object so
        // the page always receives an object.
        JSONObject msgJson = Messenger.getInstance().sendMessage(to, msgId, message);
        if(call!=null) {
            if(msgJson==null)
                msgJson =new JSONObject();

            call.invoke(msgJson);
        }
    }


    /**
     * 保存图片消息
     * @param json username
     * {
     *     "username":""
     *     ,"message":"text message or json"
     * }
     * @param files 文件列表
     * {"image1":{
     *     "file":"images/upload123.jpg"
     *     "attribute":{
     *         "width":"375",
     *         "height":"1024",
     *         "x":"0",
     *         "y":"230",
     *         "w":"",
     *         "h":"",
     *     }
     * }}
     * @param call 保存后回调消息Json
     */
    @UniJSMethod(uiThread = true)
    public void savePhotoMessage(JSONObject json, JSONObject files,UniJSCallback call) {
        // The class of the new media instance decides what is saved; files are attached only if it
        // is a MessageFileMedia.
        saveMessage(json,files,call,new MessagePhotoMedia());
    }

    /**
     * 保存语音消息
     */
    @UniJSMethod(uiThread = true)
    public void saveVoiceMessage(JSONObject json, JSONObject files,UniJSCallback call) {
        saveMessage(json,files,call,new MessageVoiceMedia());
    }


    /**
     * 保存消息体
     * @param json 消息参数
     * @param files 文件参数
     * @param call 成功回调
     * @param msg 媒体类型
     */
    private void saveMessage(JSONObject json, JSONObject files,UniJSCallback call,MessageMedia msg) {
        // Unlike sendMessage, "message" may be absent here, in which case the text is null.
        if(json==null){
            callError("参数不能为空",call);
            return ;
        }

        String to = json.getString("username");
        if(TextUtils.isEmpty(to)){
            callError("username 不能为空",call);
            return ;
        }

        String message = getJsonOrStr(json,"message");

        msg.username = to;
        msg.text = message;

       // For media that is not a MessageFileMedia the files argument is ignored.
       if(msg instanceof MessageFileMedia) {
           MessageFileMedia mf = (MessageFileMedia)msg;
           if(files!=null){
               // Each key of files, such as "image1", becomes the key the file is added under;
               // entries that are empty or lack "file" are skipped, and an exception while reading
               // one entry skips only that entry.
               for(String key:files.keySet()){
                   try {
                       JSONObject value = files.getJSONObject(key);
                       if(value==null || value.size()==0){
                           continue;
                       }


                       String uri = value.getString("file");
                       if(TextUtils.isEmpty(uri)){
                           continue;
                       }

                       String filePath = uri.replaceFirst("file://","");
                       MessageFile messageFile = new MessageFile();
                       messageFile.filePath   = filePath;
                       // The attribute object is optional and stays null when the entry has none.
                       messageFile.attribute = value.getJSONObject("attribute");


                       mf.addFile(key,messageFile);
                   }catch (Exception e){

                   }


               }

           }
       }

        msg.status=  0;
        Messenger.getInstance().sendSave(msg);

        // The callback gets the message's toJson taken after sendSave, so it shows the object as
        // it stands once saved.
        if(call!=null){
            call.invoke(msg.toJson());
        }
    }

    /**
     * 删除消息
     * @param json {"username":"","msgId":""}
     * @param call 成功回调
     */
    @UniJSMethod(uiThread = true)
    public void deleteMessage(JSONObject json, UniJSCallback call){
        if(json==null){
            callError("参数不能为空",call);
            return ;
        }

        String to = json.getString("username");
        String msgId = json.getString("msgId");

        // Both the conversation user and the message id are needed to locate a stored message.
        if(TextUtils.isEmpty(to) || TextUtils.isEmpty(msgId)){
            callError("username 和 msgId 参数不能为空",call);
            return ;
        }

        boolean isDeleted =  MessengerDatabase.getInstance().remove(to, msgId);

        if(call!=null){
            JSONObject result = new JSONObject();
            // The outcome is sent as the string "1" or "0", not as a boolean.
            result.put("isDeleted",isDeleted?"1":"0");

            call.invoke(result);
        }
    }

    /**
     * 消息记录加载
     * @param json {username:"",limit:"",lastId:""}
     * @param call 回调 消息记录
     */
    @UniJSMethod(uiThread = true)
    public void loadHistory(JSONObject json, UniJSCallback call){
        // History is only delivered through the callback, so without one the database read is
        // skipped entirely.
        if(call==null){
            return ;
        }

        if(json==null){
            callError("参数不能为空",call);
            return ;
        }

        String to = json.getString("username");
        if(TextUtils.isEmpty(to)){
            callError("username 不能为空",call);
            return ;
        }


        // limit defaults to 20: an absent value keeps 20, a non-number falls back to 20, and zero
        // or less is raised to 1, e.g. "0" gives 1, "abc" gives 20 and "50" gives 50.
        int limit=20;
        String sLimit = json.getString("limit");
        if(sLimit!=null){
            try {
                limit = Integer.parseInt(sLimit);
                if(limit<1){
                    limit=1;
                }
            }catch(Exception e){
                limit=20;
            }
        }

        // lastId defaults to Integer.MAX_VALUE: an absent or unparsable value keeps it, and a
        // negative value becomes 0.
        int lastId = Integer.MAX_VALUE;
        String sLastId = json.getString("lastId");
        if(sLastId!=null){
            try{
                lastId = Integer.parseInt(sLastId);
                if(lastId<0){
                    lastId=0;
                }
            }catch(Exception e){
                lastId = Integer.MAX_VALUE;
            }
        }


        // Whatever MessengerDatabase.read returns is passed straight to the page.
        call.invoke(MessengerDatabase.getInstance().read(to ,limit,lastId));
    }


    /**
     * 更新消息
     * @param json {
     *     "type":"image / voice...",
     *     "username":"",
     *     "msgId":"",
     * }
     * @param files 文件数据
     * @param call 回调 更新结果json
     */
    @UniJSMethod(uiThread = true)
    public void updateMessageRes(JSONObject json, JSONObject files,UniJSCallback call) {
        // Both arguments are required, because the update consists only of the files.
        if (json == null || files==null) {
            callError("参数不能为空", call);
            return;
        }

        String username = json.getString("username");
        if (TextUtils.isEmpty(username)) {
            callError("username 不能为空", call);
            return;
        }

        String msgId = json.getString("msgId");
        if (TextUtils.isEmpty(msgId)) {
            callError("msgId 不能为空", call);
            return;
        }

        // Held final so the anonymous subclass below can read it.
        final String type = json.getString("type");



        // The anonymous subclass reports the caller's type as its msgType, or "error" when no type
        // was given.
        MessageFileMedia mf = new MessageFileMedia(){
            @Override
            public String msgType(){
                if(TextUtils.isEmpty(type)){
                    return "error";
                }else{
                    return type;
                }
            }
        };

        for(String key : files.keySet()) {
            try {
                JSONObject value = files.getJSONObject(key);
                if (value == null || value.size() == 0) {
                    continue;
                }


                String uri = value.getString("file");
                if (TextUtils.isEmpty(uri)) {
                    continue;
                }

                String filePath = uri.replaceFirst("file://", "");

                // Unlike saveMessage, entries whose path is not an existing regular file are
                // skipped here.
                File file  = new File(filePath);
                if(!file.isFile()){
                    continue;
                }


                MessageFile messageFile = new MessageFile();
                messageFile.filePath = filePath;
                messageFile.attribute = value.getJSONObject("attribute");

                mf.addFile(key, messageFile);
            } catch (Exception e) {

            }
        }

        // An empty fileRes stops the call with an error before Messenger is reached.
        if(mf.fileRes.isEmpty()){
            callError("没有找到资源文件",call);
            return ;
        }


        // A null result becomes an empty object; the update still runs when no callback was given.
        JSONObject result =  Messenger.getInstance().updateMessageRes(username,msgId,mf);
        if(result==null){
            result = new JSONObject();
        }

        if(call!=null)
            call.invoke(result);
    }
}
