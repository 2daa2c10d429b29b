/*
 * Callback that receives an incoming message as a JSON object.
 */
package com.ixmevan.im.message;

import com.alibaba.fastjson.JSONObject;

public interface MessageListener {
	void onReceivedMessage(JSONObject json);
}
