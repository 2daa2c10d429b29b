/*
 * Empty message media class with no fields or behaviour.
 */
package com.ixmevan.im.message;

public class MessageCustomMedia {

}
