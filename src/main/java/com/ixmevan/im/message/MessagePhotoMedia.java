/*
 * File-carrying media whose message type is reported as photo.
 */
package com.ixmevan.im.message;

public class MessagePhotoMedia extends MessageFileMedia {

	@Override
	public String msgType() {
		
		return "photo";
	}

}
