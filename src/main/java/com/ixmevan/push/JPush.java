/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixmevan.push;

public class JPush {

}
