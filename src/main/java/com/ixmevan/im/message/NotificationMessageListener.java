/*
 * Callback that receives a notification as a plain string.
 */
package com.ixmevan.im.message;

public interface NotificationMessageListener {
	void onReceivedMessage(String notification);
}
