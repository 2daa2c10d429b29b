/*
 * Plain holder that pairs a file path with optional JSON attributes.
 */
package com.ixmevan.im.message;

import com.alibaba.fastjson.JSONObject;

public class MessageFile {

	public String filePath;
	public JSONObject   attribute;
	
}
