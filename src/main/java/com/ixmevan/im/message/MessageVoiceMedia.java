/*
 * File-carrying media whose message type is reported as voice.
 */
package com.ixmevan.im.message;

public class MessageVoiceMedia extends MessageFileMedia {

	@Override
	public String msgType() {
		
		return "voice";
	}

}
