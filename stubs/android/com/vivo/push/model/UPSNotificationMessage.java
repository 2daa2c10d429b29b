/*
 * Stand-in for the vivo push SDK (not served here): a notification message. None is pushed here.
 */
package com.vivo.push.model;

public class UPSNotificationMessage {
}
