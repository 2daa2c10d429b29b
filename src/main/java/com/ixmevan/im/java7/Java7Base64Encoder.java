/*
 * Singleton that implements the Base64 encoder interface with Android's Base64 utility. Every
 * method passes NO_WRAP, so the output never contains line breaks.
 */
package com.ixmevan.im.java7;

import com.ixmevan.im.util.AccessBase64;

public class Java7Base64Encoder implements AccessBase64.Encoder {
	private final static Java7Base64Encoder instance = new Java7Base64Encoder();
	
	public static Java7Base64Encoder getInstance() {
		return instance;
	}
	
	private Java7Base64Encoder(){}
	
	@Override
	public byte[] decode(String base64Message) {
		return android.util.Base64.decode(base64Message, android.util.Base64.NO_WRAP);
	}

	@Override
	public String encodeToString(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	@Override
	public String encodeToStringWithoutPadding(byte[] bytes) {
		// Adding NO_PADDING leaves out the trailing '=' characters.
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
	}
	
	@Override
	public byte[] encode(byte[] bytes){
		return android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP);
	}
}
