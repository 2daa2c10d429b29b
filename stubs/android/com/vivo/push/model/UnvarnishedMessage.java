/*
 * Stand-in for the vivo push SDK (not served here): a pass-through message. None is pushed here.
 */
package com.vivo.push.model;

public class UnvarnishedMessage {
}
