/*
 * Base text message that holds text, time, status, id, sender and resource data. Subclasses
 * override msgType, and toJson gathers these fields into one JSON object.
 */
package com.ixmevan.im.message;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageMedia {
	
	public final Map<String, JSONObject>  resData; 
	public String                   text;
	public String                   time;
	public int                      status;
	public String                   msgId;
	
	public String                   username;
	
	public boolean                  desc;
	
	/**
	 * Send status codes; the constructor starts every message at MessageSendStatusUntreated.
	 */
	public static final int         MessageSendStatusSending  =  1;
	public static final int         MessageSendStatusFail     = -2;
	public static final int         MessageSendStatusUntreated= -1;
	public static final int         MessageSendStatusWaiting  =  0;
	public static final int         MessageSendStatusSent     =  2;
	public static final int         MessageSendStatusReceived =  100;
	
	public MessageMedia(){
		this.resData   = new HashMap<String, JSONObject>();
		this.status    = MessageSendStatusUntreated;
		this.msgId     = "-1";
	}
	
	/**
	 * Returns null when there are no resources or when serialising throws; otherwise returns the
	 * map as a JSON string.
	 */
	public String res(){
		if (this.resData.isEmpty()){
			return null;
		} else {
			try {
				return JSONObject.toJSONString(this.resData);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	public static String newTime(){
		
		// The current time in milliseconds, written as a decimal string.
		return String.valueOf(new Date().getTime());
	}
	
	public String msgType(){
		
		return "text";
	}
	
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		
		json.put("status", this.status);
		json.put("type",   this.msgType());
		// desc is written as the string 1 or 0. Status, type, desc and res are always present, and
		// the other fields only when they are non-null.
		json.put("desc",   desc?"1":"0");
		json.put("res",    this.resData);
		
		if (this.msgId != null){
			json.put("msgId",  this.msgId);
		}
		if (this.text != null){
			json.put("message",this.text);
		}
		if (this.username != null){
			json.put("username",this.username);
		}
		if (this.time != null){
			json.put("time",this.time);
		}
		
		return json;
	}
	
}
