/*
 * Empty class; UniLoginListener.getInstance locks on its Class object.
 */
package com.ixmevan.im.uniapp;

public final class UniLoginManager {
}
